package kd.mmc.fmm.common.util;

import java.util.Date;

/**
 * Stand-in for the date helper of the manufacturing common module (not available here).
 */
public class DateCommonUtils {
    private DateCommonUtils() {
    }

    /**
     * True when the ranges [start1, end1] and [start2, end2] share a moment (ends included). A null
     * start is open to the past, a null end open to the future.
     */
    public static boolean DateIsUnion(Date start1, Date end1, Date start2, Date end2) {
        boolean firstStartsAfter = start1 != null && end2 != null && start1.after(end2);
        boolean secondStartsAfter = start2 != null && end1 != null && start2.after(end1);
        return !firstStartsAfter && !secondStartsAfter;
    }
}
