/*
 * Builds the HTML for a date-range field: year, month and day select boxes for a start and an end
 * date, each with a calendar popup, followed by clear and today buttons. The chosen values live in
 * a six-slot array filled by one of the setValues overloads or by setDefaultValue. toString reads
 * that array to mark the selected options. Request parameters are named after the picker as
 * <name>_from and <name>_to, and labels come from the optional MessageTool or a default message
 * tool.
 */
package jp.co.fenritia.hibiki.toolbox.html;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.form.HtmlAnchorElement;
import jp.co.fenritia.insuite.common.form.HtmlSelectElement;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.velocity.tools.struts.MessageTool;

public class DateSpanPicker {
  String name;
  /**
   * Slots 0-2 hold start year, month and day, and slots 3-5 hold end year, month and day; the
   * array is null until a setter runs, and any slot may be null.
   */
  String[] selected;
  /**
   * Bounds of the year list in toString and of the year accepted by setDefaultValue.
   */
  private int minYear = 1970;
  private int maxYear = 2038;
  private static final int DATETYPE_YMD = 0;
  private int dateType = DATETYPE_YMD;
  protected MessageTool messages;
  
	public DateSpanPicker(String name) {
    this.name = name;
  }
	
	public void setMessageTool(MessageTool m) {
	  messages = m;
	}
	
	/**
	 * Without a MessageTool the default message tool answers; with one, a missing key yields an
	 * empty string rather than null.
	 */
	protected String get(String key) {
	  if (messages == null) return new HibikiMessageTool().get(key);
	  String r = messages.get(key);
	  if (r == null) return "";
	  return r;
	}
	
	public String getStartYear() { return selected(0, 4); }
	public String getStartMonth() { return selected(1, 2); }
	public String getStartDayOfMonth() { return selected(2, 2); }

	public String getEndYear() { return selected(3, 4); }
	public String getEndMonth() { return selected(4, 2); }
	public String getEndDayOfMonth() { return selected(5, 2); }
	
	protected String selected(int index, int len) {
	  // An unset value reads as dashes of the field width, e.g. "----" for a year and "--" for a
	  // month, the same text as the placeholder options toString offers.
	  if (selected == null || selected[index] == null) return StringUtils.repeat("-", len);
	  return selected[index];
	}
  
	public void setValues(HttpServletRequest request) {
		setValues(request, false);
    }
	
	public void setValues(HttpServletRequest request, boolean complement) {
	  selected = new String[6];

	  // One value is taken as a whole date string and split into parts; several values are taken
	  // as year, month and day in order, and only the first three are used. If splitting fails,
	  // the start slots stay null.
	  String[] from = request.getParameterValues(name + "_from");
		if (from != null) {
			from = (String[]) ArrayUtils.clone(from);
			if (from.length == 1)
				from = splitDateString(from[0]);
			if (from != null) {
				for (int i = 0; i < from.length && i < 3; i ++) selected[i] = from[i];
			}
		}
		
		String[] to = request.getParameterValues(name + "_to");
	  // The end date is read the same way into slots 3-5.
	  if (to != null) {
		  to = (String[]) ArrayUtils.clone(to);
		  if (to.length == 1)
	  			to = splitDateString(to[0]);
		  if (to != null) {
	  		for (int i = 0; i < to.length && i < 3; i ++) selected[i + 3] = to[i];
		  }
	  }

	  // Missing parts are filled in by DateUtil's start and end rules only when complement is
	  // true.
	  if (complement)
	    dateComplementation();
	}

	private void dateComplementation() {
		DateUtil.complementStartDate(selected);
		// The end parts are copied into a three-element array for complementEndDate, and the
		// results are copied back into slots 3-5.
		String[] endDateArray = getEndDateArray();
		DateUtil.complementEndDate(endDateArray);
		selected[3] = endDateArray[0];
		selected[4] = endDateArray[1];
		selected[5] = endDateArray[2];
	}

	private String[] getEndDateArray() {
		String[] endDateArray = new String[3];
		endDateArray[0] = selected[3];
		endDateArray[1] = selected[4];
		endDateArray[2] = selected[5];
		return endDateArray;
	}
	
	public void setValues(String dateFrom, String dateTo) {
    	selected = new String[6];

		String[] split;

    	// Each string is normalized first; a null result leaves that half of the array unset.
    	dateFrom = normalizeDateString(dateFrom);
    	dateTo = normalizeDateString(dateTo);

		/*  Fromの値の設定  */
		if (dateFrom != null) {
    		split = splitDateString(dateFrom);
    		selected[0] = split[0];
    		selected[1] = split[1];
    		selected[2] = split[2];
    	}
		
		/*  Toの値の設定  */
		if (dateTo != null) {
    		split = splitDateString(dateTo);
    		selected[3] = split[0];
    		selected[4] = split[1];
    		selected[5] = split[2];
		}
    }

