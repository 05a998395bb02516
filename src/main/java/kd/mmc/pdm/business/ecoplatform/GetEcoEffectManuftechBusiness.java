package kd.mmc.pdm.business.ecoplatform;

import java.util.Map;
import java.util.Set;

/**
 * Process changes of the open orders hit by an audited route change.
 */
public class GetEcoEffectManuftechBusiness {

    private static final GetEcoEffectManuftechBusiness INSTANCE = new GetEcoEffectManuftechBusiness();

    private GetEcoEffectManuftechBusiness() {
    }

    public static GetEcoEffectManuftechBusiness getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> createManuftechChangeByPentryId(Set<Long> pentryIds) {
        throw new UnsupportedOperationException("issue 8");
    }
}
