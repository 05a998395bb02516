/*
 * Tests the audit of route change bills with ECNRouteAuditOpPlugin: each audit loads the route
 * data file, runs on bill ids, and then reads back routes, ECO routes, process change records and
 * bill statuses. Route rows are matched by id, and rows added by the audit are found through the
 * newprocessentryid that the audit writes onto the ECO route row. The tests cover changes applied
 * in place to a route, a copied route under a new version, a route built from an ECO route, a bill
 * that rolls back inside a batch, and validator refusals that happen before anything is applied.
 */
package kd.mmc.pdm.opplugin.ecn.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import host.TestHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class ECNRouteAuditOpPluginTest {

    /**
     * The data file is reloaded on every call, so each audit starts from the file and not from an
     * earlier audit.
     */
    private static OperationResult audit(Object... ids) {
        TestHost.load("j24-route-audit.json");
        return TestHost.run("pdm_bom_eco", "audit", ids, List.of(ECNRouteAuditOpPlugin.class));
    }

    /** The process rows of a route by id. */
    private static Map<Long, DynamicObject> rows(DynamicObject route) {
        // Collectors.toMap throws on duplicate keys, so two rows with the same id fail here
        // instead of being counted once.
        return route.getDynamicObjectCollection("processentry").stream()
                .collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
    }

    /** The route row added for the ECO route row at the index. */
    private static DynamicObject added(Map<Long, DynamicObject> rows, long ecoRouteId, int index) {
        // The stored ECO route is read afresh on each call; an id that is not a key of the map,
        // such as a 0 left on an unmatched row, yields null.
        return rows.get(TestHost.stored("pdm_ecoroute", ecoRouteId).getDynamicObjectCollection("processentry")
                .get(index).getLong("newprocessentryid"));
    }

    private static DynamicObject routeOfVersion(long versionId) {
        // Takes the first route whose routeversion equals the id; if there is none, get throws and
        // the test fails.
        return Store.all("pdm_route").stream().filter(r -> r.getLong("routeversion") == versionId).findFirst().get();
    }

    @Test
    void auditAppliesAddChangeAndExpiryToRouteAndRecordsProcessChange() {
        // Bill 20 applies the add, change and expiry rows of ECO route 30 to route 10 in place.
        OperationResult result = audit(20L);

        assertEquals(List.of(20L), result.getSuccessPkIds());
        assertEquals("", result.getMessage());
        assertEquals("C", TestHost.stored("pdm_bom_eco", 20).getString("billstatus"));
        Map<Long, DynamicObject> rows = rows(TestHost.stored("pdm_route", 10));
        // The stored rows 12 to 14 remain, and the added row and the replacement row come on top
        // of them.
        assertEquals(5, rows.size());
        DynamicObject newRow = added(rows, 30, 0);
        assertEquals("40", newRow.getString("operationno"));
        assertEquals("2030-01-01 08:00:00", newRow.getString("entryvaliddate"));
        assertEquals("2099-12-31 00:00:00", newRow.getString("entryinvaliddate"));
        DynamicObject changed = added(rows, 30, 2);
        assertEquals("20", changed.getString("operationno"));
        assertEquals("2030-01-01 08:00:00", changed.getString("entryvaliddate"));
        // The replaced row 13 ends exactly at the act time 2030-01-01 08:00:00, where its
        // replacement starts, whereas the expired row 14 ends one second earlier at 07:59:59; the
        // untouched row 12 keeps 2099-12-31.
        assertEquals("2030-01-01 08:00:00", rows.get(13L).getString("entryinvaliddate"));
        assertFalse(rows.get(13L).getBoolean("storagepoint"));
        assertEquals("2030-01-01 07:59:59", rows.get(14L).getString("entryinvaliddate"));
        assertEquals("2099-12-31 00:00:00", rows.get(12L).getString("entryinvaliddate"));
        // Every row of ECO route 30 must end with estimatestatus C.
        assertTrue(TestHost.stored("pdm_ecoroute", 30).getDynamicObjectCollection("processentry").stream()
                .allMatch(r -> "C".equals(r.getString("estimatestatus"))));
        // one record for the open order, none for the closed one
        List<DynamicObject> changes = Store.all("pdm_processchange");
        assertEquals(1, changes.size());
        assertEquals(16L, changes.get(0).getLong("mftorder"));
        assertEquals(20L, changes.get(0).getLong("ecn"));
        // The entry modes, joined in row order, must read A, C, E: one row each for the add, the
        // change and the expiry.
        assertEquals("ACE", changes.get(0).getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("entrymode")).collect(Collectors.joining()));
    }

    @Test
    void newVersionCopiesRouteInitialVersionMakesOneAndMissingRowIsOnlyReported() {
        // Bill 40 carries both a B row, which copies route 10, and a D row, which builds a new
        // route.
        OperationResult result = audit(40L);

        assertEquals(List.of(40L), result.getSuccessPkIds());
        assertEquals("C", TestHost.stored("pdm_bom_eco", 40).getString("billstatus"));
        // B: the route stays, its copy under the new version takes the change
        assertEquals(3, rows(TestHost.stored("pdm_route", 10)).size());
        assertEquals("2099-12-31 00:00:00", rows(TestHost.stored("pdm_route", 10)).get(14L).getString("entryinvaliddate"));
        DynamicObject copy = routeOfVersion(6);
        assertEquals("R1", copy.getString("number"));
        Map<Long, DynamicObject> rows = rows(copy);
        // The copy holds four rows: its operation 30 ends at 07:59:59 and operation 50 is added
        // from ECO route 50.
        assertEquals(4, rows.size());
        assertEquals("2030-01-01 07:59:59", rows.values().stream().filter(r -> "30".equals(r.getString("operationno")))
                .findFirst().get().getString("entryinvaliddate"));
        assertEquals("50", added(rows, 50, 0).getString("operationno"));
        assertEquals(2, copy.getDynamicObjectCollection("entryentity").size());
        // the E row whose process row is not in the route is reported, the bill stays audited
        assertTrue(result.getMessage().contains("ECN2:"));
        // The unmatched third row of ECO route 50 keeps newprocessentryid 0.
        assertEquals(0L, TestHost.stored("pdm_ecoroute", 50).getDynamicObjectCollection("processentry").get(2)
                .getLong("newprocessentryid"));
        // D: a route made from the audited ECO route
        DynamicObject initial = routeOfVersion(7);
        assertEquals("New", initial.getString("name"));
        assertEquals("C", TestHost.stored("pdm_ecoroute", 60).getString("status"));
        DynamicObject row = added(rows(initial), 60, 0);
        assertEquals("10", row.getString("operationno"));
        // The new route's row starts at the act time 2030-01-01 08:00:00.
        assertEquals("2030-01-01 08:00:00", row.getString("entryvaliddate"));
    }

    @Test
    void failingBillRollsBackWhileOthersStayAudited() {
        // Bills 20 and 70 in one batch: 70 fails during the audit and is named in the message,
        // while 20 is neither named nor undone.
        OperationResult result = audit(20L, 70L);

        assertEquals(List.of(20L), result.getSuccessPkIds());
        assertTrue(result.getMessage().contains("ECN3:"));
        assertFalse(result.getMessage().contains("ECN1:"));
        assertEquals("C", TestHost.stored("pdm_bom_eco", 20).getString("billstatus"));
        // Route 10 still has the five rows that bill 20 gave it, so rolling back bill 70 undid
        // only that bill's own work.
        assertEquals(5, rows(TestHost.stored("pdm_route", 10)).size());
        assertEquals("B", TestHost.stored("pdm_bom_eco", 70).getString("billstatus"));
        // the past act time would have moved to the audit time had the bill not rolled back
        assertEquals("2020-01-01 08:00:00", TestHost.stored("pdm_ecoroute", 80).getDynamicObjectCollection("processentry")
                .get(0).getString("acttime"));
        assertEquals(2, Store.all("pdm_route").size());
    }

    @Test
    void validatorRefusesOnStoredRouteRowsAndPermissions() {
        TestHost.load("j24-route-audit.json");
        // the expiring row's act time must fall after the route row's valid date
        DynamicObject route = TestHost.stored("pdm_route", 10);
        // Setting row 14's valid date to its invalid date 2099-12-31 puts the start after the act
        // time, so the expiry is refused.
        rows(route).get(14L).set("entryvaliddate", rows(route).get(14L).getDate("entryinvaliddate"));
        Store.save(route);
        OperationResult result = TestHost.run("pdm_bom_eco", "audit", new Object[] {20L},
                List.of(ECNRouteAuditOpPlugin.class));
        // A refusal stops the bill before anything is applied: there are no success ids, there is
        // one message, and the status stays B.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals(1, TestHost.messages(result).size());
        assertEquals("B", TestHost.stored("pdm_bom_eco", 20).getString("billstatus"));

        // initial versions need the right to create routes in the bill's org, each bill of the batch
        TestHost.load("j24-route-audit.json");
        // Deleting permission-org record 3 removes the right to create routes in Org1, and
        // switching bill 70's row to D makes both bills need an initial route.
        Store.delete("bos_permorg", 3);
        DynamicObject other = TestHost.stored("pdm_bom_eco", 70);
        other.getDynamicObjectCollection("pentry").get(0).set("entryversioncontrol", "D");
        Store.save(other);
        result = TestHost.run("pdm_bom_eco", "audit", new Object[] {40L, 70L}, List.of(ECNRouteAuditOpPlugin.class));
        assertTrue(result.getSuccessPkIds().isEmpty());
        List<String> messages = TestHost.messages(result);
        // Both bills get a message in batch order, each using the full-width colon.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).startsWith("ECN2：") && messages.get(0).contains("Org1"));
        assertTrue(messages.get(1).startsWith("ECN3：") && messages.get(1).contains("Org1"));
    }
}
