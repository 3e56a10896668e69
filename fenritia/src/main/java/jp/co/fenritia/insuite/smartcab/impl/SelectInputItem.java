/*
 * Defines a form item that offers a list of options and stores the entered or chosen value as
 * TextData. `createInstance` builds the item from an XML element, and `marshalizeItem` writes the
 * same elements back out. The option list and `nextId` come from ChoiceItem. `setProperties`
 * updates options, size and the edit-length limit from HTTP parameters, putting problems into
 * `validationMap`. `parseHttpFormParameters` and `checkData` turn stored or submitted text into
 * TextData and apply the length and mandatory checks. `isValid` checks the option names against
 * the same limit.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_TextDataFinder;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordSelectInput;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordSelectInput;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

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

/**
 * 選択入力 を受け持つクラス.
 */
public class SelectInputItem extends ChoiceItem {
    /**
     * Logger used by `createInstance` to record unparsable XML values without aborting the load.
     */
    private static Log log = LogFactory.getLog(SelectInputItem.class);

    /** タイプ記述子定数. */
    public static final String TYPE_DESCRIPTOR = "SelectInput";

    /** default size. */
    private final int DEFAULT_SIZE = 10;
    /** size. */
    private int size = 10;

    /** サイズの文字列表現. */
    private String strSize = String.valueOf(size);


    /** 編集文字数. */
    private Integer enableLength = null;

    /**
     * Text form of `enableLength`; `setProperties` keeps the normalized request text here even
     * when parsing fails, and sets it to "" when the parameter is blank.
     */
    private String strEnableLength = null;

    /** 最大編集文字数. */
    private final int MAX_ENABLELENGTH = 1000;

    /**
     * 編集文字数を取得します。
     * @return 編集文字数
     */
    public Integer getEnableLength() {
        // Null means no limit is configured: `marshalizeItem` omits the element and the length
        // checks in `parseHttpFormParameters` and `isValid` are skipped.
        return enableLength;
    }

    /**
     * 編集文字数を設定します。
     * @param enableLength 編集文字数
     */
    public void setEnableLength(Integer enableLength) {
        this.enableLength = enableLength;
    }

    /**
     * サイズを取得します。
     * @return サイズ
     */
    public int getSize() {
        return size;
    }

    /**
     * 表示テキストボックスのサイズをpx指定で返す.
     * @return サイズ
     */
    public int getPixelSize() {
        // Width is 8 pixels per size unit, so the initial size of 10 gives 80.
        return 8 * getSize();
    }

    /**
     * サイズを設定します。
     * @param size サイズ
     */
    public void setSize(int size) {
        // Any value outside 1..80 adds a "size" message carrying the bounds 1 and 80, for example
        // both 0 and 81.
        if (size <= 0) {
            validationMap.put("size",new ActionMessage("smartcab.item.Number.error.sizeOutOfRange", Integer.valueOf(1), Integer.valueOf(80)));
        } else if (size > 80) {
            validationMap.put("size",new ActionMessage("smartcab.item.Number.error.sizeOutOfRange", Integer.valueOf(1), Integer.valueOf(80)));
        }
        // The value is stored even when out of range, so the message in `validationMap` is what
        // reports the problem.
        this.size = size;
    }

    /**
     * コンストラクタ.
     */
    protected SelectInputItem() {
    }

    /**
     * インスタンス作成メソッド.
     * @return 生成した SelectInputItem
     */
    public static SelectInputItem createInstance() {
        return new SelectInputItem();
    }

