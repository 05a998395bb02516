package kd.mmc.pdm.common.util.batchbom;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Repeated-component checks of the BOM change audit.
 */
public class BatchBOMUtils {

    public static String repeatAddEcoEntrys(DynamicObjectCollection ecoEntries, DynamicObjectCollection bomEntries,
            String checkRepeat, String verifyDimension, String changeType) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static DynamicObject repeatEcoEntryValidate(String verifyDimension,
            Map<String, List<DynamicObject>> repeatEntryDataMap, DynamicObject entry) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static String buildErrorMessageInfo(String verifyDimension, DynamicObject entry, DynamicObject repeatRow,
            String checkRepeat, String changeType) {
        throw new UnsupportedOperationException("issue 6");
    }
}
