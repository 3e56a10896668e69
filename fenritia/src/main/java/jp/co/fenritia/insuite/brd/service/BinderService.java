/*
 * Provides folder operations through the one shared instance in singleton, mostly on behalf of the
 * account of the current request. Lookups run DAO results through permission filters that combine
 * BRD administrator status with the rights of the account and its superordinate groups. insert
 * saves a new folder and, for a copy, carries views, filters, linkages, form, notifications,
 * masters, jobs and other settings over from the template folder. Other methods cover lock rows
 * and the recently-used history, permission group maps, settings read from a form's meta block,
 * document-hierarchy helpers and main-record lookups for sub-forms. Methods that take a
 * DatabaseSession run inside the caller's session, while several overloads without one open and
 * close their own.
 */
package jp.co.fenritia.insuite.brd.service;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.api.workflow.ProcessDefinition;
import jp.co.fenritia.hibiki.api.workflow.ProcessManager;
import jp.co.fenritia.hibiki.genlink.GraphLinkManager;
import jp.co.fenritia.hibiki.genlink.LinkManagerFactoryImpl;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerDocumentHierarchyManager;
import jp.co.fenritia.hibiki.smartdb.commonitem.CommonItemManager;
import jp.co.fenritia.hibiki.smartdb.doclike.DocumentLikeUtils;
import jp.co.fenritia.hibiki.smartdb.doclink.LinkDocument;
import jp.co.fenritia.hibiki.smartdb.doclink.ParentChildDocLinkAdaptor;
import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadUtils;
import jp.co.fenritia.hibiki.smartdb.documentcontrol.DocumentControlManager;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinition;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageDefinitionDAO;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfoBlockFactory;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.hibiki.smartdb.master.InterfaceImportDAO;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterAdministrators;
import jp.co.fenritia.hibiki.smartdb.master.MasterDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobManager;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.CommentAreaItem;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderComparator;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.binder.PickupBinderComparator;
import jp.co.fenritia.insuite.brd.binder.impl.BinderFinderCriteriaImpl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderLocalGroup_FormItemImpl;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.binder.impl.UnsavedBinder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.binder.impl.dao.CounterDAO;
import jp.co.fenritia.insuite.brd.binder.impl.dao.InputLayoutDAO;
import jp.co.fenritia.insuite.brd.binder.impl.dao.PickupDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterFactory;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.helper.ColumnMappingController;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordIdentifier;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.HierarchyDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractSmartCabinetUpdater;
import jp.co.fenritia.insuite.smartcab.impl.dao.BulkLoader;
import jp.co.fenritia.insuite.smartcab.impl.dao.SmartCabinetLoader;
import jp.co.fenritia.insuite.smartcab.impl.dao.SmartCabinetNumberItemUpdater;
import jp.co.fenritia.insuite.smartcab.impl.dao.SmartCabinetTextItemUpdater;
import jp.co.fenritia.insuite.smartcab.impl.dao.SmartCabinetUpdater;
import jp.co.fenritia.insuite.smartcab.impl.tview.TableViewDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * フォルダー機能を提供する。
 */
public class BinderService {

	private static final Log log = LogFactory.getLog(BinderService.class);

	/**
	 * Shared DAO taken from BRD when the class loads, used for folder lookups, child lists and the
	 * permission filters throughout.
	 */
	private static final BinderDAO dao = BRD.getBinderDAO();

	/**
	 * Reads and writes the lock rows of types 3 and 4 used by the lock methods; the recently-used
	 * and popular methods go through PickupDAO.singleton instead.
	 */
	private static final PickupDAO pickup_dao = new PickupDAO();

	/**
	 * ページサイズのシステム情報ID。
	 */
	public static final String BINDER_PAGE_SIZE = "brd.binderPageSize";

	/**
	 * ページ当たりのデフォルトの表示件数。
	 */
	public static final int DEFAULT_PAGE_SIZE = 20;

	/**
	 * フォルダ一覧画面上部にページナビゲータを表示する設定項目。
	 */
	private static final String CONF_SHOW_TOP_PAGE_NAVI = "brd.binder-list.enable-top-page-navi";

	/**
	 * The only instance, since the constructor is private. Static fields initialize in textual
	 * order, so dao and pickup_dao are already set when this is built.
	 */
	public static final BinderService singleton = new BinderService();

	/**
	 * Supplies the role name lists that setDefaultPermitLocalGroup turns into a new folder's five
	 * default permission maps.
	 */
	private BinderDefaultPermission binderDefaultPermission = null;

	/**
	 * Subdirectory under a folder's base directory whose plain files insert copies from the
	 * template folder to the copied one.
	 */
	private static final String DOC_EXPORT_DIR = "doc-export";

	private BinderService() {
		binderDefaultPermission = new BinderDefaultPermission();
	}

	/**
	 * 全てのフォルダを取得する。
	 * 
	 * @return フォルダのリスト。
	 */
	public BinderList findAllCabinet() {
		return dao.findAllCabinet();
	}

	/**
	 * フォルダ編集時に、指定したフォルダの親フォルダとして設定可能なフォルダを取得する。<br>
	 * 指定されたフォルダ自体と、その子孫フォルダは設定できない。<br>
	 * このため、子孫フォルダ一覧か先に取得してフォルダ一覧からは削除している。<br>
	 * また、ログインユーザが書き込み可能でない親フォルダは設定できない。<br>
	 * システム管理者はどのフォルダでも親フォルダに設定できる。
	 * 
	 * @param binder
	 *            編集対象フォルダ。
	 * @return フォルダのリスト。
	 */
	public BinderList findAllCabinetCanBecomeParent(Binder binder) {
		Account account = SessionValidator.getRequestAccount();
		Set<Long>result_ = new HashSet<Long>();
		// Starts from every folder id and then removes candidates step by step.
		result_.addAll(dao.findAllCabinet().getIdList());
		boolean isAdmin = isAdmin(account);
		// For any folder but the root, the folder itself and all its descendants are removed,
		// because a folder cannot be placed under itself or its own subtree. For the root id
		// nothing is removed here.
		if(binder.getId() != RootBinder.singleton.getId()){
			BinderList child = getChildrenAll(binder);
			for(Iterator<?>it = child.getIdList().iterator();it.hasNext();){
				result_.remove(it.next());
			}
			result_.remove(new Long(binder.getId()));
		}
		// Non-administrators keep only folders that their account or one of its superordinate
		// groups may modify. If that filter throws, the set is emptied rather than left
		// unfiltered, and the log labels the root id as [new].
		if(!isAdmin){
			try {
				AccountList groups = account.getSuperordinateAccountList(0);
				groups.add(account.getId());
				result_ = dao.filterModifiableBinder( result_, groups);
			} catch (Exception e) {
				log.error("failed to filter visible for binder "
						+ ((binder.getId() == RootBinder.singleton.getId()) ? "[new]" : "[ID : " + binder.getId()
								+ "]"), e);
				result_.clear();
			}
		}
		// The current parent is added back even when the filter removed it, so it remains
		// selectable without modify rights on it.
		if(binder.getId() != -1){
			long parent = binder.getParentId();
			result_.add(new Long(parent));
		}
		// Administrators also get id 0 added to the candidates.
		if(isAdmin){
			result_.add(new Long(0));
		}
		BinderList result = new BinderList();
		result.addAllId(result_);
		return result;
	}

	public boolean hasWritableCabinet() {
		Account account = SessionValidator.getRequestAccount();
		return hasWritableCabinet ( account ) ;
	}
	
	public boolean hasWritableCabinet(Account account) {
		// Administrators always count as having a writable folder; for other accounts the DAO
		// decides, using a fresh query runner outside any caller session.
		boolean isAdmin = isAdmin(account);
		if(isAdmin){
			return true;
		}else{
			return dao.hasWritableCabinet(new DatabaseSessionQueryRunner(), account);
		}
	}
	
	/**
	 * A failure in the administrator lookup is logged and treated as not an administrator, so an
	 * error never widens the account's rights.
	 */
	private boolean isAdmin( Account account ) {
		boolean isAdmin = false;
		try {
			isAdmin = BRD.getSystemAdministrators().isAdministrator(account);
		} catch (Exception e) {
			log.error("failed to check BRD admin status for account " + account, e);
			// fall through
		}
		return isAdmin;
	}

	/**
	 * アカウントが可視のフォルダだけをフィルタ。
	 */
	public Set<Long> filterVisible(Set<Long> all_ids, Account account) throws Exception {
		return filterVisible( all_ids, account, false );
	}

	/**
	 * アカウントが参照可能なフォルダだけをフィルタします。
	 * @param all_ids チェック対象フォルダ
	 * @param account 参照権をチェックする対象のアカウント
	 * @param includeDeleted 論理削除済のフォルダの参照権もチェックする場合はtrueを指定する
	 * @return アカウントが参照権を持っているフォルダ
	 * @throws Exception
	 */
	public Set<Long> filterVisible(Set<Long> all_ids, Account account, boolean includeDeleted) throws Exception {
		// A null account sees nothing and gets an empty set.
		Set<Long> visible = new HashSet<Long>();
		if (account == null) {
			return visible;
		}
		// BRD administrators and robot accounts get the input set back as the same instance,
		// without any filtering.
		if (!BRD.getSystemAdministrators().isAdministrator(account)&&
				!Application.getHibikiApplication().getAccountManager().isRobot(account)) {
			// Rights are checked for the account together with every superordinate group, taken
			// with level argument 0.
			AccountList groups = account.getSuperordinateAccountList(0);
			groups.add(account.getId());
			visible.addAll(dao.filterVisibleBinder(all_ids, groups,includeDeleted));

			//フィルタ一覧取得時に有効期限の有無でフィルタリングしています
			visible.retainAll(dao.filterBinderInValidityTerm(visible, groups, new Date(),includeDeleted));

			// Ids that are already visible are removed from the caller's set, so all_ids is
			// changed by this call. Folders the groups may modify are then added back without the
			// validity-term check. Example: ids {1,2,3}, readable {1,2}, in term {1}: visible
			// becomes {1} and all_ids becomes {2,3}; if 3 is modifiable, the result is {1,3}.
			all_ids.removeAll(visible);
			visible.addAll(dao.filterModifiableBinder(all_ids, groups,includeDeleted));
		} else {
			visible = all_ids;
		}
		return visible;
	}

	/**
	 * アカウントが参照権を持っているフォルダかどうかを指定します。
	 * @param binder 参照権をチェックする対象のフォルダ
	 * @param account セッションユーザーアカウント
	 * @return アカウントが参照権を持っている場合はtrue、そうでない場合はfalseを返します。
	 */
	public boolean isVisibleBinder(Binder binder, Account account) {
		return isVisibleBinder( binder, account, false );
	}

