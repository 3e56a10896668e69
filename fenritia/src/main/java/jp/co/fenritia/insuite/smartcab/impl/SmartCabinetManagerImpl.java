/*
 * Builds and holds the shared helpers of the cabinet subsystem: the cabinet and form factories,
 * the item and record finders, the table-view and data-filter factories, and the form item data
 * cache. All of them are created once in the constructor and handed out by plain getters, so every
 * caller shares the same instances. The cabinet factory and the cache are made through protected
 * create methods that a subclass can override. init and terminate only write a log line.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataRecordFinder;
import jp.co.fenritia.insuite.smartcab.FormItemDataCache;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetFactory;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.cache.NullCache;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterFactoryImpl;
import jp.co.fenritia.insuite.smartcab.impl.tview.TableViewFactoryImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

/**
 * Hibiki上での、キャビネットに関する処理を司る基盤クラス。
 * このクラスが保持する各々のFactoryクラスを通して、あらゆるキャビネット処理が開始される。
 * 提供される主なメソッドは以下の通り。
 * <ul>
 * <li><code>getFormFactory</code></li> SmartFormインスタンスを生成するファクトリークラスを取得する。
 * <li><code>getCabinetFactory</code></li> SmartCabinetインスタンスを生成するファクトリークラスを取得する。
 * <li><code>getDataFilterFactory</code></li> DataFilterインスタンスを生成するファクトリークラスを取得する。
 * <li><code>getTableViewFactory</code></li> TableViewインスタンスを生成するファクトリークラスを取得する。
 * <li><code>getFormItemFinder</code></li> SmartFormなどが内部的に扱う、各々のフォームに配置されるフォーム項目の検索クラスを取得する。
 * <li><code>getFormItemDataCache</code></li> SmartFormなどが内部的に扱う、フォームデータのキャッシュを取得する。
 * </ul>
 */
public class SmartCabinetManagerImpl implements SmartCabinetManager {

	private static Log log = LogFactory.getLog(SmartCabinetManagerImpl.class);

	/**
	 * Each field is assigned only in the constructor; the shown class has no setters.
	 */
	private SmartCabinetFactory cabinetFactory = null;
	private SmartFormFactory formFactory = null;
	private FormItemFinder formItemFinder = null;
	private DataRecordFinder dataRecordFinder = null;
	/**
	 * Refers to the same object as formItemFinder, so both getters return one finder.
	 */
	private FormItemFinder definedFormItemFinder = null;
	private TableViewFactory tableViewFactory = null;
	private DataFilterFactory dataFilterFactory = null;
	private FormItemDataCache formItemDataCache = null;

	@Override
	public SmartFormFactory getFormFactory() {
		return this.formFactory;
	}

	@Override
	public SmartCabinetFactory getCabinetFactory() {
		return this.cabinetFactory;
	}

	@Override
	public FormItemFinder getFormItemFinder() {
		return this.formItemFinder;
	}

	public FormItemFinder getDefinedFormItemFinder() {
		return this.definedFormItemFinder;
	}

	@Override
	public TableViewFactory getTableViewFactory() {
		return this.tableViewFactory;
	}

	@Override
	public DataFilterFactory getDataFilterFactory() {
		return this.dataFilterFactory;
	}

	@Override
	public FormItemDataCache getFormItemDataCache() {
		return this.formItemDataCache;
	}

	/**
	 * The constructor calls the overridable create methods, so an override runs before any
	 * subclass field initializers have executed. The form factory receives this manager, which
	 * SmartCabinetImpl later reads back through getFormFactory.
	 */
	public SmartCabinetManagerImpl(ServletContext servletContext) {
		this.cabinetFactory = this.createSmartCabinetFactory();
		this.formFactory = new SmartFormFactoryImpl(this);
		this.formItemFinder = new FormItemFinderImpl();
		this.definedFormItemFinder = formItemFinder;
		this.dataRecordFinder = new DataRecordFinderImpl();
		this.tableViewFactory = new TableViewFactoryImpl();
		this.dataFilterFactory = new DataFilterFactoryImpl();
		this.formItemDataCache = createFormItemDataCache();
	}

	@Override
	public void init() {
		log.info("Initialize SmartCabinetManager.");
	}

	@Override
	public void terminate() {
		log.info("Terminate SmartCabinetManager.");
	}

	protected SmartCabinetFactory createSmartCabinetFactory() {
		return new SmartCabinetFactoryImpl(this);
	}

	/**
	 * The default is a NullCache; a subclass can override this to supply another cache.
	 */
	protected FormItemDataCache createFormItemDataCache() {
		return new NullCache();
	}

	/**
	 * データレコードを検索するクラスを取得する。
	 * 
	 * @return データレコードを検索するクラス
	 */
	@Override
	public DataRecordFinder getDataRecordFinder() {
		return dataRecordFinder;
	}

	/**
	 * SmartFormExceptionをActionMessagesに変換する。 キャビネットIDとアイテムIDから計算するkey値は。
	 * "item_" &lt;cabinet-id&gt; "_" &lt;item-id&gt;
	 * 
	 * @param cabinet
	 *            キャビネット
	 * @param messages
	 *            アクションメッセージ
	 * @param formException
	 *            フォーム例外
	 */
	@Override
	public void convertSmartFormException(SmartCabinet cabinet,
			ActionMessages messages, SmartFormException formException) {
		// Only entries whose value is an ActionErrorException are converted; all other entries are
		// skipped without a message. For example, cabinet 12 with an error on item 3 produces the
		// key "item_12_3".
		Map<Integer, Throwable> exceptionMap = formException.getExceptionMap();
		for (Iterator<Integer> it = exceptionMap.keySet().iterator(); it
				.hasNext();) {
			Integer itemId = it.next();
			Exception exception = (Exception) exceptionMap.get(itemId);
			if (exception instanceof ActionErrorException) {
				messages.add("item_" + String.valueOf(cabinet.getId()) + "_"
						+ itemId.toString(), ((ActionErrorException) exception)
						.getError());
			}
		}
	}
}
