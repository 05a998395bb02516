package kd.mmc.pdm.common.util.ecoroute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Route head checks of the route change submit. A route is known by its head key (the fields of
 * HEAD_KEY_FIELDS) and its version (routeversion): no two routes may share both, neither stored
 * routes (pdm_route) nor the ECO routes (pdm_ecoroute) of one submit.
 */
public class EcoPdmRouteUtils {

    private static final String[] HEAD_KEY_FIELDS = {"createorg", "ismainprocess", "routereplace", "processtype",
            "materialgroup", "material", "auxproperty", "configcode", "wbs", "group"};

    /**
     * Key of param under which validateRouteHead leaves the key it checked for addRepeatMainSet.
     */
    private static final String PARAM_ROUTE_KEY = "routekey";

    /**
     * Head key and version -> ECO route number, of the ECO routes checked so far in this submit.
     */
    private static final ThreadLocal<Map<String, String>> REPEAT_MAIN = ThreadLocal.withInitial(HashMap::new);

    /**
     * Forgets the ECO routes checked by an earlier submit.
     */
    public static void clearData() {
        REPEAT_MAIN.remove();
    }

    /**
     * The stored routes of the ECO routes' create orgs, by head key and version. Empty when there
     * are no ECO routes.
     */
    public static ExistRouteEntity getRouteByDatabase(Map<Long, DynamicObject> ecoRouteDataMap) {
        ExistRouteEntity existRouteEntity = new ExistRouteEntity();
        Set<Long> orgIds = new HashSet<Long>(16);
        for (DynamicObject ecoRoute : ecoRouteDataMap.values()) {
            orgIds.add(ecoRoute.getLong("createorg"));
        }
        if (orgIds.isEmpty()) {
            return existRouteEntity;
        }
        DynamicObject[] routes = BusinessDataServiceHelper.load("pdm_route",
                "id,number,routeversion," + String.join(",", HEAD_KEY_FIELDS),
                new QFilter[] {new QFilter("createorg", "in", orgIds)});
        for (DynamicObject route : routes) {
            Long routeId = route.getLong("id");
            existRouteEntity.getKeyVersionRouteIds().computeIfAbsent(getRouteKey(route), k -> new HashSet<Long>(2))
                    .add(routeId);
            existRouteEntity.getRouteNumbers().put(routeId, route.getString("number"));
        }
        return existRouteEntity;
    }

    /**
     * The error when the ECO route's head key and version are those of an ECO route checked before
     * in this submit, or of a stored route other than the one it changes (routeid); "" otherwise.
     */
    public static String validateRouteHead(ExistRouteEntity existRouteEntity, DynamicObject ecoRoute,
            Map<String, String> param) {
        String routeKey = getRouteKey(ecoRoute);
        param.put(PARAM_ROUTE_KEY, routeKey);
        String repeatNumber = REPEAT_MAIN.get().get(routeKey);
        if (repeatNumber != null) {
            return String.format(ResManager.loadKDString("与本次提交的工程变更工艺路线%1$s的主键及版本重复。",
                    "EcoPdmRouteUtils_0", "mmc-pdm-opplugin", new Object[0]), repeatNumber);
        }
        long ecoRouteId = ecoRoute.getLong("routeid");
        for (Long routeId : existRouteEntity.getKeyVersionRouteIds().getOrDefault(routeKey, new HashSet<Long>(0))) {
            if (routeId != ecoRouteId) {
                return String.format(ResManager.loadKDString("工艺路线%1$s已存在相同的主键及版本。",
                        "EcoPdmRouteUtils_1", "mmc-pdm-opplugin", new Object[0]),
                        existRouteEntity.getRouteNumbers().get(routeId));
            }
        }
        return "";
    }

    /**
     * Marks the head key and version last checked by validateRouteHead as taken by this ECO route,
     * for the rest of the submit.
     */
    public static void addRepeatMainSet(DynamicObject ecoRoute, Map<String, String> param) {
        REPEAT_MAIN.get().put(param.get(PARAM_ROUTE_KEY), ecoRoute.getString("number"));
    }

    /**
     * Head key and version of a route or ECO route; an unset, 0 or false value reads as "".
     */
    private static String getRouteKey(DynamicObject route) {
        StringBuilder sb = new StringBuilder();
        for (String field : HEAD_KEY_FIELDS) {
            sb.append(getKeyValue(route, field)).append('|');
        }
        return sb.append('#').append(getKeyValue(route, "routeversion")).toString();
    }

    private static String getKeyValue(DynamicObject route, String field) {
        Object value = route.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        String text = value == null ? "" : value.toString();
        return "0".equals(text) || "false".equals(text) ? "" : text;
    }
}
