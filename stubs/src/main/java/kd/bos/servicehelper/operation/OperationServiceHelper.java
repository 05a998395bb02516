package kd.bos.servicehelper.operation;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Host stand-in: runs an operation with the plug-ins and validators registered for it.
 */
public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        return Operations.run(opKey, entity, data, option);
    }

    /**
     * The entity's type comes from a fresh empty record; pks that are not stored are skipped.
     */
    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return Operations.run(opKey, entity,
            BusinessDataServiceHelper.load(pks, BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType()),
            option);
    }
}
