/*
 * Sanitizes HTML by passing it through a node visitor chosen by editor mode, and in edit mode also
 * through tidyHtml. Properties set beforehand are handed to the visitor and read for the mode
 * check.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import java.util.Properties;

import jp.co.fenritia.hibiki.smartdb.richtext.RichText;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;
import org.htmlparser.visitors.NodeVisitor;

/**
 * HTML文字列からインポートタグ等を除去し、セキュアにするサニタイザー。
 *
 */
public class Sanitizer {
	private static Log log = LogFactory.getLog(Sanitizer.class);
	/**
	 * HTML変換時のプロパティ
	 */
	Properties properties = new Properties();

	public Properties getProperties() {
		return properties;
	}

	/**
	 * htmlをサニタイズする。
	 *
	 * @param html サニタイズするHTML
	 * @return サニタイズ後のhtml
	 */
	public String sanitize(String html) {
		// Null or empty input is returned as is. A parse failure is logged and returns null, so
		// callers must allow for null.
		if (StringUtils.isEmpty(html)) {
			return html;
		}

		NodeVisitor visitor;
		if (RichText.isDUI() || RichText.isCKEDITOR()) {
			visitor = new FCKNodeVisitor( properties );
			html = html.replaceAll("//-->", "//-->\n");
		} else {
			visitor = new CrossbrowserNodeVisitor( properties );
		}

		Parser htmlParser = new Parser(new Lexer(html));
		try {
			htmlParser.visitAllNodesWith(visitor);
		} catch (ParserException e) {
			log.error(e.getMessage(), e);
			return null;
		}
		String sanitized = visitor.toString();
		if ( "edit".equals( properties.get( "mode" ) ) ) {
			try {
				StringBuilder errmsg = new StringBuilder();
				// If Tidy throws, the warning is logged and the untidied sanitized HTML is still
				// returned, because the assignment never happens.
				sanitized = RichTextUtil.tidyHtml(sanitized, errmsg);
				if ( errmsg.length() > 0 ) {
					log.info("HTML Tidy errors " + errmsg);
				}
			}
			catch ( Exception e ) {
				// エラーは隠蔽
				log.warn("error in HTML Tidy step", e);
			}
		}
		return sanitized;
	}

	/**
	 * プロパティーを設定します。
	 *
	 * @param key プロパティキー
	 * @param value プロパティ値
	 */
	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * プロパティーを設定します。
	 *
	 * @param key プロパティキー
	 * @param value プロパティ値
	 */
	public void setProperty(String key, boolean value) {
		// Booleans are stored as the strings true and false.
		properties.setProperty(key, String.valueOf(value));
	}
}
