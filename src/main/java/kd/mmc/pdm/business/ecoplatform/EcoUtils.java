package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * ECO BOM (pdm_ecobom) helpers of the BOM change bill (pdm_bom_eco), and the change type
 * (pdm_ecotype).
 */
public class EcoUtils {

    private static final String ENTITY_ECOTYPE = "pdm_ecotype";

    private static final String ENTITY_ECOBOM = "pdm_ecobom";

    private static final String ENTITY_ECN = "pdm_bom_eco";

    private static final String ENTITY_MFTBOM = "pdm_mftbom";

    /**
     * Code of refkeytype / groupkeytype on the change type: "B" the user may edit the key, any
     * other value the keys are set by the system.
     */
    private static final String EDIT_MODE = "B";

    private static final String ECOBOM_SIC = "id,number,status,version,materialid,bomid,"
            + "entry,entry.id,entry.seq,entry.entrytype,entry.entrymaterial,entry.entrymaterialid,"
            + "entry.entryversion,entry.entryauxproperty,entry.featuretype,entry.entryrefno,entry.entrygroupno,"
            + "entry.estimatestatus,entry.esremark,entry.entrymaterialattr,entry.refkey,entry.groupkey,"
            + "entry.entrymode,entry.entrybomentryid,entry.entryvaliddate,entry.entryinvaliddate,entry.bomentry,"
            + "entry.acttime,entry.minacttime,entry.entryreplacegroup,entry.entryreplaceplan,entry.entryisreplace,"
            + "entry.entryqtytype,entry.qtyentry,entry.qtyentry.id,entry.entryoperationnumber,"
            + "entry.entryconfiguredcode,"
            + "copentry,copentry.id,copentry.seq,copentry.oldcopentryid,copentry.newcopentryid,"
            + "copentry.copacttime,copentry.copestimatestatus,copentry.copesremark,copentry.copentryvaliddate,"
            + "copentry.copentryinvaliddate,copentry.copentrymode,copentry.copentrytype,copentry.copentrymaterial,"
            + "copentry.copentrymaterialid,copentry.copentryversion,copentry.copentryauxproperty,"
            + "copentry.copentryqty";

    /**
     * The fields of pdm_ecobom that the change bill operations load and update.
     */
    public static String getEcoBomSic() {
        return ECOBOM_SIC;
    }

    /**
     * At audit: the ECO BOMs of the bill still temporary (status A) go in process (B); records
     * already B or C keep their status. Component rows that change the BOM (modes A, C and E)
     * whose act time is empty or already past take the audit time.
     */
    public static void updateStatusAndActTime(Set<Long> ecoBomIds, DynamicObject ecn) {
        DynamicObject[] ecoBoms = BusinessDataServiceHelper.load(ENTITY_ECOBOM, "id,status,entry,entry.entrymode,entry.acttime",
                new QFilter[] {new QFilter("id", "in", ecoBomIds)});
        Date now = new Date();
        for (DynamicObject ecoBom : ecoBoms) {
            if ("A".equals(ecoBom.getString("status"))) {
                ecoBom.set("status", "B");
            }
            setActTime(ecoBom.getDynamicObjectCollection("entry"), "entrymode", "acttime", now);
        }
        SaveServiceHelper.update(ecoBoms);
    }

    /**
     * Rows in mode A, C or E whose act time is empty or before now take now.
     */
    static void setActTime(DynamicObjectCollection rows, String modeField, String actField, Date now) {
        for (DynamicObject row : rows) {
            String mode = row.getString(modeField);
            Date acttime = row.getDate(actField);
            if (("A".equals(mode) || "C".equals(mode) || "E".equals(mode)) && (acttime == null || acttime.before(now))) {
                row.set(actField, now);
            }
        }
    }

    public static void updateEcoBomKey(DynamicObject ecoType, DynamicObject ecoBom, boolean allRows,
            DynamicObject row, String field) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static boolean updateEcoBomValues(DynamicObject ecoBom, DynamicObject ecn, boolean save) {
        throw new UnsupportedOperationException("issue 5");
    }

