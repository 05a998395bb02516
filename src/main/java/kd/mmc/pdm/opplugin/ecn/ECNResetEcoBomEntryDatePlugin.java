/*
 * Validator that collects the id of every bill it treats as a BOM change. It passes them in one
 * set to EcoUtils.resetEcoBomEntryDate and adds no error messages of its own.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;

public class ECNResetEcoBomEntryDatePlugin extends AbstractValidator {
	
	@Override
    public void validate() {
		ExtendedDataEntity[] objs = getDataEntities();
		
		if(objs == null || objs.length <= 0) {
			return;
		}
		
		Set<Long> ecnBillIdSet = new HashSet<Long>(16);
		
		for(ExtendedDataEntity obj : objs) {
			DynamicObject data = obj.getDataEntity();
			if(this.isBomChange(data)) {
				Long id = data.getLong("id");
				ecnBillIdSet.add(id);
			}
		}
		
		if(!ecnBillIdSet.isEmpty()) {
			EcoUtils.resetEcoBomEntryDate(ecnBillIdSet);
		}
	}
	
	/**
	 * Returns true when changetype is empty or A, so a bill with no change type yet counts as a
	 * BOM change; B returns false.
	 */
	public boolean isBomChange(DynamicObject obj) {
		
		String changeType = obj.getString("changetype");
		
		if(!StringUtils.isEmpty(changeType)){
			if(!"A".equals(changeType)) {
				return false;
			}
		}
    	
    	return true;
    }
	
}
