/*
 * Tests the save of BOM change bills by picking new bills from the loaded data by bill number,
 * running them through ECNNewSaveOp on the test host, and then reading the result's messages, its
 * success ids and the stored records. Each test loads the data file first because the helpers only
 * select from what was loaded. The second test also deletes a permission record and saves a stored
 * bill, which changes the state that later saves in the same test see.
 */
package kd.mmc.pdm.opplugin.ecn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import host.TestHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

/** Save of BOM change bills (pdm_bom_eco) with ECNNewSaveOp, which adds ECNNewSaveValidator. */
class ECNNewSaveOpTest {

    /**
     * The single plugin class handed to every save run in this class.
     */
    private static final List<Class<?>> OP = List.of(ECNNewSaveOp.class);

    /**
     * The result follows the order of the fresh bills, not of the arguments; a bill number with no
     * matching bill is dropped silently, so a wrong number gives fewer bills rather than an error.
     */
    private static DynamicObject[] bills(String... billnos) {
        List<String> wanted = Arrays.asList(billnos);
        return Arrays.stream(TestHost.fresh("pdm_bom_eco")).filter(b -> wanted.contains(b.getString("billno")))
            .toArray(DynamicObject[]::new);
    }

    /**
     * Saves fresh bills only; the stored bill 50 further down is saved by id through TestHost.run
     * directly.
     */
    private static OperationResult save(String... billnos) {
        return TestHost.run("pdm_bom_eco", "save", bills(billnos), OP);
    }

    @Test
    void savesNewBillWithDefaultsAndRefusesBillOnBusyBom() {
        TestHost.load("j16-bomeco-save.json");
        // Both bills are saved in one batch. ECN-BUSY is refused because BOM-2 still has the
        // unaudited ECN-OLD, while ECN-NEW goes through, which gives one message and one success
        // id.
        OperationResult result = save("ECN-NEW", "ECN-BUSY");

        assertEquals(List.of("BOM编码BOM-2在组织“Org 1”下存在“未审核”状态的工程变更单“ECN-OLD”，请先处理。"),
            TestHost.messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
        // The single success id is cast to Long to read back the stored bill.
        DynamicObject bill = TestHost.stored("pdm_bom_eco", (Long) result.getSuccessPkIds().get(0));
        assertEquals("ECN-NEW", bill.getString("name"));
        assertEquals("A", bill.getString("changetype"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("pentry");
        // the org's enabled, audited BOM default; a type chosen on the row is kept
        assertEquals(11L, rows.get(0).getDynamicObject("ecotype").getLong("id"));
        // The first row also gets its ecobomdata link, which is 60 in this data.
        assertEquals(60L, rows.get(0).getLong("ecobomdata"));
        assertEquals(10L, rows.get(1).getDynamicObject("ecotype").getLong("id"));
    }

    @Test
    void eachCheckRefusesTheBillThatBreaksIt() {
        TestHost.load("j16-bomeco-save.json");
        // Five bills each break one check and are reported in batch order, each message starting
        // with its bill number. ECN-ROWS gets one message per failing row, while ECN-UNAUD's two
        // rows share one message, each row ending in CRLF.
        OperationResult result = save("ECN-EMPTY", "ECN-ORG3", "ECN-ROWS", "ECN-TWICE", "ECN-UNAUD");

        assertEquals(List.of("ECN-EMPTY：变更单号ECN-EMPTY的产品分录为空，不允许进行保存。",
            "ECN-ORG3：当前组织Org 3不允许创建BOM维护基础数据。",
            "ECN-ROWS：第1条产品分录，数据校验出错，产品编码不存在。",
            "ECN-ROWS：第2条产品分录，数据校验出错，BOM类型不存在。",
            "ECN-ROWS：第3条产品分录，数据校验出错，BOM编码不存在。",
            "ECN-TWICE：第1条产品分录、第2条产品分录“P1”产品编码相同，不能同时进行顺延版本变更。",
            "ECN-UNAUD：第1行产品分录的BOM编码BOM-3不处于已审核可用状态，请先进行处理。\r\n"
                + "第2行产品分录的BOM编码BOM-4不处于已审核可用状态，请先进行处理。\r\n"),
            TestHost.messages(result));
        assertTrue(result.getSuccessPkIds().isEmpty());

        // no org at all may create BOMs
        Store.delete("bos_permorg", 6L);
        // With the permission record gone, the message no longer names Org 3 but reports that no
        // org was found.
        assertEquals(List.of("ECN-ORG3：找不到有权创建BOM维护的业务组织，请检查功能权限或者控制规则是否配置正确。"),
            TestHost.messages(save("ECN-ORG3")));

        // a stored unaudited bill does not conflict with itself
        result = TestHost.run("pdm_bom_eco", "save", new Object[] {50L}, OP);
        // The ids are passed as an Object array, so the stored bill 50 is saved rather than a
        // fresh copy; an empty message list and 50 among the success ids are both required.
        assertEquals(List.of(), TestHost.messages(result));
        assertEquals(List.of(50L), result.getSuccessPkIds());
    }
}
