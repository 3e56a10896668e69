/*
 * Base class for one linkage condition: it ties a target form item to an item of the record's own
 * binder. Concrete subclasses add their own values and HTTP parsing. XML reading and writing go
 * through static helpers on LinkageDefinitionDAO; subclasses extend these by calling super first
 * and then handling their own child elements. The target form item must be set before getKey,
 * getTargetItemTypeDescriptor or either template method is called, since each of these
 * dereferences it.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.impl;

import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 連携フォーム記録インタフェース 記録ごとにフォームに合わせた構成を定義しています。 このインタフェースは POJO になります。
 * 
 * 
 */
public abstract class LinkageRecord {
    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(LinkageRecord.class);

    /**
     * 個別の Velocity テンプレートを取得する Item Type
     */
    private static final List<String> itemTypesForGetVelocity = Arrays.asList(new String[] { "Text", "Number", "SelectInput",
            "Date", "CheckBox", "DataRecordSelector", "DocLink" });

    /**
     * XMLベースの内部ID。
     * 
     * 本 POJO にはマップされません。
     */
    private int id;
    /**
     * キャビネット
     */
    private final SmartCabinet cabinet;
    /**
     * 条件のフォーム
     */
    private FormItem targetBinderFormItem;
    /**
     * 自分のバインダアイテムの ID
     */
    private int selfBinderItemId;


    /**
     * XMLベースの内部IDを取得する。
     * 
     * @return XMLベースの内部ID
     */
    public int getId() {
        return id;
    }

    /**
     * XMLベースの内部IDを設定する。
     * 
     * @param id XMLベースの内部ID
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * 条件となっているフォームを取得する。
     * 
     * @return 条件となっている FormItem
     */
    public FormItem getTargetBinderFormItem() {
        return targetBinderFormItem;
    }

    /**
     * 条件となっているフォームを設定する。
     * 
     * @param targetBinderFormItem 条件となっている FormItem
     */
    public void setTargetBinderFormItem(FormItem targetBinderFormItem) {
        this.targetBinderFormItem = targetBinderFormItem;
    }

    /**
     * 対象の Form パラメータ名を返す。
     * 
     * @return Key
     */
    public String getKey() {
        // The HTML form name is derived from the cabinet id, falling back to 0 when no cabinet was
        // passed to the constructor.
        return targetBinderFormItem.getHtmlFormName(cabinet != null ? cabinet.getId() : 0L);
    }

    /**
     * 自分のバインダーの item ID を取得する。
     * 
     * @return 自分のバインダ item ID
     */
    public int getSelfBinderItemId() {
        return selfBinderItemId;
    }

    /**
     * 自分のバインダーの item ID を設定する。
     * 
     * @param id 自分のバインダ item ID
     */
    public void setSelfBinderItemId(int id) {
        this.selfBinderItemId = id;
    }

    /**
     * 要素を生成する。
     * 
     * @param dom 要素を属させる dom ノード.
     * @return 要素
     * @throws SmartCabinetException XML 関連の例外が発生した場合.
     */
    public Element marshalize(Document dom) throws SmartCabinetException {
        // Only the element is created here. Its attributes are filled in by
        // LinkageDefinitionDAO.setRecordElementAttributes, and this method does not attach the
        // element to the document itself.
        Element elm = dom.createElement("linkage-record");

        LinkageDefinitionDAO.setRecordElementAttributes(elm, this);
        return elm;
    }

    /**
     * 要素からデータを読み込む。
     * 
     * @param elmRecord 要素
     * @throws SmartCabinetException 読み込みに失敗した場合.
     */
    public void parseRecordElement(Element elmRecord, SmartCabinet cabinet) throws SmartCabinetException {
        // The cabinet parameter, not the field, is passed on for parsing.
        LinkageDefinitionDAO.parseRecordElementAttributes(elmRecord, cabinet, this);
    }

    /**
     * コンストラクタ
     */
    protected LinkageRecord(SmartCabinet cabinet) {
        // The cabinet is fixed for the record's lifetime and may be null; getKey handles the null
        // case.
        this.cabinet = cabinet;
    }

    /**
     * メッセージキーを返します。
     * 
     * @return メッセージキー
     */
    public String getMessageKey() {
        // Built from the XML-based id; for example, id 7 gives "linkage_7". Records that share an
        // id therefore share a message key.
        return "linkage_" + String.valueOf(id);
    }


