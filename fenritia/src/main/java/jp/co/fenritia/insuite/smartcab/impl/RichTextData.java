/*
 * Holds a rich-text (HTML) field value and derives plain text from it for search indexing and
 * display, using htmlparser with a StringBeanWithFilter visitor. Cloning copies the base fields
 * plus the value into a new instance, and the JSON form adds a dirty flag.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.helper.StringBeanWithFilter;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;

/**
 * 項目データクラス（フォームアイテムの文字列（RichText）項目）を構成する。
 *
 */
public class RichTextData extends LongTextData {

	private static final long serialVersionUID = -1929274310657439541L;

	private static Log log = LogFactory.getLog(RichTextData.class);

	@Override
	public Indexable.IndexInfo getIndexInfo() {
		Indexable.IndexInfo info = createIndexInfo();
		// A null value yields index info with no text added.
		if (value != null) {
			info.addString(extractStringFromHtml(value));
		}
		return info;
	}

	public String getTextFromHtml() {
		if (value == null) {
			return "";
		}
		return extractStringFromHtml(value);
	}

	/**
	 * Walks every parsed node with the visitor, then unescapes entities in the collected text.
	 */
	private String extractStringFromHtml(String src) {
		try {
			StringBeanWithFilter sb = new StringBeanWithFilter();
			// Link output is on and whitespace runs are collapsed.
			sb.setLinks(true);
			sb.setCollapse(true);
			// The regex matches a whole string that starts with "<?" and ends with "/>".
			sb.setFilterPattern("^<\\?.*\\/>$");
			Parser htmlParser = new Parser(new Lexer(src));
			htmlParser.visitAllNodesWith(sb);
			// Entities are unescaped after text extraction, so &amp; becomes &. A null result
			// becomes "".
			String text = StringEscapeUtils.unescapeHtml(sb.getStrings());
			return StringUtils.defaultString(text);
		} catch (ParserException e) {
			log.error(e.getMessage(), e);
			// On a parse failure the raw HTML is returned unchanged, so callers receive markup
			// instead of plain text.
			return src;
		}
	}

	/**
	 * @see #cloneData()
	 */
	@Override
	public Object clone() {
		// Delegates so that clone yields a RichTextData built by cloneData rather than a
		// field-by-field Object.clone copy.
		return this.cloneData();
	}

	@Override
	public FormItemData cloneData() {
		RichTextData data = new RichTextData();
		// The base fields are copied first, then the value is set on the copy.
		super.copy(data);

		data.setValue(value);

		return data;
	}

	@Override
	public JSONObject toJSONObject() {
		return super.toJSONObject().put("dirty", isDirty());
	}
}
