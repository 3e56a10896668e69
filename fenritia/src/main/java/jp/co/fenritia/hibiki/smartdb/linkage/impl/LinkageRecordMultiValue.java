/*
 * Keeps three form item ids for a linkage setting: the selected one, held through the inherited
 * selfBinderItemId, plus a min and a max, with zero meaning unset throughout. The ids come from
 * request parameters prefixed by the record id, are read from child elements of a record element,
 * and are written back as those elements when non-zero. Parameter validation counts candidates
 * through the overridable getItemsForLinkage, so a subclass's type filter decides whether a
 * required setting can be left empty. Match and lookup helpers compare a given id with, or resolve
 * against a binder, each stored id.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.impl;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 連携設定用のBeanです.
 *
 */
public class LinkageRecordMultiValue extends LinkageRecord {
	/** ロガー. */
	private static Log log = LogFactory.getLog(LinkageRecordMultiValue.class);

	public LinkageRecordMultiValue(SmartCabinet cabinet) {
		super(cabinet);
	}

	// ---------------string items
	/** このリンケージで選択されたアイテムのID. */
	public static final String ELM_SELECTED_ITEM_ID = "selected-item-id";

	/** 最小値. */
	private static final String ELM_MIN_SELECTED_ITEM_ID = "min-selected-item-id";

	/** 最大値. */
	private static final String ELM_MAX_SELECTED_ITEM_ID = "max-selected-item-id";

	/**
	 * Lower-end item id; zero means none is chosen, and marshalize then omits its element.
	 */
	private int minSelectedItemId = 0;

	/**
	 * Upper-end item id, under the same zero-means-unset rule.
	 */
	private int maxSelectedItemId = 0;

