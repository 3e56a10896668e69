/*
 * Holds one binder's stored attributes and loads its related data on first use. Admin and viewer
 * lists come from their own tables, role member lists come through BinderRoleDAO, and permission
 * maps and properties come from the DAO's extra-info load. The smart cabinet, master data and
 * interfaces load the same way. update() checks text lengths, then writes the binder row, its
 * account lists, its four roles and its extra info through one DatabaseSession. Most lazy loads
 * and setters hold the instance lock, and the cached authority checker is kept per account.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jp.co.fenritia.hibiki.smartdb.helper.BinderHookPointsException;
import jp.co.fenritia.hibiki.smartdb.master.Interface;
import jp.co.fenritia.hibiki.smartdb.master.InterfaceDAO;
import jp.co.fenritia.hibiki.smartdb.master.InterfaceImportDAO;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterDAO;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.BinderHookPoints;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderRoleDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.role.Role;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.role.RoleManager;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.impl.SmartCabinetImpl;
import jp.co.fenritia.insuite.smartcab.impl.search.FullTextSearchIndexer;
import jp.co.fenritia.insuite.smartcab.impl.search.lucene.FormItemDataLuceneIndexer;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.Lock;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the method in the Binder
 * 
 * 
 */
public class BinderImpl implements Binder, Serializable,Cloneable{

	private static final long serialVersionUID = 87654246575435L;
	private static Log log = LogFactory.getLog(BinderImpl.class);

	/*
	 * The BinderDAO
	 */
	private final static BinderDAO dao = BRD.getBinderDAO();

	/*
	 * The admin list table name
	 */
	private final static String TBL_BRD_BINDER_ADMIN = "TBL_BRD_BINDER_ADMIN";

	/*
	 * The viewer list table name
	 */
	private final static String TBL_BRD_BINDER_VIEWER = "TBL_BRD_BINDER_VIEWER";

	/*
	 * The binder name
	 */
	private String name = null;

	/*
	 * The binder phonetic name
	 */
	private String phoneticName = null;
	
	private String description = null;

	/**
	 * Database id. update treats -1 as not yet inserted and replaces it with the id the insert
	 * returns. getLockName and the configuration lookups in getProperty also use it.
	 */
	private long id = 0;

	/**
	 * Parent binder id. A positive value is looked up through the DAO by getParent, and any other
	 * value stands for the root binder. sanityCheck rejects a value equal to id.
	 */
	private long parent = 0;

	/*
	 * the type of binder
	 */
	private int type = 0;

	/**
	 * the binder status
	 */
	private int status = 0;

	/*
	 * the id of smartcabinet
	 */
	private long smartCabinetId = 0;

	/*
	 * Smart Cabinet object
	 */
	private SmartCabinet smartCabinet = null;

	/*
	 * The account id of the owner
	 */
	private int owner;

	/*
	 * admin list
	 */
	private AccountList adminList = null;

	/*
	 * form designer Binder role
	 */
	private Role formDesignerRole = null;

	/*
	 *  The account list of form designer
	 */
	private AccountList formDesignerList = null;

	/*
	 * The Binder document manager role
	 */
	private Role documentManagerRole = null;

	/*
	 * document manager list
	 */
	private AccountList documentManagerList = null;

	/*
	 * View restricted flag
	 */
	private boolean restrictView = false;
	
	/*
	 * View restricted basic folder flag
	 */
	private boolean restrictViewBasic = false;

	/*
	 * viewer list
	 */
	private AccountList viewerList;
	
	/*
	 * The Binder document reader role
	 */
	private Role documentReaderRole;
	
	/*
	 *  The account list of document reader
	 */
	private AccountList documentReaderList;

	
	/*
	 * The Binder document creator role
	 */
	private Role documentCreatorRole;
	
	/*
	 *  The account list of document creator
	 */
	private AccountList documentCreatorList;

	/*
	 * open date
	 */
	private Date openDate = null;

	/*
	 * close date
	 */
	private Date closeDate = null;

	/*
	 * base directory
	 */
	private String baseDirectory = null;

	/*
	 * table name
	 */
	private String tableName = null;

	/*
	 *  The account id of update
	 */
	private int updAccountId = 0;

	/*
	 * the date of update
	 */
	private Date updDate = null;

	/*
	 * The account id of register
	 */
	private int regAccountId = 0;

	/*
	 * the date of register
	 */
	private Date regDate = null;

	/*
	 * permit create
	 */
	private Map<String,BinderLocalGroup> permitCreate = new HashMap<String,BinderLocalGroup>();

	/*
	 * permit read
	 */
	private Map<String,BinderLocalGroup> permitRead = new HashMap<String,BinderLocalGroup>();

	/*
	 * permit update
	 */
	private Map<String,BinderLocalGroup> permitUpdate = new HashMap<String,BinderLocalGroup>();

	/*
	 * permit delete
	 */
	private Map<String,BinderLocalGroup> permitDelete = new HashMap<String,BinderLocalGroup>();

