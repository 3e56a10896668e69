/*
 * Describes a date-type common data item. The form supplies a display mode and a display format,
 * isValid checks the format, and init gives new items display mode 2 with that key marked
 * mandatory.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.helper.DateDisplayFormat;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class DateDataItem extends AbstractCommonDataItem {
	private static final String KEY_DISPLAYMODE = "displayMode";
	private static final String KEY_DISPLAYFORMAT = "displayFormat";

	@Override
	public JSONObject parseProperties(HttpFormParameters params) {
		JSONObject json = super.parseProperties(params);

		Integer displayMode = params.getIntParameter(KEY_DISPLAYMODE);
		json.put(KEY_DISPLAYMODE, displayMode);

		// The format is trimmed; a missing parameter stays null.
		String displayFormat = StringUtils.trim(params.getParameter(KEY_DISPLAYFORMAT));
		json.put(KEY_DISPLAYFORMAT, displayFormat);

		return json;
	}

	public DateDisplayFormat getDateDisplayFormator() {
		return new DateDisplayFormat(null);
	}

	@Override
	public String getDataType() {
		return CommonDataItem.DataType.Date.name();
	}

	@Override
	public boolean isValid(ActionMessages messages) {
		boolean valid = true;
		JSONObject json = getProperties();
		String displayFormat = json.getString(KEY_DISPLAYFORMAT);
		try {
			// Any exception from checkFormat, not only a format error, is reported under the
			// displayFormat key with its message, and validation fails.
			new DateDisplayFormat(displayFormat).checkFormat();
		} catch (Exception e) {
			valid = false;
			messages.add(KEY_DISPLAYFORMAT, new ActionMessage("smartcab.item.Date.message.dateFormatError", e.getLocalizedMessage()));
		}
		return valid;
	}

	@Override
	public void init() {
		JSONObject props = getProperties();
		if (props == null) {
			props = new JSONObject();
			setProperties(props);
		}
		props.put(KEY_DISPLAYMODE, 2);
		// mandatory names keys as a comma list, the form setPropertiesFromJSON reads.
		props.put("mandatory", KEY_DISPLAYMODE);
	}
}
