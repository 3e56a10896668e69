/*
 * Implements the built-in functions that dynamically changing item formulas call from Rhino
 * scripts: number arithmetic and formatting, string joining and slicing, date arithmetic and
 * formatting, lookups of a value through another record, and sums, averages and row counts over
 * child-form rows. Nearly every function takes a DynaChangeableItems context as its first script
 * argument and converts the remaining arguments through the DynaChangeHandler.parseAs helpers. A
 * wrong argument count or type raises a script runtime error. Lookup moves through several stages
 * to find a key value: the items' own lookup map, invisible-item handling, the database, then
 * defaults. It then asks the related item's DataRecordSource for the target item's data. The
 * child-form functions read the "apiDoc" and "cabinet" parameters from DynaChangeHandler.getParam,
 * so those must be set before a script calls them.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.exception.IgnoreableException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.helper.NumberFormatter;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.CheckBoxItem;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.EqualsFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Rhino exposes each public static jsFunction_ method with the (Context, Scriptable, Object[],
 * Function) signature as a variadic script function, so args holds every script argument in order,
 * starting with the items context.
 */
public class DynaChangeableItemFunctions extends ScriptableObject {
	private static final long serialVersionUID = 858366354086873290L;
	private static Log log = LogFactory.getLog( DynaChangeableItemFunctions.class );
	private static final String CLASS_NAME = "DynaChangeableItemFunctions";