	// ------------------------------
	/**
	 * パラメータからSmartDB用の連携設定情報を抽出するメソッドです.
	 *
	 * @param param
	 *            HttpServletRequestまたは使用者のMapからデータを取り出すためのクラスのオブジェクト
	 * @param messages
	 *            エラーメッセージ
	 * @param required
	 *            必須選択を不要とするかしないかの判定値。
	 *            オプションチェックボックスがオンになっている場合はfalseにします。
	 *
	 * @return boolean true/false
	 */
	public boolean parseHttpParameters(HttpFormParameters param,
			ActionMessages messages, boolean required) {

		// Parameter names are built from this id: for id 7 they are 7_selected_item_id,
		// 7_max_selected_item_id and 7_min_selected_item_id.
		int id = getId();

		// A blank or missing value leaves the current id untouched instead of resetting it to
		// zero; non-numeric text makes Integer.valueOf throw NumberFormatException. The max and
		// min values below follow the same rule.
		String strValue = StringUtil.wtrim(param
				.getParameter(String.valueOf(id) + "_selected_item_id"));
		if (!StringUtils.isBlank(strValue)) {
			setSelfBinderItemId(Integer.valueOf(strValue));
		}
		String strMaxValue = StringUtil.wtrim(param
				.getParameter(String.valueOf(id) + "_max_selected_item_id"));
		if (!StringUtils.isBlank(strMaxValue)) {
			maxSelectedItemId = Integer.valueOf(strMaxValue);
		}

		String strMinValue = StringUtil.wtrim(param
				.getParameter(String.valueOf(id) + "_min_selected_item_id"));
		if (!StringUtils.isBlank(strMinValue)) {
			minSelectedItemId = Integer.valueOf(strMinValue);
		}

		// binderId is read from the servlet request before required is looked at, so it is needed
		// in every call; a missing or non-numeric value throws NumberFormatException.
		HttpServletRequest request = param.getHttpServletRequest();
		long binderid = Long.valueOf(request.getParameter("binderId"));
		int itemsNum = 0;
		try {
			// The call dispatches to the subclass, so the count reflects its type filter, such as
			// only Number and Counter items in LinkageRecordNumber. A BinderException is logged
			// and leaves the count at zero.
			itemsNum = this.getItemsForLinkage(binderid).size();
		} catch (BinderException e) {
			log.warn("failed to get items for linkage setting", e);
		}

		// With required true: all three ids zero and 4 candidates adds the nullData message under
		// getMessageKey() and returns false; 0 candidates returns false with no message whatever
		// ids are set; any non-zero id with candidates passes. With required false the result is
		// always true.
		if (required) {
			if (minSelectedItemId == 0 && maxSelectedItemId == 0
					&& getSelfBinderItemId() == 0 && itemsNum != 0) {
				messages.add(getMessageKey(), new ActionMessage(
						"EditLinkage.message.nullData"));
				return false;
			} else if (itemsNum == 0) {
				return false;
			}

		}
		return true;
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

		// Once the parent has parsed, min, max and selected ids are read from their child
		// elements; absent elements leave fields unchanged, and a repeated element keeps the last
		// value.
		super.parseRecordElement(elmRecord, cabinet);

		NodeList nodeList = elmRecord.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (ELM_MIN_SELECTED_ITEM_ID.equals(node.getNodeName())) {
					setMinSelectedItemId(XmlTools.getIntValue(node));
				} else if (ELM_MAX_SELECTED_ITEM_ID.equals(node.getNodeName())) {
					setMaxSelectedItemId(XmlTools.getIntValue(node));
				} else if (ELM_SELECTED_ITEM_ID.equals(node.getNodeName())) {
					setSelfBinderItemId(XmlTools.getIntValue(node));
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

		// Written in the order min, max, selected, each only when non-zero; min 12, max 0,
		// selected 5 gives min-selected-item-id 12 and selected-item-id 5.
		if (minSelectedItemId != 0) {
			Element elmMinValue = dom.createElement(ELM_MIN_SELECTED_ITEM_ID);
			XmlTools
					.setTextContent(elmMinValue, String.valueOf(minSelectedItemId));
			elm.appendChild(elmMinValue);
		}

		if (maxSelectedItemId != 0) {
			Element elmMaxValue = dom.createElement(ELM_MAX_SELECTED_ITEM_ID);
			XmlTools
					.setTextContent(elmMaxValue, String.valueOf(maxSelectedItemId));
			elm.appendChild(elmMaxValue);
		}

		if (getSelfBinderItemId() != 0) {
			Element elmValue = dom.createElement(ELM_SELECTED_ITEM_ID);
			XmlTools.setTextContent(elmValue, String.valueOf(getSelfBinderItemId()));
			elm.appendChild(elmValue);
		}

		return elm;
	}

	/**
	 * @return maxSelectedItemId
	 */
	public int getMaxSelectedItemId() {
		return maxSelectedItemId;
	}

	/**
	 * @param maxSelectedItemId
	 *            セットする maxSelectedItemId
	 */
	public void setMaxSelectedItemId(int maxSelectedItemId) {
		this.maxSelectedItemId = maxSelectedItemId;
	}

	/**
	 * @return minSelectedItemId
	 */
	public int getMinSelectedItemId() {
		return minSelectedItemId;
	}

	/**
	 * @param minSelectedItemId
	 *            セットする minSelectedItemId
	 */
	public void setMinSelectedItemId(int minSelectedItemId) {
		this.minSelectedItemId = minSelectedItemId;
	}

	/**
	 * @param selectedId 比較するアイテムのID
	 * @return 選択されたアイテムのIDと一致する場合true
	 */
	public boolean isMatched(int selectedId) {

		// Zero marks no selection, so the result is false even when selectedId is zero too.
		if (this.getSelfBinderItemId() != 0) {
			return this.getSelfBinderItemId() == selectedId;
		} else {
			return false;
		}

	}

	/**
	 * Same rule as isMatched, applied to the max id.
	 */
	public boolean isMaxMatched(int selectedId) {

		if (this.getMaxSelectedItemId() != 0) {
			return this.getMaxSelectedItemId() == selectedId;
		} else {
			return false;
		}

	}

	/**
	 * Same rule, applied to the min id.
	 */
	public boolean isMinMatched(int selectedId) {

		if (this.getMinSelectedItemId() != 0) {
			return this.getMinSelectedItemId() == selectedId;
		} else {
			return false;
		}

	}

	/**
	 * Each lookup passes the stored id, zero included, to the inherited findItem for the given
	 * binder.
	 */
	public FormItem getMaxSelectedItem(Binder binder) {
		return findItem(binder, maxSelectedItemId);
	}

	public FormItem getMinSelectedItem(Binder binder) {
		return findItem(binder, minSelectedItemId);
	}

	public FormItem getSelectedItem(Binder binder) {
		return findItem(binder, getSelfBinderItemId());
	}

}
