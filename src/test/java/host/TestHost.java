package host;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Test support: loads a data file from the test resources into an empty store and runs an
 * operation through the host stand-in as the start does.
 */
public final class TestHost {
    private static Map<String, List<DynamicObject>> fresh;

    private TestHost() {
    }

    /** Empties the store and the registry, then reads the resource file into the store. */
    public static void load(String resource) {
        Store.clear();
        Operations.clear();
        try (InputStreamReader reader = new InputStreamReader(
                TestHost.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            fresh = Json.read(reader);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file's records of the entity that have no id (new records). */
    public static DynamicObject[] fresh(String entity) {
        return fresh.getOrDefault(entity, new ArrayList<>()).toArray(new DynamicObject[0]);
    }

    /**
     * Runs the operation on stored records by id, with only the classes given registered, and
     * "key=value" options.
     */
    public static OperationResult run(String entity, String opKey, Object[] ids, List<Class<?>> classes, String... options) {
        register(entity, opKey, classes);
        return OperationServiceHelper.executeOperate(opKey, entity, ids, option(options));
    }

    /** Runs the operation on the given (e.g. new) records. */
    public static OperationResult run(String entity, String opKey, DynamicObject[] data, List<Class<?>> classes, String... options) {
        register(entity, opKey, classes);
        return OperationServiceHelper.executeOperate(opKey, entity, data, option(options));
    }

    /** The messages of the result, one text each. */
    public static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }

    public static DynamicObject stored(String entity, long id) {
        return Store.load(entity, id);
    }

    private static void register(String entity, String opKey, List<Class<?>> classes) {
        Operations.clear();
        classes.forEach(c -> Operations.register(entity, opKey, c));
    }

    private static OperateOption option(String... options) {
        OperateOption option = OperateOption.create();
        for (String pair : options) {
            option.setVariableValue(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return option;
    }
}
