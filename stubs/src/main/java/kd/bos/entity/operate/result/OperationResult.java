package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Host stand-in: the outcome of an operation: its messages (errors and warnings), the pks of the
 * records it went through with, and the message of an exception that ended it.
 */
public class OperationResult {
    private final List<IOperateInfo> infos = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();
    private String message = "";

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public void addErrorInfo(IOperateInfo info) {
        infos.add(info);
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** No error message and no exception; warnings do not count. */
    public boolean isSuccess() {
        return message.isEmpty() && infos.stream()
            .noneMatch(i -> !(i instanceof OperateErrorInfo) || ((OperateErrorInfo) i).getLevel() == ErrorLevel.Error);
    }
}
