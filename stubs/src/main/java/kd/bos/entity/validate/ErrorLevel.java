package kd.bos.entity.validate;

/**
 * Host stand-in: how grave a message is. Errors stop the record; warnings are only reported.
 */
public enum ErrorLevel {
    Error, Warning
}
