/*
 * Deletes change bills from the data file with ECNNewDeleteOp alone. It then checks which ECO
 * BOMs, ECO routes and BOM versions remain, compared by number in store order. delete reloads the
 * data and asserts that the bill itself is deleted.
 */
package kd.mmc.pdm.opplugin.ecn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import host.TestHost;

/** Delete of change bills (pdm_bom_eco) with ECNNewDeleteOp. */
class ECNNewDeleteOpTest {

    private static List<String> numbers(String entity) {
        return Store.all(entity).stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    private static void delete(long id) {
        TestHost.load("j20-bomeco-delete.json");
        assertEquals(List.of(id), TestHost.run("pdm_bom_eco", "delete", new Object[] {id},
            List.of(ECNNewDeleteOp.class)).getSuccessPkIds());
    }

    @Test
    void deletesEcoBomsAndOwnRollForwardVersions() {
        delete(50L);
        // The deleted bill is gone from the store, and of the ECO BOMs only EB-4 is left.
        assertEquals(null, TestHost.stored("pdm_bom_eco", 50L));
        assertEquals(List.of("EB-4"), numbers("pdm_ecobom"));
        // V2: its own roll-forward version; V3 carries another bill's number; V4 is not a roll-forward row
        assertEquals(List.of("V3", "V4", "R2"), numbers("bd_bomversion_new"));
    }

    @Test
    void routeBillLosesItsEcoRouteButKeepsItsVersions() {
        delete(56L);
        // Bill 56 removes its ECO route, while all four ECO BOMs and every version stay.
        assertEquals(List.of(), numbers("pdm_ecoroute"));
        assertEquals(4, numbers("pdm_ecobom").size());
        assertEquals(List.of("V2", "V3", "V4", "R2"), numbers("bd_bomversion_new"));
    }
}
