package kd.mmc.pdm.business.ecoplatform;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Applies the ECO BOMs of an audited BOM change bill to the manufacturing BOMs.
 */
public class ECNUpdateBomBusiness {

    private static final ECNUpdateBomBusiness INSTANCE = new ECNUpdateBomBusiness();

    private ECNUpdateBomBusiness() {
    }

    public static ECNUpdateBomBusiness getInstance() {
        return INSTANCE;
    }

    public String execUpdate(DynamicObject ecn) {
        throw new UnsupportedOperationException("issue 6");
    }
}
