/*
 * Saves the new super-BOM bills of a data file through the save validator. It checks every rule
 * message, in order and word for word, and that S2 is the one bill stored.
 */
package kd.mmc.pdm.opplugin.superbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.TestHost;
import kd.bos.entity.operate.result.OperationResult;

class SuperBomSaveValidatorTest {

    @Test
    void saveChecksRowsAgainstTheParentAndStopsABillAtItsFirstQuantityError() {
        TestHost.load("j08-superbom.json");
        OperationResult result = TestHost.run("pdm_superbom", "save", TestHost.fresh("pdm_superbom"), List.of(SuperBomSaveValidator.class));
        // The two quantity messages phrase the row number differently, and both phrasings are
        // compared exactly.
        assertEquals(List.of("组件分录第1行,产品为特征件时,组件编码“Frame”不允许为特征件。",
            "组件分录第2行,组件编码“Wheel”,父项特征件选项控制为单选，子项必须全部可选。",
            "父项特征件选项控制为多选，组件项目数量不能少于2项。",
            "组件分录第1行,组件编码“Frame”、“最小数量”不能为空。",
            "第1行组件分录，组件编码“Frame”，“最小数量”大于“最大数量”。"), TestHost.messages(result));
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("S2", TestHost.stored("pdm_superbom", (Long) result.getSuccessPkIds().get(0)).getString("number"));
    }
}
