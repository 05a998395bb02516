/*
 * Rejects a product configuration scheme when an enabled scheme for the same material already
 * exists in the creating organization's base-data scope. validate passes each entity to
 * uniqueValidate. That method skips entities that already carry an Error-level result, limits save
 * and submit to entities not yet stored, and then runs one existence query on pdm_proconfigscheme.
 */
package kd.mmc.pdm.opplugin.prdsel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ProConfigSchemeUniqueVal extends AbstractValidator {
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntities){
            DynamicObject obj = data.getDataEntity();
            uniqueValidate(data ,obj);
        }
    }

    public void uniqueValidate(ExtendedDataEntity data,DynamicObject obj){
        // 当前操作key
        String op = getOperateKey();
        // 结果集
        List<ValidateResult> validateResult = getValidateContext().getValidateResults().getValidateErrors();
        // Skips the existence query when an earlier validator has already reported an error for
        // this entity.
        if(validateResult.stream().flatMap(result -> result.getAllErrorInfo().stream())
                .anyMatch(info -> info.getLevel() == ErrorLevel.Error && info.getDataEntityIndex() == data.getRowIndex())){
            return;
        }
        // 保存/提交时只校验新增单据
        String objpkId = obj.getPkValue().toString();
        // An unsaved entity has pk "0". Save or submit of a stored scheme is not rechecked, while
        // audit and any other operation always query.
        if(("save".equals(op)||"submit".equals(op)) && !"0".equals(objpkId)){
            return;
        }
        // 组织
        DynamicObject createOrg = obj.getDynamicObject("createorg");
        // createorg and masterid must be set; if either is null, the call on it throws here.
        String orgName = createOrg.getString("name");
        DynamicObject matObj = obj.getDynamicObject("masterid");
        String matName = matObj.getString("name");
        // Base-data filter for pdm_proconfigscheme, scoped by the creating organization's id.
        QFilter  filter = BaseDataServiceHelper.getBaseDataFilter("pdm_proconfigscheme", createOrg.getLong("id"));
        QFilter matFilter = new QFilter("masterid","=",matObj.getLong("id"));
        QFilter[] filters = {filter,matFilter};
        // 审核
        if("audit".equals(op)) {
            // On audit, only schemes with status "C" count as already existing.
            QFilter status = new QFilter("status","=","C");
            filters = ArrayUtils.add(filters,status);
        }
        QFilter enable = new QFilter("enable","=","1");
        filters = ArrayUtils.add(filters,enable);
        // Any enabled match for the same material adds the message to this entity.
        if(QueryServiceHelper.exists("pdm_proconfigscheme",filters)){
            String context = String.format(ResManager.loadKDString("保存失败：组织“%1$s”、物料“%2$s”已经存在可用的配置方案。", "ProConfigSchemeUniqueVal_0", "mmc-pdm-opplugin", new Object[0]), orgName,matName);
            this.addMessage(data,context);
        }
    }
}
