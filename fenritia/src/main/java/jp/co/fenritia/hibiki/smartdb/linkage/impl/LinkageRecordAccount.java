/*
 * Condition record for account items. It keeps the single-value behaviour of
 * LinkageRecordSingleValue unchanged and only narrows a binder's selectable items to AccountChoice
 * and AccountList fields. The parse and marshal overrides simply delegate to the parent.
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
 * 連携フォーム記録（ユーザＩＤ）
 * 
 * 
 * 
 */
public class LinkageRecordAccount extends LinkageRecordSingleValue {
    /**
     * 連携対象となるアイテムタイプの定数
     */
    private static final List<String> ITEM_TYPE_FOR_LINKAGE = Arrays.asList(new String[] { "AccountChoice", "AccountList" });

    /**
     * コンストラクタ
     */
    public LinkageRecordAccount(SmartCabinet cabinet) {
        super(cabinet);

    }

    /**
     * HTTP パラメータを取得する。
     */
    @Override
    public boolean parseHttpParameters(HttpFormParameters param, ActionMessages msg, boolean required) {
        return super.parseHttpParameters(param,msg,required);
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
        // Starts from the parent's full list and keeps, in order, only non-null items whose type
        // descriptor is in ITEM_TYPE_FOR_LINKAGE. For example, items typed Text, AccountList and
        // Date leave only the AccountList one. A binder with no account items yields an empty
        // list, not null.
        List<FormItem> allItemsForLinkage = super.getItemsForLinkage(binderId);

        for (FormItem formItem : allItemsForLinkage) {
            if (formItem != null && ITEM_TYPE_FOR_LINKAGE.contains(formItem.getTypeDescriptor())) {
                itemsForLinkage.add(formItem);
            }
        }
        return itemsForLinkage;
    }
}
