/*
 * Reads and writes document read settings as string properties of a form's meta block, and builds
 * reader counts and reader and non-reader lists for one record. The settings pass through
 * DocumentReadDefinition: getReadDefns parses each property with its own default, and setReadDefns
 * writes every setting back as a string. The list methods gather user or group ids, match them
 * against the record's readers from DocumentReadDAO, and sort through the DAO where needed. They
 * then cut one page with paging and attach Account objects in fillAccounts. A PageBean passed in
 * is changed, because paging stores the full id list in it.
 */
package jp.co.fenritia.hibiki.smartdb.docread;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.form.PageBean;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Document read ("閲覧状況確認") settings kept in the form's meta block, and the reader lists and
 * counts built from the TBL_BRD_DATA_&lt;id&gt;_READ table.
 */
public class DocumentReadUtils {

	/**
	 * getReadDefns and setReadDefns must use the same keys, or saved settings would read back as
	 * defaults.
	 */
	private static final String PROP_ENABLE = "enable-document-read";
	private static final String PROP_AUTO_READ = "document-read-auto";
	private static final String PROP_AUTO_READ_SECONDS = "document-read-auto-seconds";
	private static final String PROP_VALID_DAYS = "document-read-valid-days";
	private static final String PROP_SUM_DISPLAY = "document-read-reader-sum-display";
	private static final String PROP_INFO_SHOW = "document-read-reader-info-show";
	private static final String PROP_UNREAD_WHEN_UPDATE = "document-read-unread-when-update";
	private static final String PROP_VIEWER_LIST = "document-read-viewer-list";

	/**
	 * A null form or a form without a meta block gives the default. Otherwise Boolean.valueOf
	 * turns any value other than a case-insensitive "true" into false.
	 */
	public static boolean isReadingEnabled(SmartForm form) {
		MetaBlock mb = (form == null) ? null : form.findMetaBlock();
		if (mb == null) {
			return DocumentReadDefinition.DEFAULT_READING_ENABLED;
		}
		return Boolean.valueOf(mb.getProperty(PROP_ENABLE, String.valueOf(DocumentReadDefinition.DEFAULT_READING_ENABLED)));
	}

	/**
	 * Reads the settings from the cabinet form's meta block; a form without one gives the defaults.
	 */
	public static DocumentReadDefinition getReadDefns(SmartCabinet cabinet) {
		DocumentReadDefinition defns = new DocumentReadDefinition();
		MetaBlock mb = cabinet.getForm().findMetaBlock();
		// Without a meta block no property is read, so each field keeps the value the
		// DocumentReadDefinition constructor gave it.
		if (mb == null) {
			return defns;
		}
		defns.setEnable(isReadingEnabled(cabinet.getForm()));
		// Auto read and unread-on-update default to true, and the two display flags default to
		// false. The seconds and valid days stay raw strings and may be null.
		defns.setAutoRead(Boolean.valueOf(mb.getProperty(PROP_AUTO_READ, "true")));
		defns.setAutoReadSeconds(mb.getProperty(PROP_AUTO_READ_SECONDS));
		defns.setValidDays(mb.getProperty(PROP_VALID_DAYS));
		defns.setReaderSumDisplayInDoc(Boolean.valueOf(mb.getProperty(PROP_SUM_DISPLAY, "false")));
		defns.setReaderInfoShow(Boolean.valueOf(mb.getProperty(PROP_INFO_SHOW, "false")));
		defns.setUnreadWhenDocUpdate(Boolean.valueOf(mb.getProperty(PROP_UNREAD_WHEN_UPDATE, "true")));
		String viewers = mb.getProperty(PROP_VIEWER_LIST);
		if (StringUtils.isNotBlank(viewers)) {
			// The stored string is turned back into accounts, and invalid ones are purged before
			// the list is kept. A blank property leaves the viewer list unset.
			AccountList list = new AccountList(viewers);
			list.purgeInvalidAccount();
			defns.setViewerList(list);
		}
		return defns;
	}

