/*
 * Keeps the classes to run in a static map keyed by entity and operation key, so registrations add
 * up until clear is called. Each run creates fresh instances. The effects in apply cover only the
 * listed operation keys and save the record for every key except delete.
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;

/**
 * Host stand-in: the operation lifecycle. For one (operation, entity) it makes the registered
 * plug-ins and validators, runs the validators in order (records with errors drop out), then
 * before-transaction, the transaction (begin, the operation's standard effect, end) and
 * after-transaction hooks. An exception from a hook ends the operation with its message; one from
 * inside the transaction also undoes what the transaction stored.
 */
public final class Operations {
    private static final Map<String, List<Class<?>>> REGISTRY = new LinkedHashMap<>();

    private Operations() {
    }

    /** Registers a plug-in or validator class for an operation of an entity. */
    public static void register(String entity, String opKey, Class<?> type) {
        REGISTRY.computeIfAbsent(entity + "/" + opKey, k -> new ArrayList<>()).add(type);
    }

    public static void clear() {
        REGISTRY.clear();
    }

    public static OperationResult run(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (Class<?> type : REGISTRY.getOrDefault(entity + "/" + opKey, new ArrayList<>())) {
            Object instance = create(type);
            if (instance instanceof AbstractValidator) {
                validators.addValidator((AbstractValidator) instance);
            } else {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) instance;
                plugIn.setOperationResult(result);
                plugIns.add(plugIn);
            }
        }
        PreparePropertysEventArgs fields = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(fields);
            plugIn.onAddValidators(validators);
        }
        option = option == null ? OperateOption.create() : option;
        try {
            data = validate(opKey, data, option, validators.getValidators(), result);
            if (data.length == 0) {
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(before);
            }
            if (before.isCancel()) {
                return result;
            }
            data = transact(opKey, data, plugIns);
            for (Object record : data) {
                result.getSuccessPkIds().add(((DynamicObject) record).getPkValue());
            }
            AfterOperationArgs after = new AfterOperationArgs(opKey, data);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException e) {
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    private static DynamicObject[] validate(String opKey, DynamicObject[] data, OperateOption option,
            List<AbstractValidator> validators, OperationResult result) {
        DynamicObject[] records = Arrays.stream(data).filter(Objects::nonNull).toArray(DynamicObject[]::new);
        ExtendedDataEntity[] entities = new ExtendedDataEntity[records.length];
        for (int i = 0; i < records.length; i++) {
            entities[i] = new ExtendedDataEntity(records[i], i);
        }
        ValidateContext context = new ValidateContext();
        for (AbstractValidator validator : validators) {
            validator.initialize(entities, opKey, option, context);
            validator.validate();
            List<OperateErrorInfo> infos = validator.getValidateResult().getAllErrorInfo();
            result.getAllErrorOrValidateInfo().addAll(infos);
            if (infos.stream().anyMatch(i -> i.getLevel() == ErrorLevel.Error)) {
                context.getValidateResults().getValidateErrors().add(validator.getValidateResult());
            }
        }
        return Arrays.stream(records).filter(r -> !context.getFailed().contains(r)).toArray(DynamicObject[]::new);
    }

    private static DynamicObject[] transact(String opKey, DynamicObject[] data, List<AbstractOperationServicePlugIn> plugIns) {
        try (TXHandle tx = TX.required(opKey)) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.beginOperationTransaction(begin);
                }
                data = Arrays.stream(begin.getDataEntities()).filter(Objects::nonNull).toArray(DynamicObject[]::new);
                for (DynamicObject record : data) {
                    apply(opKey, record);
                }
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data);
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.endOperationTransaction(end);
                }
                return data;
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** The standard effect of the operation key on one record. */
    private static void apply(String opKey, DynamicObject record) {
        String statusField = record.containsProperty("billstatus") ? "billstatus" : "status";
        switch (opKey) {
            case "delete":
                Store.delete(record.getDynamicObjectType().getName(), (Long) record.getPkValue());
                return;
            case "submit":
                record.set(statusField, "B");
                break;
            case "unsubmit":
            case "unaudit":
                record.set(statusField, "A");
                break;
            case "audit":
                record.set(statusField, "C");
                break;
            case "enable":
                record.set("enable", "1");
                break;
            case "disable":
                record.set("enable", "0");
                break;
            default:
                break;
        }
        Store.save(record);
    }

    private static Object create(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + type.getName(), e);
        }
    }

    /** Lines "error|warning <pk> <title>: <message>" for printing. */
    public static List<String> describe(OperationResult result) {
        List<String> lines = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            OperateErrorInfo error = (OperateErrorInfo) info;
            lines.add((error.getLevel() == ErrorLevel.Error ? "error   " : "warning ") + error.getPkValue() + " " + error.getTitle() + ": "
                + error.getMessage());
        }
        return lines;
    }
}

