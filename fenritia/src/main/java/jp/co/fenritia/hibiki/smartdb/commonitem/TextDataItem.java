/*
 * Describes a plain text common data item that adds no properties of its own to the base set,
 * accepts any configuration, and on init only makes sure a properties object exists.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import jp.co.fenritia.insuite.smartcab.HttpFormParameters;

import net.sf.json.JSONObject;

import org.apache.struts.action.ActionMessages;

public class TextDataItem extends AbstractCommonDataItem {

	@Override
	public JSONObject parseProperties(HttpFormParameters params) {
		JSONObject json = super.parseProperties(params);
		return json;
	}

	@Override
	public String getDataType() {
		return CommonDataItem.DataType.Text.name();
	}

	@Override
	public boolean isValid(ActionMessages messages) {
		return true;
	}

	@Override
	public void init() {
		JSONObject props = getProperties();
		if (props == null){
			props = new JSONObject();
			setProperties(props);
		}
	}
}
