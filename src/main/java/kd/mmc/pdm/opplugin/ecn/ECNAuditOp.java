/*
 * Audit operation for engineering change bills. It names the fields the audit reads, attaches
 * ECNAuditValidator, and after the transaction fills pentrynewversion on product entries set to
 * auto-create. For each such entry, the value comes from BOMVersionUtil.getNextVersionByECN,
 * called with the bill's organization, the product's master record and the bill number. The bill
 * is then saved again.
 */
package kd.mmc.pdm.opplugin.ecn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.util.BOMVersionUtil;

public class ECNAuditOp extends AbstractOperationServicePlugIn {

    /**
     * These keys are loaded onto the bill for this operation, so any field that ECNAuditValidator
     * or afterExecuteOperationTransaction reads (for example entryversioncontrol,
     * proentrymaterial, entrymode and entrybomentryid) must stay listed here. Keys are grouped by
     * entry: product (pentry…), component (entry…), output (qtyentry…) and assembly (setupentry…).
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billno");

        e.getFieldKeys().add("pentrybom");
        e.getFieldKeys().add("pentryecn");
        e.getFieldKeys().add("entryversioncontrol"); // 版本管控
        e.getFieldKeys().add("pentrynewversion");
        e.getFieldKeys().add("pentryoldversion"); // 版本
        e.getFieldKeys().add("pentryvaliddate");
        e.getFieldKeys().add("pentryinvaliddate");

        e.getFieldKeys().add("proentrymaterial");
        e.getFieldKeys().add("pentryexecmode");
        e.getFieldKeys().add("pentryexecdate");
        e.getFieldKeys().add("pentryexecstatus");

        e.getFieldKeys().add("entrybomentryid");
        e.getFieldKeys().add("entrymode");
        e.getFieldKeys().add("entrybom");
        e.getFieldKeys().add("entrymaterial");
        e.getFieldKeys().add("entryunit");
        e.getFieldKeys().add("entryversion");
        e.getFieldKeys().add("entryqtytype");
        e.getFieldKeys().add("entryqtynumerator");
        e.getFieldKeys().add("entryqtydenominator");
        e.getFieldKeys().add("entryfixscrap");
        e.getFieldKeys().add("entryscraprate");
        e.getFieldKeys().add("entryvaliddate");
        e.getFieldKeys().add("entryinvaliddate");
        e.getFieldKeys().add("entryauxproperty");
        e.getFieldKeys().add("entryremark");
        e.getFieldKeys().add("entryqty");
        e.getFieldKeys().add("entrymaterialattr");
        e.getFieldKeys().add("entryoperationnumber");
        e.getFieldKeys().add("entrytimeunit");
        e.getFieldKeys().add("entrywarehouse");
        e.getFieldKeys().add("entrylocation");
        e.getFieldKeys().add("entryisbackflush");

        // 高级属性
        e.getFieldKeys().add("entryisbulkmaterial");
        e.getFieldKeys().add("entryisjumplevel");
        e.getFieldKeys().add("entrysupplyorg");
        e.getFieldKeys().add("entryiskey");
        e.getFieldKeys().add("entryleadtime");
        e.getFieldKeys().add("entryissuemode");
        e.getFieldKeys().add("entryisstockalloc");

        // 委外属性
        e.getFieldKeys().add("entryoutorg");
        e.getFieldKeys().add("entryoutwarehouse");
        e.getFieldKeys().add("entryoutlocation");

        // 替代料
        e.getFieldKeys().add("entryreplaceplan");
        e.getFieldKeys().add("entryisreplaceplanmm");

        // 产权属性
        e.getFieldKeys().add("entryownertype");
        e.getFieldKeys().add("entryowner");

        // 产出物
        e.getFieldKeys().add("qtyentrymaterial");
        e.getFieldKeys().add("qtyentrybatchstartqty");
        e.getFieldKeys().add("qtyentrybatchendqty");
        e.getFieldKeys().add("qtyentryqtynumerator");
        e.getFieldKeys().add("qtyentryqtydenominator");
        e.getFieldKeys().add("qtyentryfixscrap");
        e.getFieldKeys().add("qtyentryscraprate");
        e.getFieldKeys().add("qtyentryvaliddate");
        e.getFieldKeys().add("qtyentryinvaliddate"); // 失效日期
        e.getFieldKeys().add("qtyentryauxproperty"); // 辅助属性
        e.getFieldKeys().add("qtyentryisstepfix");
        e.getFieldKeys().add("qtyentrysrcid"); // 来源id

        // 装配
        e.getFieldKeys().add("setupentrysrcid"); // 源分录id
        e.getFieldKeys().add("setupentryremark");
        e.getFieldKeys().add("setupentrysetuplocation");
        e.getFieldKeys().add("setupentryqty");

        // 工序
        e.getFieldKeys().add("entryprocessseq");
    }

    /**
     * Attaches the validator so its expiry checks and version creation run as part of this audit.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ECNAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    /**
     * Runs after the audit transaction. For each bill it changes only product entries whose
     * version control is "B" and that have a product set.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            DynamicObject org = data.getDynamicObject("org");
            String ecnbillno = data.getString("billno");
            DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
            for (int k = 0; k < pentrys.size(); k++) {
                DynamicObject pentry = pentrys.get(k);
                String entryversioncontrol = pentry.getString("entryversioncontrol");
                if (StringUtils.equals(entryversioncontrol, "B")) {// 自动创建新版本
                    DynamicObject product = pentry.getDynamicObject("proentrymaterial");
                    if (product != null) {
                        DynamicObject mater = product.getDynamicObject("masterid");
                        // 生成新版本物料清单
                        DynamicObject pentrynewversion = BOMVersionUtil.getNextVersionByECN(org, mater, ecnbillno, "A");
                        pentry.set("pentrynewversion", pentrynewversion);
                    }
                }
            }
            // update runs once per bill even when no entry changed, so every audited bill is
            // written again.
            SaveServiceHelper.update(data);
        }
    }

}
