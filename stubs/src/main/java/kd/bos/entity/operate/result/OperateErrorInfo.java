package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Host stand-in: a message about one record (its pk, and a title naming it) of an operation.
 */
public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;
    private final ErrorLevel level;
    private final String title;

    public OperateErrorInfo(Object pkValue, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return message;
    }
}
