/*
 * Condition record for choice-type items that keeps a select method string in addition to its
 * parent's single-value data. The value comes in from the HTTP form and is written to and read
 * from a select-method child element of the record's XML. LinkageDefinition.toJSON exports it as
 * "method". A binder's selectable items are narrowed to Select, Radio and CheckBox fields.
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
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 連携フォーム記録（チェックボックス）
 * 
 * 
 * 
 */
public class LinkageRecordCheckBox extends LinkageRecordSingleValue {

    /////////////////////////////////////////////////////////////////////////
    // 以下 I/O 関連データ
    /////////////////////////////////////////////////////////////////////////

    /**
     * 選択方法を表すタグ名
     */
    public static final String ELM_SELECT_METHOD = "select-method";

    /////////////////////////////////////////////////////////////////////////
    // 以下エンティティデータ
    /////////////////////////////////////////////////////////////////////////
    /**
     * 連携対象となるアイテムタイプの定数
     */
    private static final List<String> ITEM_TYPE_FOR_LINKAGE = Arrays.asList(new String[] { "Select", "Radio", "CheckBox" });

    /**
     * Null until it is set from the form, the XML or the setter. While it is null, marshalize
     * writes no select-method element.
     */
    private String selectMethod;

    /**
     * コンストラクタ
     */
    public LinkageRecordCheckBox(SmartCabinet cabinet) {
        super(cabinet);

    }

    /**
     * HTTP パラメータを取得する。
     */
    @Override
    public boolean parseHttpParameters(HttpFormParameters param, ActionMessages msg, boolean required) {

        // The parent parses first, and its result is returned unchanged. The select method is not
        // validated and never makes the parse fail.
        boolean okay = super.parseHttpParameters(param, msg, required);

        int id = getId();

        // The parameter name is prefixed with this record's XML id; for example, id 3 reads
        // "3_select_method". The id must therefore be set before parsing.
        this.selectMethod = param.getParameter(String.valueOf(id) + "_select_method");

        return okay;
    }

    /**
     * この条件のデータを要素にする。
     */
    @Override
    public Element marshalize(Document dom) throws SmartCabinetException {

        Element elm = super.marshalize(dom);

        // The element is written only when the value is non-null, so an empty string still
        // produces an empty select-method element.
        if (selectMethod != null) {
            Element elmSelectMethod = dom.createElement(ELM_SELECT_METHOD);
            XmlTools.setTextContent(elmSelectMethod, selectMethod);
            elm.appendChild(elmSelectMethod);
        }

        return elm;
    }

    /**
     * 要素を読み込む。
     * 
     * @throws SmartCabinetException
     */
    @Override
    public void parseRecordElement(Element elmRecord, SmartCabinet cabinet) throws SmartCabinetException {

        super.parseRecordElement(elmRecord, cabinet);

        NodeList nodeList = elmRecord.getChildNodes();
        // Only direct child elements are checked. If several select-method elements exist, the
        // last one wins. If none exists, selectMethod keeps its previous value.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();

                if (ELM_SELECT_METHOD.equals(nodeName)) {
                    this.selectMethod = XmlTools.getTextContent(node);
                }
            }
        }

    }

    /**
     * バインダリストを取得する。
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
        // Keeps, in the parent's order, only non-null items whose type is Select, Radio or
        // CheckBox; all other items are dropped.
        List<FormItem> allItemsForLinkage = super.getItemsForLinkage(binderId);

        for (FormItem formItem : allItemsForLinkage) {
            if (formItem != null && ITEM_TYPE_FOR_LINKAGE.contains(formItem.getTypeDescriptor())) {
                itemsForLinkage.add(formItem);
            }
        }
        return itemsForLinkage;
    }

    public String getSelectMethod() {
        return selectMethod;
    }

    public void setSelectMethod(String selectMethod) {
        this.selectMethod = selectMethod;
    }
}
