/*
 * Tests route change bills through their save, submit and unsubmit plugins. Each test loads the
 * save or submit data file and picks bills either as fresh records by bill number or as stored
 * records by id. Messages are grouped by error title, which is the bill number, and compared by
 * substring in order, so both the set of refused bills and each bill's message order are checked.
 * One helper reads the status from billstatus on bills and from status on ECO routes. Unsubmit
 * runs after a submit in the same test, so the state it reverses comes from the submit plugin and
 * not from the data file.
 */
package kd.mmc.pdm.opplugin.ecn.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.TestHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Route change bills (changetype "B"): save, submit, unsubmit and the route rules of the submit.
 */
class ECNRouteOpPluginTest {

    private static final String SAVE_DATA = "j21-route-save.json";

    private static final String SUBMIT_DATA = "j22-route-submit.json";

    /**
     * Only the submit plugin runs for submits; save and unsubmit pass their own plugin lists
     * inline.
     */
    private static final List<Class<?>> SUBMIT = List.of(ECNRouteSubmitOpPlugin.class);

    /** The file's new bills with these numbers. */
    private static DynamicObject[] bills(String... billnos) {
        // As in the save test, the order follows the file and unknown numbers are dropped
        // silently.
        List<String> wanted = Arrays.asList(billnos);
        return Arrays.stream(TestHost.fresh("pdm_bom_eco")).filter(b -> wanted.contains(b.getString("billno")))
                .toArray(DynamicObject[]::new);
    }

    private static OperationResult submit(String... billnos) {
        // Submits fresh bills, whereas other tests submit the stored bill 40 by id.
        return TestHost.run("pdm_bom_eco", "submit", bills(billnos), SUBMIT);
    }

