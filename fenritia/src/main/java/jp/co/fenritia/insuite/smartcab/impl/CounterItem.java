/*
 * Defines an auto-numbering form item that produces strings made of a key or prefix, a sequence
 * number and an optional suffix. Its settings are the start number, digit count, leading string
 * and trailing string. createInstance reads them from the item's XML element, marshalizeItem
 * writes them back, and setProperties edits them from a form submission, collecting problems in
 * validationMap for isValid to report. When a record needs a value, getNextCounterString picks the
 * key (the fixed leading string, or the evaluated filter expression when auto-calculate is on),
 * limits it to 255 UTF-8 bytes, gets the next number from CounterDAO, and passes both to
 * formatCounterString. Sorting, searching and linkage reuse text-style helpers, and values are
 * handled as strings.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordCounter;
import jp.co.fenritia.insuite.brd.binder.impl.dao.CounterDAO;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.helper.NumberFormatter;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeExpressionHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ASTCompile;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGenerator;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGeneratorVisitor;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGeneratorVisitorPreview;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordText;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.io.IOUtils;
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
 * The constructor is private, so outside code obtains instances from the createInstance factories;
 * a new instance has beginningNumber 0, numDigit 0, strBeginningNumber "0" and null leading and
 * trailing strings.
 */
public class CounterItem extends AbstractFormItem implements DynaChangeableItem, DynaChangeableTriggerItem {

    public final static String TYPE_DESCRIPTOR = "Counter";

    /**
     * Child element names shared by createInstance and marshalizeItem, so stored XML must use
     * exactly these names; any other child element is ignored when reading.
     */
    private final static String ELM_BEGINNING_NUMBER = "beginning-number";
    private final static String ELM_LEADING_STRING = "leading-string";
    private final static String ELM_TRAILING_STRING = "trailing-string";
    private final static String ELM_NUM_DIGIT = "num-digit";

    /**
     * Message keys stored in validationMap; ERROR_STRING_INPUT covers both non-numeric and
     * non-integer input, and ERROR_INVALID_NUM_DIGIT is given the bounds 1 and 18 as arguments.
     */
    private final static String ERROR_STRING_INPUT = "smartcab.item.Number.error.notInteger";
    private final static String ERROR_INVALID_NUM_DIGIT = "smartcab.item.Counter.message.invalidNumDigit";
    private final static String ERROR_INVALID_BEGINNINGNUMBER_DIGIT = "smartcab.item.Counter.message.invalidBeginningNumber";
    private final static String ERROR_INVALID_BEGINNINGNUMBER_DIGIT_MAX = "smartcab.item.Counter.message.invalidBeginningNumberMAX";

    private final static Log log = LogFactory.getLog(CounterItem.class);

    private String leadingString;
    private String trailingString;

    /**
     * Digit count for zero padding: a value above 0 pads the number to exactly that many digits,
     * while 0 prints it without leading zeros; setProperties accepts only 1 to 18.
     */
    private int numDigit;

    /**
     * Text form of numDigit, set from the trimmed, half-width-converted parameter in setProperties
     * or from the XML value in createInstance, where a count of 0 or less becomes "".
     */
    private String strDigit = "";

    /**
     * Start value of the sequence; setProperties checks that its absolute value has no more digits
     * than numDigit, or no more than 18 when numDigit is 0.
     */
    private long beginningNumber;

    /**
     * Field name to error message for the latest non-first setProperties call; it is cleared at
     * the start of that call and copied into the caller's messages by isValid.
     */
    private final Map<String, ActionMessage> validationMap = new HashMap<String, ActionMessage>();

    /**
     * Field initializers run in textual order and beginningNumber still holds its default 0 here,
     * so this always starts as "0".
     */
    private String strBeginningNumber = String.valueOf(beginningNumber);

    private CounterItem() {
    }

    @Override
    public String getTypeDescriptor() {
        return TYPE_DESCRIPTOR;
    }

    /**
     * @return 採番文字列
     */
    public String getLeadingString() {
        return this.leadingString;
    }

    /**
     * 採番文字列プロパティの設定。
     *
     * @param string
     *            採番文字列
     */
    public void setLeadingString(String string) {
        // Null input, or input that is empty after wtrim, is ignored, so the previous leading
        // string stays in place; otherwise the trimmed text is stored.
        if (string != null) {
            string = StringUtil.wtrim(string);

            if (string.length() > 0) {
                this.leadingString = string;
            }
        }
    }

