package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.smartdb.extension.WorkflowPrincipalPermissionExtension;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.SerializationUtils;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Read and edit rights for a binder's blocks under one workflow task for one user. Answers are
 * cached per block and record for the life of the instance, and close() must be called to release
 * the session opened for per-record lookups.
 */
public class WorkflowPrincipalPermissions implements FormItemAccessControl {

	/** The task behind these permissions. */
	private final WfActivity_DocumentTask task;

	/** The process that is used to determine document permissions. */
	private final long processNumber;

	/** The smart cabinet. */
	private final SmartCabinet smartCabinet;

	/** The user. */
	private final Account user;

	/** The edit permissions cache. */
	private final Map<String, Boolean> writeCache;

	/** The read permissions cache. */
	private final Map<String, Boolean> readCache;

	/** The session to use to load documents. */
	private Session session;

	/** The binder these permissions apply to. */
	private final Binder binder;

	/** Is this an internal document. */
	private final Boolean isInternalDocument;

	private final Map<Long, Boolean> isInternalDocumentForProcessId;
	private final Map<Long, Boolean> isInternalDocumentForRecordId;

	/**
	 * Creates a new instance.
	 *
	 * @param binder
	 *            the binder these permissions apply to
	 * @param processNumber
	 *            the process that is used to determine document permissions.
	 * @param task
	 *            the task behind these permissions.
	 * @param user
	 *            the user.
	 * @throws BinderException
	 *             if the smart cabinet cannot be loaded
	 */
	public WorkflowPrincipalPermissions(Binder binder, int processNumber, WfActivity_DocumentTask task, Account user) throws BinderException {
		this.binder = binder;
		this.smartCabinet = binder.getSmartCabinet();
		this.task = task;
		this.user = user;

		this.processNumber = processNumber;

		this.writeCache = new HashMap<String, Boolean>();
		this.readCache = new HashMap<String, Boolean>();

		// Every definition carrying this process number is checked. If there is exactly one, its
		// internal flag holds for every record.
		List<WfProcessDefinitionFacade> facades = getFacades(processNumber);
		if (facades.size() == 1) {
			isInternalDocument = task.isInternalDocument(facades.get(0));
			isInternalDocumentForProcessId = null;
		} else {
			// With several definitions the flag is kept per definition id. If all agree it becomes
			// constant; if they are mixed (or there are none) it stays null and is resolved per
			// record.
			isInternalDocumentForProcessId = new HashMap<Long, Boolean>(facades.size());
			for (WfProcessDefinitionFacade f : facades) {
				isInternalDocumentForProcessId.put(f.getId(), task.isInternalDocument(f));
			}
			if (isInternalDocumentForProcessId.containsValue(true) && !isInternalDocumentForProcessId.containsValue(false)) {
				isInternalDocument = true;
			} else if (isInternalDocumentForProcessId.containsValue(false) && !isInternalDocumentForProcessId.containsValue(true)) {
				isInternalDocument = false;
			} else {
				isInternalDocument = null;
			}
		}
		// The per-record cache and the session exist only when the flag cannot be fixed up front.
		isInternalDocumentForRecordId = (isInternalDocument == null) ? new HashMap<Long, Boolean>() : null;
		this.session = (isInternalDocument == null) ? Workflow.getSession() : null;
	}

	/**
	 * Creates a new instance.
	 *
	 * @param binder
	 *            the binder these permissions apply to
	 * @param activity
	 *            the process activity that is used to determine document permissions.
	 * @param user
	 *            the user.
	 */
	public WorkflowPrincipalPermissions(Binder binder, WfStartedActivity activity, Account user) {
		throw new NotImplementedException();
	}

