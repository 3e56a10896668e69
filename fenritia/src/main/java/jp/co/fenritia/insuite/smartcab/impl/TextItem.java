/*
 * Defines the Text form item: a single-line text field whose settings are a display width, an
 * optional maximum length and an optional default value. Settings come from an XML item element
 * through createInstance or from the item-editing form through setProperties. marshalizeItem
 * writes them back as XML, and setProperties must run before isValid because it fills the
 * userInputErrors list that isValid reports. Record values go through parseHttpFormParameters or
 * checkData, which apply the length limit and the must-input rule. The rest renders HTML inputs,
 * builds an SQL sorter and creates filter, linkage and finder objects for text values.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_TextDataFinder;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordText;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.HtmlInputElement;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordText;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextItem extends AbstractFormItem implements AutoCalculateItem,
		DynaChangeableTriggerItem {
	private static Log log = LogFactory.getLog(TextItem.class);

	public static final String TYPE_DESCRIPTOR = "Text";

	/**
	 * Display width of the input box; setSize keeps it within 1 to MAX_SIZE.
	 */
	private int size = 10;

	/**
	 * Text of the width as last entered or read from XML. After a rejected edit it holds the raw
	 * input while size keeps its old value.
	 */
	private String strSize = String.valueOf(size);

	/** 表示できる最大値 */
	private final int MAX_SIZE = 80;

	/** 最大値の設定 */
	public static final int MAX_LENGTH = 1000;

	/** デフォルト値 */
	private String defaultValue = null;

	/** 入力可能な最大文字数 */
	private Integer enableLength = null;

	/** 入力可能な最大文字数文字列 */
	private String strEnableLength = "";

	/** 整数以外の文字 */
    public static final String ERROR_NOT_INTEGER = "smartcab.item.Number.error.notInteger";

    /**
     * Message key that takes two arguments, the lower and upper bound of the allowed range.
     */
    public static final String ERROR_SIZE = "smartcab.item.Text.message.size";

    /** 文字列比較方法 */
    private static final String MATCH_MODE_RESOURCE = "SearchBox.TextItem.MatchMode.Label";
	/**
	 * The match-mode keys here and on the next two lines are only handed out by the static getters
	 * near the end of the class.
	 */
	private static final String EXACT_RESOURCE = "SearchBox.TextItem.MatchMode.Exact";
	private static final String SUBSTRING_RESOURCE = "SearchBox.TextItem.MatchMode.Substring";
	private static final String STARTS_RESOURCE = "SearchBox.TextItem.MatchMode.Starts";

	/** 表示桁数・最大文字数の入力エラーを保持するオブジェクト. 全角等のエラーも含む.*/
	private ActionMessages userInputErrors;


	@Override
	public Object genericValueOf(Object objValue) {
		if (objValue == null) {
			return null;
		}
		return StringUtil.wtrim(objValue.toString());
	}

	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

    public Integer getEnableLength() {
		return enableLength;
	}
	public void setEnableLength(Integer enableLength) {
		this.enableLength = enableLength;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
	    // Clamps rather than rejects: 0 or -5 becomes 1, and 120 becomes MAX_SIZE (80).
	    if(size <= 0){
	        size = 1;
	    }else{
	        if (size > MAX_SIZE) {
	            size = MAX_SIZE;
	        }
	    }
		this.size = size;
	}

	protected TextItem() {
		super();
	}

	public static TextItem createInstance(SmartForm form, FormBlock block) {
		TextItem item = new TextItem();
		item.setForm(form);
		item.setBlock(block);
		return item;
	}

	/**
	 * Reads size, enable-length (or enableLength) and default from the child elements, skipping
	 * non-element nodes; any other element name is ignored. With a null element only the common
	 * properties are set.
	 */
	public static TextItem createInstance(SmartForm form, FormBlock block,
			org.w3c.dom.Element itemElement) {
		TextItem _item = new TextItem();
		// 共通プロパティを取り込む
		_item.setCommonProperties(form, block, itemElement);
		if (itemElement == null) {
			return _item;
		}

		// size、enable-length及びdefaultを設定する
		NodeList elements = itemElement.getChildNodes();
		for (int i = 0; i < elements.getLength(); ++i) {
			Node node = elements.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String nodeName = node.getNodeName();
			if (nodeName.equals("size")) {
				try {
					// An unparsable size is logged and skipped, so the item keeps its default
					// width of 10.
					int intValue = XmlTools.getIntValue(node);
					_item.setSize(intValue);
					_item.setStrSize(String.valueOf(intValue));
				} catch (NumberFormatException e) {
					log.error(null, e);
				}
			} else if ("enable-length".equals(nodeName)
					|| "enableLength".equals(nodeName)) {
				// This parse has no catch here, so a NumberFormatException leaves this method. A
				// value of 0 or less means no limit: enableLength becomes null and its text
				// becomes empty.
				int l = XmlTools.getIntValue(node);
				_item.setEnableLength(l > 0 ? new Integer(l) : null);
				_item.setStrEnableLength(l > 0 ? String.valueOf(l) : "");
			} else if (nodeName.equals("default")) {
				try {
					_item.setDefaultValue(XmlTools.getTextContent(node));
				} catch (Exception e) {
					log.error(null, e);
				}
			}
		}
		return _item;
	}

	@Override
	protected Element marshalizeItem(Document dom) throws Exception {
		// Writes the same element names that createInstance reads, so an item survives a round
		// trip. size is always written; enable-length only when set, and default only when
		// non-empty.
		Element itemElement = super.createItemElement(dom);

		// size 要素
		Element sizeElement = dom.createElement("size");
		XmlTools.setTextContent(sizeElement, String.valueOf(getSize()));
		itemElement.appendChild(sizeElement);

		// enable-length 要素
		if (enableLength != null) {
			Element enableLengthElement = dom.createElement("enable-length");
			XmlTools.setTextContent(enableLengthElement, enableLength
					.toString());
			itemElement.appendChild(enableLengthElement);
		}

		// default 要素
		if (getDefaultValue() != null && getDefaultValue().length() > 0) {
			Element defaultElement = dom.createElement("default");
			XmlTools.setTextContent(defaultElement, getDefaultValue());
			itemElement.appendChild(defaultElement);
		}
		return itemElement;
	}

	@Override
	public void setProperties(HttpFormParameters params, SmartForm form,
			boolean isFirstTime) {

		// On the first display the form holds no posted values, so nothing is read or validated.
		// Each later call starts a new error list, so errors from an earlier submit do not carry
		// over.
		if(!isFirstTime){
			userInputErrors = new ActionMessages();
			String strDefaultValue = StringUtil.wtrim(params.getParameter("defaultValue"));
			setDefaultValue(strDefaultValue);

			// 入力された表示桁数のバリデーションを行う
			strSize = StringUtil.wtrim(params.getParameter("size"));
			if(strSize!=null){
				// The text is passed through KanaConverter.hankakuConvert before it is checked and
				// parsed.
				strSize = KanaConverter.hankakuConvert(strSize);
			}
			if(strSize!=null&&strSize.length()>0){
				try{
					// getIntParam is called only for its range check of 1 to MAX_SIZE. Its return
					// value is discarded, and the width is parsed from the converted strSize
					// instead.
					this.getIntParam(params, "size", 1, MAX_SIZE);
					setSize(Integer.parseInt(strSize));
				}catch(NumberValidationException nve){
					setNumberValidationMessage(nve, "size", MAX_SIZE);
				}catch(NumberFormatException nve){
					setNumberValidationMessage(new NumberValidationException(NumberValidationException.Reason.NOT_INTEGER_NUMBER), "size", MAX_SIZE);
				}
			}else{
				// A blank width counts as a not-an-integer error. A blank maximum length, by
				// contrast, clears the limit.
				setNumberValidationMessage(new NumberValidationException(NumberValidationException.Reason.NOT_INTEGER_NUMBER), "size", MAX_SIZE);
			}

			// 入力された EnableLength のバリデーションを行う
			strEnableLength = params.getParameter("enableLength");
			strEnableLength = StringUtil.wtrim(strEnableLength);
			if(strEnableLength!=null){
				strEnableLength = KanaConverter.hankakuConvert(strEnableLength);
			}
			if(strEnableLength!=null && strEnableLength.length() > 0){
				try{
					// Same pattern as the width, but the range is 1 to MAX_LENGTH (1000).
					this.getIntParam(params, "enableLength", 1, MAX_LENGTH);
					this.setEnableLength(Integer.parseInt(strEnableLength));
				}catch(NumberValidationException nve){
					setNumberValidationMessage(nve, "enableLength", MAX_LENGTH);
				}catch(NumberFormatException nve){
					setNumberValidationMessage(new NumberValidationException(NumberValidationException.Reason.NOT_INTEGER_NUMBER), "enableLength", MAX_LENGTH);
				}
			}else{
				this.setStrEnableLength("");
				setEnableLength(null);
			}
			//自動計算プロパティを設定する
			super.setAutoCalculateProperties(params,form);
		}

	}


	@Override
	public boolean isValid(ActionMessages messages) {

		boolean retValid = true;

		//自動計算利用時の通常validationとは異なるvalidationを行う
		if(isUseAutoCalculate()){
			// フィルタ条件に計算式指定可能なアイテムが一つも無い場合はエラーとする
			List<Map<String,String>> availableFilterExpressionMapList = getAvailableSortedFilterExpressionMapList();
			if(availableFilterExpressionMapList==null || availableFilterExpressionMapList.isEmpty()){
				messages.add("noFilterExpressionError", new HibikiActionMessage("smartcab.item.DynaChangeableLabel.message.noExpression", "CAB"));
				retValid = false;
			}

			if(!parseExceptionMap.isEmpty()){
				retValid = false;
			}
		}

		//ユーザ入力値にエラーがある場合は、それ以上のvalidationは行わない
		if(userInputErrors!=null && !userInputErrors.isEmpty()){
			retValid = false;
			messages.add(userInputErrors);
			return retValid;
		}

		// デフォルト値入力有の場合は、その桁数が EnableLength を超えている場合はエラー
		if((getDefaultValue()!=null && getDefaultValue().length()>0) && enableLength!=null){
			Integer defValue = new Integer(getDefaultValue().length());
			// For example, a default of "abcdef" (6 characters) with enableLength 5 gives
			// compareTo < 0, so an overLength error is added under defaultValue.
			if (enableLength.compareTo(defValue)<0){
				retValid = false;
				messages.add("defaultValue", new ActionMessage("smartcab.item.Text.message.overLength"));
			}
		}
		return retValid;
	}

	@Override
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	@Override
	public FormItemData parseHttpFormParameters(HttpFormParameters param,
			SmartDatabase database, boolean isFirstTime) {

		long dbid = (database != null) ? database.getId() : 0;
		String strValue = param.getParameter(this.getHtmlFormName(dbid));

		TextData txtData = (TextData) createNewDataObject(database);

		if (isFirstTime) {
			strValue = null;
			txtData.errorMessageClear();
		} else {
			if (strValue == null) {
				return null;
			}
			txtData.clear();
		}

		if (strValue != null) {
			strValue = StringUtil.wtrim(strValue);
			// The length is measured after trimming: "  abcdef " becomes "abcdef", 6 characters,
			// which fails with enableLength 5. The too-long value is still stored, with the valid
			// flag set to false.
			if (enableLength != null && strValue.length() > enableLength) {
				// 桁オーバー
				txtData.setValidFlag(false);
				txtData.setValidationException(new ActionErrorException(
						"smartcab.item.Text.message.overLength","CAB"));
			}
			txtData.setValue(strValue);
		}
		// The must-input rule applies only when isCommitTime reports a commit, so an empty
		// required field can pass through intermediate posts.
		if (this.isCommitTime(param)){
			if (this.getMustInputFlag() != 0) {
				if ((strValue == null || strValue.length() == 0)){
					txtData.checkMustInputError();
				}
			}
		}
		return txtData;
	}

	@Override
	public FormItemData createNewDataObject(SmartDatabase database) {
	    TextData data = new TextData();
	    data.setSignature(database != null ? database.getId() : 0, 0, getId(), getDefId());
        data.setValue(getDefaultValue());
	    return data;
	}

	/**
	 * Renders a hidden input with the value XML-escaped; with null data the value attribute is
	 * empty.
	 */
	public String getHtmlForHidden(long cabinetId, TextData data) {
		StringBuilder b = new StringBuilder();
		if(data == null){
			b.append("<input type='hidden' name='");
			b.append(this.getHtmlFormName(cabinetId));
			b.append("' value=\"");
			b.append("\" />");
		} else {
			b.append("<input type='hidden' name='");
			b.append(this.getHtmlFormName(cabinetId));
			b.append("' value=\"");
			b.append(StringFormatter.escapeXml(data.getValue()));
			b.append("\" />");
		}
		return b.toString();
	}

	public HtmlInputElement getHtmlInputElement(long cabinetId, TextData data) {
	    HtmlInputElement result = new HtmlInputElement();
		result.setType("text");
		// Only halign 1 (center) and 2 (right) add a style; any other value leaves the browser
		// default alignment.
		if(this.getHAlignMode()){
			// HAlignModeがtrueの場合は水平方向の整列を有効にする
			switch (this.getHalign()){
			case 1:
				result.setStyle("text-align:center;");
				break;
			case 2:
				result.setStyle("text-align:right;");
				break;
			}
		}
		result.setName(this.getHtmlFormName(cabinetId));

		if(data != null){
			result.setValue(data.getValue());
		}

		result.setSize(this.getSize());

		// maxlength is emitted only when a limit is set, matching the server-side check in
		// parseHttpFormParameters.
		if(enableLength != null){
			result.setMaxLength(enableLength);
		}

		return result;
	}

	public HtmlInputElement getHtmlDisabledInputElement(){
	    // Uses cabinet id 0 and no data, then shows the default value in a disabled box.
	    HtmlInputElement result = getHtmlInputElement(0, null);
	    result.setDisabled(true);
	    result.setValue(this.getDefaultValue());
		return result;
	}

	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	protected Class<TextDataFinder> getFinderWorkerClass(){
		return TextDataFinder.class;
	}

	@Override
	public DataRecordSorter createSorter(SmartCabinet cabinet, boolean order,DelFlag delFlag) {
		StringBuilder sqlbuf = new StringBuilder();
		List<Object> binds = new ArrayList<Object>();

		sqlbuf.append("SELECT DB_ID,RECORD_ID,PARAM1 AS SORT_VAL FROM ");
		sqlbuf.append(AbstractFormItemDataDAO.getTableName(cabinet, getDefId()));
		sqlbuf.append(" WHERE VER=0 AND DEL_FLAG=");
		sqlbuf.append(delFlag==DelFlag.DELETED?1:0);
		// When getDefId() is 0, the rows are narrowed to this item through a bound ITEM_ID
		// parameter; otherwise no item filter is added.
		if(getDefId() == 0){
			sqlbuf.append(" AND ITEM_ID = ? ");
			binds.add(getId());
		}
		sqlbuf.append(" AND PARAM3 > 0 ");

		SqlDataRecordSorter sorter = new SqlDataRecordSorter(
				order, sqlbuf.toString(), binds.toArray());
		sorter.setItemId(getId());
		return sorter;
	}

	@Override
	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block,
			int newItemId) {
		// ブロックに新しい項目を作成する
		FormItem _item = super.createFormItem(form, block);
		TextItem item = (TextItem) _item;

		// クローン処理
		item.setDefaultValue(this.getDefaultValue());
		item.setEnableLength(this.getEnableLength());
		item.setSize(this.getSize());
		return item;
	}

	@Override
	public Object renderSearchBox(TableView tableView,
			HttpServletRequest request, DataFilterRecord defaultRec) throws Exception {
		return renderTextSearchBox(tableView, request, defaultRec);
	}
	@Override
	public Object renderClearJS(TableView tableView,
			HttpServletRequest request, DataFilterRecord defaultRec) throws Exception {
		return renderTextClearJS(tableView, request, defaultRec);
	}

	@Override
	public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
		return new DataFilterRecordText(cabinet);
	}

	@Override
	public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
		return new LinkageRecordText(cabinet);
	}

	/**
	 * Turns a validation failure into a message under errorLocation in userInputErrors, so
	 * setProperties must have created that list first. Both TOO_SMALL and TOO_LARGE use ERROR_SIZE
	 * with the range 1 to MAX_VALUE: a width of 0 reports 1 and 80.
	 */
	private void setNumberValidationMessage(NumberValidationException nve, String errorLocation, int MAX_VALUE){
		//数値ではない値
		if (NumberValidationException.Reason.NOT_A_NUMBER == nve.getReason()) {
			userInputErrors.add(errorLocation, new ActionMessage(ERROR_NOT_INTEGER));
		}
		//バリデーションエラー：値が1未満
		if (NumberValidationException.Reason.TOO_SMALL == nve.getReason()) {
		    userInputErrors.add(errorLocation, new ActionMessage(ERROR_SIZE, String.valueOf(1), new Integer(MAX_VALUE).toString()));
		}
		//バリデーションエラー：値が最大値を超えている
		if (NumberValidationException.Reason.TOO_LARGE == nve.getReason()) {
		    userInputErrors.add(errorLocation, new ActionMessage(ERROR_SIZE, String.valueOf(1), new Integer(MAX_VALUE).toString()));
		}
		//バリデーションエラー：整数ではない値
		if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == nve.getReason() ) {
		    userInputErrors.add(errorLocation, new ActionMessage(ERROR_NOT_INTEGER));
		}
	}

	public String getStrEnableLength() {
		return strEnableLength;
	}
	public void setStrEnableLength(String strEnableLength) {
		this.strEnableLength = strEnableLength;
	}

	public String getStrSize() {
		return strSize;
	}
	public void setStrSize(String strSize) {
		this.strSize = strSize;
	}

	@Override
	public boolean isCSVExportable() {
		return _isCSVExportable();
	}

	@Override
	public JSONObject toJSONObject() {
		return super.toJSONObject()
				.put("size", this.getSize())
				.put("defaultValue", this.getDefaultValue())
				.put("enableLength", this.getEnableLength());
	}

	@Override
	public FormItemFinderCondition createFormItemFinder() {
		return new DLC_TextDataFinder();
	}

	/******************************
	 * 表示用 getter
	 ******************************/
	public static String getmatchMode() {
		return TextItem.MATCH_MODE_RESOURCE;
	}

	public static String getExact() {
		return TextItem.EXACT_RESOURCE;
	}
	public static String getSubstring() {
		return TextItem.SUBSTRING_RESOURCE;
	}
	public static String getStarts() {
		return TextItem.STARTS_RESOURCE;
	}

	@Override
	public AbstractFormItemData createEmptyData(SmartDatabase database) {
	    TextData data = new TextData();
	    data.setSignature(database != null ? database.getId() : 0, 0, getId(), getDefId());
	    return data;
	}

	@Override
	public void checkData(AbstractFormItemData data) {
	    TextData txtData = (TextData)data;
	    String strValue = txtData.getValue();

	    if (strValue != null) {
	        strValue = StringUtil.wtrim(strValue);
	        if (enableLength != null && strValue.length() > enableLength) {
	            // 桁オーバー
	            txtData.setValidFlag(false);
	            txtData.setValidationException(new ActionErrorException("smartcab.item.Text.message.overLength","CAB"));
	        }
	    }

	    if (getMustInputFlag() != 0){
	        if (strValue == null || strValue.length() == 0){
	            // 必須入力エラー
	            txtData.checkMustInputError();
	        }
	    }
	}

}
