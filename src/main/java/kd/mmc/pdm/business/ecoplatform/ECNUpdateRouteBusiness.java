package kd.mmc.pdm.business.ecoplatform;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Applies the ECO routes of an audited route change bill to the routes.
 */
public class ECNUpdateRouteBusiness {

    private static final ECNUpdateRouteBusiness INSTANCE = new ECNUpdateRouteBusiness();

    private ECNUpdateRouteBusiness() {
    }

    public static ECNUpdateRouteBusiness getInstance() {
        return INSTANCE;
    }

    public String execUpdate(DynamicObject ecn) {
        throw new UnsupportedOperationException("issue 8");
    }
}
