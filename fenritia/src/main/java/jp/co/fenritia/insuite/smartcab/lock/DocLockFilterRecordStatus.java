/*
 * Holds the lock-status choices of a document filter under the key "lockStatus". It reads them
 * from the "filter_lockStatus" request parameter, stores and restores them as a space-separated
 * lock-status XML element, and turns them into a search condition. The form-driven finder
 * restricts results only when a status is set and lock and unlock are not both chosen, and then it
 * always asks DocLockDAO. The overload that takes explicit statuses uses the document list cache
 * first when the cabinet has a search table.
 */
package jp.co.fenritia.insuite.smartcab.lock;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DLC_DocLockStatusFinder;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.filter.DataFilterRecordImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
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

public class DocLockFilterRecordStatus extends DataFilterRecordImpl {
	private static Log log = LogFactory.getLog(DocLockFilterRecordStatus.class);

	/** このDataFilterRecordのキーになる文字列。 */
	public static final String KEY = "lockStatus";

	/** 抽出条件：ステータス。 */
	private String[] status;

	/** XML要素：ステータス。 */
	private static final String ELM_STATUS = "lock-status";

	/**
	 * コンストラクタ。
	 * @param cabinet 所属するキャビネット
	 */
	public DocLockFilterRecordStatus(SmartCabinet cabinet) {
		super(cabinet);
	}

	@Override
	public FormItemFinderCondition getFormItemFinderWorkers(FormItemFinder formItemFinder,
			Session session, SmartCabinet cabinet) {
		// Returns null when nothing is selected or when both states are chosen. Unlike the
		// overload below, this path opens no database session and never consults the document list
		// cache.
		if(status != null) {
			if(execSql()) {
				try {
					return DocLockDAO.singleton.getFormItemFilter(cabinet, status, null, null, null);
				}
				catch(Exception e) {
					log.error("failed to create LockFilter", e);
					return FormItemFinderCondition.IMPOSSIBLE;
				}
			}
		}
		return null;
	}

	public FormItemFinderCondition getFormItemFinderWorkers(SmartCabinet cabinet, String[] status) {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			// When a cache search table exists, a cache finder matches the statuses; otherwise the
			// DAO filter is built. The session is closed either way.
			if(DocumentListCache.getDocTableNameForSearch(db, cabinet) != null) {
				DLC_DocLockStatusFinder worker = new DLC_DocLockStatusFinder();
				worker.setSmartCabinet(cabinet);
				worker.setStatus(status);
				return worker;
			}
			return DocLockDAO.singleton.getFormItemFilter(cabinet, status, null, null, null);
		}
		catch(Exception e) {
			log.error("failed to create LockFilter", e);
			return FormItemFinderCondition.IMPOSSIBLE;
		}
		finally {
			db.close();
		}
	}

	/**
	 * HTTPリクエストを解析してこのクラスに格納する。
	 * @param param HTTPパラメータ集合
	 * @param messages エラー用メッセージを追加
	 * @param required パラメータ入力は必須か？
	 * @return 処理が成功した場合にtrue
	 */
	@Override
	public boolean parseHttpParameters(HttpFormParameters param,
			ActionMessages messages, boolean required) {
		String paramName = "filter_" + this.getKey();

		this.status = param.getParameterValues(paramName);
		// The message is added only when no values arrived and none is already queued for this
		// parameter, so repeated parsing does not duplicate it. An empty array fails below without
		// any message.
		if(this.status == null && messages.size(paramName) == 0) {
			messages.add(paramName, new ActionMessage("EditFilter.message.optionsMustBeSelect"));
		}

		if(this.status == null || this.status.length <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * ステータスを取得する。
	 * @return ステータス
	 */
	public String[] getStatus() {
		if(status == null) {
			// Before any status is set, callers get a one-element array holding null instead of
			// null.
			return new String[1];
		}
		return status;
	}

	/**
	 * XML DOMにこのDataFilterRecordを格納する。
	 * @param dom 目的DOM
	 * @throws SmartCabinetException DOM の操作でエラーが発生した場合
	 */
	@Override
	public Element marshalize(Document dom) throws SmartCabinetException {
		Element elm = super.marshalize(dom);

		// Values are joined with single spaces and later split on whitespace, so a value that
		// contains whitespace would come back as several values.
		XmlTools.appendElementWithTextContent(elm, ELM_STATUS, StringUtils.join(status, ' '));

		return elm;
	}

	@Override
	public void parseRecordElement(Element elmRecord, SmartCabinet cabinet) throws SmartCabinetException {
		super.parseRecordElement(elmRecord, cabinet);

		NodeList nodeList = elmRecord.getChildNodes();
		// Only direct children are scanned. If there are several lock-status elements, the last
		// one wins; if there are none, the current status is kept.
		for(int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				if(ELM_STATUS.equals(node.getNodeName())) {
					status = StringUtils.split(XmlTools.getTextContent(node));
				}
			}
		}
	}

	/**
	 * ロック・非ロックの両方が選択されている場合は絞り込み不要なのでfalseを返す。
	 */
	private boolean execSql() {
		if(status == null) {
			return false;
		}
		// Index 0 marks the lock option and index 1 the unlock option; other values are ignored.
		// For example, {"Filter.Status.lock"} gives true, while both keys give false.
		boolean[] lock = new boolean[] { false, false };

		if(status !=null ) {
			for(String s : status) {
				if("Filter.Status.lock".equals(s)) {
					lock[0] = true;
				}
				else if("Filter.Status.unlock".equals(s)) {
					lock[1] = true;
				}
			}
		}

		if(lock[0] && lock[1]) {
			return false;
		}

		return true;

	}

	@Override
	public String getKey() {
		return KEY;
	}

	public Log getLog() {
		return log;
	}

	public String getFirstStatus() {
		// Requires a status that has been parsed and is non-empty; otherwise this throws.
		return status[0];
	}

}
