/*
 * Implements a form item whose value is a year-month, a date, a date-time or a time of day, and
 * covers its configuration, XML storage, validation and record data. Settings such as display
 * mode, year bounds, default kind and default date, minute step and display format are read from
 * XML by createInstance and from the settings screen by setProperties, and marshalizeItem writes
 * them back. isValid reports the errors that setProperties gathered in userInputErrors, then runs
 * cross-field and default-date checks. Record values travel as DateData: parseHttpFormParameters
 * reads the picker fields, fillDefaultValue pads missing hour and minute, and validateData sets
 * the valid flag. Bulk-load strings pass through normalizeExcelYearMonthDateString, validateFormat
 * and the range checks, and most field-to-Date conversions use the request time zone from
 * SessionValidator.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_DateDataFinder;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordDate;
import jp.co.fenritia.insuite.common.calendar.CalendarUtil;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.helper.DateDisplayFormat;
import jp.co.fenritia.insuite.smartcab.helper.DateItemSelector;
import jp.co.fenritia.insuite.smartcab.helper.HtmlDateSpanPicker;
import jp.co.fenritia.insuite.smartcab.helper.HtmlTimeSpanPicker;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordDate;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;
import jp.co.fenritia.insuite.system.utils.DateSelector;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance holds the saved configuration together with the raw strings and errors of the
 * latest settings submission, so isValid reflects the most recent setProperties call on the same
 * instance.
 */
public class DateItem extends AbstractFormItem implements AutoCalculateItem,DynaChangeableTriggerItem{

	private static Log log = LogFactory.getLog(DateItem.class);
	public static final String TYPE_DESCRIPTOR = "Date";
	/**
	 * Year bounds are kept as the text that was entered, which may be non-numeric; getMinYearInt
	 * and getMaxYearInt parse them on demand.
	 */
	private String minYear;
	private String maxYear;
	/**
	 * Inclusive limits shared by the configured year bounds, the custom default year and the year
	 * check in validateForBulkLoad.
	 */
	private static final Integer MIN_YEAR =Integer.valueOf(2);
	private static final Integer MAX_YEAR =Integer.valueOf(9999);

	/**
	 * カレントディフォルトの定数
	 */
	public static final int DEFAULT_CURRENT = 1;
	/**
	 * カスタムディフォルトの定数
	 */
	public static final int DEFAULT_CUSTOM = 2;
	/**
	 * 空欄ディフォルトの定数
	 */
	public static final int DEFAULT_NONE = 3;

	/**
	 * Holds one of DEFAULT_CURRENT, DEFAULT_CUSTOM or DEFAULT_NONE, because setDefaultType
	 * replaces any other value with DEFAULT_CURRENT.
	 */
	private int defaultType = DEFAULT_CURRENT;

	/**
	 * Instant built from the default fields in the request time zone; only DEFAULT_CUSTOM reads
	 * it, through getDefaultDate.
	 */
	private Date defaultDate;

	/**
	 * defaultDateのタイムゾーン
	 */
	private TimeZone defaultDateTimeZone;

	/**
	 * デフォルトの年
	 */
	private int defaultYear;

	/**
	 * 入力された年
	 */
	private String strYear = "";

	/**
	 * デフォルトの月
	 */
	private int defaultMonth;

	/**
	 * 入力された月
	 */
	private String strMonth = "";

	/**
	 * デフォルトの日
	 */
	private int defaultDay;

	/**
	 * 入力された日
	 */
	private String strDay = "";

	/**
	 * デフォルトの時
	 */
	private int defaultHour;

	/**
	 * 入力された時
	 */
	private String strHour = "";

	/**
	 * デフォルトの分
	 */
	private int defaultMinutes;

	/**
	 * 入力された分
	 */
	private String strMinutes = "";

	/**
	 * 入力エラーの有無
	 */
	boolean isInputError = false;

	/**
	 * Lazily built by getValidFormat; if two threads build it at once, both maps have the same
	 * content, and volatile publishes the finished map to other threads.
	 */
	private static volatile HashMap<Integer,String[]> validFormat = null;

	/**
	 * 年月
	 */
	public static final int MODE_YM = 1;

	/**
	 * 年月日
	 */
	public static final int MODE_YMD = 2;

	/**
	 * 年月日時分
	 */
	public static final int MODE_YMDHMS = 3;

	/**
	 * 時分
	 */
	public static final int MODE_TIME = 4;


	/**
	 * Candidate values for minuteUnit; setMinuteUnit stores any int and does not check it against
	 * these.
	 */
	public static final int UNIT_1 = 1;

	public static final int UNIT_2 = 2;

	public static final int UNTI_3 = 3;

	public static final int UNTI_4 = 4;

	public static final int UNTI_5 = 5;


	/**
	 * MODE_YMD is both the starting mode and the fallback that setDisplayMode uses for unknown
	 * values.
	 */
	private int displayMode = MODE_YMD;

	private int minuteUnit=UNIT_1;

	/**
	 * Used both to write a custom default into the XML "default" element and to parse it back; H,
	 * m and s print without padding, so 9:05 with zero seconds is written as "9:5:0".
	 */
	private static final String FORMAT_DATE = "yyyy-MM-dd H:m:s";
	
	private static final String ERROR_WRONG_YEAR = "smartcab.item.Date.message.wrongYear";
	private static final String ERROR_WRONG_YEAR_DETAIL = "smartcab.item.Date.message.wrongYear.detail";
	private static final String ERROR_WRONG_MONTH = "smartcab.item.Date.message.wrongMonth";
	private static final String ERROR_WRONG_HOUR = "smartcab.item.Date.message.wrongHour";
	private static final String ERROR_WRONG_MINUTES = "smartcab.item.Date.message.wrongMinutes";
	private static final String ERROR_WRONG_DATE = "smartcab.item.Date.message.wrongDate";
	private static final String ERROR_OUT_OF_RANGE = "smartcab.item.Date.message.outOfRange";
	private static final String ERROR_DEFAULT_INPUT = "smartcab.item.Date.message.defaultInput";
	private static final String ERROR_INPUT_ERROR = "smartcab.item.Date.message.inputError";
	private static final String ERROR_MIN_MAX = "smartcab.item.Date.message.minMax";

	/**
	 * For each mode, validateFormat and normalizeExcelYearMonthDateString try the mode's own
	 * pattern first and then the more precise ones, in array order; MODE_TIME also accepts full
	 * date-times and a bare hour.
	 */
	private static final String[] MODE_YM_VALID_FORMAT = { "yyyy-MM",
															"yyyy-MM-dd",
															"yyyy-MM-dd HH:mm",
															"yyyy-MM-dd HH:mm:ss", };
	private static final String[] MODE_YMD_VALID_FORMAT = { "yyyy-MM-dd",
															"yyyy-MM-dd HH:mm",
															"yyyy-MM-dd HH:mm:ss", };
	private static final String[] MODE_YMDHMS_VALID_FORMAT = { "yyyy-MM-dd HH:mm",
																"yyyy-MM-dd HH:mm:ss", };
	private static final String[] MODE_TIME_VALID_FORMAT = { "yyyy-MM-dd HH:mm",
															"yyyy-MM-dd HH:mm:ss",
															"HH",
															"HH:mm",
															"HH:mm:ss",};
	
	/**
	 * Excel 互換フォーマットの対応表<br/>
	 * key=cabinet format<br/>
	 * value=excel format<br/>
	 */
	private static Map<String,String> compatibleFormat = new HashMap<String,String>();

	
	/**
	 * デフォルトコンストラクタ<br/>
	 * 最小年、最大年をシステム共通で定めるインタフェースと合わせる。
	 */
	protected DateItem() {
		// The first and last entries of the system year list become minYear and maxYear; if the
		// list is empty, both stay null and getMinYearInt/getMaxYearInt return -1.
		DateSelector ds = new DateSelector();
		List<Integer> yearChoices = ds.getYearChoices();
		if (yearChoices != null && yearChoices.size() > 0) {
			Integer min = yearChoices.get(0);
			minYear = min.toString();
			Integer max = yearChoices.get(yearChoices.size() -1);
			maxYear = max.toString();
		}
	}// end DateItem#DateItem()
	
	
	@Override
	public Object genericValueOf(Object objValue) {
		// Dispatches on the configured display mode; an unknown mode returns the value unchanged.
		switch (this.getDisplayMode()) {
			case DateItem.MODE_YM:
				return this.genericValueOf_YM(objValue);
			case DateItem.MODE_YMD:
				return this.genericValueOf_YMD(objValue);
			case DateItem.MODE_YMDHMS:
				return this.genericValueOf_YMDHM(objValue);
			case DateItem.MODE_TIME:
				return this.genericValueOf_TIME(objValue);
			default:
				return objValue;
		}
	}
	// end DateItem#genericValueOf()
	
	private Object genericValueOf_YM(Object objValue) {
		// A value that is already DateData is returned as is, a String is wrapped in a new
		// DateData tagged MODE_YM, and any other type passes through untouched.
		if (objValue instanceof DateData) {
			return objValue;
		}
		else if(objValue instanceof String) {
			DateData data = new DateData();
			data.setDisplayMode(MODE_YM);
			data.setDateValue(DynaChangeHandler.parseAsDate(null, objValue));
			return data;
		}
		else {
			return objValue;
		}
	}
	// end DateItem#genericValueOf_YM()
	
