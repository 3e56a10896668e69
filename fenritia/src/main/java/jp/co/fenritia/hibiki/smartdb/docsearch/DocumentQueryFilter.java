package jp.co.fenritia.hibiki.smartdb.docsearch;

import java.util.List;

/**
 * 値バインディングパラメータリストと共にSQL条件を組み立てるフィルタです。
 */
public interface DocumentQueryFilter {
	/** SQL条件を返し、値バインディングパラメータを params に追加します。 */
	String buildSql(DocumentQueryContext context, List<Object> params);
}
