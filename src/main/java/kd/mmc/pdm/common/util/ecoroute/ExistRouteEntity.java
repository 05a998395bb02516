package kd.mmc.pdm.common.util.ecoroute;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The stored routes the ECO routes of a submit are checked against: route ids by route key and
 * version, and route numbers by id for the messages.
 */
public class ExistRouteEntity {

    private Map<String, Set<Long>> keyVersionRouteIds = new HashMap<String, Set<Long>>(16);

    private Map<Long, String> routeNumbers = new HashMap<Long, String>(16);

    public Map<String, Set<Long>> getKeyVersionRouteIds() {
        return keyVersionRouteIds;
    }

    public Map<Long, String> getRouteNumbers() {
        return routeNumbers;
    }
}
