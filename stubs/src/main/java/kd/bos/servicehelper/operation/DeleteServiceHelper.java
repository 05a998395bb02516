package kd.bos.servicehelper.operation;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: deletes the records that match the filters.
 */
public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /**
     * Returns how many matching records were removed.
     */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Query.find(entity, filters)) {
            Store.delete(entity, (Long) record.getPkValue());
            count++;
        }
        return count;
    }
}
