package kd.mmc.pdm.common.util;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * BOM and route versions (entity bd_bomversion_new: number, material, org, type "A" BOM or "B"
 * route, versionrule, effectdate, ecnbillno).
 *
 * Version numbers: "V" followed by one more than the highest number that ends the numbers of the
 * material's versions of the same type, e.g. V1, V2 ... ("X-7" and "V3" give "V8"). A material
 * without versions of that type starts at V1. The version rule is only recorded, it does not
 * change the number.
 */
public class BOMVersionUtil {

    private static final String ENTITY_VERSION = "bd_bomversion_new";

    private static final String ENTITY_BOMTYPE = "mpdm_bomtype";

    private static final String ENTITY_MATERIAL = "bd_material";

    private static final String VERSION_SELECT = "id,number,material,org,type,versionrule,effectdate,ecnbillno";

    /**
     * Org-level app parameter: route version management is on.
     */
    private static final String PARAM_ROUTE_VERSION = "isrouteversion";

    private static final String TYPE_BOM = "A";

    private static final String TYPE_ROUTE = "B";

    private static final String NUMBER_PREFIX = "V";

    private static final Pattern NUMBER_TAIL = Pattern.compile("(\\d+)$");

    /**
     * Whether a stored version has this primary key; null or 0 is not stored.
     */
    public static boolean isExistsVersionId(Object versionPk) {
        if (versionPk == null || "0".equals(String.valueOf(versionPk))) {
            return false;
        }
        return QueryServiceHelper.exists(ENTITY_VERSION, new QFilter[] {new QFilter("id", "=", versionPk)});
    }

    /**
     * The org the versions of a product row belong to: the bill's org.
     */
    public static DynamicObject getOrg(DynamicObject pentry, DynamicObject ecnBill) {
        return ecnBill.getDynamicObject("org");
    }

    /**
     * BOM rows need a version when the BOM type has version management on (isversion) or the
     * product material has material versions on (isenablematerialversion). Route rows need one
     * when the app parameter "isrouteversion" is on for the org of the row.
     */
    public static boolean isNeedVersion(boolean isBom, DynamicObject ecnBill, DynamicObject pentry) {
        if (!isBom) {
            DynamicObject org = getOrg(pentry, ecnBill);
            long orgId = org == null ? 0L : org.getLong("id");
            return PdmParamSetHelper.getBooleanParamValue(PARAM_ROUTE_VERSION, orgId);
        }
        if (getBoolean(pentry.getDynamicObject("bomtype"), ENTITY_BOMTYPE, "isversion")) {
            return true;
        }
        return getBoolean(getProductMaterial(pentry), ENTITY_MATERIAL, "isenablematerialversion");
    }

    /**
     * The default version rule of a BOM type (mpdm_bomtype.versionrule); null when none.
     */
    public static DynamicObject getBomTypeDefVersionRule(DynamicObject bomType) {
        return getReference(bomType, ENTITY_BOMTYPE, "versionrule");
    }

    /**
     * The version rule of a version; null when none.
     */
    public static DynamicObject getVersionRule(DynamicObject version) {
        return getReference(version, ENTITY_VERSION, "versionrule");
    }

    /**
     * False only when the rule, the version and the version's rule are all set and the two rules
     * differ.
     */
    public static boolean checkIsSameRule(DynamicObject rule, DynamicObject version) {
        if (rule == null || version == null) {
            return true;
        }
        DynamicObject versionRule = getVersionRule(version);
        if (versionRule == null) {
            return true;
        }
        return Objects.equals(rule.getPkValue(), versionRule.getPkValue());
    }

    /**
     * A new, unsaved version of the material, numbered after its stored versions of the type.
     * Null when there is no material.
     */
    public static DynamicObject getInitVersion(DynamicObject org, DynamicObject material, String type,
            DynamicObject rule) {
        if (material == null) {
            return null;
        }
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(ENTITY_VERSION);
        version.set("number", getNextNumber(material, type));
        version.set("material", material);
        version.set("org", org);
        version.set("type", type);
        version.set("versionrule", rule);
        return version;
    }

    /**
     * Stores the new BOM versions of the bill's B and D rows. See createVersionByECN.
     */
    public static String createBomVersionByECN(DynamicObject ecnBill, DynamicObjectCollection pentrys) {
        return createVersionByECN(ecnBill, pentrys, "pentrynewversion", TYPE_BOM);
    }

    /**
     * Stores the new route versions of the bill's B and D rows. See createVersionByECN.
     */
    public static String createRouteVersionByECN(DynamicObject ecnBill, DynamicObjectCollection pentrys) {
        return createVersionByECN(ecnBill, pentrys, "pentrynewrtversion", TYPE_ROUTE);
    }

    /**
     * Makes, stores and returns a new BOM version of the material for a bill. The rule is the
     * given one, else the BOM type's default; the number is the given one, else the next number.
     *
     * @throws KDBizException when there is no material
     */
    public static DynamicObject autoCreateBOMVersion(DynamicObject org, DynamicObject material,
            DynamicObject bomType, Date effectDate, String number, String ecnBillNo, DynamicObject rule) {
        if (material == null) {
            throw new KDBizException(ResManager.loadKDString("产品编码为空，无法生成新版本。", "BOMVersionUtil_1",
                    "mmc-pdm-opplugin", new Object[0]));
        }
        DynamicObject versionRule = rule != null ? rule : getBomTypeDefVersionRule(bomType);
        DynamicObject version = getInitVersion(org, material, TYPE_BOM, versionRule);
        if (number != null && !number.isEmpty()) {
            version.set("number", number);
        }
        version.set("effectdate", effectDate);
        version.set("ecnbillno", ecnBillNo);
        SaveServiceHelper.save(new DynamicObject[] {version});
        return version;
    }

