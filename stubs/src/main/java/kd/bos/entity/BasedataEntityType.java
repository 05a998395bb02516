package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * Host stand-in: the type of a stored record (the stand-in gives it to every record).
 */
public class BasedataEntityType extends DynamicObjectType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
