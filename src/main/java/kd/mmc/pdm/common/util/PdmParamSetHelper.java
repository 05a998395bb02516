package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the app parameters of the pdm app. They are records of entity pdm_appparam: key (text),
 * value (text or boolean) and an optional org. A record without org holds the value for every
 * org; a record with an org holds it for that org only and wins over the one without.
 */
public class PdmParamSetHelper {

    private static final String ENTITY_APPPARAM = "pdm_appparam";

    /**
     * The parameter that holds for every org (the record without org). True for a boolean true
     * or the text "true" or "1"; a missing parameter is false.
     */
    public static boolean getBooleanParamValue(String key) {
        return getBooleanParamValue(key, 0L);
    }

    /**
     * The parameter for one org: the record of that org, else the record without org.
     */
    public static boolean getBooleanParamValue(String key, long orgId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_APPPARAM, "value, org",
                new QFilter[] {new QFilter("key", "=", key)});
        Object value = null;
        for (DynamicObject row : rows) {
            long rowOrgId = row.getLong("org");
            if (orgId != 0L && rowOrgId == orgId) {
                value = row.get("value");
                break;
            }
            if (rowOrgId == 0L) {
                value = row.get("value");
            }
        }
        return Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(value);
    }
}
