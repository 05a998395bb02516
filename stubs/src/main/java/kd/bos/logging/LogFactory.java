package kd.bos.logging;

/**
 * Host stand-in: loggers that write to standard error.
 */
public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return e -> System.err.println(owner.getName() + ": " + e);
    }
}
