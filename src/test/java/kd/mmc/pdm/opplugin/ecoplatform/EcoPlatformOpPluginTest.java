/*
 * Runs the ECO plan-program and requirement-filter operation plug-ins against data files. It
 * checks which records fail, that their messages name them in batch order, and which status or
 * enable value the passing records end with.
 */
package kd.mmc.pdm.opplugin.ecoplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.TestHost;
import kd.bos.entity.operate.result.OperationResult;

class EcoPlatformOpPluginTest {

    /**
     * Loads the resource first, then runs opKey on entity for the given ids with plugIn as the
     * only plug-in, so each test picks its own data file.
     */
    private static OperationResult run(String resource, String entity, String opKey, Class<?> plugIn, Object... ids) {
        TestHost.load(resource);
        return TestHost.run(entity, opKey, ids, List.of(plugIn));
    }

    /** Each message names the record (and org) given, in order. */
    private static void assertNamed(OperationResult result, String... fragments) {
        List<String> messages = TestHost.messages(result);
        assertEquals(fragments.length, messages.size());
        for (int i = 0; i < fragments.length; i++) {
            // A fragment like "P2/Plant A" splits into "P2" and "Plant A", and message i must hold
            // both. The size check above makes a missing or extra message fail too, and a failure
            // shows the message it checked.
            for (String fragment : fragments[i].split("/")) {
                assertTrue(messages.get(i).contains(fragment), messages.get(i));
            }
        }
    }

    @Test
    void planEnableAllowsOneAuditedEnabledPlanPerDemandOrg() {
        OperationResult result = run("j06-planprogram.json", "pdm_planprogram_eco", "enable", EcoPlanProgramOpPlugin.class, 2L, 3L, 4L);
        // P2 meets the stored P1 on Plant A; P3 meets P2, earlier in the batch, on Plant B.
        assertNamed(result, "P2/Plant A", "P3/Plant B");
        // Only record 4 passes, and the enable step writes "1" into its enable field.
        assertEquals(List.of(4L), result.getSuccessPkIds());
        assertEquals("1", TestHost.stored("pdm_planprogram_eco", 4L).getString("enable"));
    }

    @Test
    void planAuditChecksOnlyPlansAlreadyEnabled() {
        OperationResult result = run("j06-planprogram.json", "pdm_planprogram_eco", "audit", EcoPlanProgramOpPlugin.class, 5L, 6L);
        // Only P5 is reported, so record 6 is audited and its status becomes "C".
        assertNamed(result, "P5/Plant A");
        assertEquals("C", TestHost.stored("pdm_planprogram_eco", 6L).getString("status"));
    }

    @Test
    void filterAuditAllowsOneAuditedEnabledFilterPerObjectsAndDirection() {
        OperationResult result = run("j07-ecorequirefilter.json", "pdm_ecorequirefilter", "audit", EcoRequireFilterOpPlugin.class, 12L, 13L, 14L, 15L);
        // F2 meets the stored F1; F3 and F4 repeat each other; F5 differs from F1 in direction only.
        assertNamed(result, "F2", "F3", "F4");
        // Record 15 alone passes the audit and is stored with status "C".
        assertEquals("C", TestHost.stored("pdm_ecorequirefilter", 15L).getString("status"));
    }

    @Test
    void filterSubmitReportsAMalformedMatchFormulaInItsDescriptiveForm() {
        OperationResult result = run("j07-ecorequirefilter.json", "pdm_ecorequirefilter", "submit", EcoRequireFilterOpPlugin.class, 15L, 16L, 17L, 18L);
        // Each message holds the filter number, the formula as the plug-in renders it, a CRLF and
        // the parse error: an unmatched bracket for F6, a missing operand for F7 and a missing
        // operator for F8.
        assertNamed(result, "F6/(Material = Material\r\n括号不匹配。", "F7/Material =  or Qty > Qty\r\n缺少运算对象。",
            "F8/Material  Material\r\n缺少运算符。");
        // Record 15 has no error, so the submit step sets its status to "B".
        assertEquals("B", TestHost.stored("pdm_ecorequirefilter", 15L).getString("status"));
    }
}
