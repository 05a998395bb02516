package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Host stand-in: a validator of an operation. The host hands it the batch, the operation key, the
 * option and the shared context, then calls validate().
 */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();
    private boolean addBillNoForContent = true;

    public abstract void validate();

    /** Called by the host before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option,
            ValidateContext validateContext) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
        this.validateContext = validateContext;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /** When on (the default), a message is shown after the record's bill number. */
    public void setAddBillNoForContent(boolean addBillNoForContent) {
        this.addBillNoForContent = addBillNoForContent;
    }

    /**
     * An Error-level message also puts the record into the context's failed set, which needs
     * initialize() to have run; a Warning only adds the message. An empty bill number gets no
     * prefix but is still the title; only a null one falls back to "number".
     */
    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        DynamicObject record = dataEntity.getDataEntity();
        String billNo = record.getString("billno");
        if (addBillNoForContent && billNo != null && !billNo.isEmpty()) {
            message = billNo + "：" + message;
        }
        String title = billNo != null ? billNo : record.getString("number");
        if (level == ErrorLevel.Error) {
            validateContext.getFailed().add(record);
        }
        validateResult.getAllErrorInfo().add(new OperateErrorInfo(record.getPkValue(), dataEntity.getRowIndex(), title, message, level));
    }
}
