/*
 * Rejects the save of an engineering change type record when any bill in pdm_bom_eco has status A
 * or B and a product entry whose ecotype points at this record. The check runs only for the "save"
 * operation key. Each offending record gets its own error message, built from its number.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 【PLM】工程变更类型保存校验插件
 * 
 */
public class EcoTypeValidator extends AbstractValidator{

	@Override
	public void validate() {
		
		String operate = this.getOperateKey();
		List<String> statusList = Arrays.asList("A", "B");
		
		if("save".equals(operate)){
			ExtendedDataEntity[] objs = this.getDataEntities();
		    for(ExtendedDataEntity obj : objs){
		    	DynamicObject objDataEntity = obj.getDataEntity();
		    	String number = objDataEntity.getString("number");
		    	Object pkValue = objDataEntity.getPkValue();
		    	// A primary key equal to 0L is skipped, because only a record with a nonzero key
		    	// can already be referenced by a change bill.
		    	if(!Objects.equals(pkValue, 0L)){
		    		
		    		QFilter qFilter = new QFilter("billstatus", "in", statusList);
		    		// The status filter and the entry filter are joined with AND, so a bill
		    		// matches only when it is in status A or B and at least one of its product
		    		// entries uses this type.
		    		qFilter.and(new QFilter("pentry.ecotype", "=", pkValue));
		    		// 如果是未审核有被引的工程变更单，不能修改
		    		boolean exists = QueryServiceHelper.exists("pdm_bom_eco", new QFilter[]{qFilter});
		    		if(exists){
		    			this.addErrorMessage(obj, String.format(ResManager.loadKDString("%s：被未审核的工程变更单引用，不允许修改。", "EcoTypeValidator_1", "mmc-pdm-opplugin", new Object[0]), number));
		    		}
		    	}
		    }
		}
	}

}
