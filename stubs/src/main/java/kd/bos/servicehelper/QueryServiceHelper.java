package kd.bos.servicehelper;

import host.Query;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: queries over the in-memory store.
 */
public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.find(entity, filters).isEmpty();
    }

    /** Flat rows of "field alias, ..."; one per entry row when an entry field is selected. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Query.rows(entity, selectFields, filters);
    }
}
