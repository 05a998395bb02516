/*
 * Guards the "unassign" operation. Each row whose id is in the "updateids" option must have
 * toolstatus B. If the option is blank, the method returns before the operation key is even
 * compared.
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

public class ToolRequireCardUnAssignedVal extends AbstractValidator {

    public void validate() {
        final String operate = this.getOperateKey();

        String updateIdsValue = this.getOption().getVariableValue("updateids");
        if (StringUtils.isBlank(updateIdsValue)) {
            return;
        }
        // Parses the @@-separated id list the same way as the assign check, e.g. "7@@8" gives [7,
        // 8].
        List<Long> updateIds = Splitter.on("@@").omitEmptyStrings().trimResults().splitToStream(updateIdsValue)
            .map(Long::valueOf).collect(Collectors.toList());

        if ("unassign".equals(operate)) {

            for (int i = 0; i < this.dataEntities.length; i++) {
                DynamicObject dataEntity = this.dataEntities[i].getDataEntity();
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entryEntity.size(); j++) {
                    DynamicObject object = entryEntity.get(j);
                    if (updateIds.contains(object.getLong("id"))
                        && !"B".equals(object.getString("toolstatus"))) {
                        // The message has no row or bill placeholders. A document with two
                        // offending rows gets the same text twice.
                        this.addErrorMessage(this.dataEntities[i], String.format(ResManager
                            .loadKDString("没有可以取消分配的数据，请重新选择。", "ToolRequireCardUnAssignedVal_0",
                                "mmc-pdm-opplugin", new Object[] {})));
                    }

                }
            }

        }
    }
}
