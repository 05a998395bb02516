/*
 * Rejects save and submit of any record whose number equals one of eight preset codes, adding a
 * localized error that names the number for each offending record.
 */
package kd.mmc.pdm.opplugin.basedata;

import java.util.ArrayList;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PDMInteralProcedureValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            for (int i = 0; i < dataEntities.length; i++) {
                checkData(dataEntities[i]);
            }
        }
    }

    private void checkData(ExtendedDataEntity dataEntity) {
        if (dataEntity.getValue("number") != null) {

            ArrayList<String> numberList = new ArrayList<String>();
            numberList.add("110");
            numberList.add("120");
            numberList.add("130");
            numberList.add("140");
            numberList.add("150");
            numberList.add("160");
            numberList.add("170");
            numberList.add("180");
            String number = dataEntity.getValue("number").toString();
            // Matching is exact string equality on the value's toString, so a number such as
            // "0110" or "110 " passes the check, and a record with a null number is never checked.
            if (numberList.contains(number)) {
                String tipNotification = String.format(ResManager.loadKDString("编码:%s为预置编码,不允许手工录入。", "PDMInteralProcedureValidator_0", "mmc-pdm-opplugin", new Object[0]), number);
                addErrorMessage(dataEntity, tipNotification);
            }
        }
    }
}
