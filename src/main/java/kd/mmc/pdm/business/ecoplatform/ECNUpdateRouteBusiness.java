package kd.mmc.pdm.business.ecoplatform;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Applies the ECO routes of an audited route change bill to the routes.
 */
public class ECNUpdateRouteBusiness {

    private static final ECNUpdateRouteBusiness INSTANCE = new ECNUpdateRouteBusiness();

    private static final String ENTITY_ROUTE = "pdm_route";

    private static final String ENTITY_ECOROUTE = "pdm_ecoroute";

    /**
     * Header fields a new route takes from the route it copies, or from the ECO route for the
     * initial version.
     */
    private static final String[] ROUTE_FIELDS = {"number", "name", "createorg", "ismainprocess", "processtype",
            "materialgroup", "material", "auxproperty", "configcode", "wbs", "group", "routereplace"};

    /**
     * Fields a route process row takes from the row it copies or from the ECO route row.
     */
    private static final String[] ROW_FIELDS = {"parent", "operationno", "storagepoint", "entryvaliddate",
            "entryinvaliddate"};

    /**
     * Fields of a route, or of an ECO route, that the update reads and writes.
     */
    private static final String ROUTE_SIC = "id,number,name,createorg,ismainprocess,processtype,materialgroup,"
            + "material,auxproperty,configcode,wbs,group,routereplace,routeversion,status,enable,entryentity,"
            + "entryentity.processseq,processentry,processentry.id,processentry.parent,processentry.operationno,"
            + "processentry.storagepoint,processentry.entryvaliddate,processentry.entryinvaliddate";

    private ECNUpdateRouteBusiness() {
    }

