/*
 * Evaluates a form item's dynamic calculation expression and converts the script's results into
 * Java values. On first evaluation, the expression is parsed by CodeGenerator, turned into
 * JavaScript by a visitor and wrapped in a HibikiScriptImpl. getDynamicChangeResult then calls the
 * script's calculate function and stores the result as the target item's data in resultMap.
 * setDynaParams puts per-thread parameters in place, and saveForceRecalItems writes the
 * recalculation set back to the session under a key scoped to the transaction. The static parseAs
 * methods unwrap Rhino objects and coerce values to BigDecimal, Integer, Date, String or
 * AccountList.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory;
import jp.co.fenritia.hibiki.smartdb.graph.FormItemGraph;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.ThreadLocalParams;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ASTCompile;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGenerator;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGeneratorVisitor;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGeneratorVisitorJS;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGeneratorVisitorPreview;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ParseException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.js.HibikiScript;
import jp.co.fenritia.insuite.system.js.impl.HibikiScriptImpl;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Undefined;

/**
 * Each instance is bound to one target item, its form and one expression string, and caches the
 * compiled script and the preview text it derives from that expression.
 */
public class DynaChangeHandler implements DynaChangeableItem {
  protected static final Log log = LogFactory.getLog(DynaChangeHandler.class);
  private final FormItem targetItem;

  /**
   * Stays null until compileExpressionJS finishes, and getDynamicChangeResult skips evaluation
   * while it is null, so that method returns null unless the script was compiled earlier.
   */
  private HibikiScript hibikiScript;

  private static final long DEFAULT_TIMEOUT = 0;
  /**
   * Static, so one value applies to every handler; it is passed to callFunction and also decides
   * which third argument setScriptSource receives at compile time.
   */
  private static long timeout = DEFAULT_TIMEOUT;
  /**
   * Registered as a defined class in the script and handed to the JavaScript visitor; it can only
   * be replaced through the four-argument constructor.
   */
  private Class<?> functions = DynaChangeableItemFunctions.class;

  private final String expression;
  private final SmartForm form;
  /**
   * Cache for getPreview; it is set only when the preview visitor returns a non-null string.
   */
  private String preview;

  //ダイナミック計算用のパラメータを、JS呼び出し先から参照するのに使いやすいようにThreadLocalを用意。
  private static final ThreadLocalParams localParams = new ThreadLocalParams(); 

  /**
   * These four static accessors all delegate to the single shared ThreadLocalParams, so values set
   * here are seen only by code running on the same thread.
   */
  public static Object getParam(String key) {
    return localParams.getParam(key);
  }
  public static void setParam(String key, Object obj) {
    localParams.setParam(key, obj);
  }
  public static void removeParam(String key) {
    localParams.removeParam(key);
  }
  public static void clearParams() {
    localParams.clearParams();
  }

  /**
   * Must run on the evaluating thread before scripts or saveForceRecalItems read the "apiDoc",
   * "cabinet", "record", "graph" and "forceRecalItems" entries. The recalculation set is only
   * prepared when both conditions below hold and a transaction id is found.
   */
  public static void setDynaParams(SmartCabinet cabinet, DataRecord dataRecord, Account account) throws BinderException {
    // The API object acts as the account looked up by the given account's id, and the binder id
    // comes from the cabinet's table name.
    SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(account.getId()));
    long binderId = getBinderId(cabinet);
    APIDocument apiDoc = new ServerAPIDocument(api.getDocumentManager(), binderId, dataRecord);
    setParam("apiDoc", apiDoc);
    setParam("cabinet", cabinet);
    setParam("record", dataRecord);

    FormItemGraph graph = cabinet.getGraph();
    setParam("graph", graph);

