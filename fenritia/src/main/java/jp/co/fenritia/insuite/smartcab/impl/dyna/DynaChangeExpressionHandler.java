/*
 * Parses a form item's calculation expression and evaluates it by walking the syntax tree with
 * CodeGeneratorVisitorEval, which calls back into callFunction and getItemValue. Each evaluate
 * call first builds a DynaChangeExpressionContext in the ctx field, entering a Rhino Context. The
 * callbacks read that ctx, so they only work while evaluate is running. getDynamicChangeResult
 * wraps evaluate with a cache in resultMap keyed by the target item. getPreview parses the same
 * expression for a display string instead.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ASTCompile;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGenerator;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGeneratorVisitor;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGeneratorVisitorEval;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGeneratorVisitorPreview;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ItemNotFoundException;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ParseException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * 動的計算用の式を構文解析します。
 * 得られた抽象構文木（AST）をCodeGeneratorVisitorEvalでトラバースして式を評価します。
 */
public class DynaChangeExpressionHandler implements DynaChangeableItem  {
  
  /** ロガー */
  protected static final Log log = LogFactory.getLog(DynaChangeExpressionHandler.class);
  /**
   * Key under which the result is cached in resultMap, and the item that creates the result data
   * object.
   */
  private FormItem targetItem;
  /**
   * Class whose jsFunction_ methods callFunction finds by reflection; they are invoked with the
   * Class object as receiver, so only static methods can be called.
   */
  private Class functions;
  private String expression;
  private SmartForm form;
  /**
   * Cached preview string; it stays null until a preview is produced successfully.
   */
  private String preview;
  
  /**
   * Per-evaluation state: the Rhino scopes, the DynaChangeableItems passed to every function call,
   * and the first failure raised inside a function call.
   */
  private static class DynaChangeExpressionContext {
    
    /** グローバルスコープ */
    private ScriptableObject globalScope;
    
    /** ローカルスコープ */
    private Scriptable localScope;
    
    private DynaChangeableItems items;
    
    /** その他の例外 */
    private Exception error;
    
    public DynaChangeExpressionContext(SmartCabinet cabinet,
                                       long recordId,
                                       FormItem triggerItem,
                                       Map<FormItem, Object> currentValueMap,
                                       Map<FormItem, Object> lookupValueMap,
                                       Map<FormItem, Object> resultMap,
                                       boolean forceLookup) {
      // Context.enter binds a Rhino context to the current thread and must be paired with close();
      // evaluate does this in its finally block. The local scope takes the global scope as
      // prototype so standard objects stay visible, and a null parent makes it top-level.
      Context context = Context.enter();
      globalScope = context.initStandardObjects();
      localScope = context.newObject(globalScope);
      localScope.setPrototype(globalScope);
      localScope.setParentScope(null);
      items = new DynaChangeableItems();
      items.setCabinet(cabinet);
      items.setRecordId(recordId);
      items.setTriggerItem(triggerItem);
      items.setCurrentValueMap(currentValueMap);
      items.setLookupValueMap(lookupValueMap);
      items.setDynaChangeableResultMap(resultMap);
      items.setForceUpdateFlag(forceLookup);
    }
    
    public DynaChangeableItems getDynaChangeableItems() {
      return items;
    }
    
    /**
     * Script values are converted for Java callers: a wrapped Java object is unwrapped, undefined
     * becomes an empty string, and anything else is returned as is.
     */
    public Object getCurrentValue(FormItem item) {
      
      Object obj = items.getValue(item, localScope);
      if (obj instanceof NativeJavaObject) {
        return ((NativeJavaObject) obj).unwrap();
      } else if (obj instanceof Undefined) {
        return "";
      } else {
        return obj;
      }
    }
    
    public void close() {
      Context.exit();
    }
    
    public Exception getError() {
      return error;
    }
    
    public void setError(Exception error) {
      this.error = error;
    }
  }
  
  /**
   * Replaced on each evaluate call and read by callFunction and getItemValue during the tree walk.
   */
  private DynaChangeExpressionContext ctx;
  
