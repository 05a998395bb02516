/*
 * Validates requirement filter settings on audit, enable and submit. On audit and enable, it
 * allows only one enabled, audited setting per combination of source object, target object and
 * forward flag. That rule is checked first within the batch and then against stored records
 * through isExists. On submit, it builds a formula from the matching rows through EcoFilterHelper
 * and checks its syntax. On failure, it reports the readable form of the formula followed by the
 * exception message.
 */
package kd.mmc.pdm.opplugin.ecoplatform;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoFilterHelper;

public class EcoRequireFilterOpVal extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(EcoRequireFilterOpVal.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String opKey = this.getOperateKey();
        // 只对审核、启用、提交操作生效
        if (!("audit".equals(opKey) || "enable".equals(opKey)
                || "submit".equals(opKey))) {
            return;
        }
        // 记录已出现的来源对象、目标对象、正向标识组合，用于检查本批数据中的重复
        Set<String> repeatSet = new HashSet<String>(16);
        // 1-based position of the current entity in the batch. It serves as the row number in the
        // database-check and formula messages, while batch duplicate messages use getRowIndex() +
        // 1.
        int size = 0;
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject obj = data.getDataEntity();
            String number = obj.getString("number");
            size++;

            // Both objects are dereferenced without a null check on audit and enable, so they must
            // be filled there.
            DynamicObject srcObjectEntity = obj.getDynamicObject("srcobjectentity");
            DynamicObject targetObjectEntity = obj.getDynamicObject("objectentity");
            boolean isforward = obj.getBoolean("isforward");
            if ("audit".equals(opKey) || "enable".equals(opKey)) {
                // For source 100, target 200 and forward true, the key is "100_200_true".
                String keyString = srcObjectEntity.getPkValue() + "_" + targetObjectEntity.getPkValue() + "_"
                        + isforward;
                // On a repeated key, every entity in the batch with that key is flagged, including
                // the first holder. A third occurrence flags all of them again.
                if (!repeatSet.add(keyString)) {
                    // Each entity's key is rebuilt the same way so it can be compared with the
                    // repeated one.
                    for (ExtendedDataEntity dataB : dataEntities) {
                        DynamicObject objB = dataB.getDataEntity();
                        DynamicObject srcObjectEntityB = objB.getDynamicObject("srcobjectentity");
                        DynamicObject targetObjectEntityB = objB.getDynamicObject("objectentity");
                        boolean isforwardB = objB.getBoolean("isforward");
                        String keyStringB = srcObjectEntityB.getPkValue() + "_" + targetObjectEntityB.getPkValue() + "_"
                                + isforwardB;
                        if (keyString.equals(keyStringB)) {
                            addErrorMessage(dataB, String.format(ResManager.loadKDString(
                                    "\u7b2c%1$s\u884c\uff1a\u7f16\u7801\u4e3a%2$s\u7684\u8bbe\u7f6e\u4e2d\uff0c\u540c\u4e00\u5de5\u7a0b\u53d8\u66f4\u4e1a\u52a1\u5bf9\u8c61\u3001\u76ee\u6807\u4e1a\u52a1\u5bf9\u8c61\u3001\u6b63\u5411\u6807\u8bc6\u53ea\u5141\u8bb8\u5b58\u5728\u4e00\u4e2a\u5ba1\u6838\u53ef\u7528\u7684\u914d\u7f6e\u3002",
                                    "EcoRequireFilterOpVal_01", "mmc-pdm-opplugin"), dataB.getRowIndex() + 1,
                                    objB.getString("number")));
                        }
                    }
                } else {
                    // The database check runs only for the first occurrence of a key, since later
                    // occurrences are already reported. The entity's own primary key is excluded
                    // so its stored copy is not counted against it.
                    if (isExists(srcObjectEntity, targetObjectEntity, isforward, (Long) obj.getPkValue())) {
                        addErrorMessage(data, String.format(ResManager.loadKDString(
                                "\u7b2c%1$s\u884c\uff1a\u7f16\u7801\u4e3a%2$s\u7684\u8bbe\u7f6e\u4e2d\uff0c\u540c\u4e00\u5de5\u7a0b\u53d8\u66f4\u4e1a\u52a1\u5bf9\u8c61\u3001\u76ee\u6807\u4e1a\u52a1\u5bf9\u8c61\u3001\u6b63\u5411\u6807\u8bc6\u53ea\u5141\u8bb8\u5b58\u5728\u4e00\u4e2a\u5ba1\u6838\u53ef\u7528\u7684\u914d\u7f6e\u3002",
                                "EcoRequireFilterOpVal_01", "mmc-pdm-opplugin"), size, number));
                    }
                }
            }
            // Only one operation key applies per call, so this branch never runs together with the
            // duplicate check.
            if ("submit".equals(opKey)) {
                // 提交时校验维度设置公式语法，校验不通过时提示描述公式
                String formulaStr = EcoFilterHelper.buildFromulaStr(obj, false);// 获取公式
                // A null or empty formula means there are no dimension rows to check.
                if (formulaStr != null && !"".equals(formulaStr)) {
                    try {
                        EcoFilterHelper.validFormula(formulaStr);
                    } catch (RunFormulaException e) {
                        // The exception is logged before it is turned into a user message.
                        logger.error(e);
                        // The formula is built a second time with true to get its readable
                        // description for the message. The parser's message is appended after a
                        // line break.
                        String formulaDescStr = EcoFilterHelper.buildFromulaStr(obj, true);
                        formulaDescStr = formulaDescStr + "\r\n" + e.getMessage();
                        addErrorMessage(data, String.format(ResManager.loadKDString(
                                "\u7b2c%1$s\u884c\uff1a\u7f16\u7801\u4e3a%2$s\u7684\u8bbe\u7f6e\u4e2d\uff0c\u5339\u914d\u7ef4\u5ea6\u8bbe\u7f6e\u6821\u9a8c\u4e0d\u6b63\u786e\u3002%3$s\u3002",
                                "EcoRequireFilterOpVal_02", "mmc-pdm-opplugin"), size, number, formulaDescStr));
                    }
                }
            }
        }
    }

    /**
     * 检验数据库中是否存在审核可用的配置
     */
    private boolean isExists(DynamicObject srcObjectEntity, DynamicObject targetObjectEntity, boolean isForward,
            Long id) {
        // Matches stored settings with the same source object, target object and forward flag that
        // have enable "1", have status "C" and are not this record.
        QFilter qfilter = new QFilter("srcobjectentity", "=", srcObjectEntity.getPkValue());
        qfilter.and(new QFilter("objectentity", "=", targetObjectEntity.getPkValue()));
        qfilter.and(new QFilter("isforward", "=", isForward));
        qfilter.and(new QFilter("enable", "=", "1"));
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("id", "<>", id));
        return QueryServiceHelper.exists("pdm_ecorequirefilter", new QFilter[] { qfilter });
    }
}
