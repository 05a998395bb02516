/*
 * Checks engineering change bills on the "submit" operation and records errors against each bill
 * instead of throwing, so one bill can collect many messages. Only bills in status "A" that have a
 * type are checked. Each product row needs a BOM, a product, an effective date and consistent
 * version settings. Each row is then queried against other "pdm_eco" bills that use the same BOM
 * or product and are still open. Finally, the component rows that belong to that row's BOM are
 * checked. A per-bill map carries state across product rows so that duplicate "B" rows for one
 * product can be reported.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.common.enums.MaterialAttrEnum;
import kd.mmc.pdm.common.util.MMCUtils;

public class ECNSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Any operation key other than "submit" passes with no checks.
		String operate = getOperateKey();
		if ("submit".equals(operate)) {
			ExtendedDataEntity[] objs = getDataEntities();
			for (ExtendedDataEntity obj : objs) {
				DynamicObject dObject = obj.getDataEntity();
				String billstatus = dObject.getString("billstatus");

				// Bills in any status other than "A" pass silently, as do bills without a type in
				// the next check.
				if (StringUtils.equals(billstatus, "A")) {
					DynamicObject type = dObject.getDynamicObject("type");
					if (type != null) {
						// isVersion comes from the bill type and is used only later, when a
						// component row has no version number.
						boolean isVersion = MMCUtils.getDynamicObjectBooleanData(type, "isversion");
						DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
						DynamicObjectCollection entrys = dObject.getDynamicObjectCollection("entry");

						// Neither empty check stops the run. An empty pentry skips the row loop.
						// An empty entry also makes every product row report no components when
						// index stays 0.
						if (pentrys.isEmpty()) {
							this.addErrorMessage(obj,
									ResManager.loadKDString("产品分录为空，无法变更。", "ECNSubmitValidator_1", "mmc-pdm-opplugin"));
						}
						if (entrys.isEmpty()) {
							this.addErrorMessage(obj,
									ResManager.loadKDString("组件分录为空，无法变更。", "ECNSubmitValidator_2", "mmc-pdm-opplugin"));
						}
						// Keyed by product master PK plus number, holding the 1-based row of the
						// first "B" row for that product. It is rebuilt for each bill, so clashes
						// are only found within one bill. Example: rows 2 and 5 with the same
						// product both set to "B" give one message citing 2 and 5, and row 5 gets
						// no further checks.
						Map<String, Integer> check = new HashMap<>(0);
						for (int i = 0; i < pentrys.size(); i++) {

							DynamicObject entry = pentrys.get(i);
							DynamicObject bom = entry.getDynamicObject("pentrybom");
							// When bom is null the PK becomes 0L, but the row is skipped at the
							// next check, so 0 never reaches the queries.
							Object pbomObj = bom == null ? null : bom.getPkValue();
							Long pbomPK;
							if (pbomObj == null) {
								pbomPK = 0L;
							} else {
								pbomPK = Long.parseLong(pbomObj.toString());
							}

							if (bom == null) {
								this.addErrorMessage(obj, String.format(
										ResManager.loadKDString("第%s条产品分录数据校验出错，BOM编码不存在。",
												"ECNSubmitValidator_3", "mmc-pdm-opplugin"),
										i + 1));
								// Each continue in this loop also skips the bill queries and all
								// component checks for this row, including the no-components
								// message.
								continue;
							}
							String bomnumber = bom.getString("number");
							DynamicObject product = entry.getDynamicObject("proentrymaterial");
							if (product == null) {
								this.addErrorMessage(obj,
										String.format(ResManager.loadKDString("第%s条产品分录数据校验出错，产品编码不存在。",
												"ECNSubmitValidator_4", "mmc-pdm-opplugin"), i + 1));
								continue;
							}

							// 产品
							DynamicObject mater = product.getDynamicObject("masterid");
							// The master's PK and number form the duplicate key and the product
							// filter. A null master is not guarded here.
							Long pMaterPK = MMCUtils.getDynamicObjectPK(mater);
							String materialNum = mater.getString("number");

							// Built once per product row and used below to cut component dates
							// down to the day.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							Date pentryvaliddate = entry.getDate("pentryvaliddate");
							if (pentryvaliddate == null) {
								this.addErrorMessage(obj,
										String.format(
												ResManager.loadKDString("第%s条产品分录数据校验出错，生效日期为空。",
														"ECNSubmitValidator_21", "mmc-pdm-opplugin"),
												i + 1));
								continue;
							}
							String entryversioncontrol = entry.getString("entryversioncontrol");
							// 校验老版本生效时间和新版本生效时间的大小关系
							DynamicObject pentryoldversion = entry.getDynamicObject("pentryoldversion");
							DynamicObject pentrynewversion = entry.getDynamicObject("pentrynewversion");
							// Version control "C" requires a new version. entryversioncontrol is
							// compared with equals, so it must not be null.
							if (pentrynewversion == null && entryversioncontrol.equals("C")) {
								this.addErrorMessage(obj, String.format(
										ResManager.loadKDString("第%s条产品分录，请填写新版本。", "ECNSubmitValidator_7", "mmc-pdm-opplugin"),
										i + 1));
								continue;
							}
							// 顺延版本时，判断同产品编码分录之间是否存在冲突
							if (entryversioncontrol.equals("B")) {
								// 同一产品编码不能同时进行顺延版本变更
								String key = pMaterPK + "+" + materialNum;
								// A null value means this is the first "B" row for the product in
								// this bill.
								Object value = check.get(key);
								if (value != null) {
									this.addErrorMessage(obj, String.format(
											ResManager.loadKDString(
													"第%1$s条产品分录、第%2$s条产品分录“%3$s”产品编码相同，不能同时进行顺延版本变更。",
													"ECNSubmitValidator_22", "mmc-pdm-opplugin"),
											check.get(key), i + 1, materialNum));
									continue;
								} else {
									check.put(key, i + 1);
								}
							}
							// 校验在不允许版本生效时，生效时间的的大小是否合法
							DynamicObject bomtype = bom.getDynamicObject("type");
							// The date-order checks run only when the BOM has a type and an old
							// version is set. The BOM type is reloaded from cache to read
							// isversionvalid.
							if (bomtype != null && pentryoldversion != null) {
								DynamicObject newtype = BusinessDataServiceHelper.loadSingleFromCache(bomtype.getPkValue(),
										"mpdm_bomtype");
								Boolean isversion = newtype.getBoolean("isversionvalid");
								// This applies only when the BOM type forbids versions being valid
								// at the same time and control is not "A".
								if (!isversion && !entryversioncontrol.equals("A")) {
									// 当不允许版本有效且选择新版本
									if (entryversioncontrol.equals("C") && pentrynewversion != null) {
										// 新版本生效日期允许与老版本相同
										Date newvaliddate = pentrynewversion.getDate("effectdate");
										Date oldvaliddate = pentryoldversion.getDate("effectdate");
										// Equal dates pass; only a new effective date strictly
										// earlier than the old one fails.
										if (newvaliddate.compareTo(oldvaliddate) < 0) {
											this.addErrorMessage(obj, String.format(ResManager.loadKDString(
													"第%s条产品分录，BOM类型不允许版本同时有效，新版本生效时间应晚于旧版本，请修改。",
													"ECNSubmitValidator_8", "mmc-pdm-opplugin"), i + 1));
											continue;
										}
									} else if (entryversioncontrol.equals("B")) {
										// 当不允许版本有效且选择顺延版本
										Date oldvaliddate = pentryoldversion.getDate("effectdate");
										// For "B" the row's own effective date is compared with
										// the old version's date.
										if (pentryvaliddate.compareTo(oldvaliddate) < 0) {
											this.addErrorMessage(obj, String.format(
													ResManager.loadKDString(
															"第%s条产品分录，BOM类型不允许版本同时有效，且生效时间应大于旧版本的生效时间，请修改。",
															"ECNSubmitValidator_23", "mmc-pdm-opplugin"),
													i + 1));
											continue;
										}
									}
								}
							}

							// 校验单据中的BOM与产品，是否存在未处理的工程变更单
							QFilter qFilterBom = new QFilter("pentry.pentrybom", "=", pbomPK);
							// Three lookups are built: qFilter1 is status "B" with the same BOM;
							// qFilter2 is status "C" with the same BOM and exec status "A";
							// qFilter3 is the same product master with control "B", in status "B",
							// or in status "C" with exec status "A".
							QFilter qFilterExeStatus = new QFilter("pentry.pentryexecstatus", "=", "A");
							QFilter qFilterStatus = new QFilter("billstatus", "=", "B");
							// 提交状态的bom
							QFilter qFilter1 = qFilterStatus.copy().and(qFilterBom);
							QFilter qFilterStatus2 = new QFilter("billstatus", "=", "C");
							// 审核状态且执行状态为未执行的bom
							QFilter qFilter2 = qFilterStatus2.copy().and(qFilterBom).and(qFilterExeStatus);

							// 同一产品
							QFilter qFilter3 = new QFilter("pentry.proentrymaterial.masterid", "=", pMaterPK);
							// 顺延版本，且为提交状态或审核状态且执行状态为未执行
							QFilter qFilter4 = new QFilter("pentry.entryversioncontrol", "=", "B");
							QFilter qFilter5 = qFilterStatus.copy().or(qFilterStatus2.copy().and(qFilterExeStatus));
							qFilter3 = qFilter3.and(qFilter4).and(qFilter5);

							// 同一bom存在“已提交”状态的工程变更单时添加错误提示
							DynamicObjectCollection sameDatas = QueryServiceHelper.query("pdm_eco",
									"org.name orgName, id, billno", new QFilter[] { qFilter1 });
							// Each matching bill adds its own message. None of these loops
							// continue past the row, so the component checks still run.
							for (DynamicObject data : sameDatas) {
								String orgname = data.getString("orgName");
								String ecnbillno = data.getString("billno");

								this.addErrorMessage(obj,
										String.format(ResManager.loadKDString(
												"BOM编码%1$s在组织“%2$s”下存在“已提交”状态的工程变更单%3$s，请先处理。",
												"ECNSubmitValidator_19", "mmc-pdm-opplugin"), bomnumber, orgname,
												ecnbillno));
							}
							sameDatas = QueryServiceHelper.query("pdm_eco",
									"org.name orgName, id, billno", new QFilter[] { qFilter2 });
							for (DynamicObject data : sameDatas) {
								String orgname = data.getString("orgName");
								String ecnbillno = data.getString("billno");

								this.addErrorMessage(obj,
										String.format(
												ResManager.loadKDString("BOM编码%1$s在组织“%2$s”下存在“已审核”状态且实施状态为“待实施”的工程变更单“%3$s”，请先处理。",
														"ECNSubmitValidator_24", "mmc-pdm-opplugin"),
												bomnumber, orgname, ecnbillno));
							}
							sameDatas = QueryServiceHelper.query("pdm_eco",
									"org.name orgName, id, billno", new QFilter[] { qFilter3 });
							for (DynamicObject data : sameDatas) {
								String orgname = data.getString("orgName");
								String ecnbillno = data.getString("billno");

								this.addErrorMessage(obj,
										String.format(
												ResManager.loadKDString(
														"BOM编号%1$s，产品编码%2$s在组织“%3$s”下存在版本控制为“顺延版本”的工程变更单%4$s，请先进行处理。",
														"ECNSubmitValidator_32", "mmc-pdm-opplugin"),
												bomnumber, materialNum, orgname, ecnbillno));
							}
							// 组件分录校验
							Integer index = 0;
							for (int j = 0; j < entrys.size(); j++) {
								DynamicObject entryentity = entrys.get(j);
								DynamicObject entrybom = entryentity.getDynamicObject("entrybom");
								// A component with no BOM is reported once for every product row,
								// because this loop runs again for each product row.
								if (entrybom == null) {
									this.addErrorMessage(obj,
											String.format(
													ResManager.loadKDString("第%s条组件分录，其所属BOM不存在。",
															"ECNSubmitValidator_10", "mmc-pdm-opplugin"),
													j + 1));
									continue;
								}
								// Components of other BOMs are ignored for this product row.
								if (bom.getPkValue().equals(entrybom.getPkValue())) {
									index++;
									// Only modes "A" and "C" get the date, material, version and
									// quantity checks. Other non-blank modes pass, and a blank
									// mode is an error.
									String entrymode = entryentity.getString("entrymode");
									if (StringUtils.isBlank(entrymode)) {
										this.addErrorMessage(obj,
												String.format(
														ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，行标识为空。",
																"ECNSubmitValidator_11", "mmc-pdm-opplugin"),
														i + 1, index));
									} else if (StringUtils.equals("A", entrymode) || StringUtils.equals("C", entrymode)) {
										Date entryvaliddate = entryentity.getDate("entryvaliddate");
										if (entryvaliddate == null) {
											this.addErrorMessage(obj,
													String.format(ResManager.loadKDString(
															"第%1$s条产品分录，第%2$s条组件分录，生效日期为空。",
															"ECNSubmitValidator_26", "mmc-pdm-opplugin"), i + 1,
															index));
										} else {
											// 如果组件编码为空，则添加提示信息
											DynamicObject entrymaterial = entryentity.getDynamicObject("entrymaterial");
											if (entrymaterial == null) {
												this.addErrorMessage(obj, String.format(ResManager.loadKDString(
														"第%1$s条产品分录，第%2$s条组件分录，组件编码为空。",
														"ECNSubmitValidator_12", "mmc-pdm-opplugin"), i + 1, index));
												// Inside this loop, continue moves on to the next
												// component, not the next product row.
												continue;
											}
											// 存在物料主档时取主档
											Object entrymaterialMaster = MMCUtils.getDynamicObjectDynamicObjectData(
													entrymaterial, "masterid");
											DynamicObject entrymaterialObj = entrymaterial;

											// The material master is used when masterid holds a
											// DynamicObject; otherwise the material itself is
											// used.
											if (entrymaterialMaster instanceof DynamicObject) {
												entrymaterialObj = (DynamicObject) entrymaterialMaster;
											}

											// 判断组件分录失效日期是否小于组件分录生效日期
											Date entryinvaliddate = entryentity.getDate("entryinvaliddate");

											if (entryinvaliddate == null) {
												this.addErrorMessage(obj, String.format(
														ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，失效日期为空。",
																"ECNSubmitValidator_27", "mmc-pdm-opplugin"),
														i + 1, index));
												continue;
											} else {
												Date entryinvaliddatetrans = null;
												Date entryvaliddatetrans = null;
												try {
													// Formatting and re-parsing with yyyy-MM-dd drops
													// the time of day, so dates are compared by day.
													// Example: effective at 10:00 and invalid at 08:00
													// on the same day count as equal and pass.
													entryinvaliddatetrans = sdf
															.parse(sdf.format(entryinvaliddate));
													entryvaliddatetrans = sdf.parse(sdf.format(entryvaliddate));
												} catch (ParseException e) {
													// 捕获时间转化失败异常
													this.addErrorMessage(obj,
															String.format(
																	ResManager.loadKDString(
																			"产品分录“%1$s”，组件分录“%2$s”，订单分录“%3$s”。",
																			"ECNSubmitValidator_28",
																			"mmc-pdm-opplugin"),
																	i + 1, index, e.getMessage()));
													continue;
												}
												// The row fails only if its effective day is later
												// than its invalid day.
												if (entryvaliddatetrans.compareTo(entryinvaliddatetrans) > 0) {
													this.addErrorMessage(obj, String.format(ResManager.loadKDString(
															"第%1$s条产品分录，第%2$s条组件分录，组件分录的失效日期应大于等于生效日期。",
															"ECNSubmitValidator_29", "mmc-pdm-opplugin"), i + 1, index));
													continue;
												}

												// The material is reloaded from bd_material with
												// just the isenablematerialversion field, which is
												// the only value read from it.
												entrymaterialObj = BusinessDataServiceHelper.loadSingle(
														entrymaterialObj.getPkValue(), "bd_material",
														"isenablematerialversion");
												// 是否启用物料版本号
												Boolean isenablematerialversion = MMCUtils.getDynamicObjectBooleanData(
														entrymaterialObj, "isenablematerialversion");
												// 版本号（启用物料版本，或启用版本管理且物料属性非外购时必填）
												DynamicObject entryversion = MMCUtils.getDynamicObjectDynamicObjectData(
														entryentity, "entryversion");
												// A missing version number fails when material
												// versioning is enabled. Otherwise it fails only if
												// the material attribute is not the purchased-part
												// value and the bill type's isversion is set.
												// Purchased parts may therefore leave it empty.
												if (entryversion == null) {
													if (isenablematerialversion) {
														this.addErrorMessage(obj,
																String.format(
																		ResManager.loadKDString(
																				"第%1$s条产品分录，第%2$s条组件分录，请填写'版本号'。",
																				"ECNSubmitValidator_30",
																				"mmc-pdm-opplugin"),
																		i + 1, index));
														continue;
													} else {
														String entrymaterialattr = MMCUtils.getDynamicObjectStringData(
																entryentity, "entrymaterialattr");
														if (!MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(
																entrymaterialattr)) {
															if (isVersion) {
																this.addErrorMessage(obj,
																		String.format(ResManager.loadKDString(
																				"第%1$s条产品分录，第%2$s条组件分录，“物料属性”为“自制”、“委外”、“虚拟”，请填写“版本号”。",
																				"ECNSubmitValidator_31",
																				"mmc-pdm-opplugin"), i + 1, index));
																continue;
															}
														}
													}
												}

												// 用量类型为阶梯时，阶梯用量分录不能为空
												DynamicObjectCollection qtyentry = entryentity.getDynamicObjectCollection(
														"qtyentry");
												String entryqtytype = MMCUtils.getDynamicObjectStringData(entryentity,
														"entryqtytype");
												// Quantity type "C" needs at least one qtyentry row.
												// This is the last check for the component, so no
												// continue follows.
												if ("C".equalsIgnoreCase(entryqtytype)) {
													if (qtyentry == null || qtyentry.size() <= 0) {
														this.addErrorMessage(obj,
																String.format(
																		ResManager.loadKDString(
																				"第%1$s条产品分录，第%2$s条组件分录,用量类型为阶梯时,阶梯用量分录不能为空。",
																				"ECNSubmitValidator_20",
																				"mmc-pdm-opplugin"),
																		i + 1, index));
													}
												}

											}
										}
									}
								}
							}
							// index 0 means no component row references this product row's BOM.
							if (index <= 0) {
								this.addErrorMessage(obj, String.format(
										ResManager.loadKDString("第%s条产品分录，组件分录为空。", "ECNSubmitValidator_14", "mmc-pdm-opplugin"),
										i + 1));
							}
						}
					}
				}
			}
		}
	}
}
