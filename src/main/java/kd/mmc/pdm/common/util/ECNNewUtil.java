package kd.mmc.pdm.common.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ECNNewUtil {

    /**
     * The date one calendar day earlier; null stays null.
     */
    public static Date setDateSubOne(Date date) {
        return addDays(date, -1);
    }

    /**
     * Moves the dates of an ECO BOM (pdm_ecobom) by the given number of days: the act time of
     * every component and co-product row, the valid date of new (A) and changed (C) rows, and the
     * invalid date of expiring (E) rows. Submit passes +trandatetoday and stores the result
     * itself; unsubmit passes -trandatetoday and save = true, so the ECO BOM is stored here.
     *
     * @return whether any date changed
     */
    public static boolean updateEcoBomTransDate(DynamicObject ecoBom, int days, boolean save) {
        if (ecoBom == null || days == 0) {
            return false;
        }
        boolean changed = shiftRows(ecoBom.getDynamicObjectCollection("entry"), "entrymode", "acttime",
                "entryvaliddate", "entryinvaliddate", days);
        changed = shiftRows(ecoBom.getDynamicObjectCollection("copentry"), "copentrymode", "copacttime",
                "copentryvaliddate", "copentryinvaliddate", days) || changed;
        if (changed && save) {
            SaveServiceHelper.update(new DynamicObject[] {ecoBom});
        }
        return changed;
    }

    private static boolean shiftRows(DynamicObjectCollection rows, String modeField, String actField,
            String validField, String invalidField, int days) {
        boolean changed = false;
        for (DynamicObject row : rows) {
            String mode = row.getString(modeField);
            changed = shiftField(row, actField, days) || changed;
            if ("A".equals(mode) || "C".equals(mode)) {
                changed = shiftField(row, validField, days) || changed;
            } else if ("E".equals(mode)) {
                changed = shiftField(row, invalidField, days) || changed;
            }
        }
        return changed;
    }

    private static boolean shiftField(DynamicObject row, String field, int days) {
        Date date = row.getDate(field);
        if (date == null) {
            return false;
        }
        row.set(field, addDays(date, days));
        return true;
    }

    private static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }
}