	private Object genericValueOf_YMD(Object objValue) {
		// Same conversion as genericValueOf_YM, but the new DateData is tagged MODE_YMD.
		if (objValue instanceof DateData) {
			return objValue;
		}
		else if(objValue instanceof String) {
			DateData data = new DateData();
			data.setDisplayMode(MODE_YMD);
			data.setDateValue(DynaChangeHandler.parseAsDate(null, objValue));
			return data;
		}
		else {
			return objValue;
		}
	}
	// end DateItem#genericValueOf_YMD()

	
	private Object genericValueOf_YMDHM(Object objValue) {
		// Despite the method name, strings here are tagged MODE_YMDHMS, the mode that covers both
		// date and time.
		if (objValue instanceof DateData) {
			return objValue;
		}
		else if(objValue instanceof String) {
			DateData data = new DateData();
			data.setDisplayMode(MODE_YMDHMS);
			data.setDateValue(DynaChangeHandler.parseAsDate(null, objValue));
			return data;
		}
		else {
			return objValue;
		}
	}
	// end DateItem#genericValueOf_YMDHM()

	/*
	 * 時刻モードの変換。時分を 1970-01-02 の日付に載せた Date として保持する。
	 */
	private Object genericValueOf_TIME(Object objValue) {
		if (objValue instanceof DateData) {
			return objValue;
		}
		else if(objValue instanceof String) {
			String strValue = (String)objValue;
			// matches() must consume the whole string, so only a date part followed by exactly
			// HH:mm qualifies; a value with seconds fails and comes back as the raw string. For a
			// value ending in " 14:05", hour is the two characters five from the end (14) and
			// minute the last two (5).
			if(strValue.matches("^[0-9]+-[0-9]+-[0-9]+ [0-9][0-9]:[0-9][0-9]")) {
				int hour   = Integer.parseInt(strValue.substring(strValue.length() - 5, strValue.length() - 3));
				int minute = Integer.parseInt(strValue.substring(strValue.length() - 2));
				// An out-of-range time returns null, not the original string.
				if(hour > 23 || minute > 59) return null;

				DateData data = new DateData();
				data.setDisplayMode(MODE_TIME);

				// Built in the request time zone with the same 1970, month 1, day 2 anchor that
				// setDefault uses for MODE_TIME fields, so times parsed here and time defaults
				// share one calendar day.
				Calendar cal = new GregorianCalendar();
				cal.setTimeZone(SessionValidator.getRequestTimeZone());

				cal.set(Calendar.YEAR,  1970);
				cal.set(Calendar.MONTH, 0);
				cal.set(Calendar.DATE,  2);
				cal.set(Calendar.HOUR_OF_DAY,   hour);
				cal.set(Calendar.MINUTE,        minute);
				cal.set(Calendar.SECOND,        0);
				cal.set(Calendar.MILLISECOND,   0);
				
				data.setDateValue(cal.getTime());
				return data;
			}
			else {
				return objValue;
			}
		}
		else {
			return objValue;
		}
	}
	 // end DateItem#genericValueOf_TIME()

	 //----------------------------------------------
	 // Getter/Setter

	 /**
	  * @return defaultType
	 */
	public int getDefaultType() {
		return defaultType;
	}

	/**
	 * @param defaultType
	 */
	public void setDefaultType(int defaultType) {
		// Anything other than the three constants falls back to DEFAULT_CURRENT and does not fail.
		if(defaultType == DEFAULT_CURRENT
				|| defaultType == DEFAULT_CUSTOM
					|| defaultType == DEFAULT_NONE)
			this.defaultType = defaultType;
		else
			this.defaultType = DEFAULT_CURRENT;
	}

	/**
	 * @return defaultDate
	 */
	public Date getDefaultDate() {

		// When the request zone has the same rules as the zone captured in setDefault(String), the
		// stored instant is returned. Otherwise the instant is rebuilt from the stored fields in
		// the request zone. TimeZone.hasSameRules returns false for a null argument, so a default
		// set only through the five-argument setDefault is rebuilt on every call.
		TimeZone timeZoneTemp = getTimeZone();
		TimeZone defaultDateTimeZoneTemp = getDefaultDateTimeZone();

		if(defaultDate == null)
			return null;

		Date date = null;

		if(timeZoneTemp.hasSameRules(defaultDateTimeZoneTemp)){
			date = defaultDate;
		}
		else{
				// The rebuild keeps the wall-clock value: a default of 9:00 saved under one zone
				// is returned as 9:00 in the viewer's zone, not shifted by the offset difference.
				Calendar c = Calendar.getInstance(timeZoneTemp);
				c.set(Calendar.YEAR, defaultYear);
				c.set(Calendar.MONTH, defaultMonth - 1);
				c.set(Calendar.DAY_OF_MONTH, defaultDay);
				c.set(Calendar.HOUR_OF_DAY, defaultHour);
				c.set(Calendar.MINUTE, defaultMinutes);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				date = c.getTime();
		}
		return date;
	}

	/**
	 * @param defaultDate
	 */
	public void setDefaultDate(Date defaultDate) {
		this.defaultDate = defaultDate;
	}

	private TimeZone getDefaultDateTimeZone() {
		return defaultDateTimeZone;
	}

	private void setDefaultDateTimeZone(TimeZone defaultDateTimeZone) {
		this.defaultDateTimeZone = defaultDateTimeZone;
	}

	/**
	 * @return defaultYear
	 */
	public int getDefaultYear() {
		// The same rule applies to year, month, day, hour and minutes: DEFAULT_CURRENT gives the
		// current value in the request zone, DEFAULT_NONE gives the sentinel -1, and
		// DEFAULT_CUSTOM gives the stored field.
		if(getDefaultType() == DEFAULT_CURRENT)
			return DateUtil.getThisYear(getTimeZone());
		else if(getDefaultType() == DEFAULT_NONE)
			return -1;
		return defaultYear;
	}

	/**
	 * 入力された年を取得する。
	 *
	 * <p>デフォルトタイプが現在または空欄の場合は現在の年を返す。</p>
	 * @return strYear 入力された年
	 */
	public String getStrDefaultYear() {
		// Unlike getDefaultYear, DEFAULT_NONE also yields the current year here, so the picker
		// opens on today rather than on -1.
		if(getDefaultType() == DEFAULT_CURRENT
				|| getDefaultType() == DEFAULT_NONE) {
			return String.valueOf(DateUtil.getThisYear(getTimeZone()));
		} else {
			String strYear = null;
			try {
				// After a settings submission with an input error, the raw text the user typed is
				// echoed back, even if empty, instead of the last valid stored year.
				if(!isInputError) {
					strYear = String.valueOf(getDefaultYear());
				} else {
					strYear = this.strYear;
				}
			} catch(NumberFormatException e) {
				strYear = this.strYear;
			}
			return strYear;
		}
	}

	/**
	 * @param defaultYear
	 */
	public void setDefaultYear(int defaultYear) {
		this.defaultYear = defaultYear;
	}

	/**
	 * @return defaultMonth
	 */
	public int getDefaultMonth() {
		if(getDefaultType() == DEFAULT_CURRENT)
			return DateUtil.getThisMonth(getTimeZone());
		else if(getDefaultType() == DEFAULT_NONE)
			return -1;
		return defaultMonth;
	}

	/**
	 * 入力された月を取得する。
	 *
	 * <p>デフォルトタイプが現在または空欄の場合は現在の月を返す。</p>
	 * @return strMonth 入力された月
	 */
	public String getStrDefaultMonth() {
		if(getDefaultType() == DEFAULT_CURRENT
				|| getDefaultType() == DEFAULT_NONE) {
			// Same rule as getStrDefaultYear: current month for DEFAULT_CURRENT and DEFAULT_NONE,
			// otherwise the stored month or, after an input error, the raw text.
			return String.valueOf(DateUtil.getThisMonth(getTimeZone()));
		} else {
			String strMonth = null;
			try {
				if(!isInputError) {
					strMonth = String.valueOf(getDefaultMonth());
				} else {
					strMonth = this.strMonth;
				}
			} catch(NumberFormatException e) {
				strMonth = this.strMonth;
			}
			return strMonth;
		}
	}

	/**
	 * @param defaultMonth
	 */
	public void setDefaultMonth(int defaultMonth) {
		this.defaultMonth = defaultMonth;
	}

	/**
	 * @return defaultDay
	 */
	public int getDefaultDay() {
		if(getDefaultType() == DEFAULT_CURRENT)
			return DateUtil.getThisDay(getTimeZone());
		else if(getDefaultType() == DEFAULT_NONE)
			return -1;
		return defaultDay;
	}

	/**
	 * 入力された日を取得する。
	 *
	 * <p>デフォルトタイプが現在または空欄の場合は現在の日を返す。</p>
	 * @return strDay 入力された日
	 */
	public String getStrDefaultDay() {
		if(getDefaultType() == DEFAULT_CURRENT
				|| getDefaultType() == DEFAULT_NONE) {
			// Same current-or-stored-or-raw rule, applied to the day.
			return String.valueOf(DateUtil.getThisDay(getTimeZone()));
		} else {
			String strDay = null;
			try {
				if(!isInputError) {
					strDay = String.valueOf(getDefaultDay());
				} else {
					strDay = this.strDay;
				}
			} catch(NumberFormatException e) {
				strDay = this.strDay;
			}
			return strDay;
		}
	}

	/**
	 * @param defaultDay
	 */
	public void setDefaultDay(int defaultDay) {
		this.defaultDay = defaultDay;
	}

	/**
	 * @return defaultHour
	 */
	public int getDefaultHour() {
		if(getDefaultType() == DEFAULT_CURRENT)
			return DateUtil.getThisHour(getTimeZone());
		else if(getDefaultType() == DEFAULT_NONE)
			return -1;
		return defaultHour;
	}

