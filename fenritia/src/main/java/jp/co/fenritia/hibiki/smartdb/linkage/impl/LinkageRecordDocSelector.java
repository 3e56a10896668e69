/*
 * Holds one Boolean flag, docSelected, on top of LinkageRecord; its initial value is true. The
 * flag is filled from a request parameter built from the record id, read from an is-doc-selected
 * child element once the parent has parsed, and appended as that element after the parent's output
 * whenever it is non-null.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.impl;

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
 * 連携設定用のBeanです.
 *
 */
public class LinkageRecordDocSelector extends LinkageRecord {

	/** docSelected. */
	private static final String ELM_IS_DOC_SELECTED = "is-doc-selected";

	/** docSelected. */
	private Boolean docSelected = true;

	/**
	 * The boxed value is null only after setDocSelected was given null.
	 */
	public  Boolean isDocSelected(){
		return docSelected;
	}
	public void setDocSelected(Boolean docSelected){
		this.docSelected = docSelected;
	}

	public LinkageRecordDocSelector(SmartCabinet cabinet) {
		super(cabinet);
	}

	/**
	 * パラメータからSmartDB用の連携設定情報を抽出するメソッドです.
	 *
	 * @param param
	 *            HttpServletRequestまたは使用者のMapからデータを取り出すためのクラスのオブジェクト
	 * @param messages
	 *            エラーメッセージ
	 * @param required
	 *            選択を不要とするかしないか
	 *
	 * @return boolean true/false
	 */
	public boolean parseHttpParameters(HttpFormParameters param,
			ActionMessages messages, boolean required) {

		int id = getId();

		// Boolean.valueOf returns true only for the text true, ignoring case; a missing parameter
		// or other text yields false, overriding the initial true. For id 8 the parameter is
		// 8_is_doc_selected.
		docSelected = Boolean.valueOf(param
				.getParameter(String.valueOf(id) + "_is_doc_selected"));
		// Never fails: messages and required are ignored.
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

		// After the parent's parsing only is-doc-selected is examined; the last such element wins,
		// and without one docSelected is unchanged.
		super.parseRecordElement(elmRecord, cabinet);

		NodeList nodeList = elmRecord.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (ELM_IS_DOC_SELECTED.equals(nodeName)) {
					docSelected = XmlTools.getBooleanValue(node,
							true);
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

		// When the flag is null no element is added, and a later parse of this output leaves the
		// reader's value, initially true.
		if (docSelected != null) {
			Element elmMatchMode = dom.createElement(ELM_IS_DOC_SELECTED);
			XmlTools.setTextContent(elmMatchMode, String.valueOf(docSelected));
			elm.appendChild(elmMatchMode);
		}

		return elm;
	}

}
