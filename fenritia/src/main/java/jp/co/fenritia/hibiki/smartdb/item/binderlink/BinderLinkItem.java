/*
 * Defines a binder-link field of a form: it carries the field's settings (default cabinet ID, link
 * type, frame flag, selection mode), writes them as child elements of the item's XML definition,
 * reads them back in createInstance and checks them in isValid. At runtime it builds
 * BinderLinkData values from request parameters, and checks bulk-load text separately. Those paths
 * check that each ID parses, that the binder exists, that a single-selection item holds at most
 * one link and that a required item is not empty. Request-time errors are attached to the data
 * object rather than thrown.
 */
package jp.co.fenritia.hibiki.smartdb.item.binderlink;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BinderLinkItem extends AbstractFormItem {

	/**
	 * ログ
	 */
	private static final Log log = LogFactory.getLog(BinderLinkItem.class);

	/** 型ラベル. */
	public static final String TYPE_DESCRIPTOR = "BinderLink";

	/** 関帳IDのリストのセパレータ. */
	public static final String BINDER_LIST_SEPARATOR = ",";

	/** EMLのタグ: 初期表示関帳ID. */
	public static final String EML_CABINET_ID = "cabinetId";

	/** EMLのタグ: 関帳リンクの形態. */
	public static final String EML_LINK_TYPE = "linkType";

	/** EMLのタグ: フレーム表示. */
	public static final String EML_FRAME_ON = "frameOn";

	/**
	 * marshalizeItem writes this with String.valueOf, so a null ID is stored as the text null.
	 */
	private Long defaultCabinetId = 0L; // 初期表示関帳ID

	/** 関帳リンクの形態: 全体 */
	public static final int BINDER_LINK_TYPE_FULL = 1;

	/** 関帳リンクの形態: 大階層 */
	public static final int BINDER_LINK_TYPE_PARENT_CAB = 2;

	/** 関帳リンクの形態: 通常関帳[案件、フォルダ] */
	public static final int BINDER_LINK_TYPE_BINDER = 3;

	/**
	 * setProperties and createInstance store any integer here without a range check.
	 */
	private int linkType = BINDER_LINK_TYPE_BINDER;

	private boolean frameOn = true;
	/**
	 * No method here sets this field, so it stays false and the single-selection checks in
	 * parseHttpFormParameters and validateForBulkLoad always apply.
	 */
	private boolean multiSelect = false;

	protected BinderLinkItem() {

	}

	/**
	 * 初期表示関帳ID
	 * 
	 * @return
	 */
	public Long getDefaultCabinetId() {
		return defaultCabinetId;
	}

	/**
	 * 初期表示関帳IDのセッター
	 */
	public void setDefaultCabinetId(Long cabinetId) {
		this.defaultCabinetId = cabinetId;
	}

	/**
	 * 関帳リンクの形態
	 * 
	 * @return
	 */
	public int getLinkType() {
		return linkType;
	}

	/**
	 * 関帳リンクの形態
	 * 
	 * @param linkType
	 */
	public void setLinkType(int linkType) {
		this.linkType = linkType;
	}

	/**
	 * フレーム表示
	 * 
	 * @return
	 */
	public boolean isFrameOn() {
		return frameOn;
	}

	/**
	 * フレーム表示
	 * 
	 * @param frameOn
	 */
	public void setFrameOn(boolean frameOn) {
		this.frameOn = frameOn;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	/**
	 * フォームアイテムのコピーを作成します.<br>
	 * 
	 */
	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
		// The three serialized settings are copied onto the item built by createFormItem.
		BinderLinkItem item = (BinderLinkItem) super.createFormItem(form, block);
		item.setDefaultCabinetId(this.defaultCabinetId);
		item.setLinkType(this.linkType);
		item.setFrameOn(this.frameOn);
		return item;
	}

	/**
	 * FormCoFinderクラスを返します.<br>
	 * 
	 */
	protected Class getFinderWorkerClass() {
		return null;
	}

	/**
	 * タイプディスクリプタを返します.<br>
	 * 
	 */
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	/**
	 * アイテムの定義部の整形を行います。<br>
	 * 
	 */
	protected Element marshalizeItem(Document dom) throws Exception {
		// The tag names written here are the ones createInstance(SmartForm, FormBlock, Element)
		// reads, so a changed constant affects both sides.
		Element itemElement = super.createItemElement(dom);

		// 初期表示関帳ID
		Element node = dom.createElement(EML_CABINET_ID);
		XmlTools.setTextContent(node, String.valueOf(getDefaultCabinetId()));
		itemElement.appendChild(node);

		// 関帳リンクの形態
		node = dom.createElement(EML_LINK_TYPE);
		XmlTools.setTextContent(node, String.valueOf(getLinkType()));
		itemElement.appendChild(node);

		// フレーム表示
		node = dom.createElement(EML_FRAME_ON);
		XmlTools.setTextContent(node, String.valueOf(isFrameOn()));
		itemElement.appendChild(node);

		return itemElement;
	}

	/**
	 * HttpFormParametersからFormItemDataを生成します.<br>
	 * 
	 */
	public FormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) throws Exception {
		// アイテムの値を生成する
		BinderLinkData data = createNewDataObject(database);

		// HTML フォームのデータを取得して精査
		long dbid = (database != null ? database.getId() : 0L);
		// Multiple submitted values are joined with commas, so ["12", "34"] becomes "12,34"; with
		// no values StringUtils.join returns null and no links are added.
		String strValue = StringUtils.join(param.getParameterValues(getHtmlFormName(dbid)), BINDER_LIST_SEPARATOR);

		// 一時パラメータの関帳ID（単一選択時はこちらを優先）
		String strTmpValue = param.getParameter(getHtmlFormName(dbid) + "_tmp_bid");
		// In single-selection mode a non-empty _tmp_bid value replaces the joined values entirely:
		// "12,34" with _tmp_bid "56" yields only link 56.
		if (StringUtils.isNotEmpty(strTmpValue) && !multiSelect) {
			strValue = strTmpValue;
		}

		if (!isFirstTime) {
			// 初回以外に関帳が取得できるかチェック
			if (strValue != null) {
				String[] elements = strValue.split(BINDER_LIST_SEPARATOR);
				for (int idx = 0; idx < elements.length; idx++) {
					try {
						Long binderId = new Long(elements[idx]);
						// A missing binder marks the data invalid, but its ID is still added. A
						// non-numeric token is skipped with no error; a BinderException is logged
						// and that ID is not added.
						Binder binder = BRD.getBinderFactory().loadBinder(binderId);
						if (binder == null) {
							data.setValidFlag(false);
							if (data.getActionMessages().size() > 1) {
								data.errorMessageClear();
							}
							data.setValidationException(new ActionErrorException("smartcab.item.BinderLink.message.noBinder", "BRD"));
						}
						data.addBinderLink(binderId);
					} catch (NumberFormatException e) {
					} catch (BinderException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
			// Counts only links actually added, so skipped tokens do not count toward the
			// single-selection limit.
			if (!isMultiSelect() && data.getBinderLinkList().size() > 1) {
				data.setValidFlag(false);
				if (data.getActionMessages().size() > 1) {
					data.errorMessageClear();
				}
				data.setValidationException(new ActionErrorException("smartcab.item.BinderLink.message.tooManyEntries", "BRD"));
			}

			// 必須チェック
			if (isCommitTime(param)) {
				// Runs only at commit time, and fires when no link was added, including when every
				// token was skipped.
				if (getMustInputFlag() != 0 && data.getBinderLinkList().size() == 0) {
					data.checkMustInputError();
				}
			}
		}

		// On the first call nothing from the request is read into the data, so it is returned
		// empty.
		return data;
	}

	/**
	 * プロパティの更新を行います.
	 * 
	 * @param param リクエストデータ
	 * @param form フォーム
	 * @param isFirstTime true: 初回, false: 初回でない場合
	 */
	public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime) {
		// On later calls all three settings are overwritten from the request; Integer.valueOf
		// throws NumberFormatException if linkType is missing or non-numeric, while
		// Boolean.valueOf turns a missing frameOn into false.
		if (!isFirstTime) {
			// 初回の場合は更新しない
			// 初期表示関帳ID
			setDefaultCabinetId(param.getLongParameter("defaultCabinetId"));
			// 関帳リンクの形態
			setLinkType(Integer.valueOf(param.getParameter(EML_LINK_TYPE)));
			// フレーム表示
			setFrameOn(Boolean.valueOf(param.getParameter(EML_FRAME_ON)));
		}
	}

	/**
	 * ソートが可能かどうか.
	 */
	public boolean isSortable() {
		return false;
	}

	/**
	 * フォームチェックを行います.
	 * 
	 * @param messages
	 * @return
	 */
	public boolean isValid(ActionMessages messages) {
		boolean valid = true;

		// 関帳が存在しない、またはタイプ2以外の場合は、エラーとする
		if (this.defaultCabinetId > 0) {
			// Only a positive ID is checked. A missing binder or a non-TYPE_CABINET binder resets
			// the ID to 0 along with its error; a lookup failure reports noBinder but leaves the
			// ID unchanged.
			try {
				Binder binder = BRD.getBinderFactory().loadBinder(this.defaultCabinetId);
				if (binder == null) {
					setDefaultCabinetId(0L);
					valid = false;
					messages.add("binderLinkItem", new ActionMessage("smartcab.item.BinderLink.message.noBinder"));
				} else if (binder.getType() != Binder.TYPE_CABINET) {
					setDefaultCabinetId(0L);
					valid = false;
					messages.add("binderLinkItem", new ActionMessage("smartcab.item.BinderLink.message.mustInputBinder"));
				}
			} catch (BinderException e) {
				log.error(e.getMessage(), e);
				valid = false;
				messages.add("binderLinkItem", new ActionMessage("smartcab.item.BinderLink.message.noBinder"));
			}
		}

		return valid;
	}

	/**
	 * CSVにエクスポート可能か
	 */
	public boolean isCSVExportable() {
		return true;
	}

	/**
	 * 半角フォントをHTMLで表示する際に全角フォントで表示するか
	 * 
	 * @return true:全角フォントで表示
	 */
	public boolean isFullWidthHtml() {
		return true;
	}

	/**
	 * リソースは"BRD"を使う
	 */
	public String getBundle() {
		return "BRD";
	}

	/**
	 * BinderLinkItemを渡します. <br>
	 * 
	 * @return 自オブジェクト
	 */
	public static BinderLinkItem createInstance() {
		return new BinderLinkItem();
	}

	/**
	 * 指定された Element を元に AbstractFormItem サブクラスのインスタンスを生成し、 生成したインスタンスの必要な値を設定します。
	 * 
	 * @param smartForm スマートフォーム
	 * @param formBlock フォームブロック
	 * @param itemElement フォームアイテムを定義する Element
	 * @return AbstractFormItem を継承したオブジェクトインスタンス
	 */
	public static BinderLinkItem createInstance(SmartForm smartForm, FormBlock formBlock, Element itemElement) {
		BinderLinkItem item = new BinderLinkItem();
		// Common properties are applied before the null check, so a null element still yields an
		// item with default settings (cabinet 0, BINDER_LINK_TYPE_BINDER, frame on).
		item.setCommonProperties(smartForm, formBlock, itemElement);

		// elementがnullの場合はここで抜ける
		if (itemElement == null) {
			return item;
		}

		NodeList elements = itemElement.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {

			Node node = elements.item(i);

			// Only element children are read: other node types and unknown tags are ignored, and a
			// missing tag keeps the field's default.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();

				if (EML_CABINET_ID.equals(nodeName)) {
					item.setDefaultCabinetId(XmlTools.getLongObjectValue(node));
				} else if (EML_LINK_TYPE.equals(nodeName)) {
					item.setLinkType(XmlTools.getIntValue(node));
				} else if (EML_FRAME_ON.equals(nodeName)) {
					item.setFrameOn(XmlTools.getBooleanValue(node, false));
				}
			}
		}

		return item;
	}

	/**
	 * システムフォームで、FormItemを初期値で生成して取得します.
	 * 
	 * @param smartForm スマートフォーム
	 * @param formBlock フォームブロック
	 * @return フォームアイテム
	 */
	public static BinderLinkItem createInstance(SmartForm smartForm, FormBlock formBlock) {
		BinderLinkItem item = new BinderLinkItem();
		item.setForm(smartForm);
		item.setBlock(formBlock);

		return item;
	}

	/**
	 * BulkLoad 時のデータ検証.
	 * 
	 * @param value 値
	 * @return 検証エラー
	 */
	public ActionErrorException validateForBulkLoad(Object value) {
		if (value == null) {
			return null;
		}
		// A null or blank value is accepted as no entry.
		String v = StringUtils.stripToNull(value.toString());
		if (v == null) {
			return null;
		}

		// 関帳IDの値チェック
		String[] ids = StringUtils.split(v, BINDER_LIST_SEPARATOR);
		for (int i = 0; i < ids.length; i++) {
			try {
				Long.valueOf(ids[i]);
			} catch (NumberFormatException e) {
				return new ActionErrorException("smartcab.item.BinderLink.BulkLoadError.invalidBinderId", "BRD");
			}
		}
		if (!isMultiSelect() && ids.length > 1) {
			return new ActionErrorException("smartcab.item.BinderLink.BulkLoadError.tooManyEntries", "BRD");
		}
		return null;
	}

	/**
	 * 新規のデータオブジェクトを生成して値を取得します.
	 * 
	 * @return データオブジェクト
	 */
	public BinderLinkData createNewDataObject(SmartDatabase database) {
		BinderLinkData data = new BinderLinkData();
		// The signature uses the database ID, or 0 with no database, plus this item's ID and
		// definition ID.
		data.setSignature((database != null ? database.getId() : 0L), 0L, this.getId(), getDefId());
		data.clear();
		return data;
	}

	/**
	 * デフォルト関帳が取得できるかチェック
	 * 
	 * @return true:関帳が存在
	 */
	public boolean isCabinetAvailable() {
		try {
			// True only when the default cabinet exists, has TYPE_CABINET and is visible to the
			// request account; any exception, including from the visibility check, is logged and
			// gives false.
			Account viewer = SessionValidator.getRequestAccount();
			Binder binder = getBinder(defaultCabinetId);
			if (binder == null) {
				return false;
			}
			// Type:2 以外は認めない
			if (binder.getType() != Binder.TYPE_CABINET) {
				return false;
			}
			// 表示権限がなければ弾く
			if (BinderService.singleton.isVisibleBinder(binder, viewer)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			log.fatal(e.getMessage(), e);
		}
		return false;
	}

	public Binder getBinder(Long id) {
		// A null ID returns null with no lookup, and a BinderException is logged and also gives
		// null, so callers see both as a missing binder.
		if (id == null) {
			return null;
		}
		try {
			return BRD.getBinderFactory().loadBinder(id);
		} catch (BinderException e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	public JSONObject toJSONObject() {
		// Exposes the settings marshalizeItem stores, plus multiSelect.
		return super.toJSONObject().put("linkType", getLinkType()).put("frameOn", isFrameOn()).put("defaultCabinetId", getDefaultCabinetId())
				.put("multiSelect", isMultiSelect());
	}

	public FormItemData parseHttpFormParametersForInsert(HttpFormParameters param, SmartDatabase database) throws Exception {
		// HTML フォームのデータを取得して精査
		long dbid = (database != null ? database.getId() : 0L);
		// Joined with no separator only to test for any value; just the main parameter is tested,
		// so a request carrying only _tmp_bid returns null. Otherwise parsing runs with
		// isFirstTime false so every check applies.
		String strValue = StringUtils.join(param.getParameterValues(getHtmlFormName(dbid)));
		// 取得できない場合はnullを返す
		if (strValue == null || strValue.isEmpty())
			return null;
		return parseHttpFormParameters(param, database, false);
	}
}
