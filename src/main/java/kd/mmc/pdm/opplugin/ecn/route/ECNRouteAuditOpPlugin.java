/*
 * Runs the route side of auditing a technical data change bill. Before the audit transaction, each
 * route-change bill gets its own new transaction, which updates process entry status and activity
 * times, resets versions, applies the route update and refreshes the estimate status. A bill that
 * throws is rolled back and dropped from the entities that go on to be audited. After the audit,
 * entries whose change type has autoupdateorder set generate manufacturing technology changes, and
 * any failure text is saved on the bill. Error texts and counts collected in errorMap during the
 * first stage are reported at the end by throwAduitErrorMsg.
 */
package kd.mmc.pdm.opplugin.ecn.route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.business.ecoplatform.ECNUpdateRouteBusiness;
import kd.mmc.pdm.business.ecoplatform.EcoRouteUtils;
import kd.mmc.pdm.business.ecoplatform.GetEcoEffectManuftechBusiness;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.opplugin.ecn.ECNBaseOpPlugin;

/**
 * 【PLM】技术资料变更单 - 工艺相关操作
 * @公式支持 <pre>
 * 	无公式支持
 * </pre>
 */
public class ECNRouteAuditOpPlugin extends ECNBaseOpPlugin {
	
	private static final Log logger = LogFactory.getLog(ECNRouteAuditOpPlugin.class);
	/**
	 * Filled in beginOperationTransaction and read in afterExecuteOperationTransaction. It is
	 * keyed by bill number, plus the SUCCESSFUL_COUNT and FAILED_COUNT keys, whose values are
	 * stored as strings.
	 */
	private Map<String, String> errorMap = new HashMap<>(16);
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		super.onPreparePropertys(e);
		
		/*
		 * pentry.pentryroute  		产品分录信息.工艺路线
		 * pentry.pentryroutename  	产品分录信息.工艺路线版本名称
		 * pentry.pentryoldrtversion  	产品分录信息.原版本
		 * pentry.pentrynewrtversion  	产品分录信息.新版本
		 * pentry.ecorouteid  			产品分录信息.隐藏字段：工艺路线版本ID
		 * ecoroutedata 				工序信息分录集合数据
		 */
		e.getFieldKeys().add("pentry.pentryroute");
		// These keys add the product entry route fields to the loaded data entities, so the audit
		// steps and the validator can read them.
		e.getFieldKeys().add("pentry.pentryroutename");
		e.getFieldKeys().add("pentry.pentryoldrtversion");
		e.getFieldKeys().add("pentry.pentrynewrtversion");
		e.getFieldKeys().add("pentry.ecorouteid");
		e.getFieldKeys().add("pentry.ecoroutedata");
		// This loads the trandatetoday attribute of the change type that each product entry
		// references.
		e.getFieldKeys().add("pentry.ecotype.trandatetoday");
		
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator rejects bills before the transaction starts, so only bills that passed its
		// checks reach beginOperationTransaction.
		e.addValidator(new ECNRouteAuditValidatorPlugin());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dyncol = e.getDataEntities();
		String opName = e.getOperationKey();
		if(!"audit".equals(opName))
			return;
		// Reset on each audit, so that messages from an earlier operation on the same plugin
		// instance are not reported again.
		errorMap = new HashMap<String, String>(16);
		List<DynamicObject> newObjList = new ArrayList<DynamicObject>(10);
		// The entity list is replaced only when at least one bill is a route change. In that case
		// only the route bills that did not throw are passed on to the audit.
		boolean isRoute = Boolean.FALSE;
		for(int j=0;j<dyncol.length;j++) {//遍历数据包
			DynamicObject dObject = dyncol[j];
			if(!isRouteChange(dObject))
				continue;
			isRoute = Boolean.TRUE;
			newObjList.add(dObject);
			StringBuilder errors = new StringBuilder();
			// A new transaction per bill means that rolling back one failed bill leaves the
			// updates already made for other bills in place.
			try(TXHandle h = TX.requiresNew()){
				try {
					//获取所有单据的工序ID
					Set<Long> ecoBomIdSet = getAllEcoObjIds(dObject);
					//修改单据状态为流程中，更改工序的活动时间状态
					if(!ecoBomIdSet.isEmpty()){
						EcoRouteUtils.updateStatusAndActTime(ecoBomIdSet, dObject);
					}
					// 更新工序表“版本”为顺延前的初始版本
					auditInitVersionEcoObj(dObject);
					//更新工艺路线\工艺路线版本\工序信息分录\隐藏工序信息和流程中单据状态	
					String errorMsg = ECNUpdateRouteBusiness.getInstance().execUpdate(dObject);
					//现在审核的单据直接更新报价单的状态
					updateEstimateStatus(dObject);
					// A non-empty message from execUpdate puts the bill into errorMap even though
					// the bill stays in newObjList and is still audited.
					errors.append(errorMsg);
				} catch (Exception ex) {
					// Removing the bill here keeps the audit itself from running on a bill whose
					// route updates were rolled back.
					newObjList.remove(dObject);
					logger.error(ex);
					String errorMsg = ex.getMessage();
					// When the exception carries no message, the text built by PlatformUtils from
					// the exception is used instead, so the error entry is not blank.
					if(errorMsg == null || "".equals(errorMsg)){
						errorMsg = PlatformUtils.getExceptionString(ex);
					}
					errors.append(errorMsg);
					// Marking rollback undoes this bill's writes when the handle closes at the end
					// of the try-with-resources block.
					h.markRollback();
				}
				if(errors.length() > 0){
					errorMap.put(dObject.getString("billno"), errors.toString());
				}
			}
		}
		if(isRoute){//修改数据包里要执行审核操作的单据
			e.setDataEntities(newObjList.toArray(new DynamicObject[0]));
		}
		// Example: with 3 route bills where one throws, newObjList holds 2, so the success count
		// is "2" and the failure count is "1". Any bill that is not a route change also adds to
		// the failure count, because it is never added to newObjList.
		errorMap.put(SUCCESSFUL_COUNT, newObjList.size()+"");
		errorMap.put(FAILED_COUNT, (dyncol.length-newObjList.size())+"");
		
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		String opName = e.getOperationKey();
		if(!"audit".equals(opName))
			return;
		
