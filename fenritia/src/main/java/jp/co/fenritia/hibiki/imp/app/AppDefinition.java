/*
 * Holds an app's settings and fills several values lazily on first read: the manual from the DAO,
 * the category from the module's category manager, and binders and workflow processes from their
 * stored ids. Each cached list is rebuilt only while it is empty, and adding or replacing ids
 * clears it so the next read reloads. Owner lookups are not cached and go to the account manager
 * on every call.
 */
package jp.co.fenritia.hibiki.imp.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.category.AppCategory;
import jp.co.fenritia.hibiki.imp.dao.AppDAO;
import jp.co.fenritia.hibiki.imp.parts.AppImageData;
import jp.co.fenritia.hibiki.imp.parts.HyperLink;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;

/**
 * アプリケーション情報を保持するためのクラスです。
 */
public class AppDefinition {

	private int id;
	private String name;
	private String phoneticName;
	private int ownerId;
	private AccountList adminList = new AccountList();
	private AccountList userList = new AccountList();
	private int categoryId;
	private AppCategory category;
	private String description;
	/**
	 * getManual compares this sentinel by reference, so a null or any string passed to setManual,
	 * even one with the same text, is returned as is and never reloaded.
	 */
	private static final String NOT_YET_LOADED = "NOT_YET_LOADED";
	private String manual = NOT_YET_LOADED;
	private int status;

	private List<HyperLink> linkList = new ArrayList<HyperLink>();
	private List<Binder> binderList = new ArrayList<Binder>();
	private List<Long> binderIdList = new ArrayList<Long>();
	private List<WfProcessDefinition> processList = new ArrayList<WfProcessDefinition>();
	private List<Integer> processNumList = new ArrayList<Integer>();
	private AppImageData imageData;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneticName() {
		return phoneticName;
	}

	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	public Account getOwner() throws Exception {
		return Application.getHibikiApplication().getAccountManager().getAccountInstance(ownerId);
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public AppCategory getCategory() {
		// Refetches when nothing is cached or when setCategoryId changed the id, e.g. a cached
		// category 3 with categoryId 5 triggers a lookup of 5. It needs the module instance to
		// exist with init already run.
		if (category == null || category.getId() != categoryId) {
			category = IMP.getInstance().getAppCategoryManager().getAppCategory(categoryId);
		}
		return category;
	}

	/**
	 * The locale is ignored; the result is the same as getCategory().
	 */
	public AppCategory getCategory(Locale locale) {
		return getCategory();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getManual() {
		// identity check: only the initial marker triggers lazy loading
		if (manual == NOT_YET_LOADED) {
			AppDAO dao = new AppDAO();
			try {
				manual = dao.loadRichTextData(id);
			} catch (Exception e) {
				// On failure the field keeps the sentinel, so the next call asks the DAO again.
				throw new RuntimeException("failed to load manual for app " + id, e);
			}
		}
		return manual;
	}

	public void setManual(String manual) {
		this.manual = manual;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<HyperLink> getLinkList() {
		return linkList;
	}

	public void setLinkList(List<HyperLink> linkList) {
		this.linkList = linkList;
	}

	public List<Binder> getBinderList() {
		// With ids [10, 20] and an empty cache, each id is looked up in order and the cache ends
		// as two binders in those positions. A non-empty list passed to setBinderList is returned
		// without lookups.
		if ( !binderIdList.isEmpty() && binderList.isEmpty()) {
			for (Long binderId : binderIdList) {
				binderList.add(BRD.getBinderDAO().findById(binderId));
			}
		}
		return binderList;
	}

	public void setBinderList(List<Binder> binderList) {
		this.binderList = binderList;
	}

	public List<Long> getBinderIdList() {
		return binderIdList;
	}

	public void setBinderIdList(List<Long> binderIdList) {
		this.binderIdList = binderIdList;
		binderList.clear();
	}

	public List<WfProcessDefinition> getProcessList() {
		// Fills the cache only while it is empty. addProcessNum and setProcessNumList clear it so
		// it gets rebuilt.
		if ( !processNumList.isEmpty() && processList.isEmpty()) {
			ProcessTool tool = new ProcessTool();
			for (Integer number : processNumList) {
				processList.add(tool.getOneProcessDefinition(number));
			}
		}
		return processList;
	}

	public List<Integer> getProcessNumList() {
		return processNumList;
	}

	public void setProcessNumList(List<Integer> processNumList) {
		this.processNumList = processNumList;
		processList.clear();
	}

	public void setProcessList(List<WfProcessDefinition> processList) {
		// The ids are left alone, so this list is returned by getProcessList until an id change
		// clears it.
		this.processList = processList;
	}

	public void addBinderId(long binderId) {
		binderIdList.add(binderId);
		binderList.clear();
	}

	public void addLink(HyperLink link) {
		// The stored element is what HyperLink.fixup returns for the argument, so read links back
		// through getLinkList.
		linkList.add(HyperLink.fixup(link));
	}

	public void addProcessNum(int procNum) {
		processNumList.add(procNum);
		processList.clear();
	}

	public AppImageData getImageData() {
		return imageData;
	}

	public void setImageData(AppImageData imageData) {
		this.imageData = imageData;
	}

	public AccountList getAdminList() {
		return adminList;
	}

	public void setAdminList(AccountList adminList) {
		this.adminList = adminList;
	}

	public void addAdminId(int accountId) {
		// The id goes into the current list, which is the one passed to setAdminList if one was
		// set.
		adminList.add(accountId);
	}

	public AccountList getUserList() {
		return userList;
	}

	public void setUserList(AccountList userList) {
		this.userList = userList;
	}

	public void setUserList(int[] users) {
		// A new list is built from the ids, so an AccountList given earlier to setUserList is no
		// longer used.
		userList = new AccountList(users);
	}

	public void addUserId(int accountId) {
		userList.add(accountId);
	}
}
