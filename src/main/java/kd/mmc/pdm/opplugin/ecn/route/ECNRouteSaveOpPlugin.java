/*
 * Prepares route-change bills during the save transaction. For each one it fills a blank bill name
 * with the bill number and copies each product entry's route version id into ecoroutedata. It also
 * registers the route save validator, which runs before this transaction.
 */
package kd.mmc.pdm.opplugin.ecn.route;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mmc.pdm.opplugin.ecn.ECNBaseOpPlugin;

/**
 * 【PLM】技术资料变更单  保存操作插件
 * @公式支持 <pre>
 * 	无公式支持
 * </pre>
 */
public class ECNRouteSaveOpPlugin extends ECNBaseOpPlugin {
	
	/**
	 * The empty body does not call super, so the base class's field preparation is not run for
	 * save.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ECNRouteSaveValidatorPlugin());
	}
	
	/**
	 * 保存事务开始事件
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		for (DynamicObject data : e.getDataEntities()) {
			//判断该业务单据是否为工艺路线
			if(!isRouteChange(data))
				continue;
			String ecnbillno = data.getString("billno");
			String ecnName = data.getString("name");
			// Example: a bill numbered ECN001 saved with a blank name is stored with the name
			// ECN001.
			if(StringUtils.isBlank(ecnName)){//如果为空，则默认使用ECN单号作为ECN名称
				data.set("name", ecnbillno);
			}
			
			//冗余保存获取工艺路线数据集ID
			DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
			int psize = pentrys.size();
			for(int k=0;k<psize;k++){
				DynamicObject pentry = pentrys.get(k);
				// After this loop, every product entry of the bill holds in ecoroutedata the same
				// id as in ecorouteid.
				pentry.set("ecoroutedata", pentry.getLong("ecorouteid"));
			}
		}
	}
}
