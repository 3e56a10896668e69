/*
 * Describes a multi-account common data item whose properties hold a horizontal alignment of -1, a
 * column count and a multiSelect value; every configuration is accepted.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import jp.co.fenritia.insuite.smartcab.HttpFormParameters;

import net.sf.json.JSONObject;

import org.apache.struts.action.ActionMessages;

public class MultiAccountDataItem extends AbstractCommonDataItem {
	@Override
	public String getDataType() {
		return CommonDataItem.DataType.MultiAccount.name();
	}

	@Override
	public boolean isValid(ActionMessages messages) {
		boolean valid = true;
		return valid;
	}

	@Override
	public void init() {
		JSONObject props = getProperties();
		if (props == null) {
			props = new JSONObject();
			setProperties(props);
		}
		// New items get columns 3 and multiSelect 1, with multiSelect marked mandatory.
		props.put("halign", -1);
		props.put("columns", 3);
		props.put("multiSelect", 1);
		props.put("mandatory", "multiSelect");
	}

	@Override
	public JSONObject parseProperties(HttpFormParameters params) {
		JSONObject json = super.parseProperties(params);
		// halign is forced to -1 whatever was posted.
		json.put("halign", -1);

		Integer columns = params.getIntParameter("columns");
		json.put("columns", columns);

		Integer multiSelect = params.getIntParameter("multiSelect");
		json.put("multiSelect", multiSelect);

		return json;
	}
}
