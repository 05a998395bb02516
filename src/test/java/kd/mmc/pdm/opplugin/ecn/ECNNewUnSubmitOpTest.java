/*
 * Runs unsubmit on bill 50 once before each test, and each test only inspects what was stored: the
 * bill status, the status of ECO BOMs 60 and 70, and the dates on their component and co-product
 * rows. The result field carries the operation's outcome from setup to the test, so every test
 * depends on setup having run first.
 */
package kd.mmc.pdm.opplugin.ecn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.TestHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Unsubmit of a BOM change bill (pdm_bom_eco) with ECNNewUnSubmitOp. */
class ECNNewUnSubmitOpTest {

    /**
     * Set again before each test, since JUnit creates a new instance per test method.
     */
    private OperationResult result;

    @BeforeEach
    void unsubmit() {
        TestHost.load("j18-bomeco-unsubmit.json");
        result = TestHost.run("pdm_bom_eco", "unsubmit", new Object[] {50L}, List.of(ECNNewUnSubmitOp.class));
    }

    /**
     * Reads a row by position, not by id, so the expectations follow the stored row order of the
     * collection.
     */
    private static DynamicObject row(long ecoBomId, String entry, int index) {
        return TestHost.stored("pdm_ecobom", ecoBomId).getDynamicObjectCollection(entry).get(index);
    }

    @Test
    void movesActTimesBackAndResetsEcoBomStatus() {
        assertEquals(List.of(50L), result.getSuccessPkIds());
        assertEquals("A", TestHost.stored("pdm_bom_eco", 50L).getString("billstatus"));
        // The ECO BOM status goes back to A together with the bill's.
        assertEquals("A", TestHost.stored("pdm_ecobom", 60L).getString("status"));
        // The act time moves back but keeps its time of day (08:30), while the valid date lands on
        // midnight of the same day 2024-03-08.
        assertEquals("2024-03-08 08:30:00", row(60L, "entry", 0).getString("acttime"));
        assertEquals("2024-03-08 00:00:00", row(60L, "entry", 0).getString("entryvaliddate"));
    }

    @Test
    void movesOnlyTheDatesOfTheRowMode() {
        // expiring row: the invalid date moves, the valid date stays
        assertEquals("2020-01-01 00:00:00", row(60L, "entry", 1).getString("entryvaliddate"));
        assertEquals("2024-03-08 00:00:00", row(60L, "entry", 1).getString("entryinvaliddate"));
        // original row: only the act time moves
        assertEquals("2024-03-08 08:30:00", row(60L, "entry", 2).getString("acttime"));
        // The invalid date 2024-03-10 is two days after the moved act time's day, which shows it
        // was left as it was.
        assertEquals("2024-03-10 00:00:00", row(60L, "entry", 2).getString("entryinvaliddate"));
        // co-product rows likewise
        assertEquals("2024-03-08 08:30:00", row(60L, "copentry", 0).getString("copacttime"));
        assertEquals("2024-03-08 00:00:00", row(60L, "copentry", 0).getString("copentryvaliddate"));
        assertEquals("2020-01-01 00:00:00", row(60L, "copentry", 1).getString("copentryvaliddate"));
        assertEquals("2024-03-08 00:00:00", row(60L, "copentry", 1).getString("copentryinvaliddate"));
        // a change type with trandatetoday 0 moves nothing, but its ECO BOM is reset too
        assertEquals("2024-03-10 08:30:00", row(70L, "entry", 0).getString("acttime"));
        assertEquals("A", TestHost.stored("pdm_ecobom", 70L).getString("status"));
    }
}
