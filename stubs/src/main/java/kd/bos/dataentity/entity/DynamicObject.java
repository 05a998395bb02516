package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Json;
import host.Ref;
import host.Store;

/**
 * Host stand-in: a record, an entry row or a query row, holding named values. A value is a
 * scalar, a DynamicObjectCollection (entry rows) or a DynamicObject (a reference to a record of
 * another entity). A loaded record holds references as {@link Ref} until they are first read;
 * then the referenced record is loaded as it stands in the store.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The names and raw values (references may still be {@link Ref}s). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String prop) {
        return values.containsKey(prop);
    }

    public Object get(String prop) {
        Object value = values.get(prop);
        if (value instanceof Ref) {
            value = Store.resolve((Ref) value);
            values.put(prop, value);
        }
        return value;
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    /** The primary key: the "id" value, 0L while the record is new. */
    public Object getPkValue() {
        return getLong("id");
    }

    public String getString(String prop) {
        Object value = get(prop);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return Json.formatDate((Date) value);
        }
        return value.toString();
    }

    public long getLong(String prop) {
        Object value = get(prop);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public boolean getBoolean(String prop) {
        Object value = get(prop);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value instanceof String && ("true".equalsIgnoreCase((String) value) || "1".equals(value));
    }

    public BigDecimal getBigDecimal(String prop) {
        Object value = get(prop);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public Date getDate(String prop) {
        Object value = get(prop);
        if (value instanceof String) {
            return Json.parseDate((String) value);
        }
        return (Date) value;
    }

    public DynamicObject getDynamicObject(String prop) {
        Object value = get(prop);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** The rows of an entry; an entry without rows gives an empty collection. */
    public DynamicObjectCollection getDynamicObjectCollection(String entryKey) {
        Object value = values.get(entryKey);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entryKey));
        values.put(entryKey, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
