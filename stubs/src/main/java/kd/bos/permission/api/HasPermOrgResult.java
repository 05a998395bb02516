package kd.bos.permission.api;

import java.util.List;

/**
 * Host stand-in: the orgs in which a user holds a permission.
 */
public interface HasPermOrgResult {
    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
