/*
 * Validates the route side of a technical data change bill on audit, for route-change bills only.
 * For each product entry it checks the route add permission for "D" entries and the presence of
 * the route version and its process entries. It also checks that no route (non-"D") or material
 * plus new version ("D") repeats anywhere in the batch. Each process entry is then checked for an
 * old process entry id shared with another bill, an invalid date that is already past for mode A
 * or C, and an activity time for mode E outside the dates of the linked route process entry. The
 * sets and maps are shared by all bills in the batch, so duplicates are detected across bills.
 */
package kd.mmc.pdm.opplugin.ecn.route;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.pdm.business.ecoplatform.EcoRouteUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.opplugin.ecn.ECNBaseValidatorPlugin;

/**
 * 【PLM】技术资料变更单 - 工艺相关校验插件
 * 
 * @公式支持 
 * 
 *       <pre>
 * 	无公式支持
 * </pre>
 */
public class ECNRouteAuditValidatorPlugin extends ECNBaseValidatorPlugin {

	private static final Log logger = LogFactory.getLog(ECNRouteAuditValidatorPlugin.class);

	@Override
	public void validate() {

		String operate = this.getOperateKey();
		if (!"audit".equals(operate))
			return;
		ExtendedDataEntity[] objs = this.getDataEntities();
		//记录工序分录是否存在重复使用
		Set<Long> allProcessEntryIdSet = new HashSet<Long>(16);
		Map<Long, String> routeEntryEcoBillMap = new HashMap<Long, String>(16);
		// Taken once, so that every date comparison in this run uses the same current time.
		Date neweffectdate = new Date();
		//记录工艺路线是否重复
		Set<String> repeatKeyString = new HashSet<String>(16);
		//记录产品+新版本是否重复
		Set<String> judgeSame = new HashSet<String>(16);
		// 记录组织是否有工艺路线新增权限
		Set<Object> orgIdSet = new HashSet<>(16);
		
		// 获取分录中所有工艺路线数据
		Set<Long> ecoRouteIdSet = getEcoRouteIdSet(objs);
		// All route version data is loaded once, keyed by version id, so the entry loop reads from
		// memory instead of querying per entry.
		Map<Long, DynamicObject> ecoRouteDataMap = getEcoRouteDatas(ecoRouteIdSet);
		
		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();
			// 判断该业务单据是否为工艺路线变更
			if (!isRouteChange(dObject))
				continue;
			String ecoBillNo = dObject.getString("billno");
			DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
			// 获取ECN单据所在组织
			DynamicObject ecnorg = dObject.getDynamicObject("org");

			for (int k = 0; k < pentrys.size(); k++) {
				DynamicObject pentry = pentrys.get(k);
				String entryversioncontrol = pentry.getString("entryversioncontrol");
				// The add-permission check on pdm_route runs for "D" entries, once per org per batch
				// while it passes; an org that failed is checked again for every bill.
				if (StringUtils.equals(entryversioncontrol, "D") && !orgIdSet.contains(ecnorg.getPkValue())) {
					// 走到这里要做权限校验
					boolean hasAddAuth = checkAddAuth(ecnorg, "pdm_route");
					// On failure the break skips the remaining product entries of this bill, and
					// the org is not recorded.
					if (!hasAddAuth) {
						addErrorMessage(obj, String.format(ResManager.loadKDString("您没有组织“%s”的工艺路线新增权限。", "ECNRouteAuditValidatorPlugin_01", "mmc-pdm-opplugin", new Object[0]), ecnorg.getString("name")));
						break;
					}
					orgIdSet.add(ecnorg.getPkValue());
				}
				DynamicObject route = pentry.getDynamicObject("pentryroute");
				Long ecorouteid = pentry.getLong("ecorouteid");
				// A missing route version id stops checking the rest of this bill's product
				// entries.
				if (PlatformUtils.isNullLong(ecorouteid)) {//工艺路线版本ID为空
					addErrorMessage(obj, String.format(ResManager.loadKDString("第%s行产品分录，工序信息分录为空，不允许变更。",
							"ECNRouteAuditValidatorPlugin_02", "mmc-pdm-opplugin", new Object[0]), (k + 1)));
					break;
					
				}
				DynamicObject pEntryRouteDO = ecoRouteDataMap.get(ecorouteid);
				DynamicObjectCollection entrys = pEntryRouteDO.getDynamicObjectCollection("processentry");
				if (PlatformUtils.isNullCollection(entrys)) {
					addErrorMessage(obj,
						String.format(ResManager.loadKDString("第%s行产品分录，工序信息分录为空，不允许变更。", "ECNRouteAuditValidatorPlugin_02", "mmc-pdm-opplugin", new Object[0]),
								(k + 1)));
					break;
				}
				// Non-"D" entries are keyed by route primary key. "D" entries are keyed by
				// material master plus new version.
				if(!"D".equals(entryversioncontrol)){
					// Because the set spans the whole batch, the same route in two bills is also
					// reported, on the second occurrence. The continue skips the process entry
					// checks for that product entry.
					if(!repeatKeyString.add(String.valueOf(route.getPkValue()))) {
						// 提示语：第%1$s条产品分录，修改或顺延版本操作时，同一工艺路线编码%2$s不允许进行多次变更操作。
						addErrorMessage(obj, String.format(
								ResManager.loadKDString("第%1$s条产品分录，修改或顺延版本操作时，同一工艺路线编码%2$s不允许进行多次变更操作。",
								"ECNRouteSubmitValidatorPlugin_27", "mmc-pdm-opplugin", new Object[0]),
								(k + 1), route.getString("number")));
						continue;
					}
				}else {
					DynamicObject mater = getMaterialMasterObj(pentry);
					DynamicObject pentrynewversion = pentry.getDynamicObject("pentrynewrtversion");
					// Example: material key 100 with new version key 200 gives "100_200". A second
					// entry with the same pair fails.
					String materialVersionKey = mater.getPkValue() + "_" + pentrynewversion.getPkValue();
					if (!judgeSame.add(materialVersionKey)) {
						// 提示语：第%s条产品分录，存在初始版本，产品编码，新版本相同的分录，请修改。
						addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，存在初始版本，产品编码，新版本相同的分录，请修改。",
								"ECNRouteSubmitValidatorPlugin_20", "mmc-pdm-opplugin", new Object[0]),
								(k + 1)));
						continue;
					}
				}
				
				//获取工艺路线最后一次工序信息
				Map<Long, DynamicObject> routeEntryDataMap = getRouteEntryData(entrys);
				
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);
					String entrymode = entry.getString("entrymode");
					//校验工序分录对应的旧id，在审核单据集合中是否唯一	
					Long processEntryid = entry.getLong("oldprocessentryid");
					if (!PlatformUtils.isNullLong(processEntryid)) {
						// Example: if bill X uses id 7 first, then bill Y using id 7 is reported
						// as "Y and X". A repeat of the id within X itself finds X in the map and
						// raises no error.
						if(!allProcessEntryIdSet.add(processEntryid)){
							String otherEcoBillNo = routeEntryEcoBillMap.get(processEntryid);
							if(otherEcoBillNo != null && !ecoBillNo.equals(otherEcoBillNo)){
								//提示语：变更单%1$s与变更单%2$s的工序信息分录中存在相同的工序分录，不允许同时进行审核处理。
								String msg = String.format(ResManager.loadKDString("变更单%1$s与变更单%2$s的工序信息分录中存在相同的工序分录，不允许同时进行审核处理。", "ECNRouteAuditValidatorPlugin_04", "mmc-pdm-opplugin", new Object[0]), ecoBillNo, otherEcoBillNo);
								addErrorMessage(obj, msg);
								break;
							}
						}else{
							routeEntryEcoBillMap.put(processEntryid, ecoBillNo);
						}
					}
					//变更方式为A或C时，失效日期不能早于当前日期，否则不让审核
					if(StringUtils.equals("A", entrymode) || StringUtils.equals("C", entrymode)){
						Date invaliddate = entry.getDate("entryinvaliddate");
						// A null invalid date passes. Each break here and below leaves only the
						// process entry loop, so checking moves on to the next product entry.
						if(invaliddate != null && invaliddate.compareTo(neweffectdate) < 0){
							//提示语：第%1$s条产品分录，第%2$s条工序信息分录，“失效日期”＜“当前日期”，不允许审核。
							String msg = String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，“失效日期”＜“当前日期”，不允许审核。", "ECNRouteAuditValidatorPlugin_05", "mmc-pdm-opplugin", new Object[0]), (k+1), (i+1));
							addErrorMessage(obj, msg);
							break;
						}
					}
					if(StringUtils.equals("E", entrymode) && !PlatformUtils.isNullLong(processEntryid)){
						DynamicObject routeEntry = routeEntryDataMap == null ? null : routeEntryDataMap.get(processEntryid);
						if(routeEntry != null){
							Date acttime = entry.getDate("acttime");
							Date entryvaliddate = routeEntry.getDate("entryvaliddate");
							Date entryinvaliddate = routeEntry.getDate("entryinvaliddate");
							// Together the two checks require valid date < acttime <= invalid
							// date. An acttime equal to the valid date fails, while one equal to
							// the invalid date passes. A null acttime skips both checks.
							if(acttime != null && acttime.compareTo(entryvaliddate) <= 0){
								//提示语：第%1$s条产品分录，第%2$s条工序信息分录，实施时间不能小于等于工艺路线工序分录最新生效时间。
								addErrorMessage(obj, 
										String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，实施时间不能小于等于工艺路线工序分录最新生效时间。", 
												"ECNRouteAuditValidatorPlugin_06", "mmc-pdm-opplugin", new Object[0]), (k+1), (i+1)));
								break;
							}
							if(acttime != null && acttime.compareTo(entryinvaliddate) > 0){
								//提示语：第%1$s条产品分录，第%2$s条工序信息分录，实施时间不能大于工艺路线工序分录最新失效时间。
								addErrorMessage(obj, 
										String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，实施时间不能大于工艺路线工序分录最新失效时间。", 
												"ECNRouteAuditValidatorPlugin_07", "mmc-pdm-opplugin", new Object[0]), (k+1), (i+1)));
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 根据变更方式为E的工序分录获取关联的工艺路线工序分录
	 * @param entrys
	 * @return
	 */
	private Map<Long, DynamicObject> getRouteEntryData(DynamicObjectCollection entrys){
		// Collects the old process entry ids of the mode "E" entries and loads the matching route
		// process entries, keyed by id, in one call.
		int entrySize = entrys.size();
		Set<Long> processEntryIdSet = new HashSet<Long>(16);
		for(int i=0; i<entrySize; i++){
			DynamicObject entry = entrys.get(i);
			String entrymode = entry.getString("entrymode");
			if(StringUtils.equals("E", entrymode)){
				Long processEntryid = entry.getLong("oldprocessentryid");
				processEntryIdSet.add(processEntryid);
			}
		}
		
		return EcoRouteUtils.getRouteEntryData(processEntryIdSet);
	}
}
