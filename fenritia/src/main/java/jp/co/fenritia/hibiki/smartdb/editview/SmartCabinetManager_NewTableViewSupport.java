/*
 * Cabinet manager that supplies its own table view factory and forwards the data filter, record
 * finder, form factory, item cache, item finder and termination calls to a parent manager. init
 * registers this instance with BinderService in place of the default SmartCabinetManager. Code
 * that gets its table view factory from the cabinet's manager can then receive this class's
 * TableViewFactoryImpl, which HistoryViewUtil casts to.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataRecordFinder;
import jp.co.fenritia.insuite.smartcab.FormItemDataCache;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.SmartCabinetManagerImpl;

/**
 * 親のSmartCabinetManagerに処理を委譲しつつ
 * 新リストビュー用のリストビューファクトリを提供する
 */
public class SmartCabinetManager_NewTableViewSupport extends SmartCabinetManagerImpl{
	/** リストビューファクトリの保持 */
	TableViewFactory tvf = new TableViewFactoryImpl();
	/**
	 * Manager that receives every delegated call; it is set once in the constructor.
	 */
	private final SmartCabinetManager parent;

	public SmartCabinetManager_NewTableViewSupport(ServletContext servletContext,SmartCabinetManager parent) {
		super(servletContext);
		this.parent = parent;
	}

	@Override
	public TableViewFactory getTableViewFactory() {
		return tvf;
	}

	@Override
	public void init(){
		BinderService.singleton.replaceDefaultInstance(SmartCabinetManager.class, this);
	}

	@Override public DataFilterFactory getDataFilterFactory() {
		return parent.getDataFilterFactory();
	}

	@Override public DataRecordFinder getDataRecordFinder() {
		return parent.getDataRecordFinder();
	}

	@Override public SmartFormFactory getFormFactory() {
		return parent.getFormFactory();
	}

	@Override public FormItemDataCache getFormItemDataCache() {
		return parent.getFormItemDataCache();
	}

	@Override public FormItemFinder getFormItemFinder() {
		return parent.getFormItemFinder();
	}

	@Override
	public void terminate() {
		// Only the parent is terminated; this manager's own factory is left as it is.
		parent.terminate();
	}
}
