package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Applies the ECO BOMs of an audited BOM change bill to the manufacturing BOMs.
 *
 * The BOM changed by a product row depends on its version control (entryversioncontrol): A the
 * row's BOM (pentrybom) itself; B and C a copy of that BOM stored under the row's new version
 * (pentrynewversion); D a new BOM made from the initial-version ECO BOM, which the row then names
 * as its BOM. In it, each component row (entry) and co-product row (copentry) of the ECO BOM acts
 * by its mode: A adds a BOM row valid from the act time to the row's invalid date; E ends the BOM
 * row it names one second before the act time; C ends the BOM row it names in the same way and
 * adds the changed row from the act time; B (the row before the change) does nothing. The
 * co-product rows record the BOM row they added (newcopentryid).
 */
public class ECNUpdateBomBusiness {

    private static final ECNUpdateBomBusiness INSTANCE = new ECNUpdateBomBusiness();

    private static final String ENTITY_MFTBOM = "pdm_mftbom";

    /**
     * Component rows: entry key, mode, BOM row named, act time, valid and invalid date, and the
     * ECO-only fields that are not copied into a BOM row.
     */
    private static final RowKind ENTRY = new RowKind("entry", "entrymode", "entrybomentryid", "acttime",
            "entryvaliddate", "entryinvaliddate", "bomentry", "minacttime", "estimatestatus", "esremark",
            "entryrefno", "refkey", "entrygroupno", "groupkey");

    private static final RowKind COPENTRY = new RowKind("copentry", "copentrymode", "oldcopentryid", "copacttime",
            "copentryvaliddate", "copentryinvaliddate", "newcopentryid", "copestimatestatus", "copesremark");

    private static final Set<String> ID_FIELD = new HashSet<String>(Arrays.asList("id"));

    private ECNUpdateBomBusiness() {
    }

