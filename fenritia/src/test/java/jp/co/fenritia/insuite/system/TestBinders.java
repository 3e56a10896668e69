/*
 * Gives tests a signed-in account and binders to work on. signIn stores the account and a default
 * session in SessionValidator's thread-local values, and create reads the account back from there,
 * so signIn has to run first on the same thread. create inserts the binder in a transaction of its
 * own. When items are given, it also adds a one-block input form and saves it through the server
 * API. delete removes a binder that still exists and purges it, all in one transaction.
 */
package jp.co.fenritia.insuite.system;

import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIForm;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * Signs in on the test's thread as a request does, and creates binders as BinderAction.doInsert
 * and the form designer do.
 */
public final class TestBinders {

	private TestBinders() {
	}

	public static Account signIn(String loginId) throws Exception {
		// Clears whatever an earlier sign-in left on this thread before the new account's values
		// are copied in.
		SessionValidator.clearThreadLocalValues();
		Account account = Application.getHibikiApplication().getAccountManager().findByLoginId(loginId);
		SessionValidator.copyThreadLocalValues(SessionValidator.createDefaultSession(account), account);
		return account;
	}

	/** A binder of the signed-in account with the given items (handle, type, ...) in one block. */
	public static Binder create(String name, String... items) throws Exception {
		Binder binder = BRD.getBinderFactory().createNewBinder(SessionValidator.getRequestAccount());
		binder.setType(1);
		binder.setName(name);
		// the owner is the account's primary assigned account
		binder.setOwner(Application.getHibikiApplication().getAccountManager()
				.getAccountInstance(SessionValidator.getRequestAccount().getPrimaryAssignedAccount()));
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			BinderService.singleton.insert(db, binder);
			db.commit();
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db.close();
		}
		// Without items the binder gets no form. Items come in pairs of handle then item type, and
		// the handle is also used as the item's title.
		if (items.length > 0) {
			// as the form designer does for a binder without a form
			SmartCabinet cabinet = binder.getSmartCabinet();
			SmartForm form = cabinet.getManager().getFormFactory().createInstance();
			form.setXmlFilename(binder.getBaseDirectory() + "/input-layout.xml");
			BinderService.singleton.requireMetablock(form);
			cabinet.setFormXmlFilename(form.getXmlFilename());
			cabinet.getManager().getCabinetFactory().saveCabinet(cabinet, SessionValidator.getRequestAccount());
			SimpleLayoutBlock block = new SimpleLayoutBlock(form);
			block.setId(form.getNextBlockId());
			block.setColumns(1);
			// Walks the pairs from last to first and inserts each at position 0, so the block
			// shows them in argument order: for ("a", t1, "b", t2), i is 2 then 0, so b goes in
			// first and a is placed in front of it. With an odd count the first argument has no
			// pair and is not used.
			for (int i = items.length - 2; i >= 0; i -= 2) {
				FormItem item = form.getFactory().createFormItem(form, block, items[i + 1]);
				item.setId(form.getNextItemId());
				item.setHandle(items[i]);
				item.setTitle(items[i]);
				item.setPropertiesOnCommit();
				block.insertItem(0, item, 1, 1);
			}
			form.getBlockList().addBlock(block);
			new ServerAPIBinder(binder).saveForm(new ServerAPIForm(form));
		}
		return binder;
	}

	/** Deletes the binder (unless done) and purges it. */
	public static void delete(Binder binder) throws Exception {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			// Binder deletion is skipped when ServerService no longer finds the binder, so a test
			// may delete it itself; the purge by id runs either way.
			if (ServerService.getBinder(binder.getId()) != null) {
				BinderService.singleton.delete(db, binder);
			}
			BinderService.singleton.purgeBinder(db, binder.getId());
			db.commit();
		} finally {
			db.close();
		}
	}
}
