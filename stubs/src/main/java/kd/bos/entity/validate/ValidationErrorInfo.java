package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Host stand-in: a validation message about one record.
 */
public class ValidationErrorInfo extends OperateErrorInfo {
    public ValidationErrorInfo(String key, Object pkValue, int dataIndex, int rowIndex, String errorCode, String title,
            String message, ErrorLevel level) {
        // This stub drops the key, row index and error code, unlike the platform's class, which
        // keeps them.
        super(pkValue, dataIndex, title, message, level);
    }
}
