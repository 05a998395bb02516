/*
 * Builds process-change records for the open production orders that route changes on selected
 * change-bill product rows affect. The selected rows' bills are loaded, and for each selected row
 * with a route, the open orders on that route are loaded along with the row's ECO route. Each
 * order gets a record whose rows copy the changed process rows. All records from every bill are
 * gathered in one list and saved in a single save operation. Only that operation's error text is
 * returned.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Process changes of the open orders hit by an audited route change.
 */
public class GetEcoEffectManuftechBusiness {

    /**
     * The class keeps no state, so one shared instance serves all callers.
     */
    private static final GetEcoEffectManuftechBusiness INSTANCE = new GetEcoEffectManuftechBusiness();

    private static final String ENTITY_PROCESSCHANGE = "pdm_processchange";

    private GetEcoEffectManuftechBusiness() {
    }

    public static GetEcoEffectManuftechBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * For each given product row (pdm_bom_eco.pentry.id) with a route, one process-change record
     * (pdm_processchange) per open production order (pdm_mftorder, closed false) on that route:
     * mftorder, ecn and one entryentity row per changed process row of the row's ECO route
     * (entrymode A, C or E, with its oldprocessentryid and newprocessentryid). The records are
     * stored through their save operation.
     *
     * @return "errormsg": the save errors, "" when none
     */
    public Map<String, Object> createManuftechChangeByPentryId(Set<Long> pentryIds) {
        List<DynamicObject> changes = new ArrayList<DynamicObject>(16);
        DynamicObject[] ecns = BusinessDataServiceHelper.load("pdm_bom_eco",
                "id,billno,pentry.id,pentry.pentryroute,pentry.ecorouteid",
                new QFilter[] {new QFilter("pentry.id", "in", pentryIds)});
        for (DynamicObject ecn : ecns) {
            for (DynamicObject pentry : ecn.getDynamicObjectCollection("pentry")) {
                DynamicObject route = pentry.getDynamicObject("pentryroute");
                // Rows of the loaded bills that are not in pentryIds are skipped, and so are rows
                // without a route, so no order is looked up for them.
                if (!pentryIds.contains(pentry.getLong("id")) || route == null) {
                    continue;
                }
                QFilter filter = new QFilter("route", "=", route.getPkValue());
                filter.and(new QFilter("closed", "=", Boolean.FALSE));
                DynamicObject[] orders = BusinessDataServiceHelper.load("pdm_mftorder", "id,billno",
                        new QFilter[] {filter});
                // When no order is open on the route, the ECO route is not loaded for that row.
                if (orders.length == 0) {
                    continue;
                }
                // The ECO route is loaded once per product row and read for each of its orders, so
                // every order's record gets its own copy of the same process rows.
                DynamicObject ecoRoute = BusinessDataServiceHelper.loadSingle(pentry.getLong("ecorouteid"),
                        "pdm_ecoroute", "id,processentry.entrymode,processentry.oldprocessentryid,processentry.newprocessentryid");
                for (DynamicObject order : orders) {
                    DynamicObject change = BusinessDataServiceHelper.newDynamicObject(ENTITY_PROCESSCHANGE);
                    change.set("mftorder", order);
                    change.set("ecn", ecn);
                    for (DynamicObject ecoRow : ecoRoute.getDynamicObjectCollection("processentry")) {
                        String mode = ecoRow.getString("entrymode");
                        // Rows in mode B are not copied, so a record whose ECO route has no A, C
                        // or E rows is still saved with an empty entryentity.
                        if ("A".equals(mode) || "C".equals(mode) || "E".equals(mode)) {
                            DynamicObject row = change.getDynamicObjectCollection("entryentity").addNew();
                            row.set("entrymode", mode);
                            row.set("oldprocessentryid", ecoRow.getLong("oldprocessentryid"));
                            row.set("newprocessentryid", ecoRow.getLong("newprocessentryid"));
                        }
                    }
                    changes.add(change);
                }
            }
        }
        String errormsg = "";
        // With nothing built, no save runs and errormsg stays "".
        if (!changes.isEmpty()) {
            errormsg = PlatformUtils.getErrorMsg(OperationServiceHelper.executeOperate("save", ENTITY_PROCESSCHANGE,
                    changes.toArray(new DynamicObject[0]), OperateOption.create()));
        }
        Map<String, Object> returnMap = new HashMap<String, Object>(2);
        returnMap.put("errormsg", errormsg);
        return returnMap;
    }
}
