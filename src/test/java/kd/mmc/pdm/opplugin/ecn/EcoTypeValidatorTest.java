/*
 * Saves ECO types through EcoTypeValidator, both stored ones by id and fresh ones from the data
 * file, and checks which of them are refused.
 */
package kd.mmc.pdm.opplugin.ecn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.TestHost;
import kd.bos.entity.operate.result.OperationResult;

class EcoTypeValidatorTest {
    private static final List<Class<?>> CLASSES = List.of(EcoTypeValidator.class);

    @Test
    void aTypeUsedByAnUnauditedChangeBillCannotBeSaved() {
        TestHost.load("j13-ecotype.json");
        // Type 1 is refused while type 2 saves in the same batch, so each record is refused on its
        // own.
        OperationResult stored = TestHost.run("pdm_ecotype", "save", new Object[] {1L, 2L}, CLASSES);
        assertEquals(List.of("ET-1：被未审核的工程变更单引用，不允许修改。"), TestHost.messages(stored));
        assertEquals(List.of(2L), stored.getSuccessPkIds());
        // The fresh type goes through with no message.
        OperationResult fresh = TestHost.run("pdm_ecotype", "save", TestHost.fresh("pdm_ecotype"), CLASSES);
        assertEquals(1, fresh.getSuccessPkIds().size());
        assertEquals(0, TestHost.messages(fresh).size());
    }
}
