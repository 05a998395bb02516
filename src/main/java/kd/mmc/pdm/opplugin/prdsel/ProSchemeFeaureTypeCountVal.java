/*
 * Checks each product configuration scheme's material and its number of feature-type rows. A
 * missing material is reported and the entity is skipped. A material whose configproperties is
 * neither "2" nor "3" may have at most one featureinfo row.
 */
package kd.mmc.pdm.opplugin.prdsel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 产品配置：当数据的配置属性（物料特征属性）的值不是配置和特征件时，在特征类的录入时，只允许录入一条。
 */
public class ProSchemeFeaureTypeCountVal extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject schemeObj = data.getDataEntity();
            //物料
            DynamicObject matObj = schemeObj.getDynamicObject("masterid");
            if (matObj == null){
                this.addErrorMessage(data, ResManager.loadKDString("请填写物料编码。", "ProSchemeFeaureTypeCountVal_1", "mmc-pdm-opplugin", new Object[0]));
                continue;
            }
            //配置属性
            String configProperties = matObj.getString("configproperties");
            //特征类
            DynamicObjectCollection entryCol = schemeObj.getDynamicObjectCollection("featureinfo");
            int size = entryCol.size();
            //当数据的配置属性（物料特征属性）的值不是配置和特征件时，在特征类的录入时，只允许录入一条。
            if (!StringUtils.equals("2", configProperties) && !StringUtils.equals("3", configProperties) && size > 1) {
                // For example, an empty configproperties with two featureinfo rows is reported,
                // while "2" with three rows passes.
                this.addErrorMessage(data, ResManager.loadKDString("非配置件和特征件，不能增加多个特征类。", "ProSchemeFeaureTypeCountVal_0", "mmc-pdm-opplugin", new Object[0]));
            }
        }
    }
}
