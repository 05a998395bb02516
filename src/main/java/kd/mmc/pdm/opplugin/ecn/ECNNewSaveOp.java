/*
 * Save operation for change bills. It registers the save validator and then prepares each BOM
 * change bill inside the transaction before it is written. A blank name takes the bill number, the
 * change type is set to A, and each product entry copies its ecobomid into ecobomdata.
 */
package kd.mmc.pdm.opplugin.ecn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class ECNNewSaveOp extends ECNBaseOpPlugin {
	 
	 /**
	  * Overrides the base method without calling it, so this save requests no extra fields.
	  */
	 @Override
     public void onPreparePropertys(PreparePropertysEventArgs e) {
    }
	 
	 @Override
     public void onAddValidators(final AddValidatorsEventArgs e) {
		 e.addValidator(new ECNNewSaveValidator());
     }
	 
	 @Override
     public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		 super.beginOperationTransaction(e);
		 
		 DynamicObject[] dataEntity = e.getDataEntities();
		 for (DynamicObject data : dataEntity) {
			 
			 if(this.isBomChange(data)) {
				 // Example: a bill numbered E001 whose name is empty or only whitespace is saved
				 // with the name E001.
				 String ecnbillno = data.getString("billno");
				 String ecnName = data.getString("name");
				 
				 if(StringUtils.isBlank(ecnName)) {
					 data.set("name", ecnbillno);
				 }
				 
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
}
