/*
 * Wraps one HTTP request together with the acting user account, optional Struts error messages and
 * selector settings, so form code reads parameters through a single object. The static create
 * methods build instances. Only the three-argument create fills messages and the selector;
 * create() and create(request, user) leave messages null and the selector empty. The parameter
 * getters return null, or an empty map, when there is no request. Item-based getters build the
 * parameter name from the item's HTML form name for a database id, and the numeric getters return
 * null instead of throwing on text they cannot parse.
 */
package jp.co.fenritia.insuite.smartcab;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.selector.SelectorBean;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

/**
 * 各種パラメータフォーム
 * 
 *
 */
public class HttpFormParameters
{
	/**
	 * Used only at trace level, to note text that failed number parsing.
	 */
	private static Log log = LogFactory.getLog(HttpFormParameters.class);

	// フォーム変数
	private final HttpServletRequest servletRequest;
	//エラーメッセージを格納するクラス
	private ActionMessages  messages;
	// Selector情報
	private final SelectorBean selector = new SelectorBean();
	
	// ユーザ情報
	private final Account user;
	public Account getUser() {
		return user;
	}

	public String getParameter(String name)
	{
		return servletRequest != null ? servletRequest.getParameter(name) : null;
	}

	public String getTrimmedParameter(String name)
	{
		String val = getParameter(name);
		if (val != null) {
			val = StringUtil.wtrim(val);
		}
		return val;
	}

	/**
	 * 項目のHTMLフォーム名でパラメータを取得する
	 * @param db
	 * @param item
	 * @return
	 */
	public String getParameter(SmartDatabase db,FormItem item)
	{
		// A null database gives id 0, and the item itself must be non-null because its form name
		// is read unconditionally.
		long dbid = (db != null ? db.getId() : 0L);
		return getParameter(item.getHtmlFormName(dbid));
	}

	public String getParameter(SmartDatabase db,FormItem item,String suffix)
	{
		long dbid = (db != null ? db.getId() : 0L);
		// The suffix is appended after the item's form name, which lets callers read a related
		// field submitted alongside the item.
		return getParameter(item.getHtmlFormName(dbid)+suffix);
	}
	

	/**
	 * 文字列をLong値として返す
	 * @param name
	 * @return 変換できなかった場合はnullを返す
	 */
	public Long getLongParameter(String name)
	{
		Long value = null;
		String strParam = getParameter(name);
		if (strParam != null) {
			try {
				// Accepts plain decimal text such as "42". Text with spaces, a fraction such as
				// "1.5", or a value beyond the long range throws NumberFormatException, and the
				// method then returns null.
				value = new Long(strParam);
			} catch (NumberFormatException e) {
				// Only the exception message is logged, and only when trace is on, so bad input is
				// otherwise silent.
				if (log.isTraceEnabled()) {
					log.trace(e.getMessage());
				}
				value = null;
			}
		}
		return value;
	}

	public Long getLongParameter(SmartDatabase db,FormItem item)
	{
		long dbid = (db != null ? db.getId() : 0L);
		return getLongParameter(item.getHtmlFormName(dbid));
	}

	public Long getLongParameter(SmartDatabase db,FormItem item,String suffix)
	{
		long dbid = (db != null ? db.getId() : 0L);
		return getLongParameter(item.getHtmlFormName(dbid)+suffix);
	}

	
	/**
	 * 文字列をInteger値として返す
	 * @param name
	 * @return 変換できなかった場合はnullを返す
	 */
	public Integer getIntParameter(String name)
	{
		Integer value = null;
		String strParam = getParameter(name);
		if (strParam != null) {
			try {
				// Follows the same rules as the Long version but within int range, so "3000000000"
				// gives null here yet parses in getLongParameter.
				value = new Integer(strParam);
			} catch (NumberFormatException e) {
				if (log.isTraceEnabled()) {
					log.trace(e.getMessage());
				}
				value = null;
			}
		}
		return value;
	}

	public Integer getIntParameter(SmartDatabase db,FormItem item)
	{
		long dbid = (db != null ? db.getId() : 0L);
		return getIntParameter(item.getHtmlFormName(dbid));
	}

