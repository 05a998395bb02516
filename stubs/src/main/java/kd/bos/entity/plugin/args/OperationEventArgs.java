package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: what every operation hook is handed: the operation key and the records.
 */
public class OperationEventArgs {
    private final String operationKey;
    private DynamicObject[] dataEntities;

    public OperationEventArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    protected void replaceDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
