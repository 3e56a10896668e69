/*
 * Defines a form item that stands for one shared record field in an item style, chosen by an
 * identifying key and shown under a localized title key. The constants give those field keys and
 * title keys, and both values are set in the constructor. The display handle is the localized
 * title, while most inherited form-item operations return fixed values such as null or false, or
 * do nothing.
 */
package jp.co.fenritia.hibiki.smartdb.itemstyle;

import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;

import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * アイテムスタイルで共通情報を表す項目クラスです。
 */
public class CommonInfoItem extends AbstractFormItem {
    /**
     * Title keys, meant to be passed to the constructor as localizeTitleKey.
     */
    public static final String RECORD_ID_TITLE_KEY = "ItemStyle.item.RecordId";
    public static final String UPD_DATE_TITLE_KEY = "ItemStyle.item.UpdDate";
    public static final String UPD_ACCOUNT_TITLE_KEY = "ItemStyle.item.UpdAccount";
    public static final String REG_DATE_TITLE_KEY = "ItemStyle.item.RegDate";
    public static final String REG_ACCOUNT_TITLE_KEY = "ItemStyle.item.RegAccount";
    public static final String DOC_TITLE_TITLE_KEY = "ItemStyle.item.DocTitle";
    /**
     * Identifying keys, meant to be passed to the constructor as key and read back through getKey.
     */
    public static final String RECORD_ID_KEY = "recordId";
    public static final String UPD_DATE_KEY = "updDate";
    public static final String UPD_ACCOUNT_KEY = "updAccount";
    public static final String REG_DATE_KEY = "regDate";
    public static final String REG_ACCOUNT_KEY = "regAccount";
    public static final String DOC_TITLE_KEY = "title";
    /**
     * Key of the field this item stands for; it is stored unchecked, so it may be null.
     */
    private String key;

    /**
     * コンストラクタです。<br />
     * 各プロパティーを設定します。
     * 
     * @param key このアイテムスタイルで表示する項目に設定するキーです。
     * @param localizeTitleKey ローカライズされたアイテムスタイルのタイトルのキーです。
     */
    public CommonInfoItem(String key, String localizeTitleKey) {
        // Both values go through setters, so a subclass that overrides setKey also changes what
        // happens at construction.
        setKey(key);
        setLocalizedTitleKey(localizeTitleKey);
    }

    @Override
    public String getPrettyHandle() {
        // The handle is the localized title, so it follows the title key given to the constructor.
        return getLocalizedTitle();
    }

    @Override
    public String getBundle() {
        return "BRD_ItemStyle";
    }

    @Override
    public String getTypeDescriptor() {
        return null;
    }

    @Override
    protected Element marshalizeItem(Document dom) throws Exception {
        return null;
    }

    @Override
    public boolean isValid(ActionMessages errors) {
        return false;
    }

    @Override
    public AbstractFormItem cloneFormItem(SmartForm newForm, FormBlock newBlock,
        int newItemId) {
        return null;
    }

    @Override
    protected Class getFinderWorkerClass() {
        return null;
    }

    @Override
    public FormItemData parseHttpFormParameters(HttpFormParameters params,
        SmartDatabase smartDatabase, boolean isFirstTime) throws Exception {
        return null;
    }

    @Override
    public void setProperties(HttpFormParameters params, SmartForm form, boolean isFirstTime) {
    }

    @Override
    public boolean isSortable() {
        // Returns false for every instance, whatever its key.
        return false;
    }

    /**
     * アイテム識別キーを設定します。
     * 
     * @param key アイテム識別キー
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * アイテム識別キーを取得します。
     * 
     * @return アイテム識別キー
     */
    public String getKey() {
        return key;
    }
}
