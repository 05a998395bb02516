package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Co-product (copentry) counterparts of EcoUtils.
 */
public class EcoCopUtils {

    /**
     * At audit: co-product rows in mode A, C or E whose act time is empty or already past take
     * the audit time. The status of the ECO BOMs is EcoUtils' part.
     */
    public static void updateStatusAndActTime(Set<Long> ecoBomIds, DynamicObject ecn) {
        DynamicObject[] ecoBoms = BusinessDataServiceHelper.load("pdm_ecobom", "id,copentry,copentry.copentrymode,copentry.copacttime",
                new QFilter[] {new QFilter("id", "in", ecoBomIds)});
        Date now = new Date();
        for (DynamicObject ecoBom : ecoBoms) {
            EcoUtils.setActTime(ecoBom.getDynamicObjectCollection("copentry"), "copentrymode", "copacttime", now);
        }
        SaveServiceHelper.update(ecoBoms);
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
