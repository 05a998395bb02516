package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: stores records (new ones and new entry rows get ids).
 */
public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.save(record);
        }
        return records;
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }

    public static void update(DynamicObject record) {
        Store.save(record);
    }

    public static void update(DynamicObject[] records, OperateOption option) {
        // This stub ignores the option, unlike the platform's update, which saves with it.
        save(records);
    }
}
