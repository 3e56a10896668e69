/*
 * Implements DocumentControlManager over SimpleDocumentActionHookPoint, with one stored record per
 * binder and HookType. Copying, listing and the enabled check each build a hook point for a binder
 * and type and then call load or save on it. Runtime hook points are provided as a
 * SimpleDocumentActionHookPoints for the given API and binder.
 */
package jp.co.fenritia.hibiki.smartdb.documentcontrol;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.documentcontrol.SimpleDocumentActionHookPoint.HookType;
import jp.co.fenritia.hibiki.smartdb.hookpoints.DocumentActionHookPoints;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;

/**
 * ドキュメントアクションのフック管理
 */
public class DocumentControlManagerImpl implements DocumentControlManager {

	/**
	 * コンストラクタ
	 */
	public DocumentControlManagerImpl() {
	}

	@Override
	public DocumentActionHookPoints getSimpleDocumentActionHookPoints(SmartdbAPI api, Binder binder) {
		return new SimpleDocumentActionHookPoints(api, binder);
	}

	@Override
	public void copyDocumentControlInfo(Binder.CopiedBinder copiedBinder, Binder templateBinder, Account updAccount)
			throws Exception {
		// Each type is loaded from the template and saved to the copy with a new updater and date;
		// an exception stops the loop, and types saved before it stay saved.
		for( HookType hookType : HookType.values() ){
			SimpleDocumentActionHookPoint templateHook = new SimpleDocumentActionHookPoint(templateBinder, hookType);
			templateHook.load();

			SimpleDocumentActionHookPoint copiedHook = new SimpleDocumentActionHookPoint(copiedBinder, hookType);
			copiedHook.setEnabled(templateHook.isEnabled());
			copiedHook.setSource(templateHook.getSource());
			copiedHook.setUpdAccount(updAccount);
			copiedHook.setUpdDate(new Date());

			copiedHook.save();
		}
	}

	@Override
	public List<?> getSimpleDocumentActionHookPointDefinitions(Binder binder) throws Exception {
		List<SimpleDocumentActionHookPoint> hooks = Lists.newArrayList();
		// One loaded hook per HookType in declaration order, the same list
		// DocumentControlAction.list builds.
		for( SimpleDocumentActionHookPoint.HookType hookType : HookType.values() ){
			SimpleDocumentActionHookPoint hook = new SimpleDocumentActionHookPoint(binder, hookType);
			hook.load();
			hooks.add(hook);
		}

		return hooks;
	}

	@Override
	public boolean isSimpleHookPointEnabled(Binder binder, String hookMethod) {
		Configuration defaults = Application.getHibikiApplication().getSystemDefault();
        // With the feature switched off, false is returned without reading storage.
        if( !defaults.defaultBoolean("hibiki.brd.documentControl.enable", false) ) return false;

		// The type name is "server_" plus hookMethod, so "foo" gives server_foo; a name with no
		// such constant makes valueOf throw outside the try.
		SimpleDocumentActionHookPoint hook = new SimpleDocumentActionHookPoint(binder, 							HookType.valueOf("server_" + hookMethod));
		// Load failures are swallowed, and the check goes on with the hook as it then stands.
		try{
			hook.load();
		}catch(Exception e){
			/*through*/
		}

        // True only when the hook is enabled and its source is neither null nor empty.
        return hook.isEnabled() && !StringUtils.isEmpty(hook.getSource());
    }
}
