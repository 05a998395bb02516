package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
            EcoUtils.setActTime(ecoRoute.getDynamicObjectCollection("processentry"), "entrymode", "acttime", now);
        }
        SaveServiceHelper.update(ecoRoutes);
    }

    /**
     * The process rows of the route (pdm_route.processentry) as flat rows that the caller may
     * change: id and entryid both hold the row id, with storagepoint, entryvaliddate and
     * entryinvaliddate. Empty for route 0.
     */
    public static List<DynamicObject> getRouteEntryInstorePoint(long routeId) {
        return QueryServiceHelper.query("pdm_route", "processentry.id id, processentry.id entryid, "
                + "processentry.storagepoint storagepoint, processentry.entryvaliddate entryvaliddate, "
                + "processentry.entryinvaliddate entryinvaliddate", new QFilter[] {new QFilter("id", "=", routeId)});
    }

    /**
     * The number of another submitted or audited bill whose ECO route has a row in the given mode
     * on one of the process rows (oldprocessentryid); "" when there is none.
     */
    public static String getAduitEcnBill(Set<Long> processEntryIds, Long ecnId, String entrymode) {
        Map<String, Object> ecnRow = getOtherEcnRow(processEntryIds, ecnId,
                new QFilter("processentry.entrymode", "=", entrymode), EcoUtils.AUDIT_BILL_STATUS);
        return ecnRow.isEmpty() ? "" : (String) ecnRow.get("ecobillno");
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

    /**
     * The process rows of the route with the sequence (parent) and operation number, as flat rows
     * with entryid, entryvaliddate and entryinvaliddate. Empty for route 0.
     */
    public static List<DynamicObject> getRouteEntryDataByOp(String processSeq, String operationNo, long routeId) {
        QFilter filter = new QFilter("id", "=", routeId);
        filter.and(new QFilter("processentry.parent", "=", processSeq));
        filter.and(new QFilter("processentry.operationno", "=", operationNo));
        return QueryServiceHelper.query("pdm_route", "processentry.id entryid, processentry.entryvaliddate entryvaliddate, "
                + "processentry.entryinvaliddate entryinvaliddate", new QFilter[] {filter});
    }

    /**
     * Another bill (any status) whose ECO route has a row not yet evaluated (estimatestatus not
     * "C") on one of the process rows: ecobillno its number, entrydesc the row's operation number.
     * Empty when there is none.
     */
    public static Map<String, Object> getEcnEntryNoEnd(Set<Long> processEntryIds, Long ecnId) {
        return getOtherEcnRow(processEntryIds, ecnId, new QFilter("processentry.estimatestatus", "!=", "C"), null);
    }

    /**
     * The first ECO route row that refers to one of the process rows (oldprocessentryid) and meets
     * rowFilter, held by a bill other than ecnId whose status is one of billStatus (any when
     * null): ecobillno the bill number, entrydesc the row's operation number. Empty when none.
     */
    private static Map<String, Object> getOtherEcnRow(Set<Long> processEntryIds, Long ecnId, QFilter rowFilter,
            Set<String> billStatus) {
        Map<String, Object> ecnRow = new HashMap<String, Object>(2);
        QFilter filter = new QFilter("processentry.oldprocessentryid", "in", processEntryIds);
        filter.and(rowFilter);
        // ECO route id -> operation number of its first such row
        Map<Long, String> opNoMap = new HashMap<Long, String>(16);
        for (DynamicObject row : QueryServiceHelper.query("pdm_ecoroute", "id, processentry.operationno operationno",
                new QFilter[] {filter})) {
            opNoMap.putIfAbsent(row.getLong("id"), row.getString("operationno"));
        }
        Map<Long, String> billNoMap = EcoUtils.getOtherEcnBillNoMap("ecorouteid", opNoMap.keySet(), ecnId, billStatus);
        if (!billNoMap.isEmpty()) {
            Map.Entry<Long, String> first = billNoMap.entrySet().iterator().next();
            ecnRow.put("ecobillno", first.getValue());
            ecnRow.put("entrydesc", opNoMap.get(first.getKey()));
        }
        return ecnRow;
    }
}
