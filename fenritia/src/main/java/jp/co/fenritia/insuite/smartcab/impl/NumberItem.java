/*
 * Defines a numeric form field, reading its settings from an XML item element in createInstance
 * and writing them back in marshalizeItem. The settings are the input width, display format,
 * integer-only restriction, minimum, maximum, default, unit labels and alignment. setProperties
 * edits the settings from an HTTP settings form and must run before isValid, because isValid reads
 * the raw text fields that setProperties fills and the BigDecimal fields it leaves null when
 * parsing fails. User-entered record values pass through parseHttpFormParameters, which turns
 * plain numbers or '='-prefixed expressions into NumberData and applies checkRestriction.
 * validateRestriction, validateLimitation and isOverflow share a 480-character and 38-digit limit,
 * and the remaining methods build sort SQL, search box HTML, the input element and a JSON view of
 * the item.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_NumberDataFinder;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordNumber;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.HtmlInputElement;
import jp.co.fenritia.insuite.common.form.HtmlSpanSetter;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.helper.NumberFormatter;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeExpressionHandler;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordNumber;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;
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
 * Besides the numeric settings, the auto-calculation settings handled by the superclass are filled
 * by setProperties and checked by isValid.
 */
public class NumberItem extends AbstractFormItem implements AutoCalculateItem, DynaChangeableTriggerItem {
    /**
     * Shared logger, used for parse errors while loading XML, for expression-evaluation traces and
     * by formatNumber.
     */
    private static Log log = LogFactory.getLog(NumberItem.class);

    /**
     * Value returned by getTypeDescriptor for every instance.
     */
    public static final String TYPE_DESCRIPTOR = "Number";

    /**
     * Element name for the input width, used when reading and writing XML; setProperties also uses
     * it as the HTTP parameter name.
     */
    private static final String ELM_SIZE = "size";

    /**
     * Element name for the display format, read by createInstance and written by marshalizeItem
     * only when the format is non-empty.
     */
    private static final String ELM_NUMBER_FORMAT = "number-format";

    /**
     * Input width in characters, passed to the HTML input element; isValid accepts 1 to 80 only
     * when sizeNumFlg is true.
     */
    private int size = 10;

    /**
     * Raw size text as typed into the settings form, after trimming and half-width conversion.
     */
    private String strSizeValue = "10";

    /**
     * False when the size parameter was empty or not an integer; isValid then reports notInteger
     * instead of checking the 1..80 range.
     */
    private boolean sizeNumFlg = true;

    /**
     * Parsed default value, or null when none was given or the text could not be parsed; also
     * seeds every new NumberData in createNewDataObject.
     */
    private BigDecimal defaultValue = null;

    /**
     * Raw default text kept next to defaultValue so isValid can tell "no default" (empty text)
     * from "unparseable default" (text present, value null).
     */
    private String strDefaultValue = null;

    /**
     * Display format, trimmed by setNumberFormat, handed to NumberFormatter and copied into each
     * NumberData.
     */
    private String numberFormat = null;

    /**
     * 0 means no restriction and INTEGER means whole numbers only; setRestriction turns any other
     * value into 0.
     */
    private int restriction = 0;

    public static final int INTEGER = 1;

    /**
     * Maximum number of characters counted by isOverflow once '-' and '.' are removed; it is also
     * the argument of the overPrecision message.
     */
    public static final Integer HIBIKI_NUMBER_PRECISION = 38;

    /**
     * Upper bound checked by validateRestriction and isValid, or null for no bound; strMaxValue
     * holds the raw text.
     */
    private BigDecimal maxValue = null;

    private String strMaxValue = null;

    /**
     * Lower bound, handled the same way as maxValue; strMinValue holds the raw text.
     */
    private BigDecimal minValue = null;

    private String strMinValue = null;

    /**
     * Untrimmed copies of the unit parameters, kept only so isValid can report a label over 500
     * characters; marshalizeItem and cloneFormItem do not use them.
     */
    private String unitLeftValue = null;

    private String unitRightValue = null;

    /**
     * Label shown after the number; written to XML whenever non-null, even if empty.
     */
    private String unitStringRight = null;

    /**
     * Label shown before the number.
     */
    private String unitStringLeft = null;

    @Override
    public String getTypeDescriptor() {
        return TYPE_DESCRIPTOR;
    }