	/*
	 * permit bulk operation
	 */
	private Map<String, BinderLocalGroup> permitBulkOperation =  new HashMap<String,BinderLocalGroup>();

	/*
	 * Flag used for lazy loading of extra info (permissions, extra info, ...)
	 */
	private boolean initializedExtraInfo = false;

	/*
	 * Extra information for Binder
	 */
	private Properties properties = null;

	/*
	 * Class System
	 */
	private String clSystem = null;
	
	/**
	 * Optional key. getProperty uses it as the second configuration lookup, after the id.
	 */
	private String key = null;
	private String fileStoreType;

	/**
	 * Deep copy of a local group map
	 */
	private Map<String,BinderLocalGroup> cloneBinderLocalGroupMap(
			Map<String,BinderLocalGroup> org)
			throws CloneNotSupportedException
	{
		// A null map stays null in the copy. Each group value is cloned, so groups in the copy can
		// change without touching this binder's groups.
		if (org == null) return null;
		Map<String,BinderLocalGroup> newMap = new HashMap<String,BinderLocalGroup>();
		for (Map.Entry<String, BinderLocalGroup> e : org.entrySet())
		{
			String key = e.getKey();
			BinderLocalGroup blg = (BinderLocalGroup)e.getValue();
			newMap.put(key, (BinderLocalGroup)blg.clone());
		}
		return newMap;
	}

