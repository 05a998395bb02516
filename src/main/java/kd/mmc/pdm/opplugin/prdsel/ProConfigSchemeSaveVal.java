/*
 * Validates product configuration schemes before save and also changes some of their fields in
 * place. validate walks each entity and runs the feature-type checks in checkFeatureType, which
 * hands each feature-type row to checkFeatureValueType. It then adds the scheme-level messages and
 * normalises fields. checkFeatureType creates one map of feature definitions per entity and passes
 * it to every checkFeatureValueType call, so a list row with no definition of its own can use one
 * recorded by an earlier row of the same entity. Besides reporting, the code clears entryentity,
 * rewrites materielnum and pads numeric feature values to their precision.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 产品配置：产品配置方案保存验证
 */
public class ProConfigSchemeSaveVal extends AbstractValidator {

    /**
     * Unsigned decimal with an optional leading plus, used when negatives are not allowed: "12"
     * and "+3.50" match; "-1", ".5" and "1." do not.
     */
    private static String REGEX               = "^(\\+)?\\d+(\\.\\d+)?$";
    /**
     * Decimal with an optional leading minus, used when negatives are allowed: "-1.25" and "7"
     * match, "+7" does not.
     */
    private static String LOSS_REGEX               = "^(-?\\d+)(\\.\\d+)?$";

