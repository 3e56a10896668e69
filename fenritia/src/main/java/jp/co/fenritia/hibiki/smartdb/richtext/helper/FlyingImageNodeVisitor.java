/*
 * Rebuilds HTML node by node into a buffer and lets a FlyingImageHandler rewrite img tags along
 * the way. An img tag the handler accepts is re-serialised from its attributes and sets the
 * modified flag, while every other node is appended from its own text. The handled map lives as
 * long as one visitor, so an image source repeated in the same HTML is stored only once.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.htmlparser.Attribute;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.visitors.NodeVisitor;

/**
 * RTE画像ノードのビジタークラス
 * 
 *
 */
public class FlyingImageNodeVisitor extends NodeVisitor {

	/**
	 * フライング画像ハンドラ
	 */
	FlyingImageHandler imgHandler;

	/**
	 * 更新済みかどうか
	 */
	boolean modified = false;
	
	/**
	 * HTMLソースのStringBuilder.
	 */
	StringBuilder sb;
	
	/**
	 * URL処理が済んでいるかどうか
	 */
	Map<String,String> handledMap = new HashMap<String,String>();
	
	/**
	 * コンストラクタ
	 */
	public FlyingImageNodeVisitor( FlyingImageHandler imgHandler ) {
		sb = new StringBuilder(4096);
		this.imgHandler = imgHandler;
	}

	/**
	 * エンドタグのHTML
	 * @param tag endタグ
	 */
	public void visitEndTag(Tag tag) {
		sb.append(tag.toHtml());
	}

	/**
	 * 注釈ノードのHTML
	 * @param remark 注釈ノード
	 */
	public void visitRemarkNode(Remark remark) {
		sb.append(remark.toHtml());
	}
	
	/**
	 * テキストのHTML
	 * @param string テキストノード
	 */
	public void visitStringNode(Text string) {
		sb.append(string.toHtml());
	}
	
	/**
	 * Tagノードの処理
	 * @param tag Tag
	 */
	public void visitTag(Tag tag) {
		String name = tag.getTagName();
		
		if ( "img".equalsIgnoreCase(name)) {
			if ( imgHandler.handleImgTag(tag, handledMap) ) {
				modified = true;
				writeOneLevelTag(tag);
				return;
			}
		}

		sb.append("<");
		sb.append(tag.getText());
		sb.append(">");
	}
	
	/**
	 * Tagの属性処理
	 * @param tag Tag
	 */
	private void writeTagAttributes(Tag tag) {
		Vector attrs = tag.getAttributesEx();
		// Index 0 of the attribute list holds the tag name itself, so the loop starts at 1.
		// Entries with a null name, and a lone /, are skipped, so <img src=a /> is written as <img
		// src="a">.
		if (attrs.size() > 1) {
			for (int i = 1; i < attrs.size(); i++) {
				Attribute attr = (Attribute) attrs.get(i);
				String name = attr.getName();
				if (name != null && !name.equals("/")) {
					String value = StringUtils.defaultString(attr.getValue());
					char quote = attr.getQuote();
					// An unquoted value gets double quotes unless it contains one, and then single
					// quotes; if it holds both kinds, it is HTML-escaped inside double quotes. A
					// quoted value that contains its own quote char has it replaced by &quot; or
					// &#39;, so 'it's' becomes 'it&#39;s'.
					if (quote == 0) {
						if (!value.contains("\""))
							quote = '\"';
						else if (!value.contains("'"))
							quote = '\'';
						else {
							quote = '\"';
							value = StringEscapeUtils.escapeHtml(value);
						}
					} else if (value.indexOf(quote) >= 0) {
						value = StringUtils.replace(value, String.valueOf(quote),
								quote == '\"' ? "&quot;" : "&#39;");
					}
					sb.append(String.format(" %s=%s%s%s", name, quote, value,
							quote));
				}
			}
		}
	}
	
	/**
	 * Tagの書き出し
	 * @param tag Tag
	 */
	private void writeOneLevelTag(Tag tag) {
		sb.append("<");
		sb.append(tag.getTagName().toLowerCase());
		writeTagAttributes(tag);
		sb.append(">");
	}

	/**
	 * 更新済みかどうか
	 * @return 更新済みかどうか
	 */
	public boolean isModified() {
		return modified;
	}

	public String toString() {
		return sb.toString();
	}
}
