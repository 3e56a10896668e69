/*
 * Defines the template settings of a document-link form item: where users may pick links from
 * (selectType with binderId and viewId), how many links they may pick (maxSelect) and how the
 * links are shown (displayMode). Settings are read from XML in createInstance or from the admin
 * form in setProperties, are checked by isValid, and are written back by marshalizeItem. Record
 * values posted for the item are parsed into DocLinkData by parseHttpFormParameters.
 * DocLinkFinder, DataFilterRecordDocLink and LinkageRecordDocLink are plugged in as this item's
 * search, filter and linkage workers.
 */
package jp.co.fenritia.insuite.brd.cab;

import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordDocLink;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordDocLink;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <b>ファイル名:</b>
 * DocLinkItem.java
 * <br />
 * <b>説明:</b>
 * 書庫アイテム「文書リンク」の定義項目。
 *
 */
public class DocLinkItem extends AbstractFormItem {

	/**
	 * ロガー
	 */
	private static final Log log = LogFactory.getLog(DocLinkItem.class);

	/**
	 * このクラスの文字列表現
	 */
	public static final String TYPE_DESCRIPTOR = "DocLink";

	/**
	 * XMLエレメントの定義
	 */
	private static final String
		ELM_SELECT_TYPE = "select-type",
		ELM_BINDER_ID = "binder-id",
		ELM_VIEW_ID = "view-id",
		ELM_MAX_SELECT = "max-select",
		ELM_DISPLAY_MODE = "display-mode";

	/**
	 * 特定バインダの特定ビューから選択（バインダIDとビューIDが必須）
	 */
	public static final int SELECT_FROM_VIEW = 3;

	/**
	 * 特定バインダから選択（バインダIDが必須）
	 */
	public static final int SELECT_FROM_BINDER = 2;

	/**
	 * バインダの選択範囲を全てのバインダに設定
	 */
	public static final int SELECT_FROM_ALL = 1;

	/**
	 * バインダの選択範囲。
	 * SELECT_FROM_ALL, SELECT_FROM_BINDER, SELECT_FROM_VIEW
	 */
	private Integer selectType = new Integer(SELECT_FROM_BINDER);

	/**
	 * このフィールドが特定バインダを指定する場合に設定されるバインダ文
	 */
	private Long binderId = null;
	
	/**
	 * viewId
	 */
	private Integer viewId = null;
	
	/**
	 * 選択可能リンク数の上限値
	 */
	private final Integer MAX_SELECT_LIMIT = 10;
	
	/**
	 * ゼロ値
	 */
	private static Integer INT_ZERO = new Integer(0);
	
	/**
	 * 選択可能リンク数
	 */
	private Integer maxSelect = null;
	
	/**
	 * 選択可能リンク数（入力文字列）
	 */
	private String strMaxSelect = null;
	
	/**
	 * 表示モード
	 */
	private String displayMode = null;
	
	/**
	 * detail
	 */
	public static final String DETAIL = "detail";
	

	/**
	 * DocLinkのインスタンスを作成
	 */
	public static DocLinkItem createInstance() {
		return new DocLinkItem();
	}

	public static DocLinkItem createInstance(SmartForm form, FormBlock block, Element itemElement) {

		DocLinkItem item = new DocLinkItem();
		// Common properties are set before the null check, so an item built without an element
		// still gets them; child elements with unknown names are ignored.
		item.setCommonProperties(form, block, itemElement);

		if (itemElement == null) {
			return item;
		}

		// 子要素のリストを取得し、１つ１つ調べつつプロパティを設定していく
		NodeList elements = itemElement.getChildNodes();
		for (int i = 0; i < elements.getLength(); ++i) {
			Node node = elements.item(i);
			if (Node.ELEMENT_NODE == node.getNodeType()) {
				String nodeName = node.getNodeName();
				if (ELM_SELECT_TYPE.equals(nodeName)) {
					item.setSelectType(new Integer(XmlTools.getIntValue(node)));
				}
				else if (ELM_BINDER_ID.equals(nodeName)) {
					item.setBinderId(new Long(XmlTools.getLongValue(node)));
				}
				else if (ELM_VIEW_ID.equals(nodeName)) {
					item.setViewId(new Integer(XmlTools.getIntValue(node)));
				}
				else if (ELM_MAX_SELECT.equals(nodeName)) {
					item.setMaxSelect(new Integer(XmlTools.getIntValue(node)));
				}
				else if (ELM_DISPLAY_MODE.equals(nodeName)) {
					item.setDisplayMode(new String(XmlTools.getTextContent(node)));
				}
			}
		}

		return item;
	}