    /**
     * 選択アイテムタイプ によるバインダリストを取得する。
     * 
     * 選択アイテムタイプの対象となるバインダのフォームアイテムリストを取得する。
     * 
     * 
     * @param binderId 対象バインダID
     * 
     * @return フォームアイテムのリスト
     * @throws BinderException
     */
    public List<FormItem> getItemsForLinkage(long binderId) throws BinderException {
        // The base version returns every item LinkageUtils offers for the binder. Subclasses
        // narrow this list by item type.
        return LinkageUtils.getItemsForLinkage(binderId);
    }

    /**
     * バインダのフォームアイテムを取得する。
     *
     * @param binder
     * @param itemId
     * @return FormItem
     */
    public FormItem findItem(Binder binder, int itemId) {
        FormItem item = null;
        // A null binder returns null without any lookup.
        if (binder != null) {
            try {
                SmartCabinet cabinet = binder.getSmartCabinet();
                SmartForm form = cabinet.getForm();
                item = form.findItem(itemId);
            } catch (BinderException e) {
                // A BinderException while reading the cabinet or form is only logged as a warning,
                // and null is returned.
                log.warn("Failed load binder id:" + binder.getId());
            }
        }
        return item;

    }

    /**
     * 条件アイテム１編集時の VM を取得する。
     * 
     * @return VM ファイル名
     */
    public String getEditVelocityTemplateName() {
        String itemType = targetBinderFormItem.getTypeDescriptor();
        // Types in itemTypesForGetVelocity map directly to a file named after the type. For
        // example, "CheckBox" gives /template/smartcab/linkage/condition/CheckBox-linkage.vm.
        if (itemTypesForGetVelocity.contains(itemType)) {
            return String.format("/template/smartcab/linkage/condition/%s-linkage.vm", itemType);
        } else if ("DynaChangeableLabel".equals(itemType)) {
            // データ型 1: 数値, 2: テキスト, 4: 日付
            switch (((DynaChangeableLabelItem) targetBinderFormItem).getDataType()) {
            case 1:
                return "/template/smartcab/linkage/condition/Number-linkage.vm";
            case 2:
                return "/template/smartcab/linkage/condition/Text-linkage.vm";
            case 4:
                // A label item with data type 4 reuses the Date template, just as data types 1 and
                // 2 reuse the Number and Text templates.
                return "/template/smartcab/linkage/condition/Date-linkage.vm";
            default:
                break;
            }
        }
        // Reached for any other item type, and for a label item whose data type is not 1, 2 or 4.
        return "/template/smartcab/linkage/condition/common-linkage.vm";
    }

    /**
     * 条件アイテム１表示時の VM を取得する。
     * 
     * @return VM ファイル名
     */
    public String getViewVelocityTemplateName() {
        String itemType = targetBinderFormItem.getTypeDescriptor();
        if (itemTypesForGetVelocity.contains(itemType)) {
            // Mirrors getEditVelocityTemplateName, but uses the view directory and a -linkage-view
            // suffix. For example, Date gives
            // /template/smartcab/linkage/condition/view/Date-linkage-view.vm.
            return String.format("/template/smartcab/linkage/condition/view/%s-linkage-view.vm", itemType);
        } else if ("DynaChangeableLabel".equals(itemType)) {
            switch (((DynaChangeableLabelItem) targetBinderFormItem).getDataType()) {
            case 1:
                return "/template/smartcab/linkage/condition/view/Number-linkage-view.vm";
            case 2:
                return "/template/smartcab/linkage/condition/view/Text-linkage-view.vm";
            case 4:
                return "/template/smartcab/linkage/condition/view/Date-linkage-view.vm";
            default:
                break;
            }
        }

        // Label items with data types other than 1, 2 or 4, and all unlisted types, fall back to
        // the common view.
        return "/template/smartcab/linkage/condition/view/common-linkage-view.vm";
    }

    /**
     * HttpFormパラメータを取得する。
     * 
     * @param param
     * @param actionMessages
     * @param required
     * @return
     */
    abstract public boolean parseHttpParameters(HttpFormParameters param,
			ActionMessages actionMessages,
			boolean required);

    /**
     * 参照しているItemのItemTypeDescriptorを返す。
     * 
     * @return ItemTypeDescriptor
     */
    public String getTargetItemTypeDescriptor() {
        // This is the same descriptor the template methods and LinkageDefinition.toJSON switch on.
        // For a DynaChangeableLabel item it stays DynaChangeableLabel, whatever the item's data
        // type.
        return this.targetBinderFormItem.getTypeDescriptor();
    }
}
