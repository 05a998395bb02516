/*
 * Runs the tool requirement card validators for assign, unassign and unaudit on one data file,
 * giving the selected entry rows as an "updateids" option. Each test checks messages, success ids
 * and the stored bill status.
 */
package kd.mmc.pdm.opplugin.workcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.TestHost;
import kd.bos.entity.operate.result.OperationResult;

class ToolRequireCardValTest {
    private static final Object[] ALL = {1L, 2L, 3L};

    private static OperationResult run(String opKey, Class<?> validator, Object[] ids, String... options) {
        TestHost.load("j03-toolrequirecard.json");
        return TestHost.run("pdm_toolrequirecard", opKey, ids, List.of(validator), options);
    }

    @Test
    void assignChecksBillStatusAndTheSelectedRows() {
        // Rows 11, 12 and 31 are selected. TRC-1 fails on a started second row and TRC-2 on not
        // being audited, so only card 3 passes.
        OperationResult result = run("assign", ToolRequireCardAssignedVal.class, ALL, "updateids=11@@12@@31");
        assertEquals(List.of("TRC-1：TRC-1：第2行工卡工具需求维护状态不为未开始，不允许分配。", "TRC-2：TRC-2:单据状态不是已审核，不允许分配。"),
            TestHost.messages(result));
        assertEquals(List.of(3L), result.getSuccessPkIds());
    }

    @Test
    void assignWithoutSelectedRowsChecksNothingAndABadIdStopsIt() {
        // Blanks are tolerated: "11@@ 13 @@@@" lets card 1 pass. "updateids= " selects no row, so
        // even the card refused for bill status above passes.
        assertEquals(List.of(1L), run("assign", ToolRequireCardAssignedVal.class, new Object[] {1L}, "updateids=11@@ 13 @@@@").getSuccessPkIds());
        assertEquals(List.of(1L, 2L, 3L), run("assign", ToolRequireCardAssignedVal.class, ALL, "updateids= ").getSuccessPkIds());
        // A non-numeric id ends the whole run with the parse exception's text as the result
        // message, not as a per-card error.
        assertEquals("For input string: \"x\"", run("assign", ToolRequireCardAssignedVal.class, ALL, "updateids=11@@x").getMessage());
    }

    @Test
    void unassignRefusesEachSelectedRowNotAssigned() {
        // TRC-3 is reported once for each of its selected rows that isn't assigned, while card 1
        // passes.
        OperationResult result = run("unassign", ToolRequireCardUnAssignedVal.class, new Object[] {1L, 3L}, "updateids=12@@31@@32");
        assertEquals(List.of("TRC-3：没有可以取消分配的数据，请重新选择。", "TRC-3：没有可以取消分配的数据，请重新选择。"), TestHost.messages(result));
        assertEquals(List.of(1L), result.getSuccessPkIds());
    }

    @Test
    void unauditRefusesABillWithAnyRowStarted() {
        // Without updateids every row is checked, and card 1 fails on its second row.
        OperationResult result = run("unaudit", ToolRequireCardUnAuditVal.class, ALL);
        assertEquals(List.of("TRC-1：TRC-1：第2行，工卡工具需求维护状态不为未开始，不允许反审核。"), TestHost.messages(result));
        // Card 1 keeps status "C" because it failed, while card 3 is unaudited to "A".
        assertEquals("C", TestHost.stored("pdm_toolrequirecard", 1L).getString("billstatus"));
        assertEquals("A", TestHost.stored("pdm_toolrequirecard", 3L).getString("billstatus"));
    }
}
