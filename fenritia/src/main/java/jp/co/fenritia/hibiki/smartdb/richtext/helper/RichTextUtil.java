/*
 * Instance methods delegate to HtmlRichText's static include helpers and to RichText's editor mode
 * checks, while the static tidyHtml and countTags work on HTML strings. tidyHtml normalises HTML
 * with JTidy and keeps the body plus an editor marker comment and a style block. It returns the
 * result as one line; on parse errors the input comes back unchanged.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.hibiki.smartdb.richtext.RichText;
import jp.co.fenritia.insuite.system.utils.StringBuilderWriter;
import jp.co.fenritia.insuite.system.utils.StringInputStream;
import jp.co.fenritia.insuite.system.utils.StringOutputStream;

import org.apache.commons.lang.StringUtils;
import org.htmlparser.Parser;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;
import org.htmlparser.visitors.TagFindingVisitor;
import org.w3c.tidy.Tidy;

public class RichTextUtil {
	public String jsIncludeConstants(long binderId, long recordId) {
		return HtmlRichText.jsIncludeConstants(binderId, recordId);
	}
	public String jsIncludes(long binderId, long recordId) {
		return HtmlRichText.jsIncludes(binderId, recordId);
	}
	public String jsIncludes() {
		return HtmlRichText.jsIncludes();
	}
	public String cssIncludeConstants() {
		return HtmlRichText.cssIncludeConstants();
	}
	public String cssIncludes() {
		return HtmlRichText.cssIncludes();
	}
	public HtmlRichText richText(String name) {
		return new HtmlRichText(name);
	}

	/**
	 * HTMLを整形
	 * @param html HTML
	 * @param errmsg エラーメッセージの出力先
	 * @return 整形後のHTML
	 */
	public static String tidyHtml(String html, StringBuilder errmsg) {
		Tidy tidy = new Tidy();
		// Wrap length 0 turns off line wrapping, character encoding 0 is raw, and Word 2000
		// cleanup is on. Warnings are suppressed and the error report goes to errbuf.
		tidy.setWraplen(0);
		tidy.setCharEncoding(0); // RAW
		tidy.setWord2000(true);

		InputStream in = new StringInputStream(html, false);
		StringBuilderWriter w = new StringBuilderWriter();
		OutputStream out = new StringOutputStream(w);
		tidy.setShowWarnings(false);
		tidy.setQuiet(true);
		StringBuilderWriter errbuf = new StringBuilderWriter();
		tidy.setErrout(new PrintWriter(errbuf));

		tidy.parse(in, out);
		int numOfErrors = tidy.getParseErrors();
		if (numOfErrors == 0) {
			// output body and specific information
			html = w.toString();
			// Only an exact <body> tag is found. If it is absent, the whole Tidy output is kept
			// and only the pre and line-break steps below apply.
			int idx = html.indexOf("<body>");

			String leadingString = idx >= 0 ? html.substring(0, idx) : "";
			// From the part before the body, a marker comment is kept up to its newline, and the
			// first style element is kept with its type attribute dropped. Both are placed before
			// the body content.
			int commentIndex = leadingString.indexOf("<!-- Created by DA_Richtext");
			if (idx >= 0) {
				int commentEndIndex = commentIndex;
				if (commentIndex >= 0) {
					commentEndIndex = leadingString.indexOf((int)'\n', commentIndex);
				}	

				int styleIndex = leadingString.indexOf("<style");
				int styleEndIndex = styleIndex;
				if (styleIndex >= 0) {
					styleEndIndex = leadingString.indexOf("</style>", styleIndex);
					if (styleEndIndex > 0) {
						styleEndIndex += "</style>".length();
					}
					else {
						styleEndIndex = styleIndex;
					}
				}

				idx += "<body>".length();
				// The last </body> marks the end of the content; without one, everything after
				// <body> is kept.
				int bodyEndIndex = html.lastIndexOf("</body>");
				if (bodyEndIndex < 0) {
					bodyEndIndex = html.length(); 
				}
				StringBuilder sb = new StringBuilder(html.length());
				if (commentIndex >= 0) {
					String comment = leadingString.substring(commentIndex, commentEndIndex);
					sb.append(comment);
				}
				if (styleIndex > 0) {
					String style = leadingString.substring(styleIndex, styleEndIndex);
					sb.append(style.replaceFirst("<style type=\"text/css\">", "<style>"));
				}
				sb.append(html.substring(idx, bodyEndIndex));

				html = sb.toString();
			}
			// PREタグが改行を保持するようにする。
			Pattern p = Pattern.compile("<pre.*?</pre>", Pattern.DOTALL);
			Matcher m = p.matcher(html);
			String target;
			while (m.find()) {
				target = m.group();
				html = html.replace(target, target.replaceAll("\r\n", "<br/>")
						.replaceAll("\n", "<br/>").replaceAll("\r", "<br/>"));
			}
			// 改行削除
			html = StringUtils.replaceChars(html, "\r\n", null);
		} else {
			// keep HTML source as-is but report warnings to user
			StringBuilder b = errbuf.getBuffer();
			// errmsg receives the whole error buffer only when it contains the Tidy summary line,
			// and it receives it before that summary is cut.
			int i = b.indexOf("This document has");
			if (i > -1) {
			    if ( errmsg != null ) {
                    errmsg.append( errbuf.getBuffer() );
                }
				b.delete(i, b.length()); // remove summary
			}
		}
		return html;
	}
	public boolean isDUI() {
		return RichText.isDUI();
	}
	public boolean isCKEDITOR() {
		return RichText.isCKEDITOR();
	}

	/**
	 * タグの出現回数を数える
	 *
	 * @param html HTML文字列。
	 * @param tag 調べたいタグの名前。
	 * @return タグの出現回数。
	 * @throws ParserException HTMLのパースに失敗した場合。
	 */
	public static int countTags(String html, String tag) throws ParserException {
		// getTagCount(0) is the count for the only name given, tag.
		TagFindingVisitor visitor = new TagFindingVisitor(new String[]{tag});
	    Parser parser = new Parser(new Lexer(html));
	    parser.visitAllNodesWith(visitor);

	    return visitor.getTagCount(0);
	}
}
