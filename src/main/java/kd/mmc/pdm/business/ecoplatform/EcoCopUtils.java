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

    /**
     * Co-product rows without an act time take the valid date of the ECO BOM's row of the
     * submitted bill. True when one did; saved here only when save is true.
     */
    public static boolean updateEcoBomValues(DynamicObject ecoBom, DynamicObject ecn, boolean save) {
        DynamicObject pentry = EcoUtils.getEcnRow(ecoBom, ecn);
        if (pentry == null) {
            return false;
        }
        boolean isUpdate = EcoUtils.fillActTime(ecoBom.getDynamicObjectCollection("copentry"), "copacttime",
                pentry.getDate("pentryvaliddate"));
        if (isUpdate && save) {
            SaveServiceHelper.update(new DynamicObject[] {ecoBom});
        }
        return isUpdate;
    }

    /**
     * The number of a submitted or audited change bill, other than ecnId, whose ECO BOM has a
     * co-product row in the given mode on one of the BOM co-product rows (oldcopentryid); "" when
     * there is none.
     */
    public static String getAduitEcnBill(Set<Long> bomCopEntryIds, Long ecnId, String entrymode) {
        return EcoUtils.getAduitEcnBill("copentry", "oldcopentryid", "copentrymode", bomCopEntryIds, ecnId,
                entrymode);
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
