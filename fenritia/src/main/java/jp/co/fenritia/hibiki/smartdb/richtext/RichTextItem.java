/*
 * Defines the rich-text form item. It reads its settings from the item's XML element, parses
 * posted values with an extra mandatory-input check, creates RichTextData objects, and produces
 * sanitized HTML for the edit, view and print modes. View and print output is wrapped in a styled
 * DA_Richtext div when CKEditor is on, centered tables become a class, and Sanitizer is set up
 * from the mode, user agent, anchor stripping and the RichText switches. The DAO calls
 * fixupDataObjectOnSave before each write.
 */
package jp.co.fenritia.hibiki.smartdb.richtext;

import java.io.File;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.richtext.helper.FlyingImageHandler;
import jp.co.fenritia.hibiki.smartdb.richtext.helper.RichTextUtil;
import jp.co.fenritia.hibiki.smartdb.richtext.helper.Sanitizer;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.mobile.MobileUserAgent;
import jp.co.fenritia.insuite.system.mobile.MobileUserAgentManager;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.util.ParserException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RichTextItem extends jp.co.fenritia.insuite.smartcab.impl.RichTextItem {
	/** ログ */
	private static Log log = LogFactory.getLog(RichTextItem.class);
	/** ユーティリティな物 */
	private static final String REQ_RICHTEXT_UTIL = "richTextUtil";
	
	public static RichTextItem createInstance() {
		return new RichTextItem();
	}

	public static RichTextItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
		RichTextItem _item = new RichTextItem();
		// Common properties are set even for a null element, in which case the item keeps its
		// defaults.
		_item.setCommonProperties(form, block, itemElement);

		if(itemElement == null){
			return _item;
		}
		NodeList elements = itemElement.getChildNodes();
		// Only element children are read. Unknown names are ignored, and a repeated element
		// overwrites the earlier value.
		for(int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if("height".equals(nodeName)) {
					// The same height is stored both as an int and as a string.
					int intValue = XmlTools.getIntValue(node);
					_item.setHeight(intValue);
					//DUI用の属性で、高さが指定されている場合、その高さがセットされる。
					_item.setStrHeight(String.valueOf(intValue));
				}
				if("default".equals(nodeName)) {
					_item.setDefaultValue(XmlTools.getTextContent(node));
				}
				if("strip-anchor-tag".equals(nodeName)){
					_item.setStripAnchorTag(XmlTools.getBooleanValue(node, false));
				}
				if("word-wrapping".equals(nodeName)){
					_item.setWordWrapping(XmlTools.getBooleanValue(node, true));
				}
			}
		}
		return _item;
	}

	/**
	 * フォームの種類はsmartdb/views/item/text/view-form.vm
	 * @param html String
	 * @param -
	 * @return String
	 */
	public String sanitizeHtmlForView(String html){
		// View and print wrap the HTML before sanitizing, so the marker, style block and div are
		// sanitized with the content; edit sends the HTML as given.
		return sanitizeHtml(SessionValidator.getRequestContext(), insertDATag(html), "view");
	}
	/**
	 * フォームの種類はsmartdb/views/item/text/edit-form.vm　※insertDATagしない
	 * @param html String
	 * @param -
	 * @return String
	 */
	public String sanitizeHtmlForEdit(String html){
		return sanitizeHtml(SessionValidator.getRequestContext(), html, "edit");
	}
	/**
	 * フォームの種類はsmartdb/views/item/text/view-form.vm
	 * @param html String
	 * @param -
	 * @return String
	 */
	public String sanitizeHtmlForPrint(String html){
		return sanitizeHtml(SessionValidator.getRequestContext(), insertDATag(html), "print");
	}
	/**
	 * 表示する中身のhtmlを囲む
	 * />&lt;div> の後の改行は消さないで
	 * @param html String
	 * @param -
	 * @return String
	 */
	private String insertDATag(String html){
		// The input is returned unchanged when it is null or empty, when CKEditor is off, or when
		// it already has the marker, so a second call never nests a wrapper.
		if(html == null || html.length() == 0 ){
			return html;
		}
		if(!RichText.isCKEDITOR()){
			return html;
		}
		if(html.contains("Created by DA_Richtext")){
			return html;
		}
		StringBuilder b = new StringBuilder();
		// The class name is "rTxt" followed by the current millisecond time, and the style rules
		// below apply only under div elements of that class.
		String className = "rTxt" + (new Date()).getTime();
		String selector = "div." + className;
		b.append("<!-- Created by DA_Richtext v2.0 -->");
		b.append("<!-- start default style -->");
		b.append("<style>");
		b.append(selector + ", "+selector +" td, "+selector +" th, "+selector +" span,"+selector +" div");
		b.append("{font-size:10pt; font-family:'ＭＳ Ｐゴシック'}");
		b.append(selector +" p");
		b.append("{margin: 0px; padding: 0px;}");
		b.append(selector +" ul, "+selector +" ol, "+selector +" li");
		b.append("{margin-top: 0px; margin-bottom: 0px;}");
		b.append(selector +" hr");
		b.append("{width: 100%;}");
		b.append("</style>");
		b.append("<div class="+className+">");
		b.append("<!-- end default style -->");
		b.append(html);
		b.append("</div>");
		return b.toString();
	}
	/**
	 * サニタイザーを呼ぶ
	 * @param request HttpServletRequest
	 * @param html String
	 * @param mode String view | print | edit
	 * @return String
	 */
	private String sanitizeHtml(HttpServletRequest request, String html, String mode){
		// Needs a request context. If User-Agent is missing, contains returns false and sanitizing
		// goes ahead. On Android or iPhone in edit mode, the HTML skips the sanitizer and each
		// "<br/>" becomes CRLF.
		String strUA = request.getHeader("User-Agent");

		//iPhone/Androidで編集する場合はサニタイズしない
		if((StringUtils.contains(strUA, "Android") || StringUtils.contains(strUA, "iPhone")) && "edit".equals(mode)){

			// <br/>を改行に変換する
			html = StringUtils.replace(html, "<br/>", "\r\n");
			return html;
		}
		return applySanitizer(request, html, mode);
	}

	/**
	 * サニタイザーを適用する
	 * @param request HttpServletRequest
	 * @param html String
	 * @param mode String view | print | edit
	 * @return String
	 */
	private String applySanitizer(HttpServletRequest request, String html, String mode){
		Sanitizer sanitizer = new Sanitizer();
		MobileUserAgent ua;

		// In view and print only, each table start tag containing align="center" has it replaced.
		// For example, <table align="center" border="1"> becomes <table class='center-table'
		// border="1">, and identical tags elsewhere change too.
		if (!StringUtils.isEmpty(html) && ("view".equals(mode) || "print".equals(mode))) {	// 表のalign属性をclassに置き換える
			Pattern p = Pattern.compile("<table.*?>", Pattern.DOTALL);
			Matcher m = p.matcher(html);
			while (m.find()) {
			  String target = m.group();
			  if (target.contains("align=\"center\"")) {
				html = html.replace(target, target.replaceAll("align=\"center\"", "class='center-table'"));
			  }
			}
		}

		ua = MobileUserAgentManager.getMobileUserAgent(request);

		sanitizer.setProperty("userAgent", ua != null ? ua.toString() : "");
		sanitizer.setProperty("mode", mode);

		// Print always strips anchors, and the other modes follow the item setting. The fck
		// property set next is true for a marked or blank value, or whenever CKEditor is on.
		if ("print".equals(mode)) {	// printモードは常にストリップする
			sanitizer.setProperty("stripAnchorTag", true);
		} else {
			sanitizer.setProperty("stripAnchorTag", isStripAnchorTag());
		}

		// FCKEditorで編集したHTML、またはCKEditorを使う場合
		sanitizer.setProperty("fck", RichTextData.isFCK(html) || RichText.isCKEDITOR());

		// In either editor mode, a configured mailer CGI URL turns on the mailer, while a missing
		// setting or an exception leaves it off, and fonts are fixed at 10pt. Otherwise only the
		// font size is set, to small.
		if (RichText.isDUI() || RichText.isCKEDITOR()) {
			try {
				// メーラーCGIのURLを取得
				String mailerURL = Application.getHibikiApplication().getSystemDefault().getString("system.mail.insuite-mailer-cgi");
				if (mailerURL != null) {
					sanitizer.setProperty("mailerURL", mailerURL);
					sanitizer.setProperty("useMailer", true);
				}
			} catch (Exception e) {
				// 取得に失敗した場合はメーラーを使わない
			}
			sanitizer.setProperty("font-size", "10pt");
			sanitizer.setProperty("font-family", "ＭＳ ゴシック");
		} else {
			sanitizer.setProperty("font-size", "small");
		}
		return sanitizer.sanitize(html);
	}

	@Override
	public String getBundle() {
		return RichText.BRD_RichText;
	}

	@Override
	public AbstractFormItemData createNewDataObject(SmartDatabase database) {
		RichTextData data = new RichTextData();
		// The record id is 0 because the object is not yet bound to a record, and the database id
		// is 0 when no database is given. Unlike createEmptyData, this one starts with the default
		// value.
		data.setSignature(database != null ? database.getId() : 0, 0, getId(), getDefId());	// レコードIDは0
		data.setValue(getDefaultValue());	// 初期値を設定
		return data;
	}

	/**
	 * リッチテキストのフライングイメージの
	 * imgタグが絶対パスでなければ絶対パスに、
	 * すでに絶対パスであれば何もしない
	 */
	@Deprecated
	public String fixFlyingImageURL(HttpServletRequest request, RichTextData data) {
		try {
			// Same conversion as in RichTextData.toJSONObject, but any exception falls back to the
			// stored value.
			return new FlyingImageHandler(data).makeImageUrlAbsolute(request.getContextPath());
		} catch(Exception e) {
			log.info("failed to make the flying image urls absolute for the rich text editor", e);
			return data.getValue();
		}
	}

	/**
	 * 保存前にフライングイメージを処理する
	 * @param target
	 * @param db
	 */
	public void fixupDataObjectOnSave(RichTextData target, SmartDatabase db) {
		// A null value is skipped. The value is replaced only when processHtml reports a change,
		// and a parse error is logged and leaves the value as it was.
		if (target.getValue() == null) {
			return;
		}
		try {
			// 保存時にフライングイメージのimgタグを処理する
			FlyingImageHandler richtextHandler = new FlyingImageHandler(target, db);
			boolean changed = richtextHandler.processHtml();
			if (changed) {
				// 変更があった場合のみ値を更新する
				target.setValue(richtextHandler.outputHtml());
			}
		} catch (ParserException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * 種類に応じたテンプレートのパス
	 */
	@Override
	public String getVelocityTemplateName(String type) {
		return "/template/smartdb/richtext/item/" + type + ".vm";
	}

	/**
	 * リッチテキストの場合
	 */
	@Override
	public AbstractFormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) throws Exception {
		HttpServletRequest request = param.getHttpServletRequest();
		// The helper is stored only once per request; later items in the same request find it and
		// leave it in place.
		if(request != null && request.getAttribute(REQ_RICHTEXT_UTIL) == null){
			request.setAttribute(REQ_RICHTEXT_UTIL, new RichTextUtil());
		}

		RichTextData data = (RichTextData) super.parseHttpFormParameters(param, database, isFirstTime);

		// 本文が空でimgタグもない場合は必須入力エラーとする
		if (data != null && isCommitTime(param) && getMustInputFlag() == 1 && !data.isMustInputError()) {
			// Runs only at commit, for mandatory items the parent did not already flag.
			// Whitespace-only text with no img tag raises the must-input error, while an
			// image-only value passes.
			if(StringUtils.trimToNull(data.getTextFromHtml()) == null && RichTextUtil.countTags(data.getValue(),"img") == 0) {
				data.checkMustInputError();
			}
		}

		if (data != null && (RichText.isDUI() || RichText.isCKEDITOR())) {
			long dbid = (database != null ? database.getId() : 0);
			// The flag comes from the "<form name>_dirty" parameter. A missing parameter counts as
			// dirty, so the DAO still saves, and any value other than "true" in any case parses as
			// false.
			String dirty = param.getParameter(getHtmlFormName(dbid) + "_dirty");
			if (dirty == null) {
				data.setDirtyFlag(true);
			}
			else {
				data.setDirtyFlag(Boolean.valueOf(dirty));
			}
		}

		return data;
	}

	/**
	 * 項目の設定をJSONにまとめる
	 * @return
	 */
	@Override
	public JSONObject toJSONObject() {
		// The client is told to use ckeditor-config.js under the same condition that makes
		// RichText.init copy it, and smartdb.js otherwise.
		String ckeditorConf = "smartdb.js";
		File ck = Application.getHibikiApplication().getConfFile("ckeditor-config.js");
		if (ck != null && ck.exists()) {
			// CKEditorの設定ファイル
			ckeditorConf = "ckeditor-config.js";
		}

		return super.toJSONObject()
			.put("height", getHeight())
			.put("wordWrapping", isWordWrapping())
			.put("stripAnchor", isStripAnchorTag())
			.put("ckeditorConf", ckeditorConf);
	}

	@Override
	public AbstractFormItemData createEmptyData(SmartDatabase database) {
		// Same signature as createNewDataObject, but no default value is set.
		RichTextData data = new RichTextData();
		data.setSignature(database != null ? database.getId() : 0, 0, getId(), getDefId());	// レコードIDは0
		return data;
	}

	@Override
	public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime) {
		super.setProperties(param, form, isFirstTime);
		// These attributes let the settings form pick its editor.
		param.getHttpServletRequest().setAttribute("isCKEDITOR", RichText.isCKEDITOR());
		param.getHttpServletRequest().setAttribute("isDUI", RichText.isDUI());

		// POST時
		if (!isFirstTime) {
			// 初期値をサニタイズし、空の段落を変換する
			String defalutValue = param.getParameter("defaultValue");
			// On POST, the default value goes straight through applySanitizer in edit mode, so the
			// Android/iPhone bypass in sanitizeHtml never applies here; a request is required.
			if (defalutValue != null) {
				defalutValue = applySanitizer(param.getHttpServletRequest(), defalutValue, "edit");
				defalutValue = convertNullParagraph(defalutValue);
				setDefaultValue(defalutValue);
			}
		}
	}
}
