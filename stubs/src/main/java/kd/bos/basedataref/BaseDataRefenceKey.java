package kd.bos.basedataref;

/**
 * Host stand-in: one place that references a base data record: the entity holding it.
 */
public class BaseDataRefenceKey {
    private final String refEntityKey;

    public BaseDataRefenceKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }
}
