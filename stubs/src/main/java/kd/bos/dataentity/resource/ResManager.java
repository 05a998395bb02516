package kd.bos.dataentity.resource;

/**
 * Host stand-in for the resource texts: the text given is the text shown.
 */
public class ResManager {
    private ResManager() {
    }

    /** Returns the text; with arguments, the text formatted with them. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
