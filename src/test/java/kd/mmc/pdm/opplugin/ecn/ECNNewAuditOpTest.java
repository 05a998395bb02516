/*
 * Audits BOM change bills (pdm_bom_eco) from the data file, reloaded before each test.
 * ECNNewAuditOp applies the changes and ECNNewAuditValidator runs the checks alone. The op tests
 * read back the manufacturing BOMs (pdm_mftbom), the ECO BOMs (pdm_ecobom) and the stock changes.
 * They compare dates built by date against the stored ones. The validator tests read only the
 * messages and the ids that pass.
 */
package kd.mmc.pdm.opplugin.ecn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import host.TestHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Audit of submitted BOM change bills (data: j19-bomeco-audit.json).
 */
class ECNNewAuditOpTest {

    private static final String ECN = "pdm_bom_eco";

    @BeforeEach
    void load() {
        TestHost.load("j19-bomeco-audit.json");
    }

    private static OperationResult audit(Class<?> type, Object... ids) {
        return TestHost.run(ECN, "audit", ids, List.of(type));
    }

    private static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }

    /** The rows of the entry whose field names the material. */
    private static List<DynamicObject> rows(DynamicObject record, String entry, String field, long materialId) {
        // Keeps the entry's order, so index 0 and 1 are rows in stored order. Every row must name
        // the field, as getLong is called on it.
        return record.getDynamicObjectCollection(entry).stream()
                .filter(r -> r.getDynamicObject(field).getLong("id") == materialId).collect(Collectors.toList());
    }

    private static String billStatus(long id) {
        return TestHost.stored(ECN, id).getString("billstatus");
    }

    @Test
    void auditAppliesNewChangedAndExpiringRowsAndRefusesRepeat() throws Exception {
        // Bill 50 is audited; bill 60 repeats a component and stays submitted (B) with one message
        // naming M1.
        OperationResult result = audit(ECNNewAuditOp.class, 50L, 60L);

        assertEquals("C", billStatus(50));
        assertEquals("B", billStatus(60));
        List<String> messages = TestHost.messages(result);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("ECN-2") && messages.get(0).contains("“M1”"), messages.get(0));
        DynamicObject bom = TestHost.stored("pdm_mftbom", 20);
        // Four rows in all: the two M1 rows, M2 and the new M3.
        assertEquals(4, bom.getDynamicObjectCollection("entry").size());
        Date act = date("2030-01-01 08:00:00");
        // Old rows end one second before the act time of the change, 07:59:59 against 08:00:00.
        Date end = date("2030-01-01 07:59:59");
        // changed M1: old row ends, changed row (qty 5) from the act time; expired M2 ends; M3 new
        List<DynamicObject> m1 = rows(bom, "entry", "entrymaterialid", 11);
        assertEquals(end, m1.get(0).getDate("entryinvaliddate"));
        assertEquals(act, m1.get(1).getDate("entryvaliddate"));
        assertEquals(5L, m1.get(1).getLong("entryqty"));
        assertEquals(end, rows(bom, "entry", "entrymaterialid", 12).get(0).getDate("entryinvaliddate"));
        DynamicObject m3 = rows(bom, "entry", "entrymaterialid", 13).get(0);
        assertEquals(act, m3.getDate("entryvaliddate"));
        // The new M3 row starts at the act time and runs to 2099-12-31 00:00:00.
        assertEquals(date("2099-12-31 00:00:00"), m3.getDate("entryinvaliddate"));
        // one stock change for the open order MO-1, none for the closed one
        List<DynamicObject> changes = Store.all("pdm_stockchange");
        // Only one stock change is made, for order 70 under bill 50. Its rows keep the modes A, C
        // and E in that order.
        assertEquals(1, changes.size());
        assertEquals(70L, changes.get(0).getLong("mftorder"));
        assertEquals(50L, changes.get(0).getLong("ecn"));
        assertEquals(List.of("A", "C", "E"), changes.get(0).getDynamicObjectCollection("entry").stream()
                .map(r -> r.getString("entrymode")).collect(Collectors.toList()));
        // Every row of ECO BOM 30 ends with estimate status C.
        assertTrue(TestHost.stored("pdm_ecobom", 30).getDynamicObjectCollection("entry").stream()
                .allMatch(r -> "C".equals(r.getString("estimatestatus"))));
    }

    @Test
    void newVersionAndInitialVersionBomsWithCoProductRows() throws Exception {
        // Cut to whole seconds, so an audit time stored in seconds still lies at or after it;
        // after bounds it from above.
        Date before = new Date(System.currentTimeMillis() / 1000 * 1000);
        audit(ECNNewAuditOp.class, 80L, 110L);
        Date after = new Date();

        assertEquals("C", billStatus(80));
        assertEquals("C", billStatus(110));
        Date end = date("2030-01-01 07:59:59");
        // B: the row's BOM stays as it was; its copy under version V2 gets the change
        DynamicObject oldBom = TestHost.stored("pdm_mftbom", 20);
        // The co-product row of the original BOM keeps its open end date.
        assertEquals(date("2099-12-31 00:00:00"), oldBom.getDynamicObjectCollection("copentry").get(0).getDate("copentryinvaliddate"));
        DynamicObject newBom = Store.all("pdm_mftbom").stream()
                .filter(b -> b.getLong("version") == 90L).findFirst().get();
        assertEquals(end, rows(newBom, "entry", "entrymaterialid", 12).get(0).getDate("entryinvaliddate"));
        List<DynamicObject> m3 = rows(newBom, "copentry", "copentrymaterialid", 13);
        // Co-product M3 behaves like a component: its old row ends at 07:59:59 and the changed row
        // begins at 08:00:00.
        assertEquals(end, m3.get(0).getDate("copentryinvaliddate"));
        assertEquals(date("2030-01-01 08:00:00"), m3.get(1).getDate("copentryvaliddate"));
        DynamicObject m4 = rows(newBom, "copentry", "copentrymaterialid", 14).get(0);
        // an act time already past takes the audit time
        assertFalse(m4.getDate("copentryvaliddate").before(before) || m4.getDate("copentryvaliddate").after(after));
        List<DynamicObject> ecoCopRows = TestHost.stored("pdm_ecobom", 100).getDynamicObjectCollection("copentry");
        // ECO BOM 100 records in newcopentryid the ids of the co-product rows it made: row 1 for
        // M4, row 2 for the changed M3.
        assertEquals(m4.getLong("id"), ecoCopRows.get(0).getLong("newcopentryid"));
        assertEquals(m3.get(1).getLong("id"), ecoCopRows.get(1).getLong("newcopentryid"));
        // D: a BOM made from the initial-version ECO BOM, named by the row
        DynamicObject initBom = TestHost.stored(ECN, 110).getDynamicObjectCollection("pentry").get(0)
                .getDynamicObject("pentrybom");
        // The BOM named by bill 110's product row has version 91 and the components 11 and 12 in
        // that order, and its ECO BOM 120 ends at status C.
        assertEquals(91L, initBom.getLong("version"));
        assertEquals(Arrays.asList(11L, 12L), initBom.getDynamicObjectCollection("entry").stream()
                .map(r -> r.getLong("entrymaterialid")).collect(Collectors.toList()));
        assertEquals("C", TestHost.stored("pdm_ecobom", 120).getString("status"));
    }

    @Test
    void failingBillRollsBackWhileTheOtherStaysAudited() throws Exception {
        // Bills 50 and 130 run together. The summary counts one success and one failure, the
        // failure starting with ECN-5:.
        OperationResult result = audit(ECNNewAuditOp.class, 50L, 130L);

        assertTrue(result.getMessage().startsWith(String.format("变更已完成，成功%1$s条，失败%2$s条：%3$s", 1, 1, "ECN-5:")),
                result.getMessage());
        assertEquals("C", billStatus(50));
        assertEquals("B", billStatus(130));
        DynamicObject ecoRow = TestHost.stored("pdm_ecobom", 140).getDynamicObjectCollection("entry").get(0);
        // ECO BOM 140 of the failed bill keeps its act time and gets no estimate status.
        assertEquals(date("2024-01-01 00:00:00"), ecoRow.getDate("acttime"));
        assertNull(ecoRow.getString("estimatestatus"));
        DynamicObject bom = TestHost.stored("pdm_mftbom", 20);
        // BOM 20 has no M4 row and only bill 50's two M1 rows, so the failing bill leaves nothing
        // in it.
        assertTrue(rows(bom, "entry", "entrymaterialid", 14).isEmpty());
        assertEquals(2, rows(bom, "entry", "entrymaterialid", 11).size());
    }

    @Test
    void repeatedComponentsWarnUnderBAndAreRefusedUnderC() {
        // Validator alone. Bill 180 under B is warned but passes, 190 under C is refused, and 110
        // passes with no message.
        OperationResult result = audit(ECNNewAuditValidator.class, 180L, 190L, 110L);

        // ECN-7 (B): only its row 2 repeats a BOM row (same material and version, dates meet)
        List<String> messages = TestHost.messages(result);
        assertEquals(2, messages.size());
        // Row 2 of ECN-7 is named and row 1 is not, so only the row whose period meets a BOM row
        // is reported.
        assertTrue(messages.get(0).startsWith("ECN-7") && messages.get(0).contains("第2行")
                && !messages.get(0).contains("第1行的"), messages.get(0));
        // ECN-8 (C, initial version): its two M3 rows meet
        assertTrue(messages.get(1).startsWith("ECN-8") && messages.get(1).contains("“M3”"), messages.get(1));
        assertEquals(List.of(180L, 110L), result.getSuccessPkIds());
    }

    @Test
    void everyInitialVersionBillOfAnOrgWithoutBomAddRightIsRefused() {
        // Deleting bos_permorg record 5 leaves Org 1 without the BOM add right, so both
        // initial-version bills 110 and 190 are refused.
        Store.delete("bos_permorg", 5);
        OperationResult result = audit(ECNNewAuditValidator.class, 110L, 190L);

        List<String> messages = TestHost.messages(result);
        // Each refused bill gets its own message, in the order of the ids.
        assertEquals(List.of("ECN-4：您没有组织:“Org 1”的bom新增权限。", "ECN-8：您没有组织:“Org 1”的bom新增权限。"), messages);
        assertTrue(result.getSuccessPkIds().isEmpty());
    }
}
