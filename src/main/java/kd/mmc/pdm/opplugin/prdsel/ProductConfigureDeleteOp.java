/*
 * Blocks deletion of product configuration lists whose configuration code is referenced elsewhere.
 * onPreparePropertys loads the code and number fields this plugin reads. For the delete operation
 * only, beginOperationTransaction keeps each entity with no code or an unreferenced code and
 * records an error for every other one. It then replaces the operation's entities with the kept
 * ones, so only those are deleted. checkConfigCodeReference decides the reference case and
 * buildErrMessage shapes the error.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * @Description 产品配置清单删除，如果配置号被其他单据引用，则不允许删除
 */
public class ProductConfigureDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds masterconfigcode and number to the fields loaded with the entities, for the checks
        // below.
        e.getFieldKeys().add("masterconfigcode");
        e.getFieldKeys().add("number");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            List<DynamicObject> deleteDataEntities = new ArrayList<>(4);
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                //配置号
                DynamicObject configCodeDO = dataEntity.getDynamicObject("masterconfigcode");
                if (configCodeDO == null) {
                    // A list without a configuration code is always kept for deletion.
                    deleteDataEntities.add(dataEntity);
                    continue;
                }
                // 若产品配置清单的配置号，则校验该配置号是否被其他单据引用，没有被其他单据引用，则能够成功删除相应的产品配置清单，
                // 若被其他单据引用，则不让删除
                // 已存在的配置号存在引用需要提示数据校验不通过
                if (checkConfigCodeReference(configCodeDO)) {
                    //产品配置清单编号
                    String productConfigNumber = dataEntity.getString("number");
                    String configCodeNumber = configCodeDO.getString("number");

                    String errorMsg = String.format(ResManager.loadKDString("产品配置清单“%1$s”的配置号“%2$s”已被其他单据引用，不允许删除。", "ProductConfigureDeleteOp_0", "mmc-pdm-opplugin", new Object[0]), productConfigNumber, configCodeNumber);
                    // The error is tied to the configuration code's pk, and the entity is left out
                    // of the kept list.
                    getOperationResult().addErrorInfo(buildErrMessage(configCodeDO, "", errorMsg));

                } else {
                    deleteDataEntities.add(dataEntity);
                }
            }
            // Replaces the array even when every entity is kept; if every entity is referenced, an
            // empty array is passed on.
            e.setDataEntities(deleteDataEntities.toArray(new DynamicObject[deleteDataEntities.size()]));
        }
    }

    /* 检查配置号是否被引用
     * @param configCodeDO
     * @return 有其他单据引用返回true，否则返回false
     */
    private boolean checkConfigCodeReference(DynamicObject configCodeDO) {
        // 是否存在其他单据引用
        boolean isExistReference = false;
        Long configCodePK = 0L;
        // 为空返回不存在引用
        if (configCodeDO == null) {
            // A null code, or an id of 0 or less, counts as not referenced.
            return isExistReference;
        }
        configCodePK = configCodeDO.getLong("id");
        // 配置号ID无效时返回不存在引用
        if (configCodePK <= 0) {
            return isExistReference;
        }
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // Looks up all references to the code by its base-data type and id.
        List<BaseDataRefenceKey> refrenceResult = checker.getAllRefs((BasedataEntityType) configCodeDO.getDataEntityType(), configCodePK);
        // 产品配置清单自身的引用不计入
        if(refrenceResult.size()>0){
            for(BaseDataRefenceKey refenceKey : refrenceResult){
                // 获取到引用标识，比较是否为产品配置清单，如果为产品配置清单的引用，则跳过校验，如果不是产品配置清单的引用，则校验不通过，标识为存在其他引用
                if("pdm_productconfigure".equals(refenceKey.getRefEntityKey())){
                    // References from pdm_productconfigure are ignored, so a code used only by
                    // product configuration lists does not block deletion. Any other referencing
                    // entity sets the result to true.
                    continue;
                }
                isExistReference = true;
            }
        }
        return isExistReference;
    } 

    private ValidationErrorInfo buildErrMessage(DynamicObject obj, String errorCode, String msg) {
        Object pkId = obj.getPkValue();
        // 数据包索引
        int dataIndex = 0;
        // 行索引
        int rowIndex = 0;
        // 错误等级
        ErrorLevel errorLevel = ErrorLevel.Error;
        // The only call passes an empty code, so the error code is "delete_error"; both indices
        // are fixed at 0 and the level is Error.
        String errCodeMsg = "delete_error";
        if (StringUtils.isNotEmpty(errorCode)) {
            errCodeMsg = errorCode;
        }
        // 验证错误信息实体类
        ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, errCodeMsg, "delete_productconfigure", msg, errorLevel);
        return info;
    }
}