		//重新获取执行操作后的单据
		DynamicObject[] dyncol = e.getDataEntities();
		List<DynamicObject> updateDataList = new ArrayList<DynamicObject>(16);
		for(int j=0;j<dyncol.length;j++) {//遍历数据包
			DynamicObject dObject = dyncol[j];
			if(!isRouteChange(dObject))
				continue;
			DynamicObjectCollection pentrys = dObject.getDynamicObjectCollection("pentry");
			Set<Long> updateOrderPentryIdSet = new HashSet<Long>(16);
			//获取变更类型勾选了自动更新订单的产品分录id
			for(DynamicObject obj : pentrys){
				DynamicObject ecoType = obj.getDynamicObject("ecotype");
				// An entry is selected only when its change type is set and has autoupdateorder
				// checked.
				if(ecoType != null && ecoType.getBoolean("autoupdateorder")){
					updateOrderPentryIdSet.add(obj.getLong("id"));
				}
			}
			if(!updateOrderPentryIdSet.isEmpty()){
				String errorMsg = "";
				//根据产品分录id生成生产工艺变更
				try {
					Map<String, Object> returnMap = GetEcoEffectManuftechBusiness.getInstance().createManuftechChangeByPentryId(updateOrderPentryIdSet);
					// A missing errormsg key in the returned map is treated as no error.
					errorMsg = returnMap.get("errormsg") == null ? "" : returnMap.get("errormsg").toString();
				} catch (Exception e1) {
					logger.error(e1);
					errorMsg = PlatformUtils.getSimpleExceptionString(e1);
				}
				
				if(errorMsg != null && !"".equals(errorMsg)){//如果存在报错，则将错误信息保存在变更单的报错信息中
					// Example: a 2500-character message is cut to its first 1900 characters before
					// being stored in the errormsg field.
					if(errorMsg.length() > 1900){
						errorMsg = errorMsg.substring(0, 1900);
					}
					dObject.set("errormsg", errorMsg);
					updateDataList.add(dObject);
				}
			}
		}
		if(!updateDataList.isEmpty()){
			// Only bills that received an error message are written back, all in one update call.
			SaveServiceHelper.update(updateDataList.toArray(new DynamicObject[updateDataList.size()]), OperateOption.create());
		}
		// This is called on every audit, whether or not any bill is a route change. It reports the
		// messages and counts that beginOperationTransaction gathered.
		throwAduitErrorMsg(errorMap);
		
	}
	
}