	public Integer getIntParameter(SmartDatabase db,FormItem item,String suffix)
	{
		long dbid = (db != null ? db.getId() : 0L);
		return getIntParameter(item.getHtmlFormName(dbid)+suffix);
	}


	public Map<String,String[]> getParameterMap()
	{
		// With no request this returns a new empty HashMap, so callers can iterate without a null
		// check.
		return (servletRequest != null) ? servletRequest.getParameterMap() : new HashMap<String,String[]>();
	}

	public String[] getParameterValues(String name)
	{
		// Null both when there is no request and when the parameter is absent.
		return servletRequest != null ? servletRequest.getParameterValues(name) : null;
	}

	public HttpServletRequest getHttpServletRequest()
	{
		return servletRequest;
	}

	/**
	 * エラーメッセージを格納するクラスを返します
	 * @return ActionMessages
	 */
	public ActionMessages getActionMessages() {
		return messages;
	}
	/**
	 * セレクターを返します。
	 * @return
	 */
	public SelectorBean getSelector() {
		return selector;
	}

	// HttpServletRequestからHttpFormParametersを生成する
	public static HttpFormParameters create(HttpServletRequest servletRequest)
	{
		// Passes null messages, so getActionMessages on the result returns null.
		return create(servletRequest,(ActionMessages)null);
	}

	/**
	 * HttpFormParametersクラスのファクトリメソッド
	 * @param servletRequest
	 * @param messages
	 * @return
	 */
	public static HttpFormParameters create(HttpServletRequest servletRequest, ActionMessages messages)
	{
		// Takes the user from SessionValidator for this request.
		return create(servletRequest,messages,SessionValidator.getAccount(servletRequest));
	}

	/**
	 * HttpFormParametersクラスのファクトリメソッド
	 * @param servletRequest
	 * @param acmsgs
	 * @param user
	 * @return
	 */
	public static HttpFormParameters create(HttpServletRequest servletRequest, ActionMessages acmsgs, Account user)
	{
		// Builds the base instance first, then fills messages and the selector, because the
		// constructor accepts neither.
		HttpFormParameters _newForm = create(servletRequest,user);
		_newForm.messages = acmsgs;

		// Selector情報
		String selectorName = servletRequest.getParameter("selectorName");
		if ( selectorName == null ) {
			selectorName = servletRequest.getParameter("selector.name");
		}
		_newForm.selector.setName(selectorName);
		String selectorType = servletRequest.getParameter("selectorType");
		if ( selectorType == null ) {
			selectorType = servletRequest.getParameter("selector.type");
		}
		_newForm.selector.setType(selectorType);
		String selectorEvent = servletRequest.getParameter("selectorEvent");
		if ( selectorEvent == null ) {
			selectorEvent = servletRequest.getParameter("selector.event");
		}
		_newForm.selector.setEvent(selectorEvent);
		String selectorParam = servletRequest.getParameter("selectorParam");
		if ( selectorParam == null ) {
			selectorParam = servletRequest.getParameter("selector.param");
		}
		_newForm.selector.setParam(selectorParam);
		
		return _newForm;
	}

	/**
	 * カレントリクエストからファクトリ
	 * @return
	 */
	public static HttpFormParameters create()
	{
		// Has no request, so every parameter getter returns null; the user comes from
		// SessionValidator.getRequestAccount.
		return new HttpFormParameters(null, SessionValidator.getRequestAccount());
	}
	
	/**
	 * カレントリクエストと指定ユーザーからファクトリ
	 * @param servletRequest
	 * @param user
	 * @return
	 */
	public static HttpFormParameters create(HttpServletRequest servletRequest, Account user)
	{
		return new HttpFormParameters(servletRequest, user);
	}

	/**
	 * プロテクトコンストラクタ
	 * @param servletRequest
	 * @param user
	 */
	protected HttpFormParameters(HttpServletRequest servletRequest, Account user)
	{
		// Protected, so code outside this package and its subclasses must go through the create
		// methods.
		this.servletRequest = servletRequest;
		this.user			= user;
	}
}