    /**
     * インスタンス作成メソッド.
     * @param form スマートフォーム
     * @param block スマートフォームブロック
     * @param itemElement XMLItemElement
     * @return 生成した SelectInputItem
     */ 
    public static SelectInputItem createInstance(SmartForm form, FormBlock block,Element itemElement) {
        SelectInputItem _item = new SelectInputItem();
        // Common properties are applied before the null check, so a null element still yields an
        // item with size 10, no length limit and no options.
        _item.setCommonProperties(form, block, itemElement);

        if (itemElement == null) {
            return _item;
        }
        // Only element children are examined, and unrecognized element names are ignored.
        NodeList elements = itemElement.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                if (nodeName.equals("next-id")) {
                    try {
                        // An unparsable next-id is logged and the previous value is kept.
                        _item.setNextId(XmlTools.getIntValue(node));
                    } catch (NumberFormatException e) {
                        log.error(null, e);
                    }
                } else if (nodeName.equals("option")) {
                    String strId = ((Element)node).getAttribute("id");
                    String strName = ((Element)node).getAttribute("name");
                    String strDefault = ((Element)node).getAttribute("default");
                    String strOrder = ((Element)node).getAttribute("order");
                    // The DOM returns "" for a missing attribute, so a missing disabled flag
                    // parses as false.
                    boolean disabled =  Boolean.parseBoolean(((Element)node).getAttribute("disabled"));
                    boolean isDefault = false;
                    // Only the exact text "true" marks an option as default.
                    if (strDefault.equals("true")) {
                        isDefault = true;
                    }
                    // Order stays -1 when the attribute is missing or invalid; only a non-empty
                    // invalid value is logged.
                    int order = -1;
                    try {
                        order = Integer.parseInt(strOrder);
                    } catch (NumberFormatException e) {
                        if (strOrder.length() > 0) {
                            log.error(null, e);
                        }
                    }
                    try {
                        // An option whose id is not an integer is logged and skipped; otherwise it
                        // goes to `replaceOption` keyed by that id.
                        _item.replaceOption(Integer.parseInt(strId), strName, isDefault, order,disabled);
                    } catch (Exception e) {
                        log.error(null, e);
                    }
                } else if (nodeName.equals("size")) {
                    try {
                        int intValue = XmlTools.getIntValue(node);
                        // `setSize` may record the range message, and `strSize` is kept in step
                        // with the parsed number.
                        _item.setSize(intValue);
                        _item.setStrSize(String.valueOf(intValue));
                    } catch (NumberFormatException e) {
                        log.error(null, e);
                    }
                } else if ("enable-length".equals(nodeName)
                        || nodeName.equals("enableLength")) {
                    try {
                        // Any failure, including a missing or non-numeric value, is caught and
                        // logged, and the limit stays unset.
                        int intValue = Integer.parseInt(XmlTools.getTextContent(node));
                        _item.setEnableLength(intValue);
                        _item.setStrEnableLength(String.valueOf(intValue));
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                } 
            }
        }