	private String[] splitDateString(String s) {
		// A year of 0000 is replaced by 2000 so DateUtil can handle the string, and the year part
		// of the result is then set back to 0000.
		if (s != null && s.startsWith("0000")) {
			final String[] r = DateUtil.splitDateString("2000" + s.substring(4));
			if (r != null) r[0] = "0000";
			return r;
		} else {
			return DateUtil.splitDateString(s);
		}
	}

	private String normalizeDateString(String s) {
		if (s != null && s.startsWith("0000")) {
			s = DateUtil.normalizeDateString("2000" + s.substring(4));
			// The normalized string's first four characters are taken as the year and replaced by
			// 0000 again.
			if (s != null) return "0000" + s.substring(4);
			else return null;
		} else {
			return DateUtil.normalizeDateString(s);
		}
	}

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	
		HtmlSelectElement select = new HtmlSelectElement();

		// The request session supplies the locale language passed to the calendar script.
		final Session session = SessionValidator.getRequestSession();
		List<String> year = new ArrayList<String>();

		//年の表示内容をつくる。
		year.add("----");
		
		int year1 = minYear;
		int year2 = maxYear;

		// When minYear is at most maxYear, the years are listed zero-padded to four digits;
		// otherwise a fixed 1971-2019 range is used without padding.
		if (year1 <= year2) {
			for (int i = year1; i <= year2; i ++)
				year.add(StringFormatter.zeroPadding(i, 4));
			
		} else {
		    // ハードコーディングでよいのか。
			for (int i = 1971; i < 2020; i ++)
				year.add(String.valueOf(i));
		}
		
		List<String> month = new ArrayList<String>();
		month.add("--");
		
		// Months 01-12 and days 01-31 are offered whatever the month, each list after its dash
		// placeholder.
		for (int i = 1; i < 13; i ++)
			month.add((i < 10 ? "0" : "") + String.valueOf(i));
		
		List<String> dayOfMonth = new ArrayList<String>();
		dayOfMonth.add("--");
		
		for (int i = 1; i < 32; i ++)
			dayOfMonth.add((i < 10 ? "0" : "") + String.valueOf(i));

		sb.append("<div class='DateSpanPicker'>");
    	sb.append("<table cellpadding='0' cellspacing='0' width='100%'><tbody><tr valign='middle'><td nowrap='nowrap'>");
		// One select element is reused for all six boxes: only its name changes between halves,
		// and the suffix passed to toString tells the boxes apart. The calendar script looks up
		// boxes by name plus _Y, _M and _D, the same suffixes used here.
		select.setName(name + "_from");
		select.setOptions(year);
		if (selected != null) select.setSelected(selected[0]);
		sb.append(select.toString("_Y"));
		sb.append(get("format.suffix.year"));
		select.setOptions(month);
		if (selected != null) select.setSelected(selected[1]);
		sb.append(select.toString("_M"));
		sb.append(get("format.suffix.month"));

		if (dateType == DATETYPE_YMD) {
			select.setOptions(dayOfMonth);
			if (selected != null) select.setSelected(selected[2]);
			sb.append(select.toString("_D"));
			sb.append(get("format.suffix.day"));
			// select.getName() is name_from here and name_to in the end half, so each half gets
			// its own calendar.
			sb.append(getCalendar(select.getName(),session.getLocale().getLanguage()));
		}	
    	sb.append("</td><td nowrap='nowrap'>"); sb.append(get("label.value.range")); sb.append("</td>");

    	sb.append("<td nowrap='nowrap' align='right'>");
		select.setName(name + "_to");
		select.setOptions(year);
		if (selected != null) select.setSelected(selected[3]);
		sb.append(select.toString("_Y"));
		sb.append(get("format.suffix.year"));
		select.setOptions(month);
		if (selected != null) select.setSelected(selected[4]);
		sb.append(select.toString("_M"));
		sb.append(get("format.suffix.month"));

		if (dateType == DATETYPE_YMD) {
			select.setOptions(dayOfMonth);
			if (selected != null) select.setSelected(selected[5]);
			sb.append(select.toString("_D"));
			sb.append(get("format.suffix.day"));
			sb.append(getCalendar(select.getName(),session.getLocale().getLanguage()));
		}

    	sb.append("</td>");

