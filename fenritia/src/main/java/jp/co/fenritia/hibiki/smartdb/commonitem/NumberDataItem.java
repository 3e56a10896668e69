/*
 * Describes a number-type common data item. The form supplies a display format, a restriction
 * value and left and right unit strings, and any configuration passes isValid.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessages;

public class NumberDataItem extends AbstractCommonDataItem {

	@Override
	public JSONObject parseProperties(HttpFormParameters params) {
		JSONObject json = super.parseProperties(params);

		// 表示形式
		String numberFormat = StringUtil.wtrim(params.getParameter("numberFormat"));
		// A format that is empty after trimming leaves the key out.
		if (StringUtils.isNotEmpty(numberFormat)) {
			json.put("numberFormat", numberFormat);
		}

		Integer restriction = params.getIntParameter("restriction");
		json.put("restriction", restriction);

		// 単位
		String unitStringLeft = params.getParameter("unitStringLeft");
		// Unit strings are stored only when non-empty and at most 500 characters; a longer one is
		// dropped without any message.
		if (StringUtils.isNotEmpty(unitStringLeft) && unitStringLeft.length() <= 500) {
			json.put("unitStringLeft", unitStringLeft);
		}
		String unitStringRight = params.getParameter("unitStringRight");
		if (StringUtils.isNotEmpty(unitStringRight) && unitStringRight.length() <= 500) {
			json.put("unitStringRight", unitStringRight);
		}

		return json;
	}

	@Override
	public String getDataType() {
		return CommonDataItem.DataType.Number.name();
	}

	@Override
	public void init() {
		JSONObject props = getProperties();
		if (props == null) {
			props = new JSONObject();
			setProperties(props);
		}
		// New items get restriction 0 and halign 2, with restriction marked mandatory.
		props.put("restriction", 0);
		props.put("halign", 2);
		props.put("mandatory", "restriction");
	}

	@Override
	public boolean isValid(ActionMessages messages) {
		return true;
	}
}
