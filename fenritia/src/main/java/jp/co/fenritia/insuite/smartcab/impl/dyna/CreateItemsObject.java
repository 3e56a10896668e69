/*
 * Turns a script function call's seven positional arguments into one DynaChangeableItems object
 * made in the script scope, so the called function gets that object as its only argument.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna;

import java.util.Map;

import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.js.impl.PrepareFunctionHook;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * 関数呼び出しの引数を準備するフッククラスです。
 * 元の引数からDynaChangeableItemsオブジェクトを生成し、それを唯一の引数とします。
 */
public class CreateItemsObject implements PrepareFunctionHook {
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Object[] prepareArguments(Context cx, Scriptable scope, Scriptable thisObj, Object[] originalArgs) {
    Object[] result = originalArgs;
    DynaChangeableItems items = (DynaChangeableItems) cx.newObject(scope, "DynaChangeableItems");
    
    // Arguments are read by position in the same order as DynaChangeExpressionHandler.evaluate's
    // parameters: cabinet, record id, trigger item, current values, lookup values, result map,
    // force flag. Fewer than seven elements throws ArrayIndexOutOfBoundsException, and a
    // mismatched type throws ClassCastException.
    items.setCabinet((SmartCabinet) originalArgs[0]);
    items.setRecordId((Long) originalArgs[1]);
    items.setTriggerItem((FormItem) originalArgs[2]);
    items.setCurrentValueMap((Map<FormItem, Object>) originalArgs[3]);
    items.setLookupValueMap((Map<FormItem, Object>) originalArgs[4]);
    items.setDynaChangeableResultMap((Map<FormItem, Object>) originalArgs[5]);
    items.setForceUpdateFlag((Boolean) originalArgs[6]);
    
    // DynaChangeableItemsだけを引数にする
    result = new Object[] {items};
    
    return result;
  }
  
}