	/**
	 * アカウントが参照権を持っているフォルダかどうかを指定します。
	 * @param binder 参照権をチェックする対象のフォルダ
	 * @param account セッションユーザーアカウント
	 * @param includeDeleted 論理削除済のフォルダの参照権もチェックする場合はtrueを指定する
	 * @return アカウントが参照権を持っている場合はtrue、そうでない場合はfalseを返します。
	 */
	public boolean isVisibleBinder(Binder binder, Account account, boolean includeDeleted) {
		// Tests one id through filterVisible with a single-element set. Any exception is logged as
		// fatal and reported as not visible.
		if (account == null) {
			return false;
		}
		try {
			Set<Long> theIdSet = new HashSet<Long>();
			theIdSet.add(binder.getId());
			Set<Long> filtered = filterVisible(theIdSet, account, includeDeleted);
			return !filtered.isEmpty();
		} catch (Exception e) {
			log.fatal(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * フォルダのリストをソートする。<br>
	 * 前から順番に配列に追加したまま BinderList に詰め直す。
	 * 
	 * @param target
	 *            対象となる Binder のリスト
	 * @param sort
	 *            ソート情報
	 * @return ソートされた Binder のリスト
	 * @throws BinderException
	 */
	public BinderList sortBinder(BinderList target, SortBean sort) throws BinderException {
		// Always returns a new list and never the input; null or empty input gives an empty list.
		BinderList result = new BinderList();
		// null または空の配列が渡されたらそのまま返す
		if (target == null || target.size() == 0) {
			return result;
		}
		Binder[] binders = new Binder[target.size()];
		target.toArray(binders);
		// 有効な sort 指定があればソートする
		if (sort != null && sort.getOrder() != 0 && !StringUtils.isEmpty(sort.getKey())) {
			// Arrays.sort on objects is stable, so binders the comparator ranks equal keep their
			// input order. A zero order or an empty key leaves the input order as it is.
			Arrays.sort(binders, new BinderComparator(sort.getKey(), sort.getOrder()));
		}
		for(Binder binder : binders){
			result.add(binder);
		}
		return result;
	}

	public List<PickupBinder> sortBinder(List target, SortBean sort) throws BinderException {
		// A BinderList is handed to the overload above, which uses BinderComparator. Any other
		// list must hold only PickupBinder elements, since toArray into a PickupBinder array
		// throws ArrayStoreException otherwise.
		if ( target instanceof BinderList ) {
			return sortBinder((BinderList) target, sort);
		}
		List<PickupBinder> result = new ArrayList<PickupBinder>();
		// null または空の配列が渡されたらそのまま返す
		if (target == null || target.size() == 0) {
			return result;
		}
		PickupBinder[] binders = new PickupBinder[target.size()];
		target.toArray(binders);
		// 有効な sort 指定があればソートする
		if (sort != null && sort.getOrder() != 0 && !StringUtils.isEmpty(sort.getKey())) {
			Arrays.sort(binders, new PickupBinderComparator(sort.getKey(), sort.getOrder()));
		}
		for(PickupBinder binder : binders){
			result.add(binder);
		}
		return result;
	}

	/**
	 * 参照権を持っている子フォルダを取得する。
	 * 
	 * @param id
	 *            親フォルダのID。
	 * @return フォルダのリスト。
	 */
	public BinderList findVisibleChild(long id) {
		// Returns direct children only, filtered for the request account. Any failure is logged
		// and rethrown as DAOException.
		try {
			Account account = SessionValidator.getRequestAccount();
			Set<Long> all_ids = new HashSet<Long>();
			all_ids.addAll(dao.findByParent(id).getIdList());
			Set<Long> visible = filterVisible(all_ids, account);
			BinderList result = new BinderList();
			result.addAllId(visible);
			return result;
		} catch (Exception e) {
			log.error(null, e);
			throw new DAOException(e);
		}
	}

	/**
	 * 指定されたフォルダを取得する。
	 * 
	 * @param id
	 * @return フォルダ。
	 */
	public Binder findById(long id) {
		// The root and unsaved placeholders are returned as is, without loading and without a
		// permission check.
		if (id == RootBinder.singleton.getId()) {
			return RootBinder.getInstance();
		} else if ( id == UnsavedBinder.singleton.getId() ) {
			return UnsavedBinder.singleton ;
		}
		try {
			Account account = SessionValidator.getRequestAccount();
			Binder binder = BRD.getBinderFactory().loadBinder(id);
			if (binder == null) {
				return null;
			} else {
				// Visibility is checked with deleted folders included, so logically deleted
				// folders still load for accounts with rights. Access denied passes through the
				// first catch unwrapped, while every other error is wrapped in DAOException.
				if (!isVisibleBinder(binder, account, true)) {
					log.info("Account " + account + " cannot access binder " + id);
					throw new ActionErrorException("Error.message.accessDenied", "BRD");
				}
				return binder;
			}
		} catch ( ActionErrorException e ) {
			throw e;
		} catch (Exception e) {
			log.error(null, e);
			throw new DAOException(e);
		}
	}

	/**
	 * フォルダの履歴ビューを複写する。テンプレートからコピーした際の履歴ビューのコピーが行われる。
	 * 
	 * @param binder
	 *            複写側のフォルダ
	 * @param srcCabinet
	 *            テンプレート元のフォルダの集合情報
	 */
	public void copyHistoryView(Binder binder, SmartCabinet srcCabinet) throws SmartCabinetException {
		final String HISTORY_VIEW_ID = "history";
		final String FILE_SUFFIX = ".tvd";
		// The history view definition is the file history.tvd in each cabinet's table-view
		// directory. Nothing is copied when the template has no such file.
		String defFilename = HISTORY_VIEW_ID + FILE_SUFFIX;
		String srcFilename = TableViewDAO.getAbsoluteBinderBaseDirectory(srcCabinet) + "/" + defFilename;
		try {
			String filename = TableViewDAO.getAbsoluteBinderBaseDirectory(binder.getSmartCabinet()) + "/" + defFilename;
			File file = new File(srcFilename);
			if(file.exists() && file.isFile()){
				FileUtil.copyFile(srcFilename, filename);
			}
		} catch (Exception e) {
			// A SmartCabinetException passes through unchanged; any other error is wrapped with
			// code 97.
			if (e instanceof SmartCabinetException) {
				throw (SmartCabinetException) e;
			} else {
				throw new SmartCabinetException(e, 97);
			}
		}
	}
	
	/**
	 * フォルダを新規登録する。
	 * 
	 * @param db
	 * @param binder
	 *            フォルダ。
	 * @throws Exception
	 */
	public void insert(DatabaseSession db, Binder binder) throws Exception {
		// Creating a folder requires child-creation rights on its parent. The stand-alone system
		// account check is the only way past a refusal.
		Account account = SessionValidator.getRequestAccount();
		BinderAuthorityChecker checker = binder.getParent().getAuthorityChecker(account);
		if (!checker.isChildCreatable() && !isInsuiteSystemAdminByStandaloneMode()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}
		// The folder record is saved first. Everything below runs only for a CopiedBinder and
		// copies settings from the template it was made from into the new folder's cabinet.
		binder.update(db, account);
		if (binder instanceof Binder.CopiedBinder) {
			Binder.CopiedBinder copiedBinder = (Binder.CopiedBinder) binder;
			Binder templateBinder = copiedBinder.getBinderCopiedFrom();
			TableViewFactory tvf = binder.getSmartCabinet().getManager().getTableViewFactory();
			DataFilterFactory dff = binder.getSmartCabinet().getManager().getDataFilterFactory();
			// Default view ids and the view key list are saved before the views themselves. Each
			// template view object is then pointed at the new cabinet and saved under it.
			tvf.saveDefaultViewIdAndKeys(
					copiedBinder.getSmartCabinet(),
					tvf.getNormalDocGroupDefaultViewId(templateBinder.getSmartCabinet()),
					tvf.getDeletedDocGroupDefaultViewId(templateBinder.getSmartCabinet()),
					tvf.getKeys(templateBinder.getSmartCabinet()));
			List<TableView> templateViews = tvf.getAllViews(templateBinder.getSmartCabinet());
			for (TableView tv : templateViews) {
				tv.setCabinet(copiedBinder.getSmartCabinet());
				tvf.save(tv, account);
			}
			//コピーした集合情報の履歴ビューを複写する
			copyHistoryView(binder, templateBinder.getSmartCabinet());		
			//絞り込みの複製
			dff.saveFilterKeys(copiedBinder.getSmartCabinet(), dff.getKeys(templateBinder.getSmartCabinet()));
			// Filters follow the same order as views: the key list first, then each template
			// filter pointed at the new cabinet and saved.
			List<? extends DataFilter> templateFilters = dff.getAllFilters(templateBinder.getSmartCabinet());
			for (DataFilter df : templateFilters) {
				df.setCabinet(copiedBinder.getSmartCabinet());
				dff.save(df, account);
			}
			// Linkage keys are saved under a lock before the definitions. A failure saving any
			// definition ends the whole insert as a SmartCabinetException.
			LinkageDefinitionDAO.saveLinkageKeysWithLock(
					copiedBinder.getSmartCabinet(), 
					LinkageDefinitionDAO.getKeys(templateBinder.getSmartCabinet()));
			List<? extends LinkageDefinition> templatelinkages = LinkageDefinitionDAO.getAllLinkages(templateBinder.getSmartCabinet());
			for (LinkageDefinition dl : templatelinkages) {
				dl.setCabinet(copiedBinder.getSmartCabinet());
				LinkageDefinition dataLinkage = dl;
				if (dataLinkage != null) {
					try {
						LinkageDefinitionDAO.saveDataLinkage(dataLinkage, account);
					} catch (Exception e) {
						if (e instanceof SmartCabinetException) {
							throw (SmartCabinetException) e;
						} else {
							throw new SmartCabinetException(e);
						}
					}
				}
			}
			// doc-export ディレクトリのファイルを複製
			String baseDir = Application.getHibikiApplication().getDataDirectory();
			// Export files move between data-dir/base/doc-export directories. Only plain files
			// directly inside the template's directory are copied; subdirectories are skipped.
			String copiedBinderBase = baseDir + "/" + copiedBinder.getBaseDirectory() + "/" + DOC_EXPORT_DIR ;
			String templateBinderBase = baseDir + "/" + templateBinder.getBaseDirectory() + "/" + DOC_EXPORT_DIR;
			File notifyDir = new File(templateBinderBase) ;
			if ( notifyDir.exists() && notifyDir.isDirectory()) {
				File [] files = notifyDir.listFiles() ;
				for (File f : files) {
					if ( f.isFile() ) {
						String filename = f.getName();
						FileUtil.copyFileIfExists(templateBinderBase + "/" + filename, copiedBinderBase + "/" + filename );
					}
				}
			}
			// フォームのコピー　フォームがある場合だけ
			SmartForm templateForm = templateBinder.getSmartCabinet().getForm();
			// The form is copied only when the template has one. Its XML becomes input-layout.xml
			// in the new base directory, and the cabinet is saved with that filename before
			// requireMemberTable runs. A failure in either step becomes a BinderException naming
			// both folder ids.
			if (templateForm != null) {
				SmartForm templateSf = templateForm.getFactory().copyForm(templateForm.getXmlFilename(),
						copiedBinder.getBaseDirectory() + "/input-layout.xml");
				if (templateSf != null) {
					templateSf.setOwnerAccount(account);
					copiedBinder.getSmartCabinet().setFormXmlFilename(templateSf.getXmlFilename());
					try {
						templateBinder.getSmartCabinet().getManager().getCabinetFactory().saveCabinet(db, copiedBinder.getSmartCabinet(), account);
						requireMemberTable(copiedBinder,templateSf);
					} catch (Exception e) {
						throw new BinderException("Failed to save the Smart form: SRC: " + templateBinder.getId()
								+ ", DEST: " + copiedBinder.getId());
					}
				}
			}

			// 通知定義の複製
			BinderNotifyService bns = BinderNotifyService.getInstance();
			// Records whether any scheduled notification was switched off during the copy. The
			// flag reaches the request only when a request context exists, so copies made outside
			// a request still complete.
			boolean isShowMessage = false;
			for (BinderNotify notify : bns.findAll(templateBinder)) {
				if (notify.getType().equals("cron") && notify.isEnableNotify()) {
					//定期型通知の場合はオフにする。
					notify.setEnableNotify(false);
					//一度でもオフにした場合、フロント側に実行するメッセージを表示する。
					isShowMessage = true;
				}
				bns.save(copiedBinder, notify);
			}
			if (isShowMessage && SessionValidator.getRequestContext() != null) {
				//一度でもオフにした場合、フロント側に実行するメッセージを表示する。
				SessionValidator.getRequestContext().setAttribute("showNotifyNotStartedMessage", true);
			}

			
			// 項目スタイルの複製
			ExtensionPointTool tool = new ExtensionPointTool();
			tool.init(null);
			// Each registered ItemStyleService extension copies its item styles; with none
			// registered, nothing happens.
			for(ItemStyleService service : tool.getInstances(ItemStyleService.class)){
				service.copyBinderItemStyle(copiedBinder, templateBinder, account);
			}


			// 項目制御設定の複製
			ExtensionPointTool toolForItemControl = new ExtensionPointTool();
			toolForItemControl.init(null);
			// Each registered ItemControlService extension copies its item control settings in the
			// same way.
			for(ItemControlService service : toolForItemControl.getInstances(ItemControlService.class)){
				service.copyBinderItemControl(copiedBinder, templateBinder, account);
			}

			// 文書確認の複製
			List<DocumentControlManager> managers = ExtensionPoints.getExtensionPoints().getInstances(DocumentControlManager.class,
					null);
			// Only the first registered DocumentControlManager is used, so at least one must be
			// registered.
			managers.get(0).copyDocumentControlInfo(copiedBinder,templateBinder,account);

			// マスタ設定の複製
			boolean isAdmin = MasterAdministrators.getInstance().isAdministrator(account);
			// Masters are copied only for master administrators with the feature enabled and a
			// template master present. If MasterDAO.renameDuplicateMasterKey, given the template's
			// keys and every key in the system, returns false, the insert stops with an error.
			if (isAdmin && Master.isEnabled()) {
				Master templateBinderMaster = new MasterDAO(templateBinder.getId()).loadMaster();
				// ユニークキー変換が発生する場合は処理を中断
				if(templateBinderMaster != null){
					if(!MasterDAO.renameDuplicateMasterKey(
							Sets.newHashSet(templateBinderMaster.getAllMasterKeys()),
							Sets.newHashSet(MasterDAO.getAllMasterKeyInSystem()),
							templateBinderMaster)){
						throw new ActionErrorException("ExportDefinitions.message.masterTableCopyFaild", "BRD");
					}
					MasterDAO.saveMasterTableDefToDB(copiedBinder, account, templateBinderMaster,
							new MasterDAO(copiedBinder.getId()));
				}
			}

            // 外部連携の複製
            InterfaceImportDAO importDao = new InterfaceImportDAO(copiedBinder);
            // The template's imported interfaces are saved for the copied folder.
            importDao.saveImportedInterfaces(templateBinder.getImportedInterfaces());
            
            SmartCabinet cabinet = copiedBinder.getSmartCabinet();
            SmartForm form = cabinet != null ? cabinet.getForm() : null;

            //  マスタが使用可能でマスタ定義が作成済の集合情報の場合、入力項目のモード変更をしない
            if (!Master.isEnabled() ||
            		copiedBinder.getMaster() == null ||
            		!copiedBinder.getMaster().isPersisted()) {
            	 // フォルダを複製する場合、モード値が「マスタ」の項目は「動的プルダウンリスト」に変更します。
                 // （マスタ無しの場合、モード値が「マスタ」だと使用不可の為）
                 if (form != null) {
                 	List<FormItem> itemList = form.getItemList();
                 	for (Iterator<FormItem> itemIt = itemList.iterator(); itemIt.hasNext();) {
                 		final FormItem item = itemIt.next();
                 		// Items in any other mode keep it. The form is saved once after the loop,
                 		// even when no item changed.
                 		if (item.getMode() == 1) {
                 			item.setMode(0);
                 		}
                 	}
                 	form.save(account);
                 }
            }
            
			// The input layout table is built even when the cabinet is null, with a null form and
			// table name. The counter table needs the cabinet id and is skipped in that case.
			String tableName = cabinet != null ? cabinet.getDatabase().getTableName() : null;
			InputLayoutDAO layout = new InputLayoutDAO(form, tableName);
			layout.execInputLayoutTable();
			if (cabinet != null) {
				CounterDAO counterDAO = new CounterDAO(form, tableName, cabinet.getId());
				counterDAO.execCounterTable();
			}
			// Read and like tracking are set up for the new form; the like setup receives binder,
			// which is the same object as copiedBinder.
			DocumentReadUtils.initializeDocumentRead(copiedBinder, form);
			DocumentLikeUtils.initializeDocumentLike(binder, form);
			CommonItemManager.getFactory().updateCommonItemReference(copiedBinder, form, account);
			
			//定期実行のコピー
			List<JobManager> jmList = ExtensionPoints.getExtensionPoints().getInstances(JobManager.class, null);
			// Every registered JobManager copies the template's scheduled jobs, as the last step
			// after all other settings.
			for(JobManager jm : jmList) {
				jm.copyJobs(copiedBinder, templateBinder, account);
			}
			
		}
	}

	/**
	 * ライセンス無しの場合にInsuiteシステム管理者アカウントかどうかを判断する。<br>
	 * CAB：ライセンスチェックが無い場合に使う。
	 *
	 * @return
	 */
	private boolean isInsuiteSystemAdminByStandaloneMode(){
		// True only in stand-alone mode when the request account's id is 1000000. A missing
		// account yields false.
		Account account = SessionValidator.getRequestAccount();

		// スタンドアロンでシステムアカウント
		if(account !=null && 
				Application.getHibikiApplication().isStandAlone() && 
								account.getId()==1000000){
			return true ;
		}
		return false ;
	}
	
	/*
	 * テンプレートコピー時に実行 メンバーテーブルの作成を行うか判定
	 */
	public static void requireMemberTable(Binder binder, SmartForm form) throws Exception {
		// Scans the form's blocks and creates the member data table once if any block has type
		// ListTypeLayoutBlock. Forms without such a block create nothing.
		boolean isRequireMemberTable =  false;
		for( FormBlock block : form.getBlockList().getList() ) {
			if( block.getTypeDescriptor().equals("ListTypeLayoutBlock")) {
				isRequireMemberTable = true;
				break;
			}
		}
		if(isRequireMemberTable) {
			//メンバーテーブルの作成
			AbstractFormItemDataDAO.createMemberDataTable(binder.getId());
		}
	}

	/**
	 * フォルダを更新する。更新できない場合、例外が発生。
	 * 
	 * @param db
	 * @param binder
	 *            フォルダ。
	 */
	public long update(DatabaseSession db, Binder binder,Account account) throws BinderException {
		// Editing rights on the folder are required. When the parent id differs from the stored
		// one, the new parent must also allow child creation. Both lookups go through findById, so
		// an invisible folder also stops the update with access denied.
		BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
		if (!checker.isEditable()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		} else {
			Binder stored = findById(binder.getId());
			if (stored.getParentId() != binder.getParentId()) {
				Binder parent = findById(binder.getParentId());
				checker = parent.getAuthorityChecker(account);
				if (!checker.isChildCreatable()) {
					throw new ActionErrorException("Error.message.accessDenied", "BRD");
				}
			}
			long id = binder.update(db,account);
			return id;
		}
	}

	/**
	 * フォルダを削除する。
	 * 
	 * @param db
	 * @param binder
	 */
	public void delete(DatabaseSession db, Binder binder) {
		// Delete rights are checked on this folder only; its descendants are deleted without
		// checks of their own.
		Account account = SessionValidator.getRequestAccount();
		BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
		if (!checker.isDeletable()) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		} else {
			BinderList children = getChildrenAll(binder);
			// The folder is appended after its descendants, so they are deleted before it. The
			// first failure is logged and stops the loop as a DAOException.
			children.add(binder);
			for(Binder target : children.getObjectList()){
				try {
					BRD.getBinderFactory().deleteBinder(db, target,account);
				}catch (Exception e) {
					log.error(null, e);
					throw new DAOException(e);
				}
			}
		}
	}
	
	/**
	 * 子フォルダの一覧を取得する。(孫以下の子全て)
	 * 
	 * @param binder
	 *            親フォルダ。
	 * @return フォルダのリスト。
	 */
	public BinderList getChildrenAll(Binder binder) {
		// Collects every descendant id depth-first, with no permission filter.
		Account account = SessionValidator.getRequestAccount();
		BinderList list = new BinderList();
		recurseChildrenAll(dao, list, binder.getId(),account);
		return list;
	}
	
	/**
	 * 子フォルダの一覧を取得する。
	 * 
	 * @param binder
	 *            親フォルダ。
	 * @return フォルダのリスト。
	 */
	public BinderList getChildren(Binder binder) {
		// Returns direct children with no permission filter, unlike findVisibleChild.
		BinderList list = dao.findByParent(binder.getId());
		return list;
	}

	/**
	 * Adds each child and then its whole subtree before the next sibling. Example: children 2 and
	 * 3 of folder 1, with 4 under 2, give [2, 4, 3].
	 */
	private void recurseChildrenAll(BinderDAO dao , BinderList list , long binderId,Account account){
		BinderList children = dao.findByParent(binderId); 
		for(Iterator<?>it = children.getIdList().iterator();it.hasNext();){
			long child = (Long)it.next();
			list.addId(child);
			recurseChildrenAll(dao,list,child,account);
		}
	}

	/**
	 * Runs without a caller session; see the next overload.
	 */
	public BulkLoader createBinderBulkUpdater(Binder binder, ColumnMappingController c) throws BinderException {
		return createBinderBulkUpdater( binder, c, null ) ;
	}

	public BulkLoader createBinderBulkUpdater(Binder binder, ColumnMappingController c, DatabaseSession db) throws BinderException {
		// selectedItems maps each CSV column to a form item id. Exactly one column must hold the
		// document key id: a second match is a duplicate error, and no match or a key value of 0
		// is an unmapped error. Example: {12, 0, 30} with key id 30 gives csvKeyIdx 2.
		int[] selectedItems = c.getSelectedItems() ;
		int csvKeyIdx = -1 ;
		for ( int i = 0 ; i < selectedItems.length ; i ++ ) {
			if (  selectedItems[i] == c.getDocKeyId() ) {
				if ( csvKeyIdx >= 0 ) {
					throw new ActionErrorException("BulkLoadError.docKeyIdDuplicated", "CAB") ;
				}
				csvKeyIdx = i ;
			}
		}
		if ( csvKeyIdx < 0 || selectedItems[csvKeyIdx] == 0 ) {
			throw new ActionErrorException("BulkLoadError.docKeyNotMapped", "CAB") ;
		}
		
		SmartCabinet cabinet = binder.getSmartCabinet();
		// Both permission checkers are built up front and attached to whichever updater is chosen
		// below.
		AbstractSmartCabinetUpdater.DataRecordPermissionChecker dataRecordPermissionChecker = createEditableDataRecordChecker(binder);
		AbstractSmartCabinetUpdater.FormItemPermissionChecker formItemPermissionChecker = createViewableFormItemChecker(cabinet);
		
		AbstractSmartCabinetUpdater loader;
		// A key column value of -1 selects the generic updater. Otherwise the key item's type
		// picks a Text or Number updater keyed on that column, and any other type is rejected with
		// the item's handle.
		if ( selectedItems[csvKeyIdx] == -1 ) {
			loader = new SmartCabinetUpdater(cabinet, db);
		} else {
			SmartForm form = cabinet.getForm();
			FormItem item = form.findItem(selectedItems[csvKeyIdx]);
			if (item == null) {
				throw new ActionErrorException("BulkLoadError.docKeyNotMapped", "CAB");
			} else if ("Text".equals(item.getTypeDescriptor())) {
				loader = new SmartCabinetTextItemUpdater(cabinet, db, csvKeyIdx);
			} else if ( "Number".equals(item.getTypeDescriptor())) {
				loader = new SmartCabinetNumberItemUpdater(cabinet, db, csvKeyIdx);
			} else {
				throw new ActionErrorException("BulkLoadError.docKeyUnsuppotedType", "CAB", item.getPrettyHandle());
			}
		}
		loader.setPermissionCheckerForDataRecords(dataRecordPermissionChecker);
		loader.setFormItemPermissionChecker(formItemPermissionChecker);
		
		return loader;
	}

	/**
	 * The loader checks bulk-operation and create rights before loading; no caller session is
	 * used.
	 */
	public BulkLoader createBinderBulkLoader(Binder binder) throws BinderException {
		return new BinderBulkLoader( binder, null );
	}

	public SmartCabinetLoader createBinderBulkLoader(Binder binder, DatabaseSession db) throws BinderException {
		return new BinderBulkLoader( binder, db ) ;
	}
	
	/**
	 * Puts a folder permission check in front of both load entry points: the account needs
	 * bulk-operation and document-create rights. The check runs before the parent class does any
	 * work.
	 */
	private static class BinderBulkLoader extends SmartCabinetLoader {
		Binder target;
		BinderBulkLoader( Binder target, DatabaseSession parentTransaction) throws BinderException {
			super(target.getSmartCabinet(), parentTransaction);
			this.target = target;
		}
		private void checkPermission(Account updateAccount) throws Exception {
			BinderAuthorityChecker bac = target.getAuthorityChecker(updateAccount);
			if ( ! bac.isBulkOperationEnabled() || ! bac.isDocumentCreatable() ) {
				throw new ActionErrorException("Error.message.accessDenied", "BRD") ;
			}
		}

		public void beginLoadTest(Account updateAccount, int[] itemIds) throws Exception {
			checkPermission(updateAccount);
			super.beginLoadTest(updateAccount, itemIds);
		}

		public void beginLoad(Account updateAccount, int[] itemIds, int expectedNumberOfRows) throws Exception {
			checkPermission(updateAccount);
			super.beginLoad(updateAccount, itemIds, expectedNumberOfRows);
		}
	}
	
	/**
	 * Updater with the same per-record edit check and per-item display check that
	 * createBinderBulkUpdater attaches.
	 */
	public static class BinderBulkUpdater extends SmartCabinetUpdater {
		public BinderBulkUpdater( Binder target, DatabaseSession parentTransaction) throws BinderException {
			super(target.getSmartCabinet(), parentTransaction);
			setPermissionCheckerForDataRecords(createEditableDataRecordChecker(target));
			setFormItemPermissionChecker(createViewableFormItemChecker(target.getSmartCabinet()));
		}
	}
	
	/**
	 * A record is allowed only when the updating account may edit that document in the target
	 * folder. A BinderException during the check is logged and counts as not editable.
	 */
	private static AbstractSmartCabinetUpdater.DataRecordPermissionChecker createEditableDataRecordChecker(final Binder target) {
		AbstractSmartCabinetUpdater.DataRecordPermissionChecker dataRecordPermissionChecker = new AbstractSmartCabinetUpdater.DataRecordPermissionChecker() {
			public boolean apply(final Account updAccount, DataRecord input) {
				BinderAuthorityChecker checker = target.getAuthorityChecker(updAccount);
				try {
					return checker.getDocumentAuthorityChecker(input).isEditable();
				} catch (BinderException e) {
					log.error(null, e);
					return false;
				}
			}
		};
		return dataRecordPermissionChecker;
	}
	
	/**
	 * Rejects the whole batch at the first item id that is unknown or not displayable for the
	 * account. Ids of 0 or below are skipped, and null or empty input passes. The form is read on
	 * each call, not when the checker is made.
	 */
	private static AbstractSmartCabinetUpdater.FormItemPermissionChecker createViewableFormItemChecker(final SmartCabinet target) throws BinderException {
		AbstractSmartCabinetUpdater.FormItemPermissionChecker formItemPermissionChecker = new AbstractSmartCabinetUpdater.FormItemPermissionChecker() {
			public void apply(final Account updateAccount, int[] itemIds) {
				if (itemIds == null || itemIds.length == 0) {
					return ;
				}
				SmartForm f = target.getForm();
				Map<Integer, FormItem> m = f.getItemMap();
				for (int itemId : itemIds) {
					if (itemId > 0) {
						Integer ii = new Integer(itemId);
						FormItem fi = m.get(ii);
						if (fi == null) {
							throw new ActionErrorException("BulkLoadError.noSuchItem", "CAB", ii);
						}
						if (!fi.canDisplayIt(updateAccount, target)) {
							throw new ActionErrorException("BulkLoadError.formItemUpdatePermissionDenied", "CAB");
						}
					}
				}
			}
		};
		return formItemPermissionChecker;
	}
	
	/**
	 * フォルダがロックされているかを調べます。<br>
	 * 
	 * @param binderId
	 *            フォルダID
	 * @return ロック中の場合、trueを返します。
	 */
	public boolean isBinderLocked(long binderId) {
		// A lock row of type 3 counts as locked even when the caller holds it.
		return !(getBinderLock(binderId).isEmpty());
	}

	/**
	 * フォルダ定義がロックされているかを調べます。<br>
	 * 
	 * @param binderId
	 *            フォルダID
	 * @return ロック中の場合、trueを返します。
	 */
	public boolean isBinderDefLocked(long binderId) {
		return !(getBinderDefLock(binderId).isEmpty());
	}

	/**
	 * フォルダロック情報を取得します。
	 * @param binderId フォルダID
	 * @return フォルダロック情報
	 */
	public List<PickupBinder> getBinderLock(long binderId) {
		// Type 3 is the folder lock and type 4 the definition lock, as listed on
		// checkBinderLockByType.
		return pickup_dao.findByBinder(3, binderId);
	}

	/**
	 * フォルダ定義ロック情報を取得します。
	 * @param binderId フォルダID
	 * @return フォルダ定義ロック情報
	 */
	public List<PickupBinder> getBinderDefLock(long binderId) {
		return pickup_dao.findByBinder(4, binderId);
	}

	/**
	 * フォルダ定義のロックをチェックする
	 * @param request リクエスト
	 * @param binder ロックをチェックする対象のフォルダ
	 * @param viewer ロックをチェックする対象のアカウント
	 * @return フォルダ定義のロックチェック結果です。他のユーザがロックしている場合は false、そうでない場合は trueを返します。
	 */
	public boolean checkBinderDefLock(HttpServletRequest request, Binder binder, Account viewer) {
		// Folder locks are checked first, then definition locks. The first lock held by another
		// account is stored under defLocked for either kind and ends the check; locks held by the
		// viewer never block.
		List<PickupBinder> pickup = getBinderLock(binder.getId());
		for (PickupBinder lock : pickup) {
			if (lock.getAccountId() != viewer.getId()) {
				request.setAttribute("defLocked", lock);
				return false;
			}
		}
		pickup = getBinderDefLock(binder.getId());
		for (PickupBinder lock : pickup) {
			if (lock.getAccountId() != viewer.getId()) {
				request.setAttribute("defLocked", lock);
				return false;
			}
		}
		return true;
	}

	/**
	 * フォルダのロックをチェックします。<br>
	 * チェック対象のフォルダと、チェック対象のフォルダを閲覧しようとするアカウントが指定されるなら、<br>
	 * フォルダをロックしているアカウントがいるかどうかを調べることができます。
	 * @param request リクエスト
	 * @param binder ロックをチェックする対象のフォルダ
	 * @param viewer ロックをチェックする対象のアカウント
	 * @return ロックチェック結果です。他のユーザがロックしている場合は false、そうでない場合は trueを返します。
	 */
	public boolean checkBinderLock(HttpServletRequest request, Binder binder, Account viewer) {
		// Only folder locks (type 3) are checked. The first lock held by another account is stored
		// under locked.
		List<PickupBinder> pickup = getBinderLock(binder.getId());
		for (PickupBinder lock : pickup) {
			if (lock.getAccountId() != viewer.getId()) {
				request.setAttribute("locked", lock);
				return false;
			}
		}
		return true;
	}

	/**
	 * フォルダが他のアカウントにロックされていないかどうかを調べます。<br>
	 * @param binderId フォルダID
	 * @param type フォルダロックの種類、以下から一つを選択することができます。<br>
	 * ・4　フォルダ定義のロック<br>
	 * ・3　フォルダのロック
	 * @return 他のアカウントによるロックがない場合、trueを返します。
	 */
	public boolean checkBinderLockByType(long binderId, int type) {
		// Uses the request account, so that account's own locks never block.
		Account account = SessionValidator.getRequestAccount();
		List<PickupBinder> pickup = pickup_dao.findByBinder(type, binderId);
		for (PickupBinder lock : pickup) {
			if (lock.getAccountId() != account.getId()) {
				return false;
			}
		}
		return true;
	}

	public PickupBinder lockBinder(DatabaseSession db, long binderId) {
		return lockBinderByType(db, binderId, 3);
	}

	public PickupBinder lockBinderDef(DatabaseSession db, long binderId) {
		return lockBinderByType(db, binderId, 4);
	}

	/**
	 * If lock rows exist, only the first is consulted: it is returned when it belongs to the
	 * request account, and null when it belongs to another. With no rows, a new lock is inserted.
	 */
	private PickupBinder lockBinderByType(DatabaseSession db, long binderId, int type) {
		Account account = SessionValidator.getRequestAccount();
		List<PickupBinder> locks = pickup_dao.findByBinder(db, type, binderId);
		if (locks != null && !locks.isEmpty()) {
			if (locks.get(0).getAccountId() == account.getId()) {
				return locks.get(0);
			} else {
				return null;
			}
		}
		PickupBinder pickup = new PickupBinder(type, binderId, account.getId());
		pickup_dao.insert(db, account, pickup);
		// The lock is read back after the insert so that the returned object carries what the
		// database stored. It has count set to 1; null comes back if nothing is found.
		locks = pickup_dao.findByBinder(db, type, binderId);
		if (locks != null && !locks.isEmpty()) {
			PickupBinder lock = locks.get(0);
			lock.setCount(1);
			return lock;
		}else{
			return null;
		}
	}

	public PickupBinder unlockBinder(DatabaseSession db, long binderId) throws SQLException {
		return unlockBinderByType(db, binderId, 3);
	}

	public PickupBinder unlockBinderDef(DatabaseSession db, long binderId) throws SQLException {
		return unlockBinderByType(db, binderId, 4);
	}

	/**
	 * Deletes the first lock row of the type, then reads again and returns the next remaining
	 * lock, or null when none remains.
	 */
	private PickupBinder unlockBinderByType(DatabaseSession db, long binderId, int type) throws SQLException {
		Account account = SessionValidator.getRequestAccount();
		List<PickupBinder> locks = pickup_dao.findByBinder(db, type, binderId);
		if (locks != null && !locks.isEmpty()) {
			pickup_dao.delete(new DatabaseSessionQueryRunner(db), account, locks.get(0));
		}
		locks = pickup_dao.findByBinder(db, type, binderId);
		return locks == null || locks.isEmpty() ? null : locks.get(0);
	}

	/**
	 * フォルダをロックします。<br>
	 * ロックしたフォルダに対して並列に編集させない為に、実行する前にロック済かどうかのチェックを行ってください。
	 * 
	 * @param binderId フォルダID
	 * @param type フォルダロックの種類、以下から一つを選択することができます。<br>
	 * ・4　フォルダ定義のロック<br>
	 * ・3　フォルダのロック
	 * @return ロックの結果を返します。<br>
	 * ロックできた場合、またはすでに自分がロックしている場合はロック情報を返します。他のアカウントがロックしている場合やロック情報を取得できない場合は、nullを返します。
	 * @throws BinderException
	 */
	public PickupBinder lockBinderByType(long binderId, int type) throws BinderException {
		// Opens its own session and closes it in finally, even when locking throws.
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return lockBinderByType(db, binderId, type);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * ロック状態を解除します。
	 * 
	 * @param lock
	 *            ロック対象のフォルダロック情報
	 * @return 解除後に残っているロック情報を返します。ロックが残っていない場合、または lock が null の場合は null を返します。
	 * @throws BinderException
	 *             フォルダロックの解除が失敗した場合
	 */
	public PickupBinder unlockBinder(PickupBinder lock) throws BinderException {
		// Uses the folder id and type stored in lock. SQL errors become BinderException, and the
		// session opened here is always closed.
		if (lock == null) {
			return null;
		}
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return unlockBinderByType(db, lock.getBinderId(), lock.getType());
		} catch (SQLException e) {
			throw new BinderException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * フォルダを最近使用したフォルダとして記録する。
	 * 
	 * @param binderId
	 *            フォルダID
	 */
	public void markRecentlyUsed(long binderId, Account account) throws SQLException {
		// Updates first: when a type 1 row for this account and folder changed, nothing else
		// happens. Only when no row matched is a new row inserted.
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		if (PickupDAO.singleton.update(q, 1, binderId, 0, account, account) > 0) {
			return;
		}
		PickupDAO.singleton.insert(q, account, 1, account.getId(), binderId, 0);
	}

	/**
	 * 最近使用したフォルダを取得する。
	 * 
	 * @return 最近使用したフォルダのリスト。
	 */
	public List<PickupBinder> getRecentlyUsed(Account account) throws Exception {
		// Reads the type 1 rows that markRecentlyUsed writes and sorts them by date, with false as
		// the direction flag, before trimming.
		List<PickupBinder> result = PickupDAO.singleton.findByAccount(1, account);

		Configuration conf = Application.getHibikiApplication().getSystemDefault();
		PickupBinder.sortByDate(result, false);

		// A system setting under BINDER_PAGE_SIZE overrides the default of 20; without system
		// defaults, 20 is used.
		int pageSize;
		if (conf != null) {
			pageSize = conf.getInt(BinderService.BINDER_PAGE_SIZE, BinderService.DEFAULT_PAGE_SIZE);
		} else {
			pageSize = BinderService.DEFAULT_PAGE_SIZE;
		}
		// Trims the stored history to pageSize * 5 rows by repeatedly removing the last, oldest
		// entry. With pageSize 20 and 107 entries, seven rows are removed: those at positions
		// 101 to 107 after sorting. The newest entries are
		// kept.
		while (result.size() > pageSize * 5) {
			PickupBinder tooOld = result.remove(result.size() - 1);

			// delete "too old" binder from the list
			try {
				PickupDAO.singleton.delete(new DatabaseSessionQueryRunner(), account, tooOld);
			} catch (SQLException e) {
				log.warn("failed to delete not recently used binder " + tooOld.getBinderId(), e);
				// ignore.
			}
		}

		// Visibility is applied after trimming, so the page may hold fewer than pageSize rows when
		// many kept entries are hidden.
		result = PickupBinder.filterVisible(result);

		if (result.size() <= pageSize) {
			return result;
		} else {
			// subList returns a view backed by the filtered list.
			return result.subList(0, pageSize);
		}
	}

	/**
	 * 人気フォルダを取得する。
	 * 
	 * @return 人気フォルダのリスト。
	 */
	public List<PickupBinder> getPopularBinder(Account account) {
		// Returns the DAO's grouping of type 0 pickup rows by folder as it is.
		List<PickupBinder> result = PickupDAO.singleton.findGroupByBinder(0);
		return result;
	}

	/**
	 * アカウントリストのローカルグループマップを取得する。
	 * 
	 * @return ローカルグループマップ。
	 */
	public Map<String, BinderLocalGroup> getLocalGroupMap_AccountList(AccountList account) {
		BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
		Map<String, BinderLocalGroup> map = new HashMap<String, BinderLocalGroup>();
		// A null or empty account list gives an empty map. Otherwise the map holds one
		// account-list group with all members, keyed by its type. A factory error is logged and
		// also leaves the map empty.
		if (account != null && 0 < account.size()) {
			try {
				BinderLocalGroup group = factory.createNewGroup_AccountList();
				group.setMember(account);
				map.put(group.getType(), group);
			} catch (BinderException e) {
				log.error(null, e);
			}
		}
		return map;
	}

	/**
	 *
	 * @param mixed
	 * @return バインダローカルグループ（Key:種別＋ID(または権限項目ID)）
	 */
	public Map<String, BinderLocalGroup> getLocalGroupMap(String[] mixed) {
		BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
		try {
			// The entries are joined with commas into one serialized string for the factory.
			// Example: {"a", "b"} becomes "a,b". A parse error gives an empty map.
			return factory.parseSerializedString(StringUtils.join(mixed, ','));
		} catch (BinderException e) {
			log.error(null, e);
			return new HashMap<String, BinderLocalGroup>();
		}
	}

	/**
	 * ロールのローカルグループマップを取得する。
	 * 
	 * @param role
	 * @return ロールのローカルグループマップ。
	 */
	public Map<String, BinderLocalGroup> getLocalGroupMap_Role(String[] role) {
		BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
		Map<String, BinderLocalGroup> map = new HashMap<String, BinderLocalGroup>();
		// Each role becomes one group keyed by its type, so a later group reporting the same type
		// replaces an earlier one. Null groups and factory errors are skipped.
		for (int i = 0; role != null && i < role.length; i++) {
			final String key = role[i];
			try {
				BinderLocalGroup group = factory.createNewGroup_Role(key);
				if(group!=null){
					map.put(group.getType(), group);
				}
			} catch (BinderException e) {
				log.error(null, e);
			}
		}
		return map;
	}
	
	/**
	 * 項目のローカルグループマップを取得する
	 * @param formItem
	 * @return
	 */
	public Map<String, BinderLocalGroup> getLocalGroupMap_FormItem(String [] formItem){
		BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
		Map<String, BinderLocalGroup> map = new HashMap<String, BinderLocalGroup>();
		for(int i=0;formItem!=null && i<formItem.length;i++){
			final String id = formItem[i] ;
			try {
				// These groups are keyed by toString rather than type. An id the factory rejects
				// is logged and skipped.
				BinderLocalGroup group = factory.createNewGroup_FormItem(id) ;
				 map.put(group.toString(), group);		
			} catch (BinderException e) {
				log.error(e);
			}
		}
		return map ;
	}

	/**
	 * グループメニューからメンバーを取得する。
	 * 
	 * @param groups
	 * @return アカウントリスト。
	 */
	public AccountList getLocalGroupAccountList(Map<String, BinderLocalGroup> groups) {
		// Only the entry under the key AccountList is used. Its members are resolved against a
		// freshly created binder with no record or account. Returns null when that entry is absent
		// or resolution fails.
		BinderLocalGroup group = groups.get("AccountList");
		AccountList result = null;
		if (group != null) {
			try {
				Binder binder = BRD.getBinderFactory().createNewBinder(null);
				result = group.getMember(binder, null, null);
			} catch (BinderException e) {
				log.error(null, e);
			}
		}
		return result;
	}

	/**
	 * グループメンバーを取得する。
	 * 
	 * @param map
	 * @return アカウントリスト。
	 */
	public AccountList getAllLocalGroupAccountList(Map<String, BinderLocalGroup> map, Binder binder, DataRecord record,
			Account account) {
		// Returns the union of all groups' members for this folder, record and account. Null
		// groups are skipped, and a failing group is logged and left out, so the result can be
		// partial.
		AccountList result = new AccountList();
		for (Iterator<?> it = map.values().iterator(); it.hasNext();) {
			BinderLocalGroup group = (BinderLocalGroup) it.next();
			if (group == null) {
				continue;
			}
			try {
				AccountList list = group.getMember(binder, record, account);
				result.addAll(list);
			} catch (BinderException e) {
				log.error(null, e);
			}
		}
		return result;
	}

	/**
	 * デフォルトパーミッションを設定する。
	 * 
	 * @param b
	 */
	public void setDefaultPermitLocalGroup(Binder b) {
		// Overwrites all five permission maps of b with role groups built from the configured
		// default role lists.
		b.setPermitBulkOperation(getLocalGroupMap_Role(binderDefaultPermission.getPermitBulkOperation()));
		b.setPermitCreate(getLocalGroupMap_Role(binderDefaultPermission.getPermitCreate()));
		b.setPermitRead(getLocalGroupMap_Role(binderDefaultPermission.getPermitRead()));
		b.setPermitUpdate(getLocalGroupMap_Role(binderDefaultPermission.getPermitUpdate()));
		b.setPermitDelete(getLocalGroupMap_Role(binderDefaultPermission.getPermitDelete()));
	}

	/**
	 * 書庫に対するアクセス権を持っている通常文書グループの集合情報一覧を返す。
	 * @param binder フォルダ
	 * @param viewer セッションアカウント
	 * @return 集合情報一覧
	 * @throws BinderException, SmartCabinetException
	 */
	public List<TableView> getNormalGroupVisibleTableViews(Binder binder, Account viewer) throws BinderException, SmartCabinetException {
		// A null folder or cabinet gives an empty list. Accounts that may edit basic info see
		// every normal-group view; all others see only views visible to them.
		if (binder == null) {
			return new ArrayList<TableView>();
		}
		SmartCabinet cabinet =binder.getSmartCabinet();
		if (cabinet == null) {
			return new ArrayList<TableView>();
		}
		if (binder.getAuthorityChecker(viewer).isBasicInfoEditable()) {
			return cabinet.getManager().getTableViewFactory().getAllNormalGroupViews(cabinet);
		} else {
			return cabinet.getManager().getTableViewFactory().getNormalGroupVisibleViews(cabinet, viewer);
		}
	}
	
	/**
	 * 書庫に対するアクセス権を持っている全グループの集合情報一覧を返す。
	 * @param binder フォルダ
	 * @param viewer セッションアカウント
	 * @return 集合情報一覧
	 * @throws BinderException, SmartCabinetException
	 */
	public List<TableView> getVisibleTableViews(Binder binder, Account viewer) throws BinderException, SmartCabinetException {
		if (binder == null) {
			return new ArrayList<TableView>();
		}
		SmartCabinet cabinet =binder.getSmartCabinet();
		if (cabinet == null) {
			return new ArrayList<TableView>();
		}
		// Same split as the normal-group method above, over views of every group.
		if (binder.getAuthorityChecker(viewer).isBasicInfoEditable()) {
			return cabinet.getManager().getTableViewFactory().getAllViews(cabinet);
		} else {
			return cabinet.getManager().getTableViewFactory().getVisibleViews(cabinet, viewer);
		}
	}

	/**
	 * 書庫に対するアクセス権を持っている復帰保存文書グループの集合情報一覧を返す。
	 * @param binder フォルダ
	 * @param viewer セッションアカウント
	 * @return 集合情報一覧
	 * @throws BinderException, SmartCabinetException
	 */
	public List<TableView> getDeletedGroupVisibleTableViews(Binder binder, Account viewer) throws BinderException, SmartCabinetException {
		if (binder == null) {
			return new ArrayList<TableView>();
		}
		SmartCabinet cabinet =binder.getSmartCabinet();
		if (cabinet == null) {
			return new ArrayList<TableView>();
		}
		SmartForm form = cabinet.getForm();
		if (form == null) {
			return new ArrayList<TableView>();
		}
		// Also empty when the form has no meta block, since the recycle-bin setting is read from
		// that block.
		MetaBlock metaBlock = form.findMetaBlock();
		if (metaBlock == null) {
			return new ArrayList<TableView>();
		}
		if (!MetaBlockUtil.isEnableRecycleBin(metaBlock)) {
			//復帰保存文書が無効の場合は、復帰保存文書グループの集合情報一覧を返さない
			return new ArrayList<TableView>();
		}
		if (binder.getAuthorityChecker(viewer).isBasicInfoEditable()) {
			return cabinet.getManager().getTableViewFactory().getAllDeletedGroupViews(cabinet);
		} else {
			return cabinet.getManager().getTableViewFactory().getDeletedGroupVisibleViews(cabinet, viewer);
		}
	}

	/**
	 * 書庫に設定された項目のうち、一覧で表示可能な項目のリストを返す。
	 * @param binder フォルダ
	 * @return 項目一覧
	 */
	public List<FormItem> getVisibleFormItems(Binder binder) {
		
		
		if (binder == null) {
			return new ArrayList<FormItem>();
		}
		try {
			SmartForm form = binder.getSmartCabinet().getForm();
			if (form == null) {
				return new ArrayList<FormItem>();
			}
			List<FormItem> list = form.getItemList();
			List<FormItem> formItems = new ArrayList<FormItem>();
			// Item 9002 is kept only when it is itself the configured title item; with another
			// title item or none it is skipped. Example: titleItem 9002 keeps it, titleItem 15
			// drops it.
			FormItem titleItem =  getTitleItem(binder);
			for (FormItem item : list) {
				
				if( titleItem != null){
					if( titleItem.getId() != 9002 && item.getId() == 9002 ){
						continue ;
					}
				} else {
					if(  item.getId() == 9002 ){
						continue ;
					}
				}
				
				// Comment areas and record selectors are always excluded, whatever their listable
				// flag.
				if (item instanceof CommentAreaItem || item instanceof DataRecordSelectorItem) {
					continue;
				}
				if(item.isListable()){
					formItems.add(item);
				}
			}
			return formItems;
		} catch (BinderException e) {
			// A failure reading the cabinet gives an empty list.
			log.fatal("failed to get visible FormItems", e);
			return new ArrayList<FormItem>();
		}
	}

	/**
	 * Builds title AND (common column OR item column). Example: when exporting a folder that has
	 * no title item, a column keyed title is rejected even if it passes the other tests.
	 */
	public Predicate<TableViewColumn> getVisibleTableViewColumnsPredicate(Binder binder, final Account viewer, final boolean isExport, final boolean checkVisibility,
			final FormBlock.DisplayView displayView) {

		Predicate<TableViewColumn> titlePredicate;
		if( isExport ){
	
			FormItem titleItem = getTitleItem(binder) ;
			if( titleItem == null ){
				titlePredicate = new Predicate<TableViewColumn>() {
					@Override
					public boolean apply(TableViewColumn input) {
						return !"title".equals( input.getKey() ) ;
					}
				};			
			} else {
				titlePredicate = Predicates.alwaysTrue() ;
			}
		} else {
			titlePredicate = Predicates.alwaysTrue() ;		
		}

		Predicate<TableViewColumn> commonColumnPredicate;
		// With basic-info visibility every common-info column passes. Without it, only the listed
		// utility keys and any key containing documentLike_ pass.
		if (binder.getAuthorityChecker(viewer).isVisibleBasic()) {
			// 基本情報の項目を全て表示
			commonColumnPredicate = new Predicate<TableViewColumn>() {
				@Override
				public boolean apply(TableViewColumn input) {
					return input.getType() == TableViewColumn.COMMON_INFO ;
				}
			};
		} else {
			commonColumnPredicate = new Predicate<TableViewColumn>() {
				@Override
				public boolean apply(TableViewColumn input) {
					if (input.getType() != TableViewColumn.COMMON_INFO) {
						return false;
					}
					String key = input.getKey();
					return "operation".equals(key) || "recordId".equals(key)
							|| "fullTextSearch".equals(key) || "edit".equals(key)
							|| "lock".equals(key) || "mainRecord".equals(key)
							|| key.contains("documentLike_") || "startProcess".equals(key);
				}
			};
		}

		final Predicate<FormItem> itemVisiblePredicate;
		Predicate<TableViewColumn> itemPredicate;
		try {
			final SmartCabinet cabinet = binder.getSmartCabinet();
			final SmartForm form = cabinet != null ? cabinet.getForm() : null;
			// Export checks the item's block for CSV display and CSV export rights; screens
			// delegate to getVisibleFormItemPredicate with the given view. checkVisibility false
			// skips the rights tests on both paths, but the meta-block rules still apply.
			if (isExport) {
				// CSV出力では CSV 出力可能な項目だけを対象とする
				itemPredicate = new Predicate<TableViewColumn>() {
					@Override
					public boolean apply(TableViewColumn input) {
						AbstractFormItem item = (AbstractFormItem) input.getFormItem();
						if (item == null) {
							return false;
						}
						boolean visible;
						if (checkVisibility) {
							FormBlock block = item.getBlock();
							visible = block.isDisplayableFor(FormBlock.DisplayView.CSV)
									&& block.canCsvExportIt(viewer, cabinet);
						} else {
							visible = true;
						}
						return visible && isVisibleMetaBlockItem(form, item);
					}
				};
			} else {
				itemVisiblePredicate = getVisibleFormItemPredicate(binder, viewer, checkVisibility, displayView);
				itemPredicate = new Predicate<TableViewColumn>() {
					@Override
					public boolean apply(TableViewColumn input) {
						return itemVisiblePredicate.apply(input.getFormItem());
					}
				};
			}
		} catch (BinderException e) {
			log.error("failed to get the Smart Cabinet for the visibility filter", e);
			// If the cabinet cannot be read, no item column passes, but common columns still can.
			itemPredicate = Predicates.alwaysFalse();
		}
		return Predicates.and(titlePredicate, Predicates.or(commonColumnPredicate, itemPredicate));
	}

	/**
	 * コメントブロックの取得
	 * @param form
	 * @return
	 */
	public CommentAreaItem findCommentItem(SmartForm form) {
		// Returns the first meta-block item whose type descriptor is CommentArea, or null. Errors
		// are logged and also give null.
		try {
			MetaBlock metaBlock = getMetaBlock(form) ;
			if( metaBlock == null ) {
				return null ;
			}
			List<FormItem> items = metaBlock.getFormItems();
			for (int i = 0; i < items.size(); i++) {
				FormItem item = items.get(i);
				if (item.getTypeDescriptor().equals("CommentArea")) {
					return (CommentAreaItem) item;
				}
			}
			return null;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * コメント許可設定を返す
	 * @param form
	 * @return
	 */
	public boolean canAcceptComment(SmartForm form ){
		// Comments are accepted only when the useCommentBlock property equals true, ignoring case.
		// A missing block, a missing value or an error means false.
		try {
			MetaBlock metaBlock = getMetaBlock(form) ;
			if( metaBlock == null ) {
				return false ;
			}
			String s = metaBlock.getProperty("useCommentBlock");
			if (s == null || !Boolean.TRUE.toString().equalsIgnoreCase(s)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 	印刷機能が許可されているかを返す。
	 * @param form
	 * @return
	 */
	public boolean allowPrintDocument(SmartForm form ){
		// Same rule as canAcceptComment, applied to the allowPrintDocument property.
		try {
			MetaBlock metaBlock = getMetaBlock(form) ;
			if( metaBlock == null ) {
				return false ;
			}
			String s = metaBlock.getProperty("allowPrintDocument");
			if (s == null || !Boolean.TRUE.toString().equalsIgnoreCase(s)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	
	
	/**
	 * 文書単位のロックが可能かを返す。
	 * @param form
	 * @return
	 */
	public boolean enableDocLock(SmartForm form ){
		// Same rule as canAcceptComment, applied to the allowLock property.
		try {
			MetaBlock metaBlock = getMetaBlock(form);
			if( metaBlock == null ) {
				return false ;
			}
			String s = metaBlock.getProperty("allowLock") ;
			if (s == null || !Boolean.TRUE.toString().equalsIgnoreCase(s)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * タイトル項目を取得する
	 * @param binder
	 * @return
	 */
	public FormItem getTitleItem(Binder binder) {
		// A null folder or cabinet, or any lookup error, gives null.
		if (binder == null) {
			return null ;
		}
		try {
			SmartCabinet cabinet = binder.getSmartCabinet();
			if (cabinet == null) {
				return null;
			}
			return getTitleItem(cabinet.getForm()) ;
		} catch (Exception e) {
			log.error("error looking up title item", e);
			return null;
		}
	}

	/**
	 * Reads the titleItem property as an integer item id. Missing, zero, negative or unparsable
	 * values give null; otherwise the result of findItem, which may itself be null. Example:
	 * "9002" looks up item 9002.
	 */
	public FormItem getTitleItem(SmartForm form) {
		MetaBlock metaBlock = getMetaBlock(form) ;
		if( metaBlock == null ) {
			return null ;
		}
		String strTitleItemId = metaBlock.getProperty("titleItem") ;
		int titleItemId = 0 ;
		if( strTitleItemId != null ){
			try {
				titleItemId = Integer.parseInt(strTitleItemId) ;
			} catch ( NumberFormatException nfe ) {
				log.error( "Invalid titleItem format: "+strTitleItemId) ;
			}
		}
		if( titleItemId > 0 ){
			return form.findItem(titleItemId) ;
		} else {
			return null ;
		}
	}

	/**
	 * Returns the existing meta block, or builds one with the next block id, adds a comment area
	 * and a title item, and only then appends it to the form. A failure while building returns
	 * null, and the form is not saved here.
	 */
	public MetaBlock requireMetablock(SmartForm form) {
		if (form == null) {
			log.info("SmartForm is null.");
			return null;
		}
		MetaBlock block = form.findMetaBlock();
		try {
			if (block == null) {
				block = new MetaBlock(form);
				block.setId(form.getNextBlockId());
				addCommentArea(form, block);
				addTitleItem(form, block);
				form.getBlockList().addBlock(block);
			}
		} catch (Exception ex) {
			return null;
		}
		return block;
	}


	/**
	 * 階層情報ブロックを返します。
	 * <i>（ブロックが存在しない場合は、自動的に作成されます）</i>
	 * @param form SmartForm
	 * @return 階層情報ブロック
	 */
	public HierarchyInfoBlockFactory.HierarchyInfoBlock requireHierarchyInfoBlock(SmartForm form) {
		// The hierarchy block is looked up under id 8000 and created with that id when missing. A
		// failure while creating it returns null, and the form is not saved here.
		HierarchyInfoBlockFactory.HierarchyInfoBlock block = (HierarchyInfoBlockFactory.HierarchyInfoBlock) form.findBlock(String.valueOf(8000));
		try {
			if (block == null) {
				HierarchyInfoBlockFactory factory = new HierarchyInfoBlockFactory();
				block = factory.createHierarchyInfoBlockInstance(form);
				block.setId(8000);
				form.getBlockList().addBlock(block);
			}
		} catch (Exception ex) {
			return null;
		}
		return block;
	}

	/**
	 * Returns the existing item 9002 if the block has one. Otherwise it creates a
	 * DynaChangeableLabel item, gives it id 9002 and data type 2, and adds it; null if the factory
	 * creates nothing.
	 */
	private FormItem addTitleItem(SmartForm form, MetaBlock block) throws Exception {
		SmartFormFactory smartFormFactory = form.getFactory();

		// 既存のタイトル項目を探す
		List<FormItem> items = block.getFormItems();
		for (FormItem item : items) {
			if (item.getId() == 9002) {
				return item;
			}
		}
		// なければ作る
		DynaChangeableLabelItem item = (DynaChangeableLabelItem) smartFormFactory.createFormItem(form, block,
				"DynaChangeableLabel");
		if (item != null) {
			item.setId(9002);
			item.setDataType(2);
			block.addItem(item);
		}
		return item;
	}

	/**
	 * Same pattern for a CommentArea item under id 9001, without setting a data type.
	 */
	private FormItem addCommentArea(SmartForm form, MetaBlock block) throws Exception {
		SmartFormFactory smartFormFactory = form.getFactory();

		// 既存のコメント項目を探す
		List<FormItem> items = block.getFormItems();
		for (FormItem item : items) {
			if (item.getId() == 9001) {
				return item;
			}
		}
		// なければ作る
		FormItem item = smartFormFactory.createFormItem(form, block, "CommentArea");
		if (item != null) {
			item.setId(9001);
			block.addItem(item);
		}
		return item;
	}

	/**
	 * Any failure reaching the folder's form is logged and gives null.
	 */
	public MetaBlock getMetaBlock(Binder binder) {
		try {
			return getMetaBlock(binder.getSmartCabinet().getForm());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null ;
		}
	}

	public MetaBlock getMetaBlock(SmartForm form) {
		if (form == null) {
			return null;
		}

		try {
			// Errors from findMetaBlock are logged and treated as no meta block.
			FormBlock m = form.findMetaBlock();
			if (m != null) {
				MetaBlock mb = (MetaBlock) m;
				return mb;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// ignore
		}
		if (log.isTraceEnabled()) {
			log.trace("MetaBlock is not found on '" + form.getXmlFilename() + "'");
		}
		return null;

	}

	/**
	 * MetaBlock で設定された一覧、csv 出力可能性をチェックを行う。
	 * 
	 * @param form
	 * @param item
	 * @return
	 */
	public boolean isVisibleMetaBlockItem(SmartForm form, FormItem item) {
		// Null items pass. Item 9001, the comment area id used by addCommentArea, passes only when
		// comments are accepted. Item 9002, the title item id used by addTitleItem, never passes,
		// and every other id passes.
		if (item == null) {
			return true;
		}
		if (item.getId() == 9001) {
			if (canAcceptComment(form)) {
				return true;
			} else {
				return false;
			}
		} else if (item.getId() == 9002) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Unlike getTitleItem, a missing or unparsable titleItem property falls back to item 9002, and
	 * the item is taken from the item map.
	 */
	@Deprecated
	public FormItem getDocumentTitleItem(SmartForm form) {
		MetaBlock metaBlock = getMetaBlock(form);
		if (metaBlock == null) {
			return null;
		}
		int titleItemId = 9002;
		String strTitleItemId = metaBlock.getProperty("titleItem");
		if (strTitleItemId != null) {
			try {
				titleItemId = Integer.parseInt(strTitleItemId);
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		return (FormItem) form.getItemMap().get(new Integer(titleItemId));
	}

	/**
	 * 文書のタイトル項目の値を取得する。
	 *
	 * @param binder
	 * @param record
	 * @return
	 */
	public String getDocumentTitle(Binder binder, DataRecord record) {
		try {
			SmartForm form = binder.getSmartCabinet().getForm();
			return getDocumentTitle(form, record);
		} catch (BinderException e) {
			log.error("failed to get document title " + binder.getId()+"/"+record.getRecordId(), e);
			return null;
		}
	}

	/**
	 * Only a DataRecordImpl whose title item data is a non-empty TextData yields a value; every
	 * other case gives null.
	 */
	public String getDocumentTitle(SmartForm form, DataRecord _record) {
		if (form == null) {
			return null;
		}
		if ( _record == null ) {
			return null ;
		}
		FormItem titleItem = getTitleItem(form);
		if (titleItem == null) {
			return null;
		}
		
		if (!(_record instanceof DataRecordImpl)) {
			log.error("DataRecordImpl is expected.");
			return null;
		}
		DataRecordImpl record = (DataRecordImpl) _record;

		FormItemData data = record.getData(titleItem);
		if (data != null && data instanceof TextData) {
			String value = ((TextData) data).getValue();
			if (value != null && value.length() > 0) {
				return value;
			}
		}
		return null;
	}

	/**
	 *
	 * @param binderId
	 * @param recordId
	 * @return
	 */
	public String getDocumentTitle(long binderId, long recordId) {
		// Builds a DataRecordImpl from the cabinet's database and the record id, then reads its
		// title. Every failure is logged and gives null.
		try {
			Binder b = BRD.getBinderFactory().loadBinder(binderId);
			if (b == null) {
				return null;
			}
			SmartCabinet cab = b.getSmartCabinet();
			if (cab == null) {
				return null;
			}
			DataRecord record = new DataRecordImpl((SmartDatabaseImpl) cab.getDatabase(), recordId);
			return getDocumentTitle(cab.getForm(), record);

		} catch (Exception e) {
			log.error("failed to get document title "+binderId+"/"+recordId, e);
			return null;
		}
	}

	public String getDocumentTitle(DataRecord record) {
		// A db id of 0 gives null without any lookup. Otherwise the folder is found from the db id
		// and the title read through the singleton.
		if ( record.getDbId() == 0 ) {
			return null ;
		}
		try {
			long binderId = BRD.getBinderDAO().getBinderIdFromDbId( record.getDbId() ) ;
			Binder b = BRD.getBinderFactory().loadBinder(binderId);
			if (b == null) {
				return null;
			}
			return singleton.getDocumentTitle(b, record) ;
		} catch (Exception e) {
			log.error("failed to get document title {dbId:"+record.getDbId()+", recordId:"+record.getRecordId()+"}, ignored.", e);
			return null;
		}
	}

	/**
	 * Without a meta block the position is BOTTOM; otherwise the buttonPosition property is mapped
	 * through instanceOf.
	 */
	public Binder.ButtonPosition getButtonPosition(SmartForm form) {
		MetaBlock metaBlock = getMetaBlock(form) ;
		if (metaBlock == null) {
			return Binder.ButtonPosition.BOTTOM;
		}
		String strPosition = metaBlock.getProperty("buttonPosition");
		return Binder.ButtonPosition.instanceOf(strPosition);
	}
	
	/**
	 * Same as getButtonPosition, for the editButtonPosition property.
	 */
	public Binder.ButtonPosition getEditButtonPosition(SmartForm form) {
		MetaBlock metaBlock = getMetaBlock(form) ;
		if (metaBlock == null) {
			return Binder.ButtonPosition.BOTTOM;
		}
		String strPosition = metaBlock.getProperty("editButtonPosition");
		return Binder.ButtonPosition.instanceOf(strPosition);
	}

	/**
	 * フォルダ一覧画面に表示するページナビゲーションを表示するかを返します。
	 * @return 表示する場合はtrue、表示しない場合はfalse。
	 */
	public boolean isShowTopPageNavi(){
		// フォルダ一覧にページナビを表示するか
		boolean showTopPageNavi = false;
		// Missing system defaults or an error reading the setting leave the answer false.
		Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
		if(systemDefault != null){
			try {
				showTopPageNavi = systemDefault.getBoolean(CONF_SHOW_TOP_PAGE_NAVI, Boolean.FALSE);
			} catch (Exception e) {
				log.warn("error on get brd.binder-list.enable-top-page-navi , use \"false\", ignore",e);
			}
		}
		return showTopPageNavi;
	}

	/**
	 * Tries in order: the class named in the folder property keyed by clazz's name, if it loads,
	 * is assignable and instantiates; then a default set through replaceDefaultInstance; then the
	 * shared SmartCabinetManager for that class; finally a new clazz instance. Each failed step is
	 * logged and falls through to the next.
	 */
	public <T> T getInstance(Binder binder, Class<T> clazz) {
		if (binder != null) {
			// A blank property value counts as unset.
			String c = StringUtils.stripToNull(binder.getProperty(clazz.getName()));
			if (c != null) {
				try {
					Class<? extends T> cl = (Class<? extends T> ) Class.forName(c);
					if (!clazz.isAssignableFrom(cl)) {
						log.warn(String.format("illegal class '%s' for binder %d '%s'", c, binder.getId(), binder
								.getName()));
						// fall back to the default instance
					} else {
						try {
							return cl.newInstance();
						} catch (Exception e) {
							log.warn(String.format("failed to instantiate class '%s' for binder %d '%s'", c, binder
									.getId(), binder.getName()), e);
							// fall back to the default instance
						}
					}
				} catch (ClassNotFoundException e) {
					log.warn(String.format("failed to load class '%s' for binder %d '%s'", clazz.getName(), binder
							.getId(), binder.getName()), e);
					// fall back to the default instance
				}
			}
		}
		T defaultInstance = (T) defaultInstances.get(clazz);
		if (defaultInstance != null) {
			return defaultInstance;
		}
		if (clazz == SmartCabinetManager.class) {
			return (T) CAB.getInstance().getSmartCabinetManager();
		}
		try {
			return clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(String.format("failed to instantiate default class '%s' for binder %d '%s'",
					clazz.getName(), binder.getId(), binder.getName()), e);
		}
	}

	/**
	 * Holds one registered default per class; getInstance reads it and replaceDefaultInstance
	 * writes it.
	 */
	private final Map<Class<?>, Object> defaultInstances = new HashMap<Class<?>, Object>();

	/**
	 * A class may be registered only once; a second call for the same class throws
	 * IllegalStateException naming the earlier value.
	 */
	public synchronized <T> void replaceDefaultInstance(Class<T> clazz, T singleton) {
		if (defaultInstances.containsKey(clazz)) {
			throw new IllegalStateException("cannot replace the defaultInstance for " + clazz.getName() + " again, it has been set to "
					+ defaultInstances.get(clazz).toString());
		}
		defaultInstances.put(clazz, singleton);
	}

	/**
	 * Returns record criteria with an empty AND item criteria already attached, so callers can add
	 * item conditions to it directly.
	 */
	public DataRecordFinderCriteria createDataRecordFinderCriteriaWithFormItemFinderCriteria(SmartCabinet cabinet) {
		DataRecordFinderCriteria criteria=cabinet.getDatabase().newCriteria();
		
		FormItemFinderCriteria topItemCriteria=cabinet.getManager().getFormItemFinder().createCriteria("AND");
		criteria.setFormItemFinderCriteria(topItemCriteria);
		
		return criteria;
	}
	

	/**
	 * Purges only this folder; purgeCabinet also purges every descendant carrying the deleted
	 * flag.
	 */
	public void purgeBinder(DatabaseSession db, long binderId) throws BinderException {
		purgeBinder( db, binderId, false ) ;
	}

	public void purgeCabinet(DatabaseSession db,long binderId) throws BinderException {
		purgeBinder( db, binderId, true ) ;
	}

	private void purgeBinder(DatabaseSession db, long binderId,boolean recursive) throws BinderException {
		Account account = SessionValidator.getRequestAccount();
		Integer deletedFlag = 1 ;
		// Only folders found with deleted flag 1 can be purged; any other id raises a
		// BinderException.
		Binder binder = dao.findById(db, binderId,deletedFlag);
		if ( binder == null ) {
			log.error("tried to purge a binder["+binderId+"] which is not logically deleted, ignore.") ;
			throw new BinderException() ;
		}

		// Delete rights are checked on the given folder only; its descendants are purged without
		// checks of their own.
		BinderAuthorityChecker checker = binder.getAuthorityChecker(account);
		if (!checker.isDeletable()) {
			log.error(String.format("Access denied for binder([%d,%s]) on purge, abort", binder.getId(), binder.getName()) ) ;
			throw new BinderException() ;
		}

		// The folder id goes last, after its descendants. Example: folder 1 with children 2 and 3,
		// and 4 under 2, gives [4, 2, 3, 1].
		BinderList list = getAllChildIds( db, binderId, recursive, deletedFlag ) ;
		list.addId( binderId ) ;
		for ( Object id : list.getIdList() ) {
			try {
				BinderImpl b = (BinderImpl) dao.findById(db, (Long) id, deletedFlag) ;
				BRD.getBinderFactory().purgeBinder(db, b, account);
			}catch (Exception e) {
				log.error(null, e);
				throw new DAOException(e);
			}
		}
	}

	/**
	 * A non-recursive call returns an empty list. A recursive call lists each child's descendants
	 * before the direct children and includes only children found with delFlag.
	 */
	private BinderList getAllChildIds( DatabaseSession db, long parentId, boolean recursive, Integer delFlag ) {
		BinderList results = new BinderList() ;
		if ( recursive ) {
			BinderList list = dao.findByParent( db, parentId, delFlag ) ;
			for ( Object id : list.getIdList() ) {
				results.addAll( getAllChildIds( db, (Long)id, recursive, delFlag ));
			}
			results.addAll( list ) ;
		}
		return results ;
	}
	
	/**
	 * フォルダキーの重複チェックを行う。
	 * @param binder フォルダ
	 * @param key フォルダキー
	 * @return エラーがない場合、フォルダキーを返す。
	 * @throws IllegalArgumentException|ActionErrorException　フォルダキーが重複した場合、例外を発生。
	 */
	public String checkBinderKey(Binder binder, String key){
			// The key is normalized by CABHelper.checkKey, and a null result is returned as is. A
			// key held by this same folder is accepted; a key held by another folder throws
			// IllegalArgumentException wrapping the duplicate-key error.
			key = CABHelper.checkKey(key);
			if(key == null){
				return key;
			}
			final Long binderId = dao.findBinderIdByKey(key);
			if(binderId != null){
				if(binderId  == binder.getId()){
					return key;
				}
				throw new IllegalArgumentException("The binder key must be unique, but there is already a binder key called '" + key + "' used in another binder.",
					new ActionErrorException("Binder.error.key.duplicate","BRD"));
			}
			return key;
	}

	/**
	 *  親文書を保存する。
	 * @param db
	 * @param parentBinderId
	 * @param parentRecordId
	 * @param childBinderId
	 * @param childRecordId
	 * @throws Exception
	 */
	public boolean saveParentDoc( DatabaseSession db, long parentBinderId ,long parentRecordId ,long childBinderId, long childRecordId ) throws Exception {
		// Links parent and child documents through the parent-child link manager inside the
		// caller's session. Always returns true; failures surface as exceptions.
		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		GraphLinkManager<APIDocument> linkManager = getServerHierarchyManager(api, db);
		linkManager.createLink(new LinkDocument(parentBinderId, parentRecordId), new LinkDocument(childBinderId, childRecordId));
		
		return true;
	}
	
	/**
	 * A new link manager is built on each call from the given session.
	 */
	private GraphLinkManager<APIDocument> getServerHierarchyManager(SmartdbAPI api, DatabaseSession dbSession) {
		ParentChildDocLinkAdaptor la = new ParentChildDocLinkAdaptor();
		LinkManagerFactoryImpl factory = new LinkManagerFactoryImpl(dbSession);
		GraphLinkManager<APIDocument> linkManager = factory.getLinkManager(la);
        return linkManager;
	}

	/*
	 * ROOTを取得する。
	 */
	public APIDocument getRootOfTree(long binderId, long recordId) throws Exception {
		// Loads the document, then resolves its root in a session that the overload opens and
		// closes.
		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		return getRootOfTree(api.loadDocument(binderId, recordId));
	}
	
	public APIDocument getRootOfTree(APIDocument doc) throws Exception {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
			ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(api, db);
			return hm.getRoot(doc);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/*
	 * 指定したChildが、Parentの子孫か
	 */
	public boolean isDescendantOf(APIDocument child, APIDocument parent) throws Exception {
		// Opens its own session and closes it in finally; true is passed through to the hierarchy
		// manager as its third argument.
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
			ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(api, db);
			return hm.isDescendantOf(child, parent, true);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/*
	 * 子文書を取得する。
	 */
	public List<APIDocument> getChildren(APIDocument doc) throws Exception{
		// Opens and closes its own session; the overload below runs inside a session the caller
		// provides.
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return getChildren(doc, db);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/*
	 * Parentを取得する。
	 */
	public APIDocument getParent(APIDocument doc) throws Exception {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			return getParent(doc, db);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Runs in the caller's session and leaves it open.
	 */
	public List<APIDocument> getChildren(APIDocument doc, DatabaseSession db) throws Exception{
			SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
			ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(api, db);
			return hm.getChildren(doc);
	}
	
	/*
	 * Parentを取得する。
	 */
	public APIDocument getParent(APIDocument doc, DatabaseSession db) throws Exception {
			SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
			ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(api, db);
			return hm.getParent(doc);
	}
	
	/**
	 * 「階層設定」可能かを返す。
	 *
	 * @param role
	 * @param permitAccountList
	 * @param account
	 * @param binder
	 * @param record
	 * @return
	 */
	public boolean hasEditableHierarchyRelation(String[] role, AccountList permitAccountList,
			Account account, Binder binder, DataRecord record) {
		
		// DocUpdAccount is always dropped, and DocRegAccount is dropped when there is no record.
		// The remaining role groups and the account-list group are merged, the account-list entry
		// winning on a key clash. The result is whether account is among their members, directly
		// or indirectly.
		List<String> roles = new ArrayList<>();
		for(String element : role){
			if (record == null && element.equals("DocRegAccount")) {
				continue;
			}
			if(element.equals("DocUpdAccount")){
				continue;
			}
			roles.add(element);
		}
		
		
		
		Map<String, BinderLocalGroup> roleLocalGroup = getLocalGroupMap_Role(
				roles.isEmpty() ? new String[0] : roles.toArray(new String[roles.size()]));
		Map<String, BinderLocalGroup> accountListLocalGroup = getLocalGroupMap_AccountList(permitAccountList);
		Map<String, BinderLocalGroup> localGroup = new HashMap<String, BinderLocalGroup>();
		localGroup.putAll(roleLocalGroup);
		localGroup.putAll(accountListLocalGroup);
		AccountList accountList = getAllLocalGroupAccountList(localGroup,
				binder, record, account);
		return accountList.indirectlyContainsAccount(account);

	}
	
	/**
	 * 階層機能の限定オプション、指定のSmartFormで「階層設定」が有効かを返す。
	 * @param smartForm
	 * @return
	 * @throws Exception
	 */
	public boolean isHierarchyFeatureEnable(final SmartForm smartForm) throws Exception {
		// True only when the form has the hierarchy block under id 8000 and that block's settings
		// are enabled; isHierarchyFeatureOn always returns true.
		boolean result = false;
		//ライセンス・オプション・ON OFFスイッチが有効
		if (isHierarchyFeatureOn() && smartForm != null) {
			HierarchyInfoBlockFactory.HierarchyInfoBlock block = (HierarchyInfoBlockFactory.HierarchyInfoBlock) smartForm
					.findBlock(String.valueOf(8000));
			if (block != null) {
				// 集合情報の階層設定が有効
				result = block.getHierarchyInfo().isEnable();
			}
		}
		return result;
	}
	
	/**
	 * 階層設定の「表示項目」のItemKeyを返す。
	 *
	 * @param smartForm SmartForm
	 * @return 表示項目のItemKey
	 */
	public String loadHierarchyInfoNodeNameItemKey(final SmartForm smartForm) {
		// Null when there is no form or no hierarchy block.
		String itemKey = null;
		if (smartForm != null) {
			HierarchyInfoBlockFactory.HierarchyInfoBlock block = (HierarchyInfoBlockFactory.HierarchyInfoBlock) smartForm
					.findBlock(String.valueOf(8000));
			if (block != null) {
				itemKey = block.getHierarchyInfo().getNodeNameItem();
			}
		}
		return itemKey;
	}
	
	/**
	 * 共通項目のItemKeyのListを取得
	 *
	 * @param smartForm SmartForm
	 * @return ItemKeyのList
	 */
	public List<String> loadBinderCommonItemKeyList(final SmartForm smartForm) {
		// Splits the meta block's common key setting on commas and keeps, in listed order, only
		// the keys the form still has. Example: "a,b,c" with b removed gives [a, c].
		List<String> itemKeys = new ArrayList<>();
		if (smartForm != null) {
			MetaBlock metaBlock = smartForm.findMetaBlock();
			if(metaBlock != null){
				String c = MetaBlockUtil.getCommonKeyItem(metaBlock);
				if(StringUtils.isNotBlank(c)){
					List<String> itemKeyList = Arrays.asList(StringUtils.split(c, ","));
					for(String key : itemKeyList){
						if(smartForm.findItem(key) != null){
							itemKeys.add(key);
						}
					}
					
				}
				
			}
		}
		return itemKeys;
	}
	
	/**
	 * 該当集合情報の「階層設定」の設定を取得する。
	 *
	 * @param smartForm SmartForm
	 * @return 該当集合情報の「階層設定」の設定
	 */
	public HierarchyInfo loadHierarchyInfo(final SmartForm smartForm) {
		// Null when there is no form or no hierarchy block.
		if (smartForm != null) {
			HierarchyInfoBlockFactory.HierarchyInfoBlock block = (HierarchyInfoBlockFactory.HierarchyInfoBlock) smartForm
					.findBlock(String.valueOf(8000));
			if (block != null) {
				return block.getHierarchyInfo();
			}
		}
		return null;
	}

	/**
	 * Lists folders of type 1 through the DAO finder, using the criteria's default deleted-flag
	 * setting.
	 */
	public List<Binder> getBinderList() throws SQLException {
		final BinderFinderCriteriaImpl criteria = new BinderFinderCriteriaImpl();
		criteria.addType(1);
		return BRD.getBinderDAO().find(criteria).getObjectList();
	}
	
	public List<Binder> getBinderListIncludeDeleted() throws SQLException {
		final BinderFinderCriteriaImpl criteria = new BinderFinderCriteriaImpl();
		criteria.addType(1);
		// Sets the deleted-flag criterion to null instead of keeping its default.
		criteria.setDelFlag(null);
		return BRD.getBinderDAO().find(criteria).getObjectList();
	}
	
	private int getDocHierarchyDepth(DatabaseSession db, Binder binder, long recordId) throws Exception {
		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(api, db);
		return hm.getDocHierarchyDepthFromRoot(db, binder.getId(), recordId);
	}
	
	/**
	 * 集合情報の階層設定の階層数を返す。
	 * @param db
	 * @param binder
	 * @return 階層数（階層数制限が無効、または未設定の場合は0）
	 * @throws Exception
	 */
	public int getBinderHierarchyDepth(DatabaseSession db, Binder binder)
			throws Exception {
		// Gives 0 when depth restriction is switched off or no depth is set. Otherwise the
		// configured depth text is parsed as an integer, which throws for non-numeric text.
		if (!isHierarchyDepthRestrictOn()) {
			return 0;
		}
		HierarchyInfo hInfo = loadHierarchyInfo(binder.getSmartCabinet().getForm());
		if (null != hInfo && !StringUtils.isEmpty(hInfo.getHierarchyDepth())) {
			return Integer.valueOf(hInfo.getHierarchyDepth());
		}
		return 0;
	}

	/**
	 * 指定した文書が子文書を作成可能かどうかをチェックする。
	 * 
	 * @param binder
	 * @param recordId
	 * @param account
	 * @return
	 * @throws Exception
	 */
	public boolean docChildCreateable(Session session, Binder binder, long recordId, Account account) throws Exception{
		// Loads the record for account and delegates to the overload below.
		final HierarchyInfo hInfo = loadHierarchyInfo(binder.getSmartCabinet().getForm());
		final DataRecord dataRecord = binder.getSmartCabinet().getDatabase().get(recordId, account, null);
		return docChildCreateable(session, binder, hInfo, dataRecord, account);
	}
	
	
	/**
	 * False unless the hierarchy setting is enabled and the record exists. After that two gates
	 * apply in order: the child-creation filters, then the depth limit.
	 */
	public boolean docChildCreateable(Session session, Binder binder, HierarchyInfo hInfo, final DataRecord dataRecord, Account account) throws Exception {
		//ライセンス・オプション・ON OFFスイッチが有効
		//集合情報の階層設定が有効
		if (isHierarchyFeatureOn() && hInfo != null
					&& hInfo.isEnable() && dataRecord != null) {
		
				boolean canCreateChild = true;
				//1)階層作成設定
				DatabaseSession db = null;
				try {
					// The filter gate applies only when it is enabled with at least one filter.
					// Conditions are joined with AND when all filters must match and OR otherwise.
					// Missing or deleted filters are skipped, and when no condition remains the
					// record passes.
					if (hInfo.isEnableCreateChildFilter() && hInfo.getSelectedFilters().length > 0) {
						//該当集合情報
						SmartCabinet cabinet = binder.getSmartCabinet();
						//取得するフォルダにFormItem検索コンディションを作る
						FormItemFinder formItemFinder=cabinet.getManager().getFormItemFinder();
						FormItemFinderCriteria formItemFinderCriteria =formItemFinder.createCriteria(
								hInfo.isAllFiltersOk() ? "AND"
										: "OR");
						//設定の絞込む項目
						int[] ids = hInfo.getSelectedFilters();
						DataFilterFactory dataFilterFactory = cabinet.getManager().getDataFilterFactory();
						FormItemFilterCondition formItemFilterCondition = null;
						
						db = Application.getHibikiApplication().getDatabaseSession();
						for (int filterId : ids) {
							DataFilter filter = dataFilterFactory.load(cabinet, filterId);
								//削除された絞込みをスキップしてください。
							if (filter == null || filter.isDeleted()) {
								continue;
							}
		
							// フィルターの種類に基づいて、Condition を生成、マージ
							formItemFilterCondition = filter.getFormItemFilterCondition(formItemFinder, session, cabinet);
							formItemFinderCriteria.addCondition(formItemFilterCondition);
						}

						if (formItemFinderCriteria.hasConditions()) {
							canCreateChild = formItemFinderCriteria.matches(db, dataRecord, account);
						}
	
					}
					
					if (!canCreateChild) {
						return false;
					}
					//2)階層数制限
					if (!isHierarchyDepthRestrictOn()) {
						// Without depth restriction, the filter result alone decides.
						return true;
					}
					int hierarchyDepth = 0;
					int hierarchyNumber = 0;
					//文書の階層情報から、階層設定によって続けてください。
					if (db == null) {
						db = Application.getHibikiApplication().getDatabaseSession();
					}
					hierarchyDepth = Integer.valueOf(hInfo.getHierarchyDepth());
					hierarchyNumber = getDocHierarchyDepth(db, binder, dataRecord.getRecordId());
					// A record may have children only while the configured depth exceeds its
					// current depth. Example: a limit of 3 allows a record at depth 2 but not one
					// at depth 3.
					return hierarchyDepth > hierarchyNumber;
			
				} finally {
					// Whatever session either gate opened is closed here, including on the early
					// returns.
					if (db != null) {
						db.close();
					}
				}
		}
		return false;
	}

	/**
	 * <p>Documentに親文書と子文書を追加する
	 * @param db
	 * @param records
	 * @param binder
	 * @param view
	 * @throws Exception 
	 */
	public void setHierarchyDocsToDocumentList(DatabaseSession db, List<DataRecord> records, Binder binder, TableView view) throws Exception {
		//ビューに親、子のカラムがあるかを調べる
		boolean hasParentColumn = false;
		// Only views with a child or parent column get hierarchy data; without either, the method
		// returns before any lookup.
		boolean hasChildColumn = false;
		for (TableViewColumn column : view.getColumnList()) {
			if (column.getKey().equals("child")) {
				hasChildColumn = true;
			}
			if (column.getKey().equals("parent")) {
				hasParentColumn = true;
			}
		}
		//親/子のカラムがない場合は何もしない
		if(!hasParentColumn && !hasChildColumn){
			return;
		}
		//該当集合情報の階層情報
		SmartForm smartForm = binder.getSmartCabinet().getForm();
		HierarchyInfo hInfo = loadHierarchyInfo(smartForm);
		//集合情報の階層設定が無効
		if (null == hInfo || !hInfo.isEnable()) {
			return;
		}
		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		ServerDocumentHierarchyManager hm = new ServerDocumentHierarchyManager(api, db);
		//表示項目ID設定すると、文書自体が表示項目設定せずに、表示項目の内容を取得します
		String nodeNameItemKey = hInfo.getNodeNameItem();
		//表示項目が文書自体かどうかを判定します
		boolean isDefaultNodeNameItem = isDefaultNodeNameItem(smartForm, hInfo);
		// Titles are either a localized record-id label, when the default node name applies, or
		// the display string of the configured node-name item.
		HibikiMessageTool text = new HibikiMessageTool(SessionValidator.getRequestLocale());
		String parentChildTitle = null;
		for (DataRecord record : records) {
			DataRecordImpl _record = (DataRecordImpl) record;
			APIDocument doc = new LinkDocument(binder.getId(), record.getRecordId());
			//子文書を取得する
			if (hasChildColumn) {
				List<HierarchyDataRecord> dataRecords = new ArrayList<HierarchyDataRecord>();
				for (APIDocument child : hm.getChildren(doc)) {
					// Children returned as bare LinkDocument instances are skipped and get no
					// entry.
					if(child instanceof LinkDocument){
						continue;
					}
					
					if(isDefaultNodeNameItem){
						parentChildTitle = text.get("Document.Hierarchy.recordId.title", "BRD", child.getRecordId());
					}else{
						// When the node name is the document title, the key is replaced by the
						// title item id. The replacement stays for later records and for parent
						// titles.
						if(isDocTitleNodeNameItem(smartForm, hInfo)){
							nodeNameItemKey = String.valueOf(getTitleItem(smartForm).getId());
						}
						parentChildTitle = child.getItemDataDisplayString(nodeNameItemKey);
					}
					dataRecords.add(new HierarchyDataRecord(child.getBinderId(), child.getRecordId(), parentChildTitle));
				}
				// The record's child list is set even when it is empty.
				_record.setChildrenRecords(dataRecords);
			}
			//親文書を取得する
			if (hasParentColumn) {
				APIDocument parent = hm.getParent(doc);
				if (parent == null) {
					continue;
				}
				
				// A missing parent, or one returned as a bare LinkDocument, leaves the record's
				// parent unset.
				if(parent instanceof LinkDocument){
					continue;
				}
				if (isDefaultNodeNameItem) {
					parentChildTitle = text.get("Document.Hierarchy.recordId.title", "BRD", parent.getRecordId());
				} else {
					parentChildTitle = parent.getItemDataDisplayString(nodeNameItemKey);
				}
				_record.setParentRecord(new HierarchyDataRecord(parent.getBinderId(), parent.getRecordId(), parentChildTitle));
			}
		}
				
	}

	/**
	 * Fixed at true.
	 */
	public boolean isListTypeFeatureOn() throws Exception {
		return true ;
	}
	
	public boolean isHierarchyFeatureOn() throws Exception {

		return true;
	}
	
	/**
	 * 「階層設定」の階層数制限機能のオンオフを返す。<br/>
	 * システム設定 hibiki.brd.hierarchy.depth-restrict.enable で制御する。<br/>
	 * デフォルトはtrue、階層情報の階層数制限の機能が有効です。
	 */
	public boolean isHierarchyDepthRestrictOn() throws Exception{
		return Application.getHibikiApplication().getSystemDefault().getBoolean(
				"hibiki.brd.hierarchy.depth-restrict.enable", true);
	}
	
	/**
	 * 保存されている表示項目がデフォルトの値（NULLまたは文書自体）と一致するかどうか.
	 * 
	 * @param smartForm SmartForm
	 * @param hInfo HierarchyInfo
	 * @return true：デフォルトの値と一致する場合
	 */
	public boolean isDefaultNodeNameItem(SmartForm smartForm, HierarchyInfo hInfo) {
		// False when the hierarchy setting is absent or disabled. Otherwise the default applies
		// for an empty or "0" key, for key 9002 when no title item is set, and for a key whose
		// item no longer exists on the form.
		if (null != hInfo && hInfo.isEnable()) {
			String nodeNameItemKey = hInfo.getNodeNameItem();
			boolean isDefaultNodeNameItem = false;
			if (StringUtils.isEmpty(nodeNameItemKey) || "0".equals(nodeNameItemKey)) {
				// 階層機能表示項目未設定（互換性の手段）のケース
				isDefaultNodeNameItem = true;
			} else if (String.valueOf(9002).equals(nodeNameItemKey)) {
				// 表示項目は「文書自身」を選択のケース
				if (null == getTitleItem(smartForm)) {
					// 表示項目は「文書自身」を選択しているが、Titleタイトル項目が設定ではない。
					isDefaultNodeNameItem = true;
				}
			} else if (null == smartForm.findItem(nodeNameItemKey)) {
				// 表示項目で使った集合情報項目が削除した場合.
				isDefaultNodeNameItem = true;
			}
			return isDefaultNodeNameItem;
		}
		return false;
	}
	
	/**
	 * 表示項目はドキュメントのタイトルかどうかを返す
	 * 
	 * @param smartForm SmartForm
	 * @param hInfo HierarchyInfo
	 * @return true：Titleタイトル項目の場合
	 */
	public boolean isDocTitleNodeNameItem(SmartForm smartForm, HierarchyInfo hInfo) {
		// True only for node-name key 9002 when the form also has a title item.
		if (null != hInfo && hInfo.isEnable()) {
			String nodeNameItemKey = hInfo.getNodeNameItem();
			if (!String.valueOf(9002).equals(nodeNameItemKey)) {
				return false;
			}
			return (null != getTitleItem(smartForm));
		}
		return false;
	}
	
	/**
	 * 指定されたフォルダの上位階層を取得します。
	 * @param binderId フォルダID
	 * @return 上位階層
	 */
	public List<Long> getParentBinderIdList(long binderId){
		// Walks up through getParent, inserting each id at the front, so the list runs from the
		// top down to binderId. Example: folder 7 in folder 5 in the root gives [root id, 5, 7].
		// An unknown id gives an empty list.
		Binder binder = BRD.getBinderDAO().findById(binderId);
		List<Long> parent_list = new ArrayList<>();
		Binder p = binder;
		while( p != null ){
			parent_list.add(0,p.getId());
			if (p instanceof RootBinder) {
				break;
			}
			p = p.getParent();
		}
		return parent_list;
	}
	
	/**
	 * カテゴリコンポーネントのフィルタ設定を返す。
	 *
	 * @param cabinet 集合情報
	 * @param formItemFinder
	 * @param ci カテゴリコンポーネント
	 * @param ids カテゴリIdのリスト
	 * @param matchMode MatchMode
	 * @return 絞り込み
	 * @throws Exception
	 */
	public FormItemFilterCondition createCategoryItemFilterCondition(SmartCabinet cabinet,
			FormItemFinder formItemFinder, FormItem ci, List<Long> ids, MatchMode matchMode) throws Exception{
		//条件の取得はリフレクションを使用します。
		final String className = "jp.co.fenritia.hibiki.smartdb.category.CategoryItem";
		final String methodName = "createFilterCondition";
	
		try {
			// Loads the category item class by name at run time and calls its static
			// createFilterCondition with cabinet, item, ids and match mode. The returned filter
			// record is turned into finder workers. Every reflection failure is logged and
			// rethrown unchanged.
			final Class<?> clazz = Class.forName(className);
			DataFilterRecord filter = null;
			filter = (DataFilterRecord) MethodUtils.invokeStaticMethod(
					clazz, methodName, new Object[]{cabinet, ci, ids, matchMode});
			return filter.getFormItemFinderWorkers(formItemFinder, null,
					cabinet);
		} catch (ClassNotFoundException e) {
			log.error("Class not found " + className, e);
			throw e;
		} catch (NoSuchMethodException e) {
			log.error("Method not found " + methodName, e);
			throw e;
		} catch (IllegalAccessException e) {
			log.error(String.format("Access forbidden %s#%s", className, methodName), e);
			throw e;
		} catch (InvocationTargetException e) {
			log.error(String.format("Invocation failed %s#%s", className, methodName), e);
			throw e;
		}
	}

	/**
	 * Keeps the views whose display flag is set, in their input order; null gives an empty list.
	 */
	public List<TableView> filterDisplayViews(List<TableView> views) {
		List<TableView> visibleViews = new ArrayList<TableView>();
		if (views == null) {
			return visibleViews;
		}
		for (TableView view : views) {
			if (view.isDisplay()) {
				visibleViews.add(view);
			}
		}
		return visibleViews;
	}

	/**
	 * 集合情報一覧から復帰保存文書グループのものだけを返す。<br>
	 * 権限の判定はしない。
	 * @param views 一覧
	 * @return 集合情報一覧
	 */
	public List<TableView> filterDeletedDocGroupViews(List<TableView> views) {
		if (views == null) {
			return Lists.newArrayList();
		}
		// Keeps only views in the deleted-document group, in a new mutable list.
		return Lists.newArrayList(Iterables.filter(views, new Predicate<TableView>() {
			@Override
			public boolean apply(TableView input) {
				return TableView.ViewGroup.DELETED_DOC_VIEW.equals(input.getGroup());
			}
		}));
	}
	
	/**
	 * フォルダに設定された各種権限に関わる項目IDの一覧を取得する。
	 * @param binder フォルダ
	 * @return 項目IDの一覧
	 */
	public Set<Integer> getBinderAuthorityItemIds(Binder binder) {
		// Collects item ids from the create, delete, read and update permission maps; the
		// bulk-operation map is not included.
		Set<Integer> itemIds = new HashSet<Integer>();
				
		findBinderAuthorityItemIds(itemIds, binder.getPermitCreate());
		findBinderAuthorityItemIds(itemIds, binder.getPermitDelete());
		findBinderAuthorityItemIds(itemIds, binder.getPermitRead());
		findBinderAuthorityItemIds(itemIds, binder.getPermitUpdate());
			
		return itemIds;
	}

	/**
	 * Only form-item groups contribute. Their non-blank ids are parsed as integers, which throws
	 * for non-numeric text, and the set merges duplicates across maps.
	 */
	private void findBinderAuthorityItemIds(Set<Integer> itemIds, Map<String, BinderLocalGroup> map) {
		for (BinderLocalGroup group : map.values()) {
			if (group instanceof BinderLocalGroup_FormItemImpl) {
				String itemId = ((BinderLocalGroup_FormItemImpl) group).getId();
				if (StringUtils.isNotBlank(itemId)) {
					itemIds.add(Integer.parseInt(itemId));
				}
			} 
		}
	}

	/**
	 * Null items fail. With checkVisibility, the viewer must be allowed to display the item and,
	 * when displayView is given, its block must be displayable in that view. The meta-block rules
	 * then apply, and the item must be listable or of type Template.
	 */
	public Predicate<FormItem> getVisibleFormItemPredicate(final Binder binder, final Account viewer,
			final boolean checkVisibility, final FormBlock.DisplayView displayView) {
		final Predicate<FormItem> itemPredicate;
		try {
			final SmartCabinet cabinet = binder.getSmartCabinet();
			final SmartForm form = cabinet != null ? cabinet.getForm() : null;
			itemPredicate = new Predicate<FormItem>() {
				@Override
				public boolean apply(FormItem input) {
					if (input == null) {
						return false;
					}
					boolean visible;
					if (checkVisibility) {
						visible = input.canDisplayIt(viewer, cabinet);
						if (displayView != null) {
							FormBlock block = ((AbstractFormItem) input).getBlock();
							visible &= block.isDisplayableFor(displayView);
						}
					} else {
						visible = true;
					}
					return visible && isVisibleMetaBlockItem(form, input) &&
							(input.isListable() || "Template".equals(input.getTypeDescriptor()));
				}
			};
		} catch (BinderException e) {
			log.error("failed to get the Smart Cabinet for the visibility filter", e);
			// If the cabinet cannot be read, the predicate rejects every item.
			return Predicates.alwaysFalse();
		}
		return itemPredicate;
}

	/**
	 * Falls back to the folder name and record id. Example: folder Orders with record 42 gives
	 * "Orders #42".
	 */
	public String getDefaultDocumentTitle(Binder binder, DataRecord record) {
		String title = getDocumentTitle(binder, record);
		if (title == null) {
			title = binder.getName() + " #" + record.getRecordId();
		}
		return title;
	}

	public void loadMainRecordIdentifiers(DatabaseSession db, long binderId, Collection<? extends DataRecord> records)
			throws Exception {
		// All record ids are looked up in one query. Each record with at least one identifier gets
		// the first one, and records without one are left unchanged.
		List<Long> recordIds = FluentIterable.from(records).transform(new Function<DataRecord, Long>() {
			@Override
			public Long apply(DataRecord input) {
				return input.getRecordId();
			}
		}).toList();
		ListMultimap<Long, DataRecordIdentifier> result = getMainRecordIdentifiers(db, binderId, recordIds);
		for (DataRecord record : records) {
			List<DataRecordIdentifier> list = result.get(record.getRecordId());
			if (CollectionUtils.isNotEmpty(list)) {
				((DataRecordImpl) record).setMainRecord(list.get(0));
			}
		}
	}

	public ListMultimap<Long, DataRecordIdentifier> getMainRecordIdentifiers(
			DatabaseSession db, long subBinderId, List<Long> subRecordIds)
			throws Exception {
		// The folder id is bound before WhereinClipper appends the record id binds, so the bind
		// order matches the order of placeholders in the WHERE text.
		List<String> wheres = Lists.newArrayList();
		List<Object> binds = Lists.newArrayList();
		wheres.add("BINDER_ID=?");
		binds.add(subBinderId);
		wheres.add(WhereinClipper.singleton.makeSQL(subRecordIds, "RECORD_ID", binds));

		// Nodes matching the folder and record ids select link ids in TBL_BRD_SUBFORM, which
		// select the TBL_BRD_SUBFORM_ATT rows naming the main folder and record. The handler turns
		// those rows into the returned multimap.
		String sql = String.format(
				"select MAIN_BINDER_ID,MAIN_RECORD_ID,SUB_RECORD_ID,SUBFORM_ITEMID from TBL_BRD_SUBFORM_ATT where LINK_ID in (%s)",
				String.format("select LINK_ID from TBL_BRD_SUBFORM where BNODE_ID in (%s)",
						String.format("select NODE_ID from TBL_BRD_DOC_NODE where %s", StringUtils.join(wheres, " and "))));
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		return q.query(sql, new DataRecordIdentifier.DataRecordIdentifierHandler(), binds.toArray());
	}
	
	public ListMultimap<Long, DataRecordIdentifier> getMainRecordIdentifiers(long subBinderId, List<Long> subRecordIds) throws Exception {
		// The session opened here is closed by try-with-resources.
		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			return getMainRecordIdentifiers(db , subBinderId, subRecordIds);
		}
	}


	/**
	 * Builds a record handle from the identifier. A missing folder or cabinet, or any failure,
	 * gives null.
	 */
	public String getDefaultDocumentTitle(DataRecordIdentifier identifier) {
		try {
			Binder binder = BRD.getBinderFactory().loadBinder(identifier.getBinderId());
			if (binder == null) {
				return null;
			}
			SmartCabinet cabinet = binder.getSmartCabinet();
			if (cabinet == null) {
				return null;
			}
			DataRecord record = new DataRecordImpl((SmartDatabaseImpl) cabinet.getDatabase(), identifier.getRecordId());

			return getDefaultDocumentTitle(binder, record);
		
		} catch (Exception e) {
			log.error("failed to get document title " + identifier.getBinderId() + "/" + identifier.getRecordId(), e);
			return null;
		}
	}

	/**
	 * True when any column of the view has the key mainRecord.
	 */
	public boolean containsMainRecordColumn(TableView view) {
		for (TableViewColumn column : view.getColumnList()) {
			if ("mainRecord".equals(column.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches a cabinet whose form, counting items inside container items, holds an item whose
	 * class is exactly one of the given classes; subclasses do not match. A cabinet without a form
	 * fails.
	 */
	private static class ItemTypeCabinetPredicate implements Predicate<SmartCabinet> {
		private final Predicate<FormItem> itemPredicate;

		public ItemTypeCabinetPredicate(final Class<? extends FormItem> itemClass) {
			this.itemPredicate = new Predicate<FormItem>() {
				@Override
				public boolean apply(FormItem input) {
					return itemClass.equals(input.getClass());
				}
			};
		}

		public ItemTypeCabinetPredicate(final Class<? extends FormItem> itemClass1,
				final Class<? extends FormItem> itemClass2) {
			this.itemPredicate = new Predicate<FormItem>() {
				@Override
				public boolean apply(FormItem input) {
					return itemClass1.equals(input.getClass()) || itemClass2.equals(input.getClass());
				}
			};
		}

		public ItemTypeCabinetPredicate(final Class<? extends FormItem> itemClass1,
				final Class<? extends FormItem> itemClass2, final Class<? extends FormItem> itemClass3) {
			this.itemPredicate = new Predicate<FormItem>() {
				@Override
				public boolean apply(FormItem input) {
					return itemClass1.equals(input.getClass()) || itemClass2.equals(input.getClass())
							|| itemClass3.equals(input.getClass());
				}
			};
		}

		@Override
		public boolean apply(SmartCabinet cabinet) {
			SmartForm form = cabinet.getForm(true);
			if (form == null) {
				return false;
			}
			List<FormItem> items = FluentIterable.from(form.getItemListWithContainerItem()).filter(itemPredicate)
					.toList();
			return !items.isEmpty();
		}
	}

	/**
	 * 指定した種類の項目を持っているフォルダのリストを取得します。
	 * @param itemClass
	 * 			項目の種類
	 * @return 指定した種類の項目を持っているフォルダのリスト
	 * @throws SQLException
	 */
	public List<Binder> getBinderList(Class<? extends AbstractFormItem> itemClass) throws SQLException {
		// Returns folders whose form holds an item of exactly this class.
		ItemTypeCabinetPredicate predicate = new ItemTypeCabinetPredicate(itemClass);
		return getBinderList(predicate);
	}

	public List<Binder> getBinderList(Class<? extends AbstractFormItem> itemClass1, Class<? extends AbstractFormItem> itemClass2) throws SQLException {
		ItemTypeCabinetPredicate predicate = new ItemTypeCabinetPredicate(itemClass1, itemClass2);
		return getBinderList(predicate);
	}

	public List<Binder> getBinderList(Class<? extends AbstractFormItem> itemClass1, Class<? extends AbstractFormItem> itemClass2, Class<? extends AbstractFormItem> itemClass3) throws SQLException {
		ItemTypeCabinetPredicate predicate = new ItemTypeCabinetPredicate(itemClass1, itemClass2, itemClass3);
		return getBinderList(predicate);
	}

	/**
	 * Applies the predicate to every type 1 folder. Folders whose cabinet cannot be read are left
	 * out instead of failing the list, and the result is immutable.
	 */
	private ImmutableList<Binder> getBinderList(final ItemTypeCabinetPredicate predicate) throws SQLException {
		return FluentIterable.from(getBinderList()).filter(new Predicate<Binder>() {
			@Override
			public boolean apply(Binder input) {
				try {
					SmartCabinet cabinet = input.getSmartCabinet();
					return predicate.apply(cabinet);
				} catch (BinderException e) {
					return false;
				}
			}
		}).toList();
	}

	/**
	 * フォルダを元にプロセスを起動可能か判断する。
	 *
	 * @param binder フォルダモデル
	 * @return プロセスを開始可能な場合、true
	 * @throws Exception
	 */
	public boolean isProcessStartBinder(Binder binder) throws Exception {
		// True when the process manager reports at least one startable process definition for the
		// folder.
		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		ProcessManager pman = api.getProcessManager();
		List<ProcessDefinition> definitions = pman.getStartableProcessDefinitionsForBinder(new ServerAPIBinder(binder));
        return !definitions.isEmpty();
	}

	/**
	 * 文書を元に開始可能なプロセス定義を取得する。
	 *
	 * @param binder
	 * @param dbrec
	 * @return
	 * @throws Exception
	 */
	public List<ProcessDefinition> getDocumentReadyStartableProcessDefinitions(Binder binder, DataRecord dbrec) throws Exception{
		// Wraps the folder and record as a server document and asks the process manager which
		// definitions can start from it.
		SmartdbAPI api = SmartdbAPI.getServerSmartdbAPI();
		ProcessManager pman = api.getProcessManager();
		//該当文書から開始可能なプロセス定義を取得する。
		DocumentManager dman = api.getDocumentManager();
		ServerAPIDocument doc = new ServerAPIDocument(dman, binder, dbrec);
		return pman.getDocumentReadyStartableProcessDefinition(doc);
	}


}
