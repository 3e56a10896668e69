/*
 * Search filter that gathers criteria from a request: the requesting account as principal or
 * proxy, the process id, the activity definition id and the binder id. getFormItemFinderWorkers
 * hands these to a new ActivityDataFinder, so parseHttpParameters must run first. The finder
 * receives the same account list objects, not snapshots. Each parse adds the account to a list
 * without clearing it, so repeated parses accumulate.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

public class DataFilterRecordActivity extends DataFilterRecordImpl {

	private static Log log = LogFactory.getLog(DataFilterRecordActivity.class);

	/**
	 * Stays 0 unless a binderId parameter or the setter supplies it.
	 */
	private long binderId;
	private long defActvId;
	private AccountList principal;
	private AccountList proxy;
	private long prcId;
	
	public static final String METHOD_AND="AND";
	private String method=METHOD_AND;

	public DataFilterRecordActivity(SmartCabinet smartCab) {
		super(smartCab);
		// Both lists start empty; parseHttpParameters adds the request account to one of them.
		principal = new AccountList();
		proxy = new AccountList();
	}

	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(FormItemFinder formitemfinder,Session session, SmartCabinet cabinet) {
		try {
			ActivityDataFinder finder = new ActivityDataFinder();
			finder.setSmartCabinet(cabinet);
			finder.setBinderId(binderId);
			finder.setDefActvId(defActvId);
			finder.setPrincipal(principal);
			finder.setProxy(proxy);
			finder.setPrcId(prcId);
			finder.setMethod(method);
			return finder;
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return null;
		}
	}
	
	@Override
	public boolean parseHttpParameters(HttpFormParameters param,ActionMessages msg, boolean isDefinition) {
		// リクエストを解析して検索条件を保持する。
		boolean okay = true;
		try {
			Account account = SessionValidator.getRequestAccount();
			// Without a request account, it returns false before changing any field.
			if(account==null){
				return false;
			}
			if(StringUtils.isNotBlank(param.getParameter("buttonId")) ){
				// Expects "Workflow_<principal|proxy>_<prcId>_<defActvId>". For example,
				// "Workflow_proxy_7_42" adds the account to proxy and sets prcId 7 and defActvId
				// 42. Non-numeric parts leave those fields as they were, and other prefixes are
				// ignored. Fewer than four parts throw, which the catch turns into false, though
				// changes already made stay.
				String[] elms = StringUtils.split(param.getParameter("buttonId"), '_');
				if(elms[0].equals("Workflow")){
					if(elms[1].equals("principal")){
						principal.add(account);
					} else if(elms[1].equals("proxy")){
						proxy.add(account);
					}
					if(StringUtils.isNumeric(elms[2])){
						prcId = Long.valueOf(elms[2]);
					}
					if(StringUtils.isNumeric(elms[3])){
						defActvId = Long.valueOf(elms[3]);
					}
				}
			}else {			
				// Without buttonId, defActvId is required: a missing or non-numeric value throws
				// and yields false, and zero returns false. isMeOwner equal to "true", ignoring
				// case, chooses principal; anything else chooses proxy.
				long defActvId = Long.valueOf(param.getParameter("defActvId"));
				if(defActvId == 0L){
					return false;
				}
				this.defActvId = defActvId;
				Boolean isMeOwner = Boolean.valueOf(param.getParameter("isMeOwner"));
				if(isMeOwner){
					principal.add(account);
				} else {
					proxy.add(account);
				}
			}
			// Applied after the branch above, so explicit prcId and binderId parameters override
			// values taken from buttonId.
			if(param.getParameter("prcId")!=null){
				prcId = Long.valueOf(param.getParameter("prcId"));
			}
			if(param.getParameter("binderId")!=null){
				binderId = Long.valueOf(param.getParameter("binderId"));
			}
		} catch (Exception e) {
			// Prints the stack trace and reports false; fields set before the failure are kept.
			e.printStackTrace();
			okay = false;
		}
		return okay;
	}
	/**
	 * @return defActvId
	 */
	public long getDefActvId() {
		return defActvId;
	}

	/**
	 * @param defActvId セットする defActvId
	 */
	public void setDefActvId(long defActvId) {
		this.defActvId = defActvId;
	}

	/**
	 * @return method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * @param method セットする method
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * @return binderId
	 */
	public long getBinderId() {
		return binderId;
	}

	/**
	 * @param binderId セットする binderId
	 */
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	/**
	 * @return principal
	 */
	public AccountList getPrincipal() {
		return principal;
	}

	/**
	 * @param principal セットする principal
	 */
	public void setPrincipal(AccountList principal) {
		this.principal = principal;
	}

	/**
	 * @return proxy
	 */
	public AccountList getProxy() {
		return proxy;
	}

	/**
	 * @param proxy セットする proxy
	 */
	public void setProxy(AccountList proxy) {
		this.proxy = proxy;
	}

	/**
	 * @return prcId
	 */
	public long getPrcId() {
		return prcId;
	}

	/**
	 * @param prcId セットする prcId
	 */
	public void setPrcId(long prcId) {
		this.prcId = prcId;
	}
}