    // 自動計算項目をレコード値として保存するとき、依存先の自動計算項目の計算もかけ直す。
    // ここではそのかけ直す対象項目とその数を保持する。
    if(ReferenceUtil.isNeedForceRecalItems() && SmartdbUtil.containsEditableAutoCalculateItem(cabinet.getForm())) {
      HttpServletRequest request = SessionValidator.getRequestContext();
      // The transaction id is read from the request parameter first and falls back to a request
      // attribute of the same name.
      String transactionId = request.getParameter("transactionId");
      if(transactionId == null) {
        transactionId = (String)request.getAttribute("transactionId");
      }
      if(transactionId != null) {
        Session session = SessionValidator.getRequestSession();
        try {
          // Reusing the set already stored in the session keeps the items marked by earlier
          // requests of the same transaction and cabinet.
          String key = forceRecalItemsSessionKey(cabinet, transactionId);
          @SuppressWarnings("unchecked")
          Set<Integer> forceRecalItems = (Set<Integer>)session.getAttribute(key);
          if(forceRecalItems == null) {
            forceRecalItems = Sets.newHashSet();
          }
          setParam("forceRecalItems", forceRecalItems);
          // The starting size is saved so that saveForceRecalItems can tell whether evaluation
          // added any items.
          setParam("forceRecalItems_initSize", forceRecalItems.size());
        } catch(Exception e) {
          // A failure here is only logged, and this method sets no recalculation parameters.
          log.warn("failed create forceRecalItems set for binder : " + binderId, e);
        }
      }
    }
  }


  /**
   * Writes the set back only when it grew. For example, a set that started with 2 items and now
   * holds 3 is stored, while one still holding 2 is left alone. The transaction id is resolved the
   * same way as in setDynaParams, and nothing is written without it or without the "cabinet"
   * parameter.
   */
  public static void saveForceRecalItems() {
    @SuppressWarnings("unchecked")
    Set<Integer> forceRecalItems = (Set<Integer>)getParam("forceRecalItems");
    Integer initSize = (Integer)getParam("forceRecalItems_initSize");
    if(forceRecalItems != null && forceRecalItems.size() > initSize) {
      HttpServletRequest request = SessionValidator.getRequestContext();
      String transactionId = request.getParameter("transactionId");
      if(transactionId == null) {
        transactionId = (String)request.getAttribute("transactionId");
      }
      SmartCabinet cabinet = (SmartCabinet)getParam("cabinet");
      if(transactionId != null && cabinet != null) {
        Session session = SessionValidator.getRequestSession();
        String key = forceRecalItemsSessionKey(cabinet, transactionId);
        session.setAttribute(key, forceRecalItems);
      }
    }
  }


  /**
   * Drops the set stored for this cabinet and transaction. Without a session nothing happens, and
   * exceptions from the removal are only logged.
   */
  public static void removeForceRecalItems(SmartCabinet cabinet, String transactionId) {
    Session session = SessionValidator.getRequestSession();
    if(session != null) {
      String key = forceRecalItemsSessionKey(cabinet, transactionId);
      try {
        session.removeAttribute(key);
      }catch(Exception e) {
        log.info("", e);
      }
    }
  }


  /**
   * The key joins the transaction id and the cabinet id, for example transaction "t1" and cabinet
   * 5 give "forceRecalItems_t1_5", so each cabinet in a transaction keeps its own set.
   */
  public static String forceRecalItemsSessionKey(SmartCabinet cabinet, String transactionId) {
    return String.format("forceRecalItems_%s_%s", transactionId, cabinet.getId());
  }


  //テーブル名の末尾の数値をbinderIDとして取り出す。
  private static long getBinderId(SmartCabinet cabinet) {
    // The binder id is the part after the last underscore, so a table named "db_data_42" gives 42.
    // A non-numeric last part makes Long.parseLong throw NumberFormatException.
    String[] arr = cabinet.getDatabase().getTableName().split("_");
    return Long.parseLong(arr[arr.length-1]);
  }


  public DynaChangeHandler(FormItem targetItem, SmartForm form, String expression) {
    this.targetItem = targetItem;
    this.expression = expression;
    this.form = form;
  }
  /**
   * The check compares only simple names, so it accepts any class named like
   * DynaChangeableItemFunctions and throws IllegalArgumentException for every other name.
   */
  public DynaChangeHandler(FormItem targetItem, SmartForm form, String expression, Class<?> functions) {
    this.targetItem = targetItem;
    this.expression = expression;
    this.form = form;
    if(!functions.getSimpleName().equals(DynaChangeableItemFunctions.class.getSimpleName())) {
      throw new IllegalArgumentException("the " + DynaChangeableItemFunctions.class.getSimpleName() + " class cannot be called " + functions.getSimpleName());
    }
    this.functions = functions;
  }


  /**
   * Does nothing once a script exists or when there is no expression. The script is assigned to
   * hibikiScript only after every step succeeds, so a parse or I/O failure leaves it null and a
   * later call tries again.
   */
  public void compileExpressionJS() throws IOException, ParseException, HibikiPluginException {
    if(hibikiScript!=null || this.expression==null) return;

    long beginTime = 0;
    if (log.isTraceEnabled()) {
      beginTime = System.currentTimeMillis();
    }
    String jssrc=null;
    int itemId = targetItem.getId();
    try {
      try (
        InputStream in = IOUtils.toInputStream(expression);
      ) {
        CodeGenerator compiler = new CodeGenerator(in);
        ASTCompile ast = (ASTCompile)compiler.Compile();
        CodeGeneratorVisitorJS jsVisitor = new CodeGeneratorVisitorJS();
        jsVisitor.setFunctions(this.functions);
        // The visitor turns the parsed tree into JavaScript source, using the form to resolve the
        // items the expression refers to.
        jssrc = (String)ast.jjtAccept(jsVisitor, form);

        HibikiScriptImpl script = new HibikiScriptImpl();
        script.addDefinedClass(DynaChangeableItems.class);
        script.addDefinedClass(this.functions);
        // The script is named after the target item id, and the third argument depends only on
        // whether the shared timeout is zero.
        if (timeout == 0) {
          script.setScriptSource("_dynaChangeableLabelItem_"+itemId, jssrc, 9);
        } else {
          script.setScriptSource("_dynaChangeableLabelItem_"+itemId, jssrc, -1);
        }
        // The CreateItemsObject hook is registered before the script is published, so it is in
        // place for the first call.
        script.addPrepareFunctionHook(new CreateItemsObject());
        hibikiScript = script;
      }
    } finally {
      if (log.isTraceEnabled()) {
        log.trace("#parseExpression() took "+new Long(System.currentTimeMillis() - beginTime).toString()+"[ms]");
      }
    }
  }

  /**
   * Compiles on demand, then calls the script's "calculate" function with the seven arguments in
   * this fixed order and the shared timeout. Exceptions from compilation or execution propagate to
   * the caller.
   */
  public Object evaluate(
    SmartCabinet cabinet,
    long recordId,
    FormItem triggerItem,
    Map<FormItem, Object> currentValueMap,
    Map<FormItem, Object> lookupValueMap,
    Map<FormItem, Object> resultMap,
    boolean forceLookup)
    throws Throwable {

    compileExpressionJS();


    return
    hibikiScript.callFunction(
          "calculate",
          new Object[]{
              cabinet
            , new Long(recordId)
            , triggerItem
            , currentValueMap
            , lookupValueMap
            , resultMap
            , forceLookup ? Boolean.TRUE : Boolean.FALSE}
          ,timeout)
      ;
  }


  /**
   * Returns the target item's data object built from the script result, or null when the script is
   * not compiled, the lookup below finds an entry, or the script returns null.
   */
  @Override
  public FormItemData getDynamicChangeResult(
    SmartCabinet cabinet,
    long recordId,
    FormItem triggerItem,
    Map<FormItem, Object> currentValueMap,
    Map<FormItem, Object> lookupValueMap,
    Map<FormItem, Object> resultMap,
    boolean forceLookup)
    throws Throwable {

    long beginTime = 0;
    if (log.isTraceEnabled()) {
      beginTime = System.currentTimeMillis();
    }
    try {
      DynaChangeableLabelData data = null;
      // 同一フォーム上の変化イベントから別項目を更新する処理では別項目ごとにインスタンスが必要なのでローカルの変数で持つ
      if (data == null) {
        // resultMap may be shared between evaluations, so each read and write locks on the map
        // itself.
        synchronized(resultMap){
          data = (DynaChangeableLabelData)resultMap.get(this);
        }
      }
      if (data == null && hibikiScript != null) {
        Object result =
          evaluate(
              cabinet
            , recordId
            , triggerItem
            , currentValueMap
            , lookupValueMap
            , resultMap
            , forceLookup);
        // A null result leaves resultMap unchanged and yields null.
        if (result != null) {
          // The new data object comes from the target item for the cabinet's database and is cast
          // to DynaChangeableLabelData before the raw script value is stored in it.
          data =
            (DynaChangeableLabelData) targetItem.createNewDataObject(
              cabinet.getDatabase());
          data.setGenericValue(result);
          synchronized(resultMap){
            resultMap.put(targetItem, data);
          }
        }
      }
      return (FormItemData) data;
    } finally {
      if (log.isTraceEnabled()) {
        log.trace("#getDynamicChangeResult() took "+String.valueOf(System.currentTimeMillis() - beginTime)+"[ms]");
      }
    }
  }

  /**
   * Builds a readable form of the expression with the preview visitor and caches it. A null or
   * empty expression is returned unchanged, and any exception is logged and falls back to the raw
   * expression without caching, so it is retried on the next call.
   */
  public String getPreview() throws IOException, ParseException {
    if (preview != null) return preview;
    if (expression == null || expression.length() <= 0) return expression;
    try {
      try (InputStream in = IOUtils.toInputStream(expression)) {
        CodeGenerator compiler = new CodeGenerator(in);
        ASTCompile ast = (ASTCompile)compiler.Compile();
        CodeGeneratorVisitor previewVisitor = new CodeGeneratorVisitorPreview();
        preview = (String)ast.jjtAccept(previewVisitor, form);
        if (preview != null) return preview;
      }
    } catch (Exception e) {
      log.info("failed to generate preview for expression " + this.expression, e);
    }
    return expression;
  }

  /**
   * Null or Undefined yields null, or a LookupException when items allows NaN values. NaN or
   * infinite Doubles raise ActionErrorException, and strings in exponent notation are rejected.
   * Values of other types are converted through toString. Unlike the single-argument overload, a
   * NumberFormatException is logged and rethrown rather than turned into null.
   */
  public static BigDecimal parseAsBigDecimal(DynaChangeableItems items, Object val) throws ActionErrorException  {
    Object obj;
    if(val instanceof NativeJavaObject) {
      obj = ((NativeJavaObject)val).unwrap();
    }
    else {
      obj = val;
    }
    BigDecimal retval = null;
    if (obj == null || obj instanceof Undefined) {
      if (items != null && items.isAllowNaNValue()) {
        throw new LookupException(11);
      }
    } else if (obj instanceof BigDecimal) {
      retval = (BigDecimal)obj;
    } else if (obj instanceof NumberData) {
      retval = ((NumberData) obj).getValue();
    } else if (obj instanceof Number || obj instanceof String) {
      try {
        if(obj instanceof Double) {
          Double num = (Double)obj;
          if(num.isNaN()) {
            throw new ActionErrorException("smartcab.error.item.DynaChangeableLabel.NaNValue","CAB");
          }
          if(num.isInfinite()) {
            throw new ActionErrorException("smartcab.error.item.DynaChangeableLabel.infiniteValue","CAB");
          }
        }
        // 指数表現(1.0E1)な文字列はBigDecimalに変換しない
        if(obj instanceof String) {
          BigDecimalUtil.checkNotContainsExponent(obj.toString());
        }
        retval = BigDecimalUtil.convertObjectToBigDecimal(obj);
      } catch(NumberFormatException e) {
        log.info("failed to convert string \"" + obj + "\" into a BigDecimal");
        throw e;
      }
    } else {
      try {
        BigDecimalUtil.checkNotContainsExponent(obj.toString());

        retval = BigDecimalUtil.convertObjectToBigDecimal(obj.toString());
      } catch (NumberFormatException e) {
        if (log.isTraceEnabled()) {
          log.trace("failed to convert string \"" + obj + "\" into a BigDecimal");
        }
        throw e;
      }
    }
    return retval;
  }

  /**
   * Uses no items, so null or Undefined simply gives null.
   */
  public static Integer parseAsInteger(Object val) {
    return parseAsInteger(null, val);
  }

  /**
   * Converts through the single-argument parseAsBigDecimal and truncates toward zero, so 3.9 gives
   * 3 and -3.9 gives -3. A value outside the int range, such as 3000000000, makes intValueExact
   * throw, which is logged and gives null.
   */
  public static Integer parseAsInteger(DynaChangeableItems items, Object val) {
    if(val instanceof NativeJavaObject) {
      val = ((NativeJavaObject)val).unwrap();
    }
    if(val instanceof NumberData) {
      val = ((NumberData)val).getValue();
    }
    if (val == null || val instanceof Undefined) {
      if (items != null && items.isAllowNaNValue()) {
        throw new LookupException(11);
      }
      return null;
    }
    BigDecimal bd = parseAsBigDecimal(val);
    if (bd == null) return null;
    try {
      return bd.setScale(0, RoundingMode.DOWN).intValueExact();
    } catch (Exception e) {
      log.info("failed to convert " + val + " into an Integer", e);
      return null;
    }
  }

  public static Date parseAsDate(Object val) {
    return parseAsDate(null, val);
  }

  /**
   * Accepts Date values, valid DateData, Long milliseconds, other Numbers truncated to long
   * milliseconds, and date strings. Every failure gives null, or a LookupException when items
   * allows NaN values, while ActionErrorException and LookupException propagate unchanged.
   */
  public static Date parseAsDate(DynaChangeableItems items, Object val) {
    if(val instanceof NativeJavaObject) {
      val = ((NativeJavaObject)val).unwrap();
    }
    if (val == null || val instanceof Undefined) {
      if (items != null && items.isAllowNaNValue()) {
        throw new LookupException(11);
      }
      return null;
    } else {
      try {
        if (val instanceof java.util.Date) {
          return (Date)val;
        } else if(val instanceof DateData) {
          DateData dateData = (DateData)val;
          if(dateData.isValid()) {
            return dateData.getDateValue();
          }
          else {
            if (items != null && items.isAllowNaNValue()) {
              throw new LookupException(11);
            }
            return null;
          }
        } else if (val instanceof Long) {
          return new Date((Long)val);
        } else if (val instanceof Number) {
          return new Date(parseAsBigDecimal(items, val).longValue());
        } else if (val instanceof String) {
          // The string must pass DateItem.checkDate after normalization before any time zone is
          // resolved.
          String normalString = DateUtil.normalizeDateString((String)val);
          if(!DateItem.checkDate(normalString)){
            if (items != null && items.isAllowNaNValue()) {
              throw new LookupException(11);
            }
            return null;
          }

          // String dates are read in the session's time zone when a session exists, and otherwise
          // in the application's system time zone.
          Session session = SessionValidator.getRequestSession();
          TimeZone tz = null;
          if(session != null) {
            tz = session.getTimeZone();
          }
          else {
            tz = Application.getHibikiApplication().getSystemTimeZone();
          }
          String normalized = DateUtil.normalizeDateString((String)val);

          // 「YYYY/MM/DD 99:99」の99はツリー上の表示のための扱いなので、時あるいは分の「99」は「00」にする
          if(StringUtils.contains(normalized, "99")){
            int[] split = DateUtil.splitDateStringAsInt(normalized);
            if(split[3] == 99){
              split[4] = 0;
              split[3] = 0;
            }
            if(split[4] == 99){
              split[4] = 0;
            }
            normalized = DateUtil.normalizeDateString(DateUtil.join(split).substring(0,12));
          }

          return DateUtil.parseDateString(normalized, tz);
        }
        log.info("failed to convert " + val + " into a Date");
        if (items != null && items.isAllowNaNValue()) {
          throw new LookupException(11);
        }
        return null;
      } catch(LookupException e) {
        throw e;
      } catch (Exception e) {
        if(e instanceof ActionErrorException) {
          throw (ActionErrorException)e;
        }
        log.info("failed to convert " + val + " into a Date", e);
        if (items != null && items.isAllowNaNValue()) {
          throw new LookupException(11);
        }
        return null;
      }
    }
  }

  /**
   * Never throws LookupException: blank strings, null, Undefined and unknown types give null.
   * Conversion exceptions are logged and give null, except ActionErrorException, which propagates.
   */
  public static BigDecimal parseAsBigDecimal(Object val) {
    if(val instanceof NativeJavaObject) {
      val = ((NativeJavaObject)val).unwrap();
    }
    if(val instanceof NumberData) {
      return    ((NumberData)val).getValue();
    }
    if (val == null || val instanceof Undefined) {
      return null;
    } else {
      try {
        if (val instanceof String) {
          String v = (String)val;
          v = StringUtils.stripToNull(v);
          if (v == null) return null;
          // 指数表現(1.0E1)な文字列はBigDecimalに変換しない
          BigDecimalUtil.checkNotContainsExponent(v);
          // Strings containing a comma are parsed with the default locale's NumberFormat, and the
          // resulting Number then goes through the type checks below. Strings without a comma go
          // straight to the BigDecimal constructor, and an invalid one falls into the catch and
          // gives null.
          if (v.contains(",")) {
            NumberFormat format = NumberFormat.getNumberInstance();
            val = format.parse(v);
          } else {
            return new BigDecimal(v);
          }
        }
        if (val instanceof Double) {
          Double doubleValue = (Double)val;
          if(doubleValue.isNaN()) {
            throw new ActionErrorException("smartcab.error.item.DynaChangeableLabel.NaNValue","CAB");
          }
          if(doubleValue.isInfinite()) {
            throw new ActionErrorException("smartcab.error.item.DynaChangeableLabel.infiniteValue","CAB");
          }
          // Doubles are converted through parseAsString, which drops a trailing ".0", so 2.0
          // becomes "2" and then the BigDecimal 2.
          return new BigDecimal(parseAsString(val));
        } else if (val instanceof BigDecimal) {
          return (BigDecimal)val;
        } else if (val instanceof Number) {
          return new BigDecimal(val.toString());
        } else {
          log.info("failed to convert " + val + " into a BigDecimal");
          return null;
        }
      } catch (Exception e) {
        if(e instanceof ActionErrorException) {
          throw (ActionErrorException)e;
        }
        log.info("failed to convert " + val + " into a BigDecimal", e);
        return null;
      }
    }
  }

  /**
   * Null or Undefined gives an empty string, or a LookupException when items allows NaN values.
   * For Doubles only an exact ".0" ending is dropped, so 5.0 gives "5" and 5.5 stays "5.5". Dates
   * are serialized in the request's time zone when one is available, and all other values use
   * toString.
   */
  public static String parseAsString(DynaChangeableItems items, Object val) {
    if(val instanceof NativeJavaObject) {
      val = ((NativeJavaObject)val).unwrap();
    }
    if (val == null || val instanceof Undefined) {
      if (items != null && items.isAllowNaNValue()) {
        throw new LookupException(11);
      }
      return "";
    } else {
      if (val instanceof String) {
        return (String)val;
      } else if(val instanceof Double) {
        String result = val.toString();
        if(result.endsWith(".0")) {
          return result.substring(0, result.length()-2);
        }
        return result;
      } else if(val instanceof java.util.Date) {
        Date date = (Date)val;
        TimeZone tz = SessionValidator.getRequestTimeZone();
        return  tz == null ? DateUtil.serializeDate(date) : DateUtil.serializeDate(date, tz);
      }
      return val.toString();
      }
  }

  public static String parseAsString(Object val) {
    return parseAsString(null, val);
  }

  /**
   * Strings are parsed by the AccountList string constructor, and a Number becomes a one-entry
   * list holding its int value. Unsupported types and conversion failures give null, while
   * ActionErrorException propagates.
   */
  public static AccountList parseAsAccountList(DynaChangeableItems items, Object val) {
    if(val instanceof NativeJavaObject) {
      val = ((NativeJavaObject)val).unwrap();
    }
    if (val == null || val instanceof Undefined) {
      if (items != null && items.isAllowNaNValue()) {
        throw new LookupException(11);
      }
      return null;
    } else {
      try {
        if(val instanceof AccountListData) {
          return ((AccountListData)val).getAccountDataList();
        }
        else if (val instanceof AccountList) {
          return (AccountList)val;
        } else if (val instanceof String) {
          return new AccountList((String)val, true);
        } else if (val instanceof Number) {
          AccountList result = new AccountList();
          result.add(((Number)val).intValue(), true);
          return result;
        } else {
          log.info("failed to convert " + val + " into an AccountList");
          return null;
        }
      } catch (Exception e) {
        if(e instanceof ActionErrorException) {
          throw (ActionErrorException)e;
        }
        log.info("failed to convert " + val + " into an AccountList", e);
        return null;
      }
    }
  }

}