    /** The messages by bill number, in order; each must hold its fragment. */
    private static void assertMessages(OperationResult result, Map<String, List<String>> fragments) {
        // LinkedHashMap keeps titles in first-seen order, but comparing key sets ignores order, so
        // across bills only which bills were reported is checked.
        Map<String, List<String>> messages = new LinkedHashMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // The cast assumes every info is an OperateErrorInfo; any other type throws
            // ClassCastException and fails the test.
            messages.computeIfAbsent(((OperateErrorInfo) info).getTitle(), k -> new ArrayList<>()).add(info.getMessage());
        }
        assertEquals(fragments.keySet(), messages.keySet(), messages.toString());
        fragments.forEach((billno, expected) -> {
            List<String> actual = messages.get(billno);
            // The size is checked first, so an extra message for a bill fails even when every
            // fragment matches.
            assertEquals(expected.size(), actual.size(), actual.toString());
            for (int i = 0; i < expected.size(); i++) {
                assertTrue(actual.get(i).contains(expected.get(i)), actual.get(i) + " / " + expected.get(i));
            }
        });
    }

    private static String status(String entity, long id) {
        DynamicObject stored = TestHost.stored(entity, id);
        // containsProperty picks the field: billstatus on pdm_bom_eco, and status on records
        // without it, such as pdm_ecoroute.
        return stored.getString(stored.containsProperty("billstatus") ? "billstatus" : "status");
    }

    @Test
    void saveNamesTheBillAndSetsTheRouteDefaultChangeType() {
        TestHost.load(SAVE_DATA);
        OperationResult result = TestHost.run("pdm_bom_eco", "save", bills("ECN-1"), List.of(ECNRouteSaveOpPlugin.class));
        assertEquals(List.of(), TestHost.messages(result));
        DynamicObject bill = TestHost.stored("pdm_bom_eco", (Long) result.getSuccessPkIds().get(0));
        assertEquals("ECN-1", bill.getString("name"));
        DynamicObject pentry = bill.getDynamicObjectCollection("pentry").get(0);
        // The row gets ECO type 5 as the route default and its link 30 to the ECO route data.
        assertEquals(5L, pentry.getDynamicObject("ecotype").getPkValue());
        assertEquals(30L, pentry.getLong("ecoroutedata"));
    }

    @Test
    void eachSaveCheckRefusesItsBill() {
        TestHost.load(SAVE_DATA);
        // Eight bills in one batch, each breaking one check; ECN-ECOROUTE gets seven messages, one
        // per product row from 1 to 7.
        OperationResult result = TestHost.run("pdm_bom_eco", "save", bills("ECN-EMPTY", "ECN-ORG", "ECN-NOROUTE",
                "ECN-OPEN", "ECN-NONAME", "ECN-ECOROUTE", "ECN-UNAUDITED", "ECN-TWICE"), List.of(ECNRouteSaveOpPlugin.class));
        Map<String, List<String>> fragments = new LinkedHashMap<>();
        fragments.put("ECN-EMPTY", List.of("产品分录为空"));
        fragments.put("ECN-ORG", List.of("当前组织Org2不允许创建工艺路线"));
        fragments.put("ECN-NOROUTE", List.of("第1条产品分录，数据校验出错，工艺路线编码不存在"));
        fragments.put("ECN-OPEN", List.of("工艺路线编码R2在组织“Org1”下存在“未审核”状态的工程变更单ECN-0"));
        fragments.put("ECN-NONAME", List.of("产品编码M1没有录入工艺路线名称"));
        fragments.put("ECN-ECOROUTE", List.of("第1行产品分录的不存在工程变更工艺路线", "第2行产品分录对应的工程变更工艺路线数据没有录入工序序列",
                "第3行产品分录对应的工程变更工艺路线数据没有录入待变更的工序信息", "第4行产品分录对应的工程变更工艺路线数据中，工序信息没有录入工序号",
                "第5行产品分录对应的工程变更工艺路线数据中，工序信息的工序序列“2”不存在", "第6行产品分录对应的工程变更工艺路线数据中，不允许工序序列“1”、工序号“10”重复",
                "第7行产品分录对应的工程变更工艺路线数据中，工序信息的工序序列“1”、工序号“10”的实施时间为空"));
        fragments.put("ECN-UNAUDITED", List.of("工艺路线编码R3不处于已审核可用状态"));
        fragments.put("ECN-TWICE", List.of("第1条产品分录、第2条产品分录“M1”产品编码相同"));
        assertMessages(result, fragments);
        // No success ids, so all eight bills are refused.
        assertEquals(List.of(), result.getSuccessPkIds());
    }

    /** ECN-1's ECO route adds operation 30 and expires operation 20 of route R1. */
    @Test
    void submitPutsTheBillAndItsEcoRouteInB() {
        TestHost.load(SUBMIT_DATA);
        OperationResult result = TestHost.run("pdm_bom_eco", "submit", new Object[] {40L}, SUBMIT);
        assertEquals(List.of(), TestHost.messages(result));
        assertEquals(List.of(40L), result.getSuccessPkIds());
        assertEquals("B", status("pdm_bom_eco", 40L));
        // The link to ECO route 30 survives the submit, and that ECO route moves to B with the
        // bill.
        assertEquals(30L, TestHost.stored("pdm_bom_eco", 40L).getDynamicObjectCollection("pentry").get(0).getLong("ecoroutedata"));
        assertEquals("B", status("pdm_ecoroute", 30L));
    }

    /**
     * An initial-version row of an org with route versions on gets a new route version, which its
     * ECO route takes with the route name and a temporary number.
     */
    @Test
    void submitOfAnInitialRouteMakesItsVersion() {
        TestHost.load(SUBMIT_DATA);
        OperationResult result = submit("ECN-NEW");
        assertEquals(List.of(), TestHost.messages(result));
        DynamicObject pentry = TestHost.stored("pdm_bom_eco", (Long) result.getSuccessPkIds().get(0))
                .getDynamicObjectCollection("pentry").get(0);
        DynamicObject version = TestHost.stored("bd_bomversion_new", (Long) pentry.getDynamicObject("pentrynewrtversion").getPkValue());
        // The version is expected to have number V1, type B, material 11 and the bill number
        // ECN-NEW.
        assertEquals(List.of("V1", "B", 11L, "ECN-NEW"), List.of(version.getString("number"), version.getString("type"),
                version.getDynamicObject("material").getPkValue(), version.getString("ecnbillno")));
        DynamicObject ecoRoute = TestHost.stored("pdm_ecoroute", 95L);
        // ECO route 95 gets the route name, the number temp_ followed by its own id 95, the new
        // version and status B.
        assertEquals(List.of("New route", "temp_95", version.getPkValue(), "B"), List.of(ecoRoute.getString("name"),
                ecoRoute.getString("number"), ecoRoute.getDynamicObject("routeversion").getPkValue(), ecoRoute.getString("status")));
    }

    @Test
    void unsubmitPutsTheEcoRouteBackInA() {
        TestHost.load(SUBMIT_DATA);
        // The submit must succeed first, so the unsubmit acts on a bill in B.
        assertEquals(List.of(40L), TestHost.run("pdm_bom_eco", "submit", new Object[] {40L}, SUBMIT).getSuccessPkIds());
        OperationResult result = TestHost.run("pdm_bom_eco", "unsubmit", new Object[] {40L},
                List.of(ECNRouteUnSubmitOpPlugin.class));
        assertEquals(List.of(40L), result.getSuccessPkIds());
        assertEquals("A", status("pdm_bom_eco", 40L));
        // Both the bill and its ECO route return to A.
        assertEquals("A", status("pdm_ecoroute", 30L));
    }

    /**
     * Row 1 overlaps stored operation 10, row 5 the new row 4 of the same operation; the changed
     * row 3 does not clash with the row 52 it replaces.
     */
    @Test
    void overlappingProcessDatesRefuseTheBill() {
        TestHost.load(SUBMIT_DATA);
        OperationResult result = submit("ECN-OVERLAP");
        // Only ECN-OVERLAP is reported, with messages for rows 1 and 5 and none for row 3.
        assertMessages(result, Map.of("ECN-OVERLAP", List.of(
                "第1条产品分录，第1条工序信息分录，在工艺路线中已经存在相同工序序列“1”、工序号“10”",
                "第1条产品分录，第5条工序信息分录，存在新增或修改相同工序序列“1”、工序号“40”")));
        assertEquals(List.of(), result.getSuccessPkIds());
        // ECO route 53 stays in A because the bill was refused.
        assertEquals("A", status("pdm_ecoroute", 53L));
    }

    /**
     * A new storage point overlaps the stored one of R6, unless the bill expires that one at the
     * same act time; two new storage points may not overlap either.
     */
    @Test
    void overlappingStoragePoints() {
        TestHost.load(SUBMIT_DATA);
        // Each bill is submitted on its own, so every run has a single title to compare.
        assertMessages(submit("ECN-POINT"), Map.of("ECN-POINT",
                List.of("第1条工序信息分录，工序序列“1”、工序号“30”在生失效时间内存在有交集的入库点数据")));
        assertMessages(submit("ECN-ENDPOINT"), Map.of("ECN-ENDPOINT",
                List.of("第3条工序信息分录，工序序列“1”、工序号“40”、生失效时间内存在有交集的入库点数据")));
    }

    /**
     * ER8 takes the key and version of the stored route R9; ER10 those of ER9 earlier in the
     * batch. Only ECN-H2 is submitted.
     */
    @Test
    void routeHeadKeyAndVersionMustBeNew() {
        TestHost.load(SUBMIT_DATA);
        // Three bills in one batch: H1 clashes with the stored route and H3 with a route earlier
        // in the same batch, so the batch order decides which of them is refused.
        OperationResult result = submit("ECN-H1", "ECN-H2", "ECN-H3");
        Map<String, List<String>> fragments = new LinkedHashMap<>();
        fragments.put("ECN-H1", List.of("第1条产品分录，工艺路线R9已存在相同的主键及版本"));
        fragments.put("ECN-H3", List.of("第1条产品分录，与本次提交的工程变更工艺路线ER9的主键及版本重复"));
        assertMessages(result, fragments);
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("B", status("pdm_bom_eco", (Long) result.getSuccessPkIds().get(0)));
        // ECO route 86 is expected in B as the one moved by the single successful bill.
        assertEquals("B", status("pdm_ecoroute", 86L));
    }

    /**
     * The audited ECN-9 already expires operation 10 of R7 and has an unevaluated change of
     * operation 20.
     */
    @Test
    void processRowsHeldByAnotherBill() {
        TestHost.load(SUBMIT_DATA);
        // Both conflicts are reported on ECN-OTHER in this order, the expiry first and the
        // unevaluated change second.
        assertMessages(submit("ECN-OTHER"), Map.of("ECN-OTHER", List.of(
                "第1条工序信息分录,不允许同时存在多张失效的工程变更数据,其他工程变更单号为“ECN-9”",
                "工序号“20”存在未评估完毕的其它变更单“ECN-9”")));
    }
}
