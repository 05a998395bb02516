/*
 * Blocks saving a super BOM whose component rows break the parent's option rules. validate passes
 * each non-null document to validBomEntry. validBomEntry reads the parent material's
 * configproperties and the document's optioncontrol, then checks the rows of the "entry"
 * collection. A document with optioncontrol B and fewer than two rows stops before any row is
 * read. So does the first row with a blank or inverted min/max quantity, and no later rows are
 * checked. Feature-part and single-choice errors are added per row, and checking goes on.
 */
package kd.mmc.pdm.opplugin.superbom;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.pdm.common.util.MMCUtils;

public class SuperBomSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        // 获取单据模型数据包
        ExtendedDataEntity[] objs = this.getDataEntities();

        // A null or empty batch has nothing to validate.
        if (objs == null || objs.length <= 0) {
            return;
        }

        for (ExtendedDataEntity obj : objs) {
            // 取出当前单据数据
            DynamicObject bom = obj.getDataEntity();
            // A package without a data entity is skipped, and the other documents are still
            // checked.
            if (bom == null) {
                continue;
            }
            // 校验组件分录
            validBomEntry(obj, bom);

        }
    }

    private void validBomEntry(ExtendedDataEntity obj, DynamicObject bom) {
        DynamicObject mat = bom.getDynamicObject("material");
        // Without a parent material, no check runs at all, not even the option-count rule.
        if (mat == null) {
            return;
        }

        // 产品: 特征件组件项目不能为特征件.
        String configproperties = mat.getString("configproperties");//特征性质
        // 选项控制
        String optioncontrol = bom.getString("optioncontrol");
        DynamicObjectCollection bomEntrys = bom.getDynamicObjectCollection("entry");
        if (bomEntrys == null) {
            return;
        }
        // B多选 不能少于2项
        if ("B".equals(optioncontrol) && bomEntrys.size() < 2) {
            // A multi-choice parent needs at least two rows to choose from, e.g. one row gives
            // size 1 < 2 and fails.
            this.addErrorMessage(obj,
                ResManager.loadKDString("父项特征件选项控制为多选，组件项目数量不能少于2项。", "SuperBomSaveValidator_0",
                    "mmc-pdm-opplugin", new Object[0]));
            // Returning here means a one-row multi-choice BOM reports only this error, never any
            // row errors.
            return;
        }
        for (DynamicObject bomEntry : bomEntrys) {
            // Rows with no component material are skipped entirely, including the quantity checks.
            DynamicObject entrymaterial = MMCUtils.getDynamicObjectDynamicObjectData(bomEntry, "entrymaterial");
            if (entrymaterial == null) {
                continue;
            }
            String seq = bomEntry.getString("seq");
            BigDecimal minqtyopt = bomEntry.getBigDecimal("minqtyopt");
            BigDecimal maxqtyopt = bomEntry.getBigDecimal("maxqtyopt");

            // An empty string means no quantity error. The three checks are exclusive, so only the
            // first failure of a row is reported.
            String errMessage = "";
            if (StringUtils.isBlank(minqtyopt)) {
                errMessage = String
                    .format(ResManager.loadKDString("组件分录第%1$s行,组件编码“%2$s”、“最小数量”不能为空。", "SuperBomSaveValidator_7",
                        "mmc-pdm-opplugin", new Object[0]), seq, entrymaterial.getString("name"));
            } else if (StringUtils.isBlank(maxqtyopt)) {
                errMessage = String
                    .format(ResManager.loadKDString("组件分录第%1$s行,组件编码“%2$s”、“最大数量”不能为空。", "SuperBomSaveValidator_8",
                        "mmc-pdm-opplugin", new Object[0]), seq, entrymaterial.getString("name"));
            } else if (minqtyopt.compareTo(maxqtyopt) > 0) {
                errMessage = String
                    .format(ResManager.loadKDString("第%1$s行组件分录，组件编码“%2$s”，“最小数量”大于“最大数量”。", "SuperBomSaveValidator_9",
                        "mmc-pdm-opplugin", new Object[0]), seq, entrymaterial.getString("name"));
            }
            if (errMessage.length() > 0) {
                this.addErrorMessage(obj, errMessage);
                // Stops at the first bad quantity row, so errors in later rows stay unreported
                // until this one is corrected.
                return;
            }
            String entryconfigproperties = entrymaterial.getString("configproperties");
            // 产品为特征件 组件不能为特征件
            if ("3".equals(configproperties)
                && "3".equals(entryconfigproperties)) {
                this.addErrorMessage(obj,
                    ResManager.loadKDString("组件分录第%1$s行,产品为特征件时,组件编码“%2$s”不允许为特征件。",
                        "SuperBomSaveValidator_5", "mmc-pdm-opplugin",
                        new Object[] {seq, entrymaterial.getString("name")}));
            }
            String opt = bomEntry.getString("opt");
            // 单选父项 每行都是可选
            if ("A".equals(optioncontrol) && "false".equals(opt)) {
                errMessage = String.format(ResManager.loadKDString("组件分录第%1$s行,组件编码“%2$s”,父项特征件选项控制为单选，子项必须全部可选。", "SuperBomSaveValidator_10",
                            "mmc-pdm-opplugin", new Object[0]), seq,
                        entrymaterial.getString("name"));
                this.addErrorMessage(obj, errMessage);

            }

        }
    }

}
