package kd.mmc.pdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BomMaterialAuxPropHelper {

    /**
     * The auxiliary property of a material is required when the material uses auxiliary
     * properties (bd_material.isuseauxpty). The org does not change the answer.
     */
    public static boolean isMustInput(long materialId, long orgId) {
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "isuseauxpty");
        return material != null && material.getBoolean("isuseauxpty");
    }
}
