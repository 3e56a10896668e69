/*
 * Extends the base rich-text value with checks that depend on the current request. It detects
 * whether the stored HTML carries the "Created by DA_Richtext" marker, decides whether an Android
 * or iPhone browser without CKEditor must see the value as text, and packs the edit, view and raw
 * values into JSON for the client. Emptiness counts both visible text and img tags. Persistence
 * goes through the shared RichTextDataDAO instance.
 */
package jp.co.fenritia.hibiki.smartdb.richtext;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.richtext.helper.FlyingImageHandler;
import jp.co.fenritia.hibiki.smartdb.richtext.helper.RichTextUtil;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.util.ParserException;

public class RichTextData extends jp.co.fenritia.insuite.smartcab.impl.RichTextData {

	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(RichTextData.class);


	@Override
	public FormItemData cloneData() {
		// Builds this subclass rather than the parent's, copies the base state, and then copies
		// the HTML value.
		RichTextData data = new RichTextData();
		super.copy(data);
		data.setValue(this.value);
		return data;
	}

	@Override
	public FormItemDataDAO getDAO() {
		return RichTextDataDAO.singletonRichText;
	}

	/**
	 * 値がFCKEditorで編集したHTMLかどうかの判定
	 * @return
	 */
	public boolean isFCK() {
		return isFCK(this.value);
	}

	/**
	 * 値がFCKEditorで編集したHTMLかどうかの判定
	 * @param html
	 * @return
	 */
	public static boolean isFCK(String html) {
		// A null or blank value counts as FCK-edited, so empty content is sanitized in fck mode.
		if (StringUtils.isBlank(html)) {
			// 値がなければFCKEditorで編集したことにする
			return true;
		}
		// このコメントが含まれていれば、FCKEditorで編集したHTMLとする。
		return StringUtils.contains(html, "Created by DA_Richtext");
	}

	/**
	 * text2htmlされていなければtrue
	 * @return
	 */
	private boolean isPlainText(){
		
		// Returns false only when the HTML yields non-empty text and contains the marker's start
		// comment; for example, "<p>a</p>" without the marker counts as plain text.
		String text = super.getTextFromHtml();
		if (!StringUtils.isEmpty(text) && StringUtils.contains(this.value, "<!-- Created by DA_Richtext")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * iPhone/AndroidでリッチテキストをそのままHTMLとして表示せずテキストとして表示させるべき場合はtrue
	 * @return
	 */
	public boolean isForcedViewMode() {
		HttpServletRequest request = SessionValidator.getRequestContext();
		if (request != null) {
			String ua = request.getHeader("User-Agent");	// User-Agent取得
			// True only when CKEditor is off, the User-Agent contains Android or iPhone, and the
			// value is marked rich text with some text in it. Without a request context the result
			// is false.
			if (!RichText.isCKEDITOR() && ((StringUtils.contains(ua, "Android") || StringUtils.contains(ua, "iPhone")) && !isPlainText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 編集用・表示用・DBの値をJSONにまとめる
	 * @return JSONObject
	 */
	public JSONObject toJSONObject(RichTextItem item) {
		JSONObject jsonObj = super.toJSONObject();
		HttpServletRequest request = SessionValidator.getRequestContext();
		// Without a request context, only the parent's JSON is returned, with no value,
		// valueForView or dbValue keys.
		if (request != null) {
				String ua = request.getHeader("User-Agent");	// ユーザエージェント取得

				String fixedValue;
				try {
					// Image URLs are made absolute against the context path for the editor; on a
					// parse error the stored value is used as it is.
					fixedValue = new FlyingImageHandler(this).makeImageUrlAbsolute(request.getContextPath());
				} catch(ParserException e) {
					log.info("failed to make the flying image urls absolute for the rich text editor", e);
					fixedValue = getValue();
				}
				String sanitizedValue = item.sanitizeHtmlForEdit(fixedValue);
				// The view value is sanitized from the stored value, not from the URL-fixed edit
				// value.
				String sanitizedValueForView = item.sanitizeHtmlForView(getValue());
				
				boolean isNotRichText = false;
				boolean isSupportRichText = true;
				// On these agents without CKEditor, rich editing is reported as unsupported. A
				// plain-text value that has text is then sent as that text instead of sanitized
				// HTML.
				if (!RichText.isCKEDITOR() && (StringUtils.contains(ua, "Android") || StringUtils.contains(ua, "iPhone"))) {	// CKEDITORを使わずiPhone/Androidの場合
					isSupportRichText = false;	// CKEDITORを使わないので、iPhone/Android対応できない
					String text = super.getTextFromHtml();
					if (isPlainText()) {			// text2htmlされていなければtrue
						isNotRichText = true;	// リッチテキスト以外
						if (!StringUtils.isEmpty(text)) {
							sanitizedValue = text;
						}
					}
				}

				StringFormatter sf = new StringFormatter();
				jsonObj.put("value", sf.replaceSeparator(sanitizedValue))
						.put("valueForView", sf.replaceSeparator(sanitizedValueForView))
						.put("dbValue", sf.replaceSeparator(getValue()));
				jsonObj.put("isNotRichText", isNotRichText)
						.put("isSupportRichText", isSupportRichText);
				jsonObj.put("forcedViewMode", isForcedViewMode());	// リッチテキストをそのままHTMLとして表示せずテキストとして表示させるべき場合はtrue
		}
		return jsonObj; 
	}

	/**
	 * 内容が入力されていない場合true
	 */
	@Override
	public boolean isEmpty() throws Exception {
		// An image-only value such as "<img src='x'>" has no text but one img tag, so it is not
		// empty.
		if(StringUtils.trimToNull(getTextFromHtml()) == null && RichTextUtil.countTags(getValue(),"img") == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void setGenericValue(Object datavalue) {
		// A null argument leaves the current value unchanged, and another RichTextData passes over
		// only its value.
		if (datavalue != null) {
			if (datavalue instanceof RichTextData) {
				this.value = ((RichTextData) datavalue).getValue();
			} else {
				super.setGenericValue(datavalue);
			}
		}
	}

}