	@Override
	public String getClassName() {
		// Rhino uses this value as the class name of the scriptable object defined from this
		// class.
		return CLASS_NAME;
	}

//	functions
	/**
	 * 四捨五入関数
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static Object jsFunction_roundNumber(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) {

		// Expects (items, number[, scale[, mode]]) and returns a String, or "" when the number
		// does not parse. Example: roundNumber(items, "2.345", 2) uses scale 2 and HALF_UP, giving
		// "2.35". A negative scale rounds to the left of the point, so 123 with scale -1 gives
		// "1.2E+2".
		if (args.length >= 2 && args[0] instanceof DynaChangeableItems) {
			DynaChangeableItems items = (DynaChangeableItems) args[0];

			BigDecimal number = DynaChangeHandler.parseAsBigDecimal(items, args[1]);
			if (number == null) {
				return "";
			}

			// A scale or mode that fails to parse with a LookupException is left null and falls
			// back to the default below.
			Integer scale = null;
			if (args.length >= 3) {
				try {
					scale = DynaChangeHandler.parseAsInteger(items, args[2]);
				} catch (LookupException ex) {
					// 初期値で動作
				}
			}
			// The default scale is 0, so roundNumber(items, "2.5") gives "3".
			if (scale == null) {
				scale = new Integer(0);
			}
			Integer roundMode = null;
			if (args.length >= 4) {
				try {
					roundMode = DynaChangeHandler.parseAsInteger(items, args[3]);
				} catch (LookupException ex) {
					// 初期値で動作
				}
			}
			if (roundMode == null) {
				// The mode is one of BigDecimal's ROUND_ constants. HALF_UP is used when no mode
				// is given.
				roundMode = new Integer(BigDecimal.ROUND_HALF_UP);
			}

			// setScale rejects an unknown mode number with IllegalArgumentException, and the catch
			// then rounds HALF_UP instead.
			try {
				return number.setScale(scale, roundMode).toString();
			} catch ( IllegalArgumentException ex ){
			    //モードに不正な値を指定されてもエラーとせずHALF_UPとみなす
				return number.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
			}

		}
		else {
			// Context.reportRuntimeError builds an EvaluatorException, which is thrown here so the
			// script sees a runtime error.
			throw Context.reportRuntimeError("invalid argument type");
		}

	}

	/**
	 * 加算関数
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static BigDecimal jsFunction_sum(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) {

		// Needs only the items argument. With no values it returns 0. Any argument for which
		// parseAsBigDecimal returns null is skipped, so 1.5, an unparsed value and 2 sum to 3.5.
		if (args.length >= 1 && args[0] instanceof DynaChangeableItems) {
			DynaChangeableItems items = (DynaChangeableItems) args[0];

			BigDecimal result = new BigDecimal(0);

			for (int i = 1; i < args.length; i++) {

				BigDecimal val = DynaChangeHandler.parseAsBigDecimal(items, args[i]);

				if (val != null) {
					result = result.add(val);
				}
			}

			return result;
		}
		else {
			throw Context.reportRuntimeError("invalid argument type");
		}

	}

	/**
	 * 平均関数
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static BigDecimal jsFunction_average(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) {

		// Only values that parse count toward the divisor. The values 1, 2 and 2 give 5/3 =
		// 1.6666666666666667. If no value parses, the result is 0 rather than a division by zero.
		if (args.length >= 2 && args[0] instanceof DynaChangeableItems) {
			DynaChangeableItems items = (DynaChangeableItems) args[0];

			BigDecimal result = new BigDecimal(0);
			int num = 0;

			for (int i = 1; i < args.length; i++) {

				BigDecimal val = DynaChangeHandler.parseAsBigDecimal(items, args[i]);

				if (val != null) {
					result = result.add(val);
					num++;
				}
			}

			if (num > 0) {
				// 最大桁数は BigDecimal.valueOf(1).divide(BigDecimal.valueOf(3), RoundingMode.HALF_EVEN) の結果が
				// 0.3333333333333333 と表現されているので... (浮動小数点形式に変更してしまうと 0.33333334 となる)
				result = result.divide(new BigDecimal(num), 16, RoundingMode.HALF_EVEN);
			}

			return result;
		}
		else {
			throw Context.reportRuntimeError("invalid argument type");
		}

	}

	/**
	 * 絶対値関数
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static BigDecimal jsFunction_abs(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) {

		// Reads only args[1]; extra arguments are ignored. Returns null when the value does not
		// parse.
		if (args.length >= 2 && args[0] instanceof DynaChangeableItems) {
			DynaChangeableItems items = (DynaChangeableItems) args[0];

			BigDecimal val = DynaChangeHandler.parseAsBigDecimal(items, args[1]);
			return (val != null) ? val.abs() : null;
		}
		else {
			throw Context.reportRuntimeError("invalid argument type");
		}

	}

	/**
	 * 最小値の検索関数
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static BigDecimal jsFunction_min(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) {

		// Values that do not parse are skipped, and the result is null when none parse. The
		// comparison is strict and compareTo ignores scale, so on a tie such as 2.0 and 2 the
		// earlier argument is kept.
		if (args.length >= 2 && args[0] instanceof DynaChangeableItems) {
			DynaChangeableItems items = (DynaChangeableItems) args[0];

			BigDecimal result = null;

			for (int i = 1; i < args.length; i++) {

				BigDecimal val = DynaChangeHandler.parseAsBigDecimal(items, args[i]);

				if (val != null) {
					if (result != null) {
						if ( val.compareTo(result) < 0) {
							result = val;
						}
					} else {
						result = val;
					}
				}
			}

			return result;
		} else {
			throw Context.reportRuntimeError("invalid argument type");
		}
	}

	/**
	 * 最大値の検索関数
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static BigDecimal jsFunction_max(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) {

		// Works like min with the comparison reversed. The result is null when no value parses,
		// and on ties the first of the equal values is kept.
		if (args.length >= 2 && args[0] instanceof DynaChangeableItems) {
			DynaChangeableItems items = (DynaChangeableItems) args[0];

			BigDecimal result = null;;

			for (int i = 1; i < args.length; i++) {

				BigDecimal val = DynaChangeHandler.parseAsBigDecimal(items, args[i]);

				if (val != null) {
					if (result != null) {
						if (val.compareTo(result) > 0) {
							result = val;
						}
					} else {
						result = val;
					}
				}
			}

			return result;
		} else {
			throw Context.reportRuntimeError("invalid argument type");
		}
	}

	/**
	 * 文字列結合関数
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static String jsFunction_concatenate(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) {

		// Arguments that parse to null add nothing, so the result is "" when all of them are null.
		if (args.length >= 2 && args[0] instanceof DynaChangeableItems) {
			DynaChangeableItems items = (DynaChangeableItems) args[0];

			StringBuilder result = new StringBuilder();

			for (int i = 1; i < args.length; i++) {

				String val = DynaChangeHandler.parseAsString(items, args[i]);

				if (val != null) {
					result.append(val);

				}
			}

			return result.toString();
		} else {
			throw Context.reportRuntimeError("invalid argument type");
		}
	}

	/**
	 * 数値形式変換関数
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static Object jsFunction_formatNumber(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) {

		// The number may be null and is passed on as is. A format that fails to parse with a
		// LookupException is passed as null. The request locale and this class's log go to
		// NumberFormatter, which produces the returned value.
		if (args.length >= 3 && args[0] instanceof DynaChangeableItems) {
			DynaChangeableItems items = (DynaChangeableItems) args[0];

			BigDecimal number = DynaChangeHandler.parseAsBigDecimal(items, args[1]);
			String format = null;
			try {
				format = DynaChangeHandler.parseAsString(items, args[2]);
			} catch (LookupException ex) {
				format = null;
			}

			Locale locale = SessionValidator.getRequestLocale();

			return NumberFormatter.format(number, format, locale, log);
		} else {
			throw Context.reportRuntimeError("invalid argument type");
		}

	}

	/**
	 * フェーク AccountListItem を生成
	 *
	 * @param items
	 * @param accountListData
	 * @return
	 */
	private static AccountListItem getFakeAccountListItem(DynaChangeableItems items,
			AccountListData accountListData) {
		// AccountListData が複数のときの対応
		AccountList al = accountListData.getAccountDataList();
		// An account item may carry only one account for a lookup. More than one is reported as
		// too many entries, and none is reported as a failed lookup.
		if ( al != null ) {
			if ( al.size() > 1 ) {
				// account items only allow single item selection, tell user the error
				throw new ActionErrorException("smartcab.error.item.AccountList.tooManyEntries",
						"CAB");
			}

			if (al.size() == 0) {
				// account item contains no account item
				throw new ActionErrorException(
						"smartcab.error.item.DynaChangeableLabel.failedToLookup",
						"CAB");
			}
		}
		// A missing account list is also reported as a failed lookup.
		if ( al == null ) {
			throw new ActionErrorException(
					"smartcab.error.item.DynaChangeableLabel.failedToLookup",
					"CAB");
		}
		// At this point the list holds exactly one account.
		return getFakeAccountListItem( items, (Account) al.get( 0 ) );
	}

	/**
	 * Builds an AccountListItem with no form or block data and registers the account as that
	 * item's lookup value in items, so stage 1 of lookup reads the account back through
	 * items.getLookupValue.
	 */
	private static AccountListItem getFakeAccountListItem(DynaChangeableItems items,
			Account account) {
		AccountListItem fake = AccountListItem.createInstance(null, null);
		items.setLookupValue(fake, account);
		return fake;
	}

	/**
	 * Static cache of the cab.dyna.lookup.always-refresh setting, shared by every lookup in the
	 * JVM. It stays null until the first isAlwaysRefresh call.
	 */
	private static Boolean alwaysRefresh = null;

	// always-refresh プロパティを取得
	private static boolean isAlwaysRefresh() {
		if (alwaysRefresh != null) {
			return alwaysRefresh;
		}

		try {
			// Read only once. If reading the setting fails, false is cached, so the setting is not
			// asked for again.
			alwaysRefresh = Application.getHibikiApplication().getSystemDefault()
					.getBoolean("cab.dyna.lookup.always-refresh", false);
		} catch (Exception ex) {
			log.error("failed to get cab.dyna.lookup.always-refresh, assuming default false");
			alwaysRefresh = false;
		}

		return alwaysRefresh;
	}

