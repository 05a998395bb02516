/*
 * Audits pdm_eco change bills with ECNAuditOp alone and checks bill status, messages and the BOM
 * versions in bd_bomversion_new. audit reloads the data file on each call, so every test starts
 * from the same store. A bill that fails stays at status B and leaves no new version behind.
 */
package kd.mmc.pdm.opplugin.ecn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import host.TestHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class ECNAuditOpTest {

    private static OperationResult audit(Object... ids) {
        TestHost.load("j15-eco-audit.json");
        return TestHost.run("pdm_eco", "audit", ids, List.of(ECNAuditOp.class));
    }

    /** ECN-20 (control B) gets a new version after V1; ECN-30 (a changed row expired in 2001) is not audited. */
    @Test
    void rollForwardRowGetsNewVersionAndPastInvalidDateStops() {
        // Two bills in one run: the failure of bill 30 does not stop bill 20.
        OperationResult result = audit(20L, 30L);
        List<String> messages = TestHost.messages(result);
        assertEquals(1, messages.size());
        // The message names the bill, then product row 1 and component row 1.
        assertTrue(messages.get(0).startsWith("ECN-30：第1条产品分录，第1条组件分录，"), messages.get(0));
        assertEquals(List.of(20L), result.getSuccessPkIds());

        DynamicObject row = TestHost.stored("pdm_eco", 20L).getDynamicObjectCollection("pentry").get(0);
        DynamicObject version = row.getDynamicObject("pentrynewversion");
        // The new version follows V1 as V2, records the bill number and the row's material 3, and
        // gets an effect date.
        assertEquals("V2", version.getString("number"));
        assertEquals("ECN-20", version.getString("ecnbillno"));
        assertEquals(3L, version.getDynamicObject("material").getPkValue());
        assertNotNull(version.getDate("effectdate"));

        DynamicObject stopped = TestHost.stored("pdm_eco", 30L);
        assertEquals("B", stopped.getString("billstatus"));
        assertNull(stopped.getDynamicObjectCollection("pentry").get(0).getDynamicObject("pentrynewversion"));
        // Two versions remain: the one from the file and V2 of bill 20; bill 30 adds none.
        assertEquals(2, Store.all("bd_bomversion_new").size());
    }

    /** ECN-40: its expired row is mode E (not checked); its second product has no master, so row 1's version is deleted. */
    @Test
    void failedVersionDeletesTheBillsVersions() {
        OperationResult result = audit(40L);
        // The second product row has no master, so the version already made for row 1 is deleted
        // and only the file's version is left.
        assertEquals(List.of("ECN-40：产品编码为空，无法生成新版本。"), TestHost.messages(result));
        assertEquals("B", TestHost.stored("pdm_eco", 40L).getString("billstatus"));
        assertEquals(1, Store.all("bd_bomversion_new").size());
    }

    /** A product row without a BOM fails the check, so the bill is refused and not audited. */
    @Test
    void productRowWithoutBomIsRefused() {
        TestHost.load("j15-eco-audit.json");
        DynamicObject bill = TestHost.stored("pdm_eco", 20L);
        // Clearing pentrybom of product row 1 and saving the bill back makes the check fail before
        // any version is made.
        bill.getDynamicObjectCollection("pentry").get(0).set("pentrybom", null);
        Store.save(bill);
        OperationResult result = TestHost.run("pdm_eco", "audit", new Object[] {20L}, List.of(ECNAuditOp.class));
        assertEquals(1, TestHost.messages(result).size());
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("B", TestHost.stored("pdm_eco", 20L).getString("billstatus"));
        assertEquals(1, Store.all("bd_bomversion_new").size());
    }
}
