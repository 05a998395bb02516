/*
 * Checks engineering change bills when they are submitted, for bills whose route has changed. Each
 * product entry is checked for its route, material, dates and version fields. Each process row of
 * the linked eco-route record is then checked for its mode, numbers, dates and act time, and for
 * overlaps with existing route rows, with earlier rows of the same change and with storage points.
 * Some state is shared by all bills in one run: route ids, material/version keys, the `param` map
 * and `existRouteEntity`. When the validation result has no errors, the eco-route records of "D"
 * entries get their new version set and go through the "submit" operation.
 */
package kd.mmc.pdm.opplugin.ecn.route;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.fmm.common.util.DateCommonUtils;
import kd.mmc.pdm.business.ecoplatform.EcoRouteUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ECNNewUtil;
import kd.mmc.pdm.common.util.ECNUtil;
import kd.mmc.pdm.common.util.MMCUtils;
import kd.mmc.pdm.common.util.ecoroute.EcoPdmRouteUtils;
import kd.mmc.pdm.common.util.ecoroute.ExistRouteEntity;
import kd.mmc.pdm.opplugin.ecn.ECNBaseValidatorPlugin;

/**
 * Errors are attached to the bill being checked through `addErrorMessage`; most failures skip only
 * the current entry or row.
 */
public class ECNRouteSubmitValidatorPlugin extends ECNBaseValidatorPlugin {