	/**
	 * lookup(relatedItem, targetItem) のパターン
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws IgnoreableException
	 */
	public static Object jsFunction_lookup(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) throws IgnoreableException {

		// Exactly two arguments go to the script-side implementation in
		// DynaChangeableItemFunctionsJS. Three or more take the Java path, where args[0] is the
		// items context, args[1] the related item and args[2] the target item.
		if (args.length == 2) {
			return DynaChangeableItemFunctionsJS.lookup(cx, thisObj, args, funObj);
		}

		if (args.length < 3) {
			throw Context.reportRuntimeError("invalid argument type");
		}

		// Context.jsToJava unwraps the scripted items object, and an argument it cannot convert
		// ends in a script error.
		DynaChangeableItems items = (DynaChangeableItems) Context.jsToJava(args[0],
				DynaChangeableItems.class);

		// The items' force-update flag decides whether stage 2 may read the database.
		return lookup(items, args, items.getForceUpdateFlag());

	}

	/**
	 * A value counts as empty when it is null, when it is form item data whose isEmpty is true or
	 * throws, or when its string form is "".
	 */
	private static boolean isLookupValueEmpty(Object val) {


		if (val == null) {
			return true;
		}

		if (val instanceof AbstractFormItemData) {
			try{
				return (((AbstractFormItemData) val).isEmpty());
			} catch(Exception e){
				return true;
			}
		}

		return StringUtils.isEmpty(val.toString());
	}

