/*
 * Operation plugin for engineering change requirement filter settings: it registers
 * EcoRequireFilterOpVal and lists the fields the operation loads. The source object, target object
 * and forward flag feed the validator's duplicate check. The matchentry fields are the dimension
 * rows that EcoFilterHelper turns into a formula on submit.
 */
package kd.mmc.pdm.opplugin.ecoplatform;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 工程变更需求过滤设置操作插件
 */
public class EcoRequireFilterOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * 添加操作规则校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EcoRequireFilterOpVal());
    }

    /**
     * 添加操作需要加载的字段
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("number");// 编号
        e.getFieldKeys().add("name");// 名称
        // The target and source objects are dereferenced by the validator on audit and enable, so
        // they must be loaded.
        e.getFieldKeys().add("objectentity");// 目标业务对象
        e.getFieldKeys().add("srcobjectentity");// 来源业务对象
        e.getFieldKeys().add("datematchedit");// 日期匹配-编辑
        e.getFieldKeys().add("datematchadd");// 日期匹配-新增
        e.getFieldKeys().add("isforward");// 正向标识
        e.getFieldKeys().add("id");// id
        // The matchentry fields below supply the dimension code, brackets, condition, value field
        // and and/or joiner of each matching row.
        e.getFieldKeys().add("matchentry.srcfieldnumber"); // 维度字段编码
        e.getFieldKeys().add("matchentry.leftchar"); // 左侧字符
        e.getFieldKeys().add("matchentry.leftfieldname"); // 维度名称
        e.getFieldKeys().add("matchentry.condition"); // 条件
        e.getFieldKeys().add("matchentry.tragetfieldnumber"); // 值字段编码
        e.getFieldKeys().add("matchentry.targetfieldname"); // 值名称
        e.getFieldKeys().add("matchentry.rightchar"); // 右侧字符
        e.getFieldKeys().add("matchentry.orand"); // 与/或
    }
}
