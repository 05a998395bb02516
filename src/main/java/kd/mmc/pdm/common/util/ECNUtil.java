package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class ECNUtil {

    /**
     * The primary key as a long; 0 for a null object, so callers read a non-positive id as "not
     * selected".
     */
    public static long getDynamicObjectId(DynamicObject obj) {
        if (obj == null) {
            return 0L;
        }
        return Long.parseLong(String.valueOf(obj.getPkValue()));
    }
}
