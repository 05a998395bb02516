package kd.bos.dataentity.entity;

/**
 * Host stand-in: the type of a record or entry row. It carries only the entity (or entry) name.
 */
public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
