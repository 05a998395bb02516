package kd.mmc.pdm.common.enums;

/**
 * Material attribute codes (materialattr).
 */
public enum MaterialAttrEnum {

    /**
     * 外购, purchased part.
     */
    PURCHASEDPART("10040");

    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
