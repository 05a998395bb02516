package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Host stand-in: the messages one validator has given so far.
 */
public class ValidateResult {
    private final List<OperateErrorInfo> infos = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return infos;
    }
}
