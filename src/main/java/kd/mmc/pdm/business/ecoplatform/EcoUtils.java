package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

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

    /**
     * The keys the system sets when the change type does not let the user edit them (see
     * isEditMode): for each reference number (entryrefno) the first expiring (E) row gets refkey,
     * every other row loses it; likewise groupkey by group number (entrygroupno). Rows already
     * evaluated (estimatestatus C) keep theirs. Not saved here. The submit op, the only caller,
     * passes allRows true, so every row is handled and row and field are not read.
     */
    public static void updateEcoBomKey(DynamicObject ecoType, DynamicObject ecoBom, boolean allRows,
            DynamicObject row, String field) {
        if (ecoBom == null) {
            return;
        }
        DynamicObjectCollection rows = ecoBom.getDynamicObjectCollection("entry");
        if (!isEditMode(ecoType, "refkeytype")) {
            setEcoBomKey(rows, "entryrefno", "refkey");
        }
        if (!isEditMode(ecoType, "groupkeytype")) {
            setEcoBomKey(rows, "entrygroupno", "groupkey");
        }
    }

    private static void setEcoBomKey(DynamicObjectCollection rows, String noField, String keyField) {
        Set<String> keyedNos = new HashSet<String>(16);
        for (DynamicObject row : rows) {
            if ("C".equals(row.getString("estimatestatus"))) {
                continue;
            }
            String no = row.getString(noField);
            row.set(keyField, !PlatformUtils.isNullString(no) && "E".equals(row.getString("entrymode"))
                    && keyedNos.add(no));
        }
    }

    /**
     * Values the ECO BOM takes from its row of the submitted bill (the pentry whose ecobomid is
     * the ECO BOM): rows without an act time take the row's valid date, and the ECO BOM takes the
     * row's new version, as the validator gives it to initial-version ECO BOMs. True when a value
     * changed; saved here only when save is true.
     */
    public static boolean updateEcoBomValues(DynamicObject ecoBom, DynamicObject ecn, boolean save) {
        DynamicObject pentry = getEcnRow(ecoBom, ecn);
        if (pentry == null) {
            return false;
        }
        boolean isUpdate = fillActTime(ecoBom.getDynamicObjectCollection("entry"), "acttime",
                pentry.getDate("pentryvaliddate"));
        DynamicObject newVersion = pentry.getDynamicObject("pentrynewversion");
        if (newVersion != null && PlatformUtils.isDiffDynamicObject(newVersion, ecoBom.getDynamicObject("version"))) {
            ecoBom.set("version", newVersion);
            isUpdate = true;
        }
        if (isUpdate && save) {
            SaveServiceHelper.update(new DynamicObject[] {ecoBom});
        }
        return isUpdate;
    }

    /**
     * The bill's product row (pentry) of the ECO BOM; null without ECO BOM or row.
     */
    static DynamicObject getEcnRow(DynamicObject ecoBom, DynamicObject ecn) {
        if (ecoBom == null) {
            return null;
        }
        for (DynamicObject pentry : ecn.getDynamicObjectCollection("pentry")) {
            if (pentry.getLong("ecobomid") == ecoBom.getLong("id")) {
                return pentry;
            }
        }
        return null;
    }

    /**
     * Rows without a value in actField take the date; true when one did.
     */
    static boolean fillActTime(DynamicObjectCollection rows, String actField, Date date) {
        boolean isUpdate = false;
        for (DynamicObject row : rows) {
            if (row.getDate(actField) == null && date != null) {
                row.set(actField, date);
                isUpdate = true;
            }
        }
        return isUpdate;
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

    /**
     * Bill statuses submitted (B) and audited (C).
     */
    static final Set<String> AUDIT_BILL_STATUS = new HashSet<String>(Arrays.asList("B", "C"));

    /**
     * The number of a submitted or audited change bill, other than ecnId, whose ECO BOM has a row
     * in the given mode on one of the BOM entries (entrybomentryid); "" when there is none.
     */
    public static String getAduitEcnBill(Set<Long> bomEntryIds, Long ecnId, String entrymode) {
        return getAduitEcnBill("entry", "entrybomentryid", "entrymode", bomEntryIds, ecnId, entrymode);
    }

    /**
     * getAduitEcnBill over the ECO BOM entry entryKey, whose rows name the BOM row in bomRowField
     * and their mode in modeField.
     */
    static String getAduitEcnBill(String entryKey, String bomRowField, String modeField, Set<Long> bomRowIds,
            Long ecnId, String mode) {
        QFilter filter = new QFilter(entryKey + "." + bomRowField, "in", bomRowIds);
        filter.and(new QFilter(entryKey + "." + modeField, "=", mode));
        Set<Long> ecoBomIds = new HashSet<Long>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_ECOBOM, "id", new QFilter[] {filter})) {
            ecoBomIds.add(row.getLong("id"));
        }
        Map<Long, String> billNoMap = getOtherEcnBillNoMap("ecobomid", ecoBomIds, ecnId, AUDIT_BILL_STATUS);
        return billNoMap.isEmpty() ? "" : billNoMap.values().iterator().next();
    }

    /**
     * For the BOM entries that a row with this reference number of another change bill's ECO BOM
     * refers to: BOM entry id to that bill's number. Empty when there is none.
     */
    public static Map<Long, String> getRefNoContinuPointEcnData(String refNo, Set<Long> bomEntryIds, Long ecnId) {
        QFilter filter = new QFilter("entry.entrybomentryid", "in", bomEntryIds);
        filter.and(new QFilter("entry.entryrefno", "=", refNo));
        return getOtherEcnBomEntryMap(filter, ecnId);
    }

    /**
     * BOM entry id to the number of a change bill other than ecnId whose ECO BOM has a row on that
     * entry matching the filter (over pdm_ecobom.entry).
     */
    private static Map<Long, String> getOtherEcnBomEntryMap(QFilter filter, Long ecnId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_ECOBOM,
                "id, entry.entrybomentryid entrybomentryid", new QFilter[] {filter});
        Set<Long> ecoBomIds = new HashSet<Long>(16);
        for (DynamicObject row : rows) {
            ecoBomIds.add(row.getLong("id"));
        }
        Map<Long, String> billNoMap = getOtherEcnBillNoMap("ecobomid", ecoBomIds, ecnId, null);
        Map<Long, String> bomEntryMap = new LinkedHashMap<Long, String>(16);
        for (DynamicObject row : rows) {
            String billNo = billNoMap.get(row.getLong("id"));
            if (billNo != null) {
                bomEntryMap.putIfAbsent(row.getLong("entrybomentryid"), billNo);
            }
        }
        return bomEntryMap;
    }

    /**
     * ECO BOM (or, by ecoIdField "ecorouteid", ECO route) id to the number of the first change
     * bill other than ecnId that holds it (pentry.ecoIdField), among bills in the given statuses
     * (any when null), in the order found.
     */
    static Map<Long, String> getOtherEcnBillNoMap(String ecoIdField, Set<Long> ecoIds, Long ecnId,
            Set<String> billStatus) {
        Map<Long, String> billNoMap = new LinkedHashMap<Long, String>(16);
        if (ecoIds.isEmpty()) {
            return billNoMap;
        }
        QFilter filter = new QFilter("pentry." + ecoIdField, "in", ecoIds);
        filter.and(new QFilter("id", "!=", ecnId));
        if (billStatus != null) {
            filter.and(new QFilter("billstatus", "in", billStatus));
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_ECN, "billno, pentry." + ecoIdField + " ecoid",
                new QFilter[] {filter})) {
            if (ecoIds.contains(row.getLong("ecoid"))) {
                billNoMap.putIfAbsent(row.getLong("ecoid"), row.getString("billno"));
            }
        }
        return billNoMap;
    }

    /**
     * The stored rows of the given BOM entries (pdm_mftbom.entry.id) with their valid and invalid
     * dates (fields entryid, entryvaliddate, entryinvaliddate), by entry id. Rows missing either
     * date are left out.
     */
    public static Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIds) {
        return getEntryDates(ENTITY_MFTBOM, "entry", "entryvaliddate", "entryinvaliddate", mftBomEntryIds);
    }

    /**
     * A change bill other than ecnId whose ECO BOM has a row not yet evaluated (estimatestatus not
     * C) on one of the BOM entries: "ecobillno" its number, "entrydesc" the component number of
     * that BOM entry. Empty when there is none.
     */
    public static Map<String, Object> getEcnBomEntryNoEnd(Set<Long> bomEntryIds, Long ecnId) {
        QFilter filter = new QFilter("entry.entrybomentryid", "in", bomEntryIds);
        filter.and(new QFilter("entry.estimatestatus", "!=", "C"));
        Map<String, Object> ecnMap = new HashMap<String, Object>(4);
        Map<Long, String> bomEntryMap = getOtherEcnBomEntryMap(filter, ecnId);
        if (bomEntryMap.isEmpty()) {
            return ecnMap;
        }
        Map.Entry<Long, String> bomEntry = bomEntryMap.entrySet().iterator().next();
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_MFTBOM, "entry.entrymaterialid.number number",
                new QFilter[] {new QFilter("entry.id", "=", bomEntry.getKey())});
        ecnMap.put("ecobillno", bomEntry.getValue());
        ecnMap.put("entrydesc", rows.isEmpty() ? String.valueOf(bomEntry.getKey()) : rows.get(0).getString("number"));
        return ecnMap;
    }

    /**
     * The reference numbers that a row already evaluated (estimatestatus C) of any ECO BOM
     * carries. The flag is not read (the only caller passes false).
     */
    public static Set<String> checkRefnoIsEnd(Set<String> refNos, boolean flag) {
        QFilter filter = new QFilter("entry.entryrefno", "in", refNos);
        filter.and(new QFilter("entry.estimatestatus", "=", "C"));
        Set<String> endSet = new HashSet<String>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_ECOBOM, "entry.entryrefno entryrefno",
                new QFilter[] {filter})) {
            if (refNos.contains(row.getString("entryrefno"))) {
                endSet.add(row.getString("entryrefno"));
            }
        }
        return endSet;
    }

    /**
     * For the ECO BOMs other than ecoBomIds with rows carrying these reference numbers: reference
     * number to (ECO BOM id to the change type of its bill row, 0 when none).
     */
    public static Map<String, Map<Long, Long>> getRefnoEcoTypeMap(Set<String> refNos, Set<Long> ecoBomIds) {
        QFilter filter = new QFilter("entry.entryrefno", "in", refNos);
        filter.and(new QFilter("id", "not in", ecoBomIds));
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_ECOBOM, "id, entry.entryrefno entryrefno",
                new QFilter[] {filter});
        Map<Long, Long> ecoTypeMap = new HashMap<Long, Long>(16);
        for (DynamicObject row : rows) {
            ecoTypeMap.put(row.getLong("id"), 0L);
        }
        Map<String, Map<Long, Long>> refNoMap = new HashMap<String, Map<Long, Long>>(16);
        if (ecoTypeMap.isEmpty()) {
            return refNoMap;
        }
        for (DynamicObject pentry : QueryServiceHelper.query(ENTITY_ECN,
                "pentry.ecobomid ecobomid, pentry.ecotype.id ecotypeid",
                new QFilter[] {new QFilter("pentry.ecobomid", "in", ecoTypeMap.keySet())})) {
            if (ecoTypeMap.containsKey(pentry.getLong("ecobomid"))) {
                ecoTypeMap.put(pentry.getLong("ecobomid"), pentry.getLong("ecotypeid"));
            }
        }
        for (DynamicObject row : rows) {
            String refNo = row.getString("entryrefno");
            if (refNos.contains(refNo)) {
                refNoMap.computeIfAbsent(refNo, k -> new HashMap<Long, Long>(16)).put(row.getLong("id"),
                        ecoTypeMap.get(row.getLong("id")));
            }
        }
        return refNoMap;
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