	/**
	 * Every key is written, so an absent setting still overwrites the old value. A null string or
	 * a null viewer list is written as "", which getReadDefns reads back as no value and no list.
	 */
	public static void setReadDefns(MetaBlock metaBlock, DocumentReadDefinition defns) {
		metaBlock.setProperty(PROP_ENABLE, String.valueOf(defns.isEnable()));
		metaBlock.setProperty(PROP_AUTO_READ, String.valueOf(defns.isAutoRead()));
		metaBlock.setProperty(PROP_AUTO_READ_SECONDS, StringUtils.defaultString(defns.getAutoReadSeconds()));
		metaBlock.setProperty(PROP_VALID_DAYS, StringUtils.defaultString(defns.getValidDays()));
		metaBlock.setProperty(PROP_SUM_DISPLAY, String.valueOf(defns.isReaderSumDisplayInDoc()));
		metaBlock.setProperty(PROP_INFO_SHOW, String.valueOf(defns.isReaderInfoShow()));
		metaBlock.setProperty(PROP_UNREAD_WHEN_UPDATE, String.valueOf(defns.isUnreadWhenDocUpdate()));
		metaBlock.setProperty(PROP_VIEWER_LIST,
				defns.getViewerList() == null ? "" : defns.getViewerList().toString());
	}

	/**
	 * Creates the read table of a binder whose form has reading enabled.
	 */
	public static void initializeDocumentRead(Binder binder, SmartForm form) throws SQLException, InterruptedException {
		if (isReadingEnabled(form)) {
			initializeDocumentRead(binder.getId());
		}
	}

	public static void initializeDocumentRead(long binderId) throws SQLException, InterruptedException {
		// The read table is required first, then the property is set to true. disableDocumentRead
		// only sets the property to false.
		DocumentReadDAO.requireReadTable(binderId);
		DocumentReadDAO.upsertDocumentReadProperty(binderId, true);
	}

	public static void disableDocumentRead(long binderId) throws SQLException {
		DocumentReadDAO.upsertDocumentReadProperty(binderId, false);
	}

	/**
	 * Records last updated before this GMT date string fall out of the read status.
	 */
	public static String getValidUpdDateGMT(SmartCabinet cabinet) {
		String validDays = StringUtils.trimToNull(getReadDefns(cabinet).getValidDays());
		// Blank or missing valid days means no cutoff, written as the infinite past date.
		// Otherwise the cutoff is now minus that many days: 30 gives the moment 30 days ago. A
		// non-numeric value throws NumberFormatException.
		if (validDays == null) {
			return DateUtil.serializeDate(DateUtil.INFINITE_PAST_DATE);
		}
		return DateUtil.serializeDate(DateUtil.addDate(new Date(), -Integer.parseInt(validDays)));
	}

	/**
	 * Read records of documents last updated before the returned date (valid days plus delay days
	 * before date) are purged. Null when the binder keeps no valid period.
	 */
	public static Date getDeleteThreshold(DatabaseSession db, long binderId, Date date, int delay)
			throws SQLException, BinderException {
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		// Null is returned when the binder or its cabinet is missing or no valid days are set.
		// Example: valid days 30, delay 7 and date D give D minus 37 days.
		if (binder == null || binder.getSmartCabinet() == null) {
			return null;
		}
		String validDays = StringUtils.trimToNull(getReadDefns(binder.getSmartCabinet()).getValidDays());
		if (validDays == null) {
			return null;
		}
		return DateUtil.addDate(date, -(Integer.parseInt(validDays) + delay));
	}

	public static int getDocumentReaderCount(long binderId, long recordId) throws SQLException, BinderException {
		return DocumentReadDAO.getDocumentReaderCount(binderId, recordId);
	}

	/**
	 * Read and unread counts of the users of each group (all levels), in the groups' sort order.
	 * With a page, only the groups of the current page are counted.
	 */
	public static List<DocumentReaderCount> getDocumentReaderCount(long binderId, long recordId, AccountList groups,
			PageBean<Integer> page, String sortKey, int order) throws Exception {
		List<DocumentReaderCount> result = new ArrayList<DocumentReaderCount>();
		List<Integer> groupIds = new ArrayList<Integer>();
		for (int i = 0; i < groups.size(); i++) {
			groupIds.add(groups.getAccount(i).getId());
		}
		// An empty group list returns before any DAO call.
		if (groupIds.isEmpty()) {
			return result;
		}
		// Only order reaches the DAO sort; sortKey is not used in this method.
		groupIds = DocumentReadDAO.getSortAccountId(order, groupIds);
		// Readers are fetched once and then looked up per user, so each group costs one account
		// load and one subordinate list.
		Set<Integer> readerIds = getReaderIds(binderId, recordId);
		AccountManager manager = Application.getHibikiApplication().getAccountManager();
		for (int groupId : paging(groupIds, page)) {
			Account group = manager.getAccountInstance(groupId);
			AccountList users = group.getSubordinateUserAccountList(0);
			int read = 0;
			for (int i = 0; i < users.size(); i++) {
				if (readerIds.contains(users.getAccount(i).getId())) {
					read++;
				}
			}
			// Example: a group with 5 users, 3 of them in readerIds, gives read 3 and unread 2. A
			// user under two groups is counted in both.
			result.add(new DocumentReaderCount(group, read, users.size() - read));
		}
		return result;
	}

