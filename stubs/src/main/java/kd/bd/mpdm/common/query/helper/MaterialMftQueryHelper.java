package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Stand-in for the material production-info query of the master-data module (not available
 * here). Production-info records are "bd_materialmftinfo": masterid (the material), createorg,
 * ismainproduct, materialattr.
 */
public class MaterialMftQueryHelper {
    private MaterialMftQueryHelper() {
    }

    /** The material's production-info record of the org, or null. */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null || org == null) {
            return null;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load("bd_materialmftinfo", "id,masterid,ismainproduct",
            new QFilter[] {new QFilter("masterid", "=", material.getPkValue()),
                BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", (Long) org.getPkValue())});
        return found.length == 0 ? null : found[0];
    }
}