	/**
	 * 入力された時を取得する。
	 *
	 * <p>デフォルトタイプが現在または空欄の場合は現在の時を返す。</p>
	 * @return strHour 入力された時
	 */
	public String getStrDefaultHour() {
		if(getDefaultType() == DEFAULT_CURRENT
				|| getDefaultType() == DEFAULT_NONE) {
			// Same current-or-stored-or-raw rule, applied to the hour.
			return String.valueOf(DateUtil.getThisHour(getTimeZone()));
		} else {
			String strHour = null;
			try {
				if(!isInputError) {
					strHour = String.valueOf(getDefaultHour());
				} else {
					strHour = this.strHour;
				}
			} catch(NumberFormatException e) {
				strHour = this.strHour;
			}
			return strHour;
		}
	}

	/**
	 * @param defaultHour
	 */
	public void setDefaultHour(int defaultHour) {
		this.defaultHour = defaultHour;
	}

	/**
	 * @return defaultMinutes
	 */
	public int getDefaultMinutes() {
		if(getDefaultType() == DEFAULT_CURRENT)
			return DateUtil.getThisMinute(getTimeZone());
		else if(getDefaultType() == DEFAULT_NONE)
			return -1;
		return defaultMinutes;
	}

	/**
	 * 入力された分を取得する。
	 *
	 * <p>デフォルトタイプが現在または空欄の場合は現在の分を返す。</p>
	 * @return strMinutes 入力された分
	 */
	public String getStrDefaultMinutes() {
		if(getDefaultType() == DEFAULT_CURRENT
				|| getDefaultType() == DEFAULT_NONE) {
			// Same current-or-stored-or-raw rule, applied to the minutes.
			return String.valueOf(DateUtil.getThisMinute(getTimeZone()));
		} else {
			String strMinutes = null;
			try {
				if(!isInputError) {
					strMinutes = String.valueOf(getDefaultMinutes());
				} else {
					strMinutes = this.strMinutes;
				}
			} catch(NumberFormatException e) {
				strMinutes = this.strMinutes;
			}
			return strMinutes;
		}
	}

	/**
	 * @param defaultMinutes
	 */
	public void setDefaultMinutes(int defaultMinutes) {
		this.defaultMinutes = defaultMinutes;
	}

	/**
	 * @return displayMode
	 */
	public int getDisplayMode() {
		return displayMode;
	}

	private DateDisplayFormat displayFormat = DateDisplayFormat.getDefault();

	/**
	 * Stays null until setProperties runs for a later (not first-time) submission; setMinYear and
	 * setMaxYear record errors only once it exists.
	 */
	private ActionMessages userInputErrors;

	public DateDisplayFormat getDisplayFormat() {
		return displayFormat;
	}

	public void setDisplayFormat(String formatString) {
		// The format string is not checked here; isValid calls checkFormat and reports a failure
		// under "displayFormat".
		displayFormat = new DateDisplayFormat(formatString);
	}

	/**
	 * @param displayMode
	 */
	public void setDisplayMode(int displayMode) {
		if(displayMode == MODE_YM
				|| displayMode == MODE_YMD
					|| displayMode == MODE_YMDHMS
						|| displayMode == MODE_TIME)
			this.displayMode = displayMode;
		else
			this.displayMode = MODE_YMD;
	}

	/**
	 * @return minYear
	 */
	public String getMinYear() {
		return minYear;
	}

	public int getMinYearInt() {
		// Returns -1 when unset; non-numeric text kept by setMinYear makes Integer.parseInt throw
		// NumberFormatException.
		return (minYear != null ? Integer.parseInt(minYear) : -1);
	}

	/**
	 * 最小年の設定
	 *
	 * <p>範囲外または数値でない場合は入力エラーを登録する。</p>
	 * @param minYear
	 */
	public void setMinYear(String minYear) {
		// The value is stored even when it is invalid, so a later getMinYearInt on non-numeric
		// text throws.
		int intMinYear = 0;
		boolean hasError = false;
		this.minYear = minYear;

		try {
			intMinYear = Integer.parseInt(minYear);
			if(intMinYear < MIN_YEAR || intMinYear > MAX_YEAR)
				hasError = true;
		} catch(NumberFormatException e) {
			hasError = true;
		}

		// At most one "yearRange" message is added across setMinYear and setMaxYear, because each
		// checks whether one is already present.
		if(hasError) {
			if(userInputErrors != null) {
				// 二重登録しない
				if(userInputErrors.size("yearRange") == 0) {
					isInputError = true;
					userInputErrors.add("yearRange",
							new ActionMessage(ERROR_WRONG_YEAR_DETAIL, (new HibikiMessageTool()).get("smartcab.item.Date.minYear", "CAB"), new Integer(MIN_YEAR).toString(), new Integer(MAX_YEAR).toString()));
				}
			}
		}
	}

	/**
	 * @return maxYear
	 */
	public String getMaxYear() {
		return maxYear;
	}

	public int getMaxYearInt() {
		// Returns -1 when unset, mirroring getMinYearInt.
		return (maxYear != null ? Integer.parseInt(maxYear) : -1);
	}

	/**
	 * 最大年の設定
	 *
	 * <p>範囲外または数値でない場合は入力エラーを登録する。</p>
	 * @param maxYear
	 */
	public void setMaxYear(String maxYear) {
		// Same handling as setMinYear, but the message names the maximum-year label.
		int intMaxYear = 0;
		boolean hasError = false;
		this.maxYear = maxYear;

		try {
			intMaxYear = Integer.parseInt(maxYear);
			if(intMaxYear < MIN_YEAR || intMaxYear > MAX_YEAR)
				hasError = true;
		} catch(NumberFormatException e) {
			hasError = true;
		}

		if(hasError) {
			if(userInputErrors != null) {
				// 二重登録しない
				if(userInputErrors.size("yearRange") == 0) {
					isInputError = true;
					userInputErrors.add("yearRange",
							new ActionMessage(ERROR_WRONG_YEAR_DETAIL, (new HibikiMessageTool()).get("smartcab.item.Date.maxYear", "CAB"), new Integer(MIN_YEAR).toString(), new Integer(MAX_YEAR).toString()));
				}
			}
		}
	}

	/**
	 * 最小年から最大年までの年のリストを返す。<br>
	 * 最小年・最大年が無効な場合はシステム既定の年リストを返す。
	 * @return years
	 */
	public List<Integer> getYearRange() {
		// Falls back to the system year list when either bound is unset (-1), non-positive, or
		// reversed. For example, min 2000 and max 2002 give [2000, 2001, 2002].
		int min = getMinYearInt();
		int max = getMaxYearInt();
		if (min <= 0 || max <= 0 || min > max) {
			return new DateSelector(new Date()).getYearChoices();
		}
		List<Integer> years = new ArrayList<Integer>();

		for(int i = min; i <= max; i++)
			years.add(new Integer(i));
		return years;
	}// end getYearRange()

	/**
	 * 指定された年を含むように広げた年のリストを返す。
	 * @param year 含める年（負の場合は getYearRange() と同じ）
	 * @return years
	 */
	public List<Integer> getYearRange(int year) {

		// Negative years fall through to the plain range. Otherwise the bounds are swapped if
		// reversed and then widened to cover year-2 through year+3.
		if(year < 0)
			return getYearRange();

		// 最小年が最大年より大きい場合は入れ替え
		int min = getMinYearInt();
		int max = getMaxYearInt();

		if(min > max) {
			int tmp = min;
			min = max;
			max = tmp;
		}

		if(year < 0 )
			year = DateUtil.getThisYear(getTimeZone());

		// Worked example: with both bounds unset (-1) and year 2020, max becomes 2023 and min
		// becomes 2018, giving 2018..2023. With min 2010 and max 2012, min stays 2010 and the list
		// is 2010..2023.
		if (max < (year + 3)) max = (year + 3);

		if(min > (year - 2) || min < 0) {
			min = year - 2;
			// If year-2 would be negative, the list starts at the year itself.
			if(min < 0)
				min = year;
		}

		List<Integer> years = new ArrayList<Integer>();
		for(int i = min; i <= max; i++)
			years.add(new Integer(i));
		return years;
	}// end getYearRange()

	/**
	 * @return TimeZone
	 */
	public TimeZone getTimeZone() {
		// Read from the current request on every call, so results of the default getters and
		// conversions depend on the request that is being served.
		return SessionValidator.getRequestTimeZone();
	}