	/**
	 * lookupの本処理が行われるメソッド
	 *
	 * @param items
	 * @param args
	 * @param forceUpdate
	 * @return
	 */
	public static Object lookup(DynaChangeableItems items, Object[] args, boolean forceUpdate) {
		Account viewer = SessionValidator.getRequestAccount();
		SmartCabinet cabinet = items.getCabinet();
		SmartForm form =  (cabinet != null) ? cabinet.getForm() : null;
		FormItem item = null;

		//パフォーマンス測定
		DAProf prof = null;
		// Profiling entry for this lookup. Child timings for the remote item list and getData hang
		// under it.
		prof = CABHelper.startLastProfChild( SessionValidator.getRequestContext(), String.format( "lookup(%s, %s) recordId:%d", args[ 1 ], args[ 2], items.getRecordId() ) );

		// When the related argument is already data rather than an item reference, a fake item of
		// a matching type is made and the data is registered as its lookup value. Account data
		// gets an account item, ChoiceData a check box item and TextData a select input item. Any
		// other data type fails with LookupException(11).
		if (args[1] instanceof FormItemData) {
			// first argument is a form item itself, pre-check for AccountList wrapped item
			FormItemData orgData = (FormItemData) args[1];
			if (orgData instanceof AccountListData) {
				item = getFakeAccountListItem(items, (AccountListData) orgData);
			} else if (orgData instanceof Account) {
				item = getFakeAccountListItem(items, (Account) orgData);
			} else if (orgData instanceof ChoiceData) {
				item = CheckBoxItem.createInstance();
				items.setLookupValue(item, orgData);
			} else if (orgData instanceof TextData) {
				item = SelectInputItem.createInstance();
				items.setLookupValue(item, orgData);
			} else {
				throw new LookupException(11);
			}
		} else {
			// parse as form item first
			// item is not AccountList wrapped, find our item
			item = parseAsFormItem(args[1], form.getItemList(), items);
			// parseAsFormItem returns null for an unknown id or handle. Null is not a
			// DataRecordSource, so that case also ends in LookupException(11).
			if (!(item instanceof DataRecordSource)) {
				log.trace("not a DataRecordSource: " + item + " for lookup(" + args[1]
						+ "," + args[2] + ")");
				throw new LookupException(11);
			}
		}

		DataRecordSource source = (DataRecordSource) item;

		// stage 1: the dyna change map at first.
		Object val = items.getLookupValue(item);

		// stage 1.5: check for dyna change map value for invisible field.
		if (val == null && isInvisibleItem(cabinet, item, items)) {
			//参照不可項目は、 recordIdがある場合は永続化レイヤーの値、未登録の場合は初期値を参照する。
			if (items.getRecordId() > 0) {
				val = getDatabaseValue(cabinet, item, items);
			} else {
				// For a record that is not yet saved, isInvisibleItem checks canCreateIt. A hidden
				// item then takes the value a new record would get for this viewer.
				val = getDefaultValue(cabinet, item, viewer);
			}
		}

		// stage 2: no record in dyna change map, check if we should use persistence layer for value
		if (!forceUpdate) {
			// always-refresh 設定時は永続化レイヤーから値を取得する
			forceUpdate = isAlwaysRefresh();
		}

		// The possibly raised forceUpdate is also passed to source.getData and decides how a null
		// result is treated below. Without always-refresh, a false flag leaves val as found in
		// stages 1 and 1.5.
		if (val == null && forceUpdate) {
			// no value present in the dyna change map
			// could not get value from persistence layer
			// and value is null, move forward
			val = getDatabaseValue(cabinet, item, items);
		}
		String itemType = item.getTypeDescriptor();
		// Only on a new record (record id 0) does an account item with no value yet get the
		// viewer-based default, so a saved record with an empty account field still counts as
		// empty.
		if (val == null && items.getRecordId() == 0
				&& (itemType.equals("AccountList") || itemType.equals("AccountChoice"))) {
			// 新規登録時にのみ、アカウント項目に初期値を入れる
			if (log.isTraceEnabled()) {
				log.trace("When document was registed, account item is Invisible. Get a default Value.");
			}

			val = getDefaultValue(cabinet, item, viewer);
		}

		// どんなデータ型であっても isEmpty のとき
		if (isLookupValueEmpty(val)) {
			// lookup empty value, abort
			// allowNaNValue の場合は、LookupException を投げる。
			if (items.isAllowNaNValue()) {
				if (log.isTraceEnabled()) {
					log.trace("lookup(" + item + ", " + args[2]
							+ ") result is null (forceUpdate=" + forceUpdate
							+ "), NaN is allowed, throw IgnoreableException.");
				}
				// With NaN allowed, an empty key raises LookupException so the caller can handle
				// the missing value. Otherwise the lookup quietly yields "".
				throw new LookupException(11);
			} else {
				// それ以外は空文字で返す。
				if (log.isTraceEnabled()) {
					log.trace("lookup(" + item + ", " + args[2] + ") is Empty, return empty string");
				}
				return "";
			}
		}

		// 参照先の表示可能項目を取得
		//重複チェックあり呼び出し up
		DAProf child = CABHelper.startProfChild( prof, "getRemoteItems(cabinetId:" + cabinet.getId() + ")" );
		// The visible-item list is cached in items under the source item's id. Later lookups
		// through the same item in the same evaluation reuse it without asking source again.
		// Stand-in items made from a value have no id, so their list is always asked for.
		List<FormItem> remoteItems = items.getRemoteItems(item.getId());
		// Since putRemoteItems stores under the item id, every fake item overwrites the shared
		// entry for id 0 on each lookup.
		if (remoteItems == null || item.getId() == 0) {
			remoteItems = source.getDataRecordVisibleItemList(viewer);
			items.putRemoteItems(item.getId(), remoteItems);
		}
		//重複チェックあり呼び出し down

		FormItem targetItem = parseAsFormItem(args[2], remoteItems, items);

		//重複チェックあり呼び出し
		CABHelper.finishProf( child );

		// data stays null when the target argument matches no item visible to the viewer in the
		// source, so an unknown or hidden target goes through the null-result handling below.
		FormItemData data = null;
		if (targetItem != null) {
			try {
				// The child profile is finished in the finally block even when getData throws.
				child = CABHelper.startProfChild( prof, "source.getData(" + val + ")" );
				data = source.getData(items.getCabinet(), items.getTriggerItem(), val, targetItem,
					viewer, forceUpdate);
			} finally {
				CABHelper.finishProf( child );
			}
		}
		 CABHelper.finishProf( prof );

		if ( data == null ) {
			// lookup item error, abort
			// allowNaNValue の場合は、LookupException を投げる。
			if ( items.isAllowNaNValue() ) {
				if (log.isTraceEnabled()) {
					log.trace( "lookup(" + item + ", " + args[2]
							+ ") result is null (forceUpdate=" + forceUpdate
							+ "), NaN is allowed, throw IgnoreableException." );
				}
				throw new LookupException( 11 );
			}

			// Without NaN support, a null result becomes "" only if this was a forced refresh or
			// the source reports itself dirty for this database. Otherwise LookupException(11) is
			// raised.
			if (forceUpdate || source.isDirty(cabinet.getDatabase())) {
				if (log.isTraceEnabled()) {
					log.trace( "lookup(" + item + ", " + args[2]
							+ ") result is null (forceUpdate=" + forceUpdate
							+ "), return empty string" );
				}

				return "";
			}

			if (log.isTraceEnabled()) {
				log.trace( "lookup(" + item + ", " + args[2]
							+ ") result is null (forceUpdate=" + forceUpdate
							+ "), throw IgnoreableException." );
			}

			throw new LookupException( 11 );
		}

		Object genericValue = null;
		// Numbers are returned as their raw value, and choice, account, date and category data are
		// returned as objects the script can inspect. Anything else becomes its string form.
		// CategoryData is matched by simple class name, so any class with that name qualifies.
		if ( data instanceof NumberData ) {
			genericValue = ((NumberData) data).getValue();
		} else if ( data instanceof ChoiceData ||
					data instanceof AccountListData ||
					data instanceof DateData ||
					//JS側から渡す時のクラス名を比較
					"CategoryData".equals( data.getClass().getSimpleName() ) ) {
			genericValue = data;
		} else {
			genericValue = data.toString();
		}
		// genericValue is null only when NumberData.getValue() or toString() returns null. That
		// case falls through to "".
		if ( genericValue != null ) {
			if ( log.isTraceEnabled() ) {
				log.trace( "result for lookup(" + item + ", " + args[2] + ") is " + genericValue );
			}
			return genericValue;
		}
		if ( log.isTraceEnabled() ) {
			log.trace( "lookup(" + item + ", " + args[2] + ") generic value result " +
					"for " + data + " is null (forceUpdate=" + forceUpdate + "), return empty string" );
		}
		return "";
	}

	/**
	 * The first group is greedy, so it takes everything before the last comma. For example,
	 * lookup(a, b, c) gives "a, b" and "c". Whitespace just before the comma or the closing
	 * parenthesis can stay inside the groups.
	 */
	public static Pattern simpleLookupExpressionPattern =
		Pattern.compile( "^\\s*lookup\\s*\\(\\s*(.*)\\s*,\\s*(.*)\\s*\\)\\s*$" );


	/**
	 * 入力されたlookup式を実値を用いて実行する
	 *
	 * @param expression
	 * @param items
	 * @param forceUpdate
	 * @return
	 * @throws Throwable
	 */
	public static Object directLookup( String expression, DynaChangeableItems items, boolean forceUpdate ) throws Throwable {
		Matcher m = simpleLookupExpressionPattern.matcher(expression);
		if (m.find() && m.groupCount() == 2) {
			// Every single and double quote is removed, wherever it occurs, so "client" and
			// 'client' both become client before being matched against item ids and handles.
			String arg1 = StringUtils.remove(StringUtils.remove(m.group(1), '"'), '\'');
			String arg2 = StringUtils.remove(StringUtils.remove(m.group(2), '"'), '\'');

			try {
				// lookup reads only args[1] and args[2], so the first slot can be null here.
				return lookup(items, new Object[] { null, arg1, arg2 }, forceUpdate);
			} catch (Throwable e) {
				// 上位でこのエラー状態を識別できるように EvaluatorException にラップ
				if (e instanceof NoSuchMethodException ||
					e instanceof SecurityException ||
					e instanceof IllegalAccessException ||
					e instanceof IllegalArgumentException) {

					// Reflection-style failures are rethrown as EvaluatorException so callers can
					// tell a malformed expression apart from a failed lookup.
					throw new EvaluatorException("malformed expression: " + expression);
				} else if (e instanceof InvocationTargetException) {
					// InvocationTargetException の場合は、原因となった例外を取り出して投げる
					throw e.getCause();
				} else {
					// lookup で IgnoreableException を投げているので、そのまま受け流す
					throw e;
				}
			}
		} else {
			// An expression that does not match the lookup(x, y) shape fails with a plain
			// Exception, not an EvaluatorException.
			throw new Exception("malformed expression: " + expression);
		}
	}

