/*
 * Holds a numeric range filter with optional lower and upper bounds, each kept both as a
 * BigDecimal and as a display string. Bounds come from HTTP form parameters through
 * parseHttpParameters, from a stored XML record through parseRecordElement, or from the setters.
 * marshalize writes them back as min-value and max-value elements, and getFormItemFinderWorkers
 * turns them into a DLC_NumberDataFinder range for searching. The setters and parseRecordElement
 * always update each BigDecimal and its display string together.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import java.math.BigDecimal;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_NumberDataFinder;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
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

// Value Object (VO)
public class DataFilterRecordNumber extends DataFilterRecordImpl {

	//\ Log4J Logger
	private static Log log = LogFactory.getLog(DataFilterRecordNumber.class);

	//\ Element names
	// Condition value element
	private static final String ELM_MIN_VALUE = "min-value";
	private static final String ELM_MAX_VALUE = "max-value";

	//\ Parameter values
	// Range start value
	private BigDecimal minValue;
	// Range start value for display
	private String strMinValue;
	// Range end value
	private BigDecimal maxValue;
	// Range end value for display
	private String strMaxValue;

	//\ Methods
	// Constructor
	public DataFilterRecordNumber(SmartCabinet cabinet) {
		super(cabinet);
	}

	/**
	 * Check if the BigDecimal value is valid (its digit count does not exceed
	 * NumberItem.HIBIKI_NUMBER_PRECISION)
	 * 
	 * @param value
	 *            The target value
	 * @param actionMessages
	 *            Struts action message holder object
	 * @return true if the value is valid
	 */
	private boolean isValidNumber(BigDecimal value, ActionMessages actionMessages) {
		// Counts digits only, with the minus sign and decimal point stripped: -12.345 gives
		// "12345" (5 digits), and 1.50 keeps its trailing zero as "150" (3 digits); toPlainString
		// keeps exponent text such as 1E+3 out of the count.
		String plainTextNumber = value.toPlainString().replaceAll("[-\\.]", "");
		if (plainTextNumber.length() > NumberItem.HIBIKI_NUMBER_PRECISION.intValue()) {
			// The message carries the precision limit as its argument, and a false result makes
			// parseHttpParameters stop at once.
			actionMessages.add(getMessageKey(),
					new ActionMessage("Filter.Number.message.overLength", NumberItem.HIBIKI_NUMBER_PRECISION));
			return false;
		}
		return true;
	}

	@Override
	public boolean parseHttpParameters(HttpFormParameters param, ActionMessages messages, boolean required) {

		//\ Filter ID
		int id = this.getId();

		//\ Max value
		String strValue = StringUtil.wtrim(param.getParameter(String.valueOf(id) + "_maxValue"));
		// The parameter name is built from the filter ID, so filter 12 reads "12_maxValue"; blank
		// or absent input clears the display bound, otherwise the trimmed text is kept after
		// KanaConverter.hankakuConvert.
		if (!StringUtils.isBlank(strValue)) {
			strMaxValue = KanaConverter.hankakuConvert(strValue);
		} else {
			strMaxValue = null;
		}

		//\ Min value
		strValue = StringUtil.wtrim(param.getParameter(String.valueOf(id) + "_minValue"));
		if (!StringUtils.isBlank(strValue)) {
			strMinValue = KanaConverter.hankakuConvert(strValue);
		} else {
			strMinValue = null;
		}

		//\ Min value object
		if (strMinValue != null) {
			try {
				//\ Check number format
				BigDecimalUtil.checkNotContainsExponent(strMinValue);

				// new BigDecimal rejects text such as "1,000" or "abc" with NumberFormatException,
				// which is caught below; "007" parses to 7.
				minValue = new BigDecimal(strMinValue);

				//\ Check digit count
				if (!isValidNumber(minValue, messages)) {
					return false;
				}
			} catch (NumberFormatException e) {
				// For an optional filter a bad number is not reported and parsing goes on to the
				// maximum.
				if (required) {
					messages.add(getMessageKey(), new ActionMessage("Filter.Number.message.invalidNumber"));
					return false;
				}
			}
		} else {
			minValue = null;
		}

		//\ Max value object
		if (strMaxValue != null) {
			try {
				//\ Check number format
				BigDecimalUtil.checkNotContainsExponent(strMaxValue);

				maxValue = new BigDecimal(strMaxValue);

				//\ Check digit count
				if (!isValidNumber(maxValue, messages)) {
					return false;
				}
			} catch (NumberFormatException e) {
				if (required) {
					messages.add(getMessageKey(), new ActionMessage("Filter.Number.message.invalidNumber"));
					return false;
				}
			}
		} else {
			maxValue = null;
		}

		// Range and presence rules apply only to a required filter; an optional one accepts a
		// reversed range or no bounds. Example: min 10 and max 5 give compareTo < 0, so both
		// bounds are cleared and invalidRange is reported. A single bound, such as min 10 with no
		// max, passes.
		if (required) {
			//\ Check range
			if (maxValue != null && minValue != null
					&& maxValue.compareTo(minValue) < 0) {
				maxValue = null;
				minValue = null;
				messages.add(getMessageKey(), new ActionMessage("Filter.Number.message.invalidRange"));
				return false;
			} else if (minValue == null && maxValue == null) {
				if (required) {
					messages.add(getMessageKey(), new ActionMessage("Filter.Number.message.nullData"));
				}
				return false;
			}
		}

		return true;
	}

	@Override
	public void parseRecordElement(Element elmRecord, SmartCabinet cabinet) throws SmartCabinetException {
		super.parseRecordElement(elmRecord, cabinet);

		NodeList nodeList = elmRecord.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (ELM_MIN_VALUE.equals(node.getNodeName())) {
					// Malformed stored text throws NumberFormatException here, and the display
					// string is rebuilt from the parsed value rather than copied from the XML.
					minValue = new BigDecimal(XmlTools.getTextContent(node));
					strMinValue = minValue.toPlainString();
				} else if (ELM_MAX_VALUE.equals(node.getNodeName())) {
					maxValue = new BigDecimal(XmlTools.getTextContent(node));
					strMaxValue = maxValue.toPlainString();
				}
			}
		}
	}

	@Override
	public Element marshalize(Document dom) throws SmartCabinetException {
		Element elm = super.marshalize(dom);

		// Absent bounds are simply omitted; toString may use exponent form such as 1E+3, which new
		// BigDecimal in parseRecordElement reads back to the same value.
		if (minValue != null) {
			Element elmMinValue = dom.createElement(ELM_MIN_VALUE);
			XmlTools.setTextContent(elmMinValue, minValue.toString());
			elm.appendChild(elmMinValue);
		}
		if (maxValue != null) {
			Element elmMaxValue = dom.createElement(ELM_MAX_VALUE);
			XmlTools.setTextContent(elmMaxValue, maxValue.toString());
			elm.appendChild(elmMaxValue);
		}

		return elm;
	}

	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(
			FormItemFinder formItemFinder, Session session,
			SmartCabinet cabinet) {

		// With no bounds this filter adds no search condition, signalled by null.
		if (minValue == null && maxValue == null) {
			return null;
		}

		try {
			// A failed creation or cast is logged and reported as
			// FormItemFinderCondition.IMPOSSIBLE, not null; either bound given to setRange may be
			// null.
			DLC_NumberDataFinder worker = (DLC_NumberDataFinder) formItemFinder.createWorker(this.getFormItem(), cabinet);
			worker.setRange(minValue, maxValue);
			return worker;
		} catch (Exception e) {
			log.error("failed to create NumberDataFinder", e);
			return FormItemFinderCondition.IMPOSSIBLE;
		}
	}

	/**
	 * @return the strMaxValue
	 */
	public String getMaxValue() {
		// Returns the display string; getMaxvalue, with a lower-case v, returns the BigDecimal.
		return strMaxValue;
	}

	public void setMaxValue(String maxValue) {
		// Text such as "1e3" is normalized through the BigDecimal, so the display string becomes
		// "1000"; invalid text throws NumberFormatException before either field changes.
		this.maxValue = (maxValue != null) ? new BigDecimal(maxValue) : null;
		this.strMaxValue = (this.maxValue != null) ? this.maxValue.toPlainString() : null;
	}

	/**
	 * @return the strMinValue
	 */
	public String getMinValue() {
		return strMinValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = (minValue != null) ? new BigDecimal(minValue) : null;
		this.strMinValue = (this.minValue != null) ? this.minValue.toPlainString() : null;
	}

	/**
	 * @return the minValue
	 */
	public BigDecimal getMinvalue() {
		return minValue;
	}

	/**
	 * @param from
	 *            the minValue to set
	 */
	public void setMinValue(BigDecimal from) {
		this.minValue = from;
		this.strMinValue = (from != null) ? from.toPlainString() : null;
	}

	/**
	 * @return the maxValue
	 */
	public BigDecimal getMaxvalue() {
		return maxValue;
	}

	/**
	 * @param to
	 *            the maxValue to set
	 */
	public void setMaxValue(BigDecimal to) {
		this.maxValue = to;
		this.strMaxValue = (to != null) ? to.toPlainString() : null;
	}

	public void setMinValue(Number from) {
		// Null or a BigDecimal goes straight to the BigDecimal overload; other Number types go
		// through toString, so Double 0.1 becomes BigDecimal 0.1 rather than its binary expansion,
		// while NaN throws NumberFormatException.
		if (from == null || from instanceof BigDecimal) {
			this.setMinValue((BigDecimal) from);
		} else {
			this.setMinValue(from.toString());
		}
	}

	public void setMaxValue(Number to) {
		if (to == null || to instanceof BigDecimal) {
			this.setMaxValue((BigDecimal) to);
		} else {
			this.setMaxValue(to.toString());
		}
	}
}
