/*
 * Rewrites the HTML that an htmlparser walk visits into `buf`, and `toString` returns the result.
 * `visitTag` emits start tags after the filtering below. When `stripScripts` is set it drops `on*`
 * attributes, and it always removes script-scheme URL attributes. It turns `font` into a styled
 * `span`, and for `span`, `div` and `p` it merges the inherited styles from `styleStack` into one
 * inline style. The merged map is pushed, and the matching `visitEndTag` pops it, so start and end
 * calls must pair up. `scriptStack` suppresses text inside scripts, and `paragraphStack` gathers
 * the plain text of open paragraphs. The settings come from the `Properties` in the constructor,
 * and three of them can be changed later through setters.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.htmlparser.Attribute;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.tags.ObjectTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.tags.StyleTag;
import org.htmlparser.visitors.NodeVisitor;

/**
 * タグ内属性のクロスブラウザ，クロスプラットフォーム対応用ヘルパー
 */
public class CrossbrowserNodeVisitor extends NodeVisitor {

	// Microsoft Mincho
	private final static String PDF_FONT_MINCHO = "MS-Mincho";
	// Microsoft Gothic
	private final static String PDF_FONT_GOTHIC = "MS-Gothic";

	/**
	 * Accumulates across every visit call, so one instance serves one pass over one document.
	 */
	StringBuilder buf = new StringBuilder(4096);

	private final String userAgent;
	private boolean stripAnchorTag;
	private final boolean stripScripts;
	private boolean pdf;
	private boolean viewMode;

	/**
	 * The bottom entry is the default style built in the constructor. Each `span`, `div` or `p`,
	 * including a `font` rewritten to `span`, pushes its fully merged map, and its end tag pops
	 * it.
	 */
	private final Stack<Map<String, String>> styleStack;
	/**
	 * Not empty while inside a `script` element, and text is not written while it is not empty.
	 */
	private final Stack<String> scriptStack;

	/**
	 * Holds one builder per open `p`, which collects that paragraph's plain text; `</p>` pops it.
	 */
	private final Stack<StringBuilder> paragraphStack;

