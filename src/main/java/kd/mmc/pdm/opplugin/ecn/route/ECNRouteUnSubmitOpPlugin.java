/*
 * Adds the product entry route fields (route, name, old and new route version, change route id and
 * data) to the loaded properties. All other behavior comes from ECNBaseOpPlugin.
 */
package kd.mmc.pdm.opplugin.ecn.route;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mmc.pdm.opplugin.ecn.ECNBaseOpPlugin;

/**
 * @Description 变更单工艺路线撤销
 */
public class ECNRouteUnSubmitOpPlugin extends ECNBaseOpPlugin {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("pentry.pentryroute");
		e.getFieldKeys().add("pentry.pentryroutename");
		e.getFieldKeys().add("pentry.pentryoldrtversion");
		e.getFieldKeys().add("pentry.pentrynewrtversion");
		e.getFieldKeys().add("pentry.ecorouteid");
		e.getFieldKeys().add("pentry.ecoroutedata");
	}
}
