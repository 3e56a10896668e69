/*
 * Describes a cache of item values keyed by database, record id, definition id and data version.
 * Its update method takes an item id rather than a version.
 */
package jp.co.fenritia.insuite.smartcab;

/**
 * 項目キャッシュのインターフェイス
 *
 */
public interface FormItemDataCache
{
	public void		         putData(SmartDatabase db,FormItemData data) throws SmartCabinetException;
	public FormItemData	     findData(SmartDatabase db,long recordId,int defId,int dataVersion) throws SmartCabinetException;
	public void		         update(SmartDatabase db,long recordId,int defId,int itemId) throws SmartCabinetException;
	public boolean	         isCached(SmartDatabase db,long recordId,int defId,int dataVersion) throws SmartCabinetException;

}
