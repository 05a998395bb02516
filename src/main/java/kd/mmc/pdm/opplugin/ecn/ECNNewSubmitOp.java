/*
 * Submit operation for change bills. It adds fields and three validators. At the start of the
 * transaction it marks BOM change bills as change type A and copies each entry's ecobomid into
 * ecobomdata. At the end of a submit it updates the linked ECO BOM records: they are loaded once
 * into a map keyed by id, each entry applies its change type's date shift, key and value updates
 * to its record, and the records that changed are saved together in one update call.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoCopUtils;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.util.ECNNewUtil;

public class ECNNewSubmitOp extends ECNBaseOpPlugin {
	private static final Log logger = LogFactory.getLog(ECNNewSubmitOp.class);
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
        e.getFieldKeys().add("pentry.pentrybom");
        e.getFieldKeys().add("pentry.pentryecn");
        e.getFieldKeys().add("pentry.bomtype");
        e.getFieldKeys().add("pentry.bomtype.purpose");
        e.getFieldKeys().add("pentry.pentrynewversion");
        e.getFieldKeys().add("pentry.pentryoldversion");
        e.getFieldKeys().add("pentry.ecobomid");
        e.getFieldKeys().add("pentry.ecobomdata");
		
        e.getFieldKeys().add("pentry.ecotype.trandatetoday");
        e.getFieldKeys().add("pentry.bomtype.checkrepeat");
        
        //校验尺寸单位
        e.getFieldKeys().add("pentry.bomtype.verifydimension");
    }
	
	@Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
		// Validators are added in this order; the first resets ECO BOM entry dates for the bills
		// being submitted.
		e.addValidator(new ECNResetEcoBomEntryDatePlugin());
		e.addValidator(new ECNSetVersionValueValidator());
		e.addValidator(new ECNNewSubmitValidator());
    }
	
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Unlike the save operation, the bill name is left as it is here.
		DynamicObject[] dataEntity = e.getDataEntities();
		for (DynamicObject data : dataEntity) {
			if(this.isBomChange(data)) {
				data.set("changetype", "A");
				
				DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
				for(int k = 0;k < pentrys.size();k++) {
					DynamicObject pentry = pentrys.get(k);
					//保存未保存的ECOBOM缓存数据
					pentry.set("ecobomdata", pentry.getLong("ecobomid"));
				}
			}
		}
    }
	
	@Override 
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		
		DynamicObject[] dataEntity = e.getDataEntities();
		String key = e.getOperationKey();
		
		// The end step acts only for the submit key and does nothing for any other operation.
		if (!StringUtils.equals("submit", key)) {
			return;
		}
		
		//获取所有ECOBOM的ID
		Set<Long> ecoBomIdSet = this.getAllEcoObjIds(dataEntity, Boolean.FALSE);
		Map<Long, DynamicObject> ecoBomDataMap = this.getEcoBomDatas(ecoBomIdSet);
		List<DynamicObject> updateEcoBomList = new ArrayList<DynamicObject>(16);

		for(int j = 0;j < dataEntity.length;j++) {
			
			DynamicObject dObject = dataEntity[j];
			
			if(!this.isBomChange(dObject)) {
				continue;
			}
			
			DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
			int pSize = pentrys.size();
			
			for (int i = 0; i < pSize; i++) {
				DynamicObject entry = pentrys.get(i);
				
				DynamicObject ecoType = entry.getDynamicObject("ecotype");
				
				// trandatetoday stays 0 when the entry has no change type, so no date shift is
				// applied to that entry.
				int tranDateToDay = 0;
				if(ecoType != null) {
					tranDateToDay = ecoType.getInt("trandatetoday");
				}
				
				Long ecoBomId = entry.getLong("ecobomid");
				
				boolean isUpdateA = Boolean.FALSE;
				DynamicObject ecoBom = ecoBomDataMap.get(ecoBomId);
				
				if(tranDateToDay > 0) {
					isUpdateA = ECNNewUtil.updateEcoBomTransDate(ecoBom, tranDateToDay, Boolean.FALSE);
				}
				// This result is not checked. A record changed only by this call is saved only if
				// one of the other three updates also reports a change.
				EcoUtils.updateEcoBomKey(ecoType, ecoBom, true, null, "");
			
				boolean isUpdateB = EcoUtils.updateEcoBomValues(ecoBom, dObject, Boolean.FALSE);
				boolean isUpdateC = EcoCopUtils.updateEcoBomValues(ecoBom, dObject, Boolean.FALSE);
				
				// Example: an entry with trandatetoday 2 whose date update reports a change is
				// added even if both value updates return false.
				if(isUpdateA || isUpdateB || isUpdateC) {
					updateEcoBomList.add(ecoBom);
				}
			}
		}
		
		if(!updateEcoBomList.isEmpty()) {
			SaveServiceHelper.update(updateEcoBomList.toArray(new DynamicObject[updateEcoBomList.size()]));
		}
	}
	
}
