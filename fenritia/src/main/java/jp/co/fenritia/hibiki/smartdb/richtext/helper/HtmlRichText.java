/*
 * Builds the HTML and script fragments that embed a rich text editor in a page. An instance holds
 * one editor's name, sanitized HTML, height and flags, set through setters that return this for
 * chaining. toString renders them as a writeRichText script call. Static helpers emit the script
 * and stylesheet includes and the editor callbacks for inserting images, links and tables.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import java.io.Serializable;

import jp.co.fenritia.hibiki.smartdb.richtext.RichTextItem;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

public class HtmlRichText implements Serializable {
	private static final long serialVersionUID = -6583029925847720617L;
	
	private String name;
	private String sanitizedHtml;
	private boolean stripAnchorTag;
	private boolean hideImageButton;
	private int height;
	private RichTextUtil richTextUtil;
	
	public HtmlRichText(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Needs a request session to get the locale. The HTML passes through escapeJSString and
	 * removeCRLF before it is placed inside a double-quoted script string.
	 */
	public String toString() {
		String value = fixupSanitizedHtmlForEdit(sanitizedHtml);
		return String.format(
				"<script>writeRichText(\"%s\", \"%s\", %d, true, false, \"%s\", %s, %s);</script>\n",
				name, value, height, SessionValidator.getRequestSession().getLocale(), Boolean.toString(stripAnchorTag), Boolean.toString(hideImageButton)
				);
	}
	
	public HtmlRichText setName(String name) {
		this.name = name;
		return this;
	}

	public RichTextUtil getRichTextUtil() {
		return richTextUtil;
	}

	public HtmlRichText setRichTextUtil(RichTextUtil richTextUtil) {
		this.richTextUtil = richTextUtil;
		return this;
	}

	public static String jsIncludes(long binderId, long recordId) {
		StringBuilder sb = new StringBuilder();
		sb.append("<script type='text/javascript' src='js/html2xhtml.js'></script>\n");
		sb.append("<script type='text/javascript' src='js/smartdb/Widget/RichText.js'></script>\n");
		sb.append("<script type='text/javascript'><!--\n");
		// With binderId 5 and recordId 7, the image action URL becomes
		// DocumentLocalFile.do?func=edit&type=image&binderId=5&recordId=7&rte= followed by the
		// editor id.
		String options = String.format("&binderId=%d&recordId=%d", binderId, recordId);
		jsIncludeConstants(sb, options);
		
		sb.append("//--></script>\n");
		
		return sb.toString();
	}

	public static String jsIncludes() {
		StringBuilder sb = new StringBuilder();
		sb.append("<script type='text/javascript' src='js/html2xhtml.js'></script>\n");
		sb.append("<script type='text/javascript' src='js/smartdb/Widget/RichText.js'></script>\n");
		sb.append("<script type='text/javascript'><!--\n");
		// Without ids, the image URL is DocumentLocalFile.do?func=edit&type=image&rte= plus the
		// editor id.
		jsIncludeConstants(sb, "");
		sb.append("//--></script>\n");
		
		return sb.toString();
	}

	/**
	 * Writes the initRTE call and the three callbacks the editor script uses to get its image,
	 * link and table action URLs. The options string is inserted right after type=image.
	 */
	private static void jsIncludeConstants(StringBuilder sb, String options) {
		String format = " return \"DocumentLocalFile.do?func=edit&type=image%s&rte=\" + rte;\n";
		sb.append("initRTE(\"images/richtext/\", \"js/Widget/RichText/\", \"\", false);\n");
		sb.append("function getInsertImageActionUrl(rte) {\n");
		sb.append(String.format(format, options));
		sb.append("}\n");
		sb.append("function getInsertLinkActionUrl() {\n");
		sb.append(" return \"RichTextFlyingLink.do\";\n");
		sb.append("}\n");
		sb.append("function getInsertTableActionUrl() {\n");
		sb.append(" return \"RichTextFlyingTable.do\";\n");
		sb.append("}\n");
	}

	/**
	 * Returns only the initRTE call and the callbacks, with no script element and no script
	 * includes.
	 */
	public static String jsIncludeConstants(long binderId, long recordId) {
		StringBuilder sb = new StringBuilder();
		jsIncludeConstants(sb, String.format("&binderId=%d&recordId=%d", binderId, recordId));
		
		return sb.toString();
	}

	public static String cssIncludeConstants() {
		StringBuilder sb = new StringBuilder();
		cssIncludeConstants(sb);
		
		return sb.toString();
	}

	/**
	 * Wraps the rte.css import in a style element with comment markers, while cssIncludeConstants
	 * gives the bare import line.
	 */
	public static String cssIncludes() {
		StringBuilder sb = new StringBuilder();
		sb.append("<style type=\"text/css\"><!--\n");
		cssIncludeConstants(sb);
		sb.append("--></style>\n");
		
		return sb.toString();
	}
	
	private static void cssIncludeConstants(StringBuilder sb) {
		sb.append("@import url(js/Widget/RichText/rte.css);\n");
	}

	/**
	 * Ignores this instance's state and returns a new editor with only its name set.
	 */
	public HtmlRichText htmlRichText(String name) {
		return new HtmlRichText(name);
	}
	
	public String getSanitizedHtml() {
		return sanitizedHtml;
	}

	public HtmlRichText setSanitizedHtml(String sanitizedHtml) {
		this.sanitizedHtml = sanitizedHtml;
		return this;
	}

	/**
	 * Sanitizes using the current stripAnchorTag value, so setStripAnchorTag must be called before
	 * setHtml for the flag to take effect.
	 */
	public HtmlRichText setHtml(String html) {
		RichTextItem richtext = new RichTextItem();
		richtext.setStripAnchorTag(stripAnchorTag);
		this.sanitizedHtml = richtext.sanitizeHtmlForEdit(html);
		return this;
	}

	private static String fixupSanitizedHtmlForEdit(String sanitizedHtml) {
		StringFormatter formatter = new StringFormatter();
		String html = formatter.removeCRLF(StringFormatter.escapeJSString(sanitizedHtml));
		
		return new RichTextItem().convertNullParagraph(html);
	}

	public boolean isStripAnchorTag() {
		return stripAnchorTag;
	}

	public HtmlRichText setStripAnchorTag(boolean stripAnchorTag) {
		this.stripAnchorTag = stripAnchorTag;
		return this;
	}

	public int getHeight() {
		return height;
	}

	public HtmlRichText setHeight(int height) {
		this.height = height;
		return this;
	}

	public boolean isHideImageButton() {
		return hideImageButton;
	}

	public HtmlRichText setHideImageButton(boolean hideImageButton) {
		this.hideImageButton = hideImageButton;
		return this;
	}

}
