/*
 * Deletes three product configure lists through the delete plug-in. The one whose configuration
 * code is referenced elsewhere stays stored with one error, and the other two are removed.
 */
package kd.mmc.pdm.opplugin.prdsel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.TestHost;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

class ProductConfigureDeleteOpTest {
    private static final String LIST = "pdm_productconfigure";

    @Test
    void aCodeReferencedOutsideTheListsBlocksTheDelete() {
        TestHost.load("j12-productconfigure.json");
        OperationResult result = TestHost.run(LIST, "delete", new Object[] {11L, 13L, 14L}, List.of(ProductConfigureDeleteOp.class));
        assertEquals(List.of("产品配置清单“PC-3”的配置号“CC-2”已被其他单据引用，不允许删除。"), TestHost.messages(result));
        // The error's pk is 2 while the kept list's id is 13, so the error points at a record
        // other than the list being deleted.
        assertEquals(2L, ((OperateErrorInfo) result.getAllErrorOrValidateInfo().get(0)).getPkValue());
        assertEquals(List.of(11L, 14L), result.getSuccessPkIds());
        // Lists 11 and 14 are gone from the store because the delete step removed them.
        assertNull(TestHost.stored(LIST, 11L));
        assertNull(TestHost.stored(LIST, 14L));
        assertNotNull(TestHost.stored(LIST, 13L));
    }
}
