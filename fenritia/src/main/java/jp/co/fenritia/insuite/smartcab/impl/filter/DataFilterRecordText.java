/*
 * Holds a keyword filter: the keyword, a multi-keyword method (default "AND"), an integer search
 * type (default 7) and a match mode read from the form. parseHttpParameters fills these from
 * request parameters named after the filter ID. parseRecordElement and marshalize move keyword,
 * method and search type between the object and XML, and getFormItemFinderWorkers copies them onto
 * a TextDataFinder. keyword feeds the search, while strKeyword is the display form used by the
 * required-input check.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.TextDataFinder;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Value Object (VO)
public class DataFilterRecordText extends DataFilterRecordImpl {

	//\ Log4j logger
	private static Log log = LogFactory.getLog(DataFilterRecordText.class);

	//\ Element name
	// Keyword
	private static final String ELM_KEYWORD = "keyword";
	// Match method
	private static final String ELM_METHOD = "method";
	// Match mode
	private static final String ELM_SEARCH_TYPE = "search-type";

	//\ Parameters
	// Keyword
	private String keyword;
	// Keyword for display
	private String strKeyword;
	// Match mode (exact match, partial match)
	private String matchMode;

	public String getMatchMode() {
		return matchMode;
	}

	public void setMatchMode(String matchMode) {
		this.matchMode = matchMode;
	}

	// Multi keyword match method
	private String method = "AND";
	// Match mode
	private int searchType = 7;

	//\ Methods
	// Constructor
	public DataFilterRecordText(SmartCabinet cabinet) {
		super(cabinet);
	}

	@Override
	public boolean parseHttpParameters(HttpFormParameters param,
			ActionMessages messages, boolean required) {

		//\ Filter ID
		int id = this.getId();

		//\ Keyword set
		boolean okay = true;
		// An absent parameter leaves the current keyword alone; a value over 50 characters makes
		// setKeyword throw, which is reported as a message and sets okay to false while the other
		// parameters are still read.
		String keyword = param.getParameter(String.valueOf(id) + "_keyword");
		if (keyword != null) {
			try {
				setKeyword(keyword);
			} catch (Exception e) {
				messages.add(getMessageKey(), new HibikiActionMessage(e));
				okay = false;
			}
		}

		//\ Match method set
		String method = param.getParameter(String.valueOf(id) + "_method");
		if (method != null) {
			this.method = method;
		}

		//\ Match mode set
		String strSearchType = param.getParameter(String.valueOf(id) + "_searchType");
		if (strSearchType != null) {
			try {
				// A non-numeric value such as "abc" is reported, and searchType keeps its previous
				// value.
				searchType = Integer.parseInt(strSearchType);
			} catch (NumberFormatException e) {
				messages.add(getMessageKey(), new HibikiActionMessage(e));
				okay = false;
			}
		}

		//\ Selection box
		//\ Match mode
		String matchMode = param.getParameter(id + "_matchMode");
		if (matchMode != null) {
			this.matchMode = matchMode;
		}
		// Tested on the request value, not the field, so the override happens only when this
		// request sends a match mode; it runs after method and searchType are read, so "EXACT"
		// forces TOKEN and 0 and "STARTS" forces TOKEN and 5, whatever those parameters said.
		if ("EXACT".equals(matchMode)) {
			this.method = "TOKEN";
			searchType = 0;
		} else if ("STARTS".equals(matchMode)) {
			this.method = "TOKEN";
			searchType = 5;
		}

		// A missing or whitespace-only keyword fails a required filter, with the error filed under
		// "<id>_keyword" rather than the filter's message key; otherwise earlier parse errors
		// decide the result.
		if (StringUtils.isBlank(strKeyword) && required) {
			if (messages != null) {
				messages.add(id + "_keyword",
						new ActionMessage("Filter.Number.message.nullData"));
			}
			return false;
		} else {
			return okay;
		}
	}

	@Override
	public void parseRecordElement(Element elmRecord, SmartCabinet cabinet) throws SmartCabinetException {
		super.parseRecordElement(elmRecord, cabinet);

		NodeList nodeList = elmRecord.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (ELM_KEYWORD.equals(nodeName)) {
					// The same stored text becomes both the search keyword and the display
					// keyword, and the 50-character limit of setKeyword is not applied on this
					// path.
					strKeyword = keyword = XmlTools.getTextContent(node);
				} else if (ELM_METHOD.equals(nodeName)) {
					method = XmlTools.getTextContent(node);
				} else if (ELM_SEARCH_TYPE.equals(nodeName)) {
					searchType = XmlTools.getIntValue(node);
				}
			}
		}
	}

	@Override
	public Element marshalize(Document dom) throws SmartCabinetException {
		Element elm = super.marshalize(dom);

		if (keyword != null) {
			Element elmText = dom.createElement(ELM_KEYWORD);
			XmlTools.setTextContent(elmText, keyword);
			elm.appendChild(elmText);
		}

		if (method != null) {
			Element elmMethod = dom.createElement(ELM_METHOD);
			XmlTools.setTextContent(elmMethod, method);
			elm.appendChild(elmMethod);
		}

		// search-type is always written, even at its default of 7, while keyword and method are
		// written only when non-null.
		Element elmSearchType = dom.createElement(ELM_SEARCH_TYPE);
		XmlTools.setTextContent(elmSearchType, String.valueOf(searchType));
		elm.appendChild(elmSearchType);

		return elm;
	}

	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(
			FormItemFinder formItemFinder, Session session,
			SmartCabinet cabinet) {

		// A blank keyword means no condition; a creation or cast failure is logged and also yields
		// null.
		if (StringUtils.isBlank(keyword)) {
			return null;
		}

		try {
			TextDataFinder workers = (TextDataFinder) formItemFinder.createWorker(getFormItem(), cabinet);
			workers.setKeyword(keyword);
			workers.setMethod(method);
			workers.setSearchType(searchType);
			return workers;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		strKeyword = keyword;
		// Keywords longer than 50 characters are rejected with ActionErrorException, while null is
		// accepted.
		if (keyword != null && keyword.length() > 50) {
			throw new ActionErrorException("smartcab.item.Text.message.overLength", "CAB");
		}
		this.keyword = keyword;
	}

	public void setKeywords(String[] keywords) {
		// Joins with single spaces, so {"a","b"} becomes "a b"; each element is limited to 50
		// characters but the joined string is not, and a null array gives a null keyword from
		// StringUtils.join.
		strKeyword = StringUtils.join(keywords, " ");
		if (keywords != null) {
			for (String string : keywords) {
				if (string != null && string.length() > 50) {
					throw new ActionErrorException("smartcab.item.Text.message.overLength", "CAB");
				}
			}
		}
		this.keyword = strKeyword;
	}

	public String getStrKeyword() {
		return strKeyword;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public int getSearchType() {
		return searchType;
	}

	public int setSearchType(int searchType) {
		// Returns the value just assigned.
		return this.searchType = searchType;
	}
}
