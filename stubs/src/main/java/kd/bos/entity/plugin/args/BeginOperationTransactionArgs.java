package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: the arguments of the hook that opens the transaction; a plug-in may replace the
 * records the operation goes on with.
 */
public class BeginOperationTransactionArgs extends OperationEventArgs {
    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        replaceDataEntities(dataEntities);
    }
}
