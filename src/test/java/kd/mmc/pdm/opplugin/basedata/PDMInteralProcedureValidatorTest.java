/*
 * Checks PDMInteralProcedureValidator, registered alone, on the procedure entity. It refuses
 * reserved numbers on save and submit but lets audit through. Save runs on the new records of the
 * data file; submit and audit run on stored record 1.
 */
package kd.mmc.pdm.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.TestHost;
import kd.bos.entity.operate.result.OperationResult;

class PDMInteralProcedureValidatorTest {
    private static final List<Class<?>> CLASSES = List.of(PDMInteralProcedureValidator.class);

    @Test
    void reservedNumbersAreRefusedOnSaveAndSubmitOnly() {
        TestHost.load("j01-procedure.json");
        OperationResult save = TestHost.run("pdm_interalprocedure", "save", TestHost.fresh("pdm_interalprocedure"), CLASSES);
        assertEquals(List.of("编码:110为预置编码,不允许手工录入。"), TestHost.messages(save));
        // The record refused for 110 is not saved; the others are, under ids 2 and 3.
        assertEquals(List.of(2L, 3L), save.getSuccessPkIds());

        // Stored record 1 carries 180, so submit fails on the same check.
        OperationResult submit = TestHost.run("pdm_interalprocedure", "submit", new Object[] {1L}, CLASSES);
        assertEquals(List.of("编码:180为预置编码,不允许手工录入。"), TestHost.messages(submit));
        // Audit of that record passes and sets status C, so the check holds for save and submit
        // only.
        OperationResult audit = TestHost.run("pdm_interalprocedure", "audit", new Object[] {1L}, CLASSES);
        assertEquals(List.of(1L), audit.getSuccessPkIds());
        assertEquals("C", TestHost.stored("pdm_interalprocedure", 1L).getString("status"));
    }
}
