/*
 * Operation plugin for engineering change plan programs: it registers EcoPlanProgramOpVal as the
 * validator and lists the fields the operation loads. Those fields are the ones the validator
 * reads: number, status, enable, estimatetype and the demand organization of each organization
 * entry row.
 */
package kd.mmc.pdm.opplugin.ecoplatform;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 工程变更方案操作插件
 */
public class EcoPlanProgramOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * 添加操作规则校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EcoPlanProgramOpVal());
    }

    /**
     * 添加操作需要加载的字段
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("id");// id
        e.getFieldKeys().add("number");// 编号
        e.getFieldKeys().add("name");// 名称
        e.getFieldKeys().add("estimatetype");// 业务类型
        e.getFieldKeys().add("enable");// 启用标记
        e.getFieldKeys().add("status");// 状态
        // Needed because the validator walks the orgentryentity rows and reads entrydemandorg from
        // each one.
        e.getFieldKeys().add("orgentryentity.entrydemandorg"); // 组织：需求组织
    }
}
