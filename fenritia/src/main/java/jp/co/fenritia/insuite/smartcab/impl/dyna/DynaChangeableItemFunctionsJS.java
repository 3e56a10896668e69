/*
 * Holds the calculation helper functions that scripts call, as a Rhino ScriptableObject. lookup
 * resolves a form item from the "items" object and an id or handle, and returns its value. Each
 * jsFunction_*_js method hands its arguments to the matching jsFunction_* method of
 * DynaChangeableItemFunctions. It then converts a non-null Java result with Context.javaToJS and
 * returns Undefined for null. The lookup, listSum and listAverage wrappers log the exceptions they
 * catch and return Undefined; the other wrappers let exceptions reach the script.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna;

import java.math.BigDecimal;

import jp.co.fenritia.insuite.common.exception.IgnoreableException;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ItemNotFoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * 自動計算用のFunctionの実装。
 */
public class DynaChangeableItemFunctionsJS extends ScriptableObject {

	private static final long serialVersionUID = 858366354086873290L;
	private static Log log = LogFactory
			.getLog(DynaChangeableItemFunctionsJS.class);

	/**
	 * Returned by getClassName; Rhino uses it as the JavaScript class name of this object.
	 */
	private static final String CLASS_NAME = "DynaChangeableItemFunctionsJS";

	@Override
	public String getClassName() {
		return CLASS_NAME;
	}

	// Looks up an item of the cabinet's form by id or handle and returns its value
	public static Object lookup(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) throws IgnoreableException {
		// args[0] must be convertible to DynaChangeableItems, the object that carries the cabinet
		// and the value maps; args[1] is the item id or handle.
		DynaChangeableItems items = (DynaChangeableItems) Context.jsToJava(
				args[0], DynaChangeableItems.class);

		SmartCabinet cabinet = items.getCabinet();
		// With no cabinet or no form, the method returns null instead of throwing.
		SmartForm form = cabinet != null ? cabinet.getForm() : null;

		if (form != null) {
			FormItem item = null;
			Object obj;
			// A Java object passed from the script is unwrapped so the number type checks below
			// see the real Java value.
			if (args[1] instanceof NativeJavaObject) {
				obj = ((NativeJavaObject) args[1]).unwrap();
			} else {
				obj = args[1];
			}

			try {
				// Numbers become item ids. A Double or BigDecimal is truncated by intValue, so
				// 12.9 looks up item 12. Any other object is matched by its toString value as a
				// handle.
				if (obj instanceof Integer) {
					Integer handle = (Integer) obj;
					item = form.findItem(handle);
				} else if (obj instanceof Double) {
					Integer handle = ((Double) obj).intValue();
					item = form.findItem(handle);
				} else if (obj instanceof BigDecimal) {
					Integer handle = ((BigDecimal) obj).intValue();
					item = form.findItem(handle);
				} else {
					String handle = obj.toString();
					item = form.findItem(handle);
				}
			} catch (Exception e) {
				log.info("can not find item by handle: " + obj);
			}

			// Only DynaChangeableTriggerItem instances that are not CounterItem are accepted;
			// anything else is reported as not found with the handle text.
			if (item == null || item instanceof CounterItem
					|| !(item instanceof DynaChangeableTriggerItem)) {
				log.info("can not find item by handle: " + obj);
				throw new ItemNotFoundException(obj.toString());
			}

			// The value is resolved by DynaChangeableItems.getValue, with the calling object as
			// the scope for the conversion to JavaScript.
			return items.getValue(item, thisObj);
		}
		return null;
	}

