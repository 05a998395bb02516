/*
 * Tests ECNSubmitValidator on submits of pdm_eco bills; each test loads a data file and submits
 * bills by id. Messages are matched in order by substring, so the validator's order per bill and
 * per row matters. A refused bill keeps status A, while an accepted one moves to B.
 */
package kd.mmc.pdm.opplugin.ecn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import host.TestHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class ECNSubmitValidatorTest {

    private static final List<Class<?>> CLASSES = List.of(ECNSubmitValidator.class);

    /**
     * The file is loaded before each run so every call starts from its data; the rerun in the
     * first test calls TestHost.run directly to keep the edit it has just saved.
     */
    private static OperationResult submit(String resource, Object... ids) {
        TestHost.load(resource);
        return TestHost.run("pdm_eco", "submit", ids, CLASSES);
    }

    /** The messages, in order, each holding its fragment. */
    private static void assertMessages(OperationResult result, String... fragments) {
        List<String> messages = TestHost.messages(result);
        // The count is checked first, so an extra or missing message fails even when every
        // fragment matches; passing no fragments asserts that there are no messages.
        assertEquals(fragments.length, messages.size(), messages.toString());
        for (int i = 0; i < fragments.length; i++) {
            assertTrue(messages.get(i).contains(fragments[i]), messages.get(i) + " / " + fragments[i]);
        }
    }

    @Test
    void twoRollForwardRowsOfOneProductUntilOneIsRemoved() {
        OperationResult result = submit("j14-eco-submit.json", 10L);
        assertMessages(result, "ECN-10：第1条产品分录、第2条产品分录“P1”产品编码相同");
        assertEquals("A", TestHost.stored("pdm_eco", 10L).getString("billstatus"));

        DynamicObject bill = TestHost.stored("pdm_eco", 10L);
        // Removing the second product row leaves one roll-forward row for P1, so the
        // duplicate-product check has nothing to report and the rerun goes to B.
        bill.getDynamicObjectCollection("pentry").remove(1);
        Store.save(bill);
        result = TestHost.run("pdm_eco", "submit", new Object[] {10L}, CLASSES);
        assertMessages(result);
        assertEquals("B", TestHost.stored("pdm_eco", 10L).getString("billstatus"));
    }

    @Test
    void emptyEntriesAndFailingProductRows() {
        // Two bills in one run: 50 gets a message for each of its two empty entries, and 51 gets
        // one per failing product row, in row order 1 to 6.
        assertMessages(submit("j14-eco-submit-rules.json", 50L, 51L),
                "ECN-50：产品分录为空", "ECN-50：组件分录为空",
                "ECN-51：第1条产品分录数据校验出错，BOM编码不存在", "第2条产品分录数据校验出错，产品编码不存在",
                "第3条产品分录数据校验出错，生效日期为空", "第4条产品分录，请填写新版本",
                "第5条产品分录，BOM类型不允许版本同时有效，新版本生效时间应晚于旧版本",
                "第6条产品分录，BOM类型不允许版本同时有效，且生效时间应大于旧版本的生效时间");
    }

    /** ECN-53 is submitted, ECN-54 audited and pending, ECN-55 audited and carried out (not reported). */
    @Test
    void otherOpenBillsOnTheBomOrProductAndNoComponentRows() {
        // Each open bill is reported twice, once against BOM-3 and once for the roll-forward on
        // P1, and the missing component rows come last.
        assertMessages(submit("j14-eco-submit-rules.json", 52L),
                "BOM编码BOM-3在组织“Org 1”下存在“已提交”状态的工程变更单ECN-53",
                "BOM编码BOM-3在组织“Org 1”下存在“已审核”状态且实施状态为“待实施”的工程变更单“ECN-54”",
                "BOM编号BOM-3，产品编码P1在组织“Org 1”下存在版本控制为“顺延版本”的工程变更单ECN-53",
                "BOM编号BOM-3，产品编码P1在组织“Org 1”下存在版本控制为“顺延版本”的工程变更单ECN-54",
                "第1条产品分录，组件分录为空");
    }

    /** Rows 2..9 of ECN-56 sit under the product row's BOM; mode B (the last) is not checked. */
    @Test
    void componentRows() {
        // Nine fragments, one per checked component row in row order; because the count must
        // match, the mode B row adds no message.
        assertMessages(submit("j14-eco-submit-rules.json", 56L),
                "第1条组件分录，其所属BOM不存在", "第1条组件分录，行标识为空", "第2条组件分录，生效日期为空",
                "第3条组件分录，组件编码为空", "第4条组件分录，失效日期为空",
                "第5条组件分录，组件分录的失效日期应大于等于生效日期", "第6条组件分录，请填写'版本号'",
                "第7条组件分录，“物料属性”为“自制”、“委外”、“虚拟”，请填写“版本号”",
                "第8条组件分录,用量类型为阶梯时,阶梯用量分录不能为空");
    }
}
