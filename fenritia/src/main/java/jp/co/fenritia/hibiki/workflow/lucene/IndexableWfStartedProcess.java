/*
 * Adapts one WfStartedProcess to the full-text search Indexable contract. getIndexInfo gathers the
 * searchable text: the process comment and title, and the process definition title. It then adds,
 * for each activity in the process's operation history, the activity text and each executing row's
 * comment, optional string, type code and type label. The history is loaded through the thread's
 * Hibernate session, so indexing has to run where that session is available. The index directory,
 * the type key and the per-process key tell the indexer where the document goes and which one it
 * replaces.
 */
package jp.co.fenritia.hibiki.workflow.lucene;

import java.util.Collection;
import java.util.Locale;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.util.ExecutingTypeUtil;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.system.Application;

import org.hibernate.Session;

/**
 *  Indexable interface for WfStartedProcess
 *
 */
public class IndexableWfStartedProcess implements Indexable {
	/** 全文検索データディレクトリ */
	public static final String FULL_TEXT_INDEX_DIR_NAME = Application.getHibikiApplication().getDataDirectory() + "/process/index/";
	/**
	 * Returned by getIndexableType as this indexable's type key.
	 */
	public static final String INDEX_QUEUE_TYPE = "StartedProcess";

	/** プロセス */
	private WfStartedProcess process;

	/**
	 * constructor
	 *
	 * @param process 開始プロセス
	 */
	public IndexableWfStartedProcess(final WfStartedProcess process) {
		this.process = process;
	}

	/**
	 * 全文検索データディレクトリを取得する。
	 * @return 全文検索データディレクトリ
	 */
	@Override
	public String getIndexDirname() {
		return FULL_TEXT_INDEX_DIR_NAME;
	}

	/**
	 * 対象のインデックス情報を作成のために取得する。
	 *
	 * @return インデックス情報
	 */
	@Override
	public IndexInfo getIndexInfo() {
		// Strings are appended in a fixed order: first process-level text, then each history
		// activity, then each of that activity's executing rows.
		final IndexInfo info = new IndexInfo();

		info.addString(process.getComment());
		info.addString(process.getTitle());
		info.addString(process.getProcessDefinition().getTitle());

		// Fetched once, outside the loops, and reused to label every row's type code.
		final ExecutingTypeUtil etu = ExecutingTypeUtil.getInstance();
		for (final WfStartedActivity act : loadOperationHistory()) {
			info.addString(act.getTitle());
			info.addString(act.getAbortReason());
			for (final WfStartedExecutingRow r : act.getExecutingRowMap().values()) {
				info.addString(r.getComment());
				info.addString(r.getOptionalString());

				// The raw code and its display label are both indexed, so a search for either one
				// finds the process.
				info.addString(r.getExecutingTypeCode());
				info.addString(etu.getLabel(r.getExecutingTypeCode()));
			}
		}

		return info;
	}



	// プロセスの操作履歴を読み込む
	protected Collection<WfStartedActivity> loadOperationHistory() {
		final WfStartedProcessManager pman = new WfStartedProcessManager();
		// Depends on the session bound to the current thread; called where no session is bound,
		// the history lookup has no session to use.
		final Session session = Workflow.getThreadLocalHibernateSession();

		return pman.getOperationHistory(session, process.getId());
	}

	/**
	 * このオブジェクトを識別するためのキーを取得する。
	 *
	 * @return このオブジェクトを識別するためのキー
	 */
	public String getIndexKey(){
		// Built from the process ID, so a process with id 42 gets "process_42". Reindexing the
		// same process reuses the key.
		return "process_" + process.getId();
	}

	/**
	 * インデックスを識別するためのキーを返す。
	 *
	 * @return インデックスを識別するためのキー
	 */
	@Override
	public String getIndexableType() {
		return INDEX_QUEUE_TYPE;
	}

	/**
	 * インデックスの対象ドキュメントの、ロケールを取得する。
	 *
	 * @return インデックスの対象ドキュメントの、ロケール
	 */
	@Override
	public Locale getLocale() {
		// No locale is supplied for this document.
		return null;
	}

}
