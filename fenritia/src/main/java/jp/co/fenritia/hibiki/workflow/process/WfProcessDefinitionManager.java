package jp.co.fenritia.hibiki.workflow.process;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.process.dao.ProcessDefinitionPropertyDAO;
import jp.co.fenritia.hibiki.workflow.struts.PageBean;
import jp.co.fenritia.hibiki.workflow.struts.extension.WfProcDefManagerExtension;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.util.SortUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class WfProcessDefinitionManager {


	/**
	 * Default Hibernate configuration file.
	 */
	public static final String HIBERNATE_CONFIG = "jp/co/fenritia/hibiki/workflow/hibernate.cfg.xml";

	private static final Log log = LogFactory.getLog(WfProcessDefinitionManager.class);

	private static final List<String> restrictJavaSort = new ArrayList<String>();

	static {
		restrictJavaSort.add("tbl_wf_def_prc.reg_mid");
		restrictJavaSort.add("tbl_wf_def_prc.upd_mid");

	}
	private static final WfProcessDefinition.RevisionStatus[] LATEST_OR_DRAFT = {
		WfProcessDefinition.RevisionStatus.LATEST, WfProcessDefinition.RevisionStatus.DRAFT
	};

	/**
	 * Create a new, empty process definition.
	 *
	 * @return the new process definition
	 */
	WfProcessDefinition createNewProcessDef() {

		return new WfProcessDefinition();
	}



	private Session getSession() {
		return Workflow.getSession();
	}

	public WfProcessDefinition loadDraftedRevision(int number) {
		Session session = getSession();
		try {
			return (WfProcessDefinition) session.createCriteria(WfProcessDefinition.class)
			.add(Restrictions.eq("number", number))
			.add(Restrictions.eq("revisionStatus", WfProcessDefinition.RevisionStatus.DRAFT))
			.uniqueResult();
		} finally {
			session.close();
		}
	}
	/**
	 * Load the latest revision of the process definition.
	 *
	 * @param number the process number
	 * @return the latest process revision, null if not found
	 */
	public WfProcessDefinition loadLatestRevision(int number) {
		Session session = getSession();
		try {
			return loadLatestRevision(session, number);
		} finally {
			session.close();
		}
	}

	private WfProcessDefinition loadLatestRevision(Session session, int number) {
		return (WfProcessDefinition) session.createCriteria(WfProcessDefinition.class)
		.add(Restrictions.eq("number", number))
		.add(Restrictions.eq("revisionStatus", WfProcessDefinition.RevisionStatus.LATEST))
		.uniqueResult();
	}

	/**
	 * Get a list of all revisions of the process definition, newest first.
	 *
	 * @param number the process number
	 * @return the list of all revisions of the process definition, never null
	 */
	public List<WfProcessDefinition> loadAllRevisions(int number) {
		Session session = getSession();
		try {
			return session
			.createCriteria(WfProcessDefinition.class)
			.add(Restrictions.eq("number", number))
			.addOrder(Order.desc("revision"))
			.list();
		} finally {
			session.close();
		}
	}


	public WfProcessDefinition loadRefreshedDefinition(WfProcessDefinition def) {
		if (def.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
			return loadDraftedRevision(def.getNumber());
		} else if (def.getRevisionStatus() == WfProcessDefinition.RevisionStatus.LATEST) {
			return loadLatestRevision(def.getNumber());
		}
		return null;
	}


	/**
	 * Load the template as POJO persistence values without the instance context.
	 * @param def the parent process definition
	 * @return the inialized template
	 */
	public WfProcessDefinitionFacade loadFacade(WfProcessDefinition def) {
		if (def == null) {
			throw new IllegalArgumentException("The WfProcessDefinition cannot be null");
		}
		Session session = getSession();
		try {
			if (def.getRevisionStatus() == WfProcessDefinition.RevisionStatus.LATEST && Workflow.isDefinitionCacheEnabled()) {
				return Workflow.getProcessDefinitionCache().getFacade(def, session);
			} else {
				return loadFacade(def, session);
			}
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	public static WfProcessDefinitionFacade loadFacade(WfProcessDefinition def, Session session) {
		System.currentTimeMillis();

		if (def == null) {
			throw new IllegalArgumentException("The WfProcessDefinition cannot be null");
		}
		WfProcessDefinitionFacade f = new WfProcessDefinitionFacade(def);

		if (def.getPVarSetId() != null) {
			f.setPVarSet(session
			.createSQLQuery("select * from TBL_WF_DEF_PRC_VAR p " +
					"natural join TBL_WF_DEF_PRC_TO_PVAR q " +
			"where q.PVAR_SET_ID = :set_id")
			.addEntity(WfPVarDefinition.class)
			.setParameter("set_id", def.getPVarSetId())
			.list());
		} else {
			f.setPVarSet(new ArrayList<WfPVarDefinition>());
		}
		if (def.getActivitySetId() != null) {
			f.setActivityList(session
			.createSQLQuery("select * from TBL_WF_DEF_ACTV p " +
					"natural join  TBL_WF_DEF_PRC_TO_ACTV q " +
					" where q.ACTV_SET_ID = :set_id order by q.actv_pos ")
					.addEntity(WfActivityDefinition.class)
					.setParameter("set_id", def.getActivitySetId())
			.list());
		} else {

			f.setActivityList(new ArrayList<WfActivityDefinition>());
		}
		if (def.getArrowSetId() != null) {
			f.setArrowSet(session
			.createSQLQuery("select * from TBL_WF_DEF_ARW p " +
					"natural join  TBL_WF_DEF_PRC_TO_ARW q " +
			" where q.ARW_SET_ID = :set_id")
			.addEntity(WfTransitionArrow.class)
			.setParameter("set_id", def.getArrowSetId())
			.list());
		} else {
			f.setArrowSet(new ArrayList<WfTransitionArrow>());
		}
		if (def.getAccountSetId() != null) {
			try {
				f.setAccounts(new ProcessDefinitionAccounts(def.getAccountSetId()));
			} catch (SQLException e) {
				throw new HibernateException("failed to load account set " + def.getAccountSetId(), e);
			}
		} else {
			f.setAccounts(new ProcessDefinitionAccounts());
		}
		return f;
	}


	/**
	 * Load the PVarDefinition instance using the given session.
	 *
	 * @param session the Hibernate session to use
	 * @param def the process definition owning the variable
	 * @param type variable type
	 * @param name variable name
	 * @return the corresponding PVariable instance, null if not found
	 * @deprecated
	 */
	@Deprecated
	public WfPVarDefinition loadPVarDefinition(Session session, WfProcessDefinition def, String type, String name) {
		if (def == null) {
			return null;
		}
		Long setId = def.getPVarSetId();
		if (setId == null) {
			return null;
		}
		return (WfPVarDefinition) session
		.createSQLQuery("select * from TBL_WF_DEF_PRC_VAR p " +
				"natural join TBL_WF_DEF_PRC_TO_PVAR q " +
				"where q.PVAR_SET_ID = :set_id " +
				"and p.VAR_TYPE = :type " +
		"and p.VAR_NAME = :name")
		.addEntity(WfPVarDefinition.class)
		.setParameter("set_id", def.getPVarSetId())
		.setParameter("type", type)
		.setParameter("name", name)
		.uniqueResult();
	}

	/**
	 * Load the PVarDefinition instance using the given session.
	 *
	 * @param session the Hibernate session to use
	 * @param def the process definition owning the variable
	 * @param name variable name
	 * @return the corresponding PVariable instance, null if not found
	 */
	public WfPVarDefinition loadPVarDefinition(Session session, WfProcessDefinition def, String name) {
		if (def == null) {
			return null;
		}
		Long setId = def.getPVarSetId();
		if (setId == null) {
			return null;
		}
		return (WfPVarDefinition) session
		.createSQLQuery("select * from TBL_WF_DEF_PRC_VAR p " +
				"natural join TBL_WF_DEF_PRC_TO_PVAR q " +
				"where q.PVAR_SET_ID = :set_id " +
		"and p.VAR_NAME = :name")
		.addEntity(WfPVarDefinition.class)
		.setParameter("set_id", def.getPVarSetId())
		.setParameter("name", name)
		.uniqueResult();
	}


	/**
	 * Load the WfActivityDefinition instance from the thread-local Hibernate
	 * session.
	 *
	 * @param defActvId the persistent ID
	 * @return the activity definition for the given persistent ID
	 */
	public WfActivityDefinition<?> loadActivityDefinition(long defActvId) {
		return (WfActivityDefinition) Workflow.getThreadLocalHibernateSession().get(WfActivityDefinition.class, defActvId);
	}



	/**
	 * Create a copy of the latest revision of the specified process which is
	 * intended for generating a new process. The instance is not persistent yet.
	 *
	 * @param number the process number
	 * @return the copy, null if no latest revision exists
	 */
	public WfProcessDefinition createLatestRevisionCopy(int number) {
		WfProcessDefinition copy = loadLatestRevision(number);
		if (copy == null) {
			return null;
		}
		copy.setId(null);
		copy.setNumber(0);
		copy.setRevision(0);
		copy.setRevisionStatus(WfProcessDefinition.RevisionStatus.DRAFT);
		copy.setOpenStatus(WfProcessDefinition.OpenStatus.CLOSED);
		copy.setRegDate(null);
		copy.setRegMid(0);
		copy.setUpdDate(null);
		copy.setUpdMid(0);
		return copy;
	}

	public WfProcessDefinition createDraftedRevisionCopy(int number) {
		WfProcessDefinition copy = loadDraftedRevision(number);
		if (copy == null) {
			return null;
		}
		copy.setId(null);
		copy.setNumber(0);
		copy.setRevision(0);
		copy.setRevisionStatus(WfProcessDefinition.RevisionStatus.DRAFT);
		copy.setOpenStatus(WfProcessDefinition.OpenStatus.CLOSED);
		copy.setRegDate(null);
		copy.setRegMid(0);
		copy.setUpdDate(null);
		copy.setUpdMid(0);
		return copy;
	}


	/**
	 * Prepare the process definition for storage in the currently active
	 * database by setting the proper process number and revision information.
	 *
	 * @param process the process to prepare.
	 */
	private void setNumberAndRevision(WfProcessDefinition process) {
		if (process.getNumber() == 0) {
			// prepare a new process for release with a fresh number
			try {
				process.setNumber((int)Application.getHibikiApplication().getNextSequentialNumber("wf_process_no"));
			} catch (SQLException e) {
				throw new HibernateException(e);
			}
			process.setRevision(1);
			process.setId(null);

			// remove binder id if available
			if (process.getBinderInfo() != null) {
				process.getBinderInfo().setId(null);
			}
		} else if (process.getRevisionStatus() != WfProcessDefinition.RevisionStatus.DRAFT){
			// prepare the revision for storage as a major update
			process.setRevision(process.getRevision() + 1);
			// clear the id so that the revision is stored as a new record
			process.setId(null);
			// remove binder id if available
			if (process.getBinderInfo() != null) {
				process.getBinderInfo().setId(null);
			}
		}
	}


	/**
	 * Save a process definition in the given session. When saving a latest
	 * revision, the previous latest revision is marked as OLD.
	 *
	 * @param process the process to save
	 * @param updUser the user responsible for this update
	 */
	private void save(Session session, String now, WfProcessDefinition process, Account updUser) {
		if (StringUtils.isBlank(process.getTitle())) {
			process.setTitle("-");
		}
		if (StringUtils.isBlank(process.getRegDate())) {
			process.setRegDate(now);
			process.setRegMid(updUser.getId());
		}
		process.setUpdMid(updUser.getId());
		process.setUpdDate(now);

		try {
			if (process.getRevisionStatus() == WfProcessDefinition.RevisionStatus.LATEST) {
				WfProcessDefinition old = loadLatestRevision(session, process.getNumber());
				if (old != null) {
					old.setRevisionStatus(WfProcessDefinition.RevisionStatus.OLD);
					session.update(old);
				}
			}

			if (process.getBinderInfo() != null) {
				process.getBinderInfo().prepareToHibernate();
			}

			session.saveOrUpdate(process);

		} catch (NonUniqueObjectException e) {
			// can't save this record if it's based on an old version of the data
			throw new ActionErrorException("error.concurrentSave", "Wf");
		}
	}


	/**
	 * Save an activity definition in the given session.
	 *
	 * @param session the Hibernate session to use
	 * @param activity the activity to save
	 */
	private void save(Session session, WfActivityDefinition activity) {
		if (StringUtils.isBlank(activity.getTitle())) {
			activity.setTitle("-");
		}
		activity.prepareToHibernate();
		session.save(activity);
	}


	/**
	 * Save a transition arrow in the given session. <strong>Note that the IDs
	 * of source and destination activities must already be set.</strong>
	 *
	 * @param session the Hibernate session to use
	 * @param arrow the arrow to save
	 */
	private void save(Session session, WfTransitionArrow arrow) {
		WfActivityDefinition source = arrow.getSource();
		if (source == null || source.getId() < 0) {
			throw new IllegalStateException("cannot save arrow with invalid/missing source " + source);
		}
		WfActivityDefinition dest = arrow.getDestination();
		if (dest != null && dest.getId() < 0) {
			throw new IllegalStateException("cannot save arrow with invalid destination " + dest);
		}
		session.save(arrow);
	}


	/**
	 * Save a process definition in the currently active database as a draft.
	 *
	 * @param process the process to save
	 * @param updUser the user responsible for this update
	 */
	public void saveAsDraftedRevision(WfProcessDefinition process, Account updUser) {
		saveAsDraftedRevision(new WfProcessDefinitionFacade(process), updUser);
	}


	/**
	 * Save a process definition in the currently active database as the
	 * latest revision. Older versions will be marked as such automatically.
	 *
	 * @param process the process to save
	 * @param updUser the user responsible for this update
	 */
	public void saveAsLatestRevision(WfProcessDefinition process, Account updUser) {
		saveAsLatestRevision(new WfProcessDefinitionFacade(process), updUser);
	}

	/**
	 * Check the status of the lists in the facade and store them if they're
	 * "dirty".
	 *
	 * @param session the Hibernate session to use
	 * @param now the current date
	 * @param fac the facade of the process to be saved
	 * @param updUser the person performing this operation
	 */
	private void checkSetIds(Session session, String now, WfProcessDefinitionFacade fac, Account updUser) {

		WfProcessDefinition processDef = fac.getProcessDefinition();

		// worry about Facade's sublists first so that the parent can be saved properly again
		fac.recheckDirty();
		boolean isMysql = SqlUtil.isMySQL();
		// activity set
		if (WfProcessDefinition.ENTITY_SET_IS_DIRTY.equals(processDef.getActivitySetId())) {
			// store activities individually and their ID's as "sets"
			Collection<WfActivityDefinition> m = fac.getActivityUnmodifiableList();
			if (m == null) {
				throw new IllegalStateException("missing activityMap in process facade");
			}

			List<Long> actIds = new ArrayList<Long>();
			List<Integer> idx = new ArrayList<Integer>();
			for (WfActivityDefinition a: m) {
				if (a.isDirty()) {
					if (isMysql) {
						a.setTitle(SqlUtil.replaceSupplementary(a.getTitle()));
						a.setMemo(SqlUtil.replaceSupplementary(a.getMemo()));
					}
					save(session, a);
				}
				actIds.add(a.getId());
				idx.add(idx.size() + 1);
			}
			fac.setActivityList(m);
			try {
				long setId = WfActivityDefinition.getLinkSetDAO().saveList(actIds);
				processDef.setActivitySetId(setId);
			} catch (SQLException e) {
				throw new HibernateException(e);
			}
		}

		// transition arrow set
		if (WfProcessDefinition.ENTITY_SET_IS_DIRTY.equals(processDef.getArrowSetId())) {
			// store transition arrows individually and their ID's as "sets"
			Collection<WfTransitionArrow> m = fac.getArrowUnmodifiableCollection();

			if (m == null) {
				throw new IllegalStateException("missing arrowSet in process facade");
			}
			List<Long> aIds = new ArrayList<Long>();
			for (WfTransitionArrow a: m) {
				if (a.isDirty()) {
					if(isMysql) {
						a.setLabel(SqlUtil.replaceSupplementary(a.getLabel()));
					}
					save(session, a);
				}
				aIds.add(a.getId());
			}
			fac.setArrowSet(m);
			try {
				long setId = Application.getHibikiApplication().getNextSequentialNumber("wf_process_no");
				new DatabaseSessionQueryRunner().batch("insert into TBL_WF_DEF_PRC_TO_ARW values(?,?)", new Object[]{setId}, new Object[]{aIds});
				processDef.setArrowSetId(setId);
			} catch (SQLException e) {
				throw new HibernateException(e);
			}
		}

		// p-var set
		if (WfProcessDefinition.ENTITY_SET_IS_DIRTY.equals(processDef.getPVarSetId())) {
			// store p-vars individually and their ID's as "sets"
			Collection<WfPVarDefinition> m = fac.getPVarUnmodifiableCollection();
			if (m == null) {
				throw new IllegalStateException("missing pVarMap in process facade");
			}
			List<Long> pVarIds = new ArrayList<Long>();
			for (WfPVarDefinition p: m) {
				if (p.isDirty()) {
					if (isMysql) {
						p.setComment(SqlUtil.replaceSupplementary(p.getComment()));
					}

					session.save(p);
				}
				pVarIds.add(p.getId());
			}
			fac.setPVarSet(m);

			try {
				long setId = Application.getHibikiApplication().getNextSequentialNumber("wf_process_no");
				new DatabaseSessionQueryRunner().batch("insert into TBL_WF_DEF_PRC_TO_PVAR values(?,?)", new Object[]{setId}, new Object[]{pVarIds});
				processDef.setPVarSetId(setId);
			} catch (SQLException e) {
				throw new HibernateException(e);
			}

		}

		if (WfProcessDefinition.ENTITY_SET_IS_DIRTY.equals(processDef.getAccountSetId())) {
			// store account lists individually and their ID's as "sets"
			ProcessDefinitionAccounts ac = fac.getAccounts();

			if (ac == null) {
				throw new IllegalStateException("missing account lists in process facade");
			}
			try {
				long setId = ac.save();
				processDef.setAccountSetId(setId);
			} catch (SQLException e) {
				throw new HibernateException(e);
			}
		}
	}

	/**
	 * Save all the changes made to this process instance in the fac as a
	 * new draft.
	 *
	 * @param fac the facade containing the changes to save
	 * @param updUser the person performing this operation
	 */
	public void saveAsDraftedRevision(WfProcessDefinitionFacade fac, Account updUser) {
		if (fac.getId() == null && fac.getNumber() != 0) {
			throw new IllegalArgumentException("cannot create a second draft for process number " + fac.getNumber());
		}


		String now = DateUtil.serializeDate();

		Session session = Workflow.getSession();

		try {
			Transaction t = session.beginTransaction();

			WfProcessDefinition.RevisionStatus beforeSaveRevision = fac.getProcessDefinition().getRevisionStatus();
			checkSupplementary(fac);
			_saveAsDraftedRevision(session, now, t, fac, updUser);

			//here is the hook point
			if(beforeSaveRevision != WfProcessDefinition.RevisionStatus.LATEST) {
				saveExtensionInfo(session.connection(),fac,updUser);
			}


			t.commit();
		} catch (StaleObjectStateException e) {
			log.info("processId:" + fac.getId(),e);
			throw new ActionErrorException("error.concurrentSave", "Wf");
		} finally {
			session.close();
		}
	}

	public void saveDraftedAndLatestRevision(WfProcessDefinitionFacade facDraft, WfProcessDefinitionFacade facLatest, Account updUser) {
		if (facDraft.getId() == null && facDraft.getNumber() != 0) {
			throw new IllegalArgumentException("cannot create a second draft for process number " + facDraft.getNumber());
		}

		String now = DateUtil.serializeDate();

		Session session = Workflow.getSession();

		try {
			Transaction t = session.beginTransaction();

			checkSupplementary(facDraft);
			checkSupplementary(facLatest);


			_saveAsDraftedRevision(session, now, t, facDraft, updUser);

			_saveAsLatestRevision(session, now, t, facLatest, updUser);
			
			saveExtensionInfo(session.connection(),facLatest ,updUser);
			
			t.commit();
		} catch (StaleObjectStateException e) {
			throw new ActionErrorException("error.concurrentSave","Wf");
		} finally {
			session.close();
		}
	}



	public void _saveAsDraftedRevision(Session session, String now, Transaction t, WfProcessDefinitionFacade fac, Account updUser) {


		checkSetIds(session, now, fac, updUser);
		WfProcessDefinition processDef = fac.getProcessDefinition();
		// save the process itself
		setNumberAndRevision(processDef);
		processDef.setRevisionStatus(WfProcessDefinition.RevisionStatus.DRAFT);
		save(session, now, processDef, updUser);

		//save category
		ProcessCategoryManager.saveCategoryLink(processDef.getId(), fac.getCategoryId());
		ProcessDefinitionPropertyDAO.saveProperties(session, processDef.getId(), fac.getProperties());
	}

	private void _saveAsLatestRevision(Session session, String now, Transaction t, WfProcessDefinitionFacade fac, Account updUser) {

		checkSetIds(session, now, fac, updUser);
		WfProcessDefinition processDef = fac.getProcessDefinition();
		// save the process itself
		setNumberAndRevision(processDef);
		processDef.setRevisionStatus(WfProcessDefinition.RevisionStatus.LATEST);
		save(session, now, processDef, updUser);

		session.createSQLQuery("DELETE FROM TBL_WF_PRC_NO_TO_ACCOUNTS WHERE PRC_NO = ?")
		.setInteger(0, processDef.getNumber())
		.executeUpdate();
		if (processDef.getAccountSetId() != null) {
			session.createSQLQuery("INSERT INTO TBL_WF_PRC_NO_TO_ACCOUNTS SELECT ?,ROLE_TYPE,MID FROM TBL_WF_DEF_PRC_TO_ACCOUNTS WHERE ACCOUNT_SET_ID = ?")
			.setInteger(0, processDef.getNumber())
			.setLong(1, processDef.getAccountSetId())
			.executeUpdate();
		}

		//save category
		ProcessCategoryManager.saveCategoryLink(fac.getId(), fac.getCategoryId());
		ProcessDefinitionPropertyDAO.saveProperties(session, processDef.getId(), fac.getProperties());
	}

	/**
	 * Save all the changes made to this process instance as a new
	 * revision.
	 *
	 * @param fac the WfProcessDefinitionFacade representing the process to save
	 * @param updUser the person performing this operation
	 */
	public void saveAsLatestRevision(WfProcessDefinitionFacade fac, Account updUser) {

		String now = DateUtil.serializeDate();

		Session session = Workflow.getSession();
		try {
			Transaction t = session.beginTransaction();
			checkSupplementary(fac);
			_saveAsLatestRevision(session, now, t, fac, updUser);

			//here is the hook point
			saveExtensionInfo(session.connection(),fac,updUser);

			t.commit();
		} catch (StaleObjectStateException e) {
			throw new ActionErrorException("error.concurrentSave","Wf");
		} finally {
			session.close();
		}
	}


	/**
	 * Delete the specified process definition. A draft is removed; any other
	 * revision is marked as <em>DELETED</em> and its draft is removed.
	 *
	 * @param process the instance to delete
	 * @param updUser the person performing this operation
	 */
	public void delete(WfProcessDefinition process, Account updUser) throws SQLException {
		delete(process.getId(), updUser);
		process.setRevisionStatus(WfProcessDefinition.RevisionStatus.DELETED);
	}

	public void deleteWithCheck(WfProcessDefinition process, Account updUser) throws SQLException {
		String now = DateUtil.serializeDate();


		Session session = Workflow.getSession();
		try {
			Transaction t = session.beginTransaction();
			if (process.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
				session.delete(process);
			} else {
				process.setRevisionStatus(WfProcessDefinition.RevisionStatus.DELETED);
				WfProcessDefinition draft = loadDraftedRevision(process.getNumber());
				if (draft != null) {
					session.delete(draft);
				}
				save(session, now, process, updUser);
			}

			deleteExtensionInfo(session.connection(), process,updUser);

			t.commit();
		} catch (NonUniqueObjectException e) {
			// can't delete this record if it's based on an old version of the data
			throw new ActionErrorException("error.concurrentSave", "Wf");
		} catch (StaleObjectStateException e) {
			throw new ActionErrorException("error.concurrentSave", "Wf");
		} finally {
			session.close();
		}
		process.setRevisionStatus(WfProcessDefinition.RevisionStatus.DELETED);
	}


	/**
	 * Delete the specified process definition. A draft is removed; any other
	 * revision is marked as <em>DELETED</em> and its draft is removed.
	 *
	 * @param processId the process ID
	 * @param updUser the person performing this operation
	 */
	public void delete(Long processId, Account updUser) throws SQLException {
		if (processId == null) {
			throw new IllegalArgumentException("cannot delete a WfProcessDefinition that has no id");
		}

		String now = DateUtil.serializeDate();


		Session session = Workflow.getSession();
		try {
			Transaction t = session.beginTransaction();
			WfProcessDefinition process = (WfProcessDefinition) session.get(WfProcessDefinition.class, processId);
			if (process == null) {
				throw new IllegalArgumentException("could not find a WfProcessDefinition with id " + processId);
			}

			if (process.getRevisionStatus() == WfProcessDefinition.RevisionStatus.DRAFT) {
				session.delete(process);
			} else {
				process.setRevisionStatus(WfProcessDefinition.RevisionStatus.DELETED);
				WfProcessDefinition draft = loadDraftedRevision(process.getNumber());
				if (draft != null) {
					session.delete(draft);
				}
				save(session, now, process, updUser);
			}

			deleteExtensionInfo(session.connection(), process,updUser);

			t.commit();

		} finally {
			session.close();
		}
	}



	public List<WfProcessDefinition> listVisible(Account user, Order order, int from, int to) throws SQLException {

		Session session = getSession();
		try {
			return visible(session, user)
			.addOrder(order)
			.setFirstResult(from)
			.setMaxResults(to - from)
			.list();
		} finally {
			session.close();
		}
	}

	private Criteria visible(Session session, Account user)  {
		return session.createCriteria(WfProcessDefinition.class)
		.add(Restrictions.in("revisionStatus", LATEST_OR_DRAFT));
	}



	public int countVisible(Account user)  throws SQLException {
		Session session = getSession();
		try {
			return (Integer) visible(session, user)
			.setProjection(Projections.rowCount())
			.uniqueResult();
		} finally {
			session.close();
		}
	}

	/**
	 * Convenience method to execute a count SQL query and return the result.
	 *
	 * @param whereSql the (partial) SQL query, e.g. " FROM foo WHERE bar = 1"
	 * @return the number of matching instances
	 */
	public int countRecord(String whereSql) {
		String sql = "SELECT COUNT(*) " + whereSql;
		Session session = getSession();
		Object obj;
		try {
			obj = session.createSQLQuery(sql).uniqueResult();
		} finally {
			session.close();
		}
		if (obj instanceof Number) {
			return ((Number) obj).intValue();
		} else {
			return (Integer) obj;	
		}
	}


	/**
	 * Create an SQL command to list all available process definitions.
	 *
	 * @param user the user for whom the SQL command should be created
	 * @param cond the search condition
	 * @return the SQL query
	 * @throws RoleException if the user role could not be retrieved
	 */
	public String listSQL(Account user, SearchCondition cond) throws RoleException {

		StringBuilder sql = new StringBuilder();
		StringBuilder sqlLatestExist = new StringBuilder();
		sqlLatestExist.append("  exists (")
		.append("  SELECT * FROM TBL_WF_DEF_PRC p2")
		.append("  WHERE proc.PRC_NO = p2.PRC_NO AND p2.PRC_REV_STATUS = 'LATEST') ");

		String listString = PrincipalAndProxy.isRobot(user) ? null : WfStartedProcessManager.makeUserListSQL(user);
		sql.append(" FROM TBL_WF_DEF_PRC proc WHERE proc.PRC_NO >=0 ");
		if (cond.getBoolean("startableOnly",   false)) {
			sql.append(" AND exists (")
			.append("  SELECT * FROM TBL_WF_DEF_PRC_TO_ACCOUNTS account")
			.append("  WHERE proc.ACCOUNT_SET_ID = account.ACCOUNT_SET_ID AND account.ROLE_TYPE = '1'");

			if (listString != null) {
				sql.append("  AND account.MID IN ").append(listString);
			}

			sql.append("  )");
		} else if (!cond.getBoolean("adminMode",   false)) {

			//if not admin
			String rolesString = "'2','3','4'";
			String userModeRoles = cond.getString("userModeRoles");

			if (userModeRoles != null) {
				rolesString = FluentIterable.of(userModeRoles.split(",")).transform(new Function<String, String>() {
					@Override
					public String apply(String input) {
						return String.format("'%s'", input.replace("'", "''"));
					}
				}).join(Joiner.on(","));
			}

			StringBuilder sqlAuth = new StringBuilder();
			sqlAuth.append(" exists (")
			.append("  SELECT * FROM TBL_WF_DEF_PRC_TO_ACCOUNTS account")
			.append("  WHERE proc.ACCOUNT_SET_ID = account.ACCOUNT_SET_ID AND account.ROLE_TYPE IN ("+rolesString+")");

			if (listString != null) {
				sqlAuth.append("  AND account.MID IN ").append(listString);
			}

			sqlAuth.append("  )");


			StringBuilder sqlDraft = new StringBuilder();
			sqlDraft.append(" (PRC_REV_STATUS = 'DRAFT' AND (");
			//drafts only when no LATEST revision exists
			sqlDraft.append(" NOT ").append(sqlLatestExist)
			.append(" AND ")
			.append(sqlAuth);
			sqlDraft.append("))");

			StringBuilder sqlLatest = new StringBuilder();
			sqlLatest.append(" (PRC_REV_STATUS = 'LATEST' AND (");
			sqlLatest.append(sqlAuth);
			sqlLatest.append("))");
			sql.append(" AND (");
			sql.append(sqlDraft)
			.append(" OR ")
			.append(sqlLatest);
			sql.append(" )");
		} else {
			// for admin

			StringBuilder sqlDraft = new StringBuilder();
			sqlDraft.append(" (PRC_REV_STATUS = 'DRAFT' AND (");
			//drafts only when no LATEST revision exists
			sqlDraft.append(" NOT ").append(sqlLatestExist);
			sqlDraft.append("))");

			StringBuilder sqlLatest = new StringBuilder();
			sqlLatest.append(" (PRC_REV_STATUS = 'LATEST' ");
			sqlLatest.append(")");
			sql.append(" AND (");
			sql.append(sqlDraft)
			.append(" OR ")
			.append(sqlLatest);
			sql.append(" )");
		}

		if (cond.getBoolean("showLatestOnly",  false)) {
			sql.append("  AND proc.PRC_REV_STATUS = 'LATEST' ");
		} else {
			sql.append("  AND proc.PRC_REV_STATUS IN ('LATEST','DRAFT')");
		}
		if (cond.getBoolean("openStatus",  false)) {
			sql.append("  AND proc.PRC_OPEN_STATUS = 'OPENED'");
		}
		if (cond.getBoolean("closedStatus",  false)) {
			sql.append("  AND proc.PRC_OPEN_STATUS = 'CLOSED'");
		}

		if (cond.getBoolean("editable",   false)) {
			sql.append(" AND exists (")
			.append("  SELECT * FROM TBL_WF_DEF_PRC_TO_ACCOUNTS account")
			.append("  WHERE proc.ACCOUNT_SET_ID = account.ACCOUNT_SET_ID AND account.ROLE_TYPE = '3'");

			if (listString != null) {
				sql.append("  AND account.MID IN ").append(listString);
			}

			sql.append("  )");
		}

		if (cond.getBoolean("myself",   false)) {
			sql.append(" AND proc.REG_MID = '").append(user.getId()).append("'");
		}

		String searchTitle = cond.getSearchTitle();
		if (searchTitle != null && searchTitle.length() > 0) {
			sql.append(" AND proc.PRC_TITLE like '%" + searchTitle.replaceAll("'", "''") + "%'");
		}

		String searchCategory = cond.getString("searchCategory");
		if (searchCategory != null && searchCategory.length() > 0) {
			sql.append(" and exists (select 'x' from tbl_wf_category_link link where proc.DEF_PRC_ID=link.DEF_PRC_ID and ")
			.append(WhereinClipper.singleton.makeSQL(getSearchCategoryIds(searchCategory), "category_id"))
			.append(")");
		}

		return sql.toString();
	}

	private List<Long> getSearchCategoryIds(String s) {
		List<Long> r = Lists.newArrayList();
		for (String id: s.split(",")) {
			r.add(Long.valueOf(id));
		}
		return r;
	}


	/**
	 * List the requested process definitions according to the provided list
	 * parameters.
	 *
	 * @param user the user to whom the results should be returned
	 * @param cond the condition to list templates and processes
	 * @param sort the desired sort option
	 * @param page the paging information
	 * @return a collection of process definition instances
	 */
	@SuppressWarnings("unchecked")
	public List<WfProcessDefinition> list(Account user, SearchCondition cond, SortBean sort, PageBean page) throws SQLException, RoleException {
		Session session = getSession();
		try {
		String whereSql = listSQL(user, cond);

		String sql = "";
		String uniqueSortKey = "proc.def_prc_id";

		if (restrictJavaSort.contains(sort.getKey())) {

			// these keys are sorted in Java instead of SQL
			sql = "SELECT {proc.*} " + whereSql;
			List<WfProcessDefinition> result = session.createSQLQuery(sql).addEntity("proc", WfProcessDefinition.class).list();

			result = SortUtil.sortDBResutl(result, sort, -1);

			page.setRecordCount(result.size());
			return result.subList(page.getFirstIndex() - 1, page.getEndIndex());
		}

		// replace the table name in the sort key with the alias (proc.)
		String strSortKey = sort.getKey().replaceFirst("tbl_wf_def_prc", "proc");
		if (strSortKey.equals("proc.prc_memo")) {
			// 「""」と「NULL」を同じ順位として扱うため、一時的なカラム「null_sort_val」を設定する
			sql = "SELECT {proc.*},"
			+ "case when " + strSortKey + " is null then 0 when proc.prc_memo = '' then 0 else 1 end as null_sort_val "
			+ whereSql;
			sql += " ORDER BY null_sort_val desc, ";
		} else {
			sql = "SELECT {proc.*} "
			+ whereSql;
			sql += " ORDER BY  ";
		}

		sql +=  SqlUtil.concat(" ", new String[]{strSortKey, uniqueSortKey});

		sql += sort.getOrder() == 1 ? " ASC " : " DESC ";

		SQLQuery query = session.createSQLQuery(sql).addEntity("proc", WfProcessDefinition.class);
		query.setFirstResult(page.getFirstIndex() - 1);
		query.setMaxResults(page.getNumberPerPage());

		int recordCount = countRecord(whereSql);
		page.setRecordCount(recordCount);
		if(recordCount > 0){
			return query.list();
		}
		else {
			return new ArrayList<WfProcessDefinition>();
		}
		} finally {
			session.close();
		}
	}


	/**
	 * Retrieve a list of all process definition linked to the specified binder.
	 *
	 * @param binderId the binder for which additional process definitions should be retrieved
	 * @param user the user to whom the list is to be presented
	 * @return the list of process defintions that may spawn smart DB instances, can be empty
	 */
	public List<WfProcessDefinitionSmartDB> findProcessDefinitionSmartDBList(long binderId, Account user) {
		return findProcessDefinitionSmartDBList(binderId, user, null);
	}

	/**
	 * Retrieve a list of all process definition linked to the specified binder.
	 *
	 * @param binderId the binder for which additional process definitions should be retrieved
	 * @param user the user to whom the list is to be presented
	 * @param cond the search condition, may be null
	 * @return the list of process defintions that may spawn smart DB instances, can be empty
	 */
	@SuppressWarnings("unchecked")
	public List<WfProcessDefinitionSmartDB> findProcessDefinitionSmartDBList(long binderId, Account user, SearchCondition cond) {
		StringBuilder sql = new StringBuilder();

		sql.append(" SELECT brd.* FROM TBL_WF_DEF_PRC_SMARTDB brd, TBL_WF_DEF_PRC proc ");
		sql.append("  WHERE brd.DEF_PRC_ID = proc.DEF_PRC_ID AND proc.PRC_NO >=0 ");

		if (user != null && !PrincipalAndProxy.isRobot(user)) {
			String listString = WfStartedProcessManager.makeUserListSQL(user);
			sql.append(" AND exists (")
			.append("  SELECT * FROM TBL_WF_DEF_PRC_TO_ACCOUNTS account")
			.append("  WHERE proc.ACCOUNT_SET_ID = account.ACCOUNT_SET_ID AND account.ROLE_TYPE = '1'");
			sql.append("  AND account.MID IN ").append(listString);
			sql.append("  )");
		}

		if (cond != null && cond.getBoolean("showLatestOnly", true) == false) {
			sql.append("  AND proc.PRC_REV_STATUS IN ('LATEST','DRAFT')");
		}
		else {
			sql.append("  AND proc.PRC_REV_STATUS = 'LATEST' ");
		}
		if (cond == null || cond.getBoolean("openStatus", true)) {
			sql.append("  AND proc.PRC_OPEN_STATUS = 'OPENED'");
		}

		sql.append(" AND brd.BINDER_ID =:binderId ");
		sql.append(" ORDER BY proc.PRC_PHONETIC_TITLE ASC,proc.UPD_DATE DESC ");

		List<WfProcessDefinitionSmartDB> result;
		Session session = getSession();
		try {
			result = session
			. createSQLQuery(sql.toString())
			. addEntity(WfProcessDefinitionSmartDB.class)
			. setParameter("binderId", binderId)
			.list();
		} finally {
			session.close();
		}

		return result;
	}

	/**
	 * Retrieve the first WfProcessDefinitionSmartDB object for the specified
	 * binder from the currently active datbase.
	 *
	 * @param binderId the binder for which the object should be retrieved
	 * @param user the user on whose start permission the result will be based on
	 * @param checkAuth unused
	 * @return the WfProcessDefinitionSmartDB object for the specified binder id, null if none
	 * @deprecated
	 */
	@Deprecated
	public WfProcessDefinitionSmartDB findProcessDefinitionSmartDB2(long binderId, Account user, boolean checkAuth) {
		List<WfProcessDefinitionSmartDB> result = findProcessDefinitionSmartDBList(binderId, user);
		if (result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}

	private void saveExtensionInfo(Connection conn, WfProcessDefinitionFacade process, Account user) {

		ExtensionPointTool tool = new ExtensionPointTool();

		tool.init(null);

		List<WfProcDefManagerExtension> points = tool.getInstances(WfProcDefManagerExtension.class);
		if (points != null && points.size() > 0) {
			for (WfProcDefManagerExtension point : points) {
				try {
					point.saveProcessExtensionInfo(conn, process, user);
				} catch (Throwable e) {
					log.info("processId:" + process.getId(), e);
					throw new ActionErrorException("error.concurrentSave", "Wf");
				}
			}
		}
	}

	private void deleteExtensionInfo(Connection conn, WfProcessDefinition process, Account user) {

		ExtensionPointTool tool = new ExtensionPointTool();

		tool.init(null);

		List<WfProcDefManagerExtension> points = tool.getInstances(WfProcDefManagerExtension.class);
		if (points != null && points.size() > 0) {
			for (WfProcDefManagerExtension point : points) {
				try {
					point.deleteProcessExtensionInfo(conn, process, user);
				} catch (Throwable e) {
					log.info("processId:" + process.getId(), e);
					throw new ActionErrorException("error.concurrentSave", "Wf");
				}
			}
		}
	}

	private void checkSupplementary(WfProcessDefinitionFacade fac) {
		if (SqlUtil.isMySQL()) {
			fac.setTitle(SqlUtil.replaceSupplementary(fac.getTitle()));
			fac.setPhoneticTitle(SqlUtil.replaceSupplementary(fac.getPhoneticTitle()));
			fac.setMemo(SqlUtil.replaceSupplementary(fac.getMemo()));
		}
	}
}
