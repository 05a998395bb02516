/*
 * On audit, checks each engineering change bill's component entries against its product entries.
 * If every check passes, it creates new BOM versions for product entries flagged "B". For each
 * product entry, each component entry of mode A or C on the same BOM is mapped into a BOMEntryBean
 * with its sequence, material master, version, auxiliary property, dates and ECN version. One
 * component whose invalid date is earlier than now stops the whole bill with an error. Versions
 * are created only after all checks pass, and versions already made are deleted if a later one
 * fails.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.common.bom.bean.BOMBean;
import kd.mmc.pdm.common.bom.bean.BOMEntryBean;
import kd.mmc.pdm.common.util.BOMVersionUtil;

public class ECNAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        if ("audit".equals(operate)) {
            ExtendedDataEntity[] objs = this.getDataEntities();
            for (ExtendedDataEntity obj : objs) {
                // Each bill has its own transaction. Any Throwable inside marks only that bill's
                // transaction for rollback and is reported as that bill's error, so the loop goes on
                // with the next bill.
                try (TXHandle h = TX.required("pdm_ecn_audit")) {
                    try {
                        DynamicObject dObject = obj.getDataEntity();
                        DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
                        DynamicObjectCollection entrys = dObject.getDynamicObjectCollection("entry");
                        // Holds the indexes of product entries flagged "B", in entry order. They
                        // are used only after every component passes its check.
                        List<Integer> idxs = new ArrayList<>(0);
                        int i, k;
                        DynamicObject entry, bom, pentry, version, pbom, mater, auxpty;

                        DynamicObject org = dObject.getDynamicObject("org");
                        String ecnbillno = dObject.getString("billno");

                        boolean flag = true;
                        // This one timestamp is both the cut-off for invalid dates and the
                        // effective date of created versions, so all entries of the bill use the
                        // same instant.
                        Date neweffectdate = new Date(); // 获取版本时使用当前的时间

                        pentryLoop:
                        for (k = 0; k < pentrys.size(); k++) {
                            pentry = pentrys.get(k);
                            pbom = pentry.getDynamicObject("pentrybom");
                            String ECNVersion = pentry.getString("pentryecn");
                            String entryversioncontrol = pentry.getString("entryversioncontrol");
                            Long pbomPk;
                            if (StringUtils.equals(entryversioncontrol, "B")) {
                                // 记录需要新建物料清单的分录index
                                idxs.add(k);
                            }
                            pbomPk = (Long) pbom.getPkValue();

                            // 产品，对应的清单分录，页面上的ECN版本 拷贝到发布的 数据
                            // pbom 发布的bom
                            // entrybom 工程变更单，产品，对应的清单
                            BOMBean bomBean = new BOMBean(pbomPk);

                            // Each product entry scans the full component list. A component
                            // belongs to it only when its entrybom has the same primary key as
                            // pentrybom.
                            for (i = 0; i < entrys.size(); i++) {
                                entry = entrys.get(i);
                                String entrymode = entry.getString("entrymode");

                                // Only modes "A" and "C" are mapped; any other value, including
                                // null, is skipped.
                                if (!(StringUtils.equals("A", entrymode) || StringUtils.equals("C", entrymode))) {
                                    continue;
                                }
                                bom = entry.getDynamicObject("entrybom");
                                if (!pbom.getPkValue().equals(bom.getPkValue())) {
                                    continue;
                                }
                                BOMEntryBean bomEntryBean = new BOMEntryBean(bomBean,
                                        entry.getLong("entrybomentryid"));

                                mater = entry.getDynamicObject("entrymaterial");
                                Object masterid = mater.get("masterid");
                                // masterid may be a loaded reference or a plain value. When it is
                                // a DynamicObject, its id is used; otherwise the material's own id
                                // is taken instead. Either way the value is then cast to Long.
                                if (masterid instanceof DynamicObject) {
                                    masterid = ((DynamicObject)masterid).get("id");
                                } else {
                                    masterid = mater.get("id");
                                }
                                // The sequence is the 1-based position in the full component list,
                                // not among matched components. For example, the third component
                                // gets 3 even if the first two were skipped.
                                bomEntryBean.setSeq((long) (i + 1));
                                bomEntryBean.setMaterialid((Long) (masterid));
                                // A missing version or auxiliary property is recorded as 0 rather
                                // than left unset.
                                version = entry.getDynamicObject("entryversion");
                                if (version != null) {
                                    bomEntryBean.setBomvison((Long) version.getPkValue());
                                } else {
                                    bomEntryBean.setBomvison(0L);
                                }

                                auxpty = entry.getDynamicObject("entryauxproperty");
                                if (auxpty != null) {
                                    bomEntryBean.setMaterialaux((Long) auxpty.getPkValue());
                                } else {
                                    bomEntryBean.setMaterialaux(0L);
                                }

                                // Dates are copied only when present, so a null leaves whatever
                                // the bean already holds.
                                Date validdate = entry.getDate("entryvaliddate");
                                if (validdate != null) {
                                    bomEntryBean.setValiddate(validdate);
                                }
                                Date invaliddate = entry.getDate("entryinvaliddate");
                                if (invaliddate != null) {
                                    bomEntryBean.setInvaliddate(invaliddate);
                                }

                                // 失效日期 >= 当前日期 替换ECN版本、变更日期
                                if (invaliddate == null || invaliddate.compareTo(neweffectdate) >= 0) {
                                    bomEntryBean.setEcn_vison(ECNVersion);
                                    Date ecn_validdate = pentry.getDate("pentryvaliddate");
                                    if (ecn_validdate != null) {
                                        bomEntryBean.setEcn_validdate(ecn_validdate);
                                    }
                                } else {
                                    // k + 1 and i + 1 give 1-based positions; the second product
                                    // entry's fifth component is reported as 2 and 5.
                                    String msg = String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条组件分录，“失效日期”＜“当前日期”，不允许审核。", "ECNAuditValidator_8", "mmc-pdm-opplugin", new Object[0]),
                                            k + 1, i + 1);
                                    addErrorMessage(obj, msg);
                                    flag = false;
                                    // Leaving the labeled loop ends all checks for this bill at
                                    // the first expired component. Only one such error is
                                    // reported, and no versions are created.
                                    break pentryLoop;
                                }
                            }
                        }
                        // 数据校验通过后再创建新版本，如果抛出异常需要删除已创建版本
                        if (flag) {
                            List<DynamicObject> newversions = new ArrayList<>(idxs.size());
                            // A flagged product entry without proentrymaterial creates nothing.
                            for (Integer k1 : idxs) {
                                pentry = pentrys.get(k1);
                                DynamicObject product = pentry.getDynamicObject("proentrymaterial");
                                if (product == null) {
                                    // 只考虑基于产品创建新版本
                                    continue;
                                }
                                mater = product.getDynamicObject("masterid");
                                DynamicObject pentrynewversion = null;

                                try {
                                    // Only KDBizException is handled here: its message is recorded
                                    // and no further versions are created. Any other exception
                                    // reaches the outer catch.
                                    pentrynewversion = BOMVersionUtil.autoCreateBOMVersion(org, mater, null,
                                            neweffectdate, null, ecnbillno, null);
                                } catch (KDBizException exp) {
                                    flag = false;
                                    addErrorMessage(obj, exp.getMessage());
                                    break;
                                }
                                // The result is appended even if it is null, so the list can hold
                                // nulls.
                                newversions.add(pentrynewversion);
                            }
                            // 有异常，删除已经创建的版本
                            if (!flag && newversions.size() > 0) {
                                DynamicObject pversion = newversions.get(0);
                                if (pversion != null) {
                                    BusinessDataServiceHelper.delete(pversion.getDynamicObjectType(),
                                            newversions.toArray(new DynamicObject[newversions.size()]));
                                }
                            }

                        }
                    } catch (Throwable e) {
                        // toString gives the exception's class name along with its message.
                        addErrorMessage(obj, e.toString());
                        h.markRollback();
                    }
                }
            }
        }
    }
}
