package kd.bos.entity.validate;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: what the validators of one operation share.
 */
public class ValidateContext {
    private final ValidateResultCollection results = new ValidateResultCollection();
    private final Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());

    public ValidateResultCollection getValidateResults() {
        return results;
    }

    /** The records an error was given for; they drop out of the operation. */
    public Set<DynamicObject> getFailed() {
        return failed;
    }
}
