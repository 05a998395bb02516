package kd.mmc.pdm.common.util.batchbom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.fmm.common.util.DateCommonUtils;

/**
 * Repeated-component checks of the BOM change audit.
 *
 * Two component rows repeat when they have the same row type, the same component (the material,
 * entrymaterialid, for stock rows; the feature type, featuretype, for option rows "B"), the same
 * values in every dimension that the BOM type's verifydimension names, and valid periods
 * (entryvaliddate to entryinvaliddate) that share a moment.
 *
 * verifydimension is a comma-separated list of these codes:
 * A version (entryversion), B auxiliary property (entryauxproperty), C operation number
 * (entryoperationnumber), D configured code (entryconfiguredcode). Empty: component only.
 */
public class BatchBOMUtils {

    private static final String[][] DIMENSIONS = {{"A", "entryversion"}, {"B", "entryauxproperty"},
            {"C", "entryoperationnumber"}, {"D", "entryconfiguredcode"}};

    /**
     * The repeats that the new and changed rows (modes A and C) of an ECO BOM give among
     * themselves and with the BOM's rows. BOM rows that a changed or expiring row (C, E) replaces
     * are left out. One message per repeated row, joined by line breaks; "" when none.
     */
    public static String repeatAddEcoEntrys(DynamicObjectCollection ecoEntries, DynamicObjectCollection bomEntries,
            String checkRepeat, String verifyDimension, String changeType) {
        Set<Long> replacedIds = new HashSet<Long>(16);
        for (DynamicObject ecoEntry : ecoEntries) {
            String mode = ecoEntry.getString("entrymode");
            if ("C".equals(mode) || "E".equals(mode)) {
                replacedIds.add(ecoEntry.getLong("entrybomentryid"));
            }
        }
        Map<String, List<DynamicObject>> repeatEntryDataMap = new HashMap<String, List<DynamicObject>>(16);
        for (DynamicObject bomEntry : bomEntries) {
            if (!replacedIds.contains(bomEntry.getLong("id"))) {
                repeatEntryDataMap.computeIfAbsent(getKey(verifyDimension, bomEntry), k -> new ArrayList<DynamicObject>(16))
                        .add(bomEntry);
            }
        }
        StringBuilder msg = new StringBuilder();
        for (DynamicObject ecoEntry : ecoEntries) {
            String mode = ecoEntry.getString("entrymode");
            if (!"A".equals(mode) && !"C".equals(mode)) {
                continue;
            }
            DynamicObject repeatRow = repeatEcoEntryValidate(verifyDimension, repeatEntryDataMap, ecoEntry);
            if (repeatRow != null) {
                if (msg.length() > 0) {
                    msg.append("\n");
                }
                msg.append(buildErrorMessageInfo(verifyDimension, ecoEntry, repeatRow, checkRepeat, changeType));
            }
        }
        return msg.toString();
    }

    /**
     * The first row seen before with the entry's key whose valid period meets the entry's, or
     * null; the entry is then added to the rows seen.
     */
    public static DynamicObject repeatEcoEntryValidate(String verifyDimension,
            Map<String, List<DynamicObject>> repeatEntryDataMap, DynamicObject entry) {
        List<DynamicObject> sameKeyRows = repeatEntryDataMap.computeIfAbsent(getKey(verifyDimension, entry),
                k -> new ArrayList<DynamicObject>(16));
        DynamicObject repeatRow = null;
        for (DynamicObject row : sameKeyRows) {
            if (DateCommonUtils.DateIsUnion(entry.getDate("entryvaliddate"), entry.getDate("entryinvaliddate"),
                    row.getDate("entryvaliddate"), row.getDate("entryinvaliddate"))) {
                repeatRow = row;
                break;
            }
        }
        sameKeyRows.add(entry);
        return repeatRow;
    }

    /**
     * "Row X of the ECO BOM (component N) repeats row Y of the ECO BOM or of the BOM", with a
     * request to confirm (checkRepeat B) or a refusal (C).
     */
    public static String buildErrorMessageInfo(String verifyDimension, DynamicObject entry, DynamicObject repeatRow,
            String checkRepeat, String changeType) {
        // Only ECO BOM rows carry an entry mode.
        String repeatPlace = repeatRow.containsProperty("entrymode")
                ? ResManager.loadKDString("工程变更BOM组件分录", "BatchBOMUtils_0", "mmc-pdm-opplugin", new Object[0])
                : ResManager.loadKDString("BOM组件分录", "BatchBOMUtils_1", "mmc-pdm-opplugin", new Object[0]);
        String suffix = "C".equals(checkRepeat)
                ? ResManager.loadKDString("，不允许重复。", "BatchBOMUtils_2", "mmc-pdm-opplugin", new Object[0])
                : ResManager.loadKDString("，请确认。", "BatchBOMUtils_3", "mmc-pdm-opplugin", new Object[0]);
        DynamicObject component = "B".equals(entry.getString("entrytype")) ? entry.getDynamicObject("featuretype")
                : entry.getDynamicObject("entrymaterialid");
        return String.format(ResManager.loadKDString("工程变更BOM组件分录第%1$s行的组件“%2$s”与%3$s第%4$s行重复，且生失效日期有交集%5$s",
                "BatchBOMUtils_4", "mmc-pdm-opplugin", new Object[0]), entry.getString("seq"),
                component == null ? "" : component.getString("number"), repeatPlace, repeatRow.getString("seq"), suffix);
    }

    /**
     * Row type, component and the values of the named dimensions (references by id).
     */
    private static String getKey(String verifyDimension, DynamicObject row) {
        String type = row.getString("entrytype");
        StringBuilder key = new StringBuilder(String.valueOf(type));
        key.append('|').append(getValue(row, "B".equals(type) ? "featuretype" : "entrymaterialid"));
        Set<String> codes = new HashSet<String>(16);
        for (String code : (verifyDimension == null ? "" : verifyDimension).split(",")) {
            codes.add(code.trim());
        }
        for (String[] dimension : DIMENSIONS) {
            if (codes.contains(dimension[0])) {
                key.append('|').append(getValue(row, dimension[1]));
            }
        }
        return key.toString();
    }

    private static String getValue(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? "" : value.toString();
    }
}
