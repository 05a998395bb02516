package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;

/**
 * Host stand-in: the in-memory store, one table per entity name. Stored records keep references
 * as {@link Ref}; a load hands back a copy whose references resolve when first read. Every write
 * is journalled so that a transaction handle can undo what was stored since it was opened.
 */
public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final List<Object[]> JOURNAL = new ArrayList<>();
    private static long lastId;

    private Store() {
    }

    /** Empties the store. */
    public static void clear() {
        TABLES.clear();
        JOURNAL.clear();
        lastId = 0L;
    }

    public static List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    public static DynamicObjectType typeOf(String entity) {
        // The stand-in does not tell bills from base data: every record type is a base data type.
        return new BasedataEntityType(entity);
    }

    /** Loaded copies of every record of an entity, in the order they were stored. */
    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            list.add(copy(stored, typeOf(entity)));
        }
        return list;
    }

    /** A loaded copy of the record, or null when it is not stored. */
    public static DynamicObject load(String entity, long id) {
        DynamicObject stored = table(entity).get(id);
        return stored == null ? null : copy(stored, typeOf(entity));
    }

    public static DynamicObject resolve(Ref ref) {
        return load(ref.getEntity(), ref.getId());
    }

    /**
     * Stores the record under its type's name: a new record and new entry rows get ids first, and
     * references are kept as (entity, id).
     */
    public static void save(DynamicObject record) {
        assignIds(record);
        String entity = record.getDynamicObjectType().getName();
        long id = (Long) record.getPkValue();
        write(entity, id, dehydrate(record));
    }

    public static void delete(String entity, long id) {
        if (table(entity).containsKey(id)) {
            write(entity, id, null);
        }
    }

    /** Puts a record read from a data file, with its ids as given. */
    public static void put(String entity, DynamicObject record) {
        raiseLastId(record);
        table(entity).put((Long) record.getPkValue(), dehydrate(record));
    }

    public static int journalSize() {
        return JOURNAL.size();
    }

    /** Undoes, newest first, every write made after the journal had the given size. */
    public static void undoTo(int size) {
        for (int i = JOURNAL.size() - 1; i >= size; i--) {
            Object[] change = JOURNAL.remove(i);
            Map<Long, DynamicObject> table = table((String) change[0]);
            if (change[2] == null) {
                table.remove(change[1]);
            } else {
                table.put((Long) change[1], (DynamicObject) change[2]);
            }
        }
    }

    private static void write(String entity, long id, DynamicObject value) {
        Map<Long, DynamicObject> table = table(entity);
        JOURNAL.add(new Object[] {entity, id, table.get(id)});
        if (value == null) {
            table.remove(id);
        } else {
            table.put(id, value);
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject record) {
        if ((Long) record.getPkValue() == 0L) {
            record.set("id", ++lastId);
        }
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    private static void raiseLastId(DynamicObject record) {
        lastId = Math.max(lastId, (Long) record.getPkValue());
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    raiseLastId(row);
                }
            }
        }
    }

    /** The stored form: entry rows copied, references turned into (entity, id). */
    private static DynamicObject dehydrate(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> entry : source.values().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getRowType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(dehydrate(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                value = new Ref(ref.getDynamicObjectType().getName(), (Long) ref.getPkValue());
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            target.set(entry.getKey(), value);
        }
        return target;
    }

    private static DynamicObject copy(DynamicObject source, DynamicObjectType type) {
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : source.values().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection stored = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = new DynamicObjectCollection(stored.getRowType());
                for (DynamicObject row : stored) {
                    rows.add(copy(row, stored.getRowType()));
                }
                value = rows;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            target.set(entry.getKey(), value);
        }
        return target;
    }
}