    /**
     * For each given ECO BOM row (pdm_ecobom.entry.id), the other change bills whose ECO BOM has
     * a row on the same BOM entry (entrybomentryid). The row's own ECO BOM and its own bill do
     * not count. Rows without such bills get no key; the map is never null.
     */
    public static Map<Long, Set<Long>> getContinuityEcnIdMap(Set<Long> ecoBomEntryIds) {
        Map<Long, Set<Long>> ecnIdMap = new HashMap<Long, Set<Long>>(16);
        if (ecoBomEntryIds.isEmpty()) {
            return ecnIdMap;
        }
        String select = "id, entry.id entryid, entry.entrybomentryid entrybomentryid";
        // ECO row id -> BOM entry id, and ECO row id -> its ECO BOM id
        Map<Long, Long> bomEntryIdMap = new HashMap<Long, Long>(16);
        Map<Long, Long> ownEcoBomIdMap = new HashMap<Long, Long>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_ECOBOM, select,
                new QFilter[] {new QFilter("entry.id", "in", ecoBomEntryIds)});
        for (DynamicObject row : rows) {
            long entryId = row.getLong("entryid");
            long bomEntryId = row.getLong("entrybomentryid");
            if (ecoBomEntryIds.contains(entryId) && bomEntryId != 0L) {
                bomEntryIdMap.put(entryId, bomEntryId);
                ownEcoBomIdMap.put(entryId, row.getLong("id"));
            }
        }
        if (bomEntryIdMap.isEmpty()) {
            return ecnIdMap;
        }
        // ECO row id -> other ECO BOMs with a row on the same BOM entry
        Map<Long, Set<Long>> otherEcoBomIdMap = new HashMap<Long, Set<Long>>(16);
        Set<Long> allEcoBomIds = new HashSet<Long>(ownEcoBomIdMap.values());
        rows = QueryServiceHelper.query(ENTITY_ECOBOM, select,
                new QFilter[] {new QFilter("entry.entrybomentryid", "in", new HashSet<Long>(bomEntryIdMap.values()))});
        for (DynamicObject row : rows) {
            long ecoBomId = row.getLong("id");
            long bomEntryId = row.getLong("entrybomentryid");
            for (Map.Entry<Long, Long> entry : bomEntryIdMap.entrySet()) {
                if (entry.getValue() == bomEntryId && ownEcoBomIdMap.get(entry.getKey()) != ecoBomId) {
                    otherEcoBomIdMap.computeIfAbsent(entry.getKey(), k -> new HashSet<Long>(16)).add(ecoBomId);
                    allEcoBomIds.add(ecoBomId);
                }
            }
        }
        if (otherEcoBomIdMap.isEmpty()) {
            return ecnIdMap;
        }
        // ECO BOM id -> change bills holding it
        Map<Long, Set<Long>> ecoBomEcnIdMap = new HashMap<Long, Set<Long>>(16);
        rows = QueryServiceHelper.query(ENTITY_ECN, "id, pentry.ecobomid ecobomid",
                new QFilter[] {new QFilter("pentry.ecobomid", "in", allEcoBomIds)});
        for (DynamicObject row : rows) {
            long ecoBomId = row.getLong("ecobomid");
            if (allEcoBomIds.contains(ecoBomId)) {
                ecoBomEcnIdMap.computeIfAbsent(ecoBomId, k -> new HashSet<Long>(16)).add(row.getLong("id"));
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : otherEcoBomIdMap.entrySet()) {
            Set<Long> ecnIds = new HashSet<Long>(16);
            for (Long ecoBomId : entry.getValue()) {
                ecnIds.addAll(ecoBomEcnIdMap.getOrDefault(ecoBomId, new HashSet<Long>(0)));
            }
            ecnIds.removeAll(ecoBomEcnIdMap.getOrDefault(ownEcoBomIdMap.get(entry.getKey()), new HashSet<Long>(0)));
            if (!ecnIds.isEmpty()) {
                ecnIdMap.put(entry.getKey(), ecnIds);
            }
        }
        return ecnIdMap;
    }

