/*
 * Walks each stored record and its entry rows, adding one key for every matching reference, named
 * only by the referencing entity, so one record may add several keys.
 */
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Ref;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;

/**
 * Host stand-in for the reference check: scans the store for records (and their entry rows) that
 * reference the given record.
 */
public class BaseDataCheckRefrence {

    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String entity : Store.entities()) {
            for (DynamicObject record : Store.all(entity)) {
                scan(entity, record, type.getName(), Long.parseLong(pk.toString()), refs);
            }
        }
        return refs;
    }

    private void scan(String entity, DynamicObject record, String target, long id, List<BaseDataRefenceKey> refs) {
        for (Map.Entry<String, Object> field : record.values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof Ref && ((Ref) value).getEntity().equals(target) && ((Ref) value).getId() == id) {
                refs.add(new BaseDataRefenceKey(entity));
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    scan(entity, row, target, id, refs);
                }
            }
        }
    }
}
