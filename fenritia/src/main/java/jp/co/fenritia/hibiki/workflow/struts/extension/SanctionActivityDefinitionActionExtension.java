/*
 * When the sanction feature is enabled and the activity is a sanction-route activity, copies the
 * integer routeId request parameter onto that activity and returns the same object. Otherwise the
 * activity comes back unchanged.
 */
package jp.co.fenritia.hibiki.workflow.struts.extension;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;
import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * 
 * 回覧の設定をactivityインスタンスのセッションストアをリセットする.<br/>
 *
 */
public class SanctionActivityDefinitionActionExtension  implements
		ActivityDefinitionActionExtension  {

	@Override
	public WfIndividualActivity resetIndividualActivity(
			WfIndividualActivity individual, HttpServletRequest request) {
		if (!Sanction.isEnabled()) {
			return individual;
		}
		if(individual instanceof WfActivity_SanctionRoute) {
			String route = request.getParameter("routeId");
			// A missing routeId, or one StringUtil.isIntegerString rejects, leaves the route
			// untouched. For example "12" sets route 12, while "abc" falls through to return the
			// activity as given.
			if (route != null && StringUtil.isIntegerString(route)) {
				int routeId = Integer.parseInt(route);
				WfActivity_SanctionRoute sanctionRouteIndividual = (WfActivity_SanctionRoute)individual;
				sanctionRouteIndividual.setRouteId(routeId);
				return sanctionRouteIndividual;				
			}
		} 
		return individual;
	}

}
