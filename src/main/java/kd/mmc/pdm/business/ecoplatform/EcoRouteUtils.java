package kd.mmc.pdm.business.ecoplatform;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * ECO route (pdm_ecoroute) and route (pdm_route) helpers of the route change bill.
 */
public class EcoRouteUtils {

    public static void updateStatusAndActTime(Set<Long> ecoRouteIds, DynamicObject ecn) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static List<DynamicObject> getRouteEntryInstorePoint(long routeId) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static String getAduitEcnBill(Set<Long> processEntryIds, Long ecnId, String entrymode) {
        throw new UnsupportedOperationException("issue 7");
    }

    /**
     * The stored process rows of the given ids (pdm_route.processentry.id) with their valid and
     * invalid dates (fields entryid, entryvaliddate, entryinvaliddate), by row id. Rows missing
     * either date are left out.
     */
    public static Map<Long, DynamicObject> getRouteEntryData(Set<Long> processEntryIds) {
        return EcoUtils.getEntryDates("pdm_route", "processentry", "entryvaliddate", "entryinvaliddate",
                processEntryIds);
    }

    public static List<DynamicObject> getRouteEntryDataByOp(String processSeq, String operationNo, long routeId) {
        throw new UnsupportedOperationException("issue 7");
    }

    public static Map<String, Object> getEcnEntryNoEnd(Set<Long> processEntryIds, Long ecnId) {
        throw new UnsupportedOperationException("issue 7");
    }
}
