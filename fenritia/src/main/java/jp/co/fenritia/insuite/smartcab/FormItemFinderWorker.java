/*
 * Configures a per-item search condition with its cabinet, definition id, item id and sort order.
 * In the sort order, true means descending.
 */
package jp.co.fenritia.insuite.smartcab;

/**
 * 項目検索ワーカーインターフェイス
 *
 */
public interface FormItemFinderWorker extends FormItemFinderCondition 
{
	public static final boolean ASCENDING = false;
	public static final boolean DESCENDING = true;
	public static final boolean key = false;

	public void setSmartCabinet(SmartCabinet cab);
	public void setSortOrder(boolean descending);
	public void setDefId(int defId);
	public int getDefId();
	public void setItemId(int itemId);
}
