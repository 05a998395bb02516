package kd.mmc.pdm.common.enums;

/**
 * Change mode of an ECO row (entrymode / copentrymode).
 */
public enum ECOEntryModeEnum {

    /**
     * 新增, new row.
     */
    NEW("A"),

    /**
     * 修改, changed row.
     */
    EDIT("C");

    private final String value;

    ECOEntryModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