    /**
     * ジェネリック引数の値からこのフォームアイテムに固有の型の値を生成します。
     * @param objValue ジェネリック引数の値
     * @return このフォームアイテムに固有の型の値。変換できなかった場合は
     * <code>null</code>.
     */
    public Object genericValueOf(Object objValue) {
        // A NumberData argument is reduced to text first: its toString result is used if non-null,
        // otherwise its raw string, which must pass the exponent check after half-width
        // conversion. Any exception there, including a null raw string, returns null. The exponent
        // check runs only on that raw-string branch.
        if (objValue != null) {
            if (objValue instanceof NumberData) {
                NumberData numberData = (NumberData) objValue;
                String str = numberData.toString();
                if (str != null) {
                    objValue = str;
                } else {
                    objValue = numberData.getStrValue();
                    try {
                        BigDecimalUtil.checkNotContainsExponent(KanaConverter.hankakuConvert(objValue.toString()));
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
            // Blank text becomes null and falls through to the final null; other text is
            // half-width converted so full-width digits parse, and a NumberFormatException from
            // BigDecimal also yields null.
            String strValue = StringUtils.stripToNull(objValue.toString());
            if (strValue != null) {
                strValue = KanaConverter.hankakuConvert(strValue);
                try {
                    return new BigDecimal(strValue);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * @return size を戻します。
     */
    public int getSize() {
        return size;
    }

    /**
     * @param size size を設定します。
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * @return defaultValue を戻します。
     */
    public BigDecimal getDefaultValue() {
        return defaultValue;
    }

    /**
     * @param defaultValue defaultValue を設定します。
     */
    public void setDefaultValue(BigDecimal defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * @return numberFormat を戻します。
     */
    public String getNumberFormat() {
        return numberFormat;
    }

    /**
     * Formats with this item's pattern and the current request's locale, as looked up by
     * SessionValidator.
     */
    public String formatNumber(Number number) {
        return NumberFormatter.format(number, numberFormat, SessionValidator.getRequestLocale(), log);
    }

    /**
     * @param numberFormat numberFormat を設定します。
     */
    public void setNumberFormat(String numberFormat) {
        // Null stays null; any other value is trimmed with StringUtil.wtrim before storing.
        if (numberFormat != null) {
            this.numberFormat = StringUtil.wtrim(numberFormat);
        } else {
            this.numberFormat = null;
        }
    }

    /**
     * @return restriction を戻します。
     */
    public int getRestriction() {
        return restriction;
    }

    /**
     * @param restriction restriction を設定します。
     */
    public void setRestriction(int restriction) {
        // Only 0 and INTEGER are kept; for example, 5 is stored as 0.
        switch (restriction) {
        case 0:
        case INTEGER:
            this.restriction = restriction;
            break;
        default:
            this.restriction = 0;
        }
    }

    /**
     * @return maxValue を戻します。
     */
    public BigDecimal getMaxValue() {
        return maxValue;
    }

    /**
     * @param maxValue maxValue を設定します。
     */
    public void setMaxValue(BigDecimal maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * @return minValue を戻します。
     */
    public BigDecimal getMinValue() {
        return minValue;
    }

    /**
     * @param minValue minValue を設定します。
     */
    public void setMinValue(BigDecimal minValue) {
        this.minValue = minValue;
    }

    /**
     * @return unitStringLeft を戻します。
     */
    public String getUnitStringLeft() {
        return unitStringLeft;
    }

    /**
     * @param unitStringLeft unitStringLeft を設定します。
     */
    public void setUnitStringLeft(String unitStringLeft) {
        this.unitStringLeft = unitStringLeft;
    }

    /**
     * @return unitStringRight を戻します。
     */
    public String getUnitStringRight() {
        return unitStringRight;
    }

    /**
     * @param unitStringRight unitStringRight を設定します。
     */
    public void setUnitStringRight(String unitStringRight) {
        this.unitStringRight = unitStringRight;
    }
    
    /**
     * 小数点や数値の位置を右寄せにするかどうか
     */
    private boolean inputNumberAlignRight = false;

    public boolean isInputNumberAlignRight() {
        return inputNumberAlignRight;
    }

    public void setInputNumberAlignRight(boolean inputNumberAlignRight) {
        this.inputNumberAlignRight = inputNumberAlignRight;
    }

    /**
     * 単位文字列が設定されているかどうか
     * @return 左右いずれかの単位文字列が設定されていれば true
     */
    public boolean hasUnitString() {
        // An empty string counts as no label, so this is true only when at least one side has one
        // or more characters.
        if (unitStringLeft != null && unitStringLeft.length() > 0) {
            return true;
        }
        if (unitStringRight != null && unitStringRight.length() > 0) {
            return true;
        }
        return false;
    }


    /**
     * Instances are normally made through createInstance; validateValueAsNumber also makes a bare
     * instance with default fields just to reach validateLimitation.
     */
    protected NumberItem() {
    }

    /**
     * Shared by both createInstance overloads; halign is set before setCommonProperties receives
     * the form, block and XML element.
     */
    private static NumberItem createNumberItemInstance(SmartForm form, FormBlock block, Element itemElement) {
        NumberItem item = new NumberItem();
        // In HAlignMode the initial horizontal alignment is 2, which getHtmlInputElement maps to
        // text-align:right.
        if (item.getHAlignMode()) {
            // 右寄せ
            item.setHalign(2);
        }
        item.setCommonProperties(form, block, itemElement);
        return item;
    }

    /**
     * 新規フォームアイテムを生成し、デフォルト値をセットします。
     * @param form フォーム
     * @param block ブロック
     * @return 新規生成したフォームアイテム
     */
    public static NumberItem createInstance(SmartForm form, FormBlock block) {
        // With no XML element the item keeps field defaults: size 10, no format, no restriction,
        // no bounds, no default and no units.
        return createNumberItemInstance(form, block, null);
    }

    /*
     * (非 Javadoc)
     * @see
     * jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#createInstance(jp
     * .co.fenritia.insuite.smartcab.SmartForm,
     * jp.co.fenritia.insuite.smartcab.FormBlock, org.w3c.dom.Element)
     */
    public static NumberItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
        // Reads each child element of the item element by name; non-element nodes such as text and
        // comments are skipped, and unknown names are ignored.
        NumberItem _item = createNumberItemInstance(form, block, itemElement);
        if (itemElement == null) {
            return _item;
        }

        NodeList elements = itemElement.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String nodeName = node.getNodeName();
            // A size that fails to parse is logged and the size stays at 10. This test is a
            // separate if, so the else-if chain below is still checked for the same node.
            if (ELM_SIZE.equals(nodeName)) {
                try {
                    int size = XmlTools.getIntValue(node);
                    _item.setSize(size);
                    _item.setStrSizeValue(String.valueOf(size));
                } catch (NumberFormatException e) {
                    log.error(null, e);
                }
            }

            // For restriction, the text "integer" sets INTEGER and any other text sets 0; a
            // missing text value leaves the restriction unchanged.
            if (ELM_NUMBER_FORMAT.equals(nodeName)) {
                _item.setNumberFormat(XmlTools.getTextContent(node));
            } else if (nodeName.equals("restriction")) {
                String strRestriction = XmlTools.getTextContent(node);
                if (strRestriction != null) {
                    if (strRestriction.equals("integer")) {
                        _item.setRestriction(INTEGER);
                    } else {
                        _item.setRestriction(0);
                    }
                }
            } else if (nodeName.equals("max")) {
                // A missing value stores null with "" as its raw text. toPlainString keeps the raw
                // text free of exponent notation: a value of 1E+3 is stored as "1000". A parse
                // failure is logged and both fields stay at their previous values.
                try {
                    BigDecimal val = XmlTools.getDecimalValue(node);
                    _item.setMaxValue(val);
                    _item.setStrMaxValue(val != null ? val.toPlainString() : "");
                } catch (NumberFormatException e) {
                    log.error(null, e);
                }
            } else if (nodeName.equals("min")) {
                try {
                    BigDecimal val = XmlTools.getDecimalValue(node);
                    _item.setMinValue(val);
                    _item.setStrMinValue(val != null ? val.toPlainString() : "");
                } catch (NumberFormatException e) {
                    log.error(null, e);
                }
            } else if (nodeName.equals("default")) {
                try {
                    BigDecimal val = XmlTools.getDecimalValue(node);
                    _item.setDefaultValue(val);
                    _item.setStrDefaultValue(val != null ? val.toPlainString() : "");
                } catch (NumberFormatException e) {
                    log.error(null, e);
                }
            } else if (nodeName.equals("unitStringLeft")) {
                _item.setUnitStringLeft(XmlTools.getTextContent(node));
            } else if (nodeName.equals("unitStringRight")) {
                _item.setUnitStringRight(XmlTools.getTextContent(node));
            } else if (nodeName.equals("inputNumberAlignRight")) {
                // Absent or unreadable text gives false, the default passed to getBooleanValue.
                _item.setInputNumberAlignRight(XmlTools.getBooleanValue(node, false));
            }
        }
        return _item;
    }

    /*
     * (非 Javadoc)
     * @see
     * jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#marshalizeItem(
     * org.w3c.dom.Document)
     */
    protected Element marshalizeItem(Document dom) throws Exception {
        // Writes the settings in the element names createInstance reads. size and
        // inputNumberAlignRight are always written; the other elements only when they hold a
        // value.
        Element itemElement = super.createItemElement(dom);

        Element sizeElement = dom.createElement(ELM_SIZE);
        XmlTools.setTextContent(sizeElement, String.valueOf(getSize()));
        itemElement.appendChild(sizeElement);

        if (numberFormat != null && numberFormat.length() > 0) {
            Element formatElement = dom.createElement(ELM_NUMBER_FORMAT);
            XmlTools.setTextContent(formatElement, getNumberFormat());
            itemElement.appendChild(formatElement);
        }

        // Only INTEGER has a text form, so the restriction element is written only when the
        // restriction is INTEGER.
        if (getRestriction() != 0) {
            Element restrictionElement = dom.createElement("restriction");
            String restriction = null;
            switch (getRestriction()) {
            case INTEGER:
                restriction = "integer";
                break;
            default:
                restriction = null;
                break;
            }
            if (restriction != null) {
                XmlTools.setTextContent(restrictionElement, restriction);
                itemElement.appendChild(restrictionElement);
            }
        }

        if (getMaxValue() != null) {
            Element maxElement = dom.createElement("max");
            XmlTools.setTextContent(maxElement, getMaxValue().toString());
            itemElement.appendChild(maxElement);
        }

        if (getMinValue() != null) {
            Element minElement = dom.createElement("min");
            XmlTools.setTextContent(minElement, getMinValue().toString());
            itemElement.appendChild(minElement);
        }

        if (getDefaultValue() != null) {
            Element defaultElement = dom.createElement("default");
            XmlTools.setTextContent(defaultElement, getDefaultValue().toString());
            itemElement.appendChild(defaultElement);
        }

        // Unit labels are written whenever non-null, so an empty label survives a save and reload
        // as an empty element.
        if (getUnitStringLeft() != null) {
            Element ulElement = dom.createElement("unitStringLeft");
            XmlTools.setTextContent(ulElement, getUnitStringLeft());
            itemElement.appendChild(ulElement);
        }

        if (getUnitStringRight() != null) {
            Element urElement = dom.createElement("unitStringRight");
            XmlTools.setTextContent(urElement, getUnitStringRight());
            itemElement.appendChild(urElement);
        }
        Element urElement = dom.createElement("inputNumberAlignRight");
        XmlTools.setTextContent(urElement, Boolean.toString(isInputNumberAlignRight()));
        itemElement.appendChild(urElement);

        return itemElement;
    }

    /*
     * (非 Javadoc)
     * @see
     * jp.co.fenritia.insuite.smartcab.FormItem#setProperties(jp.co.fenritia
     * .insuite.smartcab.HttpFormParameters,
     * jp.co.fenritia.insuite.smartcab.SmartForm, boolean)
     */
    public void setProperties(HttpFormParameters params, SmartForm form, boolean isFirstTime) {
        // On first display of the settings form nothing is read, so the item keeps its loaded
        // settings.
        if (isFirstTime) {
            return;
        }

        // For example, "２０" is converted to "20" and sets size 20 with the flag true. "abc" or an
        // empty field sets the flag false and leaves size at its previous value for isValid to
        // report.
        strSizeValue = StringUtil.wtrim(params.getParameter(ELM_SIZE));
        if (strSizeValue != null && strSizeValue.length() > 0) {
            try {
                // 全角数字も可能に
                strSizeValue = KanaConverter.hankakuConvert(strSizeValue);

                int size = Integer.parseInt(strSizeValue);
                setSize(size);
                setSizeNumFlg(true);
            } catch (NumberFormatException e) {
                setSizeNumFlg(false);
            }
        } else {
            setSizeNumFlg(false);
        }

        setNumberFormat(StringUtil.wtrim(params.getParameter("numberFormat")));

        // A NumberFormatException from the exponent check or the parse leaves defaultValue null
        // while strDefaultValue keeps the text, which is how isValid flags a non-numeric default.
        // An empty field also ends with null, and isValid accepts that because the text is empty.
        // When the trimmed parameter is null, the previous default is kept.
        strDefaultValue = StringUtil.wtrim(params.getParameter("defaultValue"));
        if (strDefaultValue != null) {
            try {
                strDefaultValue = KanaConverter.hankakuConvert(strDefaultValue);

                // 数字以外の文字を含んでいる場合に例外発生させるため
                BigDecimalUtil.checkNotContainsExponent(strDefaultValue);
                BigDecimal defaultValue = new BigDecimal(strDefaultValue);
                setDefaultValue(defaultValue);
            } catch (NumberFormatException e) {
                setDefaultValue(null);
            }
        }

        // "1" selects INTEGER, and any other number or non-numeric text selects 0; an absent
        // parameter keeps the current restriction.
        String strRestriction = params.getParameter("restriction");
        if (strRestriction != null) {
            try {
                int restriction = Integer.parseInt(strRestriction);
                switch (restriction) {
                case INTEGER:
                    setRestriction(INTEGER);
                    break;
                default:
                    setRestriction(0);
                }
            } catch (NumberFormatException e) {
                setRestriction(0);
            }
        }

        // Same pattern as the default: failed parsing leaves maxValue null with the raw text kept
        // for isValid.
        strMaxValue = StringUtil.wtrim(params.getParameter("maxValue"));
        if (strMaxValue != null) {
            try {
                strMaxValue = KanaConverter.hankakuConvert(strMaxValue);
                BigDecimalUtil.checkNotContainsExponent(strMaxValue);
                BigDecimal maxValue = new BigDecimal(strMaxValue);
                setMaxValue(maxValue);
            } catch (NumberFormatException e) {
                // Validation の時に調べるためここでは例外を上に投げない
                setMaxValue(null);
            }
        }

        strMinValue = StringUtil.wtrim(params.getParameter("minValue"));
        if (strMinValue != null) {
            try {
                strMinValue = KanaConverter.hankakuConvert(strMinValue);
                BigDecimalUtil.checkNotContainsExponent(strMinValue);
                BigDecimal minValue = new BigDecimal(strMinValue);
                setMinValue(minValue);
            } catch (NumberFormatException e) {
                // Validation の時に調べるためここでは例外を上に投げない
                setMinValue(null);
            }
        }

        // Unit labels are stored untrimmed, exactly as submitted.
        String unitStringLeft = params.getParameter("unitStringLeft");
        unitLeftValue = unitStringLeft;
        setUnitStringLeft(unitStringLeft);

        String unitStringRight = params.getParameter("unitStringRight");
        unitRightValue = unitStringRight;
        setUnitStringRight(unitStringRight);
        
        // Boolean.parseBoolean gives true only for "true" in any letter case; an absent parameter
        // gives false.
        String flag = params.getParameter("inputNumberAlignRight");
        setInputNumberAlignRight(Boolean.parseBoolean(flag));

        /*
         * 単位文字列が長すぎる場合は
         * 残りのプロパティ処理を終了させる
         */
        if (StringUtils.isNotBlank(unitStringLeft) && unitStringLeft.length() > 500) {
            return;
        }
        if (StringUtils.isNotBlank(unitStringRight) && unitStringRight.length() > 500) {
            return;
        }
        super.setAutoCalculateProperties(params, form);
        setUseJS(params.getParameter("useJS"));
    }

    /*
     * (非 Javadoc)
     * @see
     * jp.co.fenritia.insuite.smartcab.FormItem#isValid(org.apache.struts.
     * action.ActionMessages)
     */
    public boolean isValid(ActionMessages messages) {
        // Collects every error into messages rather than stopping at the first. The min/max
        // ordering and default-in-range checks run only if nothing failed before them, because
        // they need trustworthy parsed values.
        boolean retValid = true;

        if (isUseAutoCalculate()) {
            // Auto-calculation needs at least one filter expression. A non-empty parseExceptionMap
            // also makes the item invalid, though no message is added here for it.
            List<Map<String, String>> availableFilterExpressionMapList = getAvailableSortedFilterExpressionMapList();

            if (availableFilterExpressionMapList == null || availableFilterExpressionMapList.isEmpty()) {
                messages.add("noFilterExpressionError", new HibikiActionMessage("smartcab.item.DynaChangeableLabel.message.noExpression", "CAB"));
                retValid = false;

            }

            if(!parseExceptionMap.isEmpty()){                
                retValid = false;
            }
        }

        // An unparseable size reports notInteger. Otherwise the range is 1 to 80 inclusive, so 0
        // or 81 reports sizeOutOfRange.
        if (!isSizeNumFlg()) {
            retValid = false;
            messages.add("sizeValue", new ActionMessage("smartcab.item.Number.error.notInteger"));

            // 1から80まで可能、それ以外の場合エラーを出力する
        } else if (getSize() < 1 || getSize() > 80) {
            retValid = false;
            messages.add("sizeValue", new ActionMessage("smartcab.item.Number.error.sizeOutOfRange", new Integer(1), new Integer(80)));
        }

        // getStrDefaultValue returns "" for null, so this runs only when default text was typed.
        // Text present with a null value means it did not parse. Otherwise isOverflow counts the
        // raw text: 39 digits trigger outOfRange, while "-123.45" counts as 5 characters.
        if (StringUtils.isNotEmpty(getStrDefaultValue())) {
            if (getDefaultValue() == null) {
                retValid = false;
                messages.add("defaultValue", new ActionMessage("smartcab.error.item.Number.stringInput"));
            } else if (isOverflow(getStrDefaultValue())) {
                retValid = false;
                messages.add("defaultValue", new ActionMessage("smartcab.item.Number.error.outOfRange"));
            }
        }

        // getStrMinValue can be null; StringUtils.isNotEmpty treats null as empty, so an untouched
        // minimum is not checked.
        if (StringUtils.isNotEmpty(getStrMinValue())) {
            if (getMinValue() == null) {
                retValid = false;
                messages.add("minValue", new ActionMessage("smartcab.error.item.Number.stringInput"));
            } else if (isOverflow(getStrMinValue())) {
                retValid = false;
                messages.add("minValue", new ActionMessage("smartcab.item.Number.error.outOfRange"));
            }
        }

        if (StringUtils.isNotEmpty(getStrMaxValue())) {
            if (getMaxValue() == null) {
                retValid = false;
                messages.add("maxValue", new ActionMessage("smartcab.error.item.Number.stringInput"));
            } else if (isOverflow(getStrMaxValue())) {
                retValid = false;
                messages.add("maxValue", new ActionMessage("smartcab.item.Number.error.outOfRange"));
            }
        }

        // The raw text must parse as a BigInteger, so "1.5" and also "1.0" fail here even though
        // 1.0 is numerically whole.
        if (getRestriction() == INTEGER) {
            if (getDefaultValue() != null) {
                try {
                    new BigInteger(strDefaultValue);
                } catch (NumberFormatException e) {
                    retValid = false;
                    messages.add("defaultValue", new ActionMessage("smartcab.item.Number.error.notInteger"));
                }
            }
            if (getMinValue() != null) {
                try {
                    new BigInteger(strMinValue);
                } catch (NumberFormatException e) {
                    retValid = false;
                    messages.add("minValue", new ActionMessage("smartcab.item.Number.error.notInteger"));
                }
            }
            if (getMaxValue() != null) {
                try {
                    new BigInteger(strMaxValue);
                } catch (NumberFormatException e) {
                    retValid = false;
                    messages.add("maxValue", new ActionMessage("smartcab.item.Number.error.notInteger"));
                }
            }
        }

        // BigDecimal.compareTo ignores scale, so min 1.0 and max 1 are equal and accepted; only
        // min greater than max fails.
        if (getMinValue() != null && getMaxValue() != null && retValid) {
            if (getMinValue().compareTo(getMaxValue()) > 0) {
                retValid = false;
                messages.add("minValue", new ActionMessage("smartcab.item.Number.message.minMax"));
            }
        }

        // For example, min 0, max 10 and default 11 fail because max.compareTo(11) < 0. An absent
        // bound does not limit the default.
        if (getDefaultValue() != null && retValid) {
            BigDecimal defaultValue = getDefaultValue();
            if (getMinValue() != null && getMinValue().compareTo(defaultValue) > 0 || getMaxValue() != null && getMaxValue().compareTo(defaultValue) < 0) {
                retValid = false;
                messages.add("defaultValue", new ActionMessage("smartcab.item.Number.message.outOfRange"));
            }
        }
        
        // These checks run regardless of earlier errors, using the untrimmed submitted labels;
        // only non-blank labels longer than 500 characters fail.
        if (StringUtils.isNotBlank(unitLeftValue) && unitLeftValue.length() > 500) {
            retValid = false;
            messages.add("unitStringLeft", new ActionMessage("BulkLoadError.overLength"));
        }
        if (StringUtils.isNotBlank(unitRightValue) && unitRightValue.length() > 500) {
            retValid = false;
            messages.add("unitStringRight", new ActionMessage("BulkLoadError.overLength"));
        }

        return retValid;
    }

    /**
     * All validation errors use the "CAB" message bundle.
     */
    private ActionErrorException createValidationError(String messageResource) {
        return new ActionErrorException(messageResource, "CAB");
    }

    private ActionErrorException getInvalidNumberError() {
        return createValidationError("smartcab.error.item.all.validation");
    }

    private ActionErrorException getOutOfRangeError() {
        return createValidationError("smartcab.item.Number.error.outOfRange");
    }

    /**
     * Passes 38 as the message argument so the text can show the digit limit.
     */
    private ActionErrorException getOverPrecisionError() {
        return new ActionErrorException("smartcab.item.Number.error.overPrecision", "CAB", HIBIKI_NUMBER_PRECISION);
    }

    private ActionErrorException getIntegerError() {
        return createValidationError("smartcab.item.Number.error.notInteger");
    }

    /**
     * On failure the error is stored on numberData and the data is marked invalid; on success
     * numberData is left unchanged. Used by parseHttpFormParameters and checkData.
     */
    public boolean checkRestriction(BigDecimal value, NumberData numberData) {
        ActionErrorException exception = validateRestriction(value);
        if (exception != null) {
            numberData.setValidFlag(false);
            numberData.setValidationException(exception);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 与えられた値が制限を満たしているかどうかをチェックします。
     * @param value チェックする値
     * @return 制限を満たさない場合のエラー。有効な値であれば <code>null</code>
     */
    public ActionErrorException validateRestriction(BigDecimal value) {
        // Checks run in order max, min, integer, limitation, and the first failure wins. value
        // must be non-null, since each branch dereferences it. Bound violations use the generic
        // validation message, not outOfRange. The integer test uses scale, so 5 passes but 5.0
        // (scale 1) fails.
        ActionErrorException error = null;
        if (maxValue != null && value.compareTo(maxValue) > 0) {
            error = getInvalidNumberError();
        } else if (minValue != null && value.compareTo(minValue) < 0) {
            error = getInvalidNumberError();
        } else if (restriction == INTEGER && value.scale() != 0) {
            error = getIntegerError();
        } else {
            error = validateLimitation(value);
        }

        return error;
    }

    /**
     * 与えられた値が数値の最大文字数、最大桁数を満たしているか否かをチェックする
     *
     * @param value BigDecimal 型の値
     * @return 満たさない場合のエラー。有効であれば <code>null</code>
     */
    private ActionErrorException validateLimitation(BigDecimal value) {
        // Over 480 characters in plain form gives outOfRange; otherwise more than 38 characters
        // once '-' and '.' are removed gives overPrecision. For example, 1E+100 is "1" followed by
        // 100 zeros: 101 characters, under 480, but 101 digits, so overPrecision.
        ActionErrorException error = null;
        String strValue = value.toPlainString();
        if (strValue != null && strValue.length() > 480) {
            error = getOutOfRangeError();
        } else if (isOverflow(strValue)) {
            error = getOverPrecisionError();
        }

        return error;
    }

    /**
     * 与えられた値がhibikiのプレシジョンを越えているかをチェック
     *
     * @param strNumber 確認したい文字列
     * @return 越えている場合true, それ以外false
     */
    private boolean isOverflow(String strNumber) {
        // Only '-' and '.' are removed, and leading zeros still count: "-0.05" becomes "005",
        // length 3.
        String s = strNumber.replaceAll("[-\\.]", "");
        if (s.length() > HIBIKI_NUMBER_PRECISION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 一括読み込み時の値をバリデーションする
     * @param _value 値を表すオブジェクト
     * @return 有効であれば <code>null</code>
     */
    public ActionErrorException validateForBulkLoad(Object _value) {
        // Applies only the length and precision limits, not this item's min, max or integer
        // restriction, because validateValueAsNumber works on a fresh instance.
        return validateValueAsNumber(_value);
    }

    /**
     * BigDecimal もしくは BigDecimal で読み込めそうな文字列からなる値のバリデーションを行う
     * @param _value 値を表すオブジェクト
     * @return 有効であれば <code>null</code>
     */
    public static ActionErrorException validateValueAsNumber(Object _value) {
        // Null and blank input count as valid. A BigDecimal skips text parsing. A string is
        // trimmed but not half-width converted, so "abc" or full-width digits give
        // numberFormatError, while "1.5" passes.
        if (_value == null) {
            return null;
        }
        NumberItem numberItem = new NumberItem();
        if (_value instanceof BigDecimal) {
            return numberItem.validateLimitation((BigDecimal) _value);
        }

        String value = StringUtils.trimToNull(_value.toString());
        if (value == null) {
            return null;
        }

        try {
            //数字以外の文字がある場合 NumberFormatException を発生させる
            BigDecimalUtil.checkNotContainsExponent(value);
            return numberItem.validateLimitation(new BigDecimal(value));
        } catch (NumberFormatException e) {
            return new ActionErrorException("BulkLoadError.numberFormatError", "CAB");
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#parseHttpFormParameters
     * (jp.co.fenritia.insuite.smartcab.HttpFormParameters,
     * jp.co.fenritia.insuite.smartcab.SmartDatabase, boolean)
     */
    public AbstractFormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime) throws Exception {
        // The parameter name comes from getHtmlFormName with the database id, or 0 without a
        // database; getHtmlInputElement builds the same name, so the ids must match.
        long dbid = database != null ? database.getId() : 0;
        String strValue = param.getParameter(getHtmlFormName(dbid));

        // The new data already carries the default value from createNewDataObject.
        NumberData numberData = (NumberData) createNewDataObject(database);

        // On first display the request is ignored and only error messages are cleared, so the
        // default shows. Later, a missing parameter returns null, and a present one clears the
        // data before the new text is applied.
        if (isFirstTime) {
            strValue = null;
            numberData.errorMessageClear();
        } else if (strValue == null) {
            return null;
        } else {
            numberData.clear();
        }

        // http から読み込んだ値があればバリデーションする
        if (strValue != null) {
            strValue = StringUtil.wtrim(strValue); //文頭,文末に含まれる空白文字を削除
            if (strValue.length() > 0) {
                strValue = KanaConverter.hankakuConvert(strValue);
                try {
                    BigDecimal data;
                    // A leading '=' makes the rest an expression evaluated against this form and
                    // the database's cabinet. Any failure, including a null database, is rethrown
                    // as NumberFormatException so it gets the same stringInput error as
                    // non-numeric text.
                    if (strValue.startsWith("=")) {
                        DynaChangeExpressionHandler dyna = new DynaChangeExpressionHandler(this, getForm(), strValue.substring(1));
                        try {
                            data = DynaChangeHandler.parseAsBigDecimal(null, dyna.evaluate(database.getCabinet(), 0, null, new HashMap<>(), new HashMap<>(), new HashMap<>(), false));
                        } catch (Throwable t) {
                            if (log.isTraceEnabled()) {
                                log.trace("failed to evaluate numeric expression " + strValue, t);
                            }
                            throw new NumberFormatException(strValue);
                        }
                    } else {
                        // 数字以外の文字を含んでいる場合に例外発生させるため
                        BigDecimalUtil.checkNotContainsExponent(strValue);
                        data = new BigDecimal(strValue);
                    }
                    // checkRestriction marks the data invalid on failure; an invalid value is
                    // still stored, but with restriction 0 instead of the item's restriction.
                    checkRestriction(data, numberData);
                    if (!numberData.isValid()) {
                        numberData.setValue(data, 0);
                    } else {
                        numberData.setValue(data, restriction);
                    }
                } catch (NumberFormatException e) {
                    numberData.setValidFlag(false);
                    numberData.setValidationException(new ActionErrorException("smartcab.error.item.Number.stringInput", "CAB"));
                } finally {
                    // Runs whether parsing succeeded or not, so the trimmed, half-width text is
                    // kept as strValue and getHtmlInputElement redisplays what the user typed.
                    numberData.setStrValue(strValue);
                }
            }
        } else if (numberData instanceof NumberData && isAllowNaNValue()) {
            numberData.setValue((BigDecimal) null);
        }

        // The must-input check applies only at commit time and only to absent or empty input.
        if (isCommitTime(param) && getMustInputFlag() != 0 && (strValue == null || (strValue != null && strValue.length() == 0))) {
            numberData.checkMustInputError();
        }
        return numberData;
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#createNewDataObject
     * (jp.co.fenritia.insuite.smartcab.SmartDatabase)
     */
    public AbstractFormItemData createNewDataObject(SmartDatabase database) {
        // Uses the same signature as createEmptyData, plus the default value applied with the
        // item's restriction.
        NumberData data = new NumberData();
        data.setNumberFormat(numberFormat);
        data.setSignature(database != null ? database.getId() : 0, 0L, this.getId(), this.getDefId());
        data.setValue(getDefaultValue(), getRestriction());
        return data;
    }

    /*
     * (非 Javadoc)
     *
     * @see jp.co.fenritia.insuite.smartcab.FormItem#isSortable()
     */
    public boolean isSortable() {
        return true;
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.co.fenritia.insuite.smartcab.FormItem#createSorter(jp.co.fenritia
     * .insuite.smartcab.SmartCabinet, boolean,
     * jp.co.fenritia.hibiki.smartdb.api.DelFlag)
     */
    public DataRecordSorter createSorter(SmartCabinet cabinet, boolean order, DelFlag delFlag) {
        // Builds the sort query on the item's data table: PARAM3 is the sort key, VER=0 rows only,
        // and DEL_FLAG is 1 for DelFlag.DELETED or 0 otherwise. The ITEM_ID filter is added as a
        // bound parameter only when defId is 0. Rows whose PARAM1 is the text 'null' or 'NULL' are
        // left out.
        StringBuilder sqlbuf = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();

        sqlbuf.append("SELECT DB_ID,RECORD_ID,PARAM3 AS SORT_VAL FROM ");
        sqlbuf.append(AbstractFormItemDataDAO.getTableName(cabinet, this.getDefId()));
        sqlbuf.append(" WHERE VER=0 AND DEL_FLAG=");
        sqlbuf.append((delFlag == DelFlag.DELETED) ? 1 : 0);
        if (this.getDefId() == 0) {
            sqlbuf.append(" AND ITEM_ID = ? ");
            binds.add(this.getId());
        }
        sqlbuf.append(" AND PARAM1!='null'  AND PARAM1!='NULL' ");

        SqlDataRecordSorter sorter = new SqlDataRecordSorter(order, sqlbuf.toString(), binds.toArray());
        sorter.setItemId(this.getId());
        return sorter;
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#getFinderWorkerClass
     * ()
     */
    protected Class<NumberDataFinder> getFinderWorkerClass() {
        return NumberDataFinder.class;
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#cloneFormItem(jp
     * .co.fenritia.insuite.smartcab.SmartForm,
     * jp.co.fenritia.insuite.smartcab.FormBlock, int)
     */
    public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId) {
        // Copies the parsed settings onto a new item from the superclass; the raw text fields,
        // sizeNumFlg and the unit copies used by isValid are not copied.
        FormItem _item = super.createFormItem(form, block);
        NumberItem item = (NumberItem) _item;
        item.setDefaultValue(this.getDefaultValue());
        item.setMaxValue(this.getMaxValue());
        item.setMinValue(this.getMinValue());
        item.setNumberFormat(this.getNumberFormat());
        item.setSize(this.getSize());
        item.setRestriction(this.getRestriction());
        item.setUnitStringLeft(this.getUnitStringLeft());
        item.setUnitStringRight(this.getUnitStringRight());
        item.setInputNumberAlignRight(this.isInputNumberAlignRight());
        return item;
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#renderSearchBox
     * (jp.co.fenritia.insuite.smartcab.TableView,
     * javax.servlet.http.HttpServletRequest,
     * jp.co.fenritia.insuite.smartcab.DataFilterRecord)
     */
    public Object renderSearchBox(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) throws Exception {
        // The span is keyed by item id, converts input to half-width, and takes its current values
        // from the request.
        HtmlSpanSetter s = new HtmlSpanSetter(String.valueOf(getId()));
        s.setConvertToHankaku(true);
        s.setValues(request);
        String rangeName = this.getLocalizedTitle();
        String searchBoxDisplayName = tableView.getProperty(String.format("i%d_searchBoxDisplayName", this.getId()));
        String viewDisplayName = tableView.getProperty(String.format("i%d_displayName", this.getId()));
        // The key has the form "i<cabinetId>_<itemId>", for example "i3_12", matching
        // TableViewColumn keys.
        String key = String.format("i%d_%d", tableView.getCabinet().getId(), this.getId());
        // Label precedence: the view's search-box name for this item, then the view's column
        // display name if the item is a listed column, otherwise the localized title.
        if (StringUtils.isNotEmpty(searchBoxDisplayName)) {
            rangeName = searchBoxDisplayName;
        } else if (this.isIncludeListColumn(key, tableView)) {
            if (StringUtils.isNotEmpty(viewDisplayName)) {
                rangeName = viewDisplayName;
            }
        }
        s.setRangeSeparator(messages.get("EditFilter.RangeSeparator.label", "CAB", new Object[]{rangeName}));
        return s.toString();
    }

    /**
     * Linear scan over the view's columns; true on the first exact key match.
     */
    private boolean isIncludeListColumn(String key, TableView tableView) {
        for (TableViewColumn col : tableView.getColumnList()) {
            if (col.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#renderClearJS(jp
     * .co.fenritia.insuite.smartcab.TableView,
     * javax.servlet.http.HttpServletRequest,
     * jp.co.fenritia.insuite.smartcab.DataFilterRecord)
     */
    public Object renderClearJS(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec) throws Exception {
        // Built with the same item-id key as renderSearchBox, so the clear script targets that
        // span.
        HtmlSpanSetter s = new HtmlSpanSetter(String.valueOf(getId()));
        return s.getClearJS();
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#createDataFilterRecordInstance
     * (jp.co.fenritia.insuite.smartcab.SmartCabinet)
     */
    public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet) {
        return new DataFilterRecordNumber(cabinet);
    }

    public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
        return new LinkageRecordNumber(cabinet);
    }

    /**
     * Returns "" instead of null, unlike getStrMaxValue and getStrMinValue, which can return null.
     */
    public String getStrDefaultValue() {
        return strDefaultValue != null ? strDefaultValue : "";
    }

    public void setStrDefaultValue(String strDefaultValue) {
        this.strDefaultValue = strDefaultValue;
    }

    public String getStrMaxValue() {
        return strMaxValue;
    }

    public void setStrMaxValue(String strMaxValue) {
        this.strMaxValue = strMaxValue;
    }

    public String getStrMinValue() {
        return strMinValue;
    }

    public void setStrMinValue(String strMinValue) {
        this.strMinValue = strMinValue;
    }

    /**
     * @return the strSizeValue
     */
    public String getStrSizeValue() {
        return strSizeValue;
    }

    /**
     * @param strSizeValue the strSizeValue to set
     */
    public void setStrSizeValue(String strSizeValue) {
        this.strSizeValue = strSizeValue;
    }

    /**
     * @return the sizeNumFlg
     */
    public boolean isSizeNumFlg() {
        return sizeNumFlg;
    }

    /**
     * @param sizeNumFlg the sizeNumFlg to set
     */
    public void setSizeNumFlg(boolean sizeNumFlg) {
        this.sizeNumFlg = sizeNumFlg;
    }

    /**
     * In HAlignMode, halign 1 centres and 2 right-aligns, and any other value sets no style;
     * outside HAlignMode the input is always right-aligned. With null data the value is left
     * unset.
     */
    public HtmlInputElement getHtmlInputElement(long cabinetId, NumberData data) {
        HtmlInputElement result = new HtmlInputElement();
        result.setType("text");

        // 右寄せ(初期値)
        if (this.getHAlignMode()) { 
            switch(this.getHalign()) {
            case 1:
                result.setStyle("text-align:center;");
                break;
            case 2:
                result.setStyle("text-align:right;");
                break;
            }
        } else {
            result.setStyle("text-align:right;");
        }
        result.setName(this.getHtmlFormName(cabinetId));
        if (data != null) {
            result.setValue(data.getStrValue() != null ? data.getStrValue() : "");
        }
        result.setSize(this.getSize());
        return result;
    }

    /**
     * Uses cabinet id 0 for the field name and shows the default in plain notation, or "" when
     * there is none.
     */
    public HtmlInputElement getHtmlDisabledInputElement() {
        HtmlInputElement result = getHtmlInputElement(0, null);
        result.setDisabled(true);

        // 空欄でなく、初期値（数字のある場合のみ）を入れる
        result.setValue(this.getDefaultValue() != null ? getDefaultValue().toPlainString() : "");
        return result;
    }

    /**
     * csvエクスポートの対象か
     */
    public boolean isCSVExportable() {
        return _isCSVExportable();
    }

    /**
     * Exposes size, bounds, default, units and alignment; numberFormat and restriction are not
     * included.
     */
    public JSONObject toJSONObject() {
        return super.toJSONObject()
                .put("size", getSize())
                .put("maxValue", getMaxValue())
                .put("minValue", getMinValue())
                .put("defaultValue", getDefaultValue())
                .put("unitStringRight", getUnitStringRight())
                .put("unitStringLeft", getUnitStringLeft())
                .put("inputNumberAlignRight", isInputNumberAlignRight());
    }

    @Override
    public FormItemFinderCondition createFormItemFinder() {
        return new DLC_NumberDataFinder();
    }

    @Override
    public AbstractFormItemData createEmptyData(SmartDatabase database) {
        // Same setup as createNewDataObject but without applying the default value, so the data
        // starts empty.
        NumberData data = new NumberData();
        data.setNumberFormat(numberFormat);
        data.setSignature(database != null ? database.getId() : 0, 0L, this.getId(), this.getDefId());
        return data;
    }

    @Override
    public void checkData(AbstractFormItemData data) {
        NumberData numberData=(NumberData)data;
        BigDecimal numData = numberData.getValue();
        if (numData != null) {
            checkRestriction(numData, numberData);
        }
        if (this.getMustInputFlag() != 0 && numData == null) {
            numberData.checkMustInputError();
        }

    }
}
