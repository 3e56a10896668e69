package jp.co.fenritia.insuite.smartcab;

/**
 * フォームアイテムで保持することができる、複製可能なデータ型です。
 */
public interface CacheableFormItemData {

    /**
     * 内容の複製を返します。
     * 
     * @return 内容の複製
     */
    FormItemData cloneData();
}
