/*
 * Turns a form item's calculation expression into a sandboxed JavaScript program and runs its
 * "calculate" function. prepareExecutionEnvironment builds the script on first use and caches it
 * in hibikiScript; evaluate calls it before each run, so a handler compiles its source at most
 * once after a successful build. getDynamicChangeResult checks the shared result map under that
 * map's lock and evaluates only when nothing is found. It then wraps a non-null result in the
 * target item's data object and stores it back. The static helpers build a read-only API document
 * for the current request account, which the script sees as the global "apiDoc".
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna;

import java.io.IOException;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ReadOnlyAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ParseException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.js.HibikiScript;
import jp.co.fenritia.insuite.system.js.impl.HibikiScriptJSImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DynaChangeJSHandler implements DynaChangeableItem {

	protected final static Log log = LogFactory
			.getLog(DynaChangeJSHandler.class);

	private final FormItem targetItem;

	private final String expression;

	/**
	 * Registered as the third defined class of the script, after DynaChangeableItems and
	 * DynaChangeableItemFunctions.
	 */
	private Class<?> functionsJS = DynaChangeableItemFunctionsJS.class;

	/**
	 * Stays null until prepareExecutionEnvironment finishes its setup; once set it is never
	 * rebuilt, so later changes to the system defaults do not reach this handler.
	 */
	private HibikiScript hibikiScript;
	/**
	 * Builds the API for the account that SessionValidator reports for the current request, using
	 * a server-side factory.
	 */
	public static SmartdbAPI getAPI() throws BinderException {
		Account account = SessionValidator.getRequestAccount();
		SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI
				.getAccount(account.getId()));

		return api;
	}
	/**
	 * Wraps a ServerAPIDocument in a ReadOnlyAPIDocument. The document is built for the cabinet's
	 * binder and for the DataRecord that DynaChangeHandler holds under the parameter "record".
	 */
	public static APIDocument getReadOnlyAPIDoc (SmartCabinet targetCabinet, long recordId) throws BinderException {
		SmartdbAPI api = getAPI();
		long binderId = getBinderId(targetCabinet);
		DataRecord dataRecord = (DataRecord) DynaChangeHandler.getParam("record");
		APIDocument apiDoc = new ServerAPIDocument(api.getDocumentManager(), binderId, dataRecord);
		ReadOnlyAPIDocument readOnlyDoc = new ReadOnlyAPIDocument(apiDoc);
		return readOnlyDoc;
	}
	// The binder id is the last "_"-separated part of the table name
	private static long getBinderId(SmartCabinet cabinet) {
		String[] arr = cabinet.getDatabase().getTableName().split("_");
		// For a table name "cab_data_42" the split gives ["cab", "data", "42"] and the result is
		// 42; a non-numeric last part throws NumberFormatException.
		return Long.parseLong(arr[arr.length - 1]);
	}
	/**
	 * Reads one record with the request account. Any exception is logged at info level and turns
	 * into a null result, and the database session is closed in every case.
	 */
	private static DataRecord getDataRecord(SmartCabinet targetCabinet, long recordId) {
		SmartDatabase smartDatabase = targetCabinet.getDatabase();
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		Account account = SessionValidator.getRequestAccount();
		DataRecord dataRecord = null;
		try {
			dataRecord = smartDatabase.get(db, recordId, account, null);
		} catch (Exception e) {
			log.info("error happened when getting DataRecord");
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return dataRecord;
	}
	/**
	 * Only the item and the expression are kept; the form argument is not stored.
	 */
	public DynaChangeJSHandler(FormItem targetItem, SmartForm form,
			String expression) {
		this.targetItem = targetItem;
		this.expression = expression;
	}

	public void prepareExecutionEnvironment(SmartCabinet cabinet, long recordId)
			throws IOException, ParseException, HibikiPluginException {

		// A handler whose expression is null never gets a script, so getDynamicChangeResult can
		// then only return results already in the map.
		if ((this.hibikiScript == null) && (this.expression != null)) {
			// beginTime stays 0 when trace is off, and the finally block only logs when trace is
			// on, so the 0 is never used in a duration.
			long beginTime = 0L;
			if (log.isTraceEnabled()) {
				beginTime = System.currentTimeMillis();
			}
			String jssrc = null;
			final int itemId = this.targetItem.getId();
			try {
				HibikiScriptJSImpl scriptImpl = new HibikiScriptJSImpl();

				jssrc = DynaChangeableLabelItem.getExp(this.expression);

				Configuration defaults = Application.getHibikiApplication()
						.getSystemDefault();
				String enabledJavaClasses = null;
				// If the allowed packages cannot be read, the error is logged and the controller
				// gets null; an unset instruction limit falls back to 1000000.
				try {
					enabledJavaClasses = defaults
							.getString("cab.dyna.js.packages");
				} catch (Exception e) {
					log.error("failed to set allowed packages", e);
				}
				int instructionCountLimit = defaults.defaultInt(
						"cab.dyna.js.instructionLimit", 1000000);

				scriptImpl.setSecurityController(enabledJavaClasses,
						instructionCountLimit);

				// This is a plain substring test, so "getClass" anywhere in the source is
				// rejected, even inside a string or comment, unless the controller enables all
				// Java packages.
				if ((jssrc.contains("getClass"))
						&& !scriptImpl.isEnableAllJavaPackages()) {
					throw new SecurityException("cannot call getClass in "
							+ jssrc);
				}

				scriptImpl.addDefinedClass(DynaChangeableItems.class);
				scriptImpl.addDefinedClass(DynaChangeableItemFunctions.class);
				scriptImpl.addDefinedClass(this.functionsJS);
				try {
					// If the API document cannot be built, the error is logged and the script is
					// still built without the "apiDoc" global.
					scriptImpl.putGlobalObject("apiDoc", getReadOnlyAPIDoc(cabinet, recordId));
				} catch (Exception e) {
					log.info("error happened when getting APIDocument");
				}
				// The script name carries the item id; for item 17 it is
				// "_dynaChangeableLabelItem_17".
				scriptImpl.setScriptSource("_dynaChangeableLabelItem_"
						+ itemId, jssrc, -1);

				scriptImpl.addPrepareFunctionHook(new CreateItemsObject());
				// Assigned only after every setup step; an exception before this line leaves the
				// field null, so the next call tries the whole build again.
				this.hibikiScript = scriptImpl;
			} finally {
				if (log.isTraceEnabled()) {
					log.trace("#parseExpression() took "
							+ new Long(System.currentTimeMillis() - beginTime)
									.toString() + "[ms]");
				}
			}
		}
	}

	/**
	 * Passes arguments to "calculate" in a fixed order: cabinet, recordId boxed as Long, trigger
	 * item, the three maps, and forceLookup as a Boolean. The script's return value comes back
	 * unchanged.
	 */
	public Object evaluate(SmartCabinet cabinet, long recordId,
			FormItem triggerItem, Map<FormItem, Object> currentValueMap,
			Map<FormItem, Object> lookupValueMap,
			Map<FormItem, Object> resultMap, boolean forceLookup)
			throws Throwable {

		prepareExecutionEnvironment(cabinet, recordId);

		Object result = this.hibikiScript.callFunction("calculate", new Object[] { cabinet, new Long(recordId),
				triggerItem, currentValueMap, lookupValueMap, resultMap,
				forceLookup ? Boolean.TRUE : Boolean.FALSE });

		return result;
	}

	@Override
	public FormItemData getDynamicChangeResult(SmartCabinet cabinet,
			long recordId, FormItem triggerItem,
			Map<FormItem, Object> currentValueMap,
			Map<FormItem, Object> lookupValueMap,
			Map<FormItem, Object> resultMap, boolean forceLookup)
			throws Throwable {

		long beginTime = 0L;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			DynaChangeableLabelData data = null;
			if (data == null) {
				// Both the read and the write of resultMap hold its monitor; any other code that
				// shares the map across threads must lock the same object.
				synchronized (resultMap) {
					data = (DynaChangeableLabelData) resultMap
							.get(this);
				}
			}
			// Evaluation runs only when the script already exists, so a handler that has not been
			// prepared elsewhere returns null here.
			if ((data == null) && (this.hibikiScript != null)) {
				Object result = evaluate(cabinet, recordId, triggerItem,
						currentValueMap, lookupValueMap, resultMap,
						forceLookup);
				// A null result stores nothing, and the method returns null.
				if (result != null) {
					// The target item's new data object must implement DynaChangeableLabelData, or
					// this cast throws ClassCastException.
					data = (DynaChangeableLabelData) this.targetItem.createNewDataObject(cabinet.getDatabase());
					data.setGenericValue(result);
					synchronized (resultMap) {
						resultMap.put(this.targetItem, data);
					}
				}
			}
			return (FormItemData) data;

		} finally {
			if (log.isTraceEnabled()) {
				long endTime = System.currentTimeMillis();
				log.trace("#getDynamicChangeResult() took "
						+ String.valueOf(endTime - beginTime) + "[ms]");
			}
		}
	}

}