	/**
	 * デフォルトのコンストラクタ
	 */
	private DocLinkItem() {
		// The constructor is private; instances come only from the createInstance factories.
		localizedTitleKey = "smartcab.item.DocLink";
	}

	public String getBundle() {
		return "BRD";
	}

	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
		// Five settings are copied; the raw strMaxSelect text is not.
		DocLinkItem item = (DocLinkItem) super.createFormItem(form, block);
		item.selectType = this.selectType;
		item.binderId = this.binderId;
		item.viewId = this.viewId;
		item.maxSelect = this.maxSelect;
		item.displayMode = this.displayMode;

		return item;
	}

	/**
	 * 自分のデータクラス DocLinkData を、signatureを設定済みで生成して返す。
	 */

	public FormItemData createNewDataObject(SmartDatabase database) {
		DocLinkData data = new DocLinkData();
		// The signature uses the database ID, or 0 when there is none, then record 0, this item's
		// ID and its definition ID.
		data.setSignature((database != null ? database.getId() : 0), 0, this.getId(), this.getDefId());
		data.clear();
		return data;
	}

	protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
		return DocLinkFinder.class;
	}

	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	protected Element marshalizeItem(Document dom) throws Exception {
		Element itemElement = super.createItemElement(dom);

		// selectType
		Element selectTypeElement = dom.createElement(ELM_SELECT_TYPE);
		// selectType is always written, while the other elements are written only when non-null,
		// so a later createInstance leaves the missing ones at their defaults.
		XmlTools.setTextContent(selectTypeElement, String.valueOf(selectType));
		itemElement.appendChild(selectTypeElement);

		// binderId
		if (binderId != null) {
			Element binderIdElement = dom.createElement(ELM_BINDER_ID);
			XmlTools.setTextContent(binderIdElement, binderId.toString());
			itemElement.appendChild(binderIdElement);
		}
		
		// viewId
		if (viewId != null) {
			Element viewIdElement = dom.createElement(ELM_VIEW_ID);
			XmlTools.setTextContent(viewIdElement, viewId.toString());
			itemElement.appendChild(viewIdElement);
		}
		
		//maxSelect
		if (maxSelect != null) {
			Element maxSelectElement = dom.createElement(ELM_MAX_SELECT);
			XmlTools.setTextContent(maxSelectElement, maxSelect.toString());
			itemElement.appendChild(maxSelectElement);
		}
		
		//displayMode
		if (displayMode != null) {
			Element displayModeElement = dom.createElement(ELM_DISPLAY_MODE);
			XmlTools.setTextContent(displayModeElement, displayMode.toString());
			itemElement.appendChild(displayModeElement);
		}
		
		return itemElement;
	}

	/**
	 * フォーム入力のパラメータを、フォーム項目の値型データクラスに格納して返す。
	 */
	public FormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) throws Exception {

		// The posted value uses the DocLinkData.getValue format, e.g. "5,12,7,0" gives the links
		// (5,12) and (7,0). A pair with a non-numeric part is skipped, and a trailing odd token is
		// ignored.
		DocLinkData data = (DocLinkData) createNewDataObject();

		//パラメータ取り出し
		String strValue = param.getParameter(database, this);

		//初回以外でパラメータがなければ null を返す
		if ( !isFirstTime && strValue == null ) {
			// A null here tells the caller that no value was posted for this item.
			return null;
		}

		if ( strValue != null ) {

			//カンマ区切りで分析する
			String[] elements = strValue.split(",");
			int idx = 0;
			while ( idx < elements.length && idx + 1 < elements.length ) {
				String strBinderId = elements[idx++];
				String strRecordId = elements[idx++];
				try {
					Long binderId = new Long( strBinderId );
					Long recordId = new Long( strRecordId );
					data.getDocLinkList().add(new DocLinkData.DocLink(binderId, recordId));
					continue;
				} catch ( NumberFormatException e ) {
					; //エラーは黙殺
				}
			}
		}

		//必須チェック
		if ( isCommitTime(param) && getMustInputFlag() != 0 ) {
			// This also fires when every posted pair was invalid, because only the parsed links
			// are counted.
			if ( data.getDocLinkList().size() == 0 ) {
				data.checkMustInputError();
			}
		}

		return data;
	}

	/**
	 * フォーム入力のパラメータを読みこんでプロパティを設定する。
	 */
	public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime) {

		// 初回以外で数値を設定
		if ( !isFirstTime ) {

			Integer v = param.getIntParameter("selectType");
			// A missing selectType falls back to SELECT_FROM_BINDER; binderId, viewId and
			// displayMode are overwritten even when their parameters are absent.
			this.selectType = v == null ? SELECT_FROM_BINDER : v;

			this.binderId = param.getLongParameter("targetBinderId");
			
			this.viewId = param.getIntParameter("targetViewId");
			
			this.displayMode = param.getParameter("displayMode");
			
			// The raw text is kept so isValid can tell non-numeric input from no input. When the
			// parameter is absent, maxSelect keeps its earlier value.
			this.strMaxSelect = param.getParameter("maxSelect");
			if(strMaxSelect != null){
				try{
					this.maxSelect = new Integer(strMaxSelect);
				} catch (NumberFormatException e){
					maxSelect = null;
				}
			}
			
			
		}

	}

	/**
	 * この項目はデータとして比較の対象となり得るか。
	 */
	public boolean isSortable() {
		return false;
	}

	/**
	 * この項目は検索の対象となり得るか。
	 */
	public boolean isSearchable() {
		return false;
	}

	/**
	 * このクラスが保持するプロパティを見て、テンプレートとして不正でないかを判定する。
	 */
	public boolean isValid(ActionMessages messages) {
		// 選択タイプをチェック
		if (selectType == null){
			// The checks run in order and stop at the first failure, adding at most one message.
			messages.add("selectType", new ActionMessage("smartcab.item.DocLink.error.invalidSelectType"));
			return false;
		}

		//maxSelectの値をチェック
		//数値じゃない

		if(maxSelect == null && strMaxSelect != null && strMaxSelect.length() > 0){
			// A non-empty text that failed to parse leaves maxSelect null, which is how
			// non-numeric input is detected here.
			messages.add("maxSelect", new ActionMessage("Error.message.invalidNumberFormat"));
			return false;
		}

		// maxSelectの値が許可される値を超えていないかをチェック
		if(maxSelect != null && maxSelect.intValue() > MAX_SELECT_LIMIT){
			messages.add("maxSelect", new ActionMessage("smartcab.item.DocLink.error.maxSelectTooLarge", this.MAX_SELECT_LIMIT));
			return false;
		}
		//0以下の数字を指定されていないかをチェック
		if(maxSelect != null && maxSelect.intValue() <= INT_ZERO){
			messages.add("maxSelect", new ActionMessage("smartcab.item.DocLink.error.maxSelectTooSmall"));
			return false;
		}

		if (selectType == SELECT_FROM_BINDER || selectType == SELECT_FROM_VIEW) {
			// A missing or non-positive binder or view ID fails without adding any message.
			if (binderId == null || binderId <= 0) {
				// あってなきゃいけない
				return false;
			}
			
			if (selectType == SELECT_FROM_VIEW) {
				if (viewId == null || viewId <= 0) {
					// あってなきゃいけない
					return false;
				}
			}
		}

		// 大丈夫だな
		return true;
	}

	/**
	 * 指定されたバインダーIDを返す。
	 */
	public Long getBinderId() {
		// An unset ID is returned as 0, so callers cannot tell unset from 0.
		return (binderId != null ? binderId : 0);
	}

	/**
	 * バインダーIDを設定する。
	 */
	public void setBinderId(Long binderId) {
		this.binderId = binderId;
	}
	
	/**
	 * 選択タイプ
	 */
	public Integer getSelectType() {
		return selectType;
	}

	public void setSelectType(Integer selectType) {
		this.selectType = selectType;
	}

	public boolean isBinderSelectable() {
		// Only SELECT_FROM_ALL lets the user choose the binder; views are choosable under ALL or
		// BINDER, and under VIEW both the binder and the view are fixed.
		if( selectType != null && selectType.equals(SELECT_FROM_ALL)){
			return true;
		}
		return false;
	}

	public boolean isViewSelectable() {
		if( selectType != null && (selectType.equals(SELECT_FROM_ALL) || selectType.equals(SELECT_FROM_BINDER))){
			return true;
		}
		return false;
	}

	/**
	 * viewId
	 */
	public Integer getViewId() {
		// When unset, these getters return defaults: view 0, maxSelect 0 and display mode
		// "detail".
		return viewId != null ? viewId : new Integer(0);
	}
	
	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

	/**
	 * 選択可能数
	 */
	public Integer getMaxSelect() {
		return this.maxSelect != null ? this.maxSelect : INT_ZERO;
	}

	public void setMaxSelect(Integer maxSelect) {
		this.maxSelect = maxSelect;
	}

	public String getStrMaxSelect() {
		// The parsed number is preferred, so the raw text comes back only when parsing failed or
		// no number is set.
		return this.maxSelect != null ? this.maxSelect.toString() : strMaxSelect;
	}

	public String getDisplayMode() {
		return this.displayMode != null ? this.displayMode : DETAIL;
	}
	
	public void setDisplayMode(String displayMode) {
		this.displayMode = displayMode;
	}
	
	/**
	 * 指定したバインダーが現在参照されるかどうかを返す。
	 */
	public boolean isBinderAvailable() {
		try {
			// Any exception, including one from the account lookup, is logged and treated as the
			// binder being unavailable.
			Account viewer = SessionValidator.getRequestAccount();
			Binder binder = getBinder();
			if (binder == null) {
				return false;
			}
			if (BinderService.singleton.isVisibleBinder(binder, viewer)) {
				return true;
			}
			else {
				return false;
			}
		}
		catch(Exception e) {
			log.fatal(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 指定されたバインダーIDのバインダーを取得する。
	 * エラーの場合やバインダーIDが未設定の場合は null を返す。
	 */
	public Binder getBinder() {
		// Unlike DocLink.getBinder, this reloads the binder on every call; it returns null when no
		// ID is set or when loading throws.
		if (binderId == null) {
			return null;
		}

		try {
			return BRD.getBinderFactory().loadBinder(binderId);
		}
		catch (BinderException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * この要素は複数行でもHTMLのwidthをtable全体と同じ幅にするか
	 */
	public boolean isFullWidthHtml() {
		return true;
	}

	@Override
	public boolean isCSVExportable() {
		return this._isCSVExportable();
	}

	@Override
	public JSONObject toJSONObject() {
		// The defaulting getters are used, so the JSON holds 0 or "detail" instead of null for
		// unset settings.
		return super.toJSONObject()
			.put("displayMode", this.getDisplayMode())
			.put("binderId", this.getBinderId())
			.put("maxSelect", this.getMaxSelect())
			.put("binderSelectable", this.isBinderSelectable())
			.put("viewSelectable", this.isViewSelectable())
			.put("viewId", this.getViewId());
		}

	@Override
	public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
		return new DataFilterRecordDocLink(cabinet);
	}
	@Override
	public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
		return new LinkageRecordDocLink(cabinet);
	}
	@Override
	public FormItemData parseHttpFormParametersForInsert(HttpFormParameters param, SmartDatabase database) throws Exception {
		String strValue = param.getParameter(database, this);
		// Null or empty input returns null before parsing; otherwise parsing runs with isFirstTime
		// false, so the required check still applies at commit.
		if(strValue == null || strValue.isEmpty()) return null;
		return this.parseHttpFormParameters(param, database, false);
	}

}
