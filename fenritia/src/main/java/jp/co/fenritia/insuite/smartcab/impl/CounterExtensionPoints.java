package jp.co.fenritia.insuite.smartcab.impl;

import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;

/**
 * 番号採番処理拡張インターフェイス
 */
public interface CounterExtensionPoints {


  /**
   * SmartDBに登録する前の処理
   * @param smartDatabase 対象のデータベース
   * @param recordId レコードID
   * @param formItemId 採番対象の項目ID
   * @param lastNumber 最新の番号
   * @return エスケープフラグ
   */
  public boolean beforeCounter(SmartDatabase smartDatabase, long recordId, int formItemId, String lastNumber);

  /**
   * SmartDBに登録した後の処理
   * @param smartDatabase 対象のデータベース
   * @param recordId レコードID
   * @param formItemId 採番対象の項目ID
   * @param lastNumber 最新の番号
   */
  public void afterCounter(SmartDatabase smartDatabase, long recordId, int formItemId, String lastNumber);
  
  /**
   * Every implementation must define this alongside the two counter hooks, because interface
   * methods are abstract.
   */
  public void prepareDataRecord(DataRecord dataRecord);
}
