package kd.mmc.pdm.business.ecoplatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * Stock changes of the open orders hit by an audited BOM change.
 *
 * Production orders: pdm_mftorder (billno, org, bom → pdm_mftbom, route → pdm_route, closed:
 * open when false). Stock-change records: pdm_stockchange, one per order and product row, with
 * mftorder (→ pdm_mftorder), ecn (→ pdm_bom_eco, the change bill) and the entry "entry", one row per
 * component row of the ECO BOM that changes the BOM (modes A, C, E): material (→ bd_material),
 * entrymode, acttime and ecoentryid (the ECO BOM row id).
 */
public class GetEcoEffectOrderBusiness {

    private static final GetEcoEffectOrderBusiness INSTANCE = new GetEcoEffectOrderBusiness();

    private GetEcoEffectOrderBusiness() {
    }

    public static GetEcoEffectOrderBusiness getInstance() {
        return INSTANCE;
    }

    /**
     * For the given product rows (pdm_bom_eco.pentry.id), stores a stock-change record for each
     * open order on the row's BOM that the row's ECO BOM changes components of. Returns
     * "errormsg": "" or the failures of the rows.
     */
    public Map<String, Object> createStockChangeByPentryId(Set<Long> pentryIds) {
        StringBuilder errors = new StringBuilder();
        DynamicObject[] ecns = BusinessDataServiceHelper.load("pdm_bom_eco", "id,billno,pentry,pentry.id,pentry.seq,"
                + "pentry.pentrybom,pentry.ecobomid", new QFilter[] {new QFilter("pentry.id", "in", pentryIds)});
        for (DynamicObject ecn : ecns) {
            for (DynamicObject pentry : ecn.getDynamicObjectCollection("pentry")) {
                DynamicObject bom = pentry.getDynamicObject("pentrybom");
                if (!pentryIds.contains(pentry.getLong("id")) || bom == null) {
                    continue;
                }
                try {
                    createStockChange(ecn, bom, pentry.getLong("ecobomid"));
                } catch (KDBizException e) {
                    errors.append(String.format(ResManager.loadKDString("变更单%1$s第%2$s行产品分录生成库存变更失败：%3$s",
                            "GetEcoEffectOrderBusiness_0", "mmc-pdm-opplugin", new Object[0]), ecn.getString("billno"),
                            pentry.getString("seq"), PlatformUtils.getSimpleExceptionString(e)));
                }
            }
        }
        Map<String, Object> returnMap = new HashMap<String, Object>(2);
        returnMap.put("errormsg", errors.toString());
        return returnMap;
    }

    private void createStockChange(DynamicObject ecn, DynamicObject bom, long ecoBomId) {
        DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(ecoBomId, "pdm_ecobom",
                "id,entry,entry.id,entry.entrymode,entry.entrymaterialid,entry.acttime");
        List<DynamicObject> changedRows = new ArrayList<DynamicObject>(16);
        for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
            String mode = row.getString("entrymode");
            if ("A".equals(mode) || "C".equals(mode) || "E".equals(mode)) {
                changedRows.add(row);
            }
        }
        if (changedRows.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("bom", "=", bom.getPkValue());
        filter.and(new QFilter("closed", "=", Boolean.FALSE));
        DynamicObject[] orders = BusinessDataServiceHelper.load("pdm_mftorder", "id", new QFilter[] {filter});
        List<DynamicObject> stockChanges = new ArrayList<DynamicObject>(16);
        for (DynamicObject order : orders) {
            DynamicObject stockChange = BusinessDataServiceHelper.newDynamicObject("pdm_stockchange");
            stockChange.set("mftorder", order);
            stockChange.set("ecn", ecn);
            DynamicObjectCollection entry = stockChange.getDynamicObjectCollection("entry");
            for (DynamicObject row : changedRows) {
                DynamicObject changeRow = entry.addNew();
                changeRow.set("material", row.getDynamicObject("entrymaterialid"));
                changeRow.set("entrymode", row.getString("entrymode"));
                changeRow.set("acttime", row.getDate("acttime"));
                changeRow.set("ecoentryid", row.getLong("id"));
            }
            stockChanges.add(stockChange);
        }
        SaveServiceHelper.save(stockChanges.toArray(new DynamicObject[0]));
    }
}
