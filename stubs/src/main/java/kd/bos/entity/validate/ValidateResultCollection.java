package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the results of the validators of an operation that gave errors.
 */
public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }
}
