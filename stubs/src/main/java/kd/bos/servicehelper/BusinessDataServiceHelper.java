package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: loads whole records from the in-memory store (the select lists are not needed,
 * so they are not read); entries come nested and references resolve to the referenced records.
 */
public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.typeOf(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return Query.find(entity, filters).toArray(new DynamicObject[0]);
    }

    /** The records of the type with these pks; pks that are not stored are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = loadSingle(pk, type.getName(), null);
            if (record != null) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return pk == null ? null : Store.load(entity, Long.parseLong(pk.toString()));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity, selectFields);
    }

    /** Deletes the records given by pk or as objects. */
    public static void delete(DynamicObjectType type, Object[] pksOrObjects) {
        for (Object item : pksOrObjects) {
            Object pk = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
            Store.delete(type.getName(), Long.parseLong(pk.toString()));
        }
    }
}