        return _item;
    }

    /** {@inheritDoc} */
    @Override
    public AbstractFormItemData createNewDataObject(SmartDatabase database) {
        TextData data;

        data = new TextData();
        // The database id is 0 when no database is given.
        data.setSignature((database != null ? database.getId()  : 0), 0, this.getId(), this.getDefId());

        // The default value is the name of the first enabled option flagged as default; when there
        // is none, the value is left unset.
        String value =  getDefaultString();
        if (value != null) {
            data.setValue(getDefaultString());
        }
        return data;
    }

    @Override
    public String getTypeDescriptor() {
        return TYPE_DESCRIPTOR;
    }

    @Override
    protected Element marshalizeItem(Document dom) {
        // The base element comes from the superclass; next-id, the options, size and an optional
        // enable-length are appended here in that order.
        Element itemElement = super.createItemElement(dom);

        Element nextIdElement = dom.createElement("next-id");
        XmlTools.setTextContent(nextIdElement, String.valueOf(getNextId()));
        itemElement.appendChild(nextIdElement);

        for (Choice cItem : getOptionMapList()) {
            // Options with a null name are not written, so they are absent after reloading.
            if (cItem.getName() != null) {
                Element optionElement = dom.createElement("option");
                optionElement
                        .setAttribute("id", String.valueOf(cItem.getId()));
                optionElement.setAttribute("name", cItem.getName());
                optionElement.setAttribute("default", (cItem.isDefaultFlag() ? "true" : "false"));
                optionElement.setAttribute("order",
                        String.valueOf(cItem.getOrder()));
                optionElement.setAttribute("disabled", Boolean.toString(cItem.isDisabled()));
                // The element text is empty because every option field is held in attributes,
                // which is how `createInstance` reads them back.
                XmlTools.setTextContent(optionElement, "");
                itemElement.appendChild(optionElement);
            }
        }

        Element sizeElement = dom.createElement("size");
        XmlTools.setTextContent(sizeElement, String.valueOf(getSize()));
        itemElement.appendChild(sizeElement);

        // enable-length is written only when set, so a reload leaves the limit null.
        if (enableLength != null) {
            Element enableLengthElement = dom
                    .createElement("enable-length");
            XmlTools.setTextContent(enableLengthElement,
                    String.valueOf(enableLength));
            itemElement.appendChild(enableLengthElement);
        }

        return itemElement;
    }

    /**
     * 項目の更新を受け持つメソッド.<br />
     * 
     * コントローラが設定値の更新を行うとき呼び出すメソッド.<br />
     * 指定された HttpFormParameters の値を検証し、SmartForm オブジェクトに設定する.
     * 
     * @param param HttpFormParameters オブジェクト
     * @param form SmartForm オブジェクト
     * @param isFirstTime 初回か
     */
    @Override
    public void setProperties(HttpFormParameters param, SmartForm form,
            boolean isFirstTime) {

        // Options are processed on every call; the returned flag must be true before a default
        // option is applied below.
        boolean blnNameExist = setProperties_Options(isFirstTime, param);
        

        // On the first call only the options are handled; size, the edit-length limit and the
        // auto-calculate settings are read on later calls.
        if (!isFirstTime) {

            String strDefalt = param.getParameter("selectInputDefault");
            String strAction = param.getParameter("action");
            String strCtx = param.getParameter("ctx");
            // The default is applied only when the trimmed action or ctx equals "commit", a
            // default key is given and the flag is true. The chosen row's fields are read with
            // that key as a suffix: for example, selectInputDefault=3 reads selectInputId_3 and
            // selectInputName_3.
            if (("commit".equals(StringUtil.wtrim(strAction))
                    || "commit".equals(StringUtil
                            .wtrim(strCtx)))
                    && StringUtils.isNotBlank(strDefalt) && blnNameExist) {
               int intIdError = Integer.parseInt(param.getParameter("selectInputId_"+strDefalt));
               String strNameError = param.getParameter("selectInputName_"+strDefalt);
               String strOrderError = param.getParameter("selectInputOrder_"+strDefalt);
               boolean disabled = Boolean.parseBoolean(param.getParameter("selectInputDisabled_"+strDefalt));
               // The option is registered again with its default flag set, but only when its name
               // is not blank.
               if(StringUtils.isNotBlank(strNameError)){
                   replaceOption(intIdError, strNameError, true, Integer.parseInt(strOrderError),disabled);
               }
               // `nextId` moves past the default option's id when that id is in 0..9999 and not
               // below it; for example, `nextId` 5 and id 7 give 8.
               if(intIdError >=0 && intIdError <= 9999 && this.getNextId() <= intIdError){
                   intIdError++;
                   this.setNextId(intIdError);
               }
            }


            // The text is trimmed and passed through `KanaConverter.hankakuConvert`, but it is
            // used only for the emptiness test; `getIntParam` reads the parameter itself.
            strSize = StringUtil.wtrim(param.getParameter("size"));
            if(strSize != null){
                strSize = KanaConverter.hankakuConvert(strSize);
            }
            if (strSize != null && strSize.length() > 0) {
                try {
                    // The lower bound is 0 and there is no upper bound, so the 1..80 range is
                    // enforced only by `setSize`.
                    setSize(getIntParam(param, "size", 0, null));
                } catch (NumberValidationException ex) {
                    // `setSize(0)` records the range message first; a NOT_A_NUMBER or
                    // NOT_INTEGER_NUMBER reason then puts a not-integer message under the same
                    // "size" key.
                    setSize(0);
                    if (NumberValidationException.Reason.NOT_A_NUMBER == ex
                            .getReason()) {
                        validationMap.put("size",
                                new ActionMessage("smartcab.item.Number.error.notInteger", "1", null));
                    }

                    if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == ex
                            .getReason()) {
                        validationMap.put("size",
                                new ActionMessage("smartcab.item.Number.error.notInteger", "1", null));
                    }
                }
            } else {
                // A blank size records a not-integer message and leaves the previous size in
                // place.
                validationMap.put("size",
                        new ActionMessage("smartcab.item.Number.error.notInteger", "1", null));

            }

            // The edit length gets the same trimming and conversion before the emptiness test.
            strEnableLength = StringUtil.wtrim(param.getParameter("enableLength"));
            if(strEnableLength != null){
                strEnableLength = KanaConverter.hankakuConvert(strEnableLength);
            }
            if (strEnableLength != null && strEnableLength.length() > 0) {
                try {
                    // The allowed range is 1 to `MAX_ENABLELENGTH` (1000).
                    setEnableLength(getIntParam(param, "enableLength", 1,
                            new Integer(MAX_ENABLELENGTH)));
                } catch (NumberValidationException ex) {
                    // After a failure the limit is 0, which `parseHttpFormParameters` and
                    // `isValid` skip because they require a positive limit.
                    setEnableLength(0);
                    if (NumberValidationException.Reason.NOT_A_NUMBER == ex
                            .getReason()) {
                        validationMap.put("enableLength",
                                new ActionMessage("smartcab.item.Number.error.notInteger", "1",
                                        (new Integer(MAX_ENABLELENGTH))
                                                .toString()));
                    }
                    // Out-of-range values get the size message with bounds 1 and 1000, while
                    // non-numeric and non-integer input gets the not-integer message.
                    if (NumberValidationException.Reason.TOO_SMALL == ex
                            .getReason()
                            || NumberValidationException.Reason.TOO_LARGE == ex
                                    .getReason()) {
                        validationMap.put("enableLength",
                                new ActionMessage("smartcab.item.SelectInput.message.size", "1",
                                        (new Integer(MAX_ENABLELENGTH))
                                                .toString()));
                    }
                    if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == ex
                            .getReason()) {
                        validationMap.put("enableLength",
                                new ActionMessage("smartcab.item.Number.error.notInteger", "1",
                                        (new Integer(MAX_ENABLELENGTH))
                                                .toString()));
                    }
                }
            } else {
                // Blank input removes the limit entirely: the text becomes "" and the value null.
                setStrEnableLength("");
                setEnableLength(null);
            }
            // Auto-calculate settings are delegated to the superclass, only on non-first calls.
            super.setAutoCalculateProperties(param, form);
        }
    }

    /**
     * 
     * デフォルト値の文字列を取得する
     * 
     * @return デフォルト値の文字列
     */
    private String getDefaultString() {
        // Options are scanned in `getOptionMapList` order, the first match wins, and disabled
        // defaults are skipped.
        for (Choice c : getOptionMapList()) {
            if (c != null && c.isDefaultFlag() && !c.isDisabled()) {
                return c.getName();
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public AbstractFormItemData parseHttpFormParameters(
            HttpFormParameters param, SmartDatabase database, boolean isFirstTime)
            throws Exception {
        long dbid = (database != null ? database.getId() : 0);
        // The form field name depends on the database id, which is 0 when there is no database.
        String strValue = param.getParameter(getHtmlFormName(dbid));
        if (strValue != null) {
            strValue = StringUtil.wtrim(strValue);
        } else {
            // A missing parameter counts as "" on the first access; otherwise the method returns
            // null and no data is produced for the item.
            if (isFirstTime || strValue != null) {
                // 初回アクセス時は null でよい
                strValue = "";
            } else {
                // 通常はパラメータが存在するはず
                // -> param が無い場合はデータは無視
                return null;
            }
        }

        TextData txtData = (TextData) createNewDataObject(database);
        if (isFirstTime) {            
            // On the first access the value comes from the default option rather than the request,
            // and earlier errors are cleared.
            txtData.setValue(getDefaultString());
            txtData.errorMessageClear();
        } else {
            txtData.setValue(strValue);

            // The length is checked only for a positive limit; for example, limit 5 and the
            // 6-character "abcdef" mark the data invalid, with 5 in the message.
            if (enableLength != null
                    && 0 < enableLength.intValue()
                    && strValue.length() > enableLength.intValue()) {
                txtData.setValidFlag(false);
                txtData.setValidationException(new ActionErrorException(
                        "smartcab.item.Text.selectInputItem.overLength", "CAB", new Integer(enableLength.intValue())));
           }
            // The mandatory check runs only at commit time and only when the trimmed value is
            // empty.
            if (isCommitTime(param) && getMustInputFlag() != 0
                    && strValue.length() == 0) {
                // 必須入力の場合
                txtData.checkMustInputError();
            }
        }

        return txtData;
    }

    @Override
    public boolean isValid(ActionMessages messages) {
        boolean retValid = true;
        // The superclass result is combined with the checks below, and all checks still run, so
        // their messages accumulate.
        if (!super.isValid(messages)) {
            retValid = false;
        }

        // With auto-calculation on, at least one filter expression is required; the message is
        // added only if no "noFilterExpressionError" entry exists yet.
        if (isUseAutoCalculate()) {
            List<Map<String, String>> availableFilterExpressionMapList = getAvailableSortedFilterExpressionMapList();
            if (availableFilterExpressionMapList == null
                    || availableFilterExpressionMapList.isEmpty()) {
                // 設定可能な計算式がありません
                if (!messages.get("noFilterExpressionError").hasNext()) {
                    messages.add("noFilterExpressionError",
                            new HibikiActionMessage(
                                    "smartcab.item.DynaChangeableLabel.message.noExpression", "CAB"));
                }
                retValid = false;
            }
            // Entries in `parseExceptionMap` make the item invalid without adding a message here.
            if (!parseExceptionMap.isEmpty()) {
                retValid = false;
            }
        }

        // 選択肢の文字数をチェックする（最初の超過で打ち切り）
        if (enableLength != null && enableLength.intValue() > 0) {
            // The scan stops at the first option name longer than the limit, so at most one
            // "selectInput" message is added.
            for (Choice wk : getOptionMapList()) {
                if (wk.getName() != null && wk.getName().length() > enableLength
                        .intValue()) {
                    retValid = false;
                    messages.add("selectInput",
                            new ActionMessage("smartcab.item.SelectInput.message.overLengthOption", new Integer(enableLength
                                    .intValue())));
                    break;
                }
            }
        } 
        return retValid;
    }

    /** {@inheritDoc} */
    @Override
    protected Class<TextDataFinder> getFinderWorkerClass() {
        return TextDataFinder.class;
    }

    @Override
    public Object genericValueOf(Object objValue) {
        // TextData is unwrapped to its stored string, Strings pass through, and other types go to
        // the superclass.
        if (objValue instanceof TextData) {
	   return ((TextData)objValue).getValue();
        } else if (objValue instanceof String) {
            return objValue;
        } else {
            return super.genericValueOf(objValue);
        }
    }

    @Override
    public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
        FormItem _item = super.cloneFormItem(form, block);
        // The superclass clone is cast to this type, and then `enableLength` and size are copied;
        // `setSize` reruns the 1..80 check on the clone.
        SelectInputItem item = (SelectInputItem)_item;
        item.setEnableLength(getEnableLength());
        item.setSize(getSize());
        return item;
    }

    @Override
    public Object renderSearchBox(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec)
            throws Exception {
        // The search box uses the text-item rendering.
        return renderTextSearchBox(tableView, request, defaultRec);
    }

    @Override
    public Object renderClearJS(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec)  {
        // The clear script also uses the text-item rendering.
        return renderTextClearJS(tableView, request, defaultRec);
    }

    @Override
    public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
        // Filtering uses the select-input-specific record type.
        return new DataFilterRecordSelectInput(cabinet);
    }

    @Override
    public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
        // Data linkage uses the select-input-specific record type.
        return new LinkageRecordSelectInput(cabinet);
    }

	/**
	 * Returns the text form of the limit, which may differ from `enableLength` after invalid
	 * input.
	 */
	public String getStrEnableLength() {
		return strEnableLength;
	}

	public void setStrEnableLength(String strEnableLength) {
		this.strEnableLength = strEnableLength;
	}

    /**
     * strSizeの値を返します。
     * 
     * @return strSizeの値
     */
    public String getStrSize() {
        // Returns the size text; `setProperties` stores the normalized request text here.
        return strSize;
    }

    /**
     * strSizeに値を設定します。
     * 
     * @param strSize
     *     strSizeの値
     */
    public void setStrSize(String strSize) {
        this.strSize = strSize;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsObj = super.toJSONObject();
        // The JSON adds the pixel width (8 × size), the limit (possibly null), the option map and
        // the sorted option ids.
        jsObj.put("pixelSize", getPixelSize())
        .put("enableLength", getEnableLength())
        .put("optionMap", getOptionMap())
        .put("sortedOptionIdList", getSortedOptionIdList());
        return jsObj;
    }

    @Override
    public FormItemFinderCondition createFormItemFinder() {
        // Returns a text-data finder, matching `getFinderWorkerClass`, which returns
        // TextDataFinder.
        return new DLC_TextDataFinder();
    }
    @Override
    public AbstractFormItemData createEmptyData(SmartDatabase database) {
        // Unlike `createNewDataObject`, the value is left unset and no default option is applied.
        TextData data = new TextData();
        
        data.setSignature(database != null ? database.getId() : 0, 0, this.getId(), this.getDefId());
        return data;
    }
    @Override
    public void checkData(AbstractFormItemData data) {
        // The data is cast to TextData, as created by this item.
        TextData txtData = (TextData)data;
        String strValue = txtData.getValue();
        
        // The value is trimmed before the checks; the length comparison uses the limit as set, and
        // the message carries no length argument.
        if (strValue != null) {
            strValue = StringUtil.wtrim(strValue);

            if (enableLength != null && strValue.length() > enableLength.intValue()) {
                txtData.setValidFlag(false);
                txtData.setValidationException(new ActionErrorException(
                        "smartcab.item.Text.message.overLength", "CAB"));
            }
        }

        // The mandatory check uses the trimmed value, so null or whitespace-only text counts as
        // empty.
        if (getMustInputFlag() != 0 && (strValue == null || strValue.length() == 0)) {
            // 必須入力の場合
            txtData.checkMustInputError();
        }
    }




}
