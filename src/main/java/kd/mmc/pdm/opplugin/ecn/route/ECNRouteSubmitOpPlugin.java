/*
 * Submits engineering change bills that change routes. It declares the product entry fields it
 * reads and registers a version-setting validator and a submit validator. Before the transaction,
 * it updates the engineering change routes of "D" entries and saves them. It then runs the same
 * operation key on every collected pdm_ecoroute record and cancels the bill operation with an
 * exception if that returns a message. When the transaction begins, each route-change entry's
 * ecorouteid is copied into ecoroutedata.
 */
package kd.mmc.pdm.opplugin.ecn.route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pdm.opplugin.ecn.ECNBaseOpPlugin;
import kd.mmc.pdm.opplugin.ecn.ECNSetVersionValueValidator;

/**
 * @Description 变更单工艺路线提交
 */
public class ECNRouteSubmitOpPlugin extends ECNBaseOpPlugin {
	
	private static final Log logger = LogFactory.getLog(ECNRouteSubmitOpPlugin.class);
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These fields are loaded so the entry reads below have values, including trandatetoday
		// under the business type.
		e.getFieldKeys().add("pentry.pentryroute");
		e.getFieldKeys().add("pentry.pentryroutename");
		e.getFieldKeys().add("pentry.pentryoldrtversion");
		e.getFieldKeys().add("pentry.pentrynewrtversion");
		e.getFieldKeys().add("pentry.ecorouteid");
		e.getFieldKeys().add("pentry.ecoroutedata");
		e.getFieldKeys().add("pentry.ecotype.trandatetoday");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 设置相关版本号
		e.addValidator(new ECNSetVersionValueValidator());		
		// 工艺变更路线，操作为提交操作校验插件
		e.addValidator(new ECNRouteSubmitValidatorPlugin());
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// 获取所有的工程变更工艺路线
		Set<Long> ecoRouteIds = getAllEcoObjIds(e.getDataEntities(), true);
		if (!ecoRouteIds.isEmpty()) {
			// One batch load serves every bill, so "D" entries take their route from this map.
			Map<Long, DynamicObject> ecoRouteMap = getEcoRouteMap(ecoRouteIds);
			// 待保存的工程变更工艺路线
			List<DynamicObject> updateEcoRouteList = new ArrayList<>(16);
			
			for (DynamicObject data : e.getDataEntities()) {
				boolean changeRoute = isRouteChange(data);
				if (!changeRoute) {
					continue;
				}
				DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
				for (int k = 0; k < pentrys.size(); k++) {
					DynamicObject pentry = pentrys.get(k);
					// 获取工程变更工艺路线编号id
					Long ecoRouteId = pentry.getLong("ecorouteid");
					// 变更版本控制
					String versionCtr = pentry.getString("entryversioncontrol");
					// 工艺路线名称
					String routeName = pentry.getString("pentryroutename");
					// 版本控制为D时修改工程变更工艺路线名称、编号和路线版本
					if ("D".equals(versionCtr)) {
						DynamicObject ecoRoute = ecoRouteMap.get(ecoRouteId);
						ecoRoute.set("name", routeName);
						// The number becomes "temp_" plus the route id; for example, id 123 gives
						// "temp_123".
						ecoRoute.set("number","temp_" + String.valueOf(ecoRouteId));
						ecoRoute.set("routeversion", pentry.get("pentrynewrtversion"));
						updateEcoRouteList.add(ecoRoute);
					} 
				}
			}
			// 批量保存工艺路线
			if (!updateEcoRouteList.isEmpty()) {
				// Saved in one call before execOperate, so the route operation sees the new name,
				// number and version.
				SaveServiceHelper.save(updateEcoRouteList.toArray(new DynamicObject[updateEcoRouteList.size()]));
			}
			
			// 调用工艺路线操作插件
			String errorMsg = execOperate(ecoRouteIds, "pdm_ecoroute", e.getOperationKey());
			if (!StringUtils.isEmpty(errorMsg)) {
				// Cancelling and then throwing stops the bill operation as soon as the route
				// operation returns any message.
				e.setCancel(true);
				throw new KDBizException(new ErrorCode("submitEcoRoute", errorMsg));
			}
		}
	}
	
	private Map<Long, DynamicObject> getEcoRouteMap(Set<Long> ecoRouteIdSet) {
		Map<Long, DynamicObject> maps = new HashMap<>(16);
		// Only id, number, name, version and routeversion are loaded, which covers the fields set
		// on "D" routes.
		DynamicObject[] ecoRoutes = BusinessDataServiceHelper.load(
				"pdm_ecoroute", "id,number,name,version,routeversion", new QFilter[] {
				new QFilter("id" , "in", ecoRouteIdSet)
		});
		for (DynamicObject dy : ecoRoutes) {
			maps.put(dy.getLong("id"), dy);
		}
		return maps;
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		for (DynamicObject data : e.getDataEntities()) {
			boolean changeRoute = isRouteChange(data);
			if (!changeRoute) {
				continue;
			}
			DynamicObjectCollection pentrys = data.getDynamicObjectCollection("pentry");
			int psize = pentrys.size();
			for (int k = 0; k < psize; k++) {
				DynamicObject pentry = pentrys.get(k);
				// Applies to every entry of a route-change bill, whatever its version control. The
				// value stored is the route id as a long.
				pentry.set("ecoroutedata", pentry.getLong("ecorouteid"));
			}
		}
	}
}
