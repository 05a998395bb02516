/*
 * Shared checks for engineering change bills of BOMs and process routes, run as a platform
 * validator. validate() itself reports nothing for any input, so the work lives in helper methods
 * that sort a bill by its changetype (empty or "A" is a BOM change, "B" a route change), then
 * query or load the related BOM, route and change records through the platform query and load
 * helpers. Most checks return an empty string when they pass and a localized message when they
 * fail, and the caller attaches that message. The helpers keep no state between calls; each builds
 * its own filters and sets, and two of them fill a set passed in by the caller.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.BOMVersionUtil;

public class ECNBaseValidatorPlugin extends AbstractValidator {
	private static final Log logger = LogFactory.getLog(ECNBaseValidatorPlugin.class);
	
	@Override
	public void validate() {
		// The platform supplies the batch; a missing or empty batch ends the call, and a non-empty
		// one also falls through without adding any error.
		ExtendedDataEntity[] objs = this.getDataEntities();
		if (null == objs || objs.length == 0) {
			return;
		}
	}

	/**
	 * 获取未审核状态的枚举
	 * @return
	 */
	public Set<String> getStatusEnumSet(){
		// Statuses "A" and "B" are the unaudited ones; checkExistsEcnBill filters billstatus with
		// this set and getUnAuditIds filters status with it.
		Set<String> statusEnumSet = new HashSet<>(2);
		// 未审核的单据状态
		statusEnumSet.add("A");
		statusEnumSet.add("B");
		return statusEnumSet;
	}
	
	/**
	 * ecn单中的bom是否需要先录入生产BOM版本号
	 * @param bomType
	 * @return
	 */
	public boolean isNeedMaterialMft(DynamicObject bomType) {
		if(bomType == null) {
			return false;
		}
		// Purposes "A" and "C" need a production BOM version entered first; any other value,
		// including an empty one, yields false.
		String purpose = bomType.getString("purpose");
		return "A".equals(purpose)
				|| "C".equals(purpose);
	}
	
	/**
	 * 是否为bom变更单
	 * @param obj
	 * @return
	 */
	public boolean isBomChange(DynamicObject obj) {
		// An empty changetype counts as a BOM change, so a bill whose type was never set is
		// handled like type "A"; this method and isRouteChange never both return true for the same
		// bill.
		String changeType = obj.getString("changetype");
		return StringUtils.isEmpty(changeType) ||
				"A".equals(changeType);
	}
	
	/**
	 * 是否为工艺变更单
	 * @param obj
	 * @return
	 */
	public boolean isRouteChange(DynamicObject obj) {
		String changeType = obj.getString("changetype");
		return "B".equals(changeType);
	}
	
	/**
	 * 根据产品分录，获取产品编码对象
	 * @param pentry
	 * @return
	 */
	public DynamicObject getMaterialMasterObj(DynamicObject pentry) {
		// The product master is read directly when set; otherwise it is taken from the selected
		// material's masterid, and the result is null when neither field is filled.
		DynamicObject master = pentry.getDynamicObject("proentrymaterialid");
		if (master == null) {
			DynamicObject mft = pentry.getDynamicObject("proentrymaterial");
			if (mft != null) {
				master = mft.getDynamicObject("masterid");
			}
		}
		return master;
	}
	
	/**
	 * 设置默认的变更类型，如果为空，那么根据变更单的所属组织做设置默认值
	 * @param ecnBill
	 * @param pentry
	 */
	public void setDefaultEcoType(DynamicObject ecnBill, DynamicObject pentry) {
		DynamicObject ecoType = pentry.getDynamicObject("ecotype");
		// An existing eco type is kept and only a missing one gets a default chosen from the
		// bill's org, so the bill's org must be filled in before this call.
		if (ecoType == null) {
			// Route change bills take the route default; BOM changes and any other change type
			// take the BOM default.
			if (isRouteChange(ecnBill)) {
				pentry.set("ecotype", EcoUtils.getDefaultEcoTypeByRt(ecnBill.getDynamicObject("org").getLong("id")));
			} else {
				pentry.set("ecotype", EcoUtils.getDefaultEcoType(ecnBill.getDynamicObject("org").getLong("id")));
			}
		}
	}
	
	/**
	 * 检查是否存在未审核的bom或路线变更单，若已存在，则提示错误
	 * 
	 * @param obj 变更单
	 * @param ecoSubObj bom/路线
	 * @return
	 */
	public String checkExistsEcnBill(DynamicObject obj, DynamicObject ecoSubObj) {
		
		// With no BOM or route to check there is nothing to conflict with, so the empty string
		// means pass.
		if(ecoSubObj == null) {
			return "";
		}
		 
		// 变更单id
		Long billId = (Long)obj.getPkValue();
		// 单据状态未审核
		QFilter qFilterStatus = new QFilter("billstatus", "in", getStatusEnumSet());
		// 变更类型
		qFilterStatus.and(new QFilter("changetype", "=", obj.getString("changetype")));
		
		// 是否为BOM变更单
		boolean isBomChange = isBomChange(obj);
		// 是否为工艺路线变更单
		boolean isRouteChange = isRouteChange(obj);
		// A pending bill conflicts only when it has the same changetype, one of the unaudited
		// statuses, and a product entry that references this same BOM or route id.
		Long ecoObjId = (Long)ecoSubObj.getPkValue();
		
		QFilter qFilterBom;
		// 工艺变更单
		if (isRouteChange) {
			// Route bills match on pentry.pentryroute and BOM bills on pentry.pentrybom; a
			// changetype that is neither skips the query and passes.
			qFilterBom = new QFilter("pentry.pentryroute", "=", ecoObjId);
		}else if(isBomChange){
			qFilterBom = new QFilter("pentry.pentrybom", "=", ecoObjId);
		}else {
			return "";
		}
		
		// Excluding the bill's own id keeps a saved bill from matching itself when it is checked
		// again.
		QFilter qFilterBillNo = new QFilter("id", "!=", billId);// 不等于变更单id
		QFilter qFilter = qFilterStatus.and(qFilterBom).and(qFilterBillNo);
		// The org name is aliased as orgName so the message can name the org where the conflicting
		// bill lives.
		DynamicObjectCollection sameDatas = QueryServiceHelper.query("pdm_bom_eco", "org.name orgName, id, billno", new QFilter[] {qFilter});
		
		// Only the first conflicting bill is reported, even when several match. Example: BOM 1001
		// already sits on unaudited bill 2 of the same change type, so checking bill 3 returns the
		// BOM message naming bill 2's number and org.
		if(!PlatformUtils.isNullCollection(sameDatas)) {
			DynamicObject data = sameDatas.get(0);
			String orgname = data.getString("orgName");
			String ecnbillno = data.getString("billno");
			
			// 请先处理状态为“未审核”的bom变更
			if(isBomChange) {
				return String.format(ResManager.loadKDString("BOM编码%1$s在组织“%2$s”下存在“未审核”状态的工程变更单“%3$s”，请先处理。", "ECNBaseValidatorPlugin_1", "mmc-pdm-opplugin"), ecoSubObj.getString("number"), orgname ,ecnbillno);
			}
			// 请先处理状态为“未审核”的工艺路线变更
			return String.format(ResManager.loadKDString("工艺路线编码%1$s在组织“%2$s”下存在“未审核”状态的工程变更单%3$s，请处理。", "ECNBaseValidatorPlugin_2", "mmc-pdm-opplugin"), ecoSubObj.getString("number"), orgname ,ecnbillno);
		}
		
		return "";
	}

	
	/**
	 * 检查对象是否为空
	 * @param obj
	 * @return
	 */
	public boolean isNullString(String obj) {
		// Null and "" count as empty, but a string of spaces does not, so checkRouteNameIsNull
		// accepts a name made only of spaces.
		return obj == null || "".equals(obj);
	}
	
	/**
	 * 获取工艺路线的替代关系
	 * @param pentry
	 * @return
	 */
	public Long getReplaceId(DynamicObject pentry) {
		// Returns 0L, not null, both when PlatformUtils.isNullLong flags the entry's ecorouteid
		// and when no pdm_ecoroute row has that id; otherwise it returns the routereplace value of
		// the first row found.
		Long ecoRouteId = pentry.getLong("ecorouteid");// 工艺路线id
		if(PlatformUtils.isNullLong(ecoRouteId)) {
			return 0L;
		}
		// 工艺路线替代关系
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_ecoroute", "routereplace", new QFilter[] {new QFilter("id", "=", ecoRouteId)});
		if(PlatformUtils.isNullCollection(coll)) {
			return 0L;
		}
		return coll.get(0).getLong("routereplace");
	}
	
	/**
	 * 校验新版本号，用于版本控制为B、C、D的情况
	 * @param pentry
	 * @return
	 */
	public String checkNewRtVersionIsNull(DynamicObject ecnBill, DynamicObject pentry) {
		// Only version controls B, C and D are checked; every other value passes at once.
		String versionCtr = pentry.getString("entryversioncontrol");
		if(!"B".equals(versionCtr)
				&& !"C".equals(versionCtr)
				&& !"D".equals(versionCtr)) {
			return "";
		}
		
		// Because && binds tighter than ||, the test reads: no new version, and either
		// (BOMVersionUtil.isNeedVersion is true and control is D) or control is B or C. Example:
		// under D with no version needed, a missing new version passes; under B it fails.
		DynamicObject newRtVersion = pentry.getDynamicObject("pentrynewrtversion");
		// 版本控制为B、C时新版本号必填；为D时仅在需要版本时必填
		if(newRtVersion == null && (BOMVersionUtil.isNeedVersion(false, ecnBill, pentry) && "D".equals(versionCtr)
				|| "B".equals(versionCtr)
				|| "C".equals(versionCtr))
			){
			DynamicObject master = this.getMaterialMasterObj(pentry);
			// 第%1$s行产品分录的产品编码%2$s,没有录入新版本号,请先进行处理
			return String.format(ResManager.loadKDString("第%1$s行产品分录的产品编码%2$s没有录入新版本号，请先进行处理。", "ECNBaseValidatorPlugin_3", "mmc-pdm-opplugin"), pentry.getString("seq"), master.getString("number"));
		}
		
		// The equality check runs only when a new version is present, and it compares that version
		// with the old one through PlatformUtils.isDiffDynamicObject.
		DynamicObject oldRtVersion = pentry.getDynamicObject("pentryoldrtversion");
		// 新版本不为空，且新旧版本完全一致，不允许
		if(newRtVersion != null && !PlatformUtils.isDiffDynamicObject(oldRtVersion, newRtVersion)) {
			DynamicObject master = this.getMaterialMasterObj(pentry);
			// 第%1$s行产品分录的产品编码%2$s的新版本号与旧版本号完全一致，不允许。
			return String.format(ResManager.loadKDString("第%1$s行产品分录的产品编码%2$s的新版本号与旧版本号完全一致，不允许。", "ECNBaseValidatorPlugin_4", "mmc-pdm-opplugin"), pentry.getString("seq"), master.getString("number"));
		}
		
		return "";
	}
	
	/**
	 * 校验工艺路线名称
	 * @param ecnBill
	 * @param pentry
	 * @return
	 */
	public String checkRouteNameIsNull(DynamicObject ecnBill, DynamicObject pentry) {
		String versionCtr = pentry.getString("entryversioncontrol");
		// 仅校验版本控制为D的情况
		if(!"D".equals(versionCtr)) {
			return "";
		}
		
		// Under D the route name is required; the message cites the entry seq and the product
		// number from getMaterialMasterObj.
		String routeName = pentry.getString("pentryroutename");
		if(isNullString(routeName)){
			DynamicObject master = this.getMaterialMasterObj(pentry);
			// 第%1$s行产品分录的产品编码%2$s没有录入工艺路线名称,请先进行处理
			return String.format(ResManager.loadKDString("第%1$s行产品分录的产品编码%2$s没有录入工艺路线名称，请先进行处理。", "ECNBaseValidatorPlugin_5", "mmc-pdm-opplugin"), pentry.getString("seq"), master.getString("number"));
		}
		return "";
	}
	
	/**
	 * 组织新增权限校验
	 * @param org 组织对象
	 * @return
	 */
	public boolean checkAddAuth(DynamicObject org, String entityNumber) {
		// Permission is looked up for the current request user against the pdm app and the given
		// entity, for the permission item passed as the fourth argument.
		RequestContext requestContext = RequestContext.get();
		long userID = requestContext.getCurrUserId();// 当前用户id
		HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, BizAppServiceHelp.getAppIdByAppNumber("pdm"),
				entityNumber, "47156aff000000ac"); // ID：新增
		// 登录用户具有entityNumber的所有数据权限（比如被设置为：不控制）	或者
		// 登录用户具有新增权限的组织包括被保存数据的组织时
		if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(org.getPkValue())) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * 获取工艺路线的id集合
	 * @param objs
	 * @return
	 */
	public Set<Long> getEcoRouteIdSet(ExtendedDataEntity[] objs) {
		Set<Long> ecoRouteIdSet = new HashSet<>(16);
		// Only route change bills contribute, one id per product entry; duplicates across bills
		// collapse in the set.
		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();
			// 工艺变更的单据
			if(isRouteChange(dObject)) {
				DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
				if (!pentrys.isEmpty()) {
					for (int i = 0; i < pentrys.size(); i++) {
						DynamicObject entry = pentrys.get(i);
						Long ecoRouteId = entry.getLong("ecorouteid");
						ecoRouteIdSet.add(ecoRouteId);
					}
				}
			}
		}
		return ecoRouteIdSet;
	}
	
	/**
	 * 获取bom变更单的分录的bomid集合
	 * @param objs
	 * @return
	 */
	public Set<Long> getEcoBomIdSet(ExtendedDataEntity[] objs) {
		Set<Long> ecoBomIdSet = new HashSet<>(16);
		// Mirrors getEcoRouteIdSet for BOM change bills, including those with an empty changetype,
		// and reads ecobomid from each product entry.
		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();
			// bom变更的单据
			if (isBomChange(dObject)) {
				DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
				if (!pentrys.isEmpty()) {
					for (int i = 0; i < pentrys.size(); i++) {
						DynamicObject entry = pentrys.get(i);
						Long ecoBomId = entry.getLong("ecobomid");
						ecoBomIdSet.add(ecoBomId);
					}
				}
			}
		}
		return ecoBomIdSet;
	}
	
	/**
	 * 获取工艺路线变更单对应的工艺路线数据
	 * @param objs
	 * @return
	 */
	public Map<Long, DynamicObject> getEcoRoutes(ExtendedDataEntity[] objs) {
		// 工艺变更单分录的工艺路线变更id集合
		Set<Long> ecoRouteIdSet = this.getEcoRouteIdSet(objs);
		// With no ids a fresh empty map is returned instead of loading.
		if(ecoRouteIdSet.isEmpty()) {
			return new HashMap<>(16);
		}
		Map<Long, DynamicObject> maps = new HashMap<>(16);
		// 工艺变更单
		DynamicObject ecoRoute = BusinessDataServiceHelper.newDynamicObject("pdm_ecoroute");
		DynamicObject[] ecoRoutes = BusinessDataServiceHelper.load(ecoRouteIdSet.toArray(), ecoRoute.getDynamicObjectType());
		for (DynamicObject dy : ecoRoutes) {
			// key:工艺路线变更id value:工艺路线变更数据
			maps.put(dy.getLong("id"), dy);
		}
		return maps;
	}
	
	
	/**
	 * 查询满足条件但状态为未审核的单据id的集合
	 * @param ids
	 * @param entityNumber
	 * @return
	 */
	private Set<Long> getUnAuditIds(Set<Long> ids, String entityNumber) {
		// The filter keeps the given ids whose status is "A" or "B" or whose enable flag is "0",
		// that is, id in ids AND (status in set OR enable = 0). Example: for ids {5, 6}, where 5
		// is audited and enabled and 6 is disabled, the result is {6}.
		QFilter qfilter = new QFilter("id", "in", ids);
		// 状态为未审核
		QFilter statusQfilter = new QFilter("status", "in",  this.getStatusEnumSet());
		// 或 enable 为 0
		QFilter enableQfilter = new QFilter("enable", "=", "0");
		// and
		qfilter.and(statusQfilter.or(enableQfilter));
		// 根据条件来查询单据信息
		DynamicObjectCollection coll = QueryServiceHelper.query(entityNumber, "id", new QFilter[] {qfilter});
		// An empty result becomes an empty set, so callers can test membership without a null
		// check.
		if(PlatformUtils.isNullCollection(coll)) {
			return new HashSet<>(16);// 返回空集合
		}
		// 将数据流中的数据汇总后的结构存储到 Set<E> 之中
		return coll.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
	}
	
	/**
	 * 校验分录引用的bom和工艺路线是否处于已审核可用状态
	 * @param dObject
	 * @return
	 */
	public String checkBomRtIsAuditStatus(DynamicObject dObject) {
		Set<Long> ecoRouteIdSet = new HashSet<>(16);
		Set<Long> ecoBomIdSet = new HashSet<>(16);
		DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
		// Collects the current route and BOM ids referenced across all product entries of the
		// bill.
		for (int i = 0; i < pentrys.size(); i++) {
			DynamicObject entry = pentrys.get(i);
			// 当前工艺路线
			DynamicObject route = entry.getDynamicObject("pentryroute");
			if (route != null) {
				ecoRouteIdSet.add(route.getLong("id"));
			}
			// 当前BOM
			DynamicObject bom = entry.getDynamicObject("pentrybom");
			if (bom != null) {
				ecoBomIdSet.add(bom.getLong("id"));
			}
		}
		// Routes are checked first; when any entry references a route, the method returns that
		// result and does not query the BOM ids in the same call.
		if(!PlatformUtils.isNullSet(ecoRouteIdSet)){
			Set<Long> unAuditIds = getUnAuditIds(ecoRouteIdSet, "pdm_route"); // 满足条件且状态未审核的ids集合
			return getUnAuditStatusData(pentrys, unAuditIds, "B");
		}
		// Reached only when no entry references a route; the BOM ids are then checked against
		// pdm_mftbom.
		if(!PlatformUtils.isNullSet(ecoBomIdSet)){
			Set<Long> unAuditIds = getUnAuditIds(ecoBomIdSet, "pdm_mftbom"); // 满足条件且状态未审核的ids集合
			return getUnAuditStatusData(pentrys, unAuditIds, "A");
		}
		
		
		return "";
	}
	
	/**
	 * 获取分录的BOM或工艺路线中状态未审核的数据提示错误
	 * 
	 * @param pentrys 分录 
	 * @param unAuditIds 未审核的id集合
	 * @param changeType 变更类型
	 * @return
	 */
	public String getUnAuditStatusData(DynamicObjectCollection pentrys, Set<Long> unAuditIds, String changeType) {
		// An empty unaudited set means every referenced record passed, so no message is built.
		if(PlatformUtils.isNullSet(unAuditIds)) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pentrys.size(); i++) {
			DynamicObject entry = pentrys.get(i);
			
			// Each entry gets at most one message: changeType "A" looks only at the BOM and "B"
			// only at the route, so both branches never fire in one call.
			String msg = "";
			// 当前BOM
			DynamicObject bom = entry.getDynamicObject("pentrybom");
			if (bom != null && "A".equals(changeType)) {
				if (unAuditIds.contains(bom.getLong("id"))) {
					// 第%1$s行产品分录的BOM编码%2$s不处于已审核可用状态，请先进行处理。
					msg = String.format(ResManager.loadKDString("第%1$s行产品分录的BOM编码%2$s不处于已审核可用状态，请先进行处理。", "ECNBaseValidatorPlugin_7", "mmc-pdm-opplugin"), entry.getString("seq"), bom.getString("number"));
				}
			}
			
			// 当前工艺路线
			DynamicObject route = entry.getDynamicObject("pentryroute");
			if (route != null && "B".equals(changeType)) {
				if(unAuditIds.contains(route.getLong("id"))) {
					// 第%1$s行产品分录的工艺路线编码%2$s不处于已审核可用状态，请先进行处理。
					msg = String.format(ResManager.loadKDString("第%1$s行产品分录的工艺路线编码%2$s不处于已审核可用状态，请先进行处理。", "ECNBaseValidatorPlugin_8", "mmc-pdm-opplugin"), entry.getString("seq"), route.getString("number"));
				}
			}
			
			// Each failing entry adds one line ending in CRLF. Example: entries 1 and 3 that
			// reference unaudited BOMs give two lines, and the result is the empty string when
			// none fail.
			if(msg!=null && !"".equals(msg)) {
				sb.append(msg)
				.append("\r\n");
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * 校验组织权限新增
	 * @param ecnBill
	 * @return
	 */
	public String checkOrgPermItem(DynamicObject ecnBill) {
		// The bill's org is read before the loop, so it must be filled even when no entry turns
		// out to need the check.
		Long orgId = ecnBill.getDynamicObject("org").getLong("id");
		DynamicObjectCollection pentrys = ecnBill.getDynamicObjectCollection("pentry");
		// 是否新增动作
		boolean isAdd = false;
		int size = pentrys.size();
		// The loop stops at the first entry with version control B, C or D, and only then are
		// creation rights checked, because other values create no new data. Example: entries with
		// A then D set isAdd on the second entry.
		for (int i = 0; i < size; i++) {
			DynamicObject pentry = pentrys.get(i);
			String versionCtr = pentry.getString("entryversioncontrol");
			// 若版本控制为B、C、D，则为新增动作
			if ("B".equals(versionCtr)
					|| "C".equals(versionCtr)
					|| "D".equals(versionCtr)) {
				isAdd = true;
				break;
			}
		}

		if (!isAdd) {
			return "";
		}
		
		// BOM maintenance is the default target; route change bills switch to pdm_route, and other
		// change types keep the BOM entity.
		String entity = "pdm_mftbom";
		String entityName = ResManager.loadKDString("BOM维护", "ECNBaseValidatorPlugin_9", "mmc-pdm-opplugin");
		if(isRouteChange(ecnBill)) {
			entity = "pdm_route";
			entityName = ResManager.loadKDString("工艺路线", "ECNBaseValidatorPlugin_10", "mmc-pdm-opplugin");
		}
		
		// 创建权限的组织，有权限，满足新增的
		List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity, "pdm");
		if (createOrgs.isEmpty()) {
			// 找不到有权创建%1$s的业务组织，请检查功能权限或者控制规则是否配置正确。
			return String.format(ResManager.loadKDString("找不到有权创建%1$s的业务组织，请检查功能权限或者控制规则是否配置正确。", "ECNBaseValidatorPlugin_11", "mmc-pdm-opplugin"), entityName);
		}
		if (!createOrgs.contains(orgId)) {
			// 当前组织%1$s不允许创建%2$s基础数据。
			return String.format(ResManager.loadKDString("当前组织%1$s不允许创建%2$s基础数据。", "ECNBaseValidatorPlugin_12", "mmc-pdm-opplugin"), ecnBill.getDynamicObject("org").getString("name"), entityName);
		}
		return "";
	}
	
	private String getEcoBomSelectProperties() {
		// Builds the comma-separated field list for pdm_ecobom: the header, its entry rows and its
		// copentry rows. getEcoBomDatas passes this list as the selection for its load, so any
		// property a caller needs from those objects belongs here.
		StringBuilder sb = new StringBuilder();
		sb.append("id"); // id
		sb.append(",number"); // 编码
		sb.append(",materialid"); // 物料
		sb.append(",bomid"); // 已存在BOM
		sb.append(",entry"); // 分录
		sb.append(",entry.id"); // 分录内码
		sb.append(",entry.entrytype");// 分录类型
		sb.append(",entry.entrymaterial");// 分录物料
		sb.append(",entry.entrymaterialid"); // 分录物料id
		sb.append(",entry.entryversion"); // 分录物料版本
		sb.append(",entry.entryauxproperty");// 分录物料辅助属性id
		sb.append(",entry.featuretype"); // 特征属性
		sb.append(",entry.entryrefno");// 标识
		sb.append(",entry.entrygroupno");// 联产品组号
		sb.append(",entry.estimatestatus");// 状态
		sb.append(",entry.entrymaterialattr");// 物料属性
		sb.append(",entry.refkey");// 标识key
		sb.append(",entry.groupkey");// 联产品组号key
		sb.append(",entry.entrymode");// 操作类型
		sb.append(",entry.entrybomentryid");// BOM分录内码
		sb.append(",entry.entryvaliddate");// 生效日期
		sb.append(",entry.entryinvaliddate");// 失效日期
		sb.append(",entry.bomentry");// 此分录的原始BOM分录
		sb.append(",entry.acttime");// 实际操作时间
		
		// 替代组
		sb.append(",entry.entryreplacegroup");
		sb.append(",entry.entryreplaceplan");// 替代方案
		sb.append(",entry.entryisreplace");// 是否替代
		
		sb.append(",entry.seq");// 行号
		sb.append(",entry.entryqtytype");// 该分录的用量类型，在基础页签中
		sb.append(",entry.qtyentry");// 替换组内码
		sb.append(",entry.qtyentry.id");// 替换组内码内码Id
		sb.append(",entry.entryoperationnumber");// 操作号
		sb.append(",entry.entryconfiguredcode");// 配置码
		// copentry 分录
		sb.append(",copentry");
		sb.append(",copentry.id"); // ecn_材料分录内码
		sb.append(",copentry.oldcopentryid"); // ecn_旧BOM分录
		sb.append(",copentry.newcopentryid"); // ecn_新BOM分录
		sb.append(",copentry.copacttime"); // ecn_实际操作时间
		sb.append(",copentry.copestimatestatus"); // ecn_状态
		sb.append(",copentry.copentryvaliddate"); // ecn_生效日期
		sb.append(",copentry.copentryinvaliddate"); // ecn_失效日期
		sb.append(",copentry.copentrymode"); // ecn_操作类型
		sb.append(",copentry.copentrytype"); // ecn_分录类型
		sb.append(",copentry.copentrymaterial");// ecn_分录物料
		sb.append(",copentry.copentrymaterialid"); // ecn_分录物料id
		sb.append(",copentry.copentryversion"); // ecn_分录物料版本
		sb.append(",copentry.copentryauxproperty"); // ecn_分录物料辅助属性id
		sb.append(",copentry.copentryqty"); // ecn_分录物料的固定用量
		sb.append(",copentry.seq");// 行号
		
		return sb.toString();
	}
	
	/**
	 * 获取bom变更单
	 * @param ecoBomIdSet
	 * @return
	 */
	public Map<Long, DynamicObject> getEcoBomDatas(Set<Long> ecoBomIdSet) {
		// A null or empty id set returns an empty map without querying; ids with no record are
		// simply absent from the result.
		if(PlatformUtils.isNullSet(ecoBomIdSet)) {
			return new HashMap<Long, DynamicObject>(16);
		}
		String selectProperties = getEcoBomSelectProperties();
		DynamicObject[] datas = BusinessDataServiceHelper.load("pdm_ecobom", selectProperties, new QFilter[] { new QFilter("id", "in", ecoBomIdSet)});
		if (datas == null || datas.length < 1) {
			return new HashMap<Long, DynamicObject>(16);
		}
		Map<Long, DynamicObject> map = new HashMap<>(16);
		for (DynamicObject dy : datas) {
			map.put(dy.getLong("id"), dy);
		}
		return map;
	}
	
	private String getEcoRouteSelectProperties() {
		// Field list for pdm_ecoroute, made of header fields plus processentry rows and passed as
		// the selection in getEcoRouteDatas.
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",number");
		sb.append(",createorg");
		sb.append(",ismainprocess");// 主制造工艺
		sb.append(",routereplace");// 替代关系
		sb.append(",processtype");// 工艺路线类型
		sb.append(",materialgroup");// 物料分组
		sb.append(",material");// 物料
		sb.append(",routeversion");// 工艺路线版本
		sb.append(",auxproperty");// 辅助属性
		sb.append(",configcode");// 配置码
		sb.append(",wbs");// 项目任务
		sb.append(",group");// 替代组
		sb.append(",routeid");// 工艺路线
		
		// 工艺路线分录
		sb.append(",processentry");
		sb.append(",processentry.id");
		sb.append(",processentry.operationno");// 操作号
		sb.append(",processentry.parent");// 父项
		sb.append(",processentry.storagepoint");// 入库点
		sb.append(",processentry.entrymode");// 操作类型
		sb.append(",processentry.oldprocessentryid");// 旧工艺路线分录
		sb.append(",processentry.entryvaliddate");// 生效日期
		sb.append(",processentry.entryinvaliddate");// 失效日期
		sb.append(",processentry.newprocessentryid");// 新工艺路线分录
		sb.append(",processentry.acttime");// 实际操作时间
		sb.append(",processentry.seq");
		
		return sb.toString();
	}
	
	/**
	 * 获取工艺路线变更单
	 * @param ecoRouteIdSet
	 * @return
	 */
	public Map<Long, DynamicObject> getEcoRouteDatas(Set<Long> ecoRouteIdSet) {
		if(PlatformUtils.isNullSet(ecoRouteIdSet)) {
			return new HashMap<Long, DynamicObject>(16);
		}
		String selectProperties = getEcoRouteSelectProperties();
		
		// Same shape as getEcoBomDatas: one load by the id set, with results keyed by id.
		DynamicObject[] datas = BusinessDataServiceHelper.load("pdm_ecoroute", selectProperties,  new QFilter[] { new QFilter("id", "in", ecoRouteIdSet)});
		if (datas == null || datas.length < 1) {
			return new HashMap<Long, DynamicObject>(16);
		}
		Map<Long, DynamicObject> map = new HashMap<>(16);
		for (DynamicObject dy : datas) {
			map.put(dy.getLong("id"), dy);
		}
		return map;
	}
	
	/**
	 * 查询bom分录的产品编码id集合
	 * @param bomId
	 * @param materialMasterIdSet
	 */
	public void queryMftBomEntryIdSet(Long bomId, Set<Long> materialMasterIdSet) {
		// The query returns one row per BOM entry, so each entry's material id is added to the
		// caller's set. The set is filled in place, nothing is returned, and duplicate ids
		// collapse.
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbom", "entry.entrymaterialid entrymaterialid", new QFilter[] {new QFilter("id", "=", bomId)});
		if(coll==null || coll.isEmpty()) {
			return;
		}
		for (DynamicObject entry : coll) {
			materialMasterIdSet.add(entry.getLong("entrymaterialid"));
		}
	}
	
	/**
	 * 查询bom的copentry分录的产品编码id集合
	 * @param bomId
	 * @param materialMasterIdSet
	 */
	public void queryMftBomCopEntryIdSet(Long bomId, Set<Long> materialMasterIdSet) {
		// Works like queryMftBomEntryIdSet, but over the BOM's copentry rows.
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_mftbom", "copentry.copentrymaterialid entrymaterialid", new QFilter[] {new QFilter("id", "=", bomId)});
		if(coll==null || coll.isEmpty()) {
			return;
		}
		for (DynamicObject entry : coll) {
			materialMasterIdSet.add(entry.getLong("entrymaterialid"));
		}
	}
	
	/**
	 * 检查新增分录是否存在连续的工程变更
	 * @param ecoBillEntryId
	 * @return
	 */
	public boolean chekIsExistsContinuesEcn(Long ecoBillEntryId) {
		Set<Long> ecoBomEntryIdSet = new HashSet<>(2);
		ecoBomEntryIdSet.add(ecoBillEntryId);

		// The single entry id is wrapped in a set for EcoUtils.getContinuityEcnIdMap. A non-empty
		// map means a continuing change exists; a null or empty map means none.
		Map<Long, Set<Long>> ecnMap = EcoUtils.getContinuityEcnIdMap(ecoBomEntryIdSet);
		if(ecnMap != null && !ecnMap.isEmpty()) {
			return true;
		}else {
			return false;
		}
		
	}
	
	
	
	
}
