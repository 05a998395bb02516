/*
 * Guards the "unaudit" operation. Every row of every document must still have toolstatus A. Unlike
 * the assign checks, it reads no id option and checks all rows.
 */
package kd.mmc.pdm.opplugin.workcard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

public class ToolRequireCardUnAuditVal extends AbstractValidator {

    public void validate() {
        final String operate = this.getOperateKey();

        if ("unaudit".equals(operate)) {
            for (int i = 0; i < this.dataEntities.length; i++) {
                DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entryEntity.size(); j++) {
                    DynamicObject object = entryEntity.get(j);
                    // Any row that has moved past A blocks unaudit. Each such row adds its own
                    // error.
                    if (!"A".equals(object.getString("toolstatus"))) {
                        // Reports the bill number and the 1-based row (j + 1) so the user can find
                        // the row.
                        this.addErrorMessage(this.dataEntities[i],
                            String.format(
                                ResManager.loadKDString("%1$s：第%2$s行，工卡工具需求维护状态不为未开始，不允许反审核。",
                                    "ToolRequireCardUnAuditVal_1", "mmc-pdm-opplugin", new Object[] {}), dataEntity.getString("billno"),
                                j + 1));
                    }

                }
            }

        }
    }
}
