/*
 * Linkage record for category items. Reading the request, parsing the record XML and writing it
 * all pass through unchanged to the single-value linkage base class. The one real change is
 * getItemsForLinkage, which narrows the base class's candidate items for a binder to form items
 * whose type descriptor is "Category".
 */
package jp.co.fenritia.hibiki.smartdb.category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordSingleValue;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;

import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 分類連携のレコードクラス。<br>
 * <p>
 */
public class LinkageRecordCategory extends LinkageRecordSingleValue {

	/**分類のフォームアイテムタイプ名称。*/
	private static final List<String> ITEM_TYPE_FOR_LINKAGE =
		Arrays.asList(
				new String[] {
						"Category",
				});

    /**
     * 分類連携定義クラスのコンストラクタ。
     * @param smartCabinet SmartCabinet
     */
    public LinkageRecordCategory(SmartCabinet smartCabinet) {
        super(smartCabinet);
    }

    @Override
    public boolean parseHttpParameters(HttpFormParameters param, ActionMessages actionMessages,
            boolean required) {
        return super.parseHttpParameters(param, actionMessages, required);
    }

    @Override
    public void parseRecordElement(Element element, SmartCabinet smartCabinet)
            throws SmartCabinetException {
        super.parseRecordElement(element, smartCabinet);
    }

    @Override
    public Element marshalize(Document dom) throws SmartCabinetException {
        return super.marshalize(dom);
    }

    @Override
    public List<FormItem> getItemsForLinkage(long binderId) throws BinderException {
        // A new list is built on each call, and the base class's list is only read.
        List<FormItem> itemsForLinkage = new ArrayList<FormItem>();
        List<FormItem> allItemsForLinkage = super.getItemsForLinkage(binderId);
        for (FormItem formItem : allItemsForLinkage) {
          // Null entries in the base list are skipped. Matching is an exact string comparison, so
          // "Category" matches but "category" does not.
          if (formItem != null && ITEM_TYPE_FOR_LINKAGE.contains(formItem.getTypeDescriptor()) ){
            itemsForLinkage.add(formItem);
          }
        }
        return itemsForLinkage;
    }
}
