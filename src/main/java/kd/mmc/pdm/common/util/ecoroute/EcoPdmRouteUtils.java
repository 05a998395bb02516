package kd.mmc.pdm.common.util.ecoroute;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Route head checks of the route change submit.
 */
public class EcoPdmRouteUtils {

    public static void clearData() {
        throw new UnsupportedOperationException("issue 7");
    }

    public static ExistRouteEntity getRouteByDatabase(Map<Long, DynamicObject> ecoRouteDataMap) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static String validateRouteHead(ExistRouteEntity existRouteEntity, DynamicObject ecoRoute,
            Map<String, String> param) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static void addRepeatMainSet(DynamicObject ecoRoute, Map<String, String> param) {
        throw new UnsupportedOperationException("issue 7");
    }
}
