package kd.bos.logging;

/**
 * Host stand-in: a logger.
 */
public interface Log {
    void error(Throwable e);
}
