package kd.mmc.pdm.opplugin.ecn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Json;
import host.Store;
import host.TestHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Submit of the BOM change bill ECN-1 (id 60): product row 61 rolls BOM-1 forward (version
 * control B); its ECO BOM 50 has the before (51) and changed (52) rows of BOM entry 31 and the
 * expiring row 53 of BOM entry 32 with reference number R1. ECN-0 (80, audited) holds ECO BOM 70
 * whose evaluated row 71 changes BOM entry 32 with reference number R0. Row 54 expires BOM
 * co-product row 33.
 */
public class ECNNewSubmitOpTest {

    @BeforeEach
    public void load() {
        TestHost.load("j17-bomeco-submit.json");
    }

    @Test
    public void submitStoresVersionAndShiftsActTimes() {
        OperationResult result = submit();

        assertTrue(result.isSuccess(), TestHost.messages(result) + result.getMessage());
        DynamicObject bill = TestHost.stored("pdm_bom_eco", 60);
        assertEquals("B", bill.getString("billstatus"));
        DynamicObject version = bill.getDynamicObjectCollection("pentry").get(0).getDynamicObject("pentrynewversion");
        assertEquals("V2", version.getString("number"));
        assertEquals("ECN-1", version.getString("ecnbillno"));
        assertEquals("2025-06-01 00:00:00", version.getString("effectdate"));
        DynamicObject ecoBom = TestHost.stored("pdm_ecobom", 50);
        assertEquals(version.getPkValue(), ecoBom.getDynamicObject("version").getPkValue());
        for (DynamicObject row : ecoBom.getDynamicObjectCollection("entry")) {
            // trandatetoday of the change type is 2
            assertEquals("2025-06-03 00:00:00", row.getString("acttime"));
            // the type does not let the user edit the reference key: the E row of R1 gets it
            assertEquals(row.getLong("id") == 53L, row.getBoolean("refkey"));
        }
        assertEquals("2025-06-03 00:00:00", row(ecoBom, "copentry", 54).getString("copacttime"));
    }

    @Test
    public void versionFillingAndCreation() {
        edit("bd_material", 10, m -> m.set("isenablematerialversion", false));
        assertMessage(submit(), "不允许进行顺延版本变更");
        assertEquals(1, Store.all("bd_bomversion_new").size());

        // refused by a later check: the version stored for the bill is taken by the next submit
        TestHost.load("j17-bomeco-submit.json");
        expireBomEntry32();
        assertMessage(submit(), "实施时间不能大于组件失效时间");
        assertEquals("A", TestHost.stored("pdm_bom_eco", 60).getString("billstatus"));
        DynamicObject stored = Store.all("bd_bomversion_new").get(1);
        assertEquals("ECN-1", stored.getString("ecnbillno"));
        edit("pdm_mftbom", 30, b -> row(b, "entry", 32).set("entryinvaliddate", Json.parseDate("2100-01-01")));
        assertTrue(submit().isSuccess());
        assertEquals(2, Store.all("bd_bomversion_new").size());
        assertEquals(stored.getPkValue(), TestHost.stored("pdm_bom_eco", 60).getDynamicObjectCollection("pentry")
            .get(0).getDynamicObject("pentrynewversion").getPkValue());
    }

    @Test
    public void actTimeWindowAgainstBomEntry() {
        // the ECO row still holds the old invalid date; the submit takes the BOM entry's
        expireBomEntry32();
        assertMessage(submit(), "第1条产品分录，第3条组件分录，实施时间不能大于组件失效时间。");
        assertEquals("2025-03-01 00:00:00",
            row(TestHost.stored("pdm_ecobom", 50), "entry", 53).getString("entryinvaliddate"));

        // with continuous break points the error is waived only for a row chained to another bill
        addParam("ECNOpeContinuesPoint");
        Store.delete("pdm_bom_eco", 80);
        assertMessage(submit(), "实施时间不能大于组件失效时间");
        TestHost.load("j17-bomeco-submit.json");
        expireBomEntry32();
        addParam("ECNOpeContinuesPoint");
        assertTrue(submit().isSuccess());
    }