	/**
	 * コンストラクタ
	 * 
	 * @param ctx
	 */
	public CrossbrowserNodeVisitor(Properties ctx) {
		this.userAgent = ctx.getProperty("userAgent");
		// Defaults are: `stripAnchorTag` false, `stripScripts` true, `pdf` false. View mode is on
		// only when `mode` equals "view", and `mode` defaults to "edit".
		this.stripAnchorTag = Boolean.valueOf(ctx.getProperty(
				"stripAnchorTag", "false"));
		this.stripScripts = Boolean.valueOf(ctx.getProperty("stripScripts",
				"true"));
		this.pdf = Boolean.valueOf(ctx.getProperty("pdf", "false"));
		this.viewMode = "view".equals(ctx.getProperty("mode", "edit"));

		this.styleStack = new Stack<Map<String, String>>();
		this.scriptStack = new Stack<String>();
		this.paragraphStack = new Stack<StringBuilder>();

		// The font size comes from the `font-size` property, defaulting to "small". Because it
		// sits at the bottom of the stack, every styled element inherits it unless the element
		// overrides it.
		Map<String, String> defaultStyle = new HashMap<String, String>();
		defaultStyle.put("font-size", ctx.getProperty("font-size", "small"));
		this.styleStack.push(defaultStyle);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void visitEndTag(Tag tag) {
		// The name is lower-cased so the comparisons ignore case; a null tag name matches none of
		// them.
		String name = (tag.getTagName() != null) ? tag.getTagName()
				.toLowerCase() : null;

		if ("ext/style".equals(name)) {
			return;
		}

		if ("p".equals(name)) {
			// A `</p>` with no open paragraph is ignored completely, and no end tag is written.
			if (this.paragraphStack.isEmpty()) {
				return;
			}
			this.paragraphStack.pop();
		}

		// Closing a script only pops the marker. Even when the stack is empty, the `script` check
		// below keeps `</script>` out of the output.
		if ("script".equals(name) && !this.scriptStack.isEmpty()) {
			this.scriptStack.pop();
			return;
		}
		// The start tag was rewritten to `span`, so the end tag must match it and pop the style
		// pushed for it.
		if ("font".equals(name)) {
			name = "span";
		}
		if (("span".equals(name) || "div".equals(name) || "p".equals(name))
				&& !this.styleStack.isEmpty()) {
			this.styleStack.pop();
		}
		// These end tags are dropped to match start tags that `visitTag` never wrote. `</a>` is
		// also dropped when anchors are stripped.
		if (!"script".equals(name) && !"object".equals(name)
				&& !"form".equals(name) && !"input".equals(name)
				&& !"select".equals(name) && !"textarea".equals(name)
				&& !isDroppedTag(name)) {
			if (!this.stripAnchorTag || !"a".equals(name)) {
				buf.append("</");
				buf.append(name);
				buf.append(">");
			}
		}
	}

	public void visitRemarkNode(Remark remark) {
		// Remarks are copied unchanged, except that when `stripScripts` is on, any remark whose
		// trimmed, lower-cased text starts with "[if" is dropped.
		if (!stripScripts || !StringUtils.stripToEmpty(remark.getText()).toLowerCase().startsWith("[if")) {
			buf.append(remark.toHtml());
		}
	}

	public void visitStringNode(Text string) {
		// Text goes into the innermost open paragraph before any filtering, so text inside a
		// script that sits within a `p` is still collected.
		if (!this.paragraphStack.isEmpty()) {
			this.paragraphStack.peek()
					.append(string.toPlainTextString());
		}

		// The bodies of `script`, `object` and `style` elements are never written.
		if ((string.getParent() instanceof ScriptTag)
				|| (string.getParent() instanceof ObjectTag)
				|| (string.getParent() instanceof StyleTag)) {
			return;
		}
		if (this.scriptStack.isEmpty()) {
			// In view mode, text containing a colon is replaced by what `StringFormatter.showLink`
			// returns; all other text is appended as is.
			if (this.isViewMode()
					&& string.toPlainTextString().contains(":")) {
				StringFormatter sf = new StringFormatter();
				buf.append(sf.showLink(string.toPlainTextString()));
			} else {
				buf.append(string.toPlainTextString());
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void visitTag(Tag tag) {
		String name = (tag.getTagName() != null) ? tag.getTagName()
				.toLowerCase() : null;
		if ("ext/style".equals(name)) {
			// skip
			return;
		}

		// scriptタイプは本文は扱わない
		if ("script".equals(name)) {
			this.scriptStack.push("script");
			return;
		}
		// "on*"のnameを持つ属性は全て無効
		if (stripScripts) {
			// The iterator removes entries from the tag's own attribute list, so later writes of
			// this tag never see, for example, `onclick` or `ONLOAD`.
			Iterator<Attribute> attr = tag.getAttributesEx().iterator();
			while (attr.hasNext()) {
				String an = attr.next().getName();
				if (an != null && an.toUpperCase().startsWith("ON")) {
					attr.remove();
				}
			}
		}
		// hrefにJAVASCRIPT: VBSCRIPTを含むaタグのhref属性を除去する
		for (String urlAttr : new String[] { "href", "src", "lowsrc", "dynsrc", "background", "data", "action" }) {
			// A missing attribute becomes an empty string and matches nothing. For example, "
			// java\tscript:x" normalises to "JAVASCRIPT:X" and is removed. `DATA:` is removed only
			// from `href`.
			String href = normalizeHref(StringUtils.stripToEmpty(tag
					.getAttribute(urlAttr)));
			if (href.startsWith("JAVASCRIPT:") || href.startsWith("VBSCRIPT")
					|| ("href".equals(urlAttr) && href.startsWith("DATA:"))) {
				tag.removeAttribute(urlAttr);
			}
		}

		// `style` stays null for tags other than `font`, so the `span`, `div` and `p` branches
		// fall back to the tag's own `style` attribute.
		String style = null;
		if ("font".equals(name)) {
			try {
				name = "span";
				style = "";

				String fontSize = tag.getAttribute("size");
				if (fontSize != null) {
					// Browsers reporting "MSIE" get a smaller keyword for most sizes; for example,
					// size 5 becomes "large" there but "x-large" elsewhere. Any size outside 1 to
					// 7 becomes "medium", and a size that is not a number jumps to the catch
					// below.
					if (userAgent.equals("MSIE")) {
						switch (Integer.parseInt(tag.getAttribute("size"))) {
						case 1:
							fontSize = "xx-small";
							break;
						case 2:
							fontSize = "x-small";
							break;
						case 3:
						case 4:
							fontSize = "small";
							break;
						case 5:
							fontSize = "large";
							break;
						case 6:
						case 7:
							fontSize = "x-large";
							break;
						default:
							fontSize = "medium";
							break;
						}
					} else {
						switch (Integer.parseInt(tag.getAttribute("size"))) {
						case 1:
							fontSize = "x-small";
							break;
						case 2:
							fontSize = "small";
							break;
						case 3:
						case 4:
							fontSize = "medium";
							break;
						case 5:
							fontSize = "x-large";
							break;
						case 6:
						case 7:
							fontSize = "xx-large";
							break;
						default:
							fontSize = "medium";
							break;
						}
					}
					style += "font-size: " + fontSize + ";";
					tag.removeAttribute("size");
				}

				String fontFace = tag.getAttribute("face");
				if (fontFace != null) {
					if (this.isPdf()) {
						// In PDF mode, a face such as "Times New Roman" (which matches "imes")
						// becomes `MS-Mincho`, and "Arial" becomes `MS-Gothic`. Faces matching
						// neither pattern are kept as they are.
						if (fontFace.matches(".*(imes|incho|erif).*")) {
							// 明朝体なフォント
							fontFace = PDF_FONT_MINCHO;
						} else if (fontFace
								.matches(".*(elvetica|rial|sans|othic).*")) {
							// 明朝体以外のフォント
							fontFace = PDF_FONT_GOTHIC;
						}
					}
					style += "font-family: " + fontFace + ";";
					tag.removeAttribute("face");
				}

				// 文字色の装飾
				String color = tag.getAttribute("color");
				if (color != null) {
					style += "color: " + color + ";";
					tag.removeAttribute("color");
				}

				// 既存のスタイルを適用
				String orgStyle = tag.getAttribute("style");
				if (orgStyle != null) {
					// The tag's own `style` comes last, so when `parseStyle` later overwrites
					// duplicate keys, its declarations win over the converted `size`, `face` and
					// `color` values.
					style += orgStyle;
				}
			} catch (NumberFormatException e) {
				// A size that is not a number throws away the whole built style. `face` and
				// `color` have not been removed yet at that point, so they are written out as
				// plain attributes, and the tag's own `style` is used.
				name = "span";
				style = null;
			}
		}

		if ("span".equals(name)) {
			if (style == null) {
				style = tag.getAttribute("style");
			}
			Map<String, String> styleMap = new HashMap<String, String>();
			// Iterating a `Stack` runs from bottom to top, so inner styles overwrite outer ones,
			// and the element's own style is applied last.
			for (Iterator<Map<String, String>> it = styleStack.iterator(); it
					.hasNext();) {
				styleMap.putAll(it.next());
			}

			// span系スタイルをマージ
			styleMap.putAll(parseStyle(style));

			// The merged style is serialised and XML-escaped inside double quotes; every other
			// attribute is copied unchanged.
			buf.append("<span style=\""
					+ StringFormatter.escapeXml(serializeStyleMap(styleMap)) + "\"");
			writeTagAttributesExcept(tag, "style");

			buf.append(">");

			styleStack.push(styleMap);
		} else if ("p".equals(name)) {
			// Opened here and popped in `visitEndTag`, so text between the tags is gathered into
			// this builder.
			paragraphStack.add(new StringBuilder());

			if (style == null) {
				style = tag.getAttribute("style");
			}
			Map<String, String> styleMap = new HashMap<String, String>();
			for (Iterator<Map<String, String>> it = styleStack.iterator(); it
					.hasNext();) {
				styleMap.putAll(it.next());
			}

			if (style != null) {
				// テキストスタイルをマージ
				styleMap.putAll(parseStyle(style));
			}

			// デフォルトスタイルを適用
			style = "margin: 0px; padding: 0px;";
			// Applied after the tag's own style, so zero margin and padding always override
			// whatever the source gave.
			styleMap.putAll(parseStyle(style));

			buf.append("<p style=\""
					+ StringFormatter.escapeXml(serializeStyleMap(styleMap)) + "\"");
			writeTagAttributesExcept(tag, "style");
			buf.append(">");
			styleStack.push(styleMap);
		} else if ("div".equals(name)) {
			if (style == null) {
				style = tag.getAttribute("style");
			}
			HashMap<String, String> styleMap = new HashMap<String, String>();
			for (Iterator<Map<String, String>> it = styleStack.iterator(); it
					.hasNext();) {
				styleMap.putAll(it.next());
			}
			styleMap.putAll(parseStyle(style));

			buf.append("<div style=\""
					+ StringFormatter.escapeXml(serializeStyleMap(styleMap)) + "\"");
			writeTagAttributesExcept(tag, "style");
			buf.append(">");
			styleStack.push(styleMap);
		} else if ("script".equals(name) || "object".equals(name)
				|| "form".equals(name) || "input".equals(name)
				|| "select".equals(name) || "textarea".equals(name)
				|| isDroppedTag(name)) {
			// NOP
		} else if ("a".equals(name)) {
			// When anchors are kept, any existing `target` is dropped and `target="_blank"` is
			// forced.
			if (!this.isStripAnchorTag()) {
				buf.append("<");
				buf.append(name);
				writeTagAttributesExcept(tag, "target");
				buf.append(" target=\"_blank\"");
				buf.append(">");
			}
		} else if ("img".equalsIgnoreCase(name)) {
			// Images lose their `class` attribute; everything else left after the filtering above
			// is copied.
			buf.append("<");
			buf.append(name.toLowerCase());
			writeTagAttributesExcept(tag, "class");
			buf.append(">");
		} else {
			buf.append("<");
			// Other tags are written from `getText`, which reflects the attributes after the `on*`
			// and URL removals above.
			buf.append(tag.getText());
			buf.append(">");
		}
	}

	/**
	 * タグ要素の属性出力（引用符が不明な場合）
	 * <ul>
	 * <li>属性値にダブルクォートを含まない場合はダブルクォート
	 * <li>属性値にダブルクォート利用時はシングルクォート
	 * <li>属性値にダブルクォート、シングルクォート両方利用時はダブルクォートで囲み、値をHTMLエスケープして出力
	 * </ul>
	 * 
	 * @param tag
	 * @param exceptAttrName
	 */
	@SuppressWarnings("unchecked")
	private void writeTagAttributesExcept(Tag tag, String exceptAttrName) {
		// Index 0 of htmlparser's attribute list holds the tag name itself, so the loop starts at
		// 1. The "/" entry of a self-closing tag and whitespace entries with a null name are
		// skipped.
		Vector<Attribute> attrs = tag.getAttributesEx();
		if (attrs.size() > 1) {
			for (int i = 1; i < attrs.size(); i++) {
				Attribute attr = attrs.get(i);
				String name = attr.getName();
				if (name != null && !name.equals("/")
						&& !StringUtils.equalsIgnoreCase(name, exceptAttrName)) {
					String value = StringUtils.defaultString(attr.getValue());
					char quote = attr.getQuote();
					// A quote of 0 means the attribute was unquoted in the source. When the source
					// had a quote, that same quote is used and the value is written unescaped.
					if (quote == 0) {
						if (!value.contains("\"")) {
							quote = '"';
						} else if (!value.contains("'")) {
							quote = '\'';
						} else {
							quote = '"';
							value = StringEscapeUtils.escapeHtml(value);
						}
					}
					buf.append(String.format(" %s=%s%s%s", name, quote, value,
							quote));
				}
			}
		}
	}

	private static boolean isDroppedTag(String name) {
		return "iframe".equals(name) || "frame".equals(name)
				|| "frameset".equals(name) || "embed".equals(name)
				|| "style".equals(name) || "base".equals(name)
				|| "meta".equals(name);
	}

	static String normalizeHref(String href) {
		// Adds the missing semicolon after numeric entities (for example "&#65x" becomes
		// "&#65;x"), deletes `&tab;` and `&newline;`, and turns `&colon;` into ":". It then
		// unescapes the rest, removes every character from 0x00 to 0x20, and upper-cases the
		// result, so prefix checks see the decoded scheme.
		String s = href.replaceAll("(&#[0-9]+)(?![0-9;])", "$1;")
				.replaceAll("(&#[xX][0-9a-fA-F]+)(?![0-9a-fA-F;])", "$1;")
				.replaceAll("(?i)&(tab|newline);", "")
				.replaceAll("(?i)&colon;", ":");
		return StringEscapeUtils.unescapeHtml(s)
				.replaceAll("[\\x00-\\x20]", "").toUpperCase();
	}

	private Map<String, String> parseStyle(String style) {
		Map<String, String> m = new HashMap<String, String>();
		if (style != null) {
            // Decodes `&apos;` and `&quot;`, splits on ';', and splits each part at its first ':'.
            // Keys are trimmed and lower-cased, and values are trimmed. Parts with no colon, or
            // that start with one, are skipped, so "Color: red; ;x" gives {color=red}. A null
            // style gives an empty map, and a repeated key keeps its last value.
            String decode = style.replaceAll("\\&apos;", "'");
            decode = decode.replaceAll("&quot;", "\"");
			final String[] toks = decode.split(";");
			for (int i = 0; i < toks.length; i++) {
				final int idx = toks[i].indexOf(':');
				if (idx > 0) {
					final String key = toks[i].substring(0, idx).trim()
							.toLowerCase();
					final String val = toks[i].substring(idx + 1).trim();
					m.put(key, val);
				}
			}
		}
		return m;
	}

	private String serializeStyleMap(Map<String, String> styleMap) {
		// Writes each entry as "key:value;" in the map's iteration order, which `HashMap` leaves
		// unspecified.
		StringBuilder buf = new StringBuilder();
		for (Iterator<Map.Entry<String, String>> it = styleMap.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			buf.append(entry.getKey());
			buf.append(":");
			buf.append(entry.getValue());
			buf.append(";");
		}
		return buf.toString();
	}

	@Override
	public String toString() {
		return buf.toString();
	}

	public boolean isPdf() {
		return pdf;
	}

	/**
	 * Sets/clear PDF mode.
	 * 
	 * @param pdf
	 *            PDF mode if true
	 */
	public void setPdf(boolean pdf) {
		this.pdf = pdf;
	}

	/**
	 * @return true if strip anchor tags.
	 */
	public boolean isStripAnchorTag() {
		return stripAnchorTag;
	}

	public void setStripAnchorTag(boolean stripAnchorTag) {
		this.stripAnchorTag = stripAnchorTag;
	}

	public boolean isViewMode() {
		return viewMode;
	}

	public void setViewMode(boolean viewMode) {
		this.viewMode = viewMode;
	}

}
