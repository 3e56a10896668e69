package jp.co.fenritia.insuite.smartcab;

import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * DataRecordSource インターフェース。
 *
 */
public interface DataRecordSource
{
    /**
     * FormItemData を構築する。
     */
    public FormItemData getData (SmartCabinet cabinet,
                                 FormItem targetItem,
                                 Object value,
                                 FormItem extraMasterItem,
                                 Account currentAccount,
                                 boolean requireItemTiedMasterValue);


    /**
     * DataList に表示する FormItem の一覧を返す。
     */
    public List<FormItem> getDataRecordVisibleItemList (Account currentAccount);

    /**
     * DataRecordSourceの更新フラグを立てて、(すべてのDataSources下にある対象の)データキャッシュをクリアする
     * @param cabinet - 対象
     */
    public void setDirtyFlag(SmartDatabase cabinet);

    /**
     * dirtyフラグを返す
     * @return - フラグ
     */
    public boolean isDirty(SmartDatabase cabinet);
}
