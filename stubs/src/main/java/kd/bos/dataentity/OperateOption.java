package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: named text options handed to an operation.
 */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    /** The option's value, or null when it is not set. */
    public String getVariableValue(String key) {
        return variables.get(key);
    }
}
