package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Host stand-in for the permission service, answered from stored "bos_permorg" records: user (id),
 * entity, permitem, org (reference to bos_org) and allorgs (all orgs).
 */
public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entity, String permItemId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject perm : permissions(userId, entity)) {
            if (permItemId.equals(perm.getString("permitem"))) {
                all |= perm.getBoolean("allorgs");
                orgs.add(perm.getLong("org"));
            }
        }
        boolean allOrgs = all;
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return allOrgs;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }

    /** The user's permission records on the entity. */
    public static List<DynamicObject> permissions(long userId, String entity) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject perm : Store.all("bos_permorg")) {
            if (perm.getLong("user") == userId && entity.equals(perm.getString("entity"))) {
                found.add(perm);
            }
        }
        return found;
    }
}
