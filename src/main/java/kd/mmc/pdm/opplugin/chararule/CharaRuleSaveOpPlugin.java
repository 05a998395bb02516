/*
 * Before the save transaction starts, adds a trailing semicolon to each record's formula and
 * copies the result into formulaalias, then hands the records back to the operation.
 */
package kd.mmc.pdm.opplugin.chararule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @description 特征推导规则保存插件
 */
public class CharaRuleSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataArray = e.getDataEntities();
        String oprKey = e.getOperationKey();
        DynamicObject[] newDataArray = new DynamicObject[dataArray.length];
        if ("save".equals(oprKey)){
            for (int i = 0;i<dataArray.length;i++){

                DynamicObject obj = dataArray[i];
                //查看formula 表达式结尾是否为;
                DynamicObject newObj = dealEndStr(obj);
                // dealEndStr changes the record in place and returns that same instance, so the
                // array holds the original objects.
                newDataArray[i] = newObj;

            }
        }
        e.setDataEntities(newDataArray);
    }

    private DynamicObject dealEndStr(DynamicObject obj) {

        if (obj == null){
            return null;
        }
        String formula = obj.getString("formula");

        if ( formula != null && !"".equals(formula)) {
            // Only a non-empty formula without a final ';' is changed; for example "a+b" becomes
            // "a+b;" in both formula and formulaalias, while "a+b;" is left alone and formulaalias
            // keeps its old value.
            if (!formula.endsWith(";")){
                formula += ";";
                obj.set("formula",formula);
                obj.set("formulaalias",formula);
            }
        }
        return obj;
    }
}
