package kd.mmc.pdm.business.ecoplatform;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Co-product (copentry) counterparts of EcoUtils.
 */
public class EcoCopUtils {

    public static void updateStatusAndActTime(Set<Long> ecoBomIds, DynamicObject ecn) {
        throw new UnsupportedOperationException("issue 6");
    }

    public static boolean updateEcoBomValues(DynamicObject ecoBom, DynamicObject ecn, boolean save) {
        throw new UnsupportedOperationException("issue 5");
    }

    public static String getAduitEcnBill(Set<Long> bomCopEntryIds, Long ecnId, String entrymode) {
        throw new UnsupportedOperationException("issue 5");
    }

    /**
     * The stored co-product rows of the given ids (pdm_mftbom.copentry.id) with their valid and
     * invalid dates (fields entryid, copentryvaliddate, copentryinvaliddate), by row id. Rows
     * missing either date are left out.
     */
    public static Map<Long, DynamicObject> getMftBomCopEntryData(Set<Long> mftBomCopEntryIds) {
        return EcoUtils.getEntryDates("pdm_mftbom", "copentry", "copentryvaliddate", "copentryinvaliddate",
                mftBomCopEntryIds);
    }
}