    /**
     * The latest version of the material and type made for the bill; when there is none, one is
     * made now, effective from now.
     */
    public static DynamicObject getNextVersionByECN(DynamicObject org, DynamicObject material, String ecnBillNo,
            String type) {
        if (material == null) {
            return null;
        }
        DynamicObject latest = null;
        for (DynamicObject version : loadVersionsByECN(material, ecnBillNo, type)) {
            if (latest == null || version.getLong("id") > latest.getLong("id")) {
                latest = version;
            }
        }
        if (latest == null) {
            latest = getInitVersion(org, material, type, null);
            latest.set("effectdate", new Date());
            latest.set("ecnbillno", ecnBillNo);
            SaveServiceHelper.save(new DynamicObject[] {latest});
        }
        return latest;
    }

    /**
     * For each B or D row whose new version is not stored yet: the version gets the bill number
     * and the row's valid date and is stored, numbered at that moment so that two new versions of
     * one material in a bill differ. A version that an earlier submit of the same bill already
     * stored for the material (and that no other row of the bill uses) is taken instead, so
     * submitting again makes no second one. Returns the save errors, "" when none.
     */
    private static String createVersionByECN(DynamicObject ecnBill, DynamicObjectCollection pentrys,
            String versionField, String type) {
        String billNo = ecnBill.getString("billno");
        Set<Object> usedIds = new HashSet<Object>(16);
        for (DynamicObject pentry : pentrys) {
            DynamicObject version = pentry.getDynamicObject(versionField);
            if (version != null && isExistsVersionId(version.getPkValue())) {
                usedIds.add(version.getPkValue());
            }
        }
        StringBuilder errors = new StringBuilder();
        for (int i = 0; i < pentrys.size(); i++) {
            DynamicObject pentry = pentrys.get(i);
            String versionCtr = pentry.getString("entryversioncontrol");
            DynamicObject version = pentry.getDynamicObject(versionField);
            if (!("B".equals(versionCtr) || "D".equals(versionCtr)) || version == null
                    || isExistsVersionId(version.getPkValue())) {
                continue;
            }
            DynamicObject material = version.getDynamicObject("material");
            DynamicObject target = null;
            for (DynamicObject stored : loadVersionsByECN(material, billNo, type)) {
                if (!usedIds.contains(stored.getPkValue())) {
                    target = stored;
                    break;
                }
            }
            if (target == null) {
                target = version;
                target.set("number", getNextNumber(material, type));
            }
            target.set("ecnbillno", billNo);
            target.set("effectdate", pentry.getDate("pentryvaliddate"));
            try {
                SaveServiceHelper.save(new DynamicObject[] {target});
            } catch (KDBizException e) {
                errors.append(String.format(ResManager.loadKDString("第%1$s行产品分录生成新版本失败：%2$s", "BOMVersionUtil_2",
                        "mmc-pdm-opplugin", new Object[0]), i + 1, e.getMessage()));
                continue;
            }
            usedIds.add(target.getPkValue());
            pentry.set(versionField, target);
        }
        return errors.toString();
    }

    private static DynamicObject[] loadVersionsByECN(DynamicObject material, String ecnBillNo, String type) {
        QFilter filter = new QFilter("material", "=", material.getPkValue());
        filter.and(new QFilter("ecnbillno", "=", ecnBillNo));
        filter.and(new QFilter("type", "=", type));
        return BusinessDataServiceHelper.load(ENTITY_VERSION, VERSION_SELECT, new QFilter[] {filter});
    }

    private static String getNextNumber(DynamicObject material, String type) {
        QFilter filter = new QFilter("material", "=", material.getPkValue());
        filter.and(new QFilter("type", "=", type));
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_VERSION, "number", new QFilter[] {filter});
        long max = 0L;
        for (DynamicObject row : rows) {
            String number = row.getString("number");
            Matcher matcher = NUMBER_TAIL.matcher(number == null ? "" : number);
            if (matcher.find()) {
                max = Math.max(max, Long.parseLong(matcher.group(1)));
            }
        }
        return NUMBER_PREFIX + (max + 1);
    }

    /**
     * The product of a row: proentrymaterialid, else the master of proentrymaterial.
     */
    private static DynamicObject getProductMaterial(DynamicObject pentry) {
        DynamicObject material = pentry.getDynamicObject("proentrymaterialid");
        if (material == null) {
            DynamicObject mft = pentry.getDynamicObject("proentrymaterial");
            if (mft != null) {
                material = mft.getDynamicObject("masterid");
            }
        }
        return material;
    }

    /**
     * A boolean of a referenced record, loaded from cache when the reference does not carry it.
     */
    private static boolean getBoolean(DynamicObject obj, String entity, String field) {
        if (obj != null && !obj.containsProperty(field)) {
            obj = BusinessDataServiceHelper.loadSingleFromCache(obj.getPkValue(), entity, field);
        }
        return obj != null && obj.getBoolean(field);
    }

    /**
     * A reference of a record, loaded from cache when the record does not carry it.
     */
    private static DynamicObject getReference(DynamicObject obj, String entity, String field) {
        if (obj != null && !obj.containsProperty(field)) {
            obj = BusinessDataServiceHelper.loadSingleFromCache(obj.getPkValue(), entity, field);
        }
        return obj == null ? null : obj.getDynamicObject(field);
    }
}