    	sb.append("<td align='right'>");
    	sb.append("<span style='white-space:nowrap;'>");
    	sb.append("&nbsp;");
    	// The clear and today buttons act in the browser through Widget.DateSelector; they never
    	// reach this object.
    	sb.append(HtmlAnchorElement.getHibikiButton("#", "Widget.DateSelector.clear(this);return false;", "button.clear"));
    	sb.append("&nbsp;");
    	sb.append(HtmlAnchorElement.getHibikiButton("#", "Widget.DateSelector.today(this);return false;", "button.today"));
    	sb.append("</span>");
    	sb.append("</td>");
    	
    	sb.append("</tr>");
    	sb.append("</tbody></table>");
    	sb.append("</div>");
		
		return sb.toString();
    }

	/**
	 * カレンダーを作り出す。
	 */
	protected String getCalendar(String idkey, String lang) {
		// The tooltip text uses the request locale, while the calendar itself gets the lang
		// argument.
		Locale locale = SessionValidator.getRequestLocale();
		HibikiMessageTool msg = new HibikiMessageTool(locale);
		final HttpServletRequest request= SessionValidator.getRequestContext();
		StringBuilder builder = new StringBuilder();
		// idkey is spliced into element ids and JavaScript identifiers: e.g. span_from gives ids
		// span_from_Picker and span_from_Cal, the object span_fromCObj and the callback
		// myFncSetspan_from, so it must be valid in both. A click passes the current year, month
		// and day box values to fncPopup2.
		builder.append(
				"<a id='"+idkey+"_Picker' href='javascript:void(0);' " +
				"onclick=\"fncPopup2(event, "+idkey+"CObj, '"+idkey+"_Cal', '"+idkey+"_Picker', " +
				"$('"+idkey+"_Y').value, $('"+idkey+"_M').value, $('"+idkey+"_D').value)\">");
		// The icon URL is chosen using the User-Agent header, or null when there is no request.
		builder.append("<img src=\"").append(ImageUtil.imageURL("calendar/ico_hibiki_calendar",
				request != null ? request.getHeader("User-Agent") : null)).append("\" border=\"0\" align=\"absmiddle\" " +
						"title=\""+msg.get("Calendar.title.input")+"\"></a>");
		builder.append("&nbsp;&nbsp;<div id='"+idkey+"_Cal' style=\"display:none\"></div>");
		
		builder.append("<SCRIPT language=\"JavaScript\">");

		builder.append("var "+idkey+"CObj = new Cal(\'"+idkey+"_Cal\',\'"+idkey+"CObj\',\'"+idkey+"\', '"+lang+"', ");
		builder.append("'myFncSet"+ idkey +"("+idkey+"CObj)');");
		// The callback closes the popup and writes the picked date into the three boxes, using
		// nowMonth + 1 as the month.
		builder.append("function myFncSet" + idkey + "(obj){");
		builder.append("fncClose('"+idkey+"_Cal');");
		builder.append("document.getElementById('"+idkey+"_Y').value = zeroPadding(obj.nowYear, 4);");
		builder.append("document.getElementById('"+idkey+"_M').value = zeroPadding(obj.nowMonth+1, 2);");
		builder.append("document.getElementById('"+idkey+"_D').value = zeroPadding(obj.nowDay, 2);");
			builder.append("}");
		builder.append("</SCRIPT>");
		
		return builder.toString();
	}
	
	public int getMaxYear() {
		return maxYear;
	}

	public void setMaxYear(int maxYear) {
		this.maxYear = maxYear;
	}

	public int getMinYear() {
		return minYear;
	}

	public void setMinYear(int minYear) {
		this.minYear = minYear;
	}
	
	public void setDefaultValue(){
		TimeZone tz = SessionValidator.getRequestTimeZone();
		// Today is taken in the request's time zone; Calendar.MONTH counts from 0, so March (2)
		// becomes "03".
		Calendar cal = Calendar.getInstance(tz);
		int nowYear = cal.get(Calendar.YEAR);
		String strNowYear = StringFormatter.zeroPadding(nowYear, 4);
		String strNowMonth = StringFormatter.zeroPadding(cal.get(Calendar.MONTH) + 1, 2);
		String strNowDayOfMonth = StringFormatter.zeroPadding(cal.get(Calendar.DAY_OF_MONTH), 2);
		
		// Both start and end become today only if the current year lies within minYear-maxYear;
		// otherwise the existing values are kept.
		if(minYear <= nowYear && nowYear<= maxYear){
			selected = new String[6];
			selected[0] = strNowYear;
			selected[1] = strNowMonth;
			selected[2] = strNowDayOfMonth;
			selected[3] = strNowYear;
			selected[4] = strNowMonth;
			selected[5] = strNowDayOfMonth;
		}
	}
	
	public boolean isEmpty() {
	  // Requires a prior setter call, since selected starts null; returns true when all six slots
	  // are null.
	  for (String s : selected) {
	    if (s != null) return false;
	  }
	  return true;
	}
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