  public DynaChangeExpressionHandler(FormItem targetItem, SmartForm form, String expression) {
    this.targetItem = targetItem;
    this.expression = expression;
    this.form = form;
    this.functions = DynaChangeableItemFunctions.class;
  }
  
  /**
   * Only simple names are compared, so a class with the same simple name in another package is
   * accepted.
   */
  public DynaChangeExpressionHandler(FormItem targetItem, SmartForm form, String expression, Class functions) {
    this.targetItem = targetItem;
    this.expression = expression;
    this.form = form;
    if (!functions.getSimpleName().equals(DynaChangeableItemFunctions.class.getSimpleName())) {
      throw new IllegalArgumentException("the DynaChangeableItemFunctions class cannot be called " + functions.getSimpleName());
    }
    this.functions = functions;
  }
  
  /**
   * 式を評価します。
   * 
   * @return 評価結果。式がnullのときはnull
   */
  public Object evaluate(SmartCabinet cabinet,
                         long recordId,
                         FormItem triggerItem,
                         Map<FormItem, Object> currentValueMap,
                         Map<FormItem, Object> lookupValueMap,
                         Map<FormItem, Object> resultMap,
                         boolean forceLookup) throws Throwable {
    // A null expression yields null, so getDynamicChangeResult caches nothing for this item.
    if (expression == null) {
      return null;
    }
    long beginTime = 0;
    if (log.isTraceEnabled()) {
      beginTime = System.currentTimeMillis();
    }
    
    // ctx must exist before the visitor runs, because its callbacks read items and current values
    // from it.
    ctx = new DynaChangeExpressionContext(cabinet,
      recordId,
      triggerItem,
      currentValueMap,
      lookupValueMap,
      resultMap,
      forceLookup);
    Object result = null;
    try (InputStream in = IOUtils.toInputStream(expression)) {
      CodeGenerator compiler = new CodeGenerator(in);
      try {
        ASTCompile ast = (ASTCompile) compiler.Compile();
        CodeGeneratorVisitorEval visitor = new CodeGeneratorVisitorEval(this);
        result = ast.jjtAccept(visitor, form);
      } catch (RuntimeException ex) {
        if (ctx.getError() != null) {
          throw ctx.getError();
        } else {
          throw ex;
        }
      }
    } catch (Throwable e) {
      result = null;
      // Reflection failures become an EvaluatorException naming the expression. For example, an
      // unknown function name makes getMethod throw NoSuchMethodException, which is stored in ctx,
      // rethrown above and mapped here to "malformed expression". InvocationTargetException is
      // unwrapped so the function's own exception reaches the caller.
      if (e instanceof NoSuchMethodException
        || e instanceof SecurityException
        || e instanceof IllegalAccessException
        || e instanceof IllegalArgumentException) {
        throw new EvaluatorException("malformed expression: " + expression);
      } else if (e instanceof InvocationTargetException) {
        throw e.getCause();
      } else {
        throw e;
      }
    } finally {
      if (log.isTraceEnabled()) {
        log.trace("#parseExpression() took " + new Long(System.currentTimeMillis() - beginTime).toString() + "[ms]");
      }
      // Runs on success and on failure, so the thread's Rhino context is always exited.
      ctx.close();
    }
    return result;
  }
  
