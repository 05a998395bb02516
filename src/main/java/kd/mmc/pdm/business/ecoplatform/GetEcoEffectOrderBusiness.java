package kd.mmc.pdm.business.ecoplatform;

import java.util.Map;
import java.util.Set;

/**
 * Stock changes of the open orders hit by an audited BOM change.
 */
public class GetEcoEffectOrderBusiness {

    private static final GetEcoEffectOrderBusiness INSTANCE = new GetEcoEffectOrderBusiness();

    private GetEcoEffectOrderBusiness() {
    }

    public static GetEcoEffectOrderBusiness getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> createStockChangeByPentryId(Set<Long> pentryIds) {
        throw new UnsupportedOperationException("issue 6");
    }
}
