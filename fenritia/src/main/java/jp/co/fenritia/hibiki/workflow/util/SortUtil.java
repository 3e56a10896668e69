/*
 * Returns a sorted copy of a query result, using OrderComparator with the SortBean's key and
 * order.
 */
package jp.co.fenritia.hibiki.workflow.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.insuite.common.bean.SortBean;

import org.apache.commons.lang.StringUtils;

public class SortUtil {

  /**
   * DBから検索した結果をソートします.
   */
  public static List sortDBResutl(List<? extends Object> target, SortBean sort, int objIndex) {
    // A new list is always returned, and the input list is never reordered.
    List<Object> result = new ArrayList<Object>();
    if (target == null || target.size() == 0) {
      return result;
    }

    Object[] prcesses = new Object[target.size()];
    target.toArray(prcesses);
    // When no sort is given, the order is 0 or the key is empty, the copy keeps the input order.
    // Arrays.sort on objects is stable, so equal items also keep their input order.
    if (sort != null && sort.getOrder() != 0 && !StringUtils.isEmpty(sort.getKey())) {
      Arrays.sort(prcesses, new OrderComparator(sort.getKey(), sort.getOrder(), objIndex));
    }
    for (int i = 0; i < prcesses.length; i++) {
      result.add(prcesses[i]);
    }

    return result;
  }

}