    /**
     * The rows in mode B or E of the bills' ECO BOMs take the current valid and invalid dates of
     * the BOM entries they refer to (entrybomentryid; co-product rows by oldcopentryid). Only the
     * ECO BOMs that change are saved.
     */
    public static void resetEcoBomEntryDate(Set<Long> ecnIds) {
        DynamicObjectCollection pentrys = QueryServiceHelper.query(ENTITY_ECN, "pentry.ecobomid ecobomid",
                new QFilter[] {new QFilter("id", "in", ecnIds)});
        Set<Long> ecoBomIds = new HashSet<Long>(16);
        for (DynamicObject pentry : pentrys) {
            ecoBomIds.add(pentry.getLong("ecobomid"));
        }
        List<DynamicObject> updateList = new ArrayList<DynamicObject>(16);
        for (DynamicObject ecoBom : BusinessDataServiceHelper.load(ENTITY_ECOBOM, getEcoBomSic(),
                new QFilter[] {new QFilter("id", "in", ecoBomIds)})) {
            boolean isUpdate = resetEntryDate(ecoBom.getDynamicObjectCollection("entry"), "entrymode",
                    "entrybomentryid", "entryvaliddate", "entryinvaliddate", EcoUtils::getMftBomEntryData);
            isUpdate |= resetEntryDate(ecoBom.getDynamicObjectCollection("copentry"), "copentrymode",
                    "oldcopentryid", "copentryvaliddate", "copentryinvaliddate", EcoCopUtils::getMftBomCopEntryData);
            if (isUpdate) {
                updateList.add(ecoBom);
            }
        }
        if (!updateList.isEmpty()) {
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Copies the dates of the BOM rows (read by bomRowData, with the same date field names) into
     * the rows in mode B or E; true when a date changed.
     */
    private static boolean resetEntryDate(DynamicObjectCollection rows, String modeField, String bomRowField,
            String validField, String invalidField, Function<Set<Long>, Map<Long, DynamicObject>> bomRowData) {
        List<DynamicObject> resetRows = new ArrayList<DynamicObject>(16);
        Set<Long> bomRowIds = new HashSet<Long>(16);
        for (DynamicObject row : rows) {
            if ("B".equals(row.getString(modeField)) || "E".equals(row.getString(modeField))) {
                resetRows.add(row);
                bomRowIds.add(row.getLong(bomRowField));
            }
        }
        Map<Long, DynamicObject> bomRowMap = bomRowData.apply(bomRowIds);
        boolean isUpdate = false;
        for (DynamicObject row : resetRows) {
            DynamicObject bomRow = bomRowMap.get(row.getLong(bomRowField));
            if (bomRow != null && (!bomRow.getDate(validField).equals(row.getDate(validField))
                    || !bomRow.getDate(invalidField).equals(row.getDate(invalidField)))) {
                row.set(validField, bomRow.getDate(validField));
                row.set(invalidField, bomRow.getDate(invalidField));
                isUpdate = true;
            }
        }
        return isUpdate;
    }

    public static String getAduitEcnBill(Set<Long> bomEntryIds, Long ecnId, String entrymode) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Map<Long, String> getRefNoContinuPointEcnData(String refNo, Set<Long> bomEntryIds, Long ecnId) {
        throw new UnsupportedOperationException("issue 5");
    }

    /**
     * The stored rows of the given BOM entries (pdm_mftbom.entry.id) with their valid and invalid
     * dates (fields entryid, entryvaliddate, entryinvaliddate), by entry id. Rows missing either
     * date are left out.
     */
    public static Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIds) {
        return getEntryDates(ENTITY_MFTBOM, "entry", "entryvaliddate", "entryinvaliddate", mftBomEntryIds);
    }

    public static Map<String, Object> getEcnBomEntryNoEnd(Set<Long> bomEntryIds, Long ecnId) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Set<String> checkRefnoIsEnd(Set<String> refNos, boolean flag) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Map<String, Map<Long, Long>> getRefnoEcoTypeMap(Set<String> refNos, Set<Long> ecoBomIds) {
        throw new UnsupportedOperationException("issue 5");
    }

    /**
     * Whether the change type lets the user edit the key named by field (refkeytype or
     * groupkeytype): its value is "B". False without a change type. A type loaded without the
     * field is read again from the cache.
     */
    public static boolean isEditMode(DynamicObject ecoType, String field) {
        if (ecoType == null) {
            return false;
        }
        if (!ecoType.containsProperty(field)) {
            ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoType.getPkValue(), ENTITY_ECOTYPE, field);
        }
        return ecoType != null && EDIT_MODE.equals(ecoType.getString(field));
    }

    /**
     * The org's default change type for BOM changes: enabled, audited, created by the org and
     * marked isdefaultbom. Null when there is none.
     */
    public static DynamicObject getDefaultEcoType(long orgId) {
        return getDefaultEcoType(orgId, "isdefaultbom");
    }

    /**
     * The org's default change type for route changes (marked isdefaultroute). Null when there is
     * none.
     */
    public static DynamicObject getDefaultEcoTypeByRt(long orgId) {
        return getDefaultEcoType(orgId, "isdefaultroute");
    }

    private static DynamicObject getDefaultEcoType(long orgId, String defaultField) {
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("createorg", "=", orgId));
        filter.and(new QFilter(defaultField, "=", Boolean.TRUE));
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_ECOTYPE, "id", new QFilter[] {filter});
        if (rows.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(rows.get(0).getLong("id"), ENTITY_ECOTYPE);
    }

    /**
     * The valid and invalid dates of entry rows, by row id: flat rows with entryid and the two
     * date fields. Rows missing either date are left out.
     */
    static Map<Long, DynamicObject> getEntryDates(String entity, String entryKey, String validField,
            String invalidField, Set<Long> entryIds) {
        Map<Long, DynamicObject> dataMap = new HashMap<Long, DynamicObject>(16);
        if (entryIds.isEmpty()) {
            return dataMap;
        }
        String select = entryKey + ".id entryid, " + entryKey + "." + validField + " " + validField + ", "
                + entryKey + "." + invalidField + " " + invalidField;
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, select,
                new QFilter[] {new QFilter(entryKey + ".id", "in", entryIds)});
        for (DynamicObject row : rows) {
            long entryId = row.getLong("entryid");
            if (entryIds.contains(entryId) && row.getDate(validField) != null && row.getDate(invalidField) != null) {
                dataMap.put(entryId, row);
            }
        }
        return dataMap;
    }
}
