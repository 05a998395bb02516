/*
 * Saves, submits and audits product configuration schemes through the scheme validators. Each test
 * compares the full message list, in emitted order, and the numbers of the schemes that pass. The
 * save tests act on whatever TestHost.fresh returns for the scheme entity after a data file is
 * loaded.
 */
package kd.mmc.pdm.opplugin.prdsel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.TestHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

class ProConfigSchemeValTest {
    private static final String SCHEME = "pdm_proconfigscheme";

    /**
     * Loads resource, then saves the records TestHost.fresh gives for the scheme entity with the
     * given classes.
     */
    private static OperationResult save(String resource, Class<?>... classes) {
        TestHost.load(resource);
        return TestHost.run(SCHEME, "save", TestHost.fresh(SCHEME), List.of(classes));
    }

    private static List<String> numbers(OperationResult result) {
        // Maps each success id to its stored record's number, keeping success order, so the
        // asserts compare scheme numbers rather than ids.
        return result.getSuccessPkIds().stream().map(id -> TestHost.stored(SCHEME, (Long) id).getString("number")).collect(Collectors.toList());
    }

    @Test
    void saveChecksFeatureTypesAndValuesAndFitsTheSchemeToItsMaterial() {
        OperationResult result = save("j09-proconfigscheme.json", ProConfigSchemeSaveVal.class);
        // The whole list is compared, text and order alike, so a reworded, reordered, added or
        // dropped message fails the test.
        assertEquals(List.of("配置方式等于组件时，不可选择不展开。",
            "特征类“T2”下的特征列表第1行，特征定义“D1”的“特征值类型”为字符时，“特征值”长度不能为超过3。",
            "特征类“T2”下的特征列表第2行，特征定义“D2”的“特征值类型”为数值且精度为2，“特征值”精度有误，请输入正确的“特征值”。",
            "特征类“T2”的特征列表中特征定义“D2”已存在，请修改。",
            "特征类“T2”下的特征列表第4行，特征定义“D2”的“特征值”不允许多值，请输入正确的“特征值”。",
            "特征类“T2”下的特征列表第5行，特征定义“D3”的“特征值类型”为数值且允许为负数、精度为1，请输入正确的“特征值”。",
            "特征类“T2”下的特征列表第6行，特征定义“D4”的“特征值”为必录，请输入“特征值”。",
            "“类类型”为选项类的特征类只允许分配给配置属性为空的物料。",
            "“类类型”为配置类的特征类只允许分配给配置属性为配置件和特征件的物料。",
            "第1行与第2行特征类“T1”存在重复，请修改。"), TestHost.messages(result));
        // C7, without material, is saved
        assertEquals(List.of("C1", "C7"), numbers(result));
        DynamicObject saved = TestHost.stored(SCHEME, (Long) result.getSuccessPkIds().get(0));
        // C1 ends up referencing material 2 with no rows left in entryentity.
        assertEquals(2L, saved.getDynamicObject("materielnum").getLong("id"));
        assertEquals(0, saved.getDynamicObjectCollection("entryentity").size());
        DynamicObjectCollection values = saved.getDynamicObjectCollection("featureinfo").get(0).getDynamicObjectCollection("subentryentity");
        // BigDecimal.equals counts scale, so the first value must be stored as 5.00 with two
        // decimals, and 5 or 5.0 would fail. The second value must stay the text "-0.5", not a
        // number.
        assertEquals(new BigDecimal("5.00"), values.get(0).get("featurevalue"));
        assertEquals("-0.5", values.get(1).get("featurevalue"));
    }

    @Test
    void saveRefusesASecondEnabledSchemeOfTheOrgAndMaterial() {
        OperationResult result = save("j10-proconfigscheme.json", ProConfigSchemeUniqueVal.class);
        // Both Bike and Frame clash with an enabled scheme of org Plant A, leaving N2 as the only
        // save.
        assertEquals(List.of("保存失败：组织“Plant A”、物料“Bike”已经存在可用的配置方案。",
            "保存失败：组织“Plant A”、物料“Frame”已经存在可用的配置方案。"), TestHost.messages(result));
        assertEquals(List.of("N2"), numbers(result));
    }

    @Test
    void uniquenessCountsOnlyAuditedSchemesOnAuditAndSkipsStoredOnSubmitOrAfterAnError() {
        List<Class<?>> unique = List.of(ProConfigSchemeUniqueVal.class);
        // N1's own error skips its uniqueness check; N3, without one, is still checked
        OperationResult save = save("j10-proconfigscheme.json", ProSchemeFeaureTypeCountVal.class, ProConfigSchemeUniqueVal.class);
        // The count validator's message comes first and the Frame clash second; by the comment
        // above, N1 gets only its own error.
        assertEquals(List.of("非配置件和特征件，不能增加多个特征类。", "保存失败：组织“Plant A”、物料“Frame”已经存在可用的配置方案。"),
            TestHost.messages(save));
        assertEquals(List.of("N2"), numbers(save));
        // A submit of record 14 with only the uniqueness validator reports nothing.
        assertEquals(List.of(14L), TestHost.run(SCHEME, "submit", new Object[] {14L}, unique).getSuccessPkIds());
        // Auditing 13 and 14 together refuses 14 with the Bike message, still worded as a save
        // failure, and lets 13 through.
        OperationResult audit = TestHost.run(SCHEME, "audit", new Object[] {13L, 14L}, unique);
        assertEquals(List.of("保存失败：组织“Plant A”、物料“Bike”已经存在可用的配置方案。"), TestHost.messages(audit));
        assertEquals(List.of(13L), audit.getSuccessPkIds());
    }

    @Test
    void onlyConfiguredOrFeatureMaterialsTakeSeveralFeatureTypes() {
        OperationResult result = save("j11-featuretypecount.json", ProSchemeFeaureTypeCountVal.class);
        // K5, after the scheme without material, is still checked.
        assertEquals(List.of("非配置件和特征件，不能增加多个特征类。", "请填写物料编码。", "非配置件和特征件，不能增加多个特征类。"), TestHost.messages(result));
        // Only K1 and K3 pass every check.
        assertEquals(List.of("K1", "K3"), numbers(result));
    }
}