	/**
	 * 簡易lookup式かどうかを判定する
	 *
	 * @param expression
	 * @return
	 */
	public static boolean isDirectLookupExpression( String expression ) {
		// True only when both arguments are literals. For example, lookup(12, 'name') qualifies,
		// while lookup(item, 'name') does not, because item is neither digits nor quoted.
		Matcher m = simpleLookupExpressionPattern.matcher(expression);
		if (m.find() && m.groupCount() == 2) {
			String param1 = m.group(1);
			String param2 = m.group(2);
			return isValidLiteralParam(param1) && isValidLiteralParam(param2);
		} else {
			return false;
		}

	}


	private static boolean isValidLiteralParam(String param) {
		// StringUtils.isNumeric accepts digits only, so "-1", "1.5" and "12 " with a trailing
		// space are not literals. Quoted text only needs a matching quote at both ends.
		return StringUtils.isNotBlank(param) &&
			   (StringUtils.isNumeric(param)
			   || (param.startsWith("'") && param.endsWith("'"))
			   || (param.startsWith("\"") && param.endsWith("\"")));

	}

	private static Object getDefaultValue(SmartCabinet cabinet, FormItem item, Account viewer) {

		// Relies on the item being an AbstractFormItem. The new data object is built for the
		// cabinet's database and the given viewer.
		return ((AbstractFormItem) item).createNewDataObject(cabinet.getDatabase(), viewer);
	}

	/**
	 * Decides whether stage 1.5 of lookup applies. A null item or any failure while checking
	 * counts as visible, so the failure is only logged and the lookup goes on through the normal
	 * stages.
	 */
	private static boolean isInvisibleItem(SmartCabinet cabinet, FormItem item, DynaChangeableItems items) {
		boolean canDisplay;

		if (item == null) {
			//フィールドが見つからないとき
			return false;
		}
		try {
			Account viewer = SessionValidator.getRequestAccount();
			DataRecord record = null;
			long recordId = items.getRecordId();

			// A record id of 0 or less means the record is not yet saved, so only create
			// permission is checked and no record is loaded.
			if (recordId <= 0) {
				boolean canCreate = item.canCreateIt( viewer, cabinet );
				if ( !canCreate ) {
					log.trace("item " + item + " is invisible for user " + viewer);
				}
				return !canCreate;
			}
			// A saved record is loaded for the viewer so that display permission can depend on its
			// contents.
			record = cabinet.getDatabase().get(recordId, viewer, null);
			canDisplay = item.canDisplayIt(viewer, cabinet, record);
			if (!canDisplay) {
				log.trace("item " + item + " is invisible for user " + viewer);
			}
		} catch (Exception e) {
			log.error("failed to check visibility for " + item, e);
			return false;
		}

		return !canDisplay;
	}

