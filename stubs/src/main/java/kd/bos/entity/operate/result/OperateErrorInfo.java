package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Host stand-in: a message about one record (its pk, its 0-based position in the batch, and a title
 * naming it) of an operation.
 */
public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final int dataEntityIndex;
    private final String message;
    private final ErrorLevel level;
    private final String title;

    public OperateErrorInfo(Object pkValue, int dataEntityIndex, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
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
