package kd.mmc.pdm.common.bom.ecoplatform;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Small null checks, comparisons and message helpers shared by the change-bill plug-ins.
 */
public class PlatformUtils {

    /**
     * App parameter that switches the group-number checks off.
     */
    private static final String PARAM_DISABLE_GROUP_NO = "isdisablegroupno";

    /**
     * An id is empty when it is null or 0.
     */
    public static boolean isNullLong(Long value) {
        return value == null || value.longValue() == 0L;
    }

    public static boolean isNullCollection(DynamicObjectCollection coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNullList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNullSet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    /**
     * Whitespace-only text is not empty.
     */
    public static boolean isNullString(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Null counts as "", so null and "" are the same text.
     */
    public static boolean isDiffString(String a, String b) {
        String left = a == null ? "" : a;
        String right = b == null ? "" : b;
        return !left.equals(right);
    }

    /**
     * Two objects differ when exactly one is null or their primary keys differ.
     */
    public static boolean isDiffDynamicObject(DynamicObject a, DynamicObject b) {
        if (a == null && b == null) {
            return false;
        }
        if (a == null || b == null) {
            return true;
        }
        return !Objects.equals(a.getPkValue(), b.getPkValue());
    }

    /**
     * The first value of the map, or null for a null or empty map.
     */
    public static Long getFirstLongValueFromMap(Map<Long, Long> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        return map.values().iterator().next();
    }

    /**
     * Joins a primary key and a group number as "pk_groupNo"; getGroupNo gives the group number
     * back. The pk is numeric, so the first "_" is the separator.
     */
    public static String getUnionString(Object pk, String groupNo) {
        return String.valueOf(pk) + "_" + groupNo;
    }

    public static String getGroupNo(String union) {
        return union.substring(union.indexOf('_') + 1);
    }

    /**
     * Group numbers are disabled when the app parameter "isdisablegroupno" is on; off by default.
     */
    public static boolean isDisableGroupNo() {
        return PdmParamSetHelper.getBooleanParamValue(PARAM_DISABLE_GROUP_NO);
    }

    /**
     * The errors of an operation, one per line, else the message that ended it; "" when it has
     * neither.
     */
    public static String getErrorMsg(OperationResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder msg = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (msg.length() > 0) {
                msg.append("\n");
            }
            msg.append(info.toString());
        }
        // An operation ended by an exception may have no error rows, only its message.
        if (msg.length() == 0 && result.getMessage() != null) {
            return result.getMessage();
        }
        return msg.toString();
    }

    /**
     * The full stack trace of the exception.
     */
    public static String getExceptionString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The message of the exception, or its class and message when the message is blank.
     */
    public static String getSimpleExceptionString(Exception e) {
        String msg = e.getMessage();
        if (msg == null || msg.trim().isEmpty()) {
            return e.toString();
        }
        return msg;
    }

    public static Date addSecond(Date date, int seconds) {
        if (date == null) {
            return null;
        }
        return new Date(date.getTime() + seconds * 1000L);
    }
}
