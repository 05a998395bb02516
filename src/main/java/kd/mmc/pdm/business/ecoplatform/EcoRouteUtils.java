package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * ECO route (pdm_ecoroute) and route (pdm_route) helpers of the route change bill.
 */
public class EcoRouteUtils {

    /**
     * The ECO routes of an audited bill go in process (status "B", unless already audited) and
     * their rows in mode A, C or E take the current time as act time when it is missing or past,
     * so that no change takes effect before its audit. The ECO routes are stored.
     */
    public static void updateStatusAndActTime(Set<Long> ecoRouteIds, DynamicObject ecn) {
        DynamicObject[] ecoRoutes = BusinessDataServiceHelper.load("pdm_ecoroute",
                "id,status,processentry,processentry.entrymode,processentry.acttime",
                new QFilter[] {new QFilter("id", "in", ecoRouteIds)});
        Date now = new Date();
        for (DynamicObject ecoRoute : ecoRoutes) {
            if (!"C".equals(ecoRoute.getString("status"))) {
                ecoRoute.set("status", "B");
            }
            for (DynamicObject row : ecoRoute.getDynamicObjectCollection("processentry")) {
                String mode = row.getString("entrymode");
                Date acttime = row.getDate("acttime");
                if (("A".equals(mode) || "C".equals(mode) || "E".equals(mode))
                        && (acttime == null || acttime.before(now))) {
                    row.set("acttime", now);
                }
            }
        }
        SaveServiceHelper.update(ecoRoutes);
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
