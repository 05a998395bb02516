/*
 * Reads a JSON data file into Store and writes Store back in the same layout. A number without
 * decimals is read as a Long and any other number as a BigDecimal, JSON nulls are skipped, and
 * dates are always written with their time part.
 */
package host;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * Host stand-in: the data file. One array of records per entity; a field is a scalar, an array of
 * entry rows, or a reference {"entity": "...", "id": n}. Texts of the form "yyyy-MM-dd" or
 * "yyyy-MM-dd HH:mm:ss" are dates. Records without an id are new: they are not stored but handed
 * back to the caller.
 */
public final class Json {
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    private Json() {
    }

    /** Stores the file's records; returns the new ones (without id) by entity. */
    public static Map<String, List<DynamicObject>> read(Reader reader) {
        Map<String, List<DynamicObject>> fresh = new java.util.LinkedHashMap<>();
        JsonObject file = JsonParser.parseReader(reader).getAsJsonObject();
        for (Map.Entry<String, JsonElement> table : file.entrySet()) {
            for (JsonElement element : table.getValue().getAsJsonArray()) {
                DynamicObject record = record(element.getAsJsonObject(), Store.typeOf(table.getKey()));
                if ((Long) record.getPkValue() == 0L) {
                    fresh.computeIfAbsent(table.getKey(), k -> new ArrayList<>()).add(record);
                } else {
                    Store.put(table.getKey(), record);
                }
            }
        }
        return fresh;
    }

    /** Writes every stored record in the input format. */
    public static void write(Writer writer) throws IOException {
        JsonObject file = new JsonObject();
        for (String entity : Store.entities()) {
            JsonArray records = new JsonArray();
            for (DynamicObject record : Store.all(entity)) {
                records.add(json(record));
            }
            file.add(entity, records);
        }
        new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(file, writer);
    }

    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static DynamicObject record(JsonObject json, DynamicObjectType type) {
        DynamicObject record = new DynamicObject(type);
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            JsonElement value = field.getValue();
            if (value.isJsonArray()) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field.getKey());
                for (JsonElement row : value.getAsJsonArray()) {
                    rows.add(record(row.getAsJsonObject(), rows.getRowType()));
                }
            } else if (value.isJsonObject()) {
                JsonObject ref = value.getAsJsonObject();
                record.set(field.getKey(), new Ref(ref.get("entity").getAsString(), ref.get("id").getAsLong()));
            } else if (!value.isJsonNull()) {
                record.set(field.getKey(), scalar(value.getAsJsonPrimitive()));
            }
        }
        return record;
    }

    private static Object scalar(JsonPrimitive value) {
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            BigDecimal number = value.getAsBigDecimal();
            return number.scale() <= 0 ? (Object) number.longValueExact() : number;
        }
        String text = value.getAsString();
        return DATE.matcher(text).matches() ? parseDate(text) : text;
    }

    private static JsonObject json(DynamicObject record) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, Object> field : record.values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                JsonArray rows = new JsonArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(json(row));
                }
                json.add(field.getKey(), rows);
            } else if (value instanceof Ref) {
                JsonObject ref = new JsonObject();
                ref.addProperty("entity", ((Ref) value).getEntity());
                ref.addProperty("id", ((Ref) value).getId());
                json.add(field.getKey(), ref);
            } else if (value instanceof Date) {
                json.addProperty(field.getKey(), formatDate((Date) value));
            } else if (value instanceof Boolean) {
                json.addProperty(field.getKey(), (Boolean) value);
            } else if (value instanceof Number) {
                json.addProperty(field.getKey(), (Number) value);
            } else if (value != null) {
                json.addProperty(field.getKey(), value.toString());
            }
        }
        return json;
    }
}