	/**
	 * Copy the Object
	 */
	@Override
	public BinderImpl clone() throws CloneNotSupportedException
	{
		// Builds the copy with new rather than super.clone(), so only the fields assigned below
		// carry over. Any other field, such as smartCabinet, properties, the reader and creator
		// roles and lists, master data, the lock or the cached checker, starts at its default in
		// the clone. A new field must be added here if it should survive cloning.
		final BinderImpl cloneBinder = new BinderImpl();

		cloneBinder.name = this.name;
		cloneBinder.phoneticName = this.phoneticName;

		cloneBinder.key = this.key;
		cloneBinder.fileStoreType = this.fileStoreType;

		cloneBinder.description = this.description;
		cloneBinder.id = this.id;
		cloneBinder.parent = this.parent;
		cloneBinder.type = this.type;
		cloneBinder.status = this.status;
		cloneBinder.smartCabinetId = this.smartCabinetId;
		cloneBinder.owner = this.owner;
		cloneBinder.adminList = (this.adminList != null) ? this.adminList.clone() : null;
		cloneBinder.formDesignerRole = (Role) ((this.formDesignerRole != null) ? this.formDesignerRole.clone() : null);
		cloneBinder.formDesignerList = (this.formDesignerList != null) ? this.formDesignerList.clone() : null;
		cloneBinder.documentManagerRole = (Role) ((this.documentManagerRole != null) ? this.documentManagerRole.clone() : null);
		cloneBinder.documentManagerList = (this.documentManagerList != null) ? this.documentManagerList.clone() : null;
		cloneBinder.restrictView = this.restrictView;
		cloneBinder.restrictViewBasic = this.restrictViewBasic;
		cloneBinder.viewerList = (this.viewerList != null) ? this.viewerList.clone() : null;
		cloneBinder.openDate = (Date) ((this.openDate != null) ? this.openDate.clone() : null);
		cloneBinder.closeDate = (Date) ((this.closeDate != null) ? this.closeDate.clone() : null);
		cloneBinder.baseDirectory = this.baseDirectory;
		cloneBinder.tableName = this.tableName;
		cloneBinder.updAccountId = this.updAccountId;
		cloneBinder.updDate = (Date) ((this.updDate != null) ? this.updDate.clone() : null);
		cloneBinder.regAccountId = this.regAccountId;
		cloneBinder.regDate = (Date) ((this.regDate != null) ? this.regDate.clone() : null);
		cloneBinder.permitCreate = this.cloneBinderLocalGroupMap(this.permitCreate);
		cloneBinder.permitRead = this.cloneBinderLocalGroupMap(this.permitRead);
		cloneBinder.permitUpdate = this.cloneBinderLocalGroupMap(this.permitUpdate);
		cloneBinder.permitDelete = this.cloneBinderLocalGroupMap(this.permitDelete);
		cloneBinder.permitBulkOperation = this.cloneBinderLocalGroupMap(this.permitBulkOperation);
		// Left false so the clone's first permit or property access runs loadExtraInfo, which
		// consults the DAO again for the copied id.
		cloneBinder.initializedExtraInfo = false;
		cloneBinder.clSystem = this.clSystem;
		return cloneBinder;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Loads from the admin table keyed by id on first call, then sorts ascending. On SQLException
	 * it logs and returns null, and since the field stays null the next call tries the load again.
	 */
	public synchronized AccountList getAdminList() {
		if (adminList == null) {
			try {
				adminList = AccountList.loadFromDatabase(TBL_BRD_BINDER_ADMIN, getId());
				adminList.setSorted(false); // Sort order is arbitrary
				AccountList.sort(adminList, true); // Sort list (ascending)
			} catch (SQLException e) {
				log.error("failed to load admin list for binder " + getId(), e);
			}
		}
		return adminList;
	}

	public synchronized void setAdminList(AccountList adminList) {
		this.adminList = adminList;
	}

	/**
	 * Get the form designer role
	 * 
	 * @return form designer role
	 * @throws RoleException
	 *             If find the form designer role error
	 */
	private Role getFormDesignerRole() throws RoleException {
		// Caches the role from BinderRoleDAO. This method is not synchronized itself, but its
		// callers here, getFormDesignerList and update, both hold the instance lock.
		if (formDesignerRole==null) {
			formDesignerRole = new BinderRoleDAO().getFormDesignerRole(this);
		}
		return formDesignerRole;
	}
	
	public synchronized AccountList getFormDesignerList() throws RoleException {
		if (formDesignerList == null) {
			Role formDesignerRole = getFormDesignerRole();
			if (formDesignerRole != null) {
				formDesignerList = formDesignerRole.getMemberAccountList();
			}
		}
		// When no role exists, a new empty list is returned but not cached. A later call retries
		// the role lookup, and edits made to the returned empty list are not kept.
		return formDesignerList != null? formDesignerList : new AccountList();
	}

	public synchronized void setFormDesignerList(AccountList formDesigner) throws RoleException {
		this.formDesignerList = formDesigner;
	}
	
	/**
	 * Get the document manager role
	 * 
	 * @return document manager role
	 * @throws RoleException
	 *             If find the document manager role error
	 */
	private Role getDocumentManagerRole() throws RoleException {
		if (documentManagerRole==null) {
			documentManagerRole = new BinderRoleDAO().getDocumentManagerRole(this);
		}
		return documentManagerRole;
	}
	
	/**
	 * Works like getFormDesignerList: the role's members are cached once found, and a missing role
	 * yields an uncached empty list.
	 */
	public synchronized AccountList getDocumentManagerList() throws RoleException {
		if (documentManagerList == null) {
			Role documentManagerRole = getDocumentManagerRole();
			if (documentManagerRole != null) {
				documentManagerList = documentManagerRole.getMemberAccountList();
			}
		}
		return documentManagerList != null? documentManagerList : new AccountList();
	}

	public void setDocumentManagerList(AccountList documentManager) throws RoleException {
		this.documentManagerList = documentManager;
	}
	
	/**
	 * Get the document reader role
	 * 
	 * @return document reader role
	 * @throws RoleException
	 *             If find the document reader role error
	 */
	private Role getDocumentReaderRole() throws RoleException {
		if (documentReaderRole==null) {
			documentReaderRole = new BinderRoleDAO().getDocumentReaderRole(this);
		}
		return documentReaderRole;
	}
	
	/**
	 * Same lazy pattern for the reader role. This list and the creator list are not copied by
	 * clone().
	 */
	public synchronized AccountList getDocumentReaderList() throws RoleException {
		if (documentReaderList == null) {
			Role documentReaderRole = getDocumentReaderRole();
			if (documentReaderRole != null) {
				documentReaderList = documentReaderRole.getMemberAccountList();
			}
		}
		return documentReaderList != null? documentReaderList : new AccountList();
	}

	public void setDocumentReaderList(AccountList documentReader) throws RoleException {
		this.documentReaderList = documentReader;
	}
	
	/**
	 * Get the document creator role
	 * 
	 * @return document creator role
	 * @throws RoleException
	 *             If find the document creator role error
	 */
	private Role getDocumentCreatorRole() throws RoleException {
		if (documentCreatorRole==null) {
			documentCreatorRole = new BinderRoleDAO().getDocumentCreatorRole(this);
		}
		return documentCreatorRole;
	}
	
	public synchronized AccountList getDocumentCreatorList() throws RoleException {
		if (documentCreatorList == null) {
			Role documentCreatorRole = getDocumentCreatorRole();
			if (documentCreatorRole != null) {
				documentCreatorList = documentCreatorRole.getMemberAccountList();
			}
		}
		return documentCreatorList != null? documentCreatorList : new AccountList();
	}

	public void setDocumentCreatorList(AccountList documentCreator) throws RoleException {
		this.documentCreatorList = documentCreator;
	}

	public boolean isRestrictView() {
		return restrictView;
	}

	public void setRestrictView(boolean restrictView) {
		this.restrictView = restrictView;
	}

	public synchronized AccountList getViewerList() 
	{
		// Unlike getAdminList, the sort here runs on every call, not only right after the load. A
		// failed load is logged and leaves null, so the next call retries.
		if(viewerList == null)
		{
			try {
				viewerList = AccountList.loadFromDatabase(TBL_BRD_BINDER_VIEWER, getId());
			} 
			catch (SQLException e) {
				log.error("failed to load viewer list for binder " + getId(), e);
			}
		}
		if (viewerList != null) {
			viewerList.setSorted(false); // Sort order is arbitrary
			AccountList.sort(viewerList, true); // Sort list (ascending)
		}
		return viewerList;
	}

	public synchronized void setViewerList(AccountList viewerList) {
		this.viewerList = viewerList;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Binder getParent() {
		// A positive parent id is resolved through the DAO. Zero or a negative id yields the
		// RootBinder instance.
		if (parent > 0) {
			return dao.findById(parent);
		} else {
			return RootBinder.getInstance();
		}
	}

	public void setParent(Binder parent) {
		// A null parent is stored as 0, which getParent maps back to the root binder.
		if (parent == null) {
			this.parent = 0;
		} else {
			this.parent = parent.getId();
		}
	}

	public long getParentId() {
		return parent;
	}

	public void setParentId(long parent) {
		this.parent = parent;
	}

	/**
	 * Get the owner account
	 */
	public Account getOwner() {
		// If the owner id no longer resolves, it logs a warning and falls back to account 0.
		// Should that lookup also fail, the outer catch wraps the error in DAOException.
		try {
			AccountManager accountManager = Application.getHibikiApplication().getAccountManager();
			Account account;
			try {
				account = accountManager.getAccountInstance(owner);
			} catch (Exception e) { // Unused owner account
				log.warn("Binder owner["+owner+"] not found.");
				account = accountManager.getAccountInstance(0);
			}
			return account;
		} catch (Exception e) {
			throw new DAOException(e);
		}
	}

	public void setOwner(Account owner){
		// A null owner is stored as id 0.
		this.owner = (owner != null)? owner.getId() : 0;
	}

	public int getOwnerId() {
		return owner;
	}

	public void setOwnerId(int owner) {
		this.owner = owner;
	}

	/**
	 * Get the smart cabinet
	 */
	public SmartCabinet getSmartCabinet() throws BinderException {
		// The check and the load share one lock, so concurrent callers load the cabinet at most
		// once. A load happens only when smartCabinetId is positive. BinderException passes
		// through unchanged, and any other exception is wrapped in one.
		try {
			synchronized(this) {
				if (smartCabinet == null && smartCabinetId > 0)
					setSmartCabinet(BinderService.singleton.getInstance(this, SmartCabinetManager.class).getCabinetFactory().loadCabinet(smartCabinetId));
			}
			return smartCabinet;
		} catch (Exception e) {
			if (e instanceof BinderException)
				throw (BinderException) e;
			else
				throw new BinderException(e);
		}
	}

	// The FullTextSearchIndexer used for all SmartCabinet instances linked to a binder.
	private static FullTextSearchIndexer indexer;

	/**
	 * The static indexer is created on the first SmartCabinetImpl passed in, then shared by every
	 * later cabinet. Each cabinet gets a parser bound to this binder, so group expressions resolve
	 * against this binder's local groups. Passing null clears the cabinet but keeps
	 * smartCabinetId, so getSmartCabinet will reload it from that id.
	 */
	public synchronized void setSmartCabinet(SmartCabinet smartCabinet) {
		this.smartCabinet = smartCabinet;
		if (smartCabinet instanceof SmartCabinetImpl) {
			if (indexer == null) { // First call
				try {
					// The subform indexer is loaded by name so it can be absent at runtime. Any
					// failure to load or instantiate it selects the FormItemDataLuceneIndexer
					// singleton instead.
					Class<?> sf = Class.forName("jp.co.fenritia.hibiki.smartdb.subform.SubFormItemDataLuceneIndexer");
					indexer = (FullTextSearchIndexer) sf.newInstance();
				}
				catch (Exception e) {
					indexer = FormItemDataLuceneIndexer.singleton;
				}
			}
			((SmartCabinetImpl) smartCabinet).setFullTextSearchIndexer(indexer);
		}
		if (smartCabinet != null) {
			smartCabinet.setGroupExpressionParser(new BinderLocalGroupParser(this));
			this.smartCabinetId = smartCabinet.getId();
		}
	}

	public long getSmartCabinetId() {
		return smartCabinetId;
	}

	public synchronized void setSmartCabinetId(long smartCabinetId) {
		this.smartCabinetId = smartCabinetId;
	}

	// Return the name of the smart form XML-file name
	public String getSmartFormFilename() throws Exception
	{
		// May trigger the lazy cabinet load. Returns null when the binder has no cabinet id.
		SmartCabinet cabinet = getSmartCabinet();
		if( cabinet != null)
			return cabinet.getForm().getXmlFilename();
		else
			return null; // No smart form exists for this binder
	}


	public synchronized long update(DatabaseSession db, Account account) {

		// The limits count UTF-8 bytes, not characters. A 200-character Japanese name at 3 bytes
		// each is 600 bytes and is rejected. These checks run before the try block, so nothing is
		// written and the error is not wrapped.
		if (StringUtil.getUtf8Length(name) > 480) {
			throw new ActionErrorException("Error.message.stringTooLong", "BRD");
		}
		if (StringUtil.getUtf8Length(phoneticName) > 480) {
			throw new ActionErrorException("Error.message.stringTooLong", "BRD");
		}
		if (StringUtil.getUtf8Length(description) > 2000) {
			throw new ActionErrorException("Error.message.stringTooLong", "BRD");
		}

		try {
			Connection con = db.getConnection();
			// A new binder is inserted first and takes the generated id, because the account lists
			// and roles saved below are keyed by it.
			if (id == -1) {
				id = dao.insert(db, account, this);
			} else {
				dao.update(db, account, this);
			}
			// The fields are passed as they stand, so lists that were never loaded or set do not
			// trigger a database load here.
			AccountList.saveToDatabase(adminList, con,
					TBL_BRD_BINDER_ADMIN, id, account);
			AccountList.saveToDatabase(viewerList, con,
					TBL_BRD_BINDER_VIEWER, id, account);

			RoleManager roleManager = Application.getHibikiApplication().getRoleManager();
			// A role's member list is replaced only when a list was set or loaded. Each of the
			// four roles is saved either way, and its getter loads it from BinderRoleDAO if
			// needed.
			if (formDesignerList!=null) {
				Role formDesignerRole = getFormDesignerRole();
				formDesignerRole.setMemberAccountList(formDesignerList);
			}
			roleManager.saveRole(db, getFormDesignerRole(),null);
			if (documentManagerList!=null) {
				Role documentManagerRole = getDocumentManagerRole();
				documentManagerRole.setMemberAccountList(documentManagerList);
			}
			roleManager.saveRole(db, getDocumentManagerRole(),null);
			if (documentReaderList!=null) {
				Role documentReaderRole = getDocumentReaderRole();
				documentReaderRole.setMemberAccountList(documentReaderList);
			}
			roleManager.saveRole(db, getDocumentReaderRole(),null);
			if (documentCreatorList!=null) {
				Role documentCreatorRole = getDocumentCreatorRole();
				documentCreatorRole.setMemberAccountList(documentCreatorList);
			}
			roleManager.saveRole(db, getDocumentCreatorRole(),null);
			
			// Extra info (permissions and properties) is written last. Any exception in this block
			// is rethrown as DAOException.
			dao.saveExtraInfo(this);
			
			return id;
		} catch (Exception e) {
			throw new DAOException(e);
		}
	}

	/**
	 * Delegates to update, which inserts only when id is -1.
	 */
	public long insert(DatabaseSession db, Account account) {
		return update(db, account);
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public Date getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}

	public Date getOpenDate() {
		return openDate;
	}

	public void setOpenDate(Date openDate) {
		this.openDate = openDate;
	}

	/**
	 * Open over the half-open range [openDate, closeDate), and a null bound leaves that side
	 * unbounded. With open 10:00 and close 12:00, a check at 10:00 returns true and one at 12:00
	 * returns false. checkDate must not be null.
	 */
	public boolean isOpened(Date checkDate) {
		if (openDate != null) {
			if (checkDate.getTime() < openDate.getTime())
				return false;
		}
		if (closeDate != null) {
			if (checkDate.getTime() >= closeDate.getTime())
				return false;
		}

		return true;
	}

	/**
	 * Returns null when the account lookup fails, logging only at trace level. copy() relies on
	 * that null to skip the id.
	 */
	public Account getRegAccount() {
		try {
			return Application.getHibikiApplication().getAccountManager()
					.getAccountInstance(regAccountId);
		} catch (Exception e) {
			if (log.isTraceEnabled())
				log.trace(e.getMessage());
		}
		return null;
	}

	public void setRegAccountId(int regAccountId) {
		this.regAccountId = regAccountId;
	}

	public Date getRegDate() {
		return regDate;
	}

	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	public Account getUpdAccount() {
		try {
			return Application.getHibikiApplication().getAccountManager()
					.getAccountInstance(updAccountId);
		} catch (Exception e) {
			if (log.isTraceEnabled())
				log.trace(e.getMessage());
		}
		return null;
	}

	public void setUpdAccountId(int updAccountId) {
		this.updAccountId = updAccountId;
	}

	public Date getUpdDate() {
		return updDate;
	}

	public void setUpdDate(Date updDate) {
		this.updDate = updDate;
	}

	public String getPhoneticName() {
		return phoneticName;
	}

	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}

	// Cached instance of authority checker (per account)
	private transient BinderAuthorityChecker cache_authorityChecker;
	// Account id of account used for cache_authorityChecker
	private transient int cache_authorityChecker_mid;

	/**
	 * Caches one checker, for the last account id asked about. Calling with account 5 twice reuses
	 * it, while switching to account 7 rebuilds it. Hook points may supply the checker, and
	 * otherwise the default implementation is used. The cache fields are transient, so a
	 * deserialized binder rebuilds on first use.
	 */
	public BinderAuthorityChecker getAuthorityChecker(Account account) {
		if(account == null) {
			// Fall back to the account of the current request
			account = SessionValidator.getRequestAccount();
			if(account == null)
				return null;
		}
		if(cache_authorityChecker == null || cache_authorityChecker_mid != account.getId()) {
			try {
				// Cleared first, so a failed build leaves no checker for the old account. Because
				// the cache is null, the next call rebuilds.
				cache_authorityChecker = null;
				BinderHookPoints hooks = BRD.getInstance().getHookPoints(this);
				if (hooks != null) {
					cache_authorityChecker = hooks.brdBinderAuthorityChecker(this, account);
				}
				if(cache_authorityChecker == null) {
					cache_authorityChecker = new BinderAuthorityCheckerImpl(this, account);
				}
				cache_authorityChecker_mid = account.getId();
			} catch (BinderHookPointsException e) {
				// During a web request, a hook-loading failure becomes a user-facing
				// ActionErrorException. Outside a request it is rethrown as is, and any other
				// failure is wrapped in UnsupportedOperationException.
				if (SessionValidator.getRequestContext() != null) {
					throw new ActionErrorException("Binder.error.loadHookPoints", "BRD");
				}
				else
					throw e;
			} catch (Exception e) {
				throw new UnsupportedOperationException("failed to get the binder authority checker for binder " +
					getId(), e);
			}
		}
		return cache_authorityChecker;
	}

	private String getLockName() {
		// For id 42 this gives "BINDER-42", so every instance with the same id asks the lock
		// manager for the same named lock.
		return "BINDER-" + id;
	}

	private Lock lock = null;

	/**
	 * The lock is fetched and taken only when this instance holds none, so repeated lock() calls
	 * do nothing until unlock() releases it and clears the field.
	 */
	public synchronized void lock() throws BinderException {
		try {
			if(lock == null) {
				lock = Application.getHibikiApplication().getLockManager().getLock(getLockName());
				lock.lock();
			}
		} catch(Exception e) {
			throw new BinderException(e);
		}
	}

	public synchronized void unlock() throws BinderException {
		try {
			if(lock != null) {
				lock.unlock();
				lock = null;
			}
		} catch(Exception e) {
			throw new BinderException(e);
		}
	}

	private Date cloneDate(Date date) {
		if (date != null) {
			return new Date(date.getTime());
		} else {
			return null;
		}
	}

	/**
	 * Shallow copy: the map is new but the BinderLocalGroup values are shared, unlike
	 * cloneBinderLocalGroupMap, which clones each group.
	 */
	private Map<String, BinderLocalGroup> cloneLocalGroupMap(Map<String, BinderLocalGroup> map) {
		if (map != null) {
			return new HashMap<String, BinderLocalGroup>(map);
		} else {
			return null;
		}
	}

	/**
	 * Reads the source through its getters, which triggers the source's own lazy loads of lists,
	 * roles and extra info. setId runs first, so lazy loads that later setters trigger on this
	 * object use the source's id. A RoleException from the role lists is logged and rethrown as
	 * RuntimeException.
	 */
	public void copy(Binder binder) {
		try {
			setId(binder.getId());
			setName(binder.getName());
			setPhoneticName(binder.getPhoneticName());
			setStatus(binder.getStatus());
			setType(binder.getType());
			
			setAdminList(new AccountList(binder.getAdminList()));
			setViewerList(new AccountList(binder.getViewerList()));
			setFormDesignerList(new AccountList(binder.getFormDesignerList()));
			setDocumentManagerList(new AccountList(binder.getDocumentManagerList()));
			setDocumentReaderList(new AccountList(binder.getDocumentReaderList()));
			setDocumentCreatorList(new AccountList(binder.getDocumentCreatorList()));
			
			setOpenDate(cloneDate(binder.getOpenDate()));
			setCloseDate(cloneDate(binder.getCloseDate()));
			setRegDate(cloneDate(binder.getRegDate()));
			setUpdDate(cloneDate(binder.getUpdDate()));
			
			setDescription(binder.getDescription());
			setRestrictView(binder.isRestrictView());
			// setRestrictViewBasic calls loadExtraInfo on this object. Any stored permissions are
			// therefore loaded before the permit setters below assign the copied maps, and cannot
			// overwrite them.
			setRestrictViewBasic(binder.isRestrictViewBasic());
			setOwnerId(binder.getOwnerId());
			setParentId(binder.getParentId());
			
			// The registering and updating account ids are copied only when the source's account
			// resolves. Otherwise this object keeps its current ids.
			Account reg = binder.getRegAccount();
			if(reg != null)
				setRegAccountId(reg.getId());
			
			Account upd = binder.getUpdAccount();
			if(upd != null)
				setUpdAccountId(upd.getId());
			
			setPermitCreate(cloneLocalGroupMap(binder.getPermitCreate()));
			setPermitRead(cloneLocalGroupMap(binder.getPermitRead()));
			setPermitUpdate(cloneLocalGroupMap(binder.getPermitUpdate()));
			setPermitDelete(cloneLocalGroupMap(binder.getPermitDelete()));
			setPermitBulkOperation(cloneLocalGroupMap(binder.getPermitBulkOperation()));
			// Properties are copied only from another BinderImpl that has them, and the copy is a
			// clone so later edits stay separate.
			if (binder instanceof BinderImpl && ((BinderImpl)binder).getProperties() != null) {
				setProperties((Properties)((BinderImpl) binder).getProperties().clone());
			}
		} catch (RoleException e) {
			log.error(null, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The copy gets id -1, so its update call inserts a new row. Its name is prefixed with the
	 * locale's "prefix.copy" message, or "[COPY]" when that is missing or empty, so "Sales"
	 * becomes "[COPY]Sales". Registration and update dates are cleared, and copiedFrom keeps a
	 * reference to this binder.
	 */
	public CopiedBinder copy(Locale locale) throws BinderException {
		CopiedBinderImpl copy = new CopiedBinderImpl();
		copy.copy(BinderImpl.this);
		copy.setId(-1);
		String prefix = new HibikiMessageTool().getMessageResources().getMessage(
				locale, "prefix.copy");
		prefix = prefix == null || "".equals(prefix) ? "[COPY]" : prefix;
		copy.setName(prefix + name);
		copy.setPhoneticName(prefix + phoneticName);
		copy.setRegDate(null);
		copy.setUpdDate(null);
		copy.copiedFrom = this;
		return copy;
	}

	/**
	 * Inner (non-static) class, so each copy also holds a hidden reference to the BinderImpl that
	 * created it.
	 */
	public class CopiedBinderImpl extends BinderImpl implements CopiedBinder {
		private static final long serialVersionUID = 845618529601565785L;

		private Binder copiedFrom = null;

		public Binder getBinderCopiedFrom() throws BinderException {
			return copiedFrom;
		}

		public CopiedBinder copy() {
			return null;
		}
	}
	
	/**
	 * Every permit getter and setter, and both restrictViewBasic accessors, call loadExtraInfo
	 * first, so the DAO data is in place before any read or overwrite.
	 */
	public Map<String,BinderLocalGroup> getPermitCreate()
	{
		loadExtraInfo();
		return this.permitCreate;
	}
	
	public void setPermitCreate(Map<String,BinderLocalGroup> permitCreate)
	{
		loadExtraInfo();
		this.permitCreate = permitCreate;
	}
	
	public Map<String,BinderLocalGroup> getPermitRead()
	{
		loadExtraInfo();
		return this.permitRead;
	}
	
	public void setPermitRead(Map<String,BinderLocalGroup> permitRead)
	{
		loadExtraInfo();
		this.permitRead = permitRead;
	}
	
	public Map<String,BinderLocalGroup> getPermitUpdate()
	{
		loadExtraInfo();
		return this.permitUpdate;
	}
	
	public void setPermitUpdate(Map<String,BinderLocalGroup> permitUpdate)
	{
		loadExtraInfo();
		this.permitUpdate = permitUpdate;
	}
	
	public Map<String,BinderLocalGroup> getPermitDelete()
	{
		loadExtraInfo();
		return this.permitDelete;
	}
	
	public void setPermitDelete(Map<String,BinderLocalGroup> permitDelete)
	{
		loadExtraInfo();
		this.permitDelete = permitDelete;
	}
	
	public Map<String, BinderLocalGroup> getPermitBulkOperation() {
		loadExtraInfo();
		return permitBulkOperation;
	}

	public void setPermitBulkOperation(Map<String, BinderLocalGroup> permitBulkOperation) {
		loadExtraInfo();
		this.permitBulkOperation = permitBulkOperation;
	}
	
	public boolean isRestrictViewBasic()
	{
		loadExtraInfo();
		return this.restrictViewBasic;
	}
	
	public void setRestrictViewBasic(boolean restrictViewBasic)
	{
		loadExtraInfo();
		this.restrictViewBasic = restrictViewBasic;
	}
	
	/**
	 * The flag is set before the DAO call. The load therefore runs at most once per instance, even
	 * when it throws, and any setter here that it reaches returns at once instead of reloading.
	 * When the DAO reports no stored data, default local groups and empty Properties are applied.
	 */
	private synchronized void loadExtraInfo()
	{
		if (initializedExtraInfo) return;
		initializedExtraInfo = true;
		BinderService service = BinderService.singleton;
			
		// Load new permission settings from Binder
		if (!dao.loadExtraInfo(this))
		{
			service.setDefaultPermitLocalGroup(this);
			setProperties(new Properties());
		}
	}

	public void setProperties(Properties props) {
		properties = props;
	}

	public String getProperty(String name) {
		return getProperty(name, null);
	}

	/**
	 * Lookup order is the stored properties, then configuration key binder.<id>.extrainfo.<name>,
	 * then binder.<key>.extrainfo.<name>, then cabinet.<ancestorId>.extrainfo.<name> for each
	 * ancestor up to the root. For binder 12 under binder 5 under the root, that ends with
	 * cabinet.5.extrainfo.<name>. defaultValue is used when nothing matches.
	 */
	public String getProperty(String name, String defaultValue) {
		loadExtraInfo();
		if (properties.containsKey(name))
			return properties.getProperty(name, defaultValue);
		else {
			Configuration conf = Application.getHibikiApplication().getSystemDefault();
			String value = null;
			// Include configurations for folder hierarchies for any Binder...
			try {
				value = conf.getString(String.format("binder.%s.extrainfo.%s", getId(), name));
				if (value != null) return value;

				value = conf.getString(String.format("binder.%s.extrainfo.%s", getKey(), name));
				if (value != null) return value;

				Binder b = this;
				while (value == null) {
					b = b.getParent();
					// The walk starts at the parent, not this binder, and stops at a null parent
					// or the root's id 0.
					if (b == null || b.getId() == 0)
						break;
					value = conf.getString(String.format("cabinet.%s.extrainfo.%s", b.getId(), name));
				}
			} catch (Exception e) {
				// Configuration errors are logged and the default value is returned.
				log.error("Error: Binder#getProperty("+name+")", e);
			}
			if (value == null) value = defaultValue;
			return value;
		}
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public Properties getProperties() {
		return properties;
	}

	private static BinderLocalGroupFactory groupFactory = BRD.getBinderLocalGroupFactory();

	/**
	 * Treats an expression as a serialized map of local groups and merges the members of each
	 * non-null group into one list. A parse failure is logged and yields an empty list, so such an
	 * expression resolves to no members.
	 */
	private static class BinderLocalGroupParser extends GroupExpressionParser.AbstractGroupExpressionParser {
		private final  Binder binder;

		private BinderLocalGroupParser(Binder binder) {
			this.binder = binder;
		}

		@Override
		public AccountList getMembers(String expression) {
			Map<String,BinderLocalGroup> groupMap;
			try {
				groupMap = groupFactory.parseSerializedString(expression);
				AccountList result = new AccountList();
				for (BinderLocalGroup group : groupMap.values()) {
					// Compute new merge result list, skipping null groups
	            	if(group != null)
						result.merge(group.getMember(binder, null, null));
				}
				return result;
			} catch (BinderException e) {
				log.error(e.getMessage(), e);
				return new AccountList();
			}
		}
	}

	public void sanityCheck() throws InsaneException {
		// Rejects a binder that is its own parent, for example id 7 with parent 7.
		if (id == parent) throw new SameAsParentException();
	}

	public class SameAsParentException extends InsaneException {
		private static final long serialVersionUID = 5468854590506237402L;

	}

	public String getClSystem() {
		return clSystem;
	}

	public void setClSystem(String clSystem) {
		// Surrounding whitespace is stripped, so " A1 " becomes "A1". A blank or all-whitespace
		// value is stored as null.
		this.clSystem = StringUtils.stripToNull(clSystem);
	}

	@Override
	public String toString() {
		return "[Binder #" + id + " - " + name + " ]";
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Master Interface
	 */
	private Master master;
	private MasterView masterView;
	private List<Interface> interfaces;

	/* (non-Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getMaster()
	 */
	@Override
	public Master getMaster() throws SQLException {	
		// Returns null without touching the database when master data is disabled. The check is
		// repeated inside the lock so only one thread loads. Only a persisted master is cached, so
		// a non-persisted result leaves the field null and the next call loads again.
		if(! Master.isEnabled()) return null;
		if(master == null) {
			synchronized (this) {
				if (master == null) {
					Master _master = new MasterDAO(id).loadMaster();
					if(_master != null && _master.isPersisted())	// Check if _master is a persisted copy
						master =_master;
				}
			}
		}
		return master;
	}

	/* (non-Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getInterfaces()
	 */
	@Override
	public List<Interface> getInterfaces() throws SQLException, IOException {
		if(! Master.isEnabled()) return null;
		if(interfaces == null) {
			synchronized (this) {
				if (interfaces == null) {
					// Cached once loaded, so later changes in the database are not seen by this
					// instance.
					interfaces = new InterfaceDAO(id).loadInterfaces();
				}
			}
		}
		return interfaces;
	}

	@Override
	public Interface getInterface(int intfId) throws SQLException, IOException {
		// Ensures the interfaces are loaded, then searches them one by one. Returns null when
		// master data is disabled or no id matches.
		getInterfaces();
		if(this.interfaces != null){
			for(Interface intf : this.interfaces){
				if(intf.getId() == intfId){
					return intf;
				}
			}
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getMasterSuperView()
	 */
	@Override
	public MasterView getMasterSuperView() throws SQLException {
		if(! Master.isEnabled()) return null;
		if(masterView == null) {
			synchronized (this) {
				if(masterView == null) {
					// Calling getMaster while holding the lock works because Java locks are
					// reentrant. Without a master no view is cached, and a later call tries again.
					Master _master = getMaster();
					if(_master != null) {
						masterView = _master.newMasterView();
					}
				}
			}
		}
		return masterView;
	}

	/* (non-Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getImportedInterfaces()
	 */
	@Override
	public List<Interface> getImportedInterfaces() throws Exception {
		// Not cached: every call queries again. The local dao hides the static binder DAO inside
		// this method.
		InterfaceImportDAO dao = new InterfaceImportDAO(getId());
		List<Interface> interfaces = dao.getImportedInterfaces();
		return interfaces;
	}

	// FileStore type used for this Binder
	@Override
	public String getFileStoreType() {
		return fileStoreType;
	}

	public void setFileStoreType(String type) {
		this.fileStoreType = type;
	}
}