	private static final Log logger = LogFactory.getLog(ECNRouteSubmitValidatorPlugin.class);
	@Override
	public void validate(){
		// Only the "submit" key is validated; any other operation returns with no checks.
		String operate = getOperateKey();
		if(!"submit".equals(operate))
			return;
		ExtendedDataEntity[] objs = this.getDataEntities();
		// `sdf` cuts dates down to the calendar day for comparisons, and `sdfSec` formats times
		// for messages. Both stay local to this call because `SimpleDateFormat` is not
		// thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfSec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Route ids of non-"D" entries across every bill in this run; `add` returning false means
		// the route was already used, even in another bill.
		Set<String> repeatKeyString = new HashSet<String>(16);
		// Keys of the form "materialId_newVersionId" for "D" entries across all bills. For
		// example, material 100 with version 7 gives "100_7", and with no new version it gives
		// "100_".
		Set<String> judgeSame=new HashSet<String>(16);
		// Eco-route records are loaded once, keyed by id, and looked up per product entry through
		// its `ecorouteid`.
		Set<Long> ecoRouteIdSet = getEcoRouteIdSet(objs);
		Map<Long,DynamicObject> ecoRouteDataMap = getEcoRouteDatas(ecoRouteIdSet);
		//校验逻辑清理数据
		EcoPdmRouteUtils.clearData();
		//获取路线库中已经存在的主键+工艺路线数据
		ExistRouteEntity existRouteEntity = EcoPdmRouteUtils.getRouteByDatabase(ecoRouteDataMap);
		// Passed to both `validateRouteHead` and `addRepeatMainSet` and kept for the whole run, so
		// a head registered by one entry is seen when later entries are checked.
		Map<String,String> param = new HashMap<>(3);
		for (ExtendedDataEntity obj : objs) {
			DynamicObject dObject = obj.getDataEntity();
			// Bills without a route change get no checks and are never submitted here.
			if (!this.isRouteChange(dObject)) {
				continue;
			}
			DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
			String billNo = dObject.getString("billno");
			// With no product entries, the bill gets one error and none of its other checks run.
			if(pentrys.isEmpty()) {
				addErrorMessage(obj, String.format(ResManager.loadKDString("变更单号%s的产品分录为空，不允许变更。","ECNRouteSubmitValidatorPlugin_22",
						"mmc-pdm-opplugin", new Object[0]), billNo));
				continue;
			}

			// Per bill, maps "materialId+materialNumber" to the 1-based row of the first "B"
			// entry. A second "B" row with the same material reports both rows, for example 2 and
			// 5.
			Map<String,Integer> check = new HashMap<>(16);
			String checkOrgMsg = checkOrgPermItem(dObject);
			// An org-permission message stops every entry check for this bill, and also its
			// submit, which sits in the else branch.
			if (!this.isNullString(checkOrgMsg)) {
				this.addErrorMessage(obj, checkOrgMsg);
			} else {
				// Collects `oldprocessentryid` from A/C/E process rows that pass the date checks,
				// for the check against other unfinished bills after the loop.
				Set<Long> allProcessEntryIdSet = new HashSet<Long>(16);
				int pSize =pentrys.size();
				for (int i = 0; i < pSize; i++) {
					DynamicObject entry = pentrys.get(i);
					DynamicObject route = entry.getDynamicObject("pentryroute");
					String versionCtr = entry.getString("entryversioncontrol");
					long pRoutePK = ECNUtil.getDynamicObjectId(route);
					// Entries that are not "D" must have a route, and each route may appear only
					// once in this run; "D" entries skip both rules.
					if(!"D".equals(versionCtr)){
						if(route==null){
							addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，工艺路线编码不存在。","ECNRouteSubmitValidatorPlugin_1",
									"mmc-pdm-opplugin", new Object[0]), i + 1));
							continue;
						}else if(!repeatKeyString.add(String.valueOf(pRoutePK))){
							addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，修改或顺延版本操作时，同一工艺路线编码%2$s不允许进行多次变更操作。","ECNRouteSubmitValidatorPlugin_27",
									"mmc-pdm-opplugin", new Object[0]), (i+1),route.getString("number")));
							continue;
						}

					}
					DynamicObject mater = getMaterialMasterObj(entry);
					if (mater == null) {
						addErrorMessage(obj, String.format(ResManager.loadKDString("%1$s：产品信息中第%2$s条产品分录，没有录入产品物料信息。","ECNRouteSubmitValidatorPlugin_23",
								"mmc-pdm-opplugin", new Object[0]), billNo, (i + 1)));
						continue;
					}

					String pMaterPK = mater.getString("id");
					String materialNum = mater.getString("number");
					Date pentryvaliddate = entry.getDate("pentryvaliddate");
					if( pentryvaliddate == null){
						addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录数据校验出错，生效日期为空。","ECNRouteSubmitValidatorPlugin_24",
								"mmc-pdm-opplugin", new Object[0]), i + 1));
						continue;
					}

					// Same field as `versionCtr`, read again.
					String entryversioncontrol = entry.getString("entryversioncontrol");
					DynamicObject pentrynewversion = entry.getDynamicObject("pentrynewrtversion");
					
					// These helpers return an empty or null message when the entry passes.
					String checkInputNewRtVersionMsg = this.checkNewRtVersionIsNull(dObject, entry);
					if(!isNullString(checkInputNewRtVersionMsg)){
						addErrorMessage(obj, checkInputNewRtVersionMsg);
						continue;
					}

					String checkInputRtNameMsg =  this.checkRouteNameIsNull(dObject, entry);
					if(!isNullString(checkInputRtNameMsg)){
						addErrorMessage(obj, checkInputRtNameMsg);
						continue;
					}
					// "B" entries of the same material within one bill are rejected after the
					// first one, using the `check` map.
					if(entryversioncontrol.equals("B")) {
						String key = pMaterPK + "+" + materialNum;
						Object value = check.get(key);
						if (value != null) {
							addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录、第%2$s条产品分录“%3$s”产品编码相同，不能同时进行顺延版本变更。","ECNRouteSubmitValidatorPlugin_18",
									"mmc-pdm-opplugin", new Object[0]), check.get(key), (i+1), materialNum));
							continue;
						} else {
							check.put(key, i + 1);
						}
					}
					if("D".equals(versionCtr)){
						// "D" entries need an aux property when the material uses one, and must
						// not repeat a material/new-version pair held in `judgeSame`.
						DynamicObject bomauxproperty = entry.getDynamicObject("bomauxproperty");
						if(mater.getBoolean("isuseauxpty") && null ==bomauxproperty){
							addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，数据校验出错，辅助属性不存在,请填写。","ECNRouteSubmitValidatorPlugin_19",
									"mmc-pdm-opplugin", new Object[0]), i + 1));
							continue;
						}
						
						String materialVersionKey =mater.getPkValue()+"_";
						if(pentrynewversion!=null){
							materialVersionKey +=pentrynewversion.getPkValue();
						}
						
						if(!judgeSame.add(materialVersionKey)){
							addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，存在初始版本，产品编码，新版本相同的分录，请修改。","ECNRouteSubmitValidatorPlugin_20",
									"mmc-pdm-opplugin", new Object[0]), i + 1));
							continue;
						}
					}

					String chkExistsEcnMsg = this.checkExistsEcnBill(dObject,route);
					if(!this.isNullString(chkExistsEcnMsg)){
						addErrorMessage(obj, chkExistsEcnMsg);
						continue;
					}

					// The id must be present and not "0", because it is the key into
					// `ecoRouteDataMap`.
					String ecnRouteid = MMCUtils.getDynamicObjectStringData(entry, "ecorouteid");

					if (StringUtils.isEmpty(ecnRouteid) || "0".equals(ecnRouteid)) {
						addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，其组件分录为空，请维护。","ECNRouteSubmitValidatorPlugin_21",
								"mmc-pdm-opplugin", new Object[0]), i + 1));
						continue;
					}

					// The preloaded eco-route record; its `processentry` rows are the process
					// changes checked below.
					DynamicObject pEntryDO = ecoRouteDataMap.get(Long.parseLong(ecnRouteid));
					DynamicObjectCollection entrys = pEntryDO.getDynamicObjectCollection("processentry");
					if (PlatformUtils.isNullCollection(entrys)) {
						addErrorMessage(obj, String.format(ResManager.loadKDString("第%s条产品分录，其工序信息分录为空，请维护。","ECNRouteSubmitValidatorPlugin_2",
								"mmc-pdm-opplugin", new Object[0]), i + 1));
						// This leaves the product-entry loop, so later entries of this bill are
						// not checked; the other-bill check and the submit gate still run.
						break;
					}
					// Old process ids referenced by this change. For "C" rows, existing route rows
					// in this set are skipped in the overlap checks, since these rows are being
					// changed.
					Set<Long> changeProcessEntryIdSet = getProcessEntryIdSet(entrys);
					// `opMap` keys accepted A/C rows by "sequence_opNo" for overlap checks within
					// this change. `opInstorePointMap` keys storage-point rows by
					// "routeId_materialId", which is constant for one product entry.
					Map<String, List<DynamicObject>> opMap = new HashMap<String, List<DynamicObject>>(16);
					Map<String, List<DynamicObject>> opInstorePointMap = new HashMap<String, List<DynamicObject>>(16);
					// 1-based process row number for messages; it is incremented before any
					// `continue`, so it matches the row position.
					int index = 0;

					List<DynamicObject> routeInstorePointList = new ArrayList<DynamicObject>(16);
					// The route's storage-point rows are loaded and adjusted in memory before the
					// row loop, so rows being expired or changed end at their new act time before
					// the overlap tests read them.
					if(route != null) {
						routeInstorePointList = EcoRouteUtils.getRouteEntryInstorePoint(pRoutePK);
						//重置旧工艺路线需要修改的入库点数据
						resetOldProcessStoragePointData(routeInstorePointList,entrys);
					}

					//根据主键+版本分组判断是否有在之前存在
					String errorInfo = EcoPdmRouteUtils.validateRouteHead(existRouteEntity, pEntryDO, param);
					// A head error skips every process row of this entry, as well as the
					// audit-status check.
					if(StringUtils.isNotEmpty(errorInfo)){
						addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，%2$s","ECNRouteSubmitValidatorPlugin_29",
								"mmc-pdm-opplugin", new Object[0]), (i+1),errorInfo));
					}else{
						// The head is registered only after it passes validation.
						EcoPdmRouteUtils.addRepeatMainSet(pEntryDO, param);

						int entrySize = entrys.size();
						for (int j = 0; j < entrySize; j++) {
							DynamicObject entryentity = entrys.get(j);
							index++;
							String entrymode = entryentity.getString("entrymode");
							if (StringUtils.isBlank(entrymode)) {
								addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，行标识为空。","ECNRouteSubmitValidatorPlugin_3",
										"mmc-pdm-opplugin", new Object[0]), i + 1, index));
								continue;
							}
							String operationNo = entryentity.getString("operationno");
							String processSeq = entryentity.getString("parent");
							// "0" counts as empty for both the operation number and the sequence.
							if (StringUtils.isBlank(operationNo) || "0".equals(operationNo)) {
								addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，工序号为空。","ECNRouteSubmitValidatorPlugin_4",
										"mmc-pdm-opplugin", new Object[0]), i + 1, index));
								continue;
							}
							if (StringUtils.isBlank(processSeq) || "0".equals(processSeq)) {
								addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，工序序列为空。","ECNRouteSubmitValidatorPlugin_15",
										"mmc-pdm-opplugin", new Object[0]), i + 1, index));
								continue;
							}
							// Only "A", "C" and "E" rows get date and overlap checks; "B" rows
							// serve only as the before-image found for "C" rows.
							if (StringUtils.equals("A", entrymode) || StringUtils.equals("C", entrymode) || StringUtils.equals("E", entrymode)) {
								Date entryvaliddate = entryentity.getDate("entryvaliddate");
								if (entryvaliddate == null) {
									addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，生效日期为空。","ECNRouteSubmitValidatorPlugin_5",
											"mmc-pdm-opplugin", new Object[0]), i + 1, index));
									continue;
								}
								Date entryinvaliddate = entryentity.getDate("entryinvaliddate");
								if (entryinvaliddate == null) {
									addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，失效日期为空。","ECNRouteSubmitValidatorPlugin_6",
											"mmc-pdm-opplugin", new Object[0]), i + 1, index));
									continue;
								}
								Date entryinvaliddatetrans = null, entryvaliddatetrans = null;
								// Formatting and parsing through "yyyy-MM-dd" drops the time of
								// day. A valid time of 18:00 and an invalid time of 09:00 on the
								// same day compare equal and pass.
								try {
									entryinvaliddatetrans = sdf.parse(sdf.format(entryinvaliddate));
									entryvaliddatetrans = sdf.parse(sdf.format(entryvaliddate));
								} catch (ParseException e) {
									logger.error(e);
									continue;
								}
								if (entryvaliddatetrans.compareTo(entryinvaliddatetrans) > 0) {
									addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条产品信息分录，失效日期早于生效日期。","ECNRouteSubmitValidatorPlugin_7",
											"mmc-pdm-opplugin", new Object[0]), i + 1, index));
									continue;
								}

								Long processEntryid = entryentity.getLong("oldprocessentryid");
								// For a "C" row, the matching "B" row is the one with the same
								// `oldprocessentryid`, and its effective date is the lower bound.
								if(StringUtils.equals("C", entrymode) ){
									Optional<DynamicObject> optional = entrys.stream().filter(f -> "B".equals(f.getString("entrymode")) && Objects.equals(processEntryid, f.getLong("oldprocessentryid"))
									).findFirst();
									if(optional.isPresent()){
										DynamicObject dynamicObject = optional.get();
										Date entryvaliddateBefore = dynamicObject.getDate("entryvaliddate");
										Date entryvaliddateAfter = ECNNewUtil.setDateSubOne(entryvaliddate);
										//修改后的生效时间不能早于修改前的生效时间
										if(null!=entryvaliddateBefore  && entryvaliddateAfter.compareTo(entryvaliddateBefore)<0){
											String entryvaliddateBefores = sdfSec.format(entryvaliddateBefore);
											String entryvaliddates = sdfSec.format(entryvaliddateAfter);
											addErrorMessage(obj,String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，变更后生效时间“%3$s”应大于变更前生效时间“%4$s”。","ECNRouteSubmitValidatorPlugin_8",
													"mmc-pdm-opplugin", new Object[0]), i + 1, index, entryvaliddates,entryvaliddateBefores));
											continue;
										}
									}
								}
								// Act time is required for every A, C and E row.
								Date acttime = entryentity.getDate("acttime");
								if(acttime == null){
									addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条产品信息分录，实施时间为空。","ECNRouteSubmitValidatorPlugin_28",
											"mmc-pdm-opplugin", new Object[0]), i + 1, index));
									continue;
								}
								if(StringUtils.equals("E", entrymode) || StringUtils.equals("B", entrymode)|| StringUtils.equals("C", entrymode)){
									// "E" rows need an act time strictly after their effective
									// date, and "C" and "E" rows must not have an act time after
									// their invalid date; "A" rows skip both rules.
									if( (StringUtils.equals("B", entrymode) || StringUtils.equals("E", entrymode)) && acttime.compareTo(entryvaliddate)<=0){
										addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，实施时间不能小于等于工序信息生效时间。","ECNRouteSubmitValidatorPlugin_9",
												"mmc-pdm-opplugin", new Object[0]), i + 1, index));
										continue;
									}
									if(acttime.compareTo(entryinvaliddate)>0){
										addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，实施时间不能大于工序信息失效时间。","ECNRouteSubmitValidatorPlugin_10",
												"mmc-pdm-opplugin", new Object[0]), i + 1, index));
										continue;
									}
								}

								// An "E" row under product control "A" is rejected when another
								// bill already expires the same process entry. Otherwise its act
								// time is checked against the stored process entry's current
								// dates.
								if(StringUtils.equals("E", entrymode) && "A".equals(versionCtr)){
									if(!PlatformUtils.isNullLong(processEntryid)){
										Set<Long> processEntryIdSet = new HashSet<Long>(16);
										processEntryIdSet.add(processEntryid);
										//判断此工序是否已经在其他工程变更单的失效中
										String otherEcnBillNo = EcoRouteUtils.getAduitEcnBill(processEntryIdSet, dObject.getLong("id"), entrymode);
										if(otherEcnBillNo == null || "".equals(otherEcnBillNo)){
											Map<Long, DynamicObject> processEntryDataMap = EcoRouteUtils.getRouteEntryData(processEntryIdSet);
											DynamicObject processEntry = processEntryDataMap == null ? null : processEntryDataMap.get(processEntryid);
											if(processEntry!=null){
												// These reassignments last for the rest of this
												// iteration; "E" rows never reach the overlap checks
												// below, so only the next two comparisons use them.
												entryvaliddate = processEntry.getDate("entryvaliddate");
												entryinvaliddate = processEntry.getDate("entryinvaliddate");
												if(acttime !=null && acttime.compareTo(entryvaliddate)<=0){
													addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，实施时间不能小于等于工艺路线的工序分录最新组件生效时间。","ECNRouteSubmitValidatorPlugin_12",
															"mmc-pdm-opplugin", new Object[0]), i + 1, index));
													continue;
												}
												if(acttime!=null && acttime.compareTo(entryinvaliddate)>0){
													addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，实施时间不能大于工艺路线的工序分录最新组件失效时间。","ECNRouteSubmitValidatorPlugin_13",
															"mmc-pdm-opplugin", new Object[0]), i + 1, index));
													continue;
												}
											}

										}else{
											addErrorMessage(obj,String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录,不允许同时存在多张失效的工程变更数据,其他工程变更单号为“%3$s”。","ECNRouteSubmitValidatorPlugin_11",
													"mmc-pdm-opplugin", new Object[0]), i + 1, index, otherEcnBillNo));
											continue;
										}
									}
								}
								// Each `DateIsUnion` call compares the new row's range, from act
								// time to invalid date, with the other row's range, and raises an
								// error if they intersect.
								if (StringUtils.equals("A", entrymode) || StringUtils.equals("C", entrymode)) {
									//判断库中是否存在有相同的工序和工序号并且生效失效时间有交集
									List<DynamicObject> existProcessList = EcoRouteUtils.getRouteEntryDataByOp(processSeq, operationNo,pRoutePK);
									if (!PlatformUtils.isNullList(existProcessList)) {
										for (int k = 0; k < existProcessList.size(); k++) {
											DynamicObject processEntry = existProcessList.get(k);
											Date entryvaliddate2 = processEntry.getDate("entryvaliddate");
											Date entryinvaliddate2 = processEntry.getDate("entryinvaliddate");
											Long processEntryId2 = processEntry.getLong("entryid");
											if(StringUtils.equals("C", entrymode) && changeProcessEntryIdSet.contains(processEntryId2)){
												continue;
											}
											// Only the first intersecting route row is reported
											// for this row.
											if (DateCommonUtils.DateIsUnion(acttime, entryinvaliddate, entryvaliddate2, entryinvaliddate2)) {
												addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，在工艺路线中已经存在相同工序序列“%3$s”、工序号“%4$s”、且生失效时间有交集的数据。","ECNRouteSubmitValidatorPlugin_16",
														"mmc-pdm-opplugin", new Object[0]), i + 1, index, processSeq, operationNo));
												break;
											}
										}
									}

									//判断本次导入的分录数据是否存在有生失效日期有交集的数据
									List<DynamicObject> hisList = opMap.get(processSeq + "_" + operationNo);
									if (hisList == null) {
										hisList = new ArrayList<DynamicObject>(16);
									}
									if (!hisList.isEmpty()) {
										for (int k = 0; k < hisList.size(); k++) {
											DynamicObject oldProcessEntry = hisList.get(k);
											Date entryvaliddate2 = oldProcessEntry.getDate("acttime");
											Date entryinvaliddate2 = oldProcessEntry.getDate("entryinvaliddate");
											if (DateCommonUtils.DateIsUnion(acttime, entryinvaliddate, entryvaliddate2, entryinvaliddate2)) {
												addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，存在新增或修改相同工序序列“%3$s”、工序号“%4$s”、且生失效时间有交集的数据。","ECNRouteSubmitValidatorPlugin_17",
														"mmc-pdm-opplugin", new Object[0]), i + 1, index, processSeq, operationNo));
												break;
											}
										}
									}
									// The row is recorded even when it overlapped, so later rows
									// with the same key are compared with it too.
									hisList.add(entryentity);
									opMap.put(processSeq + "_" + operationNo, hisList);

									//工程变更提交时校验入库点
									if(entryentity.getBoolean("storagepoint")){
										// 判断和库中入库点有无交集
										if(!PlatformUtils.isNullList(routeInstorePointList)){
											for (int k = 0; k < routeInstorePointList.size(); k++) {
												DynamicObject processEntry = routeInstorePointList.get(k);
												if(processEntry.getBoolean("storagepoint")){
													Date entryvaliddate2 = processEntry.getDate("entryvaliddate");
													Date entryinvaliddate2 = processEntry.getDate("entryinvaliddate");
													Long processEntryId2 = processEntry.getLong("entryid");
													// A "C" row does not conflict with route storage
													// points it is itself replacing.
													if(StringUtils.equals("C", entrymode) && changeProcessEntryIdSet.contains(processEntryId2)){
														continue;
													}
													if (DateCommonUtils.DateIsUnion(acttime, entryinvaliddate, entryvaliddate2, entryinvaliddate2)) {
														addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，工序序列“%3$s”、工序号“%4$s”在生失效时间内存在有交集的入库点数据。","ECNRouteSubmitValidatorPlugin_25",
																"mmc-pdm-opplugin", new Object[0]), i + 1, index, processSeq, operationNo));
														break;
													}
												}
											}
										}
										// 判断本次和关联的表体有无交集
										List<DynamicObject> hisInstorePointList = opInstorePointMap.get(pRoutePK + "_" + pMaterPK);
										if (hisInstorePointList == null) {
											hisInstorePointList = new ArrayList<DynamicObject>(16);
										}
										if (!hisInstorePointList.isEmpty()) {
											for (int k = 0; k < hisInstorePointList.size(); k++) {
												DynamicObject oldProcessEntry = hisInstorePointList.get(k);
												Date entryvaliddate2 = oldProcessEntry.getDate("acttime");
												Date entryinvaliddate2 = oldProcessEntry.getDate("entryinvaliddate");
												if (DateCommonUtils.DateIsUnion(acttime, entryinvaliddate, entryvaliddate2, entryinvaliddate2)) {
													addErrorMessage(obj, String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，工序序列“%3$s”、工序号“%4$s”、生失效时间内存在有交集的入库点数据。","ECNRouteSubmitValidatorPlugin_26",
															"mmc-pdm-opplugin", new Object[0]), i + 1, index, processSeq, operationNo));
													break;
												}
											}
										}
										// The map is rebuilt per product entry, so this compares
										// storage-point rows only within the same product entry.
										hisInstorePointList.add(entryentity);
										opInstorePointMap.put(pRoutePK + "_" + pMaterPK, hisInstorePointList);
									}
								}
								if(!PlatformUtils.isNullLong(processEntryid)){
									allProcessEntryIdSet.add(processEntryid);
								}
							}

						}
						// Runs once per product entry whose head passed, and always checks the
						// whole bill.
						String statusMsg = this.checkBomRtIsAuditStatus(dObject);
						if(statusMsg != null && !"".equals(statusMsg)){
							addErrorMessage(obj, statusMsg);
						}
					}
				}
				// After all entries, the first old process entry found in another bill that has
				// not finished evaluation is reported, and the bill's submit is skipped.
				if(!allProcessEntryIdSet.isEmpty()){
					Long ecnId = dObject.getLong("id");
					//校验工序是否存在未评估完毕的其它变更单
					Map<String,Object> otherEcnMap = EcoRouteUtils.getEcnEntryNoEnd(allProcessEntryIdSet, ecnId);
					if(otherEcnMap != null && !otherEcnMap.isEmpty()){
						String otherEcnBillNo = (String)otherEcnMap.get("ecobillno");
						String entrydesc = (String)otherEcnMap.get("entrydesc");
						addErrorMessage(obj,String.format(ResManager.loadKDString("工艺路线的工序分录中，工序号“%1$s”存在未评估完毕的其它变更单“%2$s”数据，请处理。","ECNRouteSubmitValidatorPlugin_14",
								"mmc-pdm-opplugin", new Object[0]), entrydesc, otherEcnBillNo));
						continue;
					}
				}

				ValidateResult res = getValidateResult();
				List<OperateErrorInfo> errorInfos = res.getAllErrorInfo();
				// The submit runs only when the validation result holds no errors. It is read
				// after this bill's checks, so any error added for this bill blocks the submit.
				if(errorInfos.isEmpty()){
					// A fresh "pdm_ecoroute" object is created only to supply the entity type for
					// `load`.
					DynamicObject submitObjTem = BusinessDataServiceHelper.newDynamicObject("pdm_ecoroute");
					pentrySubmit(pentrys,obj,submitObjTem);
				}
			}
		}
	}

	/**
	 * Takes each "D" entry's eco-route id and new route version, loads those records, sets
	 * `routeversion` on each, and runs "submit" on them together. Any error from that operation is
	 * added to the bill. If an id repeats, the version of its last entry wins in `versionMap`.
	 */
	private void pentrySubmit(DynamicObjectCollection pentry, ExtendedDataEntity enobj,
			DynamicObject submitObjTem){
		List<Long> list = new ArrayList<Long>(16);
		Map<Long,DynamicObject> versionMap = new HashMap<Long,DynamicObject>(16);
		for(DynamicObject obj : pentry){	
			String controlVersion = obj.getString("entryversioncontrol");
			if("D".equals(controlVersion)){
				Long ecorouteid = obj.getLong("ecorouteid");
				list.add(ecorouteid);
				versionMap.put(ecorouteid, obj.getDynamicObject("pentrynewrtversion"));
			}
		}
		if(!list.isEmpty()){
			DynamicObject[] col = BusinessDataServiceHelper.load(list.toArray(new Object[list.size()]),submitObjTem.getDynamicObjectType());
			for(DynamicObject dy : col){
				dy.set("routeversion", versionMap.get(dy.getPkValue()));
			}
			OperationResult result = OperationServiceHelper.executeOperate("submit", "pdm_ecoroute", col, null);
			String submitErrorMsg = PlatformUtils.getErrorMsg(result);
			if(submitErrorMsg != null && !"".equals(submitErrorMsg)){
				this.addErrorMessage(enobj, submitErrorMsg);
			}
		}
	}
	
	/**
	 * Collects the non-empty `oldprocessentryid` values of a change's process rows.
	 */
	private Set<Long> getProcessEntryIdSet(DynamicObjectCollection entrys){
		Set<Long> entryIdSet = new HashSet<Long>(16);
		for (int j = 0; j < entrys.size(); j++) {
			DynamicObject entryentity = entrys.get(j);
			Long processEntryid = entryentity.getLong("oldprocessentryid");
			if(!PlatformUtils.isNullLong(processEntryid)){
				entryIdSet.add(processEntryid);
			}
		}
		return entryIdSet;
	}
	//重置旧工艺路线需要修改的入库点数据
	private void resetOldProcessStoragePointData(List<DynamicObject> routeInstorePointList,
												 DynamicObjectCollection ecoRouteEntrys) {
		// Rows without an old process id are ignored. An "E" row ends the old storage point one
		// second before its act time. A "C" row copies its storage-point flag and ends the old row
		// at its act time. These are in-memory changes used only by the overlap checks.
		for (int j = 0; j < ecoRouteEntrys.size(); j++) {
			DynamicObject entryentity = ecoRouteEntrys.get(j);
			Long processEntryid = entryentity.getLong("oldprocessentryid");
			if(!PlatformUtils.isNullLong(processEntryid)){
				Date acttime = entryentity.getDate("acttime");
				String entrymode = entryentity.getString("entrymode");
				DynamicObject oldProcessEntry = getOldProcessData(routeInstorePointList,processEntryid);
				
				if(oldProcessEntry != null){
					if("E".equals(entrymode)) {
						oldProcessEntry.set("entryinvaliddate", PlatformUtils.addSecond(acttime, -1));
					} else if("C".equals(entrymode)) {
						oldProcessEntry.set("storagepoint", entryentity.get("storagepoint"));
						oldProcessEntry.set("entryinvaliddate", acttime);
					}
				}
			}
		}
	}

	/**
	 * Linear search by primary key; returns null when the list is empty or nothing matches.
	 */
	private DynamicObject getOldProcessData(List<DynamicObject> routeInstorePointList,Long processEntryId){
		int size = routeInstorePointList.size();
		if(size > 0){
			for (DynamicObject entry : routeInstorePointList) {
				if(((Long)entry.getPkValue()).equals(processEntryId)){
					return entry;
				}
			}
		}
		return null;
	}


}