    /**
     * @return 採番 NumDigitの取得
     */
    public int getNumDigit() {
        return this.numDigit;
    }

    /**
     * @return 採番 StrNumDigitの取得
     */
    public String getStrDigit() {
        return this.strDigit;
    }

    /**
     * 採番 NumDigitプロパティの設定。
     *
     * @param num
     *            採番 NumDigit
     */
    public void setNumDigit(int num) {
        this.numDigit = num;
    }

    /**
     * 採番 StrNumDigitプロパティの設定。
     *
     * @param strDigit
     *            採番文字列 StrDigit
     */
    public void setStrDigit(String strDigit) {
        this.strDigit = strDigit;
    }

    /**
     * 採番の開始値の取得
     *
     * @return 採番の開始値
     */
    public long getBeginningNumber() {
        return this.beginningNumber;
    }

    /**
     * 文字列型の採番の開始値の取得
     *
     * @return 採番の開始値
     */
    public String getStrBeginningNumber() {
        return this.strBeginningNumber;
    }

    /**
     * 採番の開始値プロパティの設定。
     *
     * @param startNumber
     *            採番の開始値
     */
    public void setBeginningNumber(long startNumber) {
        // Only the numeric field changes; a caller that also wants the text form must call
        // setStrBeginningNumber, as createInstance does.
        this.beginningNumber = startNumber;
    }

    /**
     * 文字列型の採番の開始値プロパティの設定。
     *
     * @param startNumber
     *            採番の開始値
     */
    public void setStrBeginningNumber(String startNumber) {
        this.strBeginningNumber = startNumber;
    }

    /**
     * @return 接尾辞プロパティ
     */
    public String getTrailingString() {
        return this.trailingString;
    }

    /**
     * 接尾辞プロパティの設定。
     *
     * @param string
     *            接尾辞
     */
    public void setTrailingString(String string) {
        // Same rule as setLeadingString: null or blank input leaves the current suffix unchanged.
        if (string != null) {
            string = StringUtil.wtrim(string);

            if (string.length() > 0) {
                this.trailingString = string;
            }
        }
    }

    /**
     * 自動採番アイテム固有のデータオブジェクトを作成する。
     */
    @Override
    public AbstractFormItemData createNewDataObject(SmartDatabase database) {
        CounterData data = new CounterData();
        // Without a database the id part of the signature is 0; the record id is taken from the
        // freshly created data object itself.
        data.setSignature((database != null ? database.getId() : 0L), data.getRecordId(), getId(), getDefId());

        return data;
    }

    // インスタンスを作成
    public static CounterItem createInstance() {
        return new CounterItem();
    }

    /**
     * Builds an item from its XML element: common properties first, then each recognised child
     * element in document order, so a later duplicate element overwrites an earlier one.
     */
    public static CounterItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
        CounterItem _item = new CounterItem();

        // SmartBlockItemBase で利用されるプロパティをセットする。
        _item.setCommonProperties(form, block, itemElement);

        // A null element yields an item with only the common properties and the default counter
        // settings.
        if (itemElement == null) {
            return _item;
        }

        NodeList elements = itemElement.getChildNodes();
        int i = 0;

        for (i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            // Text, comment and other non-element nodes, such as whitespace between tags, are
            // skipped.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String nodeName = node.getNodeName();
            if (ELM_BEGINNING_NUMBER.equals(nodeName)) {
                // 開始値
                long beggnningNumber = XmlTools.getLongValue(node);
                _item.setBeginningNumber(beggnningNumber);
                // The text form is derived from the parsed long, which keeps it in step with the
                // numeric value.
                _item.setStrBeginningNumber(String.valueOf(beggnningNumber));
            } else if (ELM_NUM_DIGIT.equals(nodeName)) {
                // 表示桁数
                int numDigit = XmlTools.getIntValue(node);
                _item.setNumDigit(numDigit);

                // numDigit keeps the loaded value even when it is 0 or negative; only the text
                // form is left empty.
                if (numDigit > 0) {
                    _item.setStrDigit(String.valueOf(numDigit));
                } else {
                    //0を禁止
                    _item.setStrDigit("");
                }
            } else if (ELM_LEADING_STRING.equals(nodeName)) {
                // 先頭文字列
                _item.setLeadingString(XmlTools.getTextContent(node));
            } else if (ELM_TRAILING_STRING.equals(nodeName)) {
                // 末尾文字列
                _item.setTrailingString(XmlTools.getTextContent(node));
            }
        }

