package kd.mmc.fmm.common.enums;

/**
 * Stand-in for the material attribute codes of the manufacturing common module (not available
 * here); only the purchased-part code is used.
 */
public enum MaterialAttrEnum {
    PURCHASEDPART("10040");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
