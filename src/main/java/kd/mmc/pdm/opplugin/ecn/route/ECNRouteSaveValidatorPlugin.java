/*
 * Validates engineering change bills that change routes, on save or submit only. For each such
 * bill it checks that there are product entries and that the applicable organization permission
 * item matches. It then checks every product entry against the engineering change route, the route
 * reference, conflicting change bills, duplicate "B" materials and the route name. Last, it checks
 * the related routes' audit status. The engineering change routes are loaded once for all bills
 * into a map keyed by ecorouteid, which every entry reads. Errors are attached to the bill being
 * checked.
 */
package kd.mmc.pdm.opplugin.ecn.route;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ECNUtil;
import kd.mmc.pdm.opplugin.ecn.ECNBaseValidatorPlugin;

/**
 * @Description 工艺变更路线保存和提交校验
 */
public class ECNRouteSaveValidatorPlugin extends ECNBaseValidatorPlugin {
	@Override
	public void validate() {
		// The base validation runs first, whatever the operation key is.
		super.validate();
		// 判断操作,保存和提交的操作才进行下一步操作
		String operate = this.getOperateKey();
		// Any operation key other than "save" or "submit" skips every check below.
		if (!("save".equals(operate) || "submit".equals(operate))) {
			return;
		}
		ExtendedDataEntity[] objs = this.getDataEntities();
		if (null == objs || objs.length == 0) {
			return;
		}
		// 查询工程变更工艺路线
		Map<Long, DynamicObject> ecoRouteMaps = getEcoRoutes(objs);
		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();
			// Bills without a route change get none of the checks below.
			boolean changeRoute = isRouteChange(dObject);
			String checkMsg = "";
			if (changeRoute) {
				DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
				// 检验 产品分录为空
				if (pentrys.isEmpty()) {
					checkMsg = String
							.format(ResManager.loadKDString("变更单号%s的产品分录为空，不允许进行保存。", "ECNRouteSaveValidatorPlugin_9",
									"mmc-pdm-opplugin", new Object[0]), new Object[] { dObject.getString("billno") });
					addErrorMessage(obj, checkMsg);
					// An empty product entry collection ends checking for this bill, and the loop
					// moves to the next bill.
					continue;
				}
				// 校验适用组织权限项是否与当前选择相符
				checkMsg = checkOrgPermItem(dObject);
				if (!isNullString(checkMsg)) {
					addErrorMessage(obj, checkMsg);
					continue;
				}
				// Maps a material id to the 1-based row of its first "B" entry, so the duplicate
				// message can name both rows. For example, a material in rows 2 and 5, both "B",
				// reports rows 2 and 5.
				Map<String, Integer> check = new HashMap<>(16);
				int pSize = pentrys.size();
				for (int i = 0; i < pSize; i++) {
					DynamicObject entry = pentrys.get(i);
					DynamicObject route = entry.getDynamicObject("pentryroute"); // 工艺路线
					Long ecoRouteId = entry.getLong("ecorouteid");
					String versionCtr = entry.getString("entryversioncontrol");
					DynamicObject mater = getMaterialMasterObj(entry);
					// 设置默认业务类型
					setDefaultEcoType(dObject, entry);
					DynamicObject ecoRoute = ecoRouteMaps.get(ecoRouteId);
					checkMsg = checkEcoRouteData(ecoRoute, entry);
					if (!isNullString(checkMsg)) {
						addErrorMessage(obj, checkMsg);
						// This continue only skips the rest of this entry. Later entries and the
						// audit-status check still run, so one bill can collect several messages.
						continue;
					}
					if (mater != null) {
						String pMaterPK = mater.getString("id");
						String materialNum = mater.getString("number");
						// 如果不是新增版本产品
						if (!"D".equals(versionCtr)) {
							Long pbomPK = ECNUtil.getDynamicObjectId(route);							
							// A route id of zero or less is reported as a missing route code, with
							// the row counted from 1.
							if (pbomPK <= 0) {
								checkMsg = String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，工艺路线编码不存在。",
										"ECNRouteSaveValidatorPlugin_0", "mmc-pdm-opplugin", new Object[0]),
										new Object[] { i + 1 });
								addErrorMessage(obj, checkMsg);
								continue;
							}
							// 检验当前基准变更单是否与已存在变更单冲突
							checkMsg = checkExistsEcnBill(dObject, route);
							if (!isNullString(checkMsg)) {
								setAddBillNoForContent(false);
								addErrorMessage(obj, checkMsg);
								continue;
							}
							// 检验变更产品版本为顺延
							if ("B".equals(versionCtr)) {
								Object value = check.get(pMaterPK);
								if (value != null) {
									checkMsg = String
											.format(ResManager.loadKDString(
													"第%1$s条产品分录、第%2$s条产品分录“%3$s”产品编码相同，不能同时进行顺延版本变更。",
													"ECNRouteSaveValidatorPlugin_1", "mmc-pdm-opplugin", new Object[0]),
													new Object[] { check.get(pMaterPK), i + 1, materialNum });
									addErrorMessage(obj, checkMsg);
									continue;
								}
								// Only the first row for a material is stored, so every later
								// duplicate is reported against that first row.
								check.put(pMaterPK, i + 1);
							}
						}
						
						// 校验新工艺路线名称为必录项
						checkMsg = checkRouteNameIsNull(dObject, entry);
						if (!isNullString(checkMsg)) {
							addErrorMessage(obj, checkMsg);
							continue;
						}
					}
				}	
				// 校验相关工艺路线的审核状态
				checkMsg = checkBomRtIsAuditStatus(dObject);
				// Runs once per bill after all entries have been checked, even when entries
				// reported errors. A null or empty message means the check passed.
				if (checkMsg != null && !("").equals(checkMsg)) {
					addErrorMessage(obj, checkMsg);
					continue;
				}		
			}
		}
	}

	/**
	 * 校验工程变更工艺路线的工序序列及工序信息数据
	 * @param ecoRoute 工程变更工艺路线
	 * @param pentry 产品分录
	 * @return 错误信息，校验通过时为空字符串
	 */
	public String checkEcoRouteData(DynamicObject ecoRoute, DynamicObject pentry) {
		// The entry's seq goes into every message. The method returns at the first failure, so
		// each entry reports at most one problem.
		String seq = pentry.getString("seq");
		// Null here means the entry's ecorouteid matched no route loaded by the caller.
		if (ecoRoute == null) {
			return String.format(ResManager.loadKDString("第%1$s行产品分录的不存在工程变更工艺路线对象数据，请先进行处理。",
					"ECNRouteSaveValidatorPlugin_2", "mmc-pdm-opplugin", new Object[0]), seq);
		}
		DynamicObjectCollection entryColl = ecoRoute.getDynamicObjectCollection("entryentity");
		if (PlatformUtils.isNullCollection(entryColl)) {
			return String.format(ResManager.loadKDString("第%1$s行产品分录对应的工程变更工艺路线数据没有录入工序序列数据。",
					"ECNRouteSaveValidatorPlugin_3", "mmc-pdm-opplugin", new Object[0]), seq);
		}
		DynamicObjectCollection processColl = ecoRoute.getDynamicObjectCollection("processentry");
		if (PlatformUtils.isNullCollection(processColl)) {
			return String.format(ResManager.loadKDString("第%1$s行产品分录对应的工程变更工艺路线数据没有录入待变更的工序信息数据。",
					"ECNRouteSaveValidatorPlugin_4", "mmc-pdm-opplugin", new Object[0]), seq);
		}
		// The set of sequence values from the sequence entries. Each operation's "parent" must
		// appear in it.
		Set<String> processSeqSet = new HashSet<>(16);
		for (int i = 0; i < entryColl.size(); i++) {
			processSeqSet.add(entryColl.get(i).getString("processseq"));
		}
        // 关键字：工序序列_工序号
        Set<String> repeatOpNoSet = new HashSet<>(16);
        for (int i = 0; i < processColl.size(); i++) {
        	DynamicObject processEntry = processColl.get(i);
        	String operationno = processEntry.getString("operationno");
        	String parent = processEntry.getString("parent");
        	String entryMode = processEntry.getString("entrymode");
        	if (operationno == null || "".equals(operationno)
        			|| parent == null || "".equals(parent)) {
        		return String.format(ResManager.loadKDString("第%1$s行产品分录对应的工程变更工艺路线数据中，工序信息没有录入工序号或工序序列。",
        				"ECNRouteSaveValidatorPlugin_5", "mmc-pdm-opplugin", new Object[0]), seq);
        	}
        	if (!processSeqSet.contains(parent)) {
        		return String.format(ResManager.loadKDString("第%1$s行产品分录对应的工程变更工艺路线数据中，工序信息的工序序列“%2$s”不存在于序列分录中。",
        				"ECNRouteSaveValidatorPlugin_6", "mmc-pdm-opplugin", new Object[0]), seq, parent);
        	}
        	// Only entry modes A, C and E take part in the duplicate check. For example, two A
        	// rows with parent "10" and operation number "0020" both build the key "10_0020", and
        	// the second add fails. Rows in other modes may reuse a pair.
        	if ("A".equals(entryMode) || "C".equals(entryMode) || "E".equals(entryMode)) {
        		if (!repeatOpNoSet.add(parent + "_" + operationno)) {
        			return String.format(ResManager.loadKDString("第%1$s行产品分录对应的工程变更工艺路线数据中，不允许工序序列“%2$s”、工序号“%3$s”重复。",
        					"ECNRouteSaveValidatorPlugin_7", "mmc-pdm-opplugin", new Object[0]), seq, parent, operationno);
        		}
        	}
        	// An implementation time is required for every operation row, whatever its entry mode.
        	if (processEntry.getDate("acttime") == null) {
        		return String.format(ResManager.loadKDString("第%1$s行产品分录对应的工程变更工艺路线数据中，工序信息的工序序列“%2$s”、工序号“%3$s”的实施时间为空。",
        				"ECNRouteSaveValidatorPlugin_8", "mmc-pdm-opplugin", new Object[0]), seq, parent, operationno);
        	}
        }
		// An empty string means every check passed. The caller tests the result with isNullString.
		return "";
	}
}
