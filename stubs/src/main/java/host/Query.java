/*
 * Scans every record Store holds for the entity on each call. Comparisons convert the stored side
 * to the filter value's kind (number, date, boolean or text), and any operator not listed in
 * compare throws.
 */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: evaluates filters and select lists over stored records. A path is read through
 * references and entry rows: "pentry.pentrybom" names the entry "pentry" and its field. Each
 * record is tried once per row of every entry that the filters or the select list name (so
 * conditions on one entry apply to the same row); a record matches when one such try passes. A
 * reference compared with a value compares its id.
 */
public final class Query {
    private Query() {
    }

    /** Loaded copies of the records that match every filter. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : Store.all(entity)) {
            for (Map<String, DynamicObject> rows : bindings(record, paths(filters, Collections.emptyList()))) {
                if (test(record, rows, filters)) {
                    found.add(record);
                    break;
                }
            }
        }
        return found;
    }

    /** Flat rows of the select list ("a.b alias, c"), one per entry row when an entry is selected. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter[] filters) {
        List<String[]> fields = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("\\s+");
            fields.add(new String[] {parts[0], parts.length > 1 ? parts[1] : parts[0]});
        }
        List<String> selected = new ArrayList<>();
        fields.forEach(f -> selected.add(f[0]));
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject record : Store.all(entity)) {
            for (Map<String, DynamicObject> rows : bindings(record, paths(filters, selected))) {
                if (!test(record, rows, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] field : fields) {
                    List<Object> values = values(record, rows, field[0]);
                    row.set(field[1], values.isEmpty() ? null : plain(values.get(0)));
                }
                result.add(row);
            }
        }
        return result;
    }

    private static List<String> paths(QFilter[] filters, List<String> selected) {
        List<String> paths = new ArrayList<>(selected);
        if (filters != null) {
            for (QFilter filter : filters) {
                collect(filter, paths);
            }
        }
        return paths;
    }

    private static void collect(QFilter filter, List<String> paths) {
        paths.add(filter.getProperty());
        for (Object[] nest : filter.getNests()) {
            collect((QFilter) nest[1], paths);
        }
    }

    /** Every choice of one row per entry that the paths name; one empty choice when none is named. */
    private static List<Map<String, DynamicObject>> bindings(DynamicObject record, List<String> paths) {
        Set<String> entries = new LinkedHashSet<>();
        for (String path : paths) {
            String first = path.split("\\.")[0];
            if (record.values().get(first) instanceof DynamicObjectCollection) {
                entries.add(first);
            }
        }
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> binding : result) {
                for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                    Map<String, DynamicObject> extended = new HashMap<>(binding);
                    extended.put(entry, row);
                    next.add(extended);
                }
            }
            result = next;
        }
        return result;
    }

    private static boolean test(DynamicObject record, Map<String, DynamicObject> rows, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(record, rows, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(DynamicObject record, Map<String, DynamicObject> rows, QFilter filter) {
        boolean result = false;
        List<Object> values = values(record, rows, filter.getProperty());
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object value : values) {
            result |= compare(plain(value), filter.getCP().trim().toLowerCase(), filter.getValue());
        }
        for (Object[] nest : filter.getNests()) {
            boolean other = test(record, rows, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    /** The values a path reaches: through bound entry rows, references, and (fanning out) sub-entries. */
    private static List<Object> values(DynamicObject record, Map<String, DynamicObject> rows, String path) {
        String[] parts = path.split("\\.");
        List<Object> current = new ArrayList<>();
        int start = 0;
        if (rows.containsKey(parts[0])) {
            current.add(rows.get(parts[0]));
            start = 1;
        } else {
            current.add(record);
        }
        for (int i = start; i < parts.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        next.add(row.get(parts[i]));
                    }
                } else if (value instanceof DynamicObject) {
                    next.add(((DynamicObject) value).get(parts[i]));
                }
            }
            current = next;
        }
        List<Object> flat = new ArrayList<>();
        for (Object value : current) {
            if (value instanceof DynamicObjectCollection) {
                flat.addAll((DynamicObjectCollection) value);
            } else {
                flat.add(value);
            }
        }
        return flat;
    }

    /** A reference reads as its id. */
    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean compare(Object stored, String cp, Object value) {
        switch (cp) {
            case "=":
                return same(stored, value);
            case "!=":
            case "<>":
                return !same(stored, value);
            case "in":
                return list(value).stream().anyMatch(v -> same(stored, v));
            case "not in":
                return list(value).stream().noneMatch(v -> same(stored, v));
            case ">":
                return order(stored, value) > 0;
            case ">=":
                return order(stored, value) >= 0;
            case "<":
                return order(stored, value) < 0;
            case "<=":
                return order(stored, value) <= 0;
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private static Collection<?> list(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
    }

    /** Compares in the value's kind; an unset stored value reads as 0, "" or false. */
    private static boolean same(Object stored, Object value) {
        value = plain(value);
        if (value == null) {
            return stored == null || "".equals(stored);
        }
        if (value instanceof Date) {
            return stored != null && order(stored, value) == 0;
        }
        if (value instanceof Number) {
            BigDecimal left = number(stored);
            return left != null && left.compareTo(new BigDecimal(value.toString())) == 0;
        }
        if (value instanceof Boolean) {
            boolean flag = stored instanceof Boolean ? (Boolean) stored
                : stored != null && ("true".equalsIgnoreCase(stored.toString()) || "1".equals(stored.toString()));
            return flag == (Boolean) value;
        }
        return value.toString().equals(stored == null ? "" : stored.toString());
    }

    private static int order(Object stored, Object value) {
        value = plain(value);
        if (value instanceof Date) {
            if (stored == null) {
                return -1;
            }
            Date date = stored instanceof Date ? (Date) stored : Json.parseDate(stored.toString());
            return date.compareTo((Date) value);
        }
        BigDecimal left = number(stored);
        if (value instanceof Number && left != null) {
            return left.compareTo(new BigDecimal(value.toString()));
        }
        return String.valueOf(stored == null ? "" : stored).compareTo(String.valueOf(value));
    }

    /** The stored value as a number (unset is 0), or null when it is not one. */
    private static BigDecimal number(Object stored) {
        String text = stored == null ? "" : stored.toString().trim();
        try {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
