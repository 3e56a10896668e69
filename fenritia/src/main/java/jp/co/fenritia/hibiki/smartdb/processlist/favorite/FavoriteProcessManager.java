/*
 * Manages the current user's favorite processes: adding and removing a favorite, listing favorites
 * one page at a time, and checking which numbers in a set are favorites. Each call takes the user
 * from the current request and opens its own database session, which it closes in a finally block.
 * Insert and delete first require a latest revision and start permission, then use the existence
 * check so no duplicate row is added and no absent row is deleted. The list method stores its
 * paging state in the page field, so getPage reflects only the most recent list call on this
 * instance.
 */
package jp.co.fenritia.hibiki.smartdb.processlist.favorite;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.dao.FavoriteProcessDAO;
import jp.co.fenritia.hibiki.workflow.process.dao.ProcessDefinitionDAO;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FavoriteProcessManager {
	private static Log log = LogFactory.getLog(FavoriteProcessManager.class);

	// 表示タイプ - お気に入り
	public static final int TYPE_FAVORITE = 0;

	private final FavoriteProcessDAO dao = new FavoriteProcessDAO();

	private PageBean page = null;
	// デフォルト
	private int mixPageNumber = 1;
	// ソート可能なキー
	private static List<String> sortKeysForList = new ArrayList<String>();
	// デフォルト件数
	private static final String CONF_APP_PER_PAGE = "workflow.app-list.page-size";
	static {
		// Whitelist of sort keys a caller may request. Any other key, including null or empty,
		// falls back to the pickup table's update date.
		sortKeysForList.add("tbl_wf_def_prc.prc_phonetic_title");
		sortKeysForList.add("tbl_wf_def_prc.prc_memo");
		sortKeysForList.add("tbl_wf_def_prc.upd_date");
		sortKeysForList.add("tbl_wf_def_prc_pickup.upd_date");
	}

	/**
	 * ページ情報
	 * 
	 * @return
	 */
	public PageBean getPage() {
		return page;
	}

	/**
	 * お気に入りプロセスの登録
	 * 
	 * @param processNumber
	 *            プロセス番号
	 * @return
	 * @throws RoleException
	 */
	public boolean insertFavoriteProcess(int processNumber) throws RoleException {
		// 指定されたプロセスの最新版を取得
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		// A missing latest revision ends the call with false before the session user is fetched or
		// the database is touched.
		WfProcessDefinition latest = man.loadLatestRevision(processNumber);
		if (latest == null) {
			log.error("Latest revision of the process does not exists. Number:"
					+ processNumber);
			return false;
		}
		// セッションユーザ
		Account user = SessionValidator.getRequestAccount();

		// 権限チェック
		if (!ProcessAuthorityManager.canStartProcess(
				man.loadFacade(latest), user)) {
			log.error("Account " + user + " cannot access process "
					+ processNumber);
			return false;
		}

		DatabaseSession db = Application.getHibikiApplication()
				.getDatabaseSession();
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// 既に登録されているか
			if (dao.isExists(q, TYPE_FAVORITE, user.getId(), processNumber)) {
				return false;
			}
			// 登録処理
			dao.insert(q, TYPE_FAVORITE, user.getId(), processNumber);
			return true;
		} finally {
			// Closing in finally releases the session on the early false return and on any
			// exception from the DAO.
			db.close();
		}
	}

	/**
	 * お気に入りプロセスの取消
	 * 
	 * @param processNumber
	 * @return
	 * @throws RoleException
	 */
	public boolean deleteFavoriteProcess(int processNumber) throws RoleException {
		// 指定されたプロセスの最新版を取得
		WfProcessDefinitionManager man = new WfProcessDefinitionManager();
		WfProcessDefinition latest = man.loadLatestRevision(processNumber);
		if (latest == null) {
			log.error("Latest revision of the process does not exists. Number:"
					+ processNumber);
			return false;
		}
		// セッションユーザ
		Account user = SessionValidator.getRequestAccount();
		// 権限チェック
		if (!ProcessAuthorityManager.canStartProcess(
				man.loadFacade(latest), user)) {
			log.error("Account " + user + " cannot access process "
					+ processNumber);
			return false;
		}

		DatabaseSession db = Application.getHibikiApplication()
				.getDatabaseSession();
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// 既に登録されているか
			if (!dao.isExists(q, TYPE_FAVORITE, user.getId(), processNumber)) {
				return false;
			}
			// 削除処理
			dao.delete(q, TYPE_FAVORITE, user.getId(), processNumber);
			return true;
		} finally {
			db.close();
		}
	}

	/**
	 * お気に入りプロセスの取得
	 * 
	 * @return
	 * @throws SQLException
	 */
	public List<WfProcessDefinition> getFavoriteProcessList()
			throws SQLException {
		// デフォルトでのソート
		SortBean sort = new SortBean("tbl_wf_def_prc_pickup.upd_date", -1);
		// Defaults are newest favorite first (order -1 on the pickup update date), page 1, and the
		// configured page size, because pageSize is null.
		return getFavoriteProcessList(sort.getKey(), sort.getOrder(),
				mixPageNumber, null);
	}

	/**
	 * お気に入りプロセスの取得
	 * 
	 * @param sortKey
	 *            ソート軸の項目
	 * @param order
	 *            1：昇順で、-1：降順で、0の場合はデフォルトで
	 * @param pageNumber
	 *            ページ番号, 0の場合はデフォルト番号を利用
	 * @param pageSize
	 *            ページ毎の表示件数.デフォルト番号を利用する場合、nullを指定する.
	 * @return
	 * @throws SQLException
	 */
	public List<WfProcessDefinition> getFavoriteProcessList(
			String sortKey, int order, int pageNumber, Integer pageSize)
			throws SQLException {
		// セッションユーザ
		Account user = SessionValidator.getRequestAccount();
		// ソート順のは指定しない場合、デフォルトにする
		SortBean sort = null;
		if (!Strings.isNullOrEmpty(sortKey) && sortKeysForList.contains(sortKey)) {
			sort = new SortBean(sortKey, order);
		} else {
			// デフォルト
			int sortOrder = -1;
			// An order of 0 becomes descending, and any other value passes through even when the
			// key was rejected. For example, key "foo" with order 1 sorts by the pickup update
			// date ascending.
			if (order != 0) {
				sortOrder = order;
			}
			sort = new SortBean("tbl_wf_def_prc_pickup.upd_date", sortOrder);
		}
		// 页码小于1时 pageNumber固定为1
		pageNumber = pageNumber > mixPageNumber ? pageNumber : mixPageNumber;
		// 指定ソート順とページ番号、ページ毎の表示件数でお気に入りプロセスを取得する
		page = new PageBean();
		// Before this line, pageNumber was raised to at least 1, so 0 or -3 becomes 1. A null,
		// zero or negative pageSize falls back to the configured size.
		if (pageSize != null && pageSize > 0) {
			page.setNumberPerPage(pageSize);
		} else {
			// ページ毎に一覧表示件数
			page.fromConfig(CONF_APP_PER_PAGE);
		}

		DatabaseSession db = Application.getHibikiApplication()
				.getDatabaseSession();
		try {
			// プロセスIDを取得
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			// The DAO returns every favorite id for the user in sort order. Paging is done in
			// memory below, so the record count is this list's full size.
			List<TwoScalars<Long, String>> queryResultList = dao
					.findFavoriteProcessBySortKey(q, user, sort);
			// 所得れるプロセスが空の場合、
			if (queryResultList == null) {
				return null;
			}
			List<Long> idList = Lists.newArrayList();
			for (TwoScalars<Long, String> result : queryResultList) {
				idList.add(result.getScalar1());
			}
			page.setRecordCount(idList.size());
			// ページ番号
			page.setNumber(pageNumber);
			// 指定されたページ番号が最大ページ番号を超える場合
			if (pageNumber > page.getMaxNumber()) {
				// A page past the last one yields an empty list, while a null DAO result yields
				// null. Otherwise, subList uses getFirstIndex() - 1 as a zero-based start,
				// treating PageBean's first index as one-based.
				return new ArrayList<WfProcessDefinition>();
			}
			// ページ毎に件数をサブリスト
			idList = idList.subList(page.getFirstIndex() - 1,
					page.getEndIndex());
			// idListを基づいて、プロセス定義を取得
			return new ProcessDefinitionDAO().loadProcessDefinition(idList,
					db);
		} finally {
			db.close();
		}
	}

	/**
	 * ブロセスのお気に入ります情報を取得
	 * 
	 * @param processNumberList
	 *  		　 プロセスNoリスト
	 * 
	 * @return
	 */
	public Map<Integer, Boolean> isFavoriteProcess(Set<Integer> processNumberList) {
		// Null or empty input returns null rather than an empty map, and skips the database.
		if (processNumberList == null || processNumberList.isEmpty()) {
			return null;
		}
		// セッションユーザ
		Account user = SessionValidator.getRequestAccount();
		// プロセスNoリストを基づいて ,指定ユーザーのお気に入りのプロセスNoリストを取得
		DatabaseSession db = Application.getHibikiApplication()
				.getDatabaseSession();
		Map<Integer, Boolean> flagMap = Maps.newHashMap();
		try {
			DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
			List<Integer> favoriteNumberList = dao.findFavoriteNumberList(q, processNumberList, user.getId());
			for (Integer id : processNumberList) {
				// Every requested number gets an entry: true if the DAO returned it, and false
				// otherwise, including when the DAO returned null.
				if (favoriteNumberList != null && favoriteNumberList.contains(id)) {
					flagMap.put(id, true);
				} else {
					flagMap.put(id, false);
				}
			}
		} catch (SQLException e) {
			log.error("Failed to get favorite number list by process number list!");
			// A SQL failure returns null after logging, the same as empty input, so null does not
			// mean that none are favorites.
			return null;
		} finally {
			db.close();
		}
		return flagMap;
	}
}
