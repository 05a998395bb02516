package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Host stand-in for the base data service: an org's base data are the records it created
 * ("createorg"), and the orgs that may create an entity are those of the current user's
 * permission records on it.
 */
public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static List<Long> getCreateOrgList(String entity, String appNumber) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject perm : PermissionServiceHelper.permissions(RequestContext.get().getCurrUserId(), entity)) {
            orgs.add(perm.getLong("org"));
        }
        return orgs;
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