	/**
	 * Users of the groups who have read the document, sorted by "readtime" or "user".
	 */
	public static List<DocumentReaderInfo> getDocumentReaderInfo(long binderId, long recordId, AccountList groups,
			PageBean<Integer> page, String sortKey, int order) throws Exception {
		// User ids of all groups merge into one set, so a user under several groups appears once.
		Set<Integer> users = getUserIds(groups);
		Map<Integer, DocumentReaderInfo> readers = new HashMap<Integer, DocumentReaderInfo>();
		List<Integer> ids = new ArrayList<Integer>();
		// The DAO's order for sortKey and order is kept: ids is filled in that order, and readers
		// outside the groups are skipped.
		for (DocumentReaderInfo info : DocumentReadDAO.getDocumentReaderInfoList(binderId, recordId, sortKey, order)) {
			if (users.contains(info.getReaderId())) {
				readers.put(info.getReaderId(), info);
				ids.add(info.getReaderId());
			}
		}
		List<DocumentReaderInfo> result = new ArrayList<DocumentReaderInfo>();
		// Accounts are loaded only for the ids of the current page.
		for (int id : paging(ids, page)) {
			result.add(fillAccounts(readers.get(id)));
		}
		return result;
	}

	/**
	 * Users of the groups who have not read the document, in the users' sort order.
	 */
	public static List<DocumentReaderInfo> getDocumentUnreaderInfo(long binderId, long recordId, AccountList groups,
			PageBean<Integer> page, String sortKey, int order) throws Exception {
		Set<Integer> users = getUserIds(groups);
		// Removing the reader ids leaves the non-readers. An empty remainder returns before the
		// DAO sort call.
		users.removeAll(getReaderIds(binderId, recordId));
		List<DocumentReaderInfo> result = new ArrayList<DocumentReaderInfo>();
		if (users.isEmpty()) {
			return result;
		}
		// Only order is passed to the sort; sortKey is unused. Each entry is built with status
		// "unread".
		for (int id : paging(DocumentReadDAO.getSortAccountId(order, new ArrayList<Integer>(users)), page)) {
			DocumentReaderInfo info = new DocumentReaderInfo();
			info.setReaderId(id);
			info.setStatus("unread");
			result.add(fillAccounts(info));
		}
		return result;
	}

	private static Set<Integer> getReaderIds(long binderId, long recordId) throws SQLException, BinderException {
		// Only reader ids are kept. The LinkedHashSet drops duplicates and keeps the DAO's order.
		Set<Integer> ids = new LinkedHashSet<Integer>();
		for (DocumentReaderInfo info : DocumentReadDAO.getDocumentReaderInfoList(binderId, recordId, null, 0)) {
			ids.add(info.getReaderId());
		}
		return ids;
	}

	private static Set<Integer> getUserIds(AccountList groups) throws Exception {
		AccountManager manager = Application.getHibikiApplication().getAccountManager();
		Set<Integer> ids = new LinkedHashSet<Integer>();
		for (int i = 0; i < groups.size(); i++) {
			AccountList users = manager.getAccountInstance(groups.getAccount(i).getId()).getSubordinateUserAccountList(0);
			for (int j = 0; j < users.size(); j++) {
				ids.add(users.getAccount(j).getId());
			}
		}
		return ids;
	}

	/**
	 * All ids without a page; otherwise the page takes all ids and gives back those of its current page.
	 */
	private static List<Integer> paging(List<Integer> ids, PageBean<Integer> page) {
		if (page == null) {
			return ids;
		}
		// The full list is stored in the caller's PageBean, which changes its state, and the sub
		// collection for its current page is returned.
		page.setCollection(ids);
		return page.getSubCollection();
	}

	private static DocumentReaderInfo fillAccounts(DocumentReaderInfo info) throws Exception {
		AccountManager manager = Application.getHibikiApplication().getAccountManager();
		// Both the reader and the reader's primary assigned account are loaded by id through the
		// AccountManager. The same info object is filled and returned.
		Account reader = manager.getAccountInstance(info.getReaderId());
		info.setReader(reader);
		info.setPrimaryAssignedAccount(manager.getAccountInstance(reader.getPrimaryAssignedAccount()));
		return info;
	}
}
