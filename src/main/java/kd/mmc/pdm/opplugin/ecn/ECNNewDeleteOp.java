/*
 * Cleans up records tied to a change bill that is being deleted. First the delete operation adds
 * the product entry fields it needs. At the end of the transaction it removes the ECO BOM and ECO
 * route records that each entry references. After the transaction it removes the new BOM versions
 * the bill created. Version removal runs only for bills that isBomChange accepts and only for
 * entries whose version control is B. It also filters on the bill's number, so only versions that
 * carry this bill's number are deleted.
 */
package kd.mmc.pdm.opplugin.ecn;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class ECNNewDeleteOp extends ECNBaseOpPlugin {
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
        
        // The transaction events below read these entry fields, so they are listed here to be
        // loaded with the bill, after the fields the base plugin adds.
        e.getFieldKeys().add("pentry.pentrybom");
        e.getFieldKeys().add("pentry.pentryroute");
        e.getFieldKeys().add("pentry.pentryroutename");
        e.getFieldKeys().add("pentry.pentryecn");
        e.getFieldKeys().add("pentry.bomtype");
        
        e.getFieldKeys().add("pentry.entryversioncontrol");
        e.getFieldKeys().add("pentry.pentrynewversion");
        e.getFieldKeys().add("pentry.pentryoldversion");
        e.getFieldKeys().add("pentry.pentrynewrtversion");
        e.getFieldKeys().add("pentry.pentryoldrtversion");
        
        e.getFieldKeys().add("pentry.ecobomid");
        e.getFieldKeys().add("pentry.ecobomdata");
        e.getFieldKeys().add("pentry.ecorouteid");
        e.getFieldKeys().add("pentry.ecoroutedata");
    }
	 
	@Override
	 public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		
		// Ids are gathered per bill, so each bill issues at most two deletes, one per target
		// entity. isNullLong filters out any entry that has no linked ECO BOM or route.
		for (DynamicObject data : e.getDataEntities()) {
        	 DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
        	 
        	 List<Long> ecobomIdList = new ArrayList<Long>(16);
        	 List<Long> ecorouteIdList = new ArrayList<Long>(16);
        	 
        	 for(int k = 0;k < pentrys.size();k++) {
        		 DynamicObject pentry = pentrys.get(k);
        		 
        		 Long ecobomid = pentry.getLong("ecobomid");
        		 if(!PlatformUtils.isNullLong(ecobomid)) {
        			 ecobomIdList.add(ecobomid);
        		 }
        		 
        		 Long ecorouteid = pentry.getLong("ecorouteid");
        		 if(!PlatformUtils.isNullLong(ecorouteid)) {
        			 ecorouteIdList.add(ecorouteid);
        		 }
        	 }
        	 
        	 // Routes are deleted before BOMs. An empty list skips the call, so a bill with no
        	 // linked records issues no delete at all.
        	 if(!PlatformUtils.isNullList(ecorouteIdList)) {
        		 DeleteServiceHelper.delete("pdm_ecoroute", new QFilter[]{new QFilter("id", "in", ecorouteIdList)});
        	 }
        	 
        	 if(!PlatformUtils.isNullList(ecobomIdList)) {
        		 DeleteServiceHelper.delete("pdm_ecobom", new QFilter[]{new QFilter("id", "in", ecobomIdList)});
        	 }
         }
	 }
	 
	 @Override
	 public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		 for (DynamicObject data : e.getDataEntities()) {
			 // Bills that isBomChange rejects are passed over, and no version is deleted for them.
			 if(this.isBomChange(data)) {
				 DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
	        	 List<Object> pkList = new ArrayList<Object>(16);
	        	 String ecoBillNo = data.getString("billno");
	        	 
	        	 for(int k = 0;k < pentrys.size();k++) {
	        		 DynamicObject pentry = pentrys.get(k);
	        	 
	        		 String entryversioncontrol = pentry.getString("entryversioncontrol");
	        		 
	        		 // Only entries with version control B contribute. The new BOM version and the
	        		 // new route version keys go into one list because both are deleted from
	        		 // bd_bomversion_new.
	        		 if(StringUtils.equals(entryversioncontrol, "B")) {
	        			 DynamicObject pentrynewversion = pentry.getDynamicObject("pentrynewversion");
	        			 if(null != pentrynewversion) {
	        				 pkList.add(pentrynewversion.getPkValue());
	        			 }
	        			 
	        			 DynamicObject pentrynewrtversion = pentry.getDynamicObject("pentrynewrtversion");
	        			 if(null != pentrynewrtversion) {
	        				 pkList.add(pentrynewrtversion.getPkValue());
	        			 }
	        		 }
	        	 }
	        	 
	        	 if(!PlatformUtils.isNullList(pkList)) {
	        		 // Example: entries with new versions 101 and 102 on bill X give id in (101,
	        		 // 102) and ecnbillno = X, so a version is deleted only if it carries this
	        		 // bill's number.
	        		 QFilter qfilter = new QFilter("id", "in", pkList);
	        		 qfilter.and(new QFilter("ecnbillno", "=", ecoBillNo));
	        		 
	        		 DeleteServiceHelper.delete("bd_bomversion_new", new QFilter[]{qfilter});
	        	 }
			 }
		 }
	 }
	 
}
