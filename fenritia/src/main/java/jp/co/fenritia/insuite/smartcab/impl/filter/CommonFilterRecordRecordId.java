/*
 * Defines the document-ID range search record. It holds an optional lower and upper bound, each
 * kept both as a Long and as the text it came from. Bounds arrive from an HTTP form through
 * parseHttpParameters, from a stored definition element through parseRecordElement, or from the
 * setters. marshalize writes them back as min-value and max-value child elements, so a saved
 * record parses back to the same bounds. getFormItemFinderWorkers hands the current Long bounds to
 * a RecordIdDataFinder.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.RecordIdDataFinder;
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
 * システム共通の「ドキュメントID」を検索レコードとして定義するクラス。
 *
 */
public class CommonFilterRecordRecordId extends DataFilterRecordImpl {
	
	/**
	 * ログ出力クラス。
	 */
	private static Log log = LogFactory.getLog(CommonFilterRecordRecordId.class);
	
	
	/**
	 * 検索レコードを識別するためのキー。
	 */
	public static final String KEY = "recordId";
	
	/**
	 * 定義ファイルから最小値を取得する際の要素名。
	 */
	private static final String ELM_MIN_VALUE = "min-value";
	
	/**
	 * 定義ファイルから最大値を取得する際の要素名。
	 */
	private static final String ELM_MAX_VALUE = "max-value";
	
	
	/**
	 * 最小値。
	 */
	private Long minValue;
	
	/**
	 * 最小値 (文字列形式)。
	 */
	private String strMinValue;
	
	/**
	 * 最大値。
	 */
	private Long maxValue;
	
	/**
	 * 最大値 (文字列形式)。
	 */
	private String strMaxValue;
	
	/**
	 * コンストラクタ。
	 * @param cabinet キャビネット
	 */
	protected CommonFilterRecordRecordId(final SmartCabinet cabinet) {
		super(cabinet);
	}
	
	/**
	 * 数値エラーフラグ。
	 */
	private boolean err_number_flg = false ;
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl#parseHttpParameters(jp.co.fenritia.insuite.smartcab.HttpFormParameters, org.apache.struts.action.ActionMessages, boolean)
	 */	
	@Override
	@SuppressWarnings("deprecation")
	public boolean parseHttpParameters(
			final HttpFormParameters param, final ActionMessages messages, final boolean required) {

		// Form parameters are named after the record ID, so record 3 reads 3_minValue and
		// 3_maxValue.
		final int id = this.getId();
		
		// ID が 0 でパラメータが無い場合は、"filter_recordId" のパラメータ名で取得し直す
		String paramName = String.valueOf(id);
		strMinValue = StringUtil.wtrim(param.getParameter(paramName + "_minValue"));

		strMaxValue = StringUtil.wtrim(param.getParameter(paramName + "_maxValue"));
		// A record with ID 0 that found neither parameter retries with the fixed prefix, reading
		// filter_recordId_minValue and filter_recordId_maxValue.
		if ((id == 0) && (strMinValue == null && strMaxValue == null)) {
			paramName = "filter_" + KEY;
			strMinValue = StringUtil.wtrim(param.getParameter(paramName + "_minValue"));

			strMaxValue = StringUtil.wtrim(param.getParameter(paramName + "_maxValue"));

		}
		// When required is false the texts are kept but nothing is validated or parsed, so
		// minValue and maxValue keep whatever they held before and true is returned.
		if (required) {
			err_number_flg = false ;
			// At least one bound must be given. The empty-range message is added only once per
			// message key, for example 0_recordId, even if this runs again.
			if (StringUtils.isEmpty(strMinValue) && StringUtils.isEmpty(strMaxValue)) {
				if (messages != null && messages.size(id + "_" + KEY) == 0) {
					messages.add(id + "_" + KEY, new ActionMessage("EditFilter.message.nullRecordIdRange"));
				}
				return false;
			}

			// StringUtils.isNumeric accepts only digit characters, so a sign or decimal point is
			// rejected here: "-5" or "1.5" yields notInteger.
			if (strMinValue != null && strMinValue.length() >0 && !StringUtils.isNumeric(strMinValue)) {
				messages.add(id + "_" + KEY, new ActionMessage("Filter.Number.message.notInteger"));
				err_number_flg = true ;
				return false;
			}

			try {
				if (!StringUtils.isBlank(strMinValue)) {
					// A digit string too long for a long, such as twenty nines, passes isNumeric
					// but fails here and is reported as an invalid range instead.
					minValue = new Long(strMinValue);
				} else {
					// A blank bound clears any earlier value to null.
					minValue = null;
				}
				
			} catch (NumberFormatException e) {
				messages.add(id + "_" + KEY, new ActionMessage("Filter.Number.message.invalidRange"));
				return false;
			}
			
			if (strMaxValue != null && strMaxValue.length() >0 && !StringUtils.isNumeric(strMaxValue)) {
				messages.add(id + "_" + KEY, new ActionMessage("Filter.Number.message.notInteger"));
				err_number_flg = true ;
				return false;
			}
			
			try {
				if (!StringUtils.isBlank(strMaxValue)) {
					maxValue = new Long(strMaxValue.trim());
				} else {
					maxValue = null;
				}
				
			} catch (NumberFormatException e) {
				messages.add(id + "_" + KEY, new ActionMessage("Filter.Number.message.invalidRange"));
				return false;
			}
			
			// Equal bounds pass; only a lower bound greater than the upper one, such as 10 to 5,
			// is rejected.
			if(minValue != null && maxValue != null && !err_number_flg) {
				if (minValue.compareTo(maxValue) > 0) {
					messages.add(id + "_" + KEY, new ActionMessage("Filter.Number.message.invalidRange"));
					return false;
				}
			}

		}
		
		return true;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl#parseRecordElement(org.w3c.dom.Element, jp.co.fenritia.insuite.smartcab.SmartCabinet)
	 */
	@Override
	public void parseRecordElement(
			final Element elmRecord, final SmartCabinet cabinet) throws SmartCabinetException {
		
		// The superclass reads the common record attributes first; this loop then picks out only
		// the two bound elements among the direct children.
		super.parseRecordElement(elmRecord, cabinet);
		
		final NodeList nodeList = elmRecord.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			final Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// A missing element leaves its current bound untouched, and a repeated element
				// overwrites the earlier one.
				if (ELM_MIN_VALUE.equals(node.getNodeName())) {
					minValue = XmlTools.getLongObjectValue(node);
					strMinValue = minValue.toString();
				} else if (ELM_MAX_VALUE.equals(node.getNodeName())) {
					maxValue = XmlTools.getLongObjectValue(node);
					strMaxValue = maxValue.toString();
				}
			}

		}
		
