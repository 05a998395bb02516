/*
 * Unsubmit step for change bills. For each BOM change bill, it looks at every entry whose change
 * type has a positive trandatetoday. It loads the linked ECO BOM one record at a time and calls
 * updateEcoBomTransDate with the negated day count and true as the last argument, where submit
 * passes the positive count and false.
 */
package kd.mmc.pdm.opplugin.ecn;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.EcoUtils;
import kd.mmc.pdm.common.util.ECNNewUtil;

public class ECNNewUnSubmitOp extends ECNBaseOpPlugin {
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
        e.getFieldKeys().add("pentry.pentrybom");
        e.getFieldKeys().add("pentry.pentryecn");
        e.getFieldKeys().add("pentry.bomtype");
        e.getFieldKeys().add("pentry.pentrynewversion");
        e.getFieldKeys().add("pentry.pentryoldversion");
        e.getFieldKeys().add("pentry.ecobomid");
        e.getFieldKeys().add("pentry.ecobomdata");
        e.getFieldKeys().add("pentry.ecotype.trandatetoday");
    }
	
	@Override 
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		
		DynamicObject[] dataEntity = e.getDataEntities();
		String key = e.getOperationKey();
		
		// Any operation key other than unsubmit leaves the records untouched.
		if (!StringUtils.equals("unsubmit", key)) {
			return;
		}
		
		// The selected field list is fetched once and reused for every record loaded below.
		String selectsic = EcoUtils.getEcoBomSic();
		
		for(int j = 0;j < dataEntity.length;j++) {
			DynamicObject dObject = dataEntity[j];
			
			if(!this.isBomChange(dObject)) {
				continue;
			}
			
			DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
			
			for (int i = 0; i < pentrys.size(); i++) {
				DynamicObject entry = pentrys.get(i);
				
				DynamicObject ecoType = entry.getDynamicObject("ecotype");
				
				Long ecoBomId = entry.getLong("ecobomid");
				
				// Example: trandatetoday 3 loads the record and passes -3, while 0 or a missing
				// change type loads nothing.
				int tranDateToDay = ecoType == null ? 0 : ecoType.getInt("trandatetoday");
				
				if(tranDateToDay > 0) {
					DynamicObject ecoBom = BusinessDataServiceHelper.loadSingle(ecoBomId, "pdm_ecobom", selectsic);
					ECNNewUtil.updateEcoBomTransDate(ecoBom, (0 - tranDateToDay), Boolean.TRUE);
				}
			}
		}
	}
}
