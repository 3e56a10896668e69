/*
 * Walks an htmlparser node tree and rebuilds a filtered HTML string in buf, which toString returns
 * once the walk is done. visitTag and visitEndTag must see tags in document order because they
 * share state. tagStackCounter drops end tags that have no counted start tag. ignoredEndTagSet
 * suppresses the end tags of spans whose start tag was skipped. styleStack, spanTagFontStyleStack
 * and spanTagStyle carry styles from outer span, div and font tags down to inner ones. Start tags
 * lose id, name and optionally script hooks, font becomes span, and script-like containers are
 * dropped; text nodes may have mailto: runs turned into popup links.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Attribute;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.tags.ObjectTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.tags.Span;
import org.htmlparser.util.NodeList;
import org.htmlparser.visitors.NodeVisitor;

public class FCKNodeVisitor extends NodeVisitor {
	private static Log log = LogFactory.getLog(FCKNodeVisitor.class);
	/**
	 * Used with matches(), so the whole tag name must equal one of these names, ignoring case.
	 */
	private final Pattern BLOCK_TAGS = Pattern.compile("^DIV|P|TABLE|OL|UL|BLOCKQUOTE$", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches whole attribute names such as x:str or x:num, which td tags pasted from Office
	 * carry.
	 */
	private final Pattern MSOFFICE_ATTR_PATTERN = Pattern.compile("^x:\\w+$", Pattern.CASE_INSENSITIVE);

	/**
	 * Holds all output; it is never cleared, so one visitor instance serves one walk.
	 */
	StringBuffer buf = new StringBuffer(4096);
	private final String userAgent;
	private final boolean stripAnchorTag;
	private final boolean stripScripts;
	private final boolean forEdit;
	private final boolean fck;
	private final String mailerURL;
	private final boolean useMailer;

	/**
	 * Font-related subsets of the effective span styles; pushed in visitTag and popped in
	 * visitEndTag only when fck is on and the mode is not edit.
	 */
	private final Stack<Style> spanTagFontStyleStack;
	/**
	 * Open-tag counts by case-insensitive name, used to decide whether an end tag matches some
	 * earlier start tag.
	 */
	private final StackCounter tagStackCounter;
	/**
	 * End-tag objects of spans whose start tag was not written; their end tags are counted down
	 * but otherwise ignored.
	 */
	private final Set<Tag> ignoredEndTagSet;

	/**
	 * Merged style maps of open span/div tags, with the context defaults at the bottom; later
	 * entries already include every earlier one.
	 */
	private final LinkedList<Map<String, String>> styleStack;
	/**
	 * Merged style of skipped outer spans, waiting to be handed to their single child span; null
	 * when nothing is pending.
	 */
	private Style spanTagStyle;

	/**
	 * Missing properties default to stripAnchorTag false, stripScripts true, edit mode, fck false
	 * and useMailer false, because Boolean.valueOf(null) is false.
	 */
	public FCKNodeVisitor(Properties ctx) {
		userAgent = ctx.getProperty("userAgent");
		stripAnchorTag = Boolean.valueOf(ctx.getProperty("stripAnchorTag", "false"));
		stripScripts = Boolean.valueOf(ctx.getProperty("stripScripts", "true"));
		forEdit = "edit".equals(ctx.getProperty("mode", "edit"));
		fck = Boolean.valueOf(ctx.getProperty("fck"));
		mailerURL = ctx.getProperty("mailerURL");
		useMailer = Boolean.valueOf(ctx.getProperty("useMailer"));

		spanTagFontStyleStack = new Stack<Style>();
		tagStackCounter = new StackCounter();
		ignoredEndTagSet = new HashSet<Tag>();

		// Seeding the bottom of the stack with font-size/font-family from the context makes every
		// merged span/div style start from these defaults.
		styleStack = new LinkedList<Map<String, String>>();
		HashMap<String, String> defaultStyle = new HashMap<String, String>();
		String defaultFontSize = ctx.getProperty("font-size");
		if (defaultFontSize != null) {
			defaultStyle.put("font-size", defaultFontSize);
		}
		String defaultFontFamily = ctx.getProperty("font-family");
		if (defaultFontFamily != null) {
			defaultStyle.put("font-family", defaultFontFamily);
		}
		styleStack.add(defaultStyle);
	}

	/**
	 * @see org.htmlparser.visitors.NodeVisitor#visitEndTag(org.htmlparser.Tag) 終了タグ処理<br />
	 *      <li>style指定が行われているspanタグやdivタグはこのタグでスタックを外す
	 *      <li>scriptタグとobjectタグ、bodyタグ、formタグの内容は文字列とみなすので出力しない
	 *      <li>stripAnchorTagがtrueの場合は開始タグが出力されていないため終了タグも出力しない
	 *      <li>上記以外のタグは忠実に終了タグを出力する
	 */
	public void visitEndTag(Tag tag) {
		String name = tag.getTagName();
		if ("ext/style".equals(name)) {
			// extensionのstyleは遠慮なく潰す。
			return;
		}

		// An end tag with no counted start tag of the same name writes nothing and touches no
		// stack.
		if (!tagStackCounter.exists(name)) {
			// startTagが存在しない
			return;
		}
		// The count goes down before the ignored-set check so skipped spans still keep the counts
		// balanced.
		tagStackCounter.decrease(name);

		// A skipped span start pushed nothing onto styleStack, so returning here keeps its end tag
		// from popping the parent's style.
		if (ignoredEndTagSet.contains(tag)) {
			// とばす
			return;
		}

		// Font start tags are written as span, so their end tags become span too and pop the
		// styleStack entry that fixSpan pushed.
		if ("font".equalsIgnoreCase(name)) {
			name = "span";
		}

		// style指定のスタックを外す
		if ("span".equalsIgnoreCase(name) || "div".equalsIgnoreCase(name)) {
			if (styleStack.size() > 0) {
				styleStack.removeLast();
			}
		}

		// span終了タグ
		if ("span".equalsIgnoreCase(tag.getTagName()) && !forEdit) {
			// This uses the tag's real name, so font end tags do not pop this stack; visitTag
			// never pushes for font.
			if (!spanTagFontStyleStack.empty()) {
				spanTagFontStyleStack.pop();
			}
		}

		// Start tags of these elements are not written either, so their end tags are dropped to
		// keep the output balanced.
		if (("script".equalsIgnoreCase(name)) || ("object".equalsIgnoreCase(name)) || ("body".equalsIgnoreCase(name))
				|| ("form".equalsIgnoreCase(name)) || ("noscript".equalsIgnoreCase(name))) {
			// スクリプトの内容は文字列とみなされるのでこのスコープのscript終了タグは描画しない
		} else if (stripAnchorTag && "a".equalsIgnoreCase(name)) {
			// stripAnchorTagがTrueならaの開始タグを出力しないので終了タグも出力しない
		} else {
			buf.append("</");
			buf.append(name.toLowerCase());
			buf.append(">");
		}
	}

	/**
	 * @see org.htmlparser.visitors.NodeVisitor#visitRemarkNode(org.htmlparser.nodes.RemarkNode)
	 *      コメントノードはそのまま描画(CData含む)。stripScriptsがtrueの場合、条件付きコメントは描画しない
	 */
	public void visitRemarkNode(Remark remark) {
		// With stripScripts on, conditional comments whose text starts with [if, such as [if
		// IE]>...<![endif], are left out; all other comments are copied as-is.
		if (!stripScripts || !StringUtils.stripToEmpty(remark.getText()).toLowerCase().startsWith("[if")) {
			buf.append(remark.toHtml());
		}
	}

	/**
	 * @see org.htmlparser.visitors.NodeVisitor#visitStringNode(org.htmlparser.nodes.TextNode)
	 *      テキストノードはそのまま描画 CDataは対象外
	 */
	public void visitStringNode(Text string) {
		// Only text whose direct parent is a script or object tag is skipped.
		if (string.getParent() instanceof ScriptTag || string.getParent() instanceof ObjectTag) {
			// スクリプトタグ中の文字列はこのスコープで描画しない
			return;
		}
		String html = string.toHtml();
		// If the rewrite throws, the original text is appended unchanged.
		if (useMailer && html.indexOf("mailto:") >= 0) {
			try {
				html = replaceWithInsuiteMailer(html);
			} catch (Exception e) {
				log.warn("replaceWithInsuiteMailer() failed. do nothing");
			}
		}
		buf.append(html);
	}

	/**
	 * Splits the text into mailto segments and wraps each valid one in a javascript popup link to
	 * mailerURL of 800x600; other segments are copied unchanged.
	 */
	private String replaceWithInsuiteMailer(String html) throws Exception {
		String format = "<a href=\"javascript:popup_window_open('%s', '', %d, %d);\">%s</a>";
		int popupWidth = 800;
		int popupHeight = 600;

		if (mailerURL == null) {
			return html;
		}

		MailtoParser mp = new MailtoParser();
		mp.parse(html);

		StringBuilder sb = new StringBuilder();
		char sep;
		for (MailtoParser.MailtoSegment seg : mp.getSegments()) {
			if (seg.isValidMailto()) {
				// For segment text "mailto:a@b", email is "a@b"; a bare "mailto:" gives an empty
				// email and links to mailerURL as-is.
				String email = seg.getText().substring("mailto:".length());
				String cgi;
				if (email.length() > 0) {
					String encEmail = hexaEncode(email);
					String url = "/cgi-bin/ajx_ma_new.cgi?proc=email&email=" + encEmail;
					String encUrl = hexaEncode(url);
					// mailerURL "/m" gives "/m?url=..." and "/m?x=1" gives "/m?x=1&url=..."; the
					// url value is the hex-encoded request path carrying the hex-encoded email.
					sep = (mailerURL.indexOf('?') >= 0) ? '&' : '?';
					cgi = mailerURL + sep + "url=" + encUrl;
				} else {
					cgi = mailerURL;
				}
				sb.append(String.format(format, cgi, popupWidth, popupHeight, seg.getText()));
			} else {
				sb.append(seg.getText());
			}
		}

		return sb.toString();
	}

	/**
	 * Appends each char code in base 16; for example "a@b" gives 61, 40, 62, which join to
	 * "614062".
	 */
	private String hexaEncode(String email) {
		StringBuilder sb = new StringBuilder();
		int i, ch;
		for (i = 0; i < email.length(); i++) {
			ch = email.charAt(i);
			sb.append(Integer.toString(ch, 16));
		}
		return sb.toString();
	}

	/**
	 * When style is null the tag's own style attribute is used; font conversion passes its built
	 * style instead.
	 */
	private void fixSpan(String style, Tag tag) {
		if (style == null) {
			style = tag.getAttribute("style");
		}
		Map<String, String> styleMap;
		// In fck mode only the span's own style is written and nothing is pushed; the end tag
		// still pops styleStack if it is non-empty.
		if (fck) {
			styleMap = parseStyle(style);
		} else {
			// 親要素のstyleを引き継いでスタックに積む
			styleMap = new HashMap<String, String>();
			// Stack maps are merged oldest first, so inner values override outer ones, and the
			// tag's own style overrides them all.
			Iterator<Map<String, String>> it = styleStack.iterator();
			while (it.hasNext()) {
				styleMap.putAll(it.next());
			}
			styleMap.putAll(parseStyle(style));
			styleStack.addLast(styleMap);
		}
		// An empty style writes a bare span and drops every other attribute of the tag.
		if (styleMap.isEmpty()) {
			buf.append("<span>");
		} else {
			buf.append("<span style=\"" + StringFormatter.escapeXml(serializeStyleMap(styleMap)) + "\"");
			writeTagAttributesExcept(tag, "style");
			buf.append(">");
		}
	}

	/**
	 * @see org.htmlparser.visitors.NodeVisitor#visitTag(org.htmlparser.Tag)
	 */
	public void visitTag(Tag tag) {
		String style = null;
		String name = tag.getTagName();
		if ("ext/style".equals(name)) {
			// extensionのstyleは遠慮なく潰す。
			return;
		}

		// Every start tag counts, including ones that are dropped later, so their end tags pass
		// the existence check in visitEndTag.
		tagStackCounter.increase(name);
		// id and name are removed from the tag itself, so every later write of its attributes or
		// text lacks them.
		tag.removeAttribute("id");
		tag.removeAttribute("name");

		// Removing through the iterator edits the tag's live attribute list, so event-handler
		// attributes such as onclick never reach the output.
		if (stripScripts) {
			Iterator<Attribute> attr = tag.getAttributesEx().iterator();
			while (attr.hasNext()) {
				String an = attr.next().getName();
				if (an != null && an.toUpperCase().startsWith("ON")) {
					attr.remove();
				}
			}
			for (String urlAttr : new String[] { "href", "src", "lowsrc", "dynsrc", "background", "data", "action" }) {
				// The normalized value is compared with upper-case prefixes; a data: URL is
				// removed only from href.
				String href = CrossbrowserNodeVisitor.normalizeHref(StringUtils.stripToEmpty(tag.getAttribute(urlAttr)));
				if (href.startsWith("JAVASCRIPT:") || href.startsWith("VBSCRIPT")
						|| ("href".equals(urlAttr) && href.startsWith("DATA:"))) {
					tag.removeAttribute(urlAttr);
				}
			}
		}

		// Each converted attribute is removed from the tag so it is not written again beside the
		// new style.
		if ("font".equalsIgnoreCase(name)) {
			// fontタグはspanタグに変換する
			try {
				// sizeを変換してstyle="font-size:hogehoge"形式に変更する
				name = "span";
				style = "";
				String fontSize = tag.getAttribute("size");
				if (fontSize != null) {
					// The user agent must equal MSIE, ignoring case, to get point sizes; any other
					// value gets CSS keywords. For example, size 3 gives 12pt or small, and an
					// out-of-range size such as 9 gives 10pt or medium.
					if (userAgent.equalsIgnoreCase("MSIE")) {
						switch (Integer.parseInt(tag.getAttribute("size"))) {
							case 1:
								fontSize = "7.5pt";
								break;
						case 2:
							fontSize = "10pt";
							break;
						case 3:
							fontSize = "12pt";
							break;
							case 4:
								fontSize = "14pt";
								break;
							case 5:
								fontSize = "18pt";
								break;
							case 6:
								fontSize = "24pt";
								break;
							case 7:
								fontSize = "36pt";
								break;
							default:
								fontSize = "10pt";
								break;
							}
					} else {
						switch (Integer.parseInt(tag.getAttribute("size"))) {
							case 1:
								fontSize = "xx-small";
								break;
						case 2:
							fontSize = "x-small";
							break;
						case 3:
							fontSize = "small";
							break;
							case 4:
								fontSize = "medium";
								break;
							case 5:
								fontSize = "large";
								break;
							case 6:
								fontSize = "x-large";
								break;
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

				// face="fontfamily"を変換してstyle="font-family:hogehoge"形式に変更する
				String fontFace = tag.getAttribute("face");
				if (fontFace != null) {
					style += "font-family: " + fontFace + ";";
					tag.removeAttribute("face");
				}

				// colorをcolor="xxxxxxxx"形式で取るのでそのままセットする
				String color = tag.getAttribute("color");
				if (color != null) {
					style += "color: " + color + ";";
					tag.removeAttribute("color");
				}

				// 既にstyleが存在するならばそれをくっつける
				String orgStyle = tag.getAttribute("style");
				// The original style is appended last, and parseStyle keeps the last value per
				// key, so face="Arial" with style="font-family: serif" ends up with serif.
				if (orgStyle != null) {
					style += orgStyle;
				}
			} catch (NumberFormatException e) {
				// A non-numeric size drops all converted parts, so fixSpan falls back to the tag's
				// own style attribute.
				name = "span";
				style = null;
			}
			fixSpan(style, tag);
		} else if ("span".equalsIgnoreCase(name)) {
			// In fck mode spans are written from their raw tag text; edit mode may instead fold a
			// span into its single child span.
			if (fck) {
				if (forEdit) {
					// spanタグがネストしている場合は外側のタグを無視し、styleを内側に引き継ぐ
					if (checkAndFixNestedSpan(tag)) {
						return;
					}
				} else {
					Style evolved;
					// Merging without override keeps the span's own properties and adds only
					// missing ones from the enclosing span.
					if (!spanTagFontStyleStack.empty()) {
						Style inherit = spanTagFontStyleStack.peek();
						Style myStyle = new Style(tag.getAttribute("style"));
						evolved = myStyle.merge(inherit, false);
						// merge結果をstyle属性にセットし、フォント関連のみスタックに積む
						tag.setAttribute("style", evolved.serialize());
					} else {
						Style inherit = null;
						evolved = new Style(tag.getAttribute("style"));
					}
					// One entry is pushed per span, even with an empty subset, so each span end
					// tag pops exactly its own entry.
					spanTagFontStyleStack.push(evolved.subset("font-size|font-family"));
				}
				buf.append("<");
				buf.append(tag.getText());
				buf.append(">");
			} else {
				// A span that wraps block content is dropped, and its end tag is registered so it
				// is dropped too.
				if (forEdit) {
					// 子要素にdivやtableなどのブロック要素がある場合はspanタグを無視する
					if (hasAnyBlockChild(tag)) {
						ignoredEndTagSet.add(tag.getEndTag());
						spanTagStyle = null;
						return;
					} else {
						// spanタグがネストしている場合は外側のタグを無視し、styleを内側に引き継ぐ
						if (checkAndFixNestedSpan(tag)) {
							return;
						}
					}
				}
				fixSpan(style, tag);
			}
		} else if ("p".equalsIgnoreCase(name)) {
			if (fck) {
				buf.append("<");
				buf.append(tag.getText());
				buf.append(">");
			} else {
				// パディング・マージン零化処理（リッチテキスト用）
				Map<String, String> extendedStyleMap = parseStyle(tag.getAttribute("style"));
				// Padding and margin are forced to 0px over any existing value; sorted keys make
				// the output order stable.
				extendedStyleMap.put("padding", "0px");
				extendedStyleMap.put("margin", "0px");
				String extendedStyle = serializeAscendStyleMap(extendedStyleMap);
				tag.setAttribute("style", StringFormatter.escapeXml(extendedStyle));

				buf.append("<p");
				writeAttributes(tag);
				buf.append(">");
			}
		} else if ("div".equalsIgnoreCase(name)) {
			if (fck) {
				buf.append("<");
				buf.append(tag.getText());
				buf.append(">");
			} else {
				// 親要素のstyleを引き継いで描画する
				if (style == null) {
					style = tag.getAttribute("style");
				}
				buf.append("<div");

				// Built the same way as fixSpan's merge; the pushed map is popped by the matching
				// div end tag.
				HashMap<String, String> styleMap = new HashMap<String, String>();
				Iterator<Map<String, String>> it = styleStack.iterator();
				while (it.hasNext()) {
					styleMap.putAll(it.next());
				}
				styleMap.putAll(parseStyle(style));
				buf.append(" style=\"" + StringFormatter.escapeXml(serializeStyleMap(styleMap)) + "\"");

				// スタックに積む
				styleStack.addLast(styleMap);

				writeTagAttributesExcept(tag, "style");

				buf.append(">");
			}
		} else if ("script".equalsIgnoreCase(name) || "object".equalsIgnoreCase(name) || "body".equalsIgnoreCase(name)
				|| "form".equalsIgnoreCase(name) || "noscript".equalsIgnoreCase(name)) {
			// scriptタグなどの開始タグは描画しない
		} else if ("a".equalsIgnoreCase(name)) {
			// With stripAnchorTag on, neither the a start tag nor its end tag is written, but the
			// link's text still is.
			if (!stripAnchorTag) {
				buf.append("<");
				buf.append(name.toLowerCase());
				writeTagAttributesExcept(tag, "target");
				String target = tag.getAttribute("target");
				// An empty target falls back to a non-blank hibiki:target attribute, then to
				// _blank.
				if (StringUtils.isEmpty(target)) {
					target = StringUtil.defaultIfBlank(tag.getAttribute("hibiki:target"), "_blank");
				}
				buf.append(" target=\"");
				buf.append(StringFormatter.escapeXml(target));
				buf.append("\">");
			}
		} else if ("img".equalsIgnoreCase(name)) {
			buf.append("<");
			buf.append(name.toLowerCase());
			// The class attribute is left out of every img tag.
			writeTagAttributesExcept(tag, "class");
			buf.append(">");
		} else if ("td".equalsIgnoreCase(name) && forEdit) {
			String styleStr = tag.getAttribute("style");
			// windowtext is replaced only when it does not start the style string, which a style
			// declaration cannot do anyway.
			if (styleStr != null && styleStr.indexOf("windowtext") > 0) {
				tag.setAttribute("style", styleStr.replaceAll("windowtext", "#000"));
			}
			buf.append("<");
			buf.append(name.toLowerCase());
			writeTagAttributesExceptMSOffice(tag);
			buf.append(">");
		} else {
			// Any other tag is copied from its tag text, which already reflects the attribute
			// removals above.
			buf.append("<");
			buf.append(tag.getText());
			buf.append(">");
		}
	}

	// 子要素がspanタグ1つだけの場合は自身の終了タグを無視し、styleを子に引き継ぐ
	private boolean checkAndFixNestedSpan(Tag tag) {
		// The merge keeps this span's own properties over inherited ones. For example, outer
		// "color: red; font-size: 10pt" pending and own "color: blue" give "color: blue;
		// font-size: 10pt;".
		Style myStyle = new Style(tag.getAttribute("style"));
		if (spanTagStyle != null) {
			myStyle = myStyle.merge(spanTagStyle, false);
		}

		// The outer span's start and end tags are both skipped, and its style waits in
		// spanTagStyle for the child.
		if (hasUniqueSpanChild(tag)) {
			if (!myStyle.isEmpty()) {
				spanTagStyle = myStyle;
			}
			ignoredEndTagSet.add(tag.getEndTag());
			return true;
		}
		// The merged style is written back to the attribute so that the later fixSpan or raw
		// tag-text write picks it up.
		if (!myStyle.isEmpty()) {
			tag.setAttribute("style", myStyle.serialize());
		}
		spanTagStyle = null;
		return false;
	}

	/**
	 * Whitespace text counts as a child, so a span holding a space and then a span does not
	 * qualify.
	 */
	private boolean hasUniqueSpanChild(Tag tag) {
		NodeList children = tag.getChildren();
		return (children != null && children.size() == 1 && children.elementAt(0) instanceof Span);
	}

	/**
	 * Only direct children are checked, not deeper descendants.
	 */
	private boolean hasAnyBlockChild(Tag tag) {
		NodeList children = tag.getChildren();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				if (children.elementAt(i) instanceof Tag) {
					String tagName = ((Tag) children.elementAt(i)).getTagName();
					if (BLOCK_TAGS.matcher(tagName).matches()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 *
	 * @param tag
	 *            対象タグ
	 * @param exceptAttrName
	 *            除去する属性
	 */
	private void writeTagAttributesExcept(Tag tag, String exceptAttrName) {
		// Writes name=value pairs with a leading space; a null exceptAttrName excludes nothing.
		Vector attrs = tag.getAttributesEx();

		if (attrs.size() > 1) {
			// Index 0 of htmlparser's attribute list holds the tag name, and whitespace entries
			// have a null name; both are skipped, as is the self-closing slash.
			for (int i = 1; i < attrs.size(); i++) {
				Attribute attr = (Attribute) attrs.get(i);
				String name = attr.getName();
				if (name != null && !name.equals("/") && !StringUtils.equalsIgnoreCase(name, exceptAttrName)) {
					String value = StringUtils.defaultString(attr.getValue());
					char quote = attr.getQuote();
					// Unquoted values get double quotes; if the value contains " they get single
					// quotes; if it contains both, it gets double quotes and is HTML-escaped. For
					// example, a"b is written as 'a"b'.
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
					buf.append(String.format(" %s=%s%s%s", name, quote, value, quote));
				}
			}
		}
	}

	/**
	 * MSOfficeから貼り付けたtableなどが持つ独自属性（x:str="aaa" など）を除去してタグを描画する。
	 *
	 * @param tag
	 *            対象タグ
	 */
	private void writeTagAttributesExceptMSOffice(Tag tag) {
		Vector attrs = tag.getAttributesEx();

		if (attrs.size() > 1) {
			for (int i = 1; i < attrs.size(); i++) {
				Attribute attr = (Attribute) attrs.get(i);
				String name = attr.getName();
				// Same quoting rules as writeTagAttributesExcept, but Office-only x: attributes
				// are the ones dropped.
				if (name != null && !name.equals("/") && !MSOFFICE_ATTR_PATTERN.matcher(name).matches()) {
					String value = StringUtils.defaultString(attr.getValue());
					char quote = attr.getQuote();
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
					buf.append(String.format(" %s=%s%s%s", name, quote, value, quote));
				}
			}
		}
	}

	/**
	 * 全ての属性を描画する
	 *
	 * @param tag
	 *            対象タグ
	 */
	private void writeAttributes(Tag tag) {
		writeTagAttributesExcept(tag, null);
	}

	/**
	 * Entity-encoded quotes are decoded first so quoted font names survive. Keys are trimmed and
	 * lowercased, later duplicates win, and tokens with no colon or with a leading colon are
	 * skipped; for example "Color: red; ;x" gives {color=red}.
	 */
	private Map<String, String> parseStyle(String style) {
		Map<String, String> m = new HashMap<String, String>();
		if (style != null) {
			String decode = style.replaceAll("\\&apos;", "'");
			decode = decode.replaceAll("&quot;", "\"");
			String[] toks = decode.split(";");
			for (int i = 0; i < toks.length; i++) {
				int idx = toks[i].indexOf(':');
				if (idx > 0) {
					String key = toks[i].substring(0, idx).trim().toLowerCase();
					String val = toks[i].substring(idx + 1).trim();
					m.put(key, val);
				}
			}
		}
		return m;
	}

	/**
	 * The order follows HashMap iteration, so it is not fixed.
	 */
	private String serializeStyleMap(Map<String, String> styleMap) {
		StringBuffer buf = new StringBuffer();
		for (Map.Entry<String, String> entry : styleMap.entrySet()) {
			buf.append(entry.getKey());
			buf.append(":");
			buf.append(entry.getValue());
			buf.append(";");
		}
		return buf.toString();
	}

	/**
	 * Keys are sorted, so padding, margin and color serialize as color, then margin, then padding.
	 */
	private String serializeAscendStyleMap(Map<String, String> styleMap) {
		StringBuilder buf = new StringBuilder();

		List<String> keyList = new ArrayList<String>(styleMap.keySet());
		Collections.sort(keyList);
		for (String key : keyList) {
			buf.append(String.format("%s:%s;", key, styleMap.get(key)));
		}

		return buf.toString();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return buf.toString();
	}

	/**
	 * LinkedHashMap keeps declaration order, so serialize writes properties in the order they were
	 * parsed or merged.
	 */
	static class Style extends LinkedHashMap<String, String> {
		private static final long serialVersionUID = 1L;

		public Style(String value) {
			parse(value);
		}

		public Style() {

		}

		public void parse(String styleValue) {
			if (styleValue != null) {
				String[] tokens = styleValue.split(";");
				for (String token : tokens) {
					int idx = token.indexOf(':');
					if (idx > 0) {
						String key = token.substring(0, idx).trim();
						String val = token.substring(idx + 1).trim();
						put(key.toLowerCase(), val);
					}
				}
			}
		}

		/**
		 *
		 * @param extra
		 * @param override
		 *            extraのキーが既存キーと衝突した場合に既存のプロパティを上書きするか否か
		 * @return
		 */
		public Style merge(Style extra, boolean override) {
			// The result is a copy; with override false, keys already present keep their values
			// and only missing keys from extra are added.
			Style ret = (Style) this.clone();
			if (extra != null) {
				for (Map.Entry<String, String> entry : extra.entrySet()) {
					String key = entry.getKey().toLowerCase();
					if (!override && containsKey(key)) {
						// noop
					} else {
						ret.put(key, entry.getValue());
					}
				}
			}
			return ret;
		}

		/**
		 * Produces "k: v;" pairs separated by one space, for example "color: blue; font-size:
		 * 10pt;".
		 */
		public String serialize() {
			StringBuilder buf = new StringBuilder();
			for (Map.Entry<String, String> entry : entrySet()) {
				if (buf.length() > 0) {
					buf.append(' ');
				}
				buf.append(entry.getKey());
				buf.append(": ");
				buf.append(entry.getValue());
				buf.append(";");
			}
			return buf.toString();
		}

		/**
		 * 正規表現にマッチするキーのみを持つインスタンスを返す。
		 *
		 * @param regex
		 * @return
		 */
		public Style subset(String regex) {
			// Keys must match the regex as a whole; "font-size|font-family" keeps just those two
			// properties.
			Style ret = new Style();
			Pattern p = Pattern.compile(regex);
			for (Map.Entry<String, String> entry : entrySet()) {
				if (p.matcher(entry.getKey()).matches()) {
					ret.put(entry.getKey().toLowerCase(), entry.getValue());
				}
			}
			return ret;
		}
	}

	/**
	 * Cuts text into consecutive segments that cover it exactly, each either a mailto: run or
	 * plain text.
	 */
	protected static class MailtoParser {
		static final String MAILTO = "mailto:";
		private final List<MailtoSegment> segments = new ArrayList<MailtoSegment>();

		class MailtoSegment {
			String text;
			boolean validMailto;

			public String getText() {
				return text;
			}

			public void setText(String text) {
				this.text = text;
			}

			public boolean isValidMailto() {
				return validMailto;
			}

			public void setValidMailto(boolean validMailto) {
				this.validMailto = validMailto;
			}
		}

		/**
		 *
		 * @param html html/text
		 */
		public void parse(String html) {
			segments.clear();

			int start = 0, end = 0, len = html.length();
			boolean isValidMailto;
			while (start < len) {
				if (html.startsWith(MAILTO, start)) {
					// mailtoがstart以降に直接連なる場合
					end = indexOfWhiteSpace(html, start);
					isValidMailto = isValidMailtoFormat(html, start, end);
				} else {
					// A mailto: that does not follow whitespace stays inside the plain segment.
					end = indexOfNextMailto(html, start);
					isValidMailto = false;
				}

				MailtoSegment seg = new MailtoSegment();
				seg.setValidMailto(isValidMailto);
				seg.setText(html.substring(start, end));
				segments.add(seg);

				start = end;
			}
		}

		/**
		 * start以降にある、ホワイトスペースに続くmailtoの位置を返す。<br />
		 * 見つからない場合は文字列長を返す。
		 *
		 * @param html
		 * @param start
		 * @return
		 */
		private int indexOfNextMailto(String html, int start) {
			// parse calls this only when no mailto: starts at start, so any match lies after start
			// and index - 1 is always valid.
			int index = start;
			while (index < html.length()) {
				index = html.indexOf(MAILTO, index);
				if (index < 0) {
					index = html.length();
					break;
				}
				// A match right after a non-space character is skipped by moving past it and
				// searching again.
				if (Character.isWhitespace(html.charAt(index - 1))) {
					break;
				}
				index += MAILTO.length();
			}

			return index;
		}

		/**
		 * start以降にあるホワイトスペースの位置を返す。<br />
		 * 見つからない場合は文字列長を返す。
		 *
		 * @param html
		 * @param start
		 * @return
		 */
		private int indexOfWhiteSpace(String html, int start) {
			int index = start;
			while (index < html.length()) {
				if (Character.isWhitespace(html.charAt(index))) {
					break;
				}
				index++;
			}

			return index;
		}

		/**
		 * start～endの文字列が『mailto:word@word』の体裁を取っているか判定する。
		 *
		 * @param html
		 * @param start
		 * @param end
		 * @return
		 */
		private boolean isValidMailtoFormat(String html, int start, int end) {
			// not implement yet.
			return true;
		}

		public List<MailtoSegment> getSegments() {
			return segments;
		}
	}

	/**
	 * Counts are stored as Integer under case-insensitive keys, so TD and td share one count; null
	 * or empty names are ignored.
	 */
	static class StackCounter extends CaseInsensitiveMap {
		private static final long serialVersionUID = 1L;

		public boolean exists(String key) {
			return getCount(key) > 0;
		}

		public int getCount(String key) {
			return !StringUtils.isEmpty(key) && containsKey(key) ? (Integer) get(key) : 0;
		}

		public void increase(String key) {
			if (!StringUtils.isEmpty(key)) {
				put(key, getCount(key) + 1);
			}
		}

		public void decrease(String key) {
			// The count never drops below zero, because decreasing a missing or zero entry does
			// nothing.
			if (!StringUtils.isEmpty(key) && exists(key)) {
				put(key, getCount(key) - 1);
			}
		}
	}
}