		return;
	}

	/**
	 	* {@inheritDoc}
	 	*/
	@Override
	public Element marshalize(
			final Document dom) throws SmartCabinetException {
		
		final Element elm = super.marshalize(dom);

		// Only bounds that are set are written, matching parseRecordElement, which leaves absent
		// elements unchanged.
		if (minValue != null) {
			final Element elmMinValue = dom.createElement(ELM_MIN_VALUE);
			XmlTools.setTextContent(elmMinValue, minValue.toString());
			elm.appendChild(elmMinValue);
		}

		if (maxValue != null) {
			final Element elmMaxValue = dom.createElement(ELM_MAX_VALUE);
			XmlTools.setTextContent(elmMaxValue, maxValue.toString());
			elm.appendChild(elmMaxValue);
		}
	
		return elm;
	}

	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl#getFormItemFinderWorkers(jp.co.fenritia.insuite.smartcab.FormItemFinder, jp.co.fenritia.insuite.common.session.Session, jp.co.fenritia.insuite.smartcab.SmartCabinet)
	 */
	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(
			final FormItemFinder formItemFinder, final Session session, final SmartCabinet cabinet) {

		// Any exception while building the finder is logged and null is returned instead of being
		// thrown.
		try {
			final RecordIdDataFinder workers =
				new RecordIdDataFinder(cabinet, this.minValue, this.maxValue);
			
			return workers;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return null;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.DataFilterRecord#getKey()
	 */
	@Override
	public String getKey() {
		return KEY;
	}

	/**
	 * 最大値を取得する。
	 * @return 最大値
	 */
	public Long getMaxValue() {
		return maxValue;
	}

	/**
	 * 最小値を取得する。
	 * @return 最小値
	 */
	public Long getMinValue() {
		return minValue;
	}

	/**
	 * 最大値 (文字列形式) を取得する。
	 * @return 最大値 (文字列形式)
	 */
	public String getStrMaxValue() {
		return strMaxValue;
	}

	/**
	 * 最大値を文字列形式で設定する。
	 * @param strMaxValue 最大値 (文字列形式)
	 */
	@Deprecated
	public void setStrMaxValue(String strMaxValue) {
		
		// The trimmed text is stored before parsing, so on failure strMaxValue holds the rejected
		// text while maxValue keeps its previous value.
		strMaxValue = StringUtil.wtrim(strMaxValue);
		
		this.strMaxValue = strMaxValue;
		
		if (StringUtils.isBlank(strMaxValue)) {
			maxValue = null;
			return;
		}

		try {
			// Long.valueOf accepts a leading sign, so "-5" is allowed here although
			// parseHttpParameters rejects it.
			maxValue = Long.valueOf(strMaxValue);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("Invalid maximun value.");
		}
	}

	/**
	 * 最小値 (文字列形式) を取得する。
	 * @return 最小値 (文字列形式)
	 */
	public String getStrMinValue() {
		return strMinValue;
	}

	/**
	 * 最小値を文字列形式で設定する。
	 * @param strMinValue 最小値 (文字列形式)
	 */
	@Deprecated
	public void setStrMinValue(String strMinValue) {
		
		// As with setStrMaxValue, the text is stored first. A blank value clears minValue, and an
		// unparsable one throws IllegalArgumentException after the text was already stored.
		strMinValue = StringUtil.wtrim(strMinValue);
		
		this.strMinValue = strMinValue;
		
		if (StringUtils.isBlank(strMinValue)) {
			minValue = null;
			return;
		}

		try {
			minValue = Long.valueOf(strMinValue);
		} catch (final NumberFormatException e) {
			throw new IllegalArgumentException("Invalid minimun value.");
		}
	}

	/**
	 * 最小値を設定する。
	 * @param minValue 最小値
	 */
	public void setMinValue(final Long minValue) {
		// Keeps the text form in step with the number, with null clearing both.
		this.minValue = minValue;
		this.strMinValue = minValue == null ? null : String.valueOf(minValue);
	}

	/**
	 * 最大値を設定する。
	 * @param maxValue 最大値
	 */
	public void setMaxValue(final Long maxValue) {
		this.maxValue = maxValue;
		this.strMaxValue = maxValue == null ? null : String.valueOf(maxValue);
	}
}
