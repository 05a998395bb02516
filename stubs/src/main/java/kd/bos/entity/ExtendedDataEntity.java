package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: one data entity of an operation as a validator sees it, with its 0-based
 * position in the batch.
 */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String prop) {
        return dataEntity.get(prop);
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
