/*
 * Data item of the Account type that always passes validation and keeps "multiSelect" in its
 * mandatory list whenever properties are set.
 */
package jp.co.fenritia.hibiki.smartdb.commonitem;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import net.sf.json.JSONObject;

import org.apache.struts.action.ActionMessages;

public class AccountDataItem extends AbstractCommonDataItem {
	
	public AccountDataItem() {
	}
	
	public String getDataType() {
		return DataType.Account.name();
	}

	public boolean isValid(ActionMessages messages) {
		return true;
	}
	
	public void init() {
	}
	
	/**
	 * A null argument is replaced by a new object holding only multiSelect and sent back through
	 * this method. Otherwise multiSelect is appended once, e.g. "title" becomes
	 * "title,multiSelect" while "multiSelect,title" stays as is.
	 */
	public void setProperties(JSONObject properties) {
		if (properties == null) {
			properties = new JSONObject();
			properties.put("mandatory", "multiSelect");
			this.setProperties(properties);
			// 完了
			return;
		}
		// 必須入力リストにすでにmultiSelectがあるかみる
		String mandatory;
		if (properties.has("mandatory")) {
			mandatory = properties.getString("mandatory");
			Splitter splitter = Splitter.on(',').omitEmptyStrings();
			boolean contains = Iterables.contains(splitter.split(mandatory), "multiSelect");
			if (!contains) {
				mandatory += ",multiSelect";
			}
		} else
			mandatory = "multiSelect";
		properties.put("mandatory", mandatory);
		super.setProperties(properties);
	}
}