    public static ECNUpdateBomBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * Applies every product row's ECO BOM. Returns "" or the rows left without change (no ECO
     * BOM); throws KDBizException when a row cannot be applied, so that the bill rolls back.
     */
    public String execUpdate(DynamicObject ecn) {
        StringBuilder msg = new StringBuilder();
        DynamicObjectCollection pentrys = ecn.getDynamicObjectCollection("pentry");
        for (int i = 0; i < pentrys.size(); i++) {
            DynamicObject pentry = pentrys.get(i);
            long ecoBomId = pentry.getLong("ecobomid");
            DynamicObject ecoBom = ecoBomId == 0L ? null
                    : BusinessDataServiceHelper.loadSingle(ecoBomId, "pdm_ecobom", EcoUtils.getEcoBomSic());
            if (ecoBom == null) {
                msg.append(String.format(ResManager.loadKDString("第%1$s行产品分录没有工程变更BOM，未更新BOM。",
                        "ECNUpdateBomBusiness_0", "mmc-pdm-opplugin", new Object[0]), i + 1));
                continue;
            }
            String versionControl = pentry.getString("entryversioncontrol");
            // entry key -> (id of a row of the row's BOM -> that row in the BOM changed here)
            Map<String, Map<Long, DynamicObject>> rowMaps = new HashMap<String, Map<Long, DynamicObject>>(4);
            DynamicObject bom = "D".equals(versionControl) ? newBom(ecn, pentry, ecoBom)
                    : getBom(pentry, versionControl, i + 1, rowMaps);
            applyRows(ecoBom, bom, ENTRY, rowMaps, i + 1);
            List<DynamicObject[]> addedCopRows = applyRows(ecoBom, bom, COPENTRY, rowMaps, i + 1);
            SaveServiceHelper.save(new DynamicObject[] {bom});
            for (DynamicObject[] rows : addedCopRows) {
                rows[0].set("newcopentryid", rows[1].getLong("id"));
            }
            SaveServiceHelper.update(new DynamicObject[] {ecoBom});
            if ("D".equals(versionControl)) {
                pentry.set("pentrybom", bom);
            }
        }
        return msg.toString();
    }

    /**
     * Applies the ECO rows of one kind in order; returns the pairs (ECO row, BOM row added).
     */
    private List<DynamicObject[]> applyRows(DynamicObject ecoBom, DynamicObject bom, RowKind kind,
            Map<String, Map<Long, DynamicObject>> rowMaps, int pentrySeq) {
        List<DynamicObject[]> added = new ArrayList<DynamicObject[]>(16);
        Map<Long, DynamicObject> rowMap = rowMaps.getOrDefault(kind.entryKey, new HashMap<Long, DynamicObject>(0));
        DynamicObjectCollection bomRows = bom.getDynamicObjectCollection(kind.entryKey);
        DynamicObjectCollection ecoRows = ecoBom.getDynamicObjectCollection(kind.entryKey);
        for (int i = 0; i < ecoRows.size(); i++) {
            DynamicObject ecoRow = ecoRows.get(i);
            String mode = ecoRow.getString(kind.modeField);
            Date acttime = ecoRow.getDate(kind.actField);
            if ("C".equals(mode) || "E".equals(mode)) {
                DynamicObject bomRow = rowMap.get(ecoRow.getLong(kind.oldIdField));
                if (bomRow == null) {
                    String rowName = kind == ENTRY
                            ? ResManager.loadKDString("组件分录", "ECNUpdateBomBusiness_4", "mmc-pdm-opplugin", new Object[0])
                            : ResManager.loadKDString("联副产品分录", "ECNUpdateBomBusiness_5", "mmc-pdm-opplugin", new Object[0]);
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "第%1$s行产品分录，工程变更BOM“%2$s”的%3$s第%4$s行对应的BOM分录不存在。", "ECNUpdateBomBusiness_1",
                            "mmc-pdm-opplugin", new Object[0]), pentrySeq, ecoBom.getString("number"), rowName, i + 1));
                }
                bomRow.set(kind.invalidField, PlatformUtils.addSecond(acttime, -1));
            }
            if ("A".equals(mode) || "C".equals(mode)) {
                DynamicObject bomRow = bomRows.addNew();
                copyValues(ecoRow, bomRow, kind.skipFields, null);
                bomRow.set("seq", bomRows.size());
                bomRow.set(kind.validField, acttime);
                added.add(new DynamicObject[] {ecoRow, bomRow});
            }
        }
        return added;
    }

    /**
     * The BOM of a row with version control A (its BOM), B or C (a new copy of its BOM under the
     * row's new version), with its rows by the id of the row of the row's BOM they stand for.
     */
    private DynamicObject getBom(DynamicObject pentry, String versionControl, int pentrySeq,
            Map<String, Map<Long, DynamicObject>> rowMaps) {
        DynamicObject oldBom = pentry.getDynamicObject("pentrybom");
        DynamicObject bom = oldBom == null ? null
                : BusinessDataServiceHelper.loadSingle(oldBom.getPkValue(), ENTITY_MFTBOM, null);
        if (bom == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行产品分录的BOM不存在。",
                    "ECNUpdateBomBusiness_2", "mmc-pdm-opplugin", new Object[0]), pentrySeq));
        }
        if (!"B".equals(versionControl) && !"C".equals(versionControl)) {
            for (RowKind kind : new RowKind[] {ENTRY, COPENTRY}) {
                Map<Long, DynamicObject> rowMap = rowMaps.computeIfAbsent(kind.entryKey,
                        k -> new HashMap<Long, DynamicObject>(16));
                for (DynamicObject row : bom.getDynamicObjectCollection(kind.entryKey)) {
                    rowMap.put(row.getLong("id"), row);
                }
            }
            return bom;
        }
        DynamicObject version = pentry.getDynamicObject("pentrynewversion");
        if (version == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行产品分录没有新版本。",
                    "ECNUpdateBomBusiness_3", "mmc-pdm-opplugin", new Object[0]), pentrySeq));
        }
        DynamicObject newBom = BusinessDataServiceHelper.newDynamicObject(ENTITY_MFTBOM);
        copyValues(bom, newBom, ID_FIELD, rowMaps);
        newBom.set("version", version);
        return newBom;
    }

    /**
     * The BOM of an initial-version row, made from its ECO BOM: audited and enabled, of the
     * row's product, BOM type and new version, created by the bill's org.
     */
    private DynamicObject newBom(DynamicObject ecn, DynamicObject pentry, DynamicObject ecoBom) {
        DynamicObject newBom = BusinessDataServiceHelper.newDynamicObject(ENTITY_MFTBOM);
        newBom.set("number", ecoBom.getString("number"));
        newBom.set("materialid", ecoBom.getDynamicObject("materialid"));
        newBom.set("type", pentry.getDynamicObject("bomtype"));
        newBom.set("version", pentry.getDynamicObject("pentrynewversion"));
        newBom.set("createorg", ecn.getDynamicObject("org"));
        newBom.set("status", "C");
        newBom.set("enable", "1");
        return newBom;
    }

    /**
     * Copies the values not skipped. Entry rows are copied as new rows (without id); when
     * rowMaps is given, each new row is kept there by entry key and the id of the row copied.
     */
    private static void copyValues(DynamicObject source, DynamicObject target, Set<String> skipFields,
            Map<String, Map<Long, DynamicObject>> rowMaps) {
        for (String field : source.values().keySet()) {
            if (skipFields.contains(field)) {
                continue;
            }
            Object value = source.get(field);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(field);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = rows.addNew();
                    copyValues(row, newRow, ID_FIELD, null);
                    if (rowMaps != null) {
                        rowMaps.computeIfAbsent(field, k -> new HashMap<Long, DynamicObject>(16)).put(row.getLong("id"), newRow);
                    }
                }
            } else {
                target.set(field, value);
            }
        }
    }

    /**
     * The field names of one kind of ECO BOM row.
     */
    private static final class RowKind {
        private final String entryKey;
        private final String modeField;
        private final String oldIdField;
        private final String actField;
        private final String validField;
        private final String invalidField;
        private final Set<String> skipFields;

        private RowKind(String entryKey, String modeField, String oldIdField, String actField, String validField,
                String invalidField, String... ecoOnlyFields) {
            this.entryKey = entryKey;
            this.modeField = modeField;
            this.oldIdField = oldIdField;
            this.actField = actField;
            this.validField = validField;
            this.invalidField = invalidField;
            this.skipFields = new HashSet<String>(Arrays.asList(ecoOnlyFields));
            this.skipFields.addAll(Arrays.asList("id", "seq", modeField, oldIdField, actField));
        }
    }
}
