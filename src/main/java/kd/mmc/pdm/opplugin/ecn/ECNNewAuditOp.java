/*
 * Audit operation for BOM change bills. In beginOperationTransaction each BOM bill runs in its own
 * new transaction. Its ECO records get status and act time updated, its initial-version ECOs are
 * audited, its BOMs are updated through ECNUpdateBomBusiness, and its evaluation status is set. A
 * failure rolls back that bill and drops it from the entities passed on. Messages per bill number,
 * plus the success and failed counts, go into errorMap. In afterExecuteOperationTransaction, rows
 * whose change type enables autoupdateorder trigger stock change creation, and any error from it
 * is saved on the bill before errorMap is raised as one KDBizException.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.ECNUpdateBomBusiness;
import kd.mmc.pdm.business.ecoplatform.EcoCopUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectOrderBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 物料变更单的审核操作插件
 */
public class ECNNewAuditOp extends ECNBaseOpPlugin
{

    private static final Log logger = LogFactory.getLog(ECNNewAuditOp.class);
    /**
     * 审核操作，循环处理单据信息记录的错误信息Map
     */
    private Map<String, String> errorMap = new HashMap<String, String>(16);

    /**
     * 
     * 预处理属性字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        // Adds the ECO id, BOM, version and change-type fields read by the audit steps and the
        // business classes, on top of the base list.
        e.getFieldKeys().add("pentry.pentrybom");
        e.getFieldKeys().add("pentry.pentryecn");
        e.getFieldKeys().add("pentry.bomtype");
        e.getFieldKeys().add("pentry.pentrynewversion");
        e.getFieldKeys().add("pentry.pentryoldversion");
        e.getFieldKeys().add("pentry.ecobomid");
        e.getFieldKeys().add("pentry.ecobomdata");
        e.getFieldKeys().add("pentry.ecotype.trandatetoday");
        e.getFieldKeys().add("changetype");
        e.getFieldKeys().add("pentry.bomtype.checkrepeat");
        e.getFieldKeys().add("pentry.bomtype.verifydimension");
    }

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        e.addValidator(new ECNResetEcoBomEntryDatePlugin());
        e.addValidator(new ECNNewAuditValidator());
    }

    /**
     * beginTransaction事务处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e)
    {
        super.beginOperationTransaction(e);
        DynamicObject[] dyncol = e.getDataEntities();   //取出变更单对象
        String opName = e.getOperationKey();
        // Other operation keys leave the data entities unchanged.
        if (!"audit".equals(opName))
        {
            return;
        }
        List<DynamicObject> newObjList = new ArrayList<>(10);
        boolean isBom = Boolean.FALSE;
        // Reset on each run so messages from an earlier operation on the same plugin instance do
        // not carry over into afterExecuteOperationTransaction.
        errorMap = new HashMap<String, String>(16);
        for (int j = 0; j < dyncol.length; j++)
        {
            DynamicObject dObject = dyncol[j];
            // Non-BOM bills are neither processed nor added to newObjList.
            if(!isBomChange(dObject)){
                continue;
            }
            isBom = Boolean.TRUE;
            newObjList.add(dObject);
            StringBuilder errors = new StringBuilder();
            // TX.requiresNew gives each bill its own transaction, so a rollback on one bill does
            // not undo the work already done for the others.
            try (TXHandle txHandle = TX.requiresNew())
            {
                try
                {
                    Set<Long> ecoBomIdSet = getAllEcoObjIds(dObject);
                    // Status and act time are updated before auditInitVersionEcoObj audits the
                    // ECOs of the "D" rows.
                    if(!ecoBomIdSet.isEmpty()){
                        //修改变更品号新增的相关eco的基本信息
                        EcoUtils.updateStatusAndActTime(ecoBomIdSet, dObject);
                        EcoCopUtils.updateStatusAndActTime(ecoBomIdSet, dObject);
                    }
                    auditInitVersionEcoObj(dObject);
                    String errorMsg = ECNUpdateBomBusiness.getInstance().execUpdate(dObject);
                    updateEstimateStatus(dObject);
                    // A message returned by execUpdate is recorded, but the bill stays in
                    // newObjList and counts as successful.
                    errors.append(errorMsg);
                }
                catch (Exception ex)
                {
                    // Removing the bill keeps it out of the entities set below, and markRollback
                    // undoes what this bill wrote in its transaction.
                    newObjList.remove(dObject);
                    logger.error(ex);
                    String errorMsg = ex.getMessage();
                    // Falls back to PlatformUtils.getExceptionString when the exception has no
                    // message.
                    if (errorMsg == null || "".equals(errorMsg))
                    {
                        errorMsg = PlatformUtils.getExceptionString(ex);
                    }
                    errors.append(errorMsg);
                    txHandle.markRollback();
                }
                if (errors.length() > 0)
                {
                    errorMap.put(dObject.getString("billno"), errors.toString());
                }
            }
        }
        // Entities are replaced only when at least one BOM bill was seen, and then both non-BOM
        // bills and failed bills are left out. If no bill was a BOM change, the original entities
        // stay.
        if (isBom)
        {
            e.setDataEntities(newObjList.toArray(new DynamicObject[0]));
        }
        errorMap.put(SUCCESSFUL_COUNT, newObjList.size()+"");
        // The failed count is all bills minus the successful ones, so skipped non-BOM bills are
        // included. Example: 3 bills, one failing and one a route change, give successful 1 and
        // failed 2.
        errorMap.put(FAILED_COUNT,dyncol.length - newObjList.size()+"");
    }

    /**
     * after事物执行方法
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e)
    {
        // The base method acts only on "unsubmit", so for audit this call changes nothing.
        super.afterExecuteOperationTransaction(e);
        String opName = e.getOperationKey();
        if (!"audit".equals(opName))
        {
            return;
        }
        DynamicObject[] dyncol = e.getDataEntities();   //取出变更单对象
        List<DynamicObject> updateDataList = new ArrayList<DynamicObject>(16);
        for (int j = 0; j < dyncol.length; j++)
        {
            DynamicObject dObject = dyncol[j];
            if(!isBomChange(dObject)){
                continue;
            }
            
            DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
            //收集变更类型设置了自动更新订单的分录
            Set<Long> updateOrderPentryIdSet = new HashSet<Long>(16);
            for (DynamicObject obj : pentrys){
                DynamicObject ecoType = obj.getDynamicObject("ecotype");
                // Only rows whose ecotype has autoupdateorder set are collected, and their row
                // ids, not ECO ids, are passed on.
                if (ecoType != null && ecoType.getBoolean("autoupdateorder"))
                {
                    updateOrderPentryIdSet.add(obj.getLong("id"));
                }
            }
            if(!updateOrderPentryIdSet.isEmpty()){
                String errorMsg="";
                try
                {
                    // One call per bill. An exception is logged and turned into the stored message
                    // rather than stopping the loop.
                    Map<String,Object> returnMap = GetEcoEffectOrderBusiness.getInstance().createStockChangeByPentryId(updateOrderPentryIdSet);
                    errorMsg = returnMap.get("errormsg")==null?"":returnMap.get("errormsg").toString();
                }
                catch (Exception ex)
                {
                    logger.error(ex);
                    errorMsg = PlatformUtils.getSimpleExceptionString(ex);
                }
                if (errorMsg != null && !"".equals(errorMsg)){
                    // Messages are cut to their first 1900 characters before they are stored in
                    // errormsg.
                    if (errorMsg.length() > 1900)
                    {
                        errorMsg = errorMsg.substring(0, 1900);
                    }
                    dObject.set("errormsg", errorMsg);
                    updateDataList.add(dObject);
                }
            }
        }
        if (!updateDataList.isEmpty())
        {
            // Only bills with a message are saved, in a single update after the loop.
            SaveServiceHelper.update(updateDataList.toArray(new DynamicObject[updateDataList.size()]), OperateOption.create());
        }
        // Runs last, so the order errors are already saved before the audit messages and counts
        // are thrown.
        this.throwAduitErrorMsg(errorMap);
    }
}
