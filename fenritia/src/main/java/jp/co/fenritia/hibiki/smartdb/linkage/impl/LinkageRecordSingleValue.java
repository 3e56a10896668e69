/*
 * Linkage record holding one selected binder item id, stored through the inherited self-binder
 * item id. The id is read from the edit form's HTTP parameters or from a selected-item-id child of
 * the record's XML element, and it is written back as that element. The value 0 stands for no
 * selection, so it is neither written nor matched. Subclasses call these methods through super and
 * then handle their own fields.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.impl;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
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
 * 単一項目への選択結果データ保持
 *
 */
public class LinkageRecordSingleValue extends LinkageRecord {
	public static final String ELM_SELECTED_ITEM_ID = "selected-item-id";

	private static Log log = LogFactory.getLog(LinkageRecordSingleValue.class);

	public LinkageRecordSingleValue(SmartCabinet cabinet) {
		super(cabinet);
	}

	@Override
	public boolean parseHttpParameters(HttpFormParameters param,
			ActionMessages actionMessages, boolean required) {
		int id = getId();
		// For record id 3 the parameter read is "3_selected_item_id".
		String _selectedItemId = param.getParameter(String.valueOf(id) + "_selected_item_id");
		HttpServletRequest request = param.getHttpServletRequest();
		// Long.valueOf throws NumberFormatException when the binderId request parameter is missing
		// or not numeric.
		long binderid = Long.valueOf(request.getParameter("binderId"));
		int itemsNum = 0;
		try {
			itemsNum = getItemsForLinkage(binderid).size();
		} catch (BinderException e) {
			log.warn("failed to get items for linkage setting", e);
		}

		boolean valid = true;
		// The missing-value message is added only when there is at least one item to choose from;
		// whitespace-only input counts as missing.
		if (required
				&& StringUtils.trimToNull(_selectedItemId) == null
				&& itemsNum != 0) {
			actionMessages.add(getMessageKey(), new ActionMessage(
					"EditLinkage.message.nullData"));
			valid = false;
		}

		// With no candidate items the record is invalid even when it is not required, and no
		// message is added for this case.
		if (itemsNum == 0) {
			valid = false;
		}

		// The id is stored even if validation failed; a non-numeric value makes Integer.valueOf
		// throw NumberFormatException.
		if (! StringUtils.isBlank(_selectedItemId)) {
			setSelfBinderItemId(Integer.valueOf(_selectedItemId));
		}

		return valid;
	}

	@Override
	public void parseRecordElement(Element elmRecord, SmartCabinet cabinet)
			throws SmartCabinetException {
		super.parseRecordElement(elmRecord, cabinet);

		NodeList nodeList = elmRecord.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// Only direct child elements are examined; if several selected-item-id elements exist,
			// the last one wins.
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;

			String nodeName = node.getNodeName();
			if (ELM_SELECTED_ITEM_ID.equals(nodeName)) {
				setSelfBinderItemId(XmlTools.getIntValue(node));
			}

		}
	}

	@Override
	public Element marshalize(Document dom) throws SmartCabinetException {
		Element elm = super.marshalize(dom);

		// 項目ID
		if (getSelfBinderItemId() != 0) {
			Element elmSelectedItemId = dom.createElement(ELM_SELECTED_ITEM_ID);
			XmlTools.setTextContent(elmSelectedItemId, String.valueOf(getSelfBinderItemId()));
			elm.appendChild(elmSelectedItemId);
		}

		return elm;
	}

	public boolean isMatched(int selectedId) {
		// An unset id of 0 never matches, even when selectedId is also 0.
		return getSelfBinderItemId() != 0
				? getSelfBinderItemId() == selectedId
				: false;
	}

	public FormItem getSelectedItem(Binder binder) {
		return findItem(binder, getSelfBinderItemId());
	}
}
