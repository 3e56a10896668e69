/*
 * Interface for data held by a container-type item. It returns the member data to place in a given
 * column of a given sub-record, copies reusable data from another container of the same kind, and
 * lists its indexable parts.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;

/**
 * コンテナ型項目のインタフェース
 * @see ContainerItem
 */
public interface ContainerData {
  
  /**
   * カラムにセットすべきメンバー用FormItemDataを返す。
   * @param subRecordId サブレコードのID
   * @param columnIndex カラムインデックス(0からmaxValueCount-1)
   * @return カラムにセットすべきメンバー用FormItemData(直近の更新分を返すべきだが、何らかの事情で取れないときはDBに保存されたもの)
   */
  public FormItemData getMemberData(long subRecordId, int columnIndex);
  
  /**
   * Although no modifier is written, this method is public, as every interface method is.
   */
  void setReuseData(SmartDatabase database, FormItem item, ContainerData other, Account account);
  
  /**
   * Returns the parts of this container that can be indexed, one Indexable each.
   */
  public List<Indexable> getIndexableList() throws Exception;
}
