/*
 * Assigns new BOM or routing versions to the product entries of engineering change bills when they
 * are submitted. For each bill, it first clears new-version references to versions that no longer
 * exist. It then checks every entry whose version control is B or D. An entry marked B that needs
 * no versioning is reported as an error. Any other entry that needs a version but has none gets an
 * initial version. Finally, BOMVersionUtil creates the versions, and any non-empty message it
 * returns is reported against the bill.
 */
package kd.mmc.pdm.opplugin.ecn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.pdm.common.util.BOMVersionUtil;

public class ECNSetVersionValueValidator extends AbstractValidator {

    /**
     * 变更类型是否是BOM变更
     */
    public boolean isBomChange(DynamicObject obj){
        // An empty change type counts as a BOM change. A type such as "C" is false here and in
        // isRouteChange.
        String changeType = obj.getString("changetype");
        return StringUtils.isEmpty(changeType) || "A".equals(changeType);
    }

    /**
     * 变更类型是否是工艺路线变更
     */
    public boolean isRouteChange(DynamicObject obj){
        String changeType = obj.getString("changetype");
        return "B".equals(changeType);
    }

    /**
     * 初始化产品字段新版本,清空已不存在的版本信息
     */
    public void initPentryVersion(DynamicObject data) {
        DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
        int psize = pentrys.size();
        // The same field choice is made in validate, so both methods always read and write the
        // same column.
        String newVersionField = this.isBomChange(data) ? "pentrynewversion" : "pentrynewrtversion";
        for (int k = 0; k < psize; ++k) {
            DynamicObject pentry = pentrys.get(k);
            String entryversioncontrol = pentry.getString("entryversioncontrol");
            // The null check keeps getDynamicObject from being dereferenced on an entry that has
            // no new version.
            if (("B".equals(entryversioncontrol) || "D".equals(entryversioncontrol))
                    && pentry.get(newVersionField) != null) {
                // 版本字段引用的版本不存在时清空
                if (!BOMVersionUtil.isExistsVersionId(pentry.getDynamicObject(newVersionField).getPkValue())) {
                  pentry.set(newVersionField, null);
                }
            }
        }
    }

    public DynamicObject getOrg(DynamicObject pentry,DynamicObject data){
        return BOMVersionUtil.getOrg(pentry, data);
    }

    /**
     * Only the submit operation is handled; any other operation key passes without checks.
     */
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity[] objs = this.getDataEntities();
        if (objs != null && objs.length > 0) {
            if ("submit".equalsIgnoreCase(operate)) {

                for (ExtendedDataEntity obj : objs) {
                    DynamicObject data = obj.getDataEntity();
                    boolean isBomChange = this.isBomChange(data);
                    String ecnbillno = data.getString("billno");
                    // This must run before the loop, so a cleared reference becomes null and is
                    // then refilled with an initial version below.
                    this.initPentryVersion(data);
                    String newVersionField = isBomChange ? "pentrynewversion" : "pentrynewrtversion";
                    DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");

                    for (int k = 0; k < pentrys.size(); ++k) {
                        DynamicObject pentry = pentrys.get(k);
                        String entryversioncontrol = pentry.getString("entryversioncontrol");
                        DynamicObject org = getOrg(pentry, data);
                        DynamicObject ppmaterial = pentry.getDynamicObject("proentrymaterialid");
                        if (StringUtils.equals(entryversioncontrol, "D") || StringUtils.equals(entryversioncontrol, "B")) {
                            boolean isNeedVersion = BOMVersionUtil.isNeedVersion(isBomChange,data,pentry);
                            // Only B entries are rejected when versioning is not needed. A D entry
                            // in the same state passes silently.
                            if (!isNeedVersion && StringUtils.equals(entryversioncontrol, "B")) {
                                String errorMsg = String.format(ResManager.loadKDString("工程变更单号“%1$s”对应的第“%2$s”行产品信息分录为顺延版本，但BOM类型和物料均未启用版本管理，不允许进行顺延版本变更。", "ECNSetVersionValueValidator_02", "mmc-pdm-opplugin", new Object[0]), ecnbillno, k + 1);
                                // For routing changes, the message blames the creating
                                // organisation's routing settings rather than the BOM type and
                                // material.
                                if (!isBomChange) {
                                    errorMsg = String.format(ResManager.loadKDString("工程变更单号“%1$s”对应的第“%2$s”行产品信息分录为顺延版本，但创建组织下工艺路线未启用版本管理，不允许进行顺延版本变更。", "ECNSetVersionValueValidator_01", "mmc-pdm-opplugin", new Object[0]), ecnbillno, k + 1);
                                }

                                this.addErrorMessage(obj, errorMsg);
                            } else if (pentry.get(newVersionField) == null && isNeedVersion) {
                                DynamicObject bomTypeDefRule = BOMVersionUtil.getBomTypeDefVersionRule(pentry.getDynamicObject("bomtype"));
                                // The type code passed is "A" for a BOM change and "B" otherwise,
                                // matching changetype.
                                DynamicObject version = BOMVersionUtil.getInitVersion(org, ppmaterial, isBomChange ? "A" : "B", bomTypeDefRule);
                                pentry.set(newVersionField, version);
                            }
                        }
                    }
                    String errorMsg = "";

                    // Version creation still runs after row errors have been added in the loop
                    // above.
                    if(isBomChange) {
                        errorMsg = BOMVersionUtil.createBomVersionByECN(data,pentrys);
                    }else {
                        //生成工艺路线版本
                        errorMsg = BOMVersionUtil.createRouteVersionByECN(data,pentrys);
                    }
                    // A null or empty result means creation succeeded.
                    if (errorMsg != null && !"".equals(errorMsg)) {
                        this.addErrorMessage(obj, errorMsg);
                    }
                }
            }

        }
    }



}
