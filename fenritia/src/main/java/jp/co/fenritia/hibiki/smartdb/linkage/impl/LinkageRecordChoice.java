/*
 * Condition record for Select, Radio and CheckBox items that adds nothing to its parent's
 * single-value data. Its overrides of HTTP parsing, XML reading and XML writing pass straight
 * through to the parent; only the item list is narrowed.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;

import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 連携フォーム記録（選択）
 * 
 * 
 * 
 */
public class LinkageRecordChoice extends LinkageRecordSingleValue {

    /**
     * 連携対象となるアイテムタイプの定数
     */
    private static final List<String> ITEM_TYPE_FOR_LINKAGE = Arrays.asList(new String[] { "Select", "Radio", "CheckBox" });

    /**
     * コンストラクタ
     */
    public LinkageRecordChoice(SmartCabinet cabinet) {
        super(cabinet);

    }

    /**
     * HTTP パラメータを取得する。
     */
    @Override
    public boolean parseHttpParameters(HttpFormParameters param, ActionMessages msg, boolean required) {
        return super.parseHttpParameters(param, msg, required);
    }

    /**
     * 要素を読み込む。
     */
    @Override
    public void parseRecordElement(Element elmRecord, SmartCabinet cabinet) throws SmartCabinetException {
        super.parseRecordElement(elmRecord, cabinet);
    }

    /**
     * この条件のデータを要素にする。
     */
    @Override
    public Element marshalize(Document dom) throws SmartCabinetException {
        return super.marshalize(dom);
    }

    /**
     * バインダのフォームアイテムリストを取得する。
     * 
     * 選択アイテムタイプの対象となるバインダのフォームアイテムリストを取得し、<br>
     * さらに対象となるアイテムタイプのみに絞り込む。
     * 
     * 
     * @param binderId バインダID
     * 
     * @return フォームアイテムのリスト
     * @throws BinderException
     */
    @Override
    public List<FormItem> getItemsForLinkage(long binderId) throws BinderException {

        List<FormItem> itemsForLinkage = new ArrayList<FormItem>();
        // Keeps, in order, only non-null items whose type descriptor is Select, Radio or CheckBox.
        // For example, a binder with Text, Radio and Select items yields the Radio and Select
        // ones. If no item matches, the result is an empty list.
        List<FormItem> allItemsForLinkage = super.getItemsForLinkage(binderId);

        for (FormItem formItem : allItemsForLinkage) {
            if (formItem != null && ITEM_TYPE_FOR_LINKAGE.contains(formItem.getTypeDescriptor())) {
                itemsForLinkage.add(formItem);
            }
        }
        return itemsForLinkage;
    }
}
