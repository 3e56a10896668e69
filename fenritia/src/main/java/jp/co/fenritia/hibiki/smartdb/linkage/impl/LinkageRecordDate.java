/*
 * Handles a linkage record for date items: it keeps the min, max and selected item ids of
 * LinkageRecordMultiValue, adds an integer display mode, and offers only items whose type
 * descriptor is Date. The mode is copied from the target form item when HTTP parameters are parsed
 * and read back from a display-mode child element. It is written only when non-zero, so zero and
 * absence mean the same. Because the parent's parameter check calls getItemsForLinkage, this Date
 * filter also decides whether a required setting has any candidates.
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
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LinkageRecordDate extends LinkageRecordMultiValue {

	/** 連携設定の値としてもつことが出来るアイテムデータタイプ. */
	private static final List<String> ITEM_TYPE_FOR_LINKAGE = Arrays
			.asList(new String[] { "Date" });

	// -------------------string items
	/** このリンケージで使われている表示モード. */
	private static final String ELM_DISPLAY_MODE = "display-mode";
	/** 表示モード. */
	private int displayMode;

	public LinkageRecordDate(SmartCabinet cabinet) {
		super(cabinet);
	}

	/**
	 * パラメータからSmartDB用の連携設定情報を抽出するメソッドです.
	 *
	 * @param param
	 *            HttpServletRequestまたは使用者のMapからデータを取り出すためのクラスのオブジェクト
	 * @param actionMessages
	 *            エラーメッセージ
	 * @param required
	 *            選択を不要とするかしないか
	 *
	 * @return boolean true/false
	 */
	public boolean parseHttpParameters(HttpFormParameters param,
			ActionMessages actionMessages, boolean required) {

		// The parent runs first and its result is returned as is, so the display mode is still
		// copied even when validation failed.
		boolean okay = super.parseHttpParameters(param, actionMessages, required);
			// If the target item is not a DateItem, or is null, which instanceof rejects,
			// displayMode keeps whatever value it already had.
			if(getTargetBinderFormItem() instanceof DateItem){
				displayMode = ((DateItem) getTargetBinderFormItem()).getDisplayMode();
		}
		return okay;
	}

	/**
	 * 取り出した要素でBeanの要素を設定するメソッドです.
	 * このメソッドはCommon用のBeanの他名称でSmartDB内部で使用されるものです.
	 * 引数に取得したエレメントを渡すことでBeanの要素を設定してください.
	 *
	 * @param elmRecord
	 *            エレメント
	 * @param cabinet
	 *            SmartCabinet
	 *
	 * @throws SmartCabinetException
	 *             SmartCabinetException
	 */
	public void parseRecordElement(Element elmRecord, SmartCabinet cabinet)
			throws SmartCabinetException {

		// The parent reads its own elements first; this loop then looks only at display-mode
		// element nodes. A repeated element leaves the last value, and without the element the
		// field is left unchanged.
		super.parseRecordElement(elmRecord, cabinet);

		NodeList nodeList = elmRecord.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (ELM_DISPLAY_MODE.equals(nodeName)) {
					setDisplayMode(XmlTools.getIntValue(node));
				}
			}
		}
	}

	/**
	 * Beanの情報を『linkage-templates >> linkage』の『linkage >> record』要素に
	 * マーシャリングするメソッドです.
	 *
	 * @param dom
	 *            Document
	 *
	 * @return Element
	 *
	 * @throws SmartCabinetException
	 */
	public Element marshalize(Document dom) throws SmartCabinetException {
		Element elm = super.marshalize(dom);

		// Zero counts as unset and writes nothing: mode 2 gives a display-mode element with text 2
		// after the parent's children, while mode 0 gives no element.
		if (displayMode != 0) {
			Element elmDisplayMode = dom.createElement(ELM_DISPLAY_MODE);
			XmlTools.setTextContent(elmDisplayMode, String.valueOf(displayMode));
			elm.appendChild(elmDisplayMode);
		}

		return elm;
	}

	/**
	 * 指定したbinderに設定された連携用アイテムリストを取得.
	 * 連携設定の値としてもつことが出来るアイテムデータタイプは
	 * 日付アイテムのみです.
	 * @param binderId binderId
	 * @return List<FormItem>
	 * @throws BinderException BinderException
	 */
	public List<FormItem> getItemsForLinkage(long binderId) throws BinderException
	{
		// A fresh list keeps only non-null Date items, in the parent's order.
		List<FormItem> itemsForLinkage = new ArrayList<FormItem>();
		List<FormItem> allItemsForLinkage = super.getItemsForLinkage(binderId);
		for(FormItem formItem : allItemsForLinkage){
				if(formItem != null && ITEM_TYPE_FOR_LINKAGE.contains(formItem.getTypeDescriptor())){
					itemsForLinkage.add(formItem);
				}
		}
	    return itemsForLinkage;
	}

	// --------------------- getters and setters

	/**
	 * @return displayMode
	 */
	public int getDisplayMode() {
		return displayMode;
	}

	/**
	 * @param displayMode セットする displayMode
	 */
	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}


}
