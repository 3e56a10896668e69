/*
 * Text value stored through the long-text DAO, whose JSON form adds a display-ready copy of the
 * value.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.TextDataDAO;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONObject;

public class LongTextData extends TextData {

	private static final long serialVersionUID = 5053338963014124720L;

	@Override
	public FormItemData cloneData() {
		LongTextData obj = new LongTextData();
		// The superclass copies the shared fields; the text value is copied here.
		super.copy(obj);

		obj.value = value;
		return obj;
	}

	@Override
	public Object clone() {
		return cloneData();
	}

	@Override
	public int getType() {
		return LONG_TEXT;
	}

	@Override
	public FormItemDataDAO getDAO() {
		return TextDataDAO.singletonLongText;
	}

	@Override
	public JSONObject toJSONObject() {
		// The added key holds the value passed through StringFormatter's replaceSeparator and then
		// escapeXmlShowLink.
		return super.toJSONObject().put("valueWithEscapeShowLink",
				new StringFormatter().escapeXmlShowLink(new StringFormatter().replaceSeparator(getValue())));
	}

	public boolean isEmpty() throws Exception {
		// Null and a zero-length value both count as empty; a value of only spaces does not.
		if (this.getValue() == null || this.getValue().length() == 0) {
			return true;
		}
		return false;
	}

}
