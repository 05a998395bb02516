package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe getters: each gives null, false or 0 when the object is null or does not carry the
 * property.
 */
public class MMCUtils {

    private static boolean hasProperty(DynamicObject obj, String key) {
        return obj != null && obj.containsProperty(key);
    }

    /**
     * The text of the value; null when the value is null.
     */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        if (!hasProperty(obj, key)) {
            return null;
        }
        return obj.getString(key);
    }

    public static Object getDynamicObjectData(DynamicObject obj, String key) {
        if (!hasProperty(obj, key)) {
            return null;
        }
        return obj.get(key);
    }

    /**
     * The value when it is a referenced object; null otherwise, also for a bare id.
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        if (!hasProperty(obj, key)) {
            return null;
        }
        Object value = obj.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        if (!hasProperty(obj, key)) {
            return false;
        }
        return obj.getBoolean(key);
    }

    /**
     * The primary key as a Long; 0 for a null object.
     */
    public static Long getDynamicObjectPK(DynamicObject obj) {
        if (obj == null) {
            return 0L;
        }
        return Long.valueOf(String.valueOf(obj.getPkValue()));
    }
}