    public void validate() {
        // 获取界面传过来的单据数据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject obj = data.getDataEntity();
            String bomopentype = obj.getString("bomopentype");
            //物料编码
            DynamicObject masterIdDO = obj.getDynamicObject("masterid");
            String configType = obj.getString("configtype");

            DynamicObjectCollection featureTypeInfoDOC = obj.getDynamicObjectCollection("featureinfo");
            // Runs before the scheme-level checks below, so feature messages are added first. Its
            // early returns end only the feature checks, not the rest of this loop body.
            checkFeatureType(data, masterIdDO, featureTypeInfoDOC, configType);

            if (StringUtils.equals("1", configType) && StringUtils.equals("1", bomopentype)) {
                this.addMessage(data, ResManager.loadKDString("配置方式等于组件时，不可选择不展开。", "ProConfigSchemeSaveVal_0", "mmc-pdm-opplugin", new Object[0]));
            }
            // A material whose configproperties is "1" keeps no entryentity rows, so the
            // collection is cleared.
            if (masterIdDO != null && "1".equals(masterIdDO.getString("configproperties"))) {
                obj.set("entryentity", null);
            }
            //料号的材料编码
            DynamicObject matNumDO = obj.getDynamicObject("materielnum");

            // A missing material or material-number reference counts as id 0. If both are missing
            // the fields stay as they are; if only one is missing the copy below runs.
            long matNumPk = (null != matNumDO) ? matNumDO.getLong("id") : 0;
            long materialPK = (masterIdDO != null) ? masterIdDO.getLong("id") : 0;
            if (materialPK != matNumPk) {
                // Copies the material reference into materielnum, including null when masterid is
                // empty.
                obj.set("materielnum", masterIdDO);
            }
        }

    }

    private void checkFeatureType(ExtendedDataEntity data, DynamicObject masterIdDO, DynamicObjectCollection featureTypeInfoDOC, String configType) {
        // Nothing is checked without a material or a feature-type collection.
        if (masterIdDO == null || featureTypeInfoDOC == null) {
            return;
        }
        //配置属性：1.配置项、2.配置件、3.特征件
        String configProperties = masterIdDO.getString("configproperties");
        // Configuration type "1" skips every feature check; the component case is handled back in
        // validate.
        if (StringUtils.equals("1", configType)) {
            return;
        }
        // Feature definitions keyed by their id as a string, shared by every feature-type row of
        // this entity.
        Map<String, DynamicObject> featureDefs = new HashMap<>(4);
        // Maps each feature-type id to the seq of the first row that used it, for the duplicate
        // message.
        Map<Long, Integer> featureTypePks = new HashMap<>(8);

        for (int i = 0; i < featureTypeInfoDOC.size(); i++) {
            DynamicObject featureTypeInfoDO = featureTypeInfoDOC.get(i);
            if (featureTypeInfoDO == null) {
                continue;
            }
            //特征类
            DynamicObject featureTypeDO = featureTypeInfoDO.getDynamicObject("featuretype");
            //序号
            int seq = featureTypeInfoDO.getInt("seq");
            if (featureTypeDO == null) {
                continue;
            }
            String featureTypeNumber = featureTypeDO.getString("number");
            long featureTypePk = featureTypeDO.getLong("id");

            // For example, rows with seq 2 and 5 that hold the same feature type report rows 2 and
            // 5. The return then stops checking this entity's remaining feature types.
            if (featureTypePks.containsKey(featureTypePk)) {
                int row = featureTypePks.get(featureTypePk);
                addMessage(data, String.format(ResManager.loadKDString("第%1$s行与第%2$s行特征类“%3$s”存在重复，请修改。", "ProConfigSchemeSaveVal_13", "mmc-pdm-opplugin", new Object[0]), row, seq, featureTypeNumber));
                return;
            }
            featureTypePks.put(featureTypePk, seq);

            String type = featureTypeDO.getString("type");

            //类类型 为选项类的特征类允许分配给配置属性为空的物料，其余配置件与特征件
            if (!(StringUtils.equals("1", configProperties)) && !StringUtils.isEmpty(configProperties)) {
                // A material with a non-empty configproperties other than "1" may not take type
                // "A". An empty or "1" configproperties may not take type "B" (the else branch).
                // The first mismatch ends the feature checks.
                if (StringUtils.equals("A", type)) {
                    addMessage(data, ResManager.loadKDString("“类类型”为选项类的特征类只允许分配给配置属性为空的物料。", "ProConfigSchemeSaveVal_6", "mmc-pdm-opplugin", new Object[0]));
                    return;
                }
            }
            //类类型为配置类的特征类只允许分配给配置属性为配置件和特征件的物料。
            else {
                if (StringUtils.equals("B", type)) {
                    addMessage(data, ResManager.loadKDString("“类类型”为配置类的特征类只允许分配给配置属性为配置件和特征件的物料。", "ProConfigSchemeSaveVal_5", "mmc-pdm-opplugin", new Object[0]));
                    return;
                }
            }
            //特征类的特征列表的特征值中录入的值需要按照特征定义的特征值类型、必录、多值、小数位数这4个字段进行验证和处理
            checkFeatureValueType(data, featureTypeInfoDO, featureDefs, featureTypeNumber);

        }

    }

    /*
     *特征类的特征列表的特征值中录入的值需要按照特征定义的特征值类型、是否必录、是否允许多值、是否负数、字符长度、小数位数这6个字段进行验证和处理
     */
    private void checkFeatureValueType(ExtendedDataEntity data, DynamicObject featureTypeInfoDO, Map<String, DynamicObject> featureDefs, String featureTypeNumber) {
        //特征列表
        DynamicObjectCollection featureDefInfos = featureTypeInfoDO.getDynamicObjectCollection("subentryentity");
        // 特征类的特征列表中特征定义的特征值
        Map<String, Set<String>> featureDefVals = new HashMap<>();
        // Definition ids already seen in this list; a second row with the same featureid is
        // reported and skipped entirely.
        Set<Long> featureDefSet = new HashSet<>(8);
        // Each list row resolves its definition, then is checked for multiple values, a required
        // value, character length, or numeric format and precision. featureDefVals holds the
        // non-empty values entered per definition key within this one feature-type row only.
        for (int i = 0; i < featureDefInfos.size(); i++) {
            DynamicObject featureDefRow = featureDefInfos.get(i);
            //特征定义
            DynamicObject featureDef = featureDefRow.getDynamicObject("featureid");
            //处理新增行，featureDef为空，但是featureNumberid不为空
            String featureNumberid = featureDefRow.getString("featurenumberid");
            // A 1-based position used in messages, which may differ from the row's seq.
            int row = i + 1;
            if (featureDef != null) {
                long featurePk = featureDef.getLong("id");
                // A row carrying a definition is keyed by its id, which replaces featurenumberid,
                // and is registered in the shared map.
                featureNumberid = featurePk + "";//作为存储键值 存在重复情况
                featureDefs.put(featureNumberid, featureDef);
                if (!featureDefSet.add(featurePk)) {//判断特征定义是否重复
                    addMessage(data, String.format(ResManager.loadKDString("特征类“%1$s”的特征列表中特征定义“%3$s”已存在，请修改。", "ProConfigSchemeSaveVal_14", "mmc-pdm-opplugin", new Object[0]), featureTypeNumber, row, featureDef.getString("number")));
                    continue;
                }
            } else {
                // A row without a definition looks up featurenumberid. If no earlier row
                // registered that key, the row is not checked at all.
                featureDef = featureDefs.get(featureNumberid);
            }
            //特征定义
            if (featureDef != null) {
                boolean isValueMust = featureDef.getBoolean("isvaluemust");//是否必录
                String featureType = featureDef.getString("featuretype");//特征值类型(字符或数值)
                boolean isAllowmulValue = featureDef.getBoolean("isallowmulvalue");//是否允许多值
                boolean isAllownegative = featureDef.getBoolean("isallownegative");//是否允许负数
                int len = featureDef.getInt("length");//字符长度
                int precision = featureDef.getInt("precision");//特征值小数位数
                String featureValue = featureDefRow.getString("featurevalue");//特征值
                String featureValueName = featureDefRow.getString("featurevaluename");//特征名称
                String featureNumber = featureDef.getString("number");
                //特征值值 多值情况

                Set<String> featureValSet = featureDefVals.getOrDefault(featureNumberid, new HashSet<>(2));
                //是否允许多值为false，当前特征列表中已存在特征定义为featureid的数据时，新增行时特征值不能为多值
                if (!isAllowmulValue && featureValSet.size() > 0) {
                    // Reached when the definition disallows multiple values and a value is already
                    // stored under its key, e.g. a second row for the same definition after one
                    // holding "10". The current value is then neither checked nor stored.
                    addErrorMessage(data, String.format(ResManager.loadKDString("特征类“%1$s”下的特征列表第%2$s行，特征定义“%3$s”的“特征值”不允许多值，请输入正确的“特征值”。", "ProConfigSchemeSaveVal_7", "mmc-pdm-opplugin", new Object[0]), featureTypeNumber, row, featureNumber));

                } else {
                    // A blank required value is reported, but the type checks below still run.
                    if (isValueMust && StringUtils.isEmpty(featureValue)) {
                        addErrorMessage(data, String.format(ResManager.loadKDString("特征类“%1$s”下的特征列表第%2$s行，特征定义“%3$s”的“特征值”为必录，请输入“特征值”。", "ProConfigSchemeSaveVal_15", "mmc-pdm-opplugin", new Object[0]), featureTypeNumber, row, featureNumber));
                    }
                    // 保存多值到数据上
                    if (StringUtils.isNotEmpty(featureValue)) {
                        featureValSet.add(featureValue);
                    }
                    // Stored even when empty so later rows share the same set; only non-empty
                    // values count toward the multi-value check.
                    featureDefVals.put(featureNumberid, featureValSet);
                    //特征值类型为字符时 需要保证字符长度不超过len
                    if ("A".equals(featureType)) {
                        // Length is checked only when a value is entered.
                        if (StringUtils.isNotEmpty(featureValue) && featureValue.length() > len) {
                            // Length is counted in Java chars, e.g. len 4 rejects "abcde".
                            addErrorMessage(data, String.format(ResManager.loadKDString("特征类“%1$s”下的特征列表第%2$s行，特征定义“%3$s”的“特征值类型”为字符时，“特征值”长度不能为超过%4$s。", "ProConfigSchemeSaveVal_8", "mmc-pdm-opplugin", new Object[0]), featureTypeNumber, row, featureNumber, len));
                        }
                    } else if ("B".equals(featureType)) {
                        //特征值类型为数值
                        if (StringUtils.isNotEmpty(featureValueName)) {
                            // A numeric definition rejects any value name, and the value itself is
                            // then not checked.
                            addErrorMessage(data, String.format(ResManager.loadKDString("特征类“%1$s”下的特征列表第%2$s行，特征定义“%3$s”的“特征值类型”为数值时，“特征值名称”不允许录入。", "ProConfigSchemeSaveVal_9", "mmc-pdm-opplugin", new Object[0]), featureTypeNumber, row, featureNumber));

                        } else if (StringUtils.isNotEmpty(featureValue)) {
                            if (isAllownegative && !Pattern.matches(LOSS_REGEX, featureValue)) {
                                addErrorMessage(data, String.format(ResManager.loadKDString("特征类“%1$s”下的特征列表第%2$s行，特征定义“%3$s”的“特征值类型”为数值且允许为负数、精度为%4$s，请输入正确的“特征值”。", "ProConfigSchemeSaveVal_10", "mmc-pdm-opplugin", new Object[0]), featureTypeNumber, row, featureNumber, precision));
                            } else if (!isAllownegative && !Pattern.matches(REGEX, featureValue)) {
                                addErrorMessage(data, String.format(ResManager.loadKDString("特征类“%1$s”下的特征列表第%2$s行，特征定义“%3$s”的“特征值类型”为数值且不允许为负数、精度为%4$s，请输入正确的“特征值”。", "ProConfigSchemeSaveVal_11", "mmc-pdm-opplugin", new Object[0]), featureTypeNumber, row, featureNumber, precision));
                            } else {
                                // Takes the digits after the first dot. Both patterns need digits
                                // before a dot, so indexOf is above 0 whenever a dot exists. For
                                // example, "3.125" gives "125" and "5" gives "".
                                String sub = featureValue.indexOf(".") > 0 ? featureValue.substring(featureValue.indexOf(".") + 1, featureValue.length()) : "";
                                // With precision 2, "3.125" has three decimals and is rejected.
                                if (StringUtils.isNotEmpty(sub) && sub.length() > precision) {
                                    addErrorMessage(data, String.format(ResManager.loadKDString("特征类“%1$s”下的特征列表第%2$s行，特征定义“%3$s”的“特征值类型”为数值且精度为%4$s，“特征值”精度有误，请输入正确的“特征值”。", "ProConfigSchemeSaveVal_12", "mmc-pdm-opplugin", new Object[0]), featureTypeNumber, row, featureNumber, precision));
                                } else if (StringUtils.isEmpty(sub) && precision > 0 || (StringUtils.isNotEmpty(sub) && sub.length() < precision)) {
                                    // 小数位不足时按精度补齐
                                    BigDecimal value = new BigDecimal(featureValue);
                                    // Only pads and never rounds, because this branch runs only
                                    // when the value has fewer decimals than precision. At
                                    // precision 2, "3.1" becomes 3.10 and "5" becomes 5.00; with
                                    // precision 0, "5" is left unchanged.
                                    BigDecimal scaledValue = value.setScale(precision);
                                    // Writes a BigDecimal back into the row in place of the
                                    // entered string.
                                    featureDefRow.set("featurevalue", scaledValue);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
