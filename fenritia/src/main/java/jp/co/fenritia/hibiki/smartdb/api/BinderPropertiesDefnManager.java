package jp.co.fenritia.hibiki.smartdb.api;

import java.util.List;

/**
 * バインダプロパティ定義情報を操作するインターフェース
 *
 */
public interface BinderPropertiesDefnManager {
	/**
	 * 指定したバインダのバインダプロパティパターンの名前のリストを取得する。
	 * @param binderId
	 * @return バインダプロパティパターン名のリスト
	 */
	List<String> getBinderPropertiesPatternNames(long binderId);
	
	/**
	 * 指定したバインダのバインダプロパティパターンの名前のリストを取得する。
	 * @param binderKey
	 * @return バインダプロパティパターン名のリスト
	 * @throws Exception
	 */
	List<String> getBinderPropertiesPatternNames(String binderKey) throws Exception;
}
