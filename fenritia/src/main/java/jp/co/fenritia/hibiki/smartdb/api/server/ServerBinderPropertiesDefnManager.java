/*
 * Collects the properties-pattern names configured for a binder and its ancestor binders,
 * resolving a binder key to an id first when one is given.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.BinderPropertiesDefnManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern.PropertiesPatternConfig;
import jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern.PropertiesPatternConfigManager;
import jp.co.fenritia.insuite.brd.service.BinderService;

import org.apache.commons.lang.StringUtils;

public class ServerBinderPropertiesDefnManager implements BinderPropertiesDefnManager {

	private SmartdbAPI api;
	
	public ServerBinderPropertiesDefnManager(SmartdbAPI api) {
		this.api = api;
	}
		
	/**
	 * {@inheritDoc}
	 */
	public List<String> getBinderPropertiesPatternNames(String binderKey) throws Exception {
		return getBinderPropertiesPatternNames(ServerService.findBinderIdByKey(binderKey));		
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getBinderPropertiesPatternNames(long binderId) {
		// Returns null, not an empty list, when no pattern configuration is loaded; callers must
		// tell that apart from a binder with no matching names.
		PropertiesPatternConfig propPatternConf = PropertiesPatternConfigManager.getConfig();
		if (propPatternConf != null) {
			Map<String, String> targetMap = propPatternConf.getTargetMap();
			List<String> patternNames = new ArrayList<String>();
			List<Long> pids = BinderService.singleton.getParentBinderIdList(binderId);
			String targetName;
			for (long id : pids) {
				// Id 0 is looked up under the key "system" and other ids under their decimal form.
				// For pids [0, 12] and a map {system=A}, the result is [A], because 12 has no
				// entry; empty names are skipped as well. Order follows the list from
				// getParentBinderIdList.
				targetName = targetMap.get(id == 0 ? "system" : String.valueOf(id));
				if (StringUtils.isNotEmpty(targetName)) {
					patternNames.add(targetName);
				}
			}
			return patternNames;			
		} 		 
		return null;
	}
	
}