	/**
	 * Exceptions from roundNumber are not caught here, so they reach the script.
	 */
	public static Object jsFunction_roundNumber_js(Context cx,
			Scriptable thisObj, Object[] args, Function funObj) {

		Object reference = null;
		reference = DynaChangeableItemFunctions.jsFunction_roundNumber(cx,
				thisObj, args, funObj);

		// Mapping null to Undefined.instance makes the script see undefined, not a Java null;
		// every wrapper below follows the same rule.
		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

	public static Object jsFunction_formatNumber_js(Context cx,
			Scriptable thisObj, Object[] args, Function funObj) {

		Object reference = null;
		reference = DynaChangeableItemFunctions.jsFunction_formatNumber(cx,
				thisObj, args, funObj);

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

	/**
	 * Unlike most wrappers, this one catches the IgnoreableException thrown by the underlying
	 * lookup and logs it. A failed lookup then gives the script undefined instead of an error.
	 */
	public static Object jsFunction_lookup_js(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		Object reference = null;
		try {
			reference = DynaChangeableItemFunctions.jsFunction_lookup(cx,
					thisObj, args, funObj);
		} catch (IgnoreableException e) {
			log.info("error happened in the lookup function ");
		}

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

	/**
	 * The difference is computed by DynaChangeableItemFunctions; this wrapper only converts the
	 * result.
	 */
	public static Object jsFunction_dateDiffInMinutes_js(Context cx,
			Scriptable thisObj, Object[] args, Function funObj) {

		Object reference = null;
		reference = DynaChangeableItemFunctions.jsFunction_dateDiffInMinutes(
				cx, thisObj, args, funObj);

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

	public static Object jsFunction_addDays_js(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		Object reference = null;
		reference = DynaChangeableItemFunctions.jsFunction_addDays(cx, thisObj,
				args, funObj);

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

	/**
	 * Same delegation as addDays; only the unit handled by the delegate differs.
	 */
	public static Object jsFunction_addMonths_js(Context cx,
			Scriptable thisObj, Object[] args, Function funObj) {
		Object reference = null;
		reference = DynaChangeableItemFunctions.jsFunction_addMonths(cx,
				thisObj, args, funObj);

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

	public static Object jsFunction_addYears_js(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {
		Object reference = null;
		reference = DynaChangeableItemFunctions.jsFunction_addYears(cx,
				thisObj, args, funObj);

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

	public static Object jsFunction_formatDate_js(Context cx,
			Scriptable thisObj, Object[] args, Function funObj) {

		Object reference = null;
		reference = DynaChangeableItemFunctions.jsFunction_formatDate(cx,
				thisObj, args, funObj);

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}

	}

	public static Object jsFunction_firstDayInWeek_js(Context cx,
			Scriptable thisObj, Object[] args, Function funObj) {

		Object reference = null;
		reference = DynaChangeableItemFunctions.jsFunction_firstDayInWeek(cx,
				thisObj, args, funObj);

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

	/**
	 * The current time comes from the delegate and is converted to a JavaScript value on each
	 * call.
	 */
	public static Object jsFunction_now_js(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		Object reference = null;
		reference = DynaChangeableItemFunctions.jsFunction_now(cx, thisObj,
				args, funObj);

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

	/**
	 * Errors from listRowCount are not caught and reach the script.
	 */
	public static Object jsFunction_listRowCount_js(Context cx,
			Scriptable thisObj, Object[] args, Function funObj) {

		Object reference = null;
		reference = DynaChangeableItemFunctions.jsFunction_listRowCount(cx,
				thisObj, args, funObj);

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

	/**
	 * Any Exception from the sum is logged at info level, with the exception as the message, and
	 * the script receives undefined.
	 */
	public static Object jsFunction_listSum_js(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		Object reference = null;

		try {
			reference = DynaChangeableItemFunctions.jsFunction_listSum(cx,
					thisObj, args, funObj);
		} catch (Exception e) {
			log.info(e);
		}

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

	/**
	 * Handles errors like listSum: a failed average is logged and reaches the script as undefined.
	 */
	public static Object jsFunction_listAverage_js(Context cx,
			Scriptable thisObj, Object[] args, Function funObj) {

		Object reference = null;

		try {
			reference = DynaChangeableItemFunctions.jsFunction_listAverage(cx,
					thisObj, args, funObj);
		} catch (Exception e) {
			log.info(e);
		}

		if (reference != null) {
			return Context.javaToJS(reference, thisObj);
		} else {
			return Undefined.instance;
		}
	}

}