	/**
	 * Returns null when there is no cabinet or database, or when the read fails. Failures are
	 * logged, not thrown.
	 */
	private static Object getDatabaseValue(SmartCabinet cabinet, FormItem item, DynaChangeableItems items) {
		Object val = null;

		// stage 2: no record in dyna change map, use persistence layer for value
		SmartDatabase database = (cabinet != null) ? cabinet.getDatabase() : null;
		if (database != null) {
			// get back up to date versions
			DatabaseSession db = null;
			try {
				// A fresh database session reads the current stored value for the record id and is
				// closed in finally, whether or not the read succeeds.
				db = Application.getHibikiApplication().getDatabaseSession();
				val = database.getItemData(db, items.getRecordId(), item);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
		return val;
	}

	/**
	 * Resolves a script value to a form item from the given list. A wrapped Java object is
	 * unwrapped first, and null or undefined gives null. An Account yields a fake account item
	 * without consulting the list.
	 */
	private static FormItem parseAsFormItem(Object val, List<FormItem> availableFormItems,
			DynaChangeableItems items) {
		if (val instanceof NativeJavaObject) {
			val = ((NativeJavaObject) val).unwrap();
		}

		if (val == null || val instanceof Undefined) {
			return null;
		}

		if (val instanceof Account) {
			return getFakeAccountListItem(items, (Account) val);
		}

		String str = DynaChangeHandler.parseAsString(items, val);

		// Text that StringUtil.isIntegerString accepts is treated as an item id, so "12" finds the
		// item with id 12, and a handle made only of digits cannot be matched by handle.
		if (StringUtil.isIntegerString(str)) {
			int id = Integer.parseInt(str);

			for (FormItem element : availableFormItems) {
				if (element.getId() == id) {
					return element;
				}
			}
			log.trace("item " + id + " is not available");
			return null;
		} else {
			// handleでフィルタリング
			return (FormItem) new EqualsFilterCondition(str).findFirst(availableFormItems,
					AbstractFormItem.getHandle);
		}
	}

	/**
	 * ２時間の分単位の差を取得。date2が時間的に後の場合は、プラスの値を返却する。
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static BigDecimal jsFunction_dateDiffInMinutes( Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Returns date2 minus date1 in whole minutes. If either date does not parse, the result is
		// 0. The request time zone sets up the calendars but does not change the millisecond
		// instants. Integer division truncates toward zero, so 5,400,000 ms gives 90, and -30,000
		// ms gives 0.
		if (args.length >= 3 && args[0] instanceof DynaChangeableItems) {
			Date date1 = DynaChangeHandler.parseAsDate( (DynaChangeableItems) args[0], args[1] );
			if (date1 == null) {
				// 該当する値がない場合は、基準値を返す。
				return new BigDecimal(0);
			}

			Date date2 = DynaChangeHandler.parseAsDate( (DynaChangeableItems) args[0], args[2] );
			if (date2 == null) {
				return new BigDecimal(0);
			}

			Calendar cal1 = GregorianCalendar.getInstance(SessionValidator.getRequestTimeZone());
			cal1.setTime( date1 );
			// 1970 年 1 月 1 日 00:00:00 GMT から date までの経過ミリ秒を返します
			long time1 = cal1.getTimeInMillis();

			Calendar cal2 = GregorianCalendar.getInstance(SessionValidator.getRequestTimeZone());
			cal2.setTime( date2 );
			long time2 = cal2.getTimeInMillis();

			long diff = time2 - time1;
			// 1,000 milliseconds = 1 second
			// 60 seconds = 1 minute
			// 60 minutes = 1 hour
			// 24 hours = 1 day
			// → 60 seconds = 60,000 milliseconds
			long diffMin = (diff / 60000);

			BigDecimal result = new BigDecimal(diffMin);

			return result;
		} else {
			throw Context.reportRuntimeError("invalid argument type");
		}
	}

	/**
	 * Shared by addDays, addMonths and addYears. An unparsed date gives an empty DateData, and a
	 * missing delta returns the input date without the range check. Calendar.add keeps the day
	 * within the target month, so day 31 plus one month into a 30-day month gives day 30.
	 */
	private static DateData dateAdd(Object[] args, int field ) {
		if (args.length >= 3 && args[0] instanceof DynaChangeableItems) {
			Date date = DynaChangeHandler.parseAsDate( (DynaChangeableItems) args[0], args[1] );
			if (date == null) {
				return new DateData( null );
			}

			// The delta uses the one-argument parseAsInteger, without the items context.
			Integer delta = DynaChangeHandler.parseAsInteger( args[ 2 ] );
			if ( delta == null ) {
				// no delta was specified, return "input" date
				return new DateData( date );
			}

			// The addition runs in the request time zone, so day and month boundaries follow the
			// viewer's zone.
			Calendar cal = GregorianCalendar.getInstance(SessionValidator.getRequestTimeZone());
			cal.setTime( date );
			cal.add( field, delta.intValue() );

			// 日付は有限確定日範囲内でなければいけない
			Date newDate = cal.getTime();
			return validateDate( newDate );
		} else {
			throw Context.reportRuntimeError("invalid argument type");
		}
	}

	public static DateData jsFunction_addDays( Context cx, Scriptable thisObj,
			Object[] args, Function funObj ) {
		// Adds args[2] days to the date in args[1].
		return dateAdd( args, Calendar.DAY_OF_MONTH );
	}

	public static DateData jsFunction_addMonths( Context cx, Scriptable thisObj, Object[] args, Function funObj ) {
		// Adds args[2] months to the date in args[1]. Days past the end of the target month are
		// moved to its last day.
		return dateAdd( args, Calendar.MONTH );
	}

	public static DateData jsFunction_addYears( Context cx, Scriptable thisObj, Object[] args, Function funObj ) {
		// Adds args[2] years to the date in args[1].
		return dateAdd( args, Calendar.YEAR );
	}

	/**
	 * 日付を指定の形式で文字列表示する
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static Object jsFunction_formatDate(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		// Returns "" for an unparsed date. The pattern is applied with the request locale's date
		// symbols and the request time zone. A null or invalid pattern makes SimpleDateFormat
		// throw, and the Date object itself is returned instead of text.
		if (args.length >= 3 && args[0] instanceof DynaChangeableItems) {
			Date date = DynaChangeHandler.parseAsDate( (DynaChangeableItems) args[0], args[1] );
			if (date == null) {
				return "";
			}

			String format = DynaChangeHandler.parseAsString(args[2]);

			Locale locale = SessionValidator.getRequestLocale();

			try {
				DateFormat formatter = new SimpleDateFormat(format, new DateFormatSymbols( locale ) );
				formatter.setTimeZone( SessionValidator.getRequestTimeZone() );

				return formatter.format(date);
			} catch (Exception e) {
				// 形式が不正な場合は日付をそのまま返す
				return date;
			}
		} else {
			throw Context.reportRuntimeError("invalid argument type");
		}
	}

	/**
	 * 指定された日付から週の先頭の日付を返す
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static DateData jsFunction_firstDayInWeek(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Walks back one day at a time until the day-of-week matches, so it goes back at most six
		// days. Values follow Calendar.DAY_OF_WEEK, where 1 is Sunday and 2 is Monday. For
		// example, with 2, a Thursday (5) goes back three days.
		if (args.length >= 2 && args[0] instanceof DynaChangeableItems) {
			Date date = DynaChangeHandler.parseAsDate( (DynaChangeableItems) args[0], args[1] );
			if (date == null) {
				return new DateData( null );
			}

			// 範囲外日付の場合、エラー扱いにする。
			int year = 1900 + date.getYear();
			// Date.getYear() counts from 1900, so adding 1900 gives the calendar year. A negative
			// year yields an empty DateData.
			if (year < 0) {
				return new DateData( null );
			}


			int m=0;
			// An explicit start day outside 1 to 7 is ignored, and the cabinet-wide first day of
			// the week is used instead.
			Integer monday = (args.length > 2) ? DynaChangeHandler.parseAsInteger(args[2]) : null;
			// 指定がない場合は週の開始日の設定を基準にする
			if (monday != null && (monday < 1 || monday > 7)) {
				// 不正な範囲
				monday = null;
			}
			m = ( monday == null ) ? CAB.getFirstDayOfWeek() : monday;
			Calendar cal = Calendar.getInstance(SessionValidator.getRequestTimeZone());
			cal.setTime(date);
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			while(dayOfWeek != m) {
				cal.add(Calendar.DATE, -1);
				dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			}
			// 有限確定日範囲内であるかどうか
			return validateDate( cal.getTime() );
		} else {
			throw Context.reportRuntimeError("invalid argument type");
		}
	}

	/**
	 * 日付が有限確定日範囲内であるかどうかを判定し、範囲内ならその日付、範囲外なら空の日付データを返す。
	 *
	 * @param date
	 * @return
	 */
	private static DateData validateDate( Date date ) {
		Date infintePast = DateUtil.INFINITE_PAST_DATE;
		Date infinteFeture = DateUtil.INFINITE_FUTURE_DATE;
		// before and after are strict, so the two boundary dates themselves count as in range.
		return ( date.before( infintePast ) || date.after( infinteFeture ) )
				? new DateData( null )
				: new DateData( date );
	}

	/**
	 * 文字列から指定範囲を切り出して連結する。
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static String jsFunction_substring(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		// Takes start and end positions in pairs from args[2] onward and joins the pieces. A null,
		// empty or blank input is returned unchanged. With an odd count, the last start runs to
		// the end of the text.
		if (args.length >= 3 && args[0] instanceof DynaChangeableItems) {
			DynaChangeableItems items = (DynaChangeableItems) args[0];

			String input = DynaChangeHandler.parseAsString(items, args[1]);
			if (StringUtils.isBlank(input)) {
				// 入力が null/空/スペースの場合
				return input;
			}
			int length = input.length();

			StringBuilder result = new StringBuilder();

			for (int i = 2; i < args.length; i += 2) {
				Integer s = DynaChangeHandler.parseAsInteger(args[i]);
				// A start that does not parse skips its whole pair, because the loop always steps
				// by two.
				if (s == null) {
					// 開始位置が無効の場合
					continue;
				}
				Integer e = length;
				if (args.length > i + 1) {
					e = DynaChangeHandler.parseAsInteger(args[i + 1]);
					// An end that is given but does not parse also skips its pair, instead of
					// running to the end.
					if (e == null) {
						// 終了位置があるが、無効の場合
						continue;
					}
				}
				// すべて変数化する
				int start = s;
				int end = e;
				// A negative position counts from the end. On "abcdef", a start of -2 becomes 4,
				// and with no end it gives "ef".
				if (start < 0) {
					// マイナス値の場合、末尾から逆順のインデックス
					start = length + start;
				}
				if (end < 0) {
					// マイナス値の場合、末尾から逆順のインデックス
					end = length + end;
				}

				boolean inverted = (end < start);
				// A reversed pair is swapped, and the piece is reversed afterwards. On "abcdef",
				// the pair 4, 1 becomes 1, 4, which gives "bcd" and then "dcb".
				if (inverted) {
					// 開始位置が終了位置より後ろの場合 入れ替え
					int h = end;
					end = start;
					start = h;
				}
				// After the swap, positions still below zero are clamped to 0.
				// StringUtils.substring clamps an end beyond the length, so on "abcdef" the pair
				// -10, 2 gives "ab".
				if (start < 0) {
					start = 0;
				}
				if (end < 0) {
					//終了位置がそもそも開始位置より前の場合
					end = 0;
				}

				String r = StringUtils.substring(input, start, end);

				if (inverted) {
					// inverted の場合、入れ替えて切り出したのち、反転して返す
					r = StringUtils.reverse(r);
				}

				result.append(r);
			}
			return result.toString();
		} else {
			throw Context.reportRuntimeError("invalid argument type");
		}
	}

	/**
	 * 現在日時を返す。
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static Date jsFunction_now(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// A new Date per call, taken from the server clock.
		return new Date();
	}

	/**
	 * 子フォームデータの総合関数 現在サポートしているのは子フォームの行数、
	 * 合計と平均
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	public static Object jsFunction_list(Context cx, Scriptable thisObj, Object[] args, Function funObj)
			throws Exception {
		// Needs exactly three arguments: items, a type of "rows", "sum" or "average", and a key.
		// For example, list(items, "sum", "price") calls listSum with {items, "price"}.
		if (args.length != 3 || !(args[0] instanceof DynaChangeableItems)) {
			throw Context.reportRuntimeError("invalid argument type");
		}
		String type = args[1].toString();
		// 種別を除いた引数に詰め替える
		Object[] subArgs = { args[0], args[2] };
		if ("rows".equals(type)) {
			return jsFunction_listRowCount(cx, thisObj, subArgs, funObj);
		} else if ("sum".equals(type)) {
			return jsFunction_listSum(cx, thisObj, subArgs, funObj);
		} else if ("average".equals(type)) {
			return jsFunction_listAverage(cx, thisObj, subArgs, funObj);
		} else {
			throw Context.reportRuntimeError("invalid argument type");
		}
	}

	/**
	 * 指定の子フォームの行数を取得する。
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	protected static Integer jsFunction_listRowCount(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		// The key names the child-form block whose rows are counted in the "apiDoc" document. Any
		// failure while reading the rows becomes a script runtime error with the failure's
		// message.
		if (args.length != 2 || !(args[0] instanceof DynaChangeableItems)) {
			throw Context.reportRuntimeError("invalid argument type");
		}
		int size = 0;
		APIDocument apiDoc = (APIDocument) DynaChangeHandler.getParam("apiDoc");

		if (args[1] instanceof Double) {
			// rhino に渡される数値はすべて Double にキャストして渡される
			args[1] = ((Double) args[1]).intValue();
		}
		try {
			List<APIItemDataMap> list = apiDoc.getListOfItemRowValues((String) args[1].toString());
			size = list.size();
		} catch (Exception e) {
			throw Context.reportRuntimeError(e.getMessage());
		}

		return size;
	}

	/**
	 * 指定された合計数を取得する。
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	protected static BigDecimal jsFunction_listSum(Context cx, Scriptable thisObj, Object[] args, Function funObj)
			throws Exception {
		if (args.length != 2 || !(args[0] instanceof DynaChangeableItems)) {
			throw Context.reportRuntimeError("invalid argument type");
		}
		if (args[1] instanceof Double) {
			// rhino に渡される数値はすべて Double にキャストして渡される
			args[1] = ((Double) args[1]).intValue();
		}
		// A handle or a numeric id in string form, matched against the form's items.
		String itemKey = (String) args[1].toString();

		BigDecimal result = new BigDecimal(0);
		result = listSum(itemKey);
		return result;
	}

	/**
	 * Only number items, or DynaChangeableLabelItems with data type 1, can be summed. Any other
	 * item, or an unknown key, gives a script runtime error before any rows are read.
	 */
	private static BigDecimal listSum(final String itemKey) throws NotFoundException, Exception {
		BigDecimal result = new BigDecimal(0);
		ServerAPIDocument apiDoc = (ServerAPIDocument) DynaChangeHandler.getParam("apiDoc");
		SmartCabinet cabinet = (SmartCabinet) DynaChangeHandler.getParam("cabinet");

		// 型チェック
		AbstractFormItem formItem = (AbstractFormItem) getItem(itemKey, cabinet);

		if (formItem == null) {
			throw Context.reportRuntimeError("invalid argument");
		}
		if (!(formItem instanceof NumberItem)
				&& !(formItem instanceof DynaChangeableLabelItem && ((DynaChangeableLabelItem) formItem).getDataType() == 1)) {
			throw Context.reportRuntimeError("invalid argument");
		}
		result = listSumByApiDoc(itemKey, apiDoc);

		return result;
	}

	private static FormItem getItem(String itemKey, SmartCabinet cabinet) {
		// Scans the form's items in order and returns the first whose handle equals the key or
		// whose id written as text equals the key.
		for (FormItem item : cabinet.getForm().getItemList()) {
			if (itemKey.equals(item.getHandle())) {
				return item;
			} else if (("" + item.getId()).equals(itemKey)) {
				return item;
			}
		}
		return null;
	}

	private static BigDecimal listSumByApiDoc(final String itemKey,final ServerAPIDocument apiDoc) throws Exception {

		BigDecimal result = new BigDecimal(0);
		// The item must sit in a list-type layout block. Otherwise no block key is found, and the
		// call fails with a runtime error.
		String blockKey = getListLayoutBlockKey(itemKey);
		if (blockKey != null) {
			List<APIItemDataMap> list = apiDoc.getListOfItemRowValues("" + blockKey);
			for (APIItemDataMap map : list) {
				Number val = map.getNumber(itemKey);
				if (val != null) {
					// Building from the number's text keeps its decimal form, so a Double 0.1 adds
					// exactly 0.1 rather than its binary expansion. Rows with no value are
					// skipped.
					result = result.add(new BigDecimal(val.toString()));
				}
			}
		} else {
			throw Context.reportRuntimeError("invalid argument");
		}
		return result;
	}

	/**
	 * Finds the first item whose handle or id matches the key and whose block is a list-type
	 * layout block. It returns that block's handle, or its id when the handle is null. The empty
	 * branches act as the match test, and a match in another kind of block keeps the search going.
	 */
	private static String getListLayoutBlockKey(String innerItemKey) {
		SmartCabinet cabinet = (SmartCabinet) DynaChangeHandler.getParam("cabinet");
		for (FormItem item : cabinet.getForm().getItemList()) {
			if (innerItemKey.equals(item.getHandle())) {
			} else if (("" + item.getId()).equals(innerItemKey)) {
			} else {
				continue;
			}
			FormBlock block = ((AbstractFormItem) item).getBlock();
			// getBlock must return a block for every item that matches the key.
			if ("ListTypeLayoutBlock".equals(block.getTypeDescriptor())) {
				return (block.getHandle() != null) ? block.getHandle() : "" + block.getId();
			}
		}
		return null;
	}

	/**
	 * 指定された行の合計の平均を取得する。
	 *
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 * @throws Exception
	 */
	protected static BigDecimal jsFunction_listAverage(Context cx, Scriptable thisObj, Object[] args, Function funObj)
			throws Exception {

		// Divides listSum by the number of rows, including rows whose value is empty. For example,
		// three rows holding 10, 20 and nothing give 30/3 = 10.0000000000000000. An empty block
		// gives 0 without calling listSum.
		if (args.length != 2 || !(args[0] instanceof DynaChangeableItems)) {
			throw Context.reportRuntimeError("invalid argument type");
		}
		if (args[1] instanceof Double) {
			// rhino に渡される数値はすべて Double にキャストして渡される
			args[1] = ((Double) args[1]).intValue();
		}
		String itemKey = args[1].toString();
		BigDecimal result = new BigDecimal(0);
		APIDocument apiDoc = (APIDocument) DynaChangeHandler.getParam("apiDoc");
		String blockKey = getListLayoutBlockKey(itemKey);
		if (blockKey != null) {
			List<APIItemDataMap> list = apiDoc.getListOfItemRowValues("" + blockKey);
			if (!list.isEmpty()) {
				result = listSum(itemKey);
				// 最大桁数は BigDecimal.valueOf(1).divide(BigDecimal.valueOf(3), RoundingMode.HALF_EVEN) の結果が
				// 0.3333333333333333 と表現されているので... (浮動小数点形式に変更してしまうと 0.33333334 となる)
				result = result.divide(new BigDecimal(list.size()), 16,RoundingMode.HALF_EVEN);
			}
		} else {
			throw Context.reportRuntimeError("invalid argument");
		}
		return result;
	}
}
