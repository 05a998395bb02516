package kd.bos.context;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: the request's context. The current user is the stored "bos_user" record marked
 * "current"; with none, the user id is 0.
 */
public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        for (DynamicObject user : Store.all("bos_user")) {
            if (user.getBoolean("current")) {
                return user.getLong("id");
            }
        }
        return 0L;
    }
}
