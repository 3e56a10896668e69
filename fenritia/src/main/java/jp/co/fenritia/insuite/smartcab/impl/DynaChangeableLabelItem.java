/*
 * A configurable form item that shows a value computed from an expression or from filter
 * expressions, optionally lets the user edit it, and stores it as text (type 2), a number (type 1)
 * or a date (type 4 in the switches). Its settings are read from an XML element in createInstance,
 * written back in marshalizeItem, updated from HTTP parameters in setProperties and checked in
 * isValid. setProperties leaves allowEditErrors and strEditSize for isValid to report, so isValid
 * reflects the settings last posted. The dataType field decides which data object, finder worker,
 * sorter SQL, search box, filter record and linkage record each of the other methods produces.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_NumberDataFinder;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordDate;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordNumber;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordText;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.HtmlInputElement;
import jp.co.fenritia.insuite.common.form.HtmlSpanSetter;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordSorter;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.helper.NumberFormatter;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordDate;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordNumber;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordText;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlDataRecordSorter;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DynaChangeableLabelItem extends AbstractFormItem implements DynaChangeableItem, AutoCalculateItem, DynaChangeableTriggerItem
{
  /**
   * One logger for the class: it records parse errors from createInstance and setProperties, is
   * passed to NumberFormatter, and reports unsupported types in createSorter.
   */
  private static Log log = LogFactory.getLog(DynaChangeableLabelItem.class);

  public static final String TYPE_DESCRIPTOR = "DynaChangeableLabel";
  /**
   * The methods below branch on 1 (NumberData), 2 (text) and 4 (DateData); a new item starts as
   * text.
   */
  private int dataType = 2;
  private static final int DEFAULT_DATA_TYPE = 2;
  private boolean allowEdit = false;
  /**
   * Held as the string "false" or "true" rather than a boolean, because that is the form
   * getDisplayUseJS hands out.
   */
  private String displayUseJS = "false";

  private String numberFormat = null;
  /**
   * Raw edit-size text as posted, kept apart from editSize so isValid can see input that did not
   * become the size: for example "abc" leaves editSize at 10 while this field stays "abc", and the
   * two then differ.
   */
  private String strEditSize = null;
  private int editSize = 10;

  /**
   * Types a user may choose through setProperties; any other posted number falls back to
   * DEFAULT_DATA_TYPE. setDataType does no such check, so XML can still set type 4, which the
   * switches handle.
   */
  private static final int[] DATA_TYPES = { 2, 1 };

  private static final String ELM_DATA_TYPE = "data-type";

  private static final String ELM_EXPRESSION = "expression";
  private static final String ELM_NUMBER_FORMAT = "number-format";
  private static final String ELM_EDIT_SIZE = "edit-size";

  /**
   * A two-character literal, an empty double-quoted string, that replaceItemWithValue puts into an
   * expression in place of a missing value.
   */
  private static final String EMPTY = "\"\"";

  /**
   * Filled by setProperties when required input is asked for on an item that cannot be edited, and
   * added to the messages by isValid.
   */
  private ActionMessages allowEditErrors;

  /**
   * Saved as the "dynaItemAlignRight" XML element and copied by cloneFormItem.
   */
  private boolean dynaItemAlignRight= false;

  public boolean isDynaItemAlignRight() {
	return dynaItemAlignRight;
  }

  public void setDynaItemAlignRight(boolean dynaItemAlignRight) {
	this.dynaItemAlignRight = dynaItemAlignRight;
  }


  /**
   * The constructor is private, so instances come only from these factories; this one attaches the
   * form and block and leaves every other setting at its default.
   */
  public static DynaChangeableLabelItem createInstance(SmartForm form, FormBlock block)
  {
    DynaChangeableLabelItem item = new DynaChangeableLabelItem();
    item.setForm(form);
    item.setBlock(block);
    return item;
  }

  /**
   * Common properties are applied first, then each child element is matched by name; names not
   * listed here are skipped, and a data-type that is not a number is logged and leaves the type at
   * 2.
   */
  public static DynaChangeableLabelItem createInstance(SmartForm form, FormBlock block, Element itemElement)
  {
    DynaChangeableLabelItem item = createInstance(form, block);
    item.setCommonProperties(form, block, itemElement);

    // With no element the item keeps its defaults apart from what setCommonProperties set.
    if (itemElement == null)
    {
      return item;
    }

    NodeList elements = itemElement.getChildNodes();
    for (int i = 0; i < elements.getLength(); i++)
    {
      Node node = elements.item(i);
      // Text and whitespace nodes between the elements are skipped.
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        String nodeName = node.getNodeName();
        if (ELM_DATA_TYPE.equals(nodeName))
        {
          try
          {
            item.setDataType(XmlTools.getIntValue(node));
          }
          catch (NumberFormatException e)
          {
            log.error(e);
          }
        }
        else if (ELM_NUMBER_FORMAT.equals(nodeName))
        {
          item.setNumberFormat(XmlTools.getTextContent(node));
        }
        else if ("allow-edit".equals(nodeName))
        {
          item.setAllowEdit(XmlTools.getBooleanValue(node, false));
        }
        else if (ELM_EDIT_SIZE.equals(nodeName))
        {
          item.setEditSize(XmlTools.getIntValue(node));
        }
        else if("dynaItemAlignRight".equals(nodeName))
        {
        	item.setDynaItemAlignRight(XmlTools.getBooleanValue(node, false));
        }

      }
    }

    // 自動計算フラグ設定
    if(StringUtils.isNotEmpty(item.getExpression())) {
      item.setShowReCalculateIcon(true); //再計算ボタンを表示
      item.setDoCalculateOnInit(true); // 画面初期描画時に計算
      item.setAutoCalculateMode(2);
    }

    return item;
  }

  private DynaChangeableLabelItem()
  {
  }

  public int getDataType()
  {
    return dataType;
  }

  public void setDataType(int dataType)
  {
    this.dataType = dataType;
  }

  public int getEditSize()
  {
    return editSize;
  }

  public int getEditSizePixels()
  {
    // Eight pixels per character, so the default size of 10 gives 80 pixels.
    return getEditSize() * 8;
  }

  public void setEditSize(int editSize)
  {
    // Zero or negative sizes are ignored and the previous size stays; isValid then catches it,
    // since for input "0" editSize stays 10 while strEditSize is "0".
    if (editSize > 0)
    {
      this.editSize = editSize;
    }
  }

  public String getStrEditSize()
  {
    // Filled lazily from editSize when no raw text was posted, so after loading from XML it
    // matches editSize and passes the isValid comparison.
    if (strEditSize == null)
    {
      strEditSize = String.valueOf(editSize);
    }
    return strEditSize;
  }

  public void setStrEditSize(String strEditSize)
  {
    this.strEditSize = strEditSize;
  }

  public String getNumberFormat()
  {
    return numberFormat;
  }

  public void setNumberFormat(String displayFormat)
  {
    // The format is trimmed with StringUtil.wtrim; null stays null.
    this.numberFormat = (displayFormat != null) ? StringUtil.wtrim(displayFormat) : null;
  }

  /**
   * Number values are formatted with numberFormat and the request locale; strings are first parsed
   * into a BigDecimal, so "1234.5" is formatted but "abc" comes back unchanged; null and other
   * objects give an empty string.
   */
  public String formatNumber(Object number)
  {

    Locale locale = SessionValidator.getRequestLocale();
    if (number instanceof Number)
    {
      return NumberFormatter.format((Number) number, numberFormat, locale, log);
    }
    else if (number instanceof String)
    {
      try
      {
        // 数値文字列の場合、ここで変換
        BigDecimal value = new BigDecimal((String) number);
        return NumberFormatter.format(value, numberFormat, locale, log);
      }
      catch (NumberFormatException e)
      {
        // 数値文字列では無い場合
        return (String) number;
      }
    }
    else
    {
      return "";
    }
  }

  public String formatAsNumber(Number number)
  {
    // Uses only the request locale; numberFormat plays no part here.
    return NumberFormatter.formatAsNumber(number, SessionValidator.getRequestLocale());
  }
  /*------------------------------------------------------------------
   * 単位表示に関するメソッド（すべてnullを返す）
   *------------------------------------------------------------------*/
  public String getUnitStringLeft()
  {
    // 単位表示はサポートしない
    return null;
  }

  public String getUnitStringRight()
  {
    // 単位表示はサポートしない
    return null;
  }

  public int[] getAvailableTypes()
  {
    // Returns the same static array that setProperties checks posted types against.
    return DATA_TYPES;
  }

  /*------------------------------------------------------------------
   * 値の取得・設定系メソッド
   *------------------------------------------------------------------*/
  @Override
  public FormItemData createNewDataObject(SmartDatabase database)
  {
    AbstractFormItemData data = null;

    // 1 gives NumberData, 4 gives DateData, and any other value falls to TextData, so an unknown
    // type still yields an object.
    switch (dataType)
    {
    case 1:
      data = new NumberData();
      break;

    case 4:
      data = new DateData();
      break;

    default:
      data = new TextData();
    }
    // Database id 0 stands for no database; the record id is read back from the new object itself.
    data.setSignature(database != null ? database.getId() : 0, data.getRecordId(), getId(), getDefId());
    return data;
  }
  /*------------------------------------------------------------------
   * 入力、保存系メソッド
   *------------------------------------------------------------------*/
  @Override
  public String getTypeDescriptor()
  {
    return TYPE_DESCRIPTOR;
  }

  @Override
  protected Element marshalizeItem(Document dom) throws Exception
  {
    // data-type and edit-size are always written, number-format only when one is set, and the
    // alignment flag as "true" or "false".
    Element itemElement = super.createItemElement(dom);
    Element dataTypeElement = dom.createElement(ELM_DATA_TYPE);
    XmlTools.setTextContent(dataTypeElement, String.valueOf(getDataType()));
    itemElement.appendChild(dataTypeElement);
    if (getNumberFormat() != null)
    {
      Element dispFormatElement = dom.createElement(ELM_NUMBER_FORMAT);
      XmlTools.setTextContent(dispFormatElement, getNumberFormat());
      itemElement.appendChild(dispFormatElement);
    }

    Element editSizeElement = dom.createElement(ELM_EDIT_SIZE);
    XmlTools.setTextContent(editSizeElement, String.valueOf(getEditSize()));
    itemElement.appendChild(editSizeElement);

    Element dynaItemAlignRight = dom.createElement("dynaItemAlignRight");
    XmlTools.setTextContent(dynaItemAlignRight, Boolean.toString(isDynaItemAlignRight()));
    itemElement.appendChild(dynaItemAlignRight);

    return itemElement;
  }

  @Override
  public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime)
  {

    // Before the first-time check, so this step runs on every call.
    if (isDisplayUseJS())
    {
      setDisplayUseJS("true");
    }
    if (isFirstTime)
    {
      // On the first call only the display flag above is touched; posted settings are read from
      // the second call on.
      return;
    }
    super.setCommonPropertiesForAutoCalculate(param);
    String strDataType = param.getParameter("dataType");
    if (strDataType != null)
    {
      try
      {
        // The value is assigned only after parsing succeeds, so text that is not a number is
        // logged and the type stays as it was.
        dataType = Integer.parseInt(strDataType);
        boolean ok = false;
        for (int element : DATA_TYPES)
        {
          if (element == dataType)
          {
            ok = true;
            break;
          }
        }

        if (!ok)
        {
          // A number outside DATA_TYPES, such as "4", becomes 2.
          dataType = DEFAULT_DATA_TYPE;
        }
      }
      catch (NumberFormatException e)
      {
        log.error(e);
      }
    }

    // 編集不可の場合は必須入力チェックの設定を許可しない
    String _mustInput = param.getParameter("mustInput");
    // A checked required-input box on a label that cannot be edited raises an error that isValid
    // reports later.
    if (_mustInput != null && _mustInput.equals("on") && ! isAllowEdit()) {
      allowEditErrors = new ActionMessages();
      allowEditErrors.add("allowEditError",
          new ActionMessage("smartcab.item.DynaChangeableLabel.message.allowEditError"));
    }

    setUseJS(param.getParameter("useJS"));
    setNumberFormat(param.getParameter("numberFormat"));

    // Boolean.parseBoolean gives false for null, so an absent checkbox clears the alignment.
    setDynaItemAlignRight(Boolean.parseBoolean(param.getParameter("dynaItemAlignRight")));

    setUseJS(param.getParameter("useJS"));

    strEditSize = StringUtil.wtrim(param.getParameter("editSize"));
    if (strEditSize != null)
    {
      // Per the search-box comment this is a full-width to half-width conversion, so full-width
      // digits for 20 parse as 20.
      strEditSize = KanaConverter.hankakuConvert(strEditSize);
      try
      {
        // A parse failure leaves editSize unchanged while strEditSize keeps the raw text; isValid
        // reports the mismatch.
        setEditSize(Integer.parseInt(strEditSize));
      }
      catch (NumberFormatException e)
      {
        // 数値でない入力はisValidでエラーとする
      }
    }

  }

  /**
   * 数値項目の桁数チェック <br>
   *
   * @param strNumber 数値項目の文字列
   * @return true オーバーフローが発生、false 正常
   */
  private boolean isOverflow(String strNumber) {
    // Minus signs and decimal points are removed and the remaining characters counted against
    // NumberItem.HIBIKI_NUMBER_PRECISION: "-123.45" gives "12345", five digits, and "0.001" gives
    // "0001", four, since leading zeros count. Callers pass toPlainString so no exponent appears.
    String s = strNumber.replaceAll("[-\\.]", "");
    if(s.length() > NumberItem.HIBIKI_NUMBER_PRECISION) {
      return true;
    }
    return false;
  }

  @Override
  public FormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean isFirstTime)
      throws Exception
  {
    FormItemData data = null;
    // Items that cannot be edited return null, so nothing posted for them is read.
    if (isAllowEdit())
    {
      data = createNewDataObject(database);

      long dbid = database != null ? database.getId() : 0;
      // The field name depends on the database id, 0 when there is none.
      String strValue = param.getParameter(getHtmlFormName(dbid));
      if (strValue != null)
      {
        String value = StringUtil.wtrim(strValue);
        if (data instanceof TextData)
        {
          ((TextData) data).setValue(value);
        }
        else if (data instanceof NumberData)
        {
          // Number input is converted to half-width before parsing, as in setProperties.
          value = KanaConverter.hankakuConvert(value);
          NumberData numberData = (NumberData) data;
          if (value != null && value.length() > 0)
          {
            try
            {
              // Exponent notation and text that BigDecimal cannot parse both reach the
              // NumberFormatException branch, which marks the data invalid.
              BigDecimalUtil.checkNotContainsExponent(value);
              BigDecimal numberValue = new BigDecimal(value);
              // 数値型の桁数チェック処理
              if(isOverflow(numberValue.toPlainString())) {
                numberData.setValidFlag(false);
                ActionErrorException e = new ActionErrorException("smartcab.item.Number.error.overPrecision", "CAB", (NumberItem.HIBIKI_NUMBER_PRECISION));
                numberData.setValidationException(e);
              } else {
                numberData.setValue(numberValue);
              }
            }
            catch (NumberFormatException e)
            {
              // 数値の文字列入力
              numberData.setValidFlag(false);
              ActionErrorException ve = new ActionErrorException("smartcab.error.item.Number.stringInput", "CAB");
              numberData.setValidationException(ve);
            }
            finally
            {
              // The raw posted text is always kept so the form can show exactly what the user
              // typed, valid or not.
              numberData.setStrValue(strValue);
            }
          }
          else
          {
            // An empty field clears the number to null rather than marking an error.
            numberData.setValue((BigDecimal) null);
          }
        }
      }
      else
      {
        // パラメータが無い場合
        if (data instanceof NumberData)
        {
          // With no parameter, the number is set to null only when NaN values are allowed;
          // otherwise the new object stays as created.
          if (isAllowNaNValue())
          {
            ((NumberData) data).setValue((BigDecimal) null);
          }
        }
      }
      // 必須チェック
      if (!isFirstTime && getMustInputFlag() != 0 && isCommitTime(param)
          && (strValue == null || strValue.length() == 0))
      {
        if(data instanceof TextData) {
          ((TextData) data).checkMustInputError();
        } else if(data instanceof NumberData){
          ((NumberData) data).checkMustInputError();
        }
      }
    }
    return data;
  }

  public String addQuotes(String str)
  {
    // Wraps the text in double quotes as given: abc becomes "abc".
    return "\"" + str + "\"";
  }

  /**
   * Turns a lookup reference into its key by dropping single quotes, "lookup(" and ")":
   * lookup('12') becomes 12.
   */
  public String replaceToKey(String str)
  {
    str = StringUtils.remove(str, '\'');
    str = StringUtils.remove(str, "lookup(");
    str = StringUtils.remove(str, ")");
    return str;
  }

  /**
   * 数式中のキーを値で置き換える
   *
   * @param expression 数式
   * @param key 置き換えるキー
   * @param temp 値
   * @return 置き換え後の数式
   */
  public String replaceItemWithValue(String expression, String key, Object temp)
  {

    // String.replace swaps every occurrence of the key. Numbers go in bare, other values in double
    // quotes, and null in the empty quoted literal: for "a+b" with key a, value 3 gives "3+b" and
    // value x gives "\"x\"+b".
    if (temp != null)
    {
      if (temp instanceof NumberData || temp instanceof BigDecimal || temp instanceof Number)
      {
        if (temp.toString() != null)
        {
          expression = expression.replace(key, temp.toString());
          return expression;
        }
        else
        {
          // A number whose string form is null becomes 0 only when NaN values are allowed;
          // otherwise it falls through to the empty literal.
          if (isAllowNaNValue())
          {
            expression = expression.replace(key, "0");
            return expression;
          }
        }
      }
      else if (temp.toString() != null)
      {
        expression = expression.replace(key, addQuotes(temp.toString()));
        return expression;
      }
    }
    expression = expression.replace(key, EMPTY);
    return expression;

  }

  // 数式チェック
  @Override
  public boolean isValid(ActionMessages messages)
  {
    boolean valid = true;
    // Without an expression the item needs at least one filter expression, and parse errors make
    // it invalid without adding their message; with an expression the parse error is reported.
    if (StringUtils.isEmpty(getExpression()))
    {
      List<Map<String, String>> availableFilterExpressionMapList = getAvailableSortedFilterExpressionMapList();
      if (availableFilterExpressionMapList == null || availableFilterExpressionMapList.isEmpty())
      {
        messages.add("noFilterExpressionError", new HibikiActionMessage(
            "smartcab.item.DynaChangeableLabel.message.noExpression", "CAB"));
        valid = false;
      }
      if (!parseExceptionMap.isEmpty())
      {
        valid = false;
      }
    }
    else
    {
      if (!parseExceptionMap.isEmpty())
      {
        messages.add("parseExpressionError", getParseError());
        valid = false;
      }
    }
    if (allowEditErrors != null && !allowEditErrors.isEmpty())
    {
      messages.add(allowEditErrors);
      valid = false;
    }

    // The raw text must equal the decimal form of editSize, and the size must lie in 1 to 80;
    // since && binds tighter than ||, "020" fails because editSize 20 prints as "20".
    String chk = String.valueOf(editSize);
    if (strEditSize != null && !chk.equals(strEditSize)
        || (editSize < 1 || editSize > 80))
    {
      messages.add("editSize", new ActionMessage(
          "smartcab.item.DynaChangeableLabel.message.invalidEditSize", 1, 80));
      valid = false;
    }

    return valid;
  }

  /**
   * 並べ替え項目としてサポートするか
   */
  @Override
  public boolean isSortable()
  {
    return true;
  }

  @Override
  public boolean isStaticItem()
  {
    return false;
  }

  @Override
  protected Class<? extends FormItemFinderWorker> getFinderWorkerClass()
  {
    // Types other than 1, 2 and 4 have no finder and return null.
    switch (dataType)
    {
    case 1:
      return DLC_NumberDataFinder.class;

    case 2:
      return TextDataFinder.class;

    case 4:
      return DateDataFinder.class;
    }
    // 未対応のデータ型
    return null;
  }

  @Override
  public Object genericValueOf(Object objValue)
  {
    // Numbers pass through unchanged, NumberData gives its string form or else its raw text, other
    // objects give toString, and null stays null.
    if (objValue != null)
    {
      if (objValue instanceof Number)
      {
        return (Number) objValue;
      }
      else if (objValue instanceof NumberData)
      {
        NumberData numberData= ((NumberData) objValue);
       String str=numberData.toString();
       if(str!=null)
       {
      return str;
       }
       else
       {
         return numberData.getStrValue();
       }

      }
      else
      {
        return objValue.toString();
      }
    }
    return null;
  }

  public static class NoExpressionException extends Exception
  {
    private static final long serialVersionUID = 1462916999154989016L;
  }

  /**
   * 他の項目からの参照を許可します。 <br>
   *
   * @see jp.co.fenritia.insuite.smartcab.FormItem#isListable()
   */
  @Override
  public boolean isListable()
  {
    return true;
  }


  /**
   * The item serves as its own calculation handler.
   */
  public DynaChangeableItem getCalculationHandlerForValue()
  {
    return this;
  }

  @Override
  public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId)
  {
    FormItem _item = super.createFormItem(form, block);
    // The cast relies on createFormItem building an instance of this class; type, format, edit
    // size, raw size text and alignment are copied.
    DynaChangeableLabelItem item = (DynaChangeableLabelItem) _item;
    item.setDataType(this.getDataType());
    item.setNumberFormat(this.getNumberFormat());
    item.setEditSize(this.getEditSize());
    item.setStrEditSize(this.getStrEditSize());
    item.setDynaItemAlignRight(isDynaItemAlignRight());
    return item;
  }

  @Override
  public DataRecordSorter createSorter(SmartCabinet cabinet, boolean order, DelFlag delFlag)
  {
    // Each type selects one sort column per record from the database table: date and text sort on
    // PARAM1, numbers on PARAM3. Only rows with VER=0 and the DEL_FLAG matching delFlag are used,
    // and the item id is bound only when getDefId() is 0.
    int type = this.getDataType();
    StringBuilder sqlbuf = new StringBuilder();
    //ソート条件文字列の「?」に埋め込む引数
    //実数項目の場合はparam3からソートする
    List<Object> binds = new ArrayList<Object>();
    if(type==4) {
      sqlbuf.append("SELECT DB_ID,RECORD_ID,PARAM1 AS SORT_VAL FROM ");
      sqlbuf.append(cabinet.getDatabase().getTableName());
      sqlbuf.append(" WHERE VER=0 AND DEL_FLAG=");
      sqlbuf.append(delFlag == DelFlag.DELETED ? 1 : 0);
      if (this.getDefId() == 0) {
        sqlbuf.append(" AND ITEM_ID = ? ");
        binds.add(this.getId());
      }
      // Date rows whose PARAM1 holds the literal text null in either case are left out of the
      // sort.
      sqlbuf.append(" AND PARAM1!='null' ");
      sqlbuf.append(" AND PARAM1!='NULL' ");
    }  else if (type == 1){
      sqlbuf.append("SELECT DB_ID,RECORD_ID,PARAM3 AS SORT_VAL FROM ");
      sqlbuf.append(cabinet.getDatabase().getTableName());
      sqlbuf.append(" WHERE VER=0 AND DEL_FLAG=");
      sqlbuf.append(delFlag == DelFlag.DELETED ? 1 : 0);
      if (this.getDefId() == 0) {
        sqlbuf.append(" AND ITEM_ID = ? ");
        binds.add(this.getId());
      }
      sqlbuf.append(" AND PARAM1!='null' ");
      sqlbuf.append(" AND PARAM1!='NULL' ");
    } else if(type==2) {
      sqlbuf.append("SELECT DB_ID,RECORD_ID,PARAM1 AS SORT_VAL FROM ");
      sqlbuf.append(cabinet.getDatabase().getTableName());
      sqlbuf.append(" WHERE VER=0 AND DEL_FLAG=");
      sqlbuf.append(delFlag == DelFlag.DELETED ? 1 : 0);
      if (this.getDefId() == 0) {
        sqlbuf.append(" AND ITEM_ID = ? ");
        binds.add(this.getId());
      }
      // Text rows are kept only when PARAM3 is above zero.
      sqlbuf.append(" AND PARAM3 > 0 ");
    }
    else {
      // Any other type is logged and gets no sorter.
      log.error("unsupprted dyna label data type "+type);
      return null;
    }

    // The bind values fill the "?" placeholders in the order they were added.
    SqlDataRecordSorter sorter = new SqlDataRecordSorter(order, sqlbuf.toString(), binds.toArray());
    sorter.setItemId(getId());
    return sorter;
  }

  @Override
  public Object renderSearchBox(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec)
      throws Exception
  {
    // Numbers get a span helper that reads the request and shows a range separator label with the
    // item title; text gets a 30-wide box named "<id>_keyword"; other types use the superclass
    // box.
    if (this.getDataType() == 1)
    {
      //ヘルパーですべてセット
      HtmlSpanSetter s = new HtmlSpanSetter(String.valueOf(this.getId()));
      // 数値型の場合はヘルパーを用いて入力パラメータおよび入力エレメントを生成
      // 全角→半角変換を実施
      s.setConvertToHankaku(true);
      s.setValues(request);
      s.setRangeSeparator(messages.get("EditFilter.RangeSeparator.label", "CAB", new Object[]
      { this.getLocalizedTitle() }));
      return s;
    }
    else if (this.getDataType() == 2)
    {
      //テキストボックスを描画
      HtmlInputElement e = new HtmlInputElement();
      e.setName(String.valueOf(this.getId()) + "_keyword");
      e.setValue(request);
      e.setSize(30);
      return e;
    }
    else
    {
      return super.renderSearchBox(tableView, request, defaultRec);
    }
  }

  @Override
  public Object renderClearJS(TableView tableView, HttpServletRequest request, DataFilterRecord defaultRec)
      throws Exception
  {
    // Same type split as renderSearchBox, so the clear script matches the box that was drawn.
    if (getDataType() == 1)
    {
      return renderNumberClearJS(tableView, request, defaultRec);
    }
    else if (getDataType() == 2)
    {
      return renderTextClearJS(tableView, request, defaultRec);
    }
    else
    {
      return super.renderClearJS(tableView, request, defaultRec);
    }
  }

  @Override
  public DataFilterRecord createDataFilterRecordInstance(SmartCabinet cabinet)
  {
    // Unknown types give null, so callers get no filter record for them.
    switch (getDataType())
    {
    case 1:
      return new DataFilterRecordNumber(cabinet);

    case 2:
      return new DataFilterRecordText(cabinet);

    case 4:
      return new DataFilterRecordDate(cabinet);
    }
    return null;
  }

  /**
   * データ直接連携機能における連携レコードを生成します<br>
   *
   * @param cabinet 文書データ
   * @return 連携レコードオブジェクト
   */
  @Override
  public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet)
  {
    // Same type split as createDataFilterRecordInstance; unknown types give null.
    switch (getDataType())
    {
    case 1:
      return new LinkageRecordNumber(cabinet);

    case 2:
      return new LinkageRecordText(cabinet);

    case 4:
      return new LinkageRecordDate(cabinet);
    }
    return null;
  }

  @Override
  public String getLocalizedTitle(Locale locale)
  {
    // Item id 9002 takes its title from the "BRD" message bundle instead of the item's own title.
    if (this.getId() == 9002)
    {
      return messages.get(locale, "DocumentList.MetaBlockItems.9002", "BRD");
    }
    else
    {
      return super.getLocalizedTitle(locale);
    }
  }

  @Override
  public int getMustInputFlag()
  {
    return super.getMustInputFlag();
  }



  @Override
  public boolean isCSVExportable()
  {
    return _isCSVExportable();
  }



  @Override
  public boolean isAllowEdit()
  {
    return allowEdit;
  }

  @Override
  public void setAllowEdit(boolean allowEdit)
  {
    this.allowEdit = allowEdit;
  }

  public String getDisplayUseJS()
  {
    return displayUseJS;
  }

  public void setDisplayUseJS(String displayUseJS)
  {
    this.displayUseJS = displayUseJS;
  }

  @Override
  public AbstractFormItemData createEmptyData(SmartDatabase database)
  {
    AbstractFormItemData data = null;
    // Same type mapping and signature as createNewDataObject.
    switch (dataType)
    {
    case 1:
      data = new NumberData();
      break;

    case 4:
      data = new DateData();
      break;

    default:
      data = new TextData();
    }
    data.setSignature(database != null ? database.getId() : 0, data.getRecordId(), getId(), getDefId());
    return data;
  }

  /*------------------------------------------------------------------
   * バリデーションエラーチェック用メソッド
   *------------------------------------------------------------------*/
  @Override
  public void checkData(AbstractFormItemData data)
  {
    // 数値の場合、必須入力チェックに加えて桁数のチェックも行う

    if (data instanceof NumberData) {
      // A stored number is checked for precision first; a null number skips this and falls to the
      // required-input check below.
      NumberData numberData = (NumberData) data;
      BigDecimal numData = numberData.getValue();
        if(numData != null){
          if (isOverflow(numData.toPlainString())) {
            numberData.setValidFlag(false);
            ActionErrorException e = new ActionErrorException("smartcab.item.Number.error.overPrecision", "CAB", (NumberItem.HIBIKI_NUMBER_PRECISION));
            numberData.setValidationException(e);
          }
        }
      }
    if (data instanceof TextData) {
      // 必須チェック
      String strValue = ((TextData) data).getValue();
      // Text counts as missing when null or empty; numbers only when null.
      if (getMustInputFlag() != 0 && (strValue == null || strValue.length() == 0)) {
        ((TextData) data).checkMustInputError();
      }
    } else if (data instanceof NumberData) {
      // 必須チェック
      BigDecimal numValue = ((NumberData) data).getValue();
      if (getMustInputFlag() != 0 && (numValue == null)) {
        ((NumberData) data).checkMustInputError();
      }
    }
  }


  @Override
  public boolean isUseAutoCalculate()
  {
    return true;
  }

  public HtmlInputElement getHtmlInputElement(long cabinetId, NumberData data)
  {
    HtmlInputElement result = new HtmlInputElement();
    result.setType("text");

    // When HAlignMode is on, halign 1 centres, 2 right-aligns and other values set no style; when
    // it is off, input is always right-aligned.
    if(getHAlignMode()){
        switch (getHalign()) {
        case 1:
          result.setStyle("text-align:center;");
          break;

        case 2:
          result.setStyle("text-align:right;");
          break;

        default: // 指定なしはその他相当
          break;
        }
    }
    else
    {
        result.setStyle("text-align:right;");
    }

    result.setName(getHtmlFormName(cabinetId));
    if (data != null)
    {
      // The raw string is shown so invalid input comes back as typed; with no data the value is
      // left unset.
      result.setValue(data.getStrValue() != null ? data.getStrValue() : "");
    }
    result.setSize(getEditSize());
    return result;
  }

  public HtmlInputElement getHtmlDisabledInputElement()
  {
    // Built for cabinet id 0 and with no data, so it carries no value.
    HtmlInputElement result = getHtmlInputElement(0, null);
    result.setDisabled(true);
    return result;
  }

  @Override
  public ActionErrorException validateForBulkLoad(Object _value)
  {
    // Null or empty values are accepted for every type.
    if (_value == null || StringUtils.isEmpty(_value.toString()))
    {
      // 空文字列は常に許可する
      return null;

    }
    else
    {
      // 数値型のみ形式のチェック
      if (getDataType() == 1)
      {
        // 数値文字列であることをチェック
        try
        {
          // 指数表記を含む場合はエラー
          BigDecimalUtil.checkNotContainsExponent(_value.toString());
          return null;

        }
        catch (NumberFormatException e)
        {
          return new ActionErrorException("BulkLoadError.numberFormatError", "CAB");
        }
      }
      else
      {
        return null;
      }
    }
  }
}
