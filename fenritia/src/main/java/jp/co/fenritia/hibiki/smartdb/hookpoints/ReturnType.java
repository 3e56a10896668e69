package jp.co.fenritia.hibiki.smartdb.hookpoints;

/**
 * 外部拡張点呼び出し後の返却値。
 */
public enum ReturnType {
  /**
   * 拒否されました。内部処理でレコードを判定し、処理方式を確定します。
   */
  DECLINED,
  /**
   * 正常と判断されました。呼び出し前の判断を優先します。
   */
  OK,
  /**
   * エラーと判断されました。 もう処理しません。
   */
  ERROR,
  /**
   * 処理を中止します。内部処理を継続しません。
   */
  ESCAPE,
  /**
   * 例外が発生しました。
   */
  EXCEPTION,

}
