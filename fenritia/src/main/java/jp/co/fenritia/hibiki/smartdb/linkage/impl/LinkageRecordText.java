/*
 * Text linkage record: it adds a match-mode string to the single-value record. HTTP parsing, XML
 * reading and XML writing each delegate to the parent first and then handle the match mode, so the
 * record's XML holds the parent's content followed by a match-mode element. Candidate items are
 * the parent's list narrowed to text, number, select-input and counter types.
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
 * テキスト
 *
 */
public class LinkageRecordText extends LinkageRecordSingleValue {
	private static final String ELM_MATCH_MODE = "match-mode";
	private static final List<String> ITEM_TYPE_FOR_LINKAGE = Arrays.asList("Text", "Number", "SelectInput", "Counter");

	/**
	 * Stored as given, without a check against a fixed set of modes; null means no match-mode
	 * element is written.
	 */
	private String matchMode;
	/**
	 * @return matchMode
	 */
	public String getMatchMode() {
		return matchMode;
	}
	/**
	 * @param matchMode セットする matchMode
	 */
	public void setMatchMode(String matchMode) {
		this.matchMode = matchMode;
	}

	public LinkageRecordText(SmartCabinet cabinet) {
		super(cabinet);
	}

	@Override
	public boolean parseHttpParameters(HttpFormParameters param,
			ActionMessages messages,
			boolean required) {
		// The match mode is read even when the parent reports the input invalid, and the parent's
		// result is returned unchanged; for record id 3 the parameter is "3_matchMode".
		boolean okay = super.parseHttpParameters(param, messages, required);
		int id = getId();
		matchMode = param.getParameter(String.valueOf(id) + "_matchMode");

		return okay;
	}

	@Override
	public void parseRecordElement(Element elmRecord, SmartCabinet cabinet)
			throws SmartCabinetException {
		super.parseRecordElement(elmRecord, cabinet);

		NodeList nodeList = elmRecord.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;

			String nodeName = node.getNodeName();

			// If the element is absent, matchMode keeps whatever value it held before; if several
			// are present, the last one wins.
			if (ELM_MATCH_MODE.equals(nodeName)) {
				matchMode = XmlTools.getTextContent(node);
			}

		}
	}

	@Override
	public Element marshalize(Document dom) throws SmartCabinetException {
		Element elm = super.marshalize(dom);
		if (matchMode != null) {
			Element elmMatchMode = dom.createElement(ELM_MATCH_MODE);
			XmlTools.setTextContent(elmMatchMode, matchMode);
			elm.appendChild(elmMatchMode);
		}

		return elm;
	}

	@Override
	public List<FormItem> getItemsForLinkage(long binderId) throws BinderException {
		List<FormItem> itemsForLinkage = new ArrayList<FormItem>();

        List<FormItem> allItemsForLinkage = super.getItemsForLinkage(binderId);

        for (FormItem formItem : allItemsForLinkage) {
        	// Null entries from the parent are dropped, and the remaining items keep the parent's
        	// order.
        	if (formItem == null) continue;

        	if (ITEM_TYPE_FOR_LINKAGE.contains(formItem.getTypeDescriptor())) {
        		itemsForLinkage.add(formItem);
        	}
        }

        return itemsForLinkage;
	}
}