    public static ECNUpdateRouteBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * Applies the ECO route of each product row to its route: version control A changes the route
     * (pentryroute) in place, B and C store a copy of it under the row's new route version, D
     * makes a new route from the ECO route. A row in mode A adds a process row valid from its act
     * time; E ends the process row it names (oldprocessentryid) one second before its act time; C
     * ends it at its act time, gives it the changed row's storage point and adds the changed row
     * from the act time; B rows are the before-image. The added rows' ids go into the ECO rows'
     * newprocessentryid.
     *
     * @return "" or the messages of the rows that could not be applied (a process row no longer in
     *         the route)
     * @throws KDBizException when an ECO route, a route or a new version is missing
     */
    public String execUpdate(DynamicObject ecn) {
        StringBuilder msg = new StringBuilder();
        DynamicObjectCollection pentrys = ecn.getDynamicObjectCollection("pentry");
        for (int k = 0; k < pentrys.size(); k++) {
            DynamicObject pentry = pentrys.get(k);
            DynamicObject ecoRoute = BusinessDataServiceHelper.loadSingle(pentry.getLong("ecorouteid"), ENTITY_ECOROUTE,
                    ROUTE_SIC + ",processentry.entrymode,processentry.oldprocessentryid,processentry.newprocessentryid,"
                            + "processentry.acttime");
            if (ecoRoute == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s条产品分录，工程变更工艺路线不存在。",
                        "ECNUpdateRouteBusiness_1", "mmc-pdm-opplugin", new Object[0]), k + 1));
            }
            // process rows of the target route by the id of the stored row they stand for
            Map<Long, DynamicObject> rowMap = new HashMap<Long, DynamicObject>(16);
            DynamicObject route = getTargetRoute(pentry, ecoRoute, rowMap, k + 1);
            // added route rows by the index of their ECO route row
            Map<Integer, DynamicObject> newRowMap = new HashMap<Integer, DynamicObject>(16);
            DynamicObjectCollection ecoRows = ecoRoute.getDynamicObjectCollection("processentry");
            for (int i = 0; i < ecoRows.size(); i++) {
                DynamicObject ecoRow = ecoRows.get(i);
                String mode = ecoRow.getString("entrymode");
                Date acttime = ecoRow.getDate("acttime");
                if ("C".equals(mode) || "E".equals(mode)) {
                    DynamicObject oldRow = rowMap.get(ecoRow.getLong("oldprocessentryid"));
                    if (oldRow == null) {
                        msg.append(String.format(ResManager.loadKDString("第%1$s条产品分录，第%2$s条工序信息分录，工艺路线中不存在原工序分录，未变更。",
                                "ECNUpdateRouteBusiness_2", "mmc-pdm-opplugin", new Object[0]), k + 1, i + 1));
                        continue;
                    }
                    if ("E".equals(mode)) {
                        oldRow.set("entryinvaliddate", PlatformUtils.addSecond(acttime, -1));
                        continue;
                    }
                    oldRow.set("storagepoint", ecoRow.get("storagepoint"));
                    oldRow.set("entryinvaliddate", acttime);
                }
                if ("A".equals(mode) || "C".equals(mode)) {
                    DynamicObject newRow = addProcessRow(route, ecoRow);
                    newRow.set("entryvaliddate", acttime);
                    newRowMap.put(i, newRow);
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {route});
            for (Map.Entry<Integer, DynamicObject> entry : newRowMap.entrySet()) {
                ecoRows.get(entry.getKey()).set("newprocessentryid", entry.getValue().getPkValue());
            }
            SaveServiceHelper.update(new DynamicObject[] {ecoRoute});
        }
        return msg.toString();
    }

    /**
     * The route the product row's change goes to, with its process rows put into rowMap by the id
     * of the stored row they stand for.
     */
    private DynamicObject getTargetRoute(DynamicObject pentry, DynamicObject ecoRoute, Map<Long, DynamicObject> rowMap,
            int seq) {
        String versionCtr = pentry.getString("entryversioncontrol");
        DynamicObject version = pentry.getDynamicObject("pentrynewrtversion");
        if ("D".equals(versionCtr)) {
            return newRoute(ecoRoute, version);
        }
        DynamicObject oldRoute = pentry.getDynamicObject("pentryroute");
        DynamicObject route = oldRoute == null ? null
                : BusinessDataServiceHelper.loadSingle(oldRoute.getPkValue(), ENTITY_ROUTE, ROUTE_SIC);
        if (route == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s条产品分录，工艺路线不存在。",
                    "ECNUpdateRouteBusiness_3", "mmc-pdm-opplugin", new Object[0]), seq));
        }
        if ("A".equals(versionCtr)) {
            for (DynamicObject row : route.getDynamicObjectCollection("processentry")) {
                rowMap.put(row.getLong("id"), row);
            }
            return route;
        }
        if (version == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s条产品分录，没有新版本，无法生成新版本的工艺路线。",
                    "ECNUpdateRouteBusiness_4", "mmc-pdm-opplugin", new Object[0]), seq));
        }
        DynamicObject newRoute = newRoute(route, version);
        for (DynamicObject row : route.getDynamicObjectCollection("processentry")) {
            rowMap.put(row.getLong("id"), addProcessRow(newRoute, row));
        }
        return newRoute;
    }

    /**
     * A new audited, enabled route of the given version, with the header and the sequences of the
     * source (a route or an ECO route) and no process rows.
     */
    private DynamicObject newRoute(DynamicObject source, DynamicObject version) {
        DynamicObject route = BusinessDataServiceHelper.newDynamicObject(ENTITY_ROUTE);
        copyFields(source, route, ROUTE_FIELDS);
        route.set("routeversion", version);
        route.set("status", "C");
        route.set("enable", "1");
        DynamicObjectCollection seqs = route.getDynamicObjectCollection("entryentity");
        for (DynamicObject seq : source.getDynamicObjectCollection("entryentity")) {
            seqs.addNew().set("processseq", seq.get("processseq"));
        }
        return route;
    }

    /**
     * Adds to the route a copy of the process row (of a route or an ECO route), and its sequence
     * when the route does not have it yet.
     */
    private DynamicObject addProcessRow(DynamicObject route, DynamicObject sourceRow) {
        String parent = sourceRow.getString("parent");
        DynamicObjectCollection seqs = route.getDynamicObjectCollection("entryentity");
        if (seqs.stream().noneMatch(seq -> Objects.equals(parent, seq.getString("processseq")))) {
            seqs.addNew().set("processseq", parent);
        }
        DynamicObject row = route.getDynamicObjectCollection("processentry").addNew();
        copyFields(sourceRow, row, ROW_FIELDS);
        return row;
    }

    private void copyFields(DynamicObject source, DynamicObject target, String[] fields) {
        for (String field : fields) {
            if (source.containsProperty(field)) {
                target.set(field, source.get(field));
            }
        }
    }
}
