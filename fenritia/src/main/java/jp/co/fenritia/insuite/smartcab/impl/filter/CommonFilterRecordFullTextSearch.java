/*
 * Holds a full-text search filter's keyword and method (AND by default), read from request
 * parameters or set directly. It builds no finder condition itself; getFormItemFinderWorkers
 * always returns null.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

/**
 * 文書一覧のフィルタ機能で、全文検索を構成するクラスです。 
 *
 *
 */
public class CommonFilterRecordFullTextSearch extends DataFilterRecordImpl {

	/** LOG */
	private static Log log = LogFactory.getLog(CommonFilterRecordFullTextSearch.class);

	/** KEY */
	public static final String KEY = "fullTextSearch";

	/** 検索キーワード */
	private String keyword;
	/** 検索キーワード */
	private String strKeyword;

	/** 絞り込み方法AND */
	public static final String METHOD_AND = "AND";

	/** 絞り込み方法 */
	private String method = CommonFilterRecordFullTextSearch.METHOD_AND;

	/** 
	 * コンストラクタ
	 * 
	 * @param cabinet スマートキャビネット
	 */
	public CommonFilterRecordFullTextSearch(SmartCabinet cabinet) {
		super(cabinet);
	}

	/** {@inheritDoc} */
	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(FormItemFinder formItemFinder, Session session, SmartCabinet cabinet) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean parseHttpParameters(HttpFormParameters param, ActionMessages messages, boolean required) {

		String key = this.getKey();

		boolean okay = true;

		// The keyword parameter is "filter_" plus the key, so "filter_fullTextSearch", and the
		// method is read from the same name plus "_method".
		String keyword = param.getParameter("filter_"+key);
		if (keyword != null) {
			try {
				this.setKeyword(keyword);
			} catch (Exception e) {
				// When setting the keyword throws, messages must be non-null; the error is
				// recorded and parsing goes on.
				messages.add(this.getMessageKey(), new HibikiActionMessage(e));
				okay = false;
			}
		}

		String method = param.getParameter("filter_"+key+"_method");
		if (method != null) {
			// The method is overwritten only when the parameter is present, so an earlier value or
			// AND stays otherwise.
			this.method = method;
		}

		// A blank or absent keyword fails only when required. The check uses strKeyword, which may
		// still hold a value from an earlier call.
		if (StringUtils.isBlank(strKeyword) && required) {
			return false;
		}

		return okay;
	}

	/** {@inheritDoc} */
	@Override
	public String getKey() {
		return KEY;
	}

	/**
	 * LOGを取得します。
	 * 
	 * @return LOG
	 */
	public Log getLog() {
		return log;
	}

	/**
	 * 検索キーワードを取得します。
	 * 
	 * @return 検索キーワード
	 */
	public String getKeyword() {
		return keyword;
	}

	/**
	 * 検索キーワードを設定します。
	 * 
	 * @param keyword 検索キーワード
	 */
	public void setKeyword(String keyword) {
		// Both fields always hold the same string after either setter.
		this.strKeyword = keyword;
		this.keyword = keyword;
	}

	/**
	 * 複数の検索キーワードを設定します。
	 * 
	 * @param keywords 検索キーワードの配列
	 */
	public void setKeywords(String[] keywords) {
		// Keywords are joined with single spaces; for example, {"a","b"} becomes "a b".
		this.strKeyword = StringUtils.join(keywords, " ");
		this.keyword = strKeyword;
	}

	/**
	 * 検索キーワードを取得します。 
	 * 
	 * @return 検索キーワード 
	 */
	public String getStrKeyword() {
		return strKeyword;
	}

	/**
	 * 絞り込み方法を取得します。 
	 * 
	 * @return 絞り込み方法 
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * 絞り込み方法を設定します。 
	 * 
	 * @param method 絞り込み方法 
	 */
	public void setMethod(String method) {
		this.method = method;
	}
}