	/**
	 * @return default
	 */
	public String getDefault() {
		// Produces the text stored in the XML "default" element and read back by
		// setDefault(String); DEFAULT_CUSTOM with no default date is written as "none".
		if(getDefaultType() == DEFAULT_CURRENT) {
			return "current";
		} else if(getDefaultType() == DEFAULT_NONE || defaultDate == null) {
			return "none";
		} else {
			SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE);
			format.setTimeZone(getTimeZone());
			return format.format(getDefaultDate());
		}
	}

	/**
	 * Does nothing for DEFAULT_CURRENT and DEFAULT_NONE, so setProperties can call it with nulls
	 * for those types without effect.
	 */
	public void setDefault(String year, String month, String day, String hour, String min) {
		if(getDefaultType() == DEFAULT_CURRENT
				|| getDefaultType() == DEFAULT_NONE)
			return;

		try {
			switch(this.displayMode) {
				// Year-month mode requires year and month; a missing day becomes 1, and a missing
				// hour or minute becomes 0.
				case DateItem.MODE_YM:
					defaultYear = Integer.parseInt(year);
					defaultMonth = Integer.parseInt(month);
					if(day !=null && day.length() >= 1) {
						defaultDay = Integer.parseInt(day);
					}
					else {
						defaultDay = 1;
					}
					if(hour != null && hour.length() >= 1) {
						defaultHour = Integer.parseInt(hour);
					}
					else {
						defaultHour = 0;
					}
					if(min != null && min.length() >= 1) {
						defaultMinutes = Integer.parseInt(min);
					}
					else {
						defaultMinutes = 0;
					}
					break;

				// Date mode requires year, month and day; a missing hour or minute becomes 0.
				case DateItem.MODE_YMD:
					defaultYear = Integer.parseInt(year);
					defaultMonth = Integer.parseInt(month);
					defaultDay = Integer.parseInt(day);
					if(hour != null && hour.length() >= 1) {
						defaultHour = Integer.parseInt(hour);
					}
					else {
						defaultHour = 0;
					}
					if(min != null && min.length() >= 1) {
						defaultMinutes = Integer.parseInt(min);
					}
					else {
						defaultMinutes = 0;
					}
					break;

				// Date-time mode requires all five parts; a null or non-numeric part throws
				// NumberFormatException, which the catch below logs.
				case DateItem.MODE_YMDHMS:
					defaultYear = Integer.parseInt(year);
					defaultMonth = Integer.parseInt(month);
					defaultDay = Integer.parseInt(day);
					defaultHour = Integer.parseInt(hour);
					defaultMinutes = Integer.parseInt(min);
					break;

				// Time mode fills a missing date with 1970, month 1, day 2, the same anchor
				// genericValueOf_TIME uses.
				case DateItem.MODE_TIME:
					if(year != null && year.length() >= 1) {
						defaultYear = Integer.parseInt(year);
					}
					else {
						defaultYear = 1970;
					}
					if(month != null && month.length() >= 1) {
						defaultMonth = Integer.parseInt(month);
					}
					else {
						defaultMonth = 1;
					}
					if(day != null && day.length() >= 1) {
						defaultDay = Integer.parseInt(day);
					}
					else {
						defaultDay = 2;
					}
					defaultHour = Integer.parseInt(hour);
					defaultMinutes = Integer.parseInt(min);
					break;
			}

			// The instant is built only when no field holds the -1 sentinel. Calendar is lenient
			// here, so day 31 of month 2 rolls into March; checkDate in isValid is what rejects
			// such values.
			if(defaultYear != -1 && defaultMonth != -1
					&& defaultDay != -1 && defaultHour != -1 && defaultMinutes != -1) {

				TimeZone timeZoneTemp = getTimeZone();
				Calendar c = Calendar.getInstance(timeZoneTemp);
				c.set(Calendar.YEAR, defaultYear);
				c.set(Calendar.MONTH, defaultMonth - 1);
				c.set(Calendar.DAY_OF_MONTH, defaultDay);
				c.set(Calendar.HOUR_OF_DAY, defaultHour);
				c.set(Calendar.MINUTE, defaultMinutes);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				setDefaultDate(c.getTime());
			}
		}catch(NumberFormatException e) {
			log.error(e.getMessage(), e);
		}// end try~catch
	}

	/**
	 * デフォルト値を文字列（"current", "none" または日時）から設定する
	 *
	 * @param date デフォルト値の文字列
	 */
	public void setDefault(String date) {
		// A null argument throws NullPointerException, which createInstance catches and logs.
		if(date.equals("current")) {
			setDefaultType(DEFAULT_CURRENT);
			return ;
		} else if(date.equals("none")) {
			setDefaultType(DEFAULT_NONE);
			return ;
		}

		setDefaultType(DEFAULT_CUSTOM);

		SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE);
		format.setTimeZone(getTimeZone());
		// The zone is recorded before parsing, so a parse failure leaves the type set to
		// DEFAULT_CUSTOM with the new zone but the previous date.
		try {
			setDefaultDateTimeZone(getTimeZone());
			setDefaultDate(format.parse(date));
		}catch(ParseException e) {
			log.error(e.getMessage(), e);
			return ;
		}
		// Splitting the parsed instant back into fields in the same zone keeps getDefaultYear and
		// the other getters, and the rebuild in getDefaultDate, consistent with the stored
		// instant.
		Calendar c = Calendar.getInstance(getTimeZone());
		c.setTime(getDefaultDate());
		defaultYear = c.get(Calendar.YEAR);
		defaultMonth = c.get(Calendar.MONTH) + 1;
		defaultDay = c.get(Calendar.DAY_OF_MONTH);
		defaultHour = c.get(Calendar.HOUR_OF_DAY);
		defaultMinutes = c.get(Calendar.MINUTE);
	}

	public static DateItem createInstance(){
		return new DateItem();
	}

	public static DateItem createInstance(SmartForm form, FormBlock block, Element itemElement) {

		// Common properties are applied first. Child elements are then matched by exact tag name,
		// and unknown tags are ignored.
		DateItem _item = new DateItem();
		_item.setCommonProperties(form, block, itemElement);

		if (itemElement == null) {
			return _item;
		}
		NodeList elements = itemElement.getChildNodes();

		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);

			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();

				// You should put xml tag to lowercase
				if (nodeName.equals("min-year")){
					try{
						// userInputErrors is still null at this point, so invalid year text is
						// stored without recording an error and surfaces later only through parse
						// failures.
						_item.setMinYear(XmlTools.getTextContent(node));
					} catch(NumberFormatException e){
						log.error(null, e);
					}
				}
				if (nodeName.equals("max-year")){
					try{
						_item.setMaxYear(XmlTools.getTextContent(node));
					} catch(NumberFormatException e){
						log.error(e.getMessage(), e);
					}
				}
				if (nodeName.equals("default")){
					try{
						_item.setDefault(XmlTools.getTextContent(node));
					} catch(Exception e){
						log.error(null, e);
					}
				}
				if (nodeName.equals("mode")){
					try{
						_item.setDisplayMode(XmlTools.getIntValue(node));
					} catch(NumberFormatException e){
						log.error(null, e);
					}
				}
				if (nodeName.equals("minuteUnit")){
					try{
						_item.setMinuteUnit(XmlTools.getIntValue(node));
					} catch(NumberFormatException e){
						log.error(null, e);
					}
				}
				if (nodeName.equals("display-format")){
					_item.setDisplayFormat(XmlTools.getTextContent(node));
				}

			}
		}
		return _item;
	}

	@Override
	protected Element marshalizeItem(Document dom) throws Exception {

		// Writes the tags that createInstance reads. Because the setters keep defaultType and
		// displayMode within their constants, "default" and "mode" are written every time, while
		// minuteUnit is left out only when it is 0.
		Element itemElement = super.createItemElement(dom);

		if (getMinYear() != null && getMinYear().length() > 0) {
			Element minYearElement = dom.createElement("min-year");
			XmlTools.setTextContent(minYearElement, getMinYear());
			itemElement.appendChild(minYearElement);
		}

		if (getMaxYear() != null && getMaxYear().length() > 0) {
			Element maxYearElement = dom.createElement("max-year");
			XmlTools.setTextContent(maxYearElement, getMaxYear());
			itemElement.appendChild(maxYearElement);
		}

		if (getDefaultType() != 0) {
			Element defaultTypeElement = dom.createElement("default");
			XmlTools.setTextContent(defaultTypeElement, getDefault());
			itemElement.appendChild(defaultTypeElement);
		}

		if (getDisplayMode() != 0) {
			Element displayModeElement = dom.createElement("mode");
			XmlTools.setTextContent(displayModeElement, String.valueOf(getDisplayMode()));
			itemElement.appendChild(displayModeElement);
		}

		if (getMinuteUnit() != 0) {
			Element minuteUnitElement = dom.createElement("minuteUnit");
			XmlTools.setTextContent(minuteUnitElement, String.valueOf(getMinuteUnit()));
			itemElement.appendChild(minuteUnitElement);
		}

		XmlTools
				.appendElementWithTextContent(itemElement, "display-format", displayFormat.getFormat());

		return itemElement;

	}

	private void setMinYearProperty(HttpFormParameters param, SmartForm form, boolean isFirstTime) {
		// The trimmed, half-width-converted text is stored first; getIntParam then checks the
		// range MIN_YEAR..MAX_YEAR and signals failure with NumberValidationException.
		minYear = StringUtil.wtrim(param.getParameter("minYear"));
		if(minYear != null && minYear.length() > 0) {
			minYear = KanaConverter.hankakuConvert(minYear);
			// 範囲内の整数かどうかのチェック
			try {
				getIntParam(param, "minYear", MIN_YEAR, MAX_YEAR);
			} catch(NumberValidationException nve) {
				// 入力エラー
				isInputError = true;
				// Unlike setMinYear, this path does not check for an existing "yearRange" message,
				// so the minimum and maximum can each add one.
				userInputErrors.add("yearRange",
						new ActionMessage(ERROR_WRONG_YEAR_DETAIL, (new HibikiMessageTool()).get("smartcab.item.Date.minYear", "CAB"), new Integer(MIN_YEAR).toString(), new Integer(MAX_YEAR).toString()));
			}
		}
		else {
			// A blank field clears the bound through setMinYear.
			setMinYear(null);
		}
	}

	private void setMaxYearProperty(HttpFormParameters param, SmartForm form, boolean isFirstTime) {
		// Same flow as setMinYearProperty, applied to the maximum year and its label.
		maxYear = StringUtil.wtrim(param.getParameter("maxYear"));
		if(maxYear != null && maxYear.length() > 0) {
			maxYear = KanaConverter.hankakuConvert(maxYear);
			// 範囲内の整数かどうかのチェック
			try {
				getIntParam(param, "maxYear", MIN_YEAR, MAX_YEAR);
			} catch(NumberValidationException nve) {
				// 入力エラー
				isInputError = true;
				userInputErrors.add("yearRange",
						new ActionMessage(ERROR_WRONG_YEAR_DETAIL, (new HibikiMessageTool()).get("smartcab.item.Date.maxYear", "CAB"), new Integer(MIN_YEAR).toString(), new Integer(MAX_YEAR).toString()));
			}
		}
		else {
			setMaxYear(null);
		}
	}

	/**
	 * Returns false if any of the five fields was submitted empty. A field absent from the request
	 * is replaced by the current value as text without updating the stored default field;
	 * setProperties later passes that text to setDefault.
	 */
	private boolean setDefaultProperty(HttpFormParameters param, SmartForm form, boolean isFirstTime) {
		boolean isInputed = true;
		strYear = StringUtil.wtrim(param.getParameter("defaultYear"));
		strMonth = StringUtil.wtrim(param.getParameter("defaultMonth"));
		strDay = StringUtil.wtrim(param.getParameter("defaultDay"));
		strHour = StringUtil.wtrim(param.getParameter("defaultHour"));
		strMinutes = StringUtil.wtrim(param.getParameter("defaultMinutes"));

		// 年の入力チェック
		if(strYear != null && strYear.length() > 0) {
			try {
				getIntParam(param, "defaultYear", MIN_YEAR, MAX_YEAR);
				setDefaultYear(Integer.parseInt(strYear));
			} catch(NumberValidationException nve) {
				// 入力エラー
				isInputError = true;
				userInputErrors.add("defaultValue",
						new ActionMessage(ERROR_WRONG_YEAR, new Integer(MIN_YEAR).toString(), new Integer(MAX_YEAR).toString()));
			}
		}
		else if(strYear == null){
			strYear = String.valueOf(DateUtil.getThisYear(getTimeZone()));
		}
		else {
			strYear = "";
			isInputed = false;
		}

		// 月の入力チェック
		if(strMonth != null && strMonth.length() > 0) {
			try {
				// For example, a month of "13" fails the 1..12 check, adds ERROR_WRONG_MONTH and
				// leaves defaultMonth unchanged.
				getIntParam(param, "defaultMonth", 1, 12);
				setDefaultMonth(Integer.parseInt(strMonth));
			} catch(NumberValidationException nve) {
				// 入力エラー
				isInputError = true;
				userInputErrors.add("defaultValue",
						new ActionMessage(ERROR_WRONG_MONTH));
			}
		}
		else if(strMonth == null){
			strMonth = String.valueOf(DateUtil.getThisMonth(getTimeZone()));
		}
		else {
			strMonth = "";
			isInputed = false;
		}

		// 日の入力チェック
		if(strDay != null && strDay.length() > 0) {
			try {
				getIntParam(param, "defaultDay", 1, 31);
				setDefaultDay(Integer.parseInt(strDay));
			} catch(NumberValidationException nve) {
				// 入力エラー
				isInputError = true;
				userInputErrors.add("defaultValue",
						new ActionMessage(ERROR_WRONG_DATE));
			}
		}
		else if(strDay == null){
			strDay = String.valueOf(DateUtil.getThisDay(getTimeZone()));
		}
		else {
			strDay = "";
			isInputed = false;
		}

		// 時の入力チェック
		if(strHour != null && strHour.length() > 0) {
			try {
				getIntParam(param, "defaultHour", 0, 23);
				setDefaultHour(Integer.parseInt(strHour));
			} catch(NumberValidationException nve) {
				// 入力エラー
				isInputError = true;
				userInputErrors.add("defaultValue",
						new ActionMessage(ERROR_WRONG_HOUR));
			}
		}
		else if(strHour == null){
			strHour = String.valueOf(DateUtil.getThisHour(getTimeZone()));
		}
		else {
			strHour = "";
			isInputed = false;
		}

		// 分の入力チェック
		if(strMinutes != null && strMinutes.length() > 0) {
			try {
				getIntParam(param, "defaultMinutes", 0, 59);
				setDefaultMinutes(Integer.parseInt(strMinutes));
			} catch(NumberValidationException nve) {
				// 入力エラー
				isInputError = true;
				userInputErrors.add("defaultValue",
						new ActionMessage(ERROR_WRONG_MINUTES));
			}
		}
		else if(strMinutes == null){
			strMinutes = String.valueOf(DateUtil.getThisMinute(getTimeZone()));
		}
		else {
			strMinutes = "";
			isInputed = false;
		}

		return isInputed;
	}

	/**
	 * 画面から入力された値でアイテムの属性を設定する
	 */
	@Override
	public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime) {

		boolean isInputed = true;

		// On first display, only the initial null bounds are passed through the setters; the
		// submitted values are processed only on later submissions.
		if(isFirstTime) {
			if(maxYear == null && minYear == null) {
				setMinYear(null);
				setMaxYear(null);
			}
		}
		else {
			String strDisplayMode = param.getParameter("displayMode");
			// Errors and isInputError are reset before any field is checked, so a custom default
			// is applied only when this submission is free of errors.
			userInputErrors = new ActionMessages();
			isInputError = false;

			// 表示モード
			if(strDisplayMode != null && strDisplayMode.length() > 0) {
				try {
					int intDisplayMode = Integer.parseInt(strDisplayMode);
					setDisplayMode(intDisplayMode);
				} catch(NumberFormatException e) {
					setDisplayMode(MODE_YMD);
				}
			}

			// 最小年、最大年
			setMinYearProperty(param, form, isFirstTime);
			setMaxYearProperty(param, form, isFirstTime);

			// デフォルトタイプ
			String strDefaultType = StringUtil.wtrim(param.getParameter("defaultType"));
			// "current" and "custom" map to their constants and any other non-empty text means
			// DEFAULT_NONE; a missing or blank value leaves the type unchanged.
			if(strDefaultType != null && strDefaultType.length() > 0) {
				try {
					int intDefaultType = 0;
					if ( strDefaultType.equals( "current" ) ) {
						intDefaultType = DEFAULT_CURRENT;
					} else if ( strDefaultType.equals( "custom" ) ) {
						intDefaultType = DEFAULT_CUSTOM;
					} else {
						intDefaultType = DEFAULT_NONE;
					}
					setDefaultType(intDefaultType);
				}
				catch(NumberFormatException e) {
					setDefaultType(DEFAULT_CURRENT);
				}
			}

			isInputed = setDefaultProperty(param, form, isFirstTime);

			// A blank default part adds ERROR_DEFAULT_INPUT and also blocks the DEFAULT_CUSTOM
			// branch below.
			if(!isInputed) {
				isInputError = true;
				userInputErrors.add("defaultValue",
						new ActionMessage(ERROR_DEFAULT_INPUT));
			}

			switch(getDefaultType()) {
				case DEFAULT_CURRENT:
					setDefault(null, null, null, null, null);
					break;

				case DEFAULT_CUSTOM:
					if (!isInputError && isInputed) {
						setDefault(strYear, strMonth, strDay, strHour, strMinutes);
					}
					break;

				case DEFAULT_NONE:
					setDefault(null, null, null, null, null);
					break;
			}// end switch

			setDisplayFormat(param.getParameter("displayFormat"));

			String mu = param.getParameter( "minuteUnit" );
			if(mu!=null && mu.length()>0) {
				// Non-numeric minuteUnit text makes Integer.parseInt throw NumberFormatException
				// out of this method.
				setMinuteUnit(Integer.parseInt(mu));
			}
			// 自動計算
			super.setAutoCalculateProperties(param, form);
		}// if end
	}// end setProperties(HttpFormParameters, SmartForm, boolean)

	/**
	 * Validate this item's value
	 *
	 * @param messages messages to add errors to
	 * @return If there's not a invalid value return true
	 */
	@Override
	public boolean isValid(ActionMessages messages){
		// Checks run in a fixed order: auto-calculate setup, errors collected by setProperties,
		// minYear <= maxYear, then the display format. Any failure returns before the
		// default-value checks, so default messages appear only when the rest of the configuration
		// is valid.
		boolean retValid = true;

		// 自動計算のチェック
		if(isUseAutoCalculate()){
			List<Map<String,String>> availableFilterExpressionMapList = getAvailableSortedFilterExpressionMapList();
			if (availableFilterExpressionMapList == null || availableFilterExpressionMapList.isEmpty()){
				messages.add("noFilterExpressionError", new HibikiActionMessage("smartcab.item.DynaChangeableLabel.message.noExpression", "CAB"));
				retValid = false;
			}
			// An entry in the inherited parseExceptionMap fails validation without adding a
			// message here.
			if(!parseExceptionMap.isEmpty()){
				retValid = false;
			}
		}

		// 入力エラー
		if(userInputErrors != null && !userInputErrors.isEmpty()) {
			retValid = false;
			messages.add(userInputErrors);
		}

		// 最小年 <= 最大年
		if(getMinYear() != null && getMaxYear() != null) {
			// Non-numeric bounds are skipped here; their errors come from userInputErrors.
			try {
				Integer intMinY = new Integer(getMinYear());
				Integer intMaxY = new Integer(getMaxYear());
				if(intMinY.intValue() > intMaxY.intValue()) {
					retValid = false;
					messages.add("yearRange",
							new ActionMessage(ERROR_MIN_MAX));
				}
			}
			catch(NumberFormatException e) {
			}
		}

		// check format
		 try {
			getDisplayFormat().checkFormat();
		} catch (Exception e) {
			retValid = false;
			messages.add("displayFormat", new HibikiActionMessage("smartcab.item.Date.message.dateFormatError", "CAB",new Object[]{e.getLocalizedMessage()}));
		}

		if(!retValid) {
			return retValid;
		}
		else if(getDefaultType() == DEFAULT_CUSTOM) {
			// A custom default with no built instant, for example after setDefault hit a parse
			// error, is reported as missing input.
			if(defaultDate == null) {
				retValid = false;
				messages.add("defaultValue",
						new ActionMessage(ERROR_DEFAULT_INPUT));
			}
			else {
				switch(getDisplayMode()) {
					case MODE_YM:
						// In year-month mode, setDefault stored day 1, so checkDate validates only
						// the year and month parts.
						if(getDefaultYear() == -1 && getDefaultMonth() == -1) {
							retValid = false;
							messages.add("defaultValue",
								new ActionMessage(ERROR_DEFAULT_INPUT));
						}
						else if(getMinYear() != null && getMinYear().length() > 0
									&& getMaxYear() != null && getMaxYear().length() >0
									&& getDefaultYear() != -1) {
							Integer intMinY = new Integer(getMinYear());
							Integer intMaxY = new Integer(getMaxYear());
							Integer intInputY = new Integer(getDefaultYear());

							if(intMinY.compareTo(intInputY) > 0  ||	intMaxY.compareTo(intInputY) < 0) {
								retValid = false;
								messages.add("defaultValue",
									new ActionMessage(ERROR_OUT_OF_RANGE));
							}
							if(!checkDate(getDefaultYear(), getDefaultMonth(), getDefaultDay(), getDefaultHour(), getDefaultMinutes())) {
								retValid = false;
								messages.add("defaultValue",
									new ActionMessage(ERROR_WRONG_DATE));

							}
						}
						break;

					case MODE_YMD:
						if(getDefaultYear() == -1 && getDefaultMonth() == -1 && getDefaultDay() ==-1) {
							retValid = false;
							messages.add("defaultValue",
								new ActionMessage(ERROR_DEFAULT_INPUT));
						}
						else if(getMinYear() != null && getMinYear().length() > 0
									&& getMaxYear() != null && getMaxYear().length() >0
									&& getDefaultYear() != -1) {
							Integer intMinY = new Integer(getMinYear());
							Integer intMaxY = new Integer(getMaxYear());
							Integer intInputY = new Integer(getDefaultYear());

							if(intMinY.compareTo(intInputY) > 0  ||	intMaxY.compareTo(intInputY) < 0) {
								retValid = false;
								messages.add("defaultValue",
									new ActionMessage(ERROR_OUT_OF_RANGE));
							}
							// checkDate catches lenient roll-over: year 2001, month 2, day 30
							// becomes month 3, so the month comparison fails and ERROR_WRONG_DATE
							// is added.
							if(!checkDate(getDefaultYear(), getDefaultMonth(), getDefaultDay(), getDefaultHour(), getDefaultMinutes())) {
								retValid = false;
								messages.add("defaultValue",
									new ActionMessage(ERROR_WRONG_DATE));

							}
						}
						break;

					case MODE_YMDHMS:
						if(getDefaultYear() == -1 && getDefaultMonth() == -1 && getDefaultDay() ==-1
								&& getDefaultHour() == -1 && getDefaultMinutes() == -1) {
							retValid = false;
							messages.add("defaultValue",
								new ActionMessage(ERROR_DEFAULT_INPUT));
						}
						else if(getMinYear() != null && getMinYear().length() > 0
									&& getMaxYear() != null && getMaxYear().length() >0
									&& getDefaultYear() != -1) {
							Integer intMinY = new Integer(getMinYear());
							Integer intMaxY = new Integer(getMaxYear());
							Integer intInputY = new Integer(getDefaultYear());

							if(intMinY.compareTo(intInputY) > 0  ||	intMaxY.compareTo(intInputY) < 0) {
								retValid = false;
								messages.add("defaultValue",
									new ActionMessage(ERROR_OUT_OF_RANGE));
							}
							if(!checkDate(getDefaultYear(), getDefaultMonth(), getDefaultDay(), getDefaultHour(), getDefaultMinutes())) {
								retValid = false;
								messages.add("defaultValue",
									new ActionMessage(ERROR_WRONG_DATE));
							}
						}
						break;

					case MODE_TIME:
						// Time mode skips the year-range check and validates the time against the
						// anchor date stored by setDefault.
						if(getDefaultHour() == -1 && getDefaultMinutes() == -1) {
							retValid = false;
							messages.add("defaultValue",
								new ActionMessage(ERROR_DEFAULT_INPUT));
						}
						else if(!checkDate(getDefaultYear(), getDefaultMonth(), getDefaultDay(), getDefaultHour(), getDefaultMinutes())) {
							retValid = false;
							messages.add("defaultValue",
								new ActionMessage(ERROR_WRONG_DATE));
						}
						break;
				}// end switch
			}// end if-else
		}
		else if (getDefaultType() == DEFAULT_CURRENT){
			// With DEFAULT_CURRENT the getters return the current year, so a current year outside
			// minYear..maxYear produces ERROR_OUT_OF_RANGE.
			if(getMinYear() != null && getMinYear().length() > 0
						&& getMaxYear() != null && getMaxYear().length() >0
						&& getDefaultYear() != -1) {
				Integer intMinY = new Integer(getMinYear());
				Integer intMaxY = new Integer(getMaxYear());
				Integer intInputY = new Integer(getDefaultYear());

				if(intMinY.compareTo(intInputY) > 0  ||	intMaxY.compareTo(intInputY) < 0) {
					retValid = false;
					messages.add("defaultValue",
						new ActionMessage(ERROR_OUT_OF_RANGE));
				}
				if(!checkDate(getDefaultYear(), getDefaultMonth(), getDefaultDay(), getDefaultHour(), getDefaultMinutes())) {
					retValid = false;
					messages.add("defaultValue",
						new ActionMessage(ERROR_WRONG_DATE));
				}
			}
		}

		return retValid;
	}

	@Override
	public FormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) throws Exception{

		long dbid = (database != null) ? database.getId() : 0L;
		DateData dateData = new DateData();

		dateData.setDisplayMode(getDisplayMode());
		dateData.setDisplayTimeZone(getTimeZone());

		// On first display nothing is read from the request: the result is the item's default
		// value, or an empty valid DateData for DEFAULT_NONE.
		if(isFirstTime) {
			dateData.setValidFlag(true);
			if (getDefaultType() != DateItem.DEFAULT_NONE) {
				dateData = (DateData)createNewDataObject(database);
			}
		}
		else {

			HttpServletRequest request = param.getHttpServletRequest();

			DateItemSelector selector = DateItemSelector.parseHttpParameters(request, getHtmlFormName(dbid));
			// A null result means the picker for this item was not in the submission, which is
			// detected by neither a year nor an hour being present.
			if(selector == null
					|| (selector.getStrYear() == null && selector.getStrHour() == null) ) {
				return null;
			}
			else {
				dateData.setInputValue(selector.getYear(), selector.getMonth(), selector.getDay(), selector.getHour(), selector.getMinute());
			}

			// Filling and validation happen only at commit time; at any other time the parsed
			// values are returned unvalidated.
			checkDataAndFormat(param, dateData);
		}// end if-else

		return dateData;
	}

	@Override
	protected Class<DateDataFinder> getFinderWorkerClass() {
		return DateDataFinder.class;
	}

	private void checkDataAndFormat(HttpFormParameters param, DateData dateData) {
		if (isCommitTime(param)) {
			fillDefaultValue(dateData);
			validateData(dateData);
		}
	}// end checkDataAndFormat()

	/**
	 * Fill default value to null properties
	 *
	 * @param dateData
	 */
	private void fillDefaultValue(DateData dateData) {
		// Empty input is left alone so validateData can apply the must-input rule. For example, in
		// date-time mode hour 9 with minute -1 becomes 9:00, and both missing become 0:00.
		if (!dateData.isEmptyInput()) {
			switch (dateData.getDisplayMode()) {
				case DateItem.MODE_YMDHMS:
					if (dateData.getHour() == -1 && dateData.getMinutes() == -1) {
						dateData.setHour(0);
						dateData.setMinutes(0);
					} else if (dateData.getMinutes() == -1) {
						dateData.setMinutes(0);
					}
					break;
				case DateItem.MODE_TIME:
					if (dateData.getMinutes() == -1) {
						dateData.setMinutes(0);
					}
					break;
				default:break;
			}
		}// if end
	}// end fillDefaultValue()

	/**
	 * Validate dateData
	 *
	 * @param dateData
	 */
	private void validateData(DateData dateData) {
		// Non-empty input is validated in the request zone. Empty input is valid unless the
		// must-input flag is 1, in which case DateData.checkMustInputError decides.
		if (!dateData.isEmptyInput()) {
			if (dateData.validate(getTimeZone())) {
				dateData.setValidFlag(true);
			} else {
				dateData.setValidFlag(false);
				dateData.setValidationException(new ActionErrorException(ERROR_INPUT_ERROR, "CAB"));
			}
		} else {
			if (getMustInputFlag() == 1) {
				dateData.checkMustInputError();
			} else {
				dateData.setValidFlag(true);
			}
		}// if-else end
	}// end validateData()

	@Override
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	@Override
	public FormItemData createNewDataObject(SmartDatabase database){
		DateData data = new DateData();
		// A null database gives database id 0 in the signature.
		data.setSignature((database!=null)?database.getId():0, data.getRecordId(), getId(), getDefId());
		data.setDisplayMode(getDisplayMode());
		Date date = null;
		// DEFAULT_NONE matches no case, so the data carries no date; DEFAULT_CUSTOM may carry null
		// if no default was built.
		switch (getDefaultType()) {
			case DateItem.DEFAULT_CURRENT:
				date = new Date();
				break;
			case DateItem.DEFAULT_CUSTOM:
				date = getDefaultDate();
			break;
		}
		if (date != null) {
			data.setDateValue(date);
		}
		data.setDisplayFormat(displayFormat);
		return data;
	}
	/**
	 * Carries the mode and the request zone but no value, and is marked valid.
	 */
	public DateData createEmptyDateData(){
		DateData data = new DateData();
		data.setDisplayMode(getDisplayMode());
		data.setDisplayTimeZone(getTimeZone());
		data.setValidFlag(true);
		return data;
	}
	
	public DateData createDateDataFromInput(Object inputValue){
		
		DateData data = createEmptyDateData();
		// A null input yields the empty valid data object.
		if(inputValue == null) return data;
				
		// A Date is taken as is and keeps the valid flag from createEmptyDateData. Other values
		// are converted through toString, Excel normalization and slash-to-hyphen replacement,
		// then validated in the request zone.
		if(inputValue instanceof Date){
			data.setDateValue((Date)inputValue);
		}else{
			String dateStr = inputValue.toString();
			dateStr = this.normalizeExcelYearMonthDateString(dateStr);
			dateStr = dateStr.replace('/','-');
			data.setInputValue(dateStr);
			data.setValidFlag(data.validate(getTimeZone()));
		}
		return data;
	}// end createDateDataFromInput()
	
	public DateData createDateDataFromParam1(String param1){
		DateData data = createEmptyDateData();
		data.fromParam1(param1);
		return data;
	}// end createDateDataFromParam1()
	
	public void updateDateDataFromInput(DateData data,Object inputValue){
		// Null clears the existing data and marks it valid; a Date is accepted without further
		// checks.
		if(inputValue == null){
			data.clear();
			data.setValidFlag(true);
			return;
		}
		
		if(inputValue instanceof Date){
			data.setDateValue((Date)inputValue);
			data.setValidFlag(true);
		}else{
			String dateStr = inputValue.toString();
			dateStr = this.normalizeExcelYearMonthDateString(dateStr);
			dateStr = dateStr.replace('/','-');
			data.setInputValue(dateStr);
			data.setValidFlag(data.validate(getTimeZone()));
		}
	}// end updateDateDataFromInput()

	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	public DataRecordSorter createSorter(SmartCabinet cabinet, boolean order, DelFlag delFlag) {
		// Sorts on PARAM1 of the current version rows (VER=0). DelFlag.DELETED selects flag 1 and
		// any other value selects 0; the item id is the only bind parameter.
		StringBuilder sqlbuf = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();
		sqlbuf.append("SELECT DB_ID,RECORD_ID,PARAM1 AS SORT_VAL FROM ");
		sqlbuf.append(AbstractFormItemDataDAO.getTableName(cabinet, getDefId()));
		sqlbuf.append(" WHERE VER=0 AND DEL_FLAG=");
		sqlbuf.append(delFlag==DelFlag.DELETED?1:0);
		if(getDefId()==0){
			// DEF_ID が 0 の場合は ITEM_ID でフィルターする。
			sqlbuf.append(" AND ITEM_ID = ? ");
			binds.add(getId());
		}
		// param1 が"null"という文字列になっている場合は日付ではないので除外する
		sqlbuf.append(" AND PARAM1!='null'  AND PARAM1!='NULL' ");
		SqlDataRecordSorter sorter = new SqlDataRecordSorter(order,sqlbuf.toString(),binds.toArray());
		sorter.setItemId(getId());
		return sorter;
	}

	@Override
	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
		// Copies the configuration onto a fresh item. getDefaultDate may already have been rebuilt
		// in the current request zone, yet it is paired with the original zone.
		FormItem _item = super.createFormItem(form, block);
		DateItem item = (DateItem)_item;

		item.setDefaultType(getDefaultType());
		item.setDefaultDate(getDefaultDate());
		item.setDefaultDateTimeZone(getDefaultDateTimeZone());
		item.setDisplayMode(getDisplayMode());
		// The clone's userInputErrors is null, so these setters copy the bounds without recording
		// errors.
		item.setMaxYear(getMaxYear());
		item.setMinYear(getMinYear());
		item.setDisplayFormat(displayFormat.getFormat());
		item.setMinuteUnit(getMinuteUnit());

		return item;
	}


	@Override
	public Object renderSearchBox(final TableView tableView,
							final HttpServletRequest hreq,
							DataFilterRecord defaultRec) throws Exception {

		// The cast requires a DataFilterRecordDate; a null record gives a picker with no preset
		// values.
		DataFilterRecordDate filterRec = (DataFilterRecordDate)defaultRec;

		HtmlDateSpanPicker d = null;

		// Time mode uses hour and minute pairs and no year bounds; other modes pass the year
		// bounds, which are -1 when unset.
		if(getDisplayMode() == DateItem.MODE_TIME) {
			d = new HtmlTimeSpanPicker( "filter_" + getId() );
			if(filterRec != null) {
				String[] startTime = new String[] {filterRec.getStrStartHour(), filterRec.getStrStartMinute()};
				String[] endTime = new String[] {filterRec.getStrEndHour(), filterRec.getStrEndMinute()};
				((HtmlTimeSpanPicker)d).setTimeValues( startTime, endTime );
			}
		}
		else {
			d = new HtmlDateSpanPicker( "filter_" + getId(), getDisplayMode() );
			if(filterRec != null) {
				String[] strDateFrom = filterRec.getStartDateArray();
				String[] strDateTo = filterRec.getEndDateArray();
				d.setValues( strDateFrom, strDateTo );
			}
			d.setMinYear( getMinYearInt() );
			d.setMaxYear( getMaxYearInt() );
		}
		return d;
	}


	@Override
	public Object renderClearJS(final TableView tableView,
							final HttpServletRequest hreq,
							DataFilterRecord defaultRec) throws Exception {

		// The picker is rebuilt only to obtain its clear script, so it needs the same filter
		// record as renderSearchBox.
		HtmlDateSpanPicker picker = (HtmlDateSpanPicker)renderSearchBox( tableView, hreq, defaultRec );

		return picker.getClearJS();
	}


	@Override
	public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cab) {
		return new DataFilterRecordDate(cab);
	}

	@Override
	public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cab) {
		return new LinkageRecordDate(cab);
	}

	/**
	 * 日を取得<br>
	 * @return strDay
	 */
	public String getStrDay() {
		return strDay;
	}

	/**
	 * 日を設定<br>
	 * @param str
	 */
	public void setStrDay(String str) {
		this.strDay = str;
	}

	/**
	 * 時を取得<br>
	 * @return strHour
	 */
	public String getStrHour() {
		return strHour;
	}

	/**
	 * 時を設定<br>
	 * @param strHour
	 */
	public void setStrHour(String strHour) {
		this.strHour = strHour;
	}

	/**
	 * 分を取得<br>
	 * @return strMinutes
	 */
	public String getStrMinutes() {
		return strMinutes;
	}

	/**
	 * 分を設定<br>
	 * @param strMinutes
	 */
	public void setStrMinutes(String strMinutes) {
		this.strMinutes = strMinutes;
	}

	/**
	 * 月を取得<br>
	 * @return strMonth
	 */
	public String getStrMonth() {
		return strMonth;
	}

	/**
	 * 月を設定<br>
	 * @param strMonth
	 */
	public void setStrMonth(String strMonth) {
		this.strMonth = strMonth;
	}

	/**
	 * 年を取得<br>
	 * @return strYear
	 */
	public String getStrYear() {
		return strYear;
	}

	/**
	 * 年を設定<br>
	 * @param strYear
	 */
	public void setStrYear(String strYear) {
		this.strYear = strYear;
	}
	
	/**
	 * 入力された値の書式が正しいか調べる
	 * @param dateStr 
	 * @return true : 書式が正しい、　false : 書式が不正
	 */
	public boolean validateFormat(String dateStr) {
		// A value is valid when some pattern for the current mode parses it and reformatting gives
		// a string that DateUtil.isSameDateString treats as equal. The first match wins and later
		// patterns are not tried.
		boolean valid = false;

		HashMap<Integer,String[]> validFormat = getValidFormat();
		String[] formatArray = validFormat.get(this.displayMode);
		
		// Slashes become hyphens first, so a yyyy/MM/dd shape is tested as yyyy-MM-dd; a null
		// argument throws NullPointerException.
		String origDateStr = dateStr.replace('/','-');
		
		for(String format:formatArray){
			try {
				DateFormat df = new SimpleDateFormat(format);
				String mirrorDateStr =  df.format(df.parse(origDateStr));
				if( DateUtil.isSameDateString(origDateStr, mirrorDateStr)){ 
					valid = true;
					break;
				}
			} catch (ParseException e) {
				continue;
			}
		}
		return valid;
	}


	/**
	 * Returns the single shared map and the constant arrays themselves, so callers must not modify
	 * them.
	 */
	public static HashMap<Integer,String[]> getValidFormat(){
		if(DateItem.validFormat == null){
			HashMap<Integer,String[]> map = new HashMap<Integer,String[]>();
			map.put(Integer.valueOf(DateItem.MODE_YM), DateItem.MODE_YM_VALID_FORMAT);
			map.put(Integer.valueOf(DateItem.MODE_YMD), DateItem.MODE_YMD_VALID_FORMAT);
			map.put(Integer.valueOf(DateItem.MODE_YMDHMS), DateItem.MODE_YMDHMS_VALID_FORMAT);
			map.put(Integer.valueOf(DateItem.MODE_TIME), DateItem.MODE_TIME_VALID_FORMAT);
			DateItem.validFormat = map;
		}
		return DateItem.validFormat;
	}

	/**
	 * 日付の年が最小年・最大年の範囲内かどうかを調べる（時刻モードでは常に範囲内）
	 * @param val 日付
	 * @return true : 指定範囲内, false : 指定範囲外
	 */
	public boolean validateRange(Date val) {
		// Bounds are inclusive, and the year is taken in the request time zone; time mode passes
		// whatever the value.
		boolean valid = true;

		if(this.displayMode != DateItem.MODE_TIME) {
			TimeZone tz = getTimeZone();
			Calendar cal = CalendarUtil.getInstance( val, tz, null );
			int year = cal.get(Calendar.YEAR);
			if(year > this.getMaxYearInt() ||
				year < this.getMinYearInt()) {
				valid = false;
			}
		}
		else {
			valid = true;
		}
		return valid;
	}// end validateRange()

	/**
	 * static method version.
	 * @param yy
	 * @param mm
	 * @param dd
	 * @param hh
	 * @param mn
	 * @return true : date is valid.
	 */
	public static boolean checkDate(int yy, int mm, int dd, int hh, int mn) {
		// The lenient Calendar in the default zone accepts any numbers and normalizes them. A date
		// is accepted only if every part comes back unchanged, so hour 24 or day 0 fails.
		Calendar c = Calendar.getInstance();
		c.set(yy, mm - 1, dd, hh, mn);
		if((c.get(Calendar.YEAR) == yy)
				&& (c.get(Calendar.MONTH) + 1 == mm)
					&& (c.get(Calendar.DAY_OF_MONTH) == dd)
						&& (c.get(Calendar.HOUR_OF_DAY) == hh)
							&& (c.get(Calendar.MINUTE) == mn))
			return true;

		return false;
	}// end checkDate()


	/**
	 * @param dateString yyyy-MM-dd で始まる文字列
	 * @return true : date is valid.
	 */
	public static boolean checkDate(String dateString) {
		// Reads fixed positions, so the string must start with a zero-padded yyyy-MM-dd. Short or
		// non-digit input ends in the catch and returns false, and any time part is ignored.
		try{
			int yy = Integer.parseInt(dateString.substring(0, 4));
			int mm = Integer.parseInt(dateString.substring(5, 7));
			int dd = Integer.parseInt(dateString.substring(8, 10));
			return checkDate(yy, mm, dd, 0, 0);
		} catch (Exception e) {
			return false;
		}
	}// end checkDate()
	

	@Override
	public ActionErrorException validateForBulkLoad(Object value) {

		// Null, Date and blank values need no check; every failure below returns the same generic
		// validation error.
		if (value == null) return null;
		if(value instanceof Date){
			// value が java.util.Date の場合はチェック不要
			return null;
		}
		String v = StringUtils.stripToNull(value.toString());
		if (v==null) return null;

		// Excel 形式の日付文字列を変換
		v = this.normalizeExcelYearMonthDateString(v);
	
		// フォーマット外の入力チェック
		if ( !validateFormat(v) ) {
			return new ActionErrorException("smartcab.error.item.all.validation", "CAB");
		}

		// A null result from DateUtil.normalizeDateString counts as a format failure.
		v = DateUtil.normalizeDateString(v);
		if ( v == null) {
			return new ActionErrorException("smartcab.error.item.all.validation", "CAB");
		}

		// 値のチェック
		if ( !validateMiniMaxYearRange(v) ) {
			return new ActionErrorException("smartcab.error.item.all.validation", "CAB");
		}
		if( !checkDate(v) ) {
			return new ActionErrorException("smartcab.error.item.all.validation", "CAB");
		}
		return null;
	}

	/**
	 * Checks against the system limits MIN_YEAR..MAX_YEAR, not the item's configured
	 * minYear/maxYear. A string shorter than four characters or with non-digits returns false.
	 */
	private boolean validateMiniMaxYearRange(String dateStr) {
		// 年がシステムで扱える範囲内にあるかを調べる
		
		boolean valid = false;
		
		try {
			int year = Integer.parseInt(dateStr.substring(0, 4));
			if(year >= MIN_YEAR && year <= MAX_YEAR) {
				valid = true;
			}else{
				valid = false;
			}
		} catch (Exception e) {
			valid = false;
		}
		
		return valid;
	}

	@Override
	public boolean isCSVExportable() {
		return _isCSVExportable();
	}

	/**
	 * EXCEL フォーマットの日付文字列を Cabinet フォーマットに変換する
	 * @param dateStr
	 * @return 変換後の文字列（変換できない場合は元の文字列）
	 */
	public String normalizeExcelYearMonthDateString(String dateStr) {
		// Each pattern of the current mode is paired with its Excel pattern. The input must
		// survive a parse-and-format round trip unchanged in Locale.US, which supplies English
		// month names for MMM, and it is then rewritten in the cabinet pattern. Input that matches
		// no pattern is returned as is.
		String cabinetDateStr = dateStr; 
				
		String[] formatArray = DateItem.getValidFormat().get(this.displayMode);
		for(String format:formatArray){
			try {
				// cabinet フォーマットに対応する EXCEL フォーマットを取得
				String excelFormat = this.getCompatibleExcelFormat(format);
				// Patterns with no Excel entry, such as "HH", are skipped.
				if(excelFormat == null){
					// 対応する EXCEL フォーマットが定義されていない場合は何もしない
					continue;
				}
				DateFormat df = new SimpleDateFormat(excelFormat,Locale.US);
				
				Date date = df.parse(dateStr);

				String mirrorDateStr =  df.format(date);
				
				if(StringUtils.equals(dateStr, mirrorDateStr)){
					// cabinet のフォーマットに戻す
					df = new SimpleDateFormat(format);
					// For example, in year-month mode the text Mar-05 matches MMM-yy and is
					// rewritten in yyyy-MM form; the two-digit year resolves within
					// SimpleDateFormat's window of 80 years back and 20 years ahead.
					cabinetDateStr = df.format(date);
					break;
				}
			} catch (ParseException e) {
				continue;
			}
			
		}

		return cabinetDateStr;		
	}
	
	/**
	 * Excel フォーマットとの互換フォーマット定義を返します。
	 * @param format
	 * @return compatibleFormat
	 */
	private String getCompatibleExcelFormat(String format){
		return DateItem.compatibleFormat.get(format);
	}
	
	@Override
    public JSONObject toJSONObject() {
    	// Defaults come from the getters, so DEFAULT_CURRENT sends the current values and
    	// DEFAULT_NONE sends -1 for each part.
    	return super.toJSONObject()
.put("displayMode", getDisplayMode())
.put("defaultYear", getDefaultYear())
.put("defaultMonth", getDefaultMonth())
.put("defaultDay", getDefaultDay())
.put("defaultHour", getDefaultHour())
.put("defaultMinutes", getDefaultMinutes())
.put("yearRange", getYearRange())
.put("minuteUnit", getMinuteUnit())
.put("myFormat", getDisplayFormat().getFormat());
    }

 	static{
 		// key=cabinet format
 		// value=excel format
 		DateItem.compatibleFormat.put("yyyy-MM","MMM-yy");
 		// The Excel patterns use unpadded M, d and H, and the exact round-trip comparison
 		// therefore accepts only unpadded input: 9:05 matches H:mm, but 09:05 is left unchanged.
 		DateItem.compatibleFormat.put("yyyy-MM-dd","yyyy/M/d");
 		DateItem.compatibleFormat.put("yyyy-MM-dd HH:mm","yyyy/M/d H:mm");
 		DateItem.compatibleFormat.put("yyyy-MM-dd HH:mm:ss","yyyy/M/d H:mm:ss");
 		DateItem.compatibleFormat.put("HH:mm","H:mm");
 		DateItem.compatibleFormat.put("HH:mm:ss","H:mm:ss");
 	}

	@Override
	public FormItemFinderCondition createFormItemFinder() {
		return new DLC_DateDataFinder();
	}


	
	/**
	 * 全タイムゾーンを対象とした検索のために、日付範囲の起点を補正する<br>
	 * （12時間前に戻し、1秒進める）
	 * 
	 * @param cal
	 */
	public static void adjustDateRangeForAllTimeZone(Calendar cal){
		// The calendar passed in is changed in place; a start of 00:00:00 becomes 12:00:01 on the
		// previous day.
		cal.add(Calendar.HOUR_OF_DAY, -12);
		cal.add(Calendar.SECOND, 1);
	}

	
	/**
	 * フィルター検索範囲の最小値が " 00:00:00" で終わる場合、日付部分のみにする
	 * 
	 * @param rangeMin
	 * @return 補正後の最小値
	 */
	public static String adjustMinSearchRange(String rangeMin){
		String tempRangeMin = rangeMin;
		// Assumes the date occupies the first ten characters; a null argument throws
		// NullPointerException.
		if(tempRangeMin.endsWith(" 00:00:00")){
			tempRangeMin =  tempRangeMin.substring(0, 10);
		}
		return tempRangeMin;
	}
	
	@Override
	public AbstractFormItemData createEmptyData(SmartDatabase database) {
		// Like createNewDataObject, but without a default value.
		DateData data = new DateData();
		data.setSignature((database!=null)?database.getId():0, data.getRecordId(), getId(), getDefId());
		data.setDisplayMode(getDisplayMode());
		data.setDisplayFormat(displayFormat);
		return data;
	}

	@Override
	public void checkData(AbstractFormItemData data) {
		// Runs the same fill and validation as the commit path, without the isCommitTime check;
		// the cast requires DateData.
		DateData dateData = (DateData) data;
		fillDefaultValue(dateData);
		validateData(dateData);
	}

	@Override
	public FormItemData parseHttpFormParametersForInsert(HttpFormParameters param, SmartDatabase database) throws Exception {
		long dbid = (database != null) ? database.getId() : 0L;
		
		HttpServletRequest request = param.getHttpServletRequest();			
		// The selector is parsed here only to return null early; parseHttpFormParameters then
		// parses the same request again.
		DateItemSelector selector = DateItemSelector.parseHttpParameters(request, getHtmlFormName(dbid));
		if(selector == null
				|| (selector.getStrYear() == null && selector.getStrHour() == null) ) {
			return null;
			}

		return parseHttpFormParameters(param, database, false);
	}

	/**
	 * @return minuteUnit
	 */
	public int getMinuteUnit() {
		return minuteUnit;
	}

	/**
	 * @param minuteUnit セットする minuteUnit
	 */
	public void setMinuteUnit(int minuteUnit) {
		// No range check is made; a value of 0 makes marshalizeItem omit the minuteUnit element.
		this.minuteUnit = minuteUnit;
	}
	
}// end class