  @Override
  public FormItemData getDynamicChangeResult(SmartCabinet cabinet,
      long recordId,
      FormItem triggerItem,
      Map<FormItem, Object> currentValueMap,
      Map<FormItem, Object> lookupValueMap,
      Map<FormItem, Object> resultMap,
      boolean forceLookup) throws Throwable {
    
    long beginTime = 0;
    if (log.isTraceEnabled()) {
      beginTime = System.currentTimeMillis();
    }
    
    try {
      DynaChangeableLabelData data = null;
      
      // data is always null at this point; the cached result is read under the result map's
      // monitor because the map is shared across items.
      if (data == null) {
        synchronized (resultMap) {
          data = (DynaChangeableLabelData) resultMap.get(targetItem);
        }
      }
      
      // Evaluation runs only on a cache miss. A null result is not stored, so it is evaluated
      // again on the next call.
      if (data == null) {
        Object result = evaluate(cabinet, recordId, triggerItem, currentValueMap, lookupValueMap, resultMap, forceLookup);
        if (result != null) {
          // The data object comes from the target item for the cabinet's database; the cast
          // requires the item to produce DynaChangeableLabelData.
          data = (DynaChangeableLabelData) targetItem.createNewDataObject(cabinet.getDatabase());
          data.setGenericValue(result);
          synchronized (resultMap) {
            resultMap.put(targetItem, data);
          }
        }
      }
      
      return (FormItemData) data;
    } finally {
      if (log.isTraceEnabled()) {
        log.trace("#getDynamicChangeResult() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
      }
    }
  }
  
  /**
   * Returns the cached preview if there is one. A null or empty expression is returned unchanged.
   * A parse or visit failure is logged and the raw expression is returned. A null preview is not
   * cached.
   */
  public String getPreview() throws IOException, ParseException {
    if (this.preview != null) {
      return this.preview;
    }
    
    if (expression != null && expression.length() > 0) {
      try (InputStream in = IOUtils.toInputStream(expression)) {
        CodeGenerator compiler = new CodeGenerator(in);
        ASTCompile ast = (ASTCompile) compiler.Compile();
        
        CodeGeneratorVisitor previewVisitor = new CodeGeneratorVisitorPreview();
        this.preview = (String) ast.jjtAccept(previewVisitor, form);
        if (this.preview != null) {
          return this.preview;
        }
        
      } catch (Exception e) {
        // 例外が発生しても無視して、式をそのまま返す
        log.info("failed to generate preview for expression " + expression, e);
      }
    }
    
    return expression;
  }
  
  /**
   * 関数クラスのjsFunction_メソッドを、先頭にDynaChangeableItemsを加えた引数で呼び出します。
   */
  public Object callFunction(String functionName, Object[] args, long timeout) {
    try {
      // The looked-up signature is Rhino's varargs function form; for example, functionName "sum"
      // resolves to jsFunction_sum(Context, Scriptable, Object[], Function).
      Method method = functions.getMethod("jsFunction_" + functionName, new Class[]{Context.class, Scriptable.class, Object[].class, Function.class});
      // The items object is prepended, so arguments [a, b] become [items, a, b], passed as the
      // Object[] parameter with null context, scope and function.
      Object[] array = ArrayUtils.add(args, 0, ctx.getDynaChangeableItems());
      return method.invoke(functions, null, null, array, null);
    } catch (Exception e) {
      ctx.setError(e);
      // The exception carries no message; evaluate recognizes it through the error stored in ctx.
      throw new RuntimeException();
    }
  }
  
  public Object getItemValue(Object data, String handle) {
    // data is the object passed to jjtAccept, here the form. Anything that is not a SmartForm
    // yields null.
    if (data == null || !(data instanceof SmartForm)) {
      return null;
    }
    
    FormItem item = ((SmartForm) data).findItem(handle);
    // Counter items, and items that cannot trigger a dynamic change, are reported as not found,
    // just like unknown handles.
    if (item == null || item instanceof CounterItem || !(item instanceof DynaChangeableTriggerItem)) {
      throw new ItemNotFoundException(handle);
    }
    return ctx.getCurrentValue(item);
  }
  
  /**
   * FormItemDataから実際の値であるObjectを取り出します。
   * 
   * @param o FormItemData
   * @return Object
   */
  public Object getValue(Object o) {
    // NumberData yields its numeric value, any other form data its string form, and other objects
    // are returned unchanged.
    if (o instanceof FormItemData) {
      if (o instanceof NumberData) {
        return ((NumberData) o).getValue();
      } else {
        return o.toString();
      }
    } else {
      return o;
    }
  }
  
}