	/**
	 * The session is closed in finally, so it is released even when loading a definition fails.
	 */
	private static List<WfProcessDefinitionFacade> getFacades(int processNumber) {
		Session s = Workflow.getSession();
		try {
			List<WfProcessDefinition> defs = s.createCriteria(WfProcessDefinition.class).add(Restrictions.eq("number", processNumber)).list();
			WfProcessDefinitionManager man = new WfProcessDefinitionManager();
			List<WfProcessDefinitionFacade> facs = new ArrayList<WfProcessDefinitionFacade>();
			for (WfProcessDefinition d : defs) {
				facs.add(man.loadFacade(d));
			}
			return facs;
		} finally {
			s.close();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean canEditItem(FormItem item, DataRecord dataRecord) {
		// An item's rights are always those of the block that contains it.
		FormBlock block = ((AbstractFormItem) item).getBlock();
		return canEditBlock(block, dataRecord);
	}

	/**
	 * Determines if this task is for an internal document or not.
	 * 
	 * @param dataRecord
	 *            the data record for the selected document.
	 * @return <code>true</code> if this is an internal document, otherwise <code>false</code>
	 */
	public boolean isInternalDocument(DataRecord dataRecord) {
		//if this activity always has internal or external documents
		if (isInternalDocument != null) {
			return isInternalDocument;
		}

		//return cached value
		Boolean is = isInternalDocumentForRecordId.get(dataRecord.getRecordId());
		if (is != null) {
			return is;
		}

		// Only a principal task for the same activity definition and the same process number
		// decides. Its process definition id selects the flag recorded at construction.
		List<WfStartedActivity> tasks = WorkflowPermissions.getPrincipalDocumentTask(dataRecord.getRecordId(), session, binder, user);
		for (WfStartedActivity t : tasks) {
			if (t.getActivityDefinition().getId().equals(task.getActivityDefinition().getId())) {
				WfProcessDefinition processDef = t.getStartedProcess().getProcessDefinition();
				if (processDef.getNumber() == processNumber) {
					Long pid = processDef.getId();

					is = (isInternalDocumentForProcessId.get(pid));
					isInternalDocumentForRecordId.put(dataRecord.getRecordId(), is);
					return is;
				}
			}
		}

		// No matching principal task for the record is reported as an error rather than defaulting
		// either way.
		throw new ActionErrorException("error.smartdb.noPrincipal", "Wf", Long.valueOf(dataRecord.getRecordId()));
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean canEditBlock(FormBlock block, DataRecord dataRecord) {
		// Cache key is block id and record id joined by '_'; for example, block 12 and record 345
		// give "12_345".
		String key = String.valueOf(block.getId()) + '_' + String.valueOf(dataRecord.getRecordId());
		if (!writeCache.containsKey(key)) {
			Boolean canEdit = null;

			ExtensionPoints points = ExtensionPoints.getExtensionPoints();
			List<WorkflowPrincipalPermissionExtension> extensions = points.getInstances(WorkflowPrincipalPermissionExtension.class, null);
			// Extensions are asked in order and the first true stops the loop. Otherwise the last
			// non-null answer stands, so a later null keeps an earlier false.
			if (extensions.size() > 0) {
				for (WorkflowPrincipalPermissionExtension extension : extensions) {
					Boolean decision = extension.canEditBlock(this, block, dataRecord);
					if (decision != null) {
						canEdit = decision;
					}
					if (canEdit != null && canEdit) {
						break;
					}
				}
			}

			// Null means no extension decided, so the layout or read-only rules apply.
			if (canEdit == null) {
				//if this is an internal document
				if (isInternalDocument(dataRecord)) {
					//determine if the user can edit the block based on the layout (internal document)
					AbstractBlock tempBlock = (AbstractBlock) SerializationUtils.clone((AbstractBlock) block);
					task.adjustLayoutBlockPermissions_InternalDocument(tempBlock);
					canEdit = tempBlock.canEditIt(user, smartCabinet, dataRecord);
				} else {
					//an external document can be edited unless it is read only
					canEdit = !task.externalDocumentIsReadOnly();
				}
			}
			// Whatever decided the answer, including an extension, is cached, and extensions are
			// not asked again for the same key.
			writeCache.put(key, canEdit);
			return canEdit;
		}
		return writeCache.get(key).booleanValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		// Only non-null when the internal flag is resolved per record.
		if (session != null) {
			session.close();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean canDisplayBlock(FormBlock block, DataRecord dataRecord) {
		String key = String.valueOf(block.getId()) + '_' + String.valueOf(dataRecord.getRecordId());
		if (!readCache.containsKey(key)) {
			Boolean canDisplay = null;

			ExtensionPoints points = ExtensionPoints.getExtensionPoints();
			List<WorkflowPrincipalPermissionExtension> extensions = points.getInstances(WorkflowPrincipalPermissionExtension.class, null);
			if (extensions.size() > 0) {
				for (WorkflowPrincipalPermissionExtension extension : extensions) {
					Boolean decision = extension.canDisplayBlock(this, block, dataRecord);
					if (decision != null) {
						canDisplay = decision;
					}
					if (canDisplay != null && canDisplay) {
						break;
					}
				}

			}
			if (canDisplay == null) {
				//if this is an internal document
				if (isInternalDocument(dataRecord)) {
					//determine if the user can read the block based on the layout (internal document)
					AbstractBlock tempBlock = (AbstractBlock) SerializationUtils.clone((AbstractBlock) block);
					task.adjustLayoutBlockPermissions_InternalDocument(tempBlock);
					canDisplay = tempBlock.canDisplayIt(user, smartCabinet, dataRecord);
				} else {
					//determine if the user can read the block if it is an external document
					canDisplay = block.canDisplayIt(user, smartCabinet, dataRecord);
				}
			}
			readCache.put(key, canDisplay);
			return canDisplay;
		}
		return readCache.get(key).booleanValue();
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public boolean canDisplayItem(FormItem item, DataRecord dataRecord) {
		FormBlock block = ((AbstractFormItem) item).getBlock();
		return canDisplayBlock(block, dataRecord);
	}

	/**
	 * @return the task.
	 */
	public WfActivity_DocumentTask getTask() {
		return task;
	}

	/**
	 * @return the processNumber.
	 */
	public long getProcessNumber() {
		return processNumber;
	}

	/**
	 * @return the smartCabinet.
	 */
	public SmartCabinet getSmartCabinet() {
		return smartCabinet;
	}

	/**
	 * @return the user.
	 */
	public Account getUser() {
		return user;
	}

	/**
	 * @return the session.
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * @return the binder.
	 */
	public Binder getBinder() {
		return binder;
	}

}
