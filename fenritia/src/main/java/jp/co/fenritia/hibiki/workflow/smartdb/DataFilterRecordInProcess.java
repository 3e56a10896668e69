/*
 * Search filter that limits records to those linked to a started workflow process through the
 * process-to-document link table, or, when isNegate is set, to those not linked.
 * parseHttpParameters reads only the isNegate parameter. getFormItemFinderWorkers builds the
 * link-table SQL finder for the cabinet's database id and wraps it in a NotFinder when negated.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.finder.NotFinder;
import jp.co.fenritia.insuite.smartcab.impl.finder.SqlFormItemFinder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessages;

/**
 * 
 * プロセス対文書の対応表を用い、
 * 開始されたワークフローに対応づけられたドキュメントリストを作成する
 */
public class DataFilterRecordInProcess extends DataFilterRecordImpl {

	private static Log log = LogFactory.getLog(DataFilterRecordInProcess.class);
	
	private String method="AND";
	
	/**
	 * False keeps linked records; true keeps records with no process link.
	 */
	private boolean isNegate = false;

	public DataFilterRecordInProcess(SmartCabinet smartCab) {
		super(smartCab);
	}
	/**
	 * 
	 * プロセス対文書の対応表を用い、
	 * 開始されたワークフローに対応づけれたドキュメントリストを取得するSQL
	 * @param cabinet 検索対象文書リスト
	 */
	@Override
	public FormItemFinderCondition getFormItemFinderWorkers (FormItemFinder formitemfinder, Session session, SmartCabinet cabinet) {
		try {
			SqlFormItemFinder finder = LinkTables.createInProcessFinder(cabinet.getDatabase().getId());
			// Negation wraps the same SQL finder instead of building a separate query.
			if (!isNegate) {
				return finder;
			}
			return new NotFinder(finder);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			return null;
		}
	}
	
	/**
	 * 検索時に、リクエストパラメータを解析する。
	 * 本クラスでは、属性等は存在せず、
	 * ワークフロー交付済みなのか否かのboolean値isNegateを保持する。
	 */
	@Override
	public boolean parseHttpParameters(HttpFormParameters param,ActionMessages msg, boolean isDefinition) {
		// リクエストを解析して検索条件を保持する。
		boolean okay = true;
		try {
			if(param.getParameter("isNegate")!=null){
				// Boolean.valueOf is true only for "true", ignoring case. An absent parameter
				// keeps the previous value.
				isNegate = Boolean.valueOf(param.getParameter("isNegate"));
			} 
		} catch (Exception e) {
			e.printStackTrace();
			okay = false;
		}
		return okay;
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
	 * @param isNegate セットする isNegate
	 */
	public void setIsNegate(boolean isNegate) {
		this.isNegate = isNegate;
	}
	/**
	 * @return isNegate
	 */
	public boolean getIsNegate() {
		return isNegate;
	}
}