    @Test
    public void referenceNumberRules() {
        // R0 is on an evaluated row of ECN-0
        edit("pdm_ecobom", 50, e -> row(e, "entry", 53).set("entryrefno", "R0"));
        assertMessage(submit(), "关联实施号“[R0]”已存在评估完成的数据");

        // R1 on a row of ECN-0, whose row has another change type
        TestHost.load("j17-bomeco-submit.json");
        edit("pdm_ecobom", 70, e -> {
            row(e, "entry", 71).set("entryrefno", "R1");
            row(e, "entry", 71).set("estimatestatus", "A");
            row(e, "entry", 71).set("entrybomentryid", 0L);
        });
        edit("pdm_bom_eco", 80, b -> b.getDynamicObjectCollection("pentry").get(0).set("ecotype", Store.load("pdm_ecotype", 41)));
        assertMessage(submit(), "关联实施号“R1”对应的变更类型不唯一");

        // an editable reference key may only be ticked on an expiring row
        TestHost.load("j17-bomeco-submit.json");
        edit("pdm_ecotype", 40, t -> t.set("refkeytype", "B"));
        edit("pdm_ecobom", 50, e -> {
            row(e, "entry", 52).set("entryrefno", "R1");
            row(e, "entry", 52).set("refkey", true);
        });
        assertMessage(submit(), "第1条产品分录，第2条组件分录，关联主键只允许存在于失效行上。");
    }

    @Test
    public void groupNumberRules() {
        // a group needs both a new and an expiring row, unless group numbers are disabled
        edit("pdm_ecobom", 50, e -> row(e, "entry", 53).set("entrygroupno", "G1"));
        assertMessage(submit(), "成组号“G1”没有同时存在新增与失效的组件数据");
        addParam("isdisablegroupno");
        assertTrue(submit().isSuccess());
        assertTrue(row(TestHost.stored("pdm_ecobom", 50), "entry", 53).getBoolean("groupkey"));
    }

    @Test
    public void otherBillChecks() {
        edit("pdm_bom_eco", 60, b -> b.getDynamicObjectCollection("pentry").get(0).set("entryversioncontrol", "A"));
        // ECN-0 also expires BOM entry 32
        edit("pdm_ecobom", 70, e -> row(e, "entry", 71).set("entrymode", "E"));
        assertMessage(submit(), "第1条产品分录，第3条组件分录,不允许同时存在多张失效的工程变更数据,其他工程变更单号为“ECN-0”。");

        // ECN-0 changes BOM entry 32 under the same reference number
        edit("pdm_ecobom", 70, e -> {
            row(e, "entry", 71).set("entrymode", "C");
            row(e, "entry", 71).set("entryrefno", "R1");
            row(e, "entry", 71).set("estimatestatus", "A");
        });
        assertMessage(submit(), "对应的连续断点变更单ECN-0存在相同的关联实施号");

        // ECN-0 has not finished evaluating its row on BOM entry 32
        edit("pdm_ecobom", 70, e -> row(e, "entry", 71).set("entryrefno", "R0"));
        assertMessage(submit(), "BOM分录“C-2”存在未评估完成的其它变更单“ECN-0”");

        // ECN-0 also expires BOM co-product row 33
        edit("pdm_ecobom", 70, e -> {
            DynamicObject copRow = e.getDynamicObjectCollection("copentry").addNew();
            copRow.set("copentrymode", "E");
            copRow.set("oldcopentryid", 33L);
        });
        assertMessage(submit(), "第1条产品分录，第1条联副产品分录,不允许同时存在多张失效的工程变更数据,其他工程变更单号为[ECN-0]。");
    }

    private static OperationResult submit() {
        return TestHost.run("pdm_bom_eco", "submit", new Object[] {60L}, List.of(ECNNewSubmitOp.class));
    }

    /** BOM entry 32 now ends before the act time 2025-06-01 of the expiring row. */
    private static void expireBomEntry32() {
        edit("pdm_mftbom", 30, b -> row(b, "entry", 32).set("entryinvaliddate", Json.parseDate("2025-03-01")));
    }

    private static void addParam(String key) {
        DynamicObject param = new DynamicObject(new DynamicObjectType("pdm_appparam"));
        param.set("key", key);
        param.set("value", true);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }

    private static void edit(String entity, long id, Consumer<DynamicObject> change) {
        DynamicObject record = Store.load(entity, id);
        change.accept(record);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    private static DynamicObject row(DynamicObject record, String entry, long id) {
        return record.getDynamicObjectCollection(entry).stream().filter(r -> r.getLong("id") == id).findFirst().get();
    }

    private static void assertMessage(OperationResult result, String fragment) {
        List<String> messages = TestHost.messages(result);
        assertFalse(result.isSuccess());
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("ECN-1：") && m.contains(fragment)), messages.toString());
    }
}