        return _item;
    }

    /**
     * Injects properties of this SmartBlockItem into DOM tree as specified by smartdb.dtd file. This method must be overrided by sub-class of SmartBlockItem so as to additionally inject properties of
     * sub-class itself.
     *
     * @return root XML DOM element representing placeholders of this object.
     */
    @Override
    protected Element marshalizeItem(Document dom) throws Exception {
        // The start number and digit count are always written, even when 0; leading and trailing
        // strings are written only when set, so reading the XML back leaves them null.
        Element itemElement = super.createItemElement(dom);

        appendElement(dom, itemElement, ELM_BEGINNING_NUMBER, String.valueOf(beginningNumber));
        appendElement(dom, itemElement, ELM_NUM_DIGIT, String.valueOf(numDigit));

        if (leadingString != null) {
            appendElement(dom, itemElement, ELM_LEADING_STRING, leadingString);
        }

        if (trailingString != null) {
            appendElement(dom, itemElement, ELM_TRAILING_STRING, trailingString);
        }

        return itemElement;
    }

    /**
     * 子要素を単に追加する。
     * @param dom
     * @param itemElement 親要素
     * @param name
     * @param value
     */
    private void appendElement(Document dom, Element itemElement, String name, String value) {
        // Creates one child element holding value as text and appends it after earlier children,
        // so elements appear in call order.
        Element element = dom.createElement(name);
        XmlTools.setTextContent(element, value);
        itemElement.appendChild(element);
    }

    /**
     * Does nothing on the first display. On a later submission it clears old errors first, so
     * isValid sees only the problems from this submission.
     */
    @Override
    public void setProperties(HttpFormParameters params, SmartForm form, boolean isFirstTime) {
        if (!isFirstTime) {
            validationMap.clear();
            // The raw text is trimmed and converted to half-width characters for the text form,
            // while the numeric value is obtained separately through getLongParam.
            strBeginningNumber = StringUtil.wtrim(params.getTrimmedParameter("beginningNumber"));

            if (strBeginningNumber != null) {
                strBeginningNumber = KanaConverter.hankakuConvert(strBeginningNumber);
            }
            try {
                // getLongParam is called without bounds; when it yields null, its text is "null",
                // the text form becomes "0" and beginningNumber keeps its old value. Otherwise the
                // parameter is parsed a second time to store it.
                String prenumber = String.valueOf(this.getLongParam(params, "beginningNumber", null, null));
                if (prenumber.equals("null")) {
                    strBeginningNumber = "0";
                } else {
                    setBeginningNumber(getLongParam(params, "beginningNumber", null, null));
                }
            } catch (NumberValidationException ex) {
                // Only the reason selects the message: non-numeric and non-integer input share
                // ERROR_STRING_INPUT, and out-of-range input gets the maximum message.
                // beginningNumber stays unchanged on any failure.
                if (AbstractFormItem.NumberValidationException.Reason.NOT_A_NUMBER == ex.getReason()) {
                    validationMap.put("beginningNumber", new ActionMessage(ERROR_STRING_INPUT));
                }
                if (AbstractFormItem.NumberValidationException.Reason.TOO_SMALL == ex.getReason()
                        || AbstractFormItem.NumberValidationException.Reason.TOO_LARGE == ex.getReason()) {
                    validationMap.put("beginningNumber", new ActionMessage(ERROR_INVALID_BEGINNINGNUMBER_DIGIT_MAX));
                }
                if (AbstractFormItem.NumberValidationException.Reason.NOT_INTEGER_NUMBER == ex.getReason()) {
                    validationMap.put("beginningNumber", new ActionMessage(ERROR_STRING_INPUT));
                }
            }

            // An empty or blank field skips parsing entirely and leaves numDigit as it was.
            strDigit = StringUtil.wtrim(params.getParameter("numDigit"));

            if (strDigit != null) {
                strDigit = KanaConverter.hankakuConvert(strDigit);
            }
            if (strDigit != null && strDigit.trim().length() > 0) {
                try {
                    String prenumber = String.valueOf(this.getLongParam(params, "numDigit", null, null));
                    if (prenumber.equals("null")) {
                        strDigit = null;
                    }
                    // getIntParam enforces 1 to 18, so input such as "0" or "19" reaches the catch
                    // block with TOO_SMALL or TOO_LARGE.
                    setNumDigit(getIntParam(params, "numDigit", 1, 18));
                } catch (NumberValidationException ex) {
                    // Non-numeric or non-integer input resets numDigit to 0, while an out-of-range
                    // value leaves the previous numDigit in place.
                    if (AbstractFormItem.NumberValidationException.Reason.NOT_A_NUMBER == ex.getReason()) {
                        validationMap.put("numDigit", new ActionMessage(ERROR_STRING_INPUT));
                        this.setNumDigit(0);
                    }
                    if (AbstractFormItem.NumberValidationException.Reason.TOO_SMALL == ex.getReason()
                            || AbstractFormItem.NumberValidationException.Reason.TOO_LARGE == ex.getReason()) {
                        validationMap.put("numDigit", new ActionMessage(ERROR_INVALID_NUM_DIGIT, Integer.valueOf(1), Integer.valueOf(18)));
                    }
                    if (AbstractFormItem.NumberValidationException.Reason.NOT_INTEGER_NUMBER == ex.getReason()) {
                        validationMap.put("numDigit", new ActionMessage(ERROR_STRING_INPUT));
                        this.setNumDigit(0);
                    }
                }
            }
            // Also catches an earlier numDigit outside 1 to 18 that survived an empty or failed
            // input, such as a negative count loaded from XML.
            if (numDigit < 0 || numDigit > 18) {
                validationMap.put("numDigit", new ActionMessage(ERROR_INVALID_NUM_DIGIT, Integer.valueOf(1), Integer.valueOf(18)));
            }
            //大小チェック
            if (numDigit > 0) {
                // Compares the digit count of the absolute start value with numDigit: start 12345
                // with numDigit 4 has 5 digits and is rejected, while -123 with numDigit 3 passes
                // because the sign is not counted.
                long num = Math.abs(this.getBeginningNumber());
                if (new Long(num).toString().length() > numDigit) {
                    //エラーメッセージ表示する
                    validationMap.put("beginningNumber", new ActionMessage(ERROR_INVALID_BEGINNINGNUMBER_DIGIT));
                }
            } else if (numDigit == 0) {
                // Without padding the start value may have at most 18 digits, the same width that
                // checkCounter pads to.
                long num = Math.abs(this.getBeginningNumber());
                if (new Long(num).toString().length() > 18) {
                    //エラーメッセージ表示する
                    validationMap.put("beginningNumber", new ActionMessage(ERROR_INVALID_BEGINNINGNUMBER_DIGIT_MAX));
                }
            }
            // Set after the number checks; blank inputs keep the previous strings.
            setLeadingString(params.getParameter("leading"));
            setTrailingString(params.getParameter("trailing"));

            // The superclass reads the auto-calculate settings. When auto-calculate is on, the key
            // comes from the filter expression, so the leading string is cleared and only
            // fixed-string mode checks the 255-byte UTF-8 limit.
            super.setAutoCalculateProperties(params, form);
            if (isUseAutoCalculate()) {
                // 自動決定時は、先頭文字列を使わない
                leadingString = null;
            } else {
                // 文字列時は255バイト以下にする
                if (StringUtil.getUtf8Length(leadingString) > 255) {
                    validationMap.put("leading", new ActionMessage("smartcab.item.Text.message.overLength"));
                }
            }
        }
    }

    /**
     * With auto-calculate on, at least one filter expression must exist and none may have failed
     * to parse; a parse failure returns false without adding a message here. Otherwise every
     * collected validationMap entry is added under its field name.
     */
    @Override
    public boolean isValid(ActionMessages messages) {
        if (isUseAutoCalculate()) {
            List<Map<String, String>> availableFilterExpressionMapList = getAvailableSortedFilterExpressionMapList();
            if (availableFilterExpressionMapList == null || availableFilterExpressionMapList.isEmpty()) {
                messages.add("noFilterExpressionError", new HibikiActionMessage("smartcab.item.DynaChangeableLabel.message.noExpression", "CAB"));
                return false;
            }
            if (!parseExceptionMap.isEmpty()) {
                // 式に使用できない書式の場合
                return false;
            }
        }
        if (validationMap.size() == 0) {
            return true;
        }

        for (String key : validationMap.keySet()) {
            messages.add(key, validationMap.get(key));
        }

        return false;
    }

    /**
     * Counter values are never taken from the request: on the first call this returns a new data
     * object marked valid, and on later calls it returns null.
     */
    @Override
    public AbstractFormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) throws Exception {

        AbstractFormItemData retData = null;
        if (isFirstTime) {
            CounterData counterData = (CounterData) createNewDataObject(database);
            counterData.setValidFlag(true);
            retData = counterData;
        }
        return retData;
    }

    /**
     * Counter values are searched with the text finder, which matches the text search box and text
     * filter record used below.
     */
    @Override
    protected Class<TextDataFinder> getFinderWorkerClass() {
        return TextDataFinder.class;
    }

    @Override
    public boolean isSortable() {
        return true;
    }

    @Override
    public boolean isStaticItem() {
        return true;
    }

    @Override
    public boolean isListable() {
        return true;
    }

    /**
     * No renumbering happens here: the current value for this item is wrapped unchanged in a new
     * data object marked valid.
     */
    @Override
    public FormItemData getDynamicChangeResult(SmartCabinet cabinet, long recordId, FormItem triggerItem, Map<FormItem, Object> currentValueMap, Map<FormItem, Object> lookupValueMap,
            Map<FormItem, Object> resultMap, boolean forceLookup) {

        Object value = currentValueMap.get(this);
        CounterData counterData = (CounterData) createNewDataObject(cabinet.getDatabase());
        counterData.setValidFlag(true);
        counterData.setGenericValue(value);
        return counterData;
    }

    //---------------- SmartBlock管理系 Service ------------------------
    /**
     * 採番されたCounterデータを文字列として返す
     * <ul>
     * <li>例１ => 100377</li>
     * <li>例２ => HSM001</li>
     * <li>例３ => 0006</li>
     * <li>例４ => 89-90155</li>
     * </ul>
     * @param groupKey 自動採番のキー
     * @param value カウンター採番
     * @return 作成したカウンターの文字列
     */
    private String formatCounterString(String groupKey, long value) {
        // Joins the group key, the number and the trailing string. For example, key "HSM", value 1
        // and numDigit 3 give "HSM001"; with numDigit 0, value 6 gives "HSM6".
        StringBuilder buf = new StringBuilder();

        if (groupKey != null) {
            buf.append(groupKey);
        }
        if (numDigit > 0) {
            buf.append(zeroPadding(value, numDigit));
        } else {
            buf.append(checkCounter(value));
        }

        if (trailingString != null && trailingString.length() > 0) {
            buf.append(trailingString);
        }
        return buf.toString();
    }

    /**
     * カウンター値から先頭のゼロを取り除いた文字列を返す
     * @param value カウンター値
     * @return
     */
    private String checkCounter(long value) {

        //%018d
        String checkValue = zeroPadding(value, 18);

        // checkValue holds 18 digits, with a leading "-" for negatives. The loop finds the first
        // character that is neither "0" nor "-", and zeroCheck ends false only when all 18 kept
        // digits are zero, as for value 0.
        int zeroPosition = 0;
        boolean zeroCheck = true;
        //ゼロカウントを取得
        for (int i = 0; i < checkValue.length(); i++) {
            if (!checkValue.substring(i, i + 1).equals("0") && !checkValue.substring(i, i + 1).equals("-")) {
                zeroPosition = i;
                zeroCheck = true;
                break;
            } else {
                zeroCheck = false;
            }
        }
        // For value 100 the padded string is cut at its first non-zero character to "100"; when no
        // such character exists the result is "0".
        if (zeroCheck == true) {
            //カウンター値先頭のゼロカット
            checkValue = checkValue.substring(zeroPosition);
        } else {
            //面倒なのでゼロにしてしまう
            checkValue = "0";
        }
        //value = -4の場合のチェック
        if (value < 0) {
            // The sign was skipped together with the zeros, so it is added back: -4 pads to
            // "-000000000000000004", trims to "4" and returns "-4".
            checkValue = "-" + checkValue;
        }
        return checkValue;
    }

    /**
     * Without auto-calculate the fixed leading string is returned as is; otherwise it is compiled
     * as an expression and rendered by the preview visitor against the given form.
     */
    public String getPreviewLeadingString(SmartForm form) {
        if (!isUseAutoCalculate()) {
            return leadingString;
        }
        String preview;
        // Any failure while compiling or rendering, errors included, falls back to the raw text
        // and is logged at info level instead of being thrown.
        try (InputStream in = IOUtils.toInputStream(leadingString);) {
            CodeGenerator compiler = new CodeGenerator(in);
            ASTCompile astc = (ASTCompile) compiler.Compile();

            CodeGeneratorVisitor previewVisitor = new CodeGeneratorVisitorPreview();
            preview = (String) astc.jjtAccept(previewVisitor, form);
        } catch (Throwable th) {
            preview = leadingString;
            log.info(String.format("%s parsing error: %s", leadingString, th.getMessage()));
        }
        return preview;
    }

    /**
     * Prefixes length zeros to the absolute value, keeps the last length characters, then restores
     * the sign. For value 6 and length 4, "0000" plus "6" is "00006", which is cut to "0006"; for
     * 12345 and length 3 the result is "345", so wider numbers lose their leading digits.
     */
    private String zeroPadding(long value, int length) {
        StringBuilder zero = new StringBuilder();

        for (int i = 0; i < length; i++) {
            zero.append("0");
        }
        zero.append(Math.abs(value));
        String result = zero.toString();
        result = result.substring(result.length() - length);
        return (value >= 0) ? result : "-" + result;
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#cloneFormItem(jp.co.fenritia.insuite.smartcab.SmartForm, jp.co.fenritia.insuite.smartcab.FormBlock, int)
     */
    @Override
    public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
        // The copy receives the start number, both strings, the auto-calculate flag and the digit
        // count through the setters, so the string setters' blank-input rule also applies here.
        FormItem _item = super.createFormItem(form, block);
        CounterItem item = (CounterItem) _item;

        item.setBeginningNumber(getBeginningNumber());
        item.setLeadingString(getLeadingString());
        item.setUseAutoCalculate(isUseAutoCalculate());
        item.setNumDigit(getNumDigit());
        item.setTrailingString(getTrailingString());
        return item;
    }

    @Override
    public Object renderSearchBox(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) throws Exception {
        return renderTextSearchBox(tableView, request, defaultRec);
    }

    @Override
    public Object renderClearJS(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) throws Exception {
        return renderTextClearJS(tableView, request, defaultRec);
    }

    @Override
    public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
        return new DataFilterRecordText(cabinet);
    }

    @Override
    public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
        return new LinkageRecordCounter(cabinet);
    }

    @Override
    public DataRecordSorter createSorter(SmartCabinet cabinet, boolean order, DelFlag delFlag) {
        // Selects PARAM1 as the sort value from the cabinet's table, limited to rows with VER=0,
        // the requested delete flag (1 for deleted, else 0) and PARAM3 above 0.
        StringBuilder sqlbuf = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();
        sqlbuf.append("SELECT DB_ID,RECORD_ID,PARAM1 AS SORT_VAL FROM ");
        sqlbuf.append(cabinet.getDatabase().getTableName());
        sqlbuf.append(" WHERE VER=0 AND DEL_FLAG=");
        sqlbuf.append(delFlag == DelFlag.DELETED ? 1 : 0);
        // The item id condition is added only when defId is 0; the table name is concatenated into
        // the SQL, while the item id is passed as a bind value.
        if (this.getDefId() == 0) {
            sqlbuf.append(" AND ITEM_ID = ? ");
            binds.add(this.getId());
        }
        sqlbuf.append(" AND PARAM3 > 0 ");
        // The sort order and bind values go to the sorter, and the item id is also set on it.
        SqlDataRecordSorter sorter = new SqlDataRecordSorter(order, sqlbuf.toString(), binds.toArray());
        sorter.setItemId(getId());
        return sorter;
    }

    @Override
    public boolean isCSVExportable() {
        return this._isCSVExportable();
    }

    /**
     * Null becomes an empty string and anything else becomes its toString result, so counter
     * values are always handled as text.
     */
    @Override
    public Object genericValueOf(Object objValue) {
        return objValue != null ? objValue.toString() : "";
    }

    /**
     * 採番文字列を準備
     *
     * @param cabinet
     * @param record
     * @param session
     * @param db
     * @param account
     * @return 採番
     * @throws SQLException
     * @throws SmartCabinetException
     */
    public String getNextCounterString(SmartCabinet cabinet, DataRecord record, Session session, DatabaseSession db, Account account) throws SQLException, SmartCabinetException {
        // The key is the evaluated filter expression when auto-calculate is on; otherwise it is
        // the fixed leading string, which can be null.
        String counterKey;
        if (isUseAutoCalculate()) {
            // 合成フィルタ式を取得
            String expression = getFilterExpression(cabinet, record, session, db, account);
            counterKey = evaluateExpression(cabinet, record, expression, account);
        } else {
            counterKey = leadingString;
        }

        // The key is cut to at most 255 UTF-8 bytes first, and that same cut key goes to the DAO
        // and into the formatted result, so the prefix shown matches the key the number was
        // requested for.
        counterKey = StringUtil.getLongestSubstringBoundToUtf8Length(counterKey, 255);
        CounterDAO dao = new CounterDAO(cabinet.getForm(), cabinet.getDatabase().getTableName(), cabinet.getId());
        // The DAO receives this item, the key and the account id and returns the number to format;
        // SQLException and SmartCabinetException propagate to the caller.
        long number = dao.getNextCounterNumber(this, counterKey, account.getId());

        return formatCounterString(counterKey, number);
    }

    /**
     * 自動採番項目の計算式を評価します。
     *
     * @param cabinet データベース情報
     * @param record 今のレコードの情報
     * @param expression フィルタ式
     * @param acct 実行ユーザ情報
     * @return 評価結果（評価できない場合は式そのもの）
     */
    private String evaluateExpression(SmartCabinet cabinet, DataRecord record, String expression, Account acct) {
        // With no record or an empty expression there is nothing to evaluate, so the expression
        // itself, possibly null, is returned as the key.
        if (record == null || StringUtils.isEmpty(expression)) {
            return expression;
        }
        // The handler is built without a trigger and evaluated with recordId 0, a null trigger
        // item and forceLookup set to true.
        DynaChangeExpressionHandler handler = new DynaChangeExpressionHandler(null, cabinet.getForm(), expression);
        long recordId = 0L;
        FormItem trigger = null;
        try {
            Map<FormItem, Object> lookupValueMap = Maps.newHashMap();
            Map<FormItem, Object> resultMap = Maps.newHashMap();
            boolean forceLookup = true;

            Map<FormItem, Object> dataMap = Maps.newHashMap();
            // 表計算要素以外、全てDataMapに追加
            for (FormItem item : cabinet.getForm().getItemList()) {
                // Items that are list types or sit in list-type blocks are left out; every other
                // item maps to its value in the record, and DataRecordSource items are also put in
                // the lookup map.
                if (!SmartdbUtil.isListTypeItem(item) && !SmartdbUtil.isListTypeBlock(((AbstractFormItem) item).getBlock())) {
                    dataMap.put(item, record.getData(item.getId()));
                    // 参照要素である場合はlookupValueMapにも追加
                    if (item instanceof DataRecordSource) {
                        lookupValueMap.put(item, record.getData(item.getId()));
                    }
                }
            }
            // パラメタ値指定
            DynaChangeHandler.setDynaParams(cabinet, record, acct);

            Object value = handler.evaluate(cabinet, recordId, trigger, dataMap, lookupValueMap, resultMap, forceLookup);
            // Strings and null are returned directly, a BigDecimal is formatted as a number for
            // the request locale, and any other type uses toString.
            if (value instanceof String || value == null) {
                return (String) value;
            }

            if (value instanceof BigDecimal) {
                return NumberFormatter.formatAsNumber((BigDecimal) value, SessionValidator.getRequestLocale());
            }

            return value.toString();
        } catch (Throwable e) {
            log.error("Failed get evaluating expression: " + expression);
            return expression;
        }
    }
}
