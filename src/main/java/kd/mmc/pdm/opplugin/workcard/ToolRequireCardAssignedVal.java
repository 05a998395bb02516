/*
 * Guards the "assign" operation on tool-requirement work cards. It rejects any document whose
 * billstatus is not C. In other documents, each row whose id is in the "updateids" option must
 * have toolstatus A. Messages give the bill number and the 1-based row. Without that option,
 * nothing is checked at all, not even the bill status.
 */
package kd.mmc.pdm.opplugin.workcard;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang3.StringUtils;

public class ToolRequireCardAssignedVal extends AbstractValidator {

    public void validate() {
        String updateIdsValue = this.getOption().getVariableValue("updateids");
        if (StringUtils.isBlank(updateIdsValue)) {
            return;
        }
        // The ids arrive as one @@-separated string, e.g. "101@@102@@" gives [101, 102]. A
        // non-numeric part makes Long.valueOf throw.
        List<Long> updateIds = Splitter.on("@@").omitEmptyStrings().trimResults().splitToStream(updateIdsValue)
            .map(Long::valueOf).collect(Collectors.toList());

        final String operate = this.getOperateKey();
        if ("assign".equals(operate)) {
            for (int i = 0; i < this.dataEntities.length; i++) {
                DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                //单据状态
                if (!"C".equals(dataEntity.getString("billstatus"))) {
                    this.addErrorMessage(this.dataEntities[i],
                        String.format(
                            ResManager.loadKDString("%s:单据状态不是已审核，不允许分配。",
                                "ToolRequireCardAssignedVal_0", "mmc-pdm-opplugin", new Object[] {}),
                            dataEntity.getString("billno")));
                    // A document that fails the status check gets one message, and its rows are
                    // not examined.
                    continue;
                }
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entryEntity.size(); j++) {
                    DynamicObject object = entryEntity.get(j);
                    // Only rows picked for this operation are checked. The boxed long matches the
                    // list by value.
                    if (updateIds.contains(object.getLong("id"))
                        && !"A".equals(object.getString("toolstatus"))) {
                        // j + 1 turns the zero-based index into the row number shown to the user.
                        this.addErrorMessage(this.dataEntities[i],
                            String.format(
                                ResManager.loadKDString("%1$s：第%2$s行工卡工具需求维护状态不为未开始，不允许分配。",
                                    "ToolRequireCardAssignedVal_2", "mmc-pdm-opplugin", new Object[] {}), dataEntity.getString("billno"), j + 1));
                    }

                }
            }

        }
    }
}
