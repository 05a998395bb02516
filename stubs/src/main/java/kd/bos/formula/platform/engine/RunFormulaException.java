package kd.bos.formula.platform.engine;

/**
 * Host stand-in: a formula that cannot be run.
 */
public class RunFormulaException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RunFormulaException(String message) {
        super(message);
    }
}
