/*
 * Models search results as record sets that combine through intersect, union and negate, with
 * queries for emptiness, membership and the first and last record ids.
 */
package jp.co.fenritia.insuite.smartcab;

/**
 * 項目検索結果インターフェイス
 *
 */
public interface FormItemFinderResult
{
	public FormItemFinderResult intersect(FormItemFinderResult another);
	public FormItemFinderResult union(FormItemFinderResult another);
	public FormItemFinderResult negate();
	public boolean isEmpty();
	public Long getFirstRecordIdInRange();
	public Long getLastRecordIdInRange();
	public boolean contains(DataRecord rec);
}
