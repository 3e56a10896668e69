/*
 * Filter condition for a link item that matches by a single keyword. parseHttpParameters reads and
 * length-checks "<id>_keyword", marshalize stores the keyword as a "keyword" child element, and
 * parseRecordElement restores it. getFormItemFinderWorkers passes it to a LinkDataFinder. A null
 * or blank keyword produces no search condition.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.LinkDataFinder;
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

public class DataFilterRecordLink
  extends DataFilterRecordImpl {
	private static Log log = LogFactory.getLog(DataFilterRecordLink.class);

	private static final String ELM_KEYWORD = "keyword";

	private String keyword;

	public DataFilterRecordLink(SmartCabinet cabinet) {
		super(cabinet);
	}

	@Override
	public boolean parseHttpParameters(HttpFormParameters param,
	      ActionMessages actionMessages, boolean required) {
		int id = this.getId();
		// The keyword is assigned before any check, so even an empty or rejected value replaces
		// the previous one.
		this.keyword = StringUtil.wtrim(param.getParameter(String.valueOf(id) + "_keyword"));
		// Over 1024 characters the parse is aborted with an exception instead of a queued message;
		// 1024 characters still pass, 1025 do not.
		if(this.keyword != null && this.keyword.length() > 1024)
			throw new ActionErrorException("smartcab.item.Text.selectInputItem.overLength", "CAB", "1024");


		boolean valid = true;

		// 未入力
		if(required && (this.keyword == null || this.keyword.length() == 0)) {
			// Only null and zero length count as missing here; other content is accepted as
			// entered.
			actionMessages.add(this.getMessageKey(),
			      new ActionMessage("EditFilter.message.nullCriteria"));
			valid = false;
		}
		return valid;
	}

	@Override
	public void parseRecordElement(Element elmRecord, SmartCabinet cabinet)
	      throws SmartCabinetException {
		super.parseRecordElement(elmRecord, cabinet);
		NodeList nodeList = elmRecord.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(ELM_KEYWORD.equals(node.getNodeName())) {
					this.keyword = XmlTools.getTextContent(node);
				}
			}
		}
	}

	@Override
	public Element marshalize(Document dom) throws SmartCabinetException {
		Element elm = super.marshalize(dom);
		// An empty keyword is still written as an empty element; only null is omitted.
		if(this.keyword != null) {
			Element elmText = dom.createElement(ELM_KEYWORD);
			XmlTools.setTextContent(elmText, this.keyword);
			elm.appendChild(elmText);
		}
		return elm;
	}

	@SuppressWarnings("cast")
	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(
	      FormItemFinder formItemFinder, Session session, SmartCabinet cabinet) {

		// isBlank treats null, "" and whitespace-only text as blank, so a keyword of "   "
		// restored from XML yields no condition.
		if(StringUtils.isBlank(keyword))
			return null;

		try {
			LinkDataFinder workers =
			      (LinkDataFinder) formItemFinder.createWorker(this.getFormItem(), cabinet);
			workers.setKeyword(keyword);
			return workers;

		} catch(Exception e) {
			// Failures are logged and null is returned, so this record contributes no condition.
			log.error(e.getMessage(), e);
		}

		return null;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword)

	{
		this.keyword = keyword;
	}
}
