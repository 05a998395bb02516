package kd.bos.basedataref;

/**
 * Host stand-in: one place that references a base data record: the entity and field holding it.
 */
public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refPropKey;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefPropKey() {
        return refPropKey;
    }
}
