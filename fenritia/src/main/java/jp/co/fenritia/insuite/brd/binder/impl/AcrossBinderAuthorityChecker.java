/*
 * Decides, for one account, which records and form items are visible across the binder subtree
 * rooted at a given binder ID. The constructor builds a BinderTree and gathers the subtree's IDs
 * into a valid set. Each later query checks that set, loads the binder, compares its clSystem with
 * targetClSystem and creates one authority checker per binder. Binders whose checker reports every
 * document visible skip per-record checks afterwards. Binders that fail to load or can hold no
 * visible documents are dropped from the set. Binders, checkers, dbId mappings and item results
 * stay cached for the life of the object.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.rdb.FullHier;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ?oインダ?を跨る参照権?チェック???サポ?トするクラス.
 * 
 * (例) チェック???己?の所有する?oインダ?とその配下の公?設定の?oインダ?の検索する場合.
 *
 */
public class AcrossBinderAuthorityChecker {
	
	private final Log log;
	private final Account checkTarget;
	/**
	 * Subtree IDs still eligible for visibility; failures only ever remove entries, nothing
	 * re-adds them.
	 */
	private final HashSet<Long> valid_binderIds = new HashSet<Long>();
	/**
	 * Binders found to have all documents visible, answered true on every later call without
	 * further checks.
	 */
	private final HashSet<Long> fullyVisible_binderIds = new HashSet<Long>();
	private final HashMap<Long, Binder> binderCache = new HashMap<Long, Binder>();
	/**
	 * An entry here marks that the one-time binder-level check has already run for that binder.
	 */
	private final HashMap<Long, BinderAuthorityChecker> checkerCache = new HashMap<Long, BinderAuthorityChecker>();
	private final BinderTree binderTree;
    private boolean checkRecordACL = true;
    /**
     * Compared with the binder's clSystem, where null and empty count as equal.
     */
    private String targetClSystem = null;

    
    public void setTargetClSystem(String targetClSystem) {
        this.targetClSystem = targetClSystem;
    }

	/**
	 * Constructor
	 */
	public AcrossBinderAuthorityChecker(Log log, Account checkTarget, long rootBinderId, Account binderOwner) throws SQLException {
		this.log = log;
		this.checkTarget = checkTarget;
        // The tree must be built before getTreeFrom is called, and the collected IDs must be in
        // place before any query runs.
        binderTree = new BinderTree(checkTarget, binderOwner);
		binderTree.build();
		FullHier.IdNode tree = binderTree.getTreeFrom(rootBinderId);
		recurseForBinderIds(tree);
	}
	
	/**
	 * 文書単?毎ACLをチェック???するか? (default=TRUE).
	 * 
	 * true: 文書単?毎ACLにより閲覧不可と判定された場合は参照?oインダ?から除外する(*default*)
	 * false: 文書単?毎ACLを無?にし参照?oインダ?に含める (参照可能と判定する場合と、結果検証?の判断材料となる場合です)
	 */
	public void setCheckRecordACL(boolean check) {
		// Read only when a binder's checker is first created, so changing it later leaves
		// already-checked binders as they were.
		this.checkRecordACL = check;
	}


	public FullHier.IdNode getTreeFrom(long id) {
		return binderTree.getTreeFrom(id);
	}
	private void recurseForBinderIds(FullHier.IdNode node) {
		// A node whose children() is null returns here before its ID is added, so it never enters
		// the valid set.
		if(node==null || node.children()==null) return;
		long binderId = node.getId();
		// ?oインダ?/キャビネと同じIDになるので区別つかない.
		log.trace("including binder/cabinet " + node.getId());
		valid_binderIds.add(binderId);
		for (Iterator<FullHier.IdNode> iter = node.children().iterator(); iter.hasNext(); ) {
			FullHier.IdNode cnode = iter.next();
			recurseForBinderIds(cnode);
		}
	}
	
	public Binder getBinder(Long binderId) {
		Binder b = binderCache.get(binderId);
		// Load failures are not cached; the ID is removed from the valid set instead, so
		// isVisible_stepOne rejects it before trying to load again.
		if (b==null) {
			try {
				log.trace("loading binder instance " + binderId);
				b = BRD.getBinderFactory().loadBinder(binderId);
				binderCache.put(binderId, b);
			} catch(Exception e) {
				log.error("failed to load binder " + binderId, e);
				// 除外?oインダ?にする
				valid_binderIds.remove(binderId);
				return null;
			}
		}
		return b;
	}
	public Binder getBinderForDbId(Long dbId) {
		Long binderId = getBinderIdFromDbId(dbId);
		if (binderId==null) return null;
		return getBinder(binderId);
	}
	
	/**
	 * Three-way answer: FALSE hides the record, TRUE means every document in the binder is
	 * visible, and null means the caller must check the record itself.
	 */
	private Boolean isVisible_stepOne(Long binderId, Long recordId) {
		if (!valid_binderIds.contains(binderId)) return false;
		// A fully visible binder returns true here, before the clSystem comparison is reached.
		if (fullyVisible_binderIds.contains(binderId)) return true;
		
		Binder b = getBinder(binderId);
		if (b==null) return false;
        
	    // For example, targetClSystem null matches a binder whose clSystem is "", but not one
	    // whose clSystem is "A".
	    if (!StringUtil.equalWithNullEqualsEmpty(targetClSystem,b.getClSystem())) return false;
		
		BinderAuthorityChecker bac = checkerCache.get(binderId);
		if (bac==null) {
		    // With record ACL checking on, the binder's own getAuthorityChecker is used; otherwise
		    // a plain BinderAuthorityCheckerImpl is built.
		    bac = checkRecordACL ? b.getAuthorityChecker(checkTarget) : new BinderAuthorityCheckerImpl(b, checkTarget); 
			checkerCache.put(binderId, bac);
			try {
				if (!bac.canHaveVisibleDocuments()) {
					log.trace("binder "+binderId+" can not have any visible documents, excluding it.");
					valid_binderIds.remove(binderId);
					return false;
				}
				if (!bac.areAllDocumentsVisible()) {
					// The checker stays cached, so later calls for this binder take the else
					// branch and also return null, sending every record to the per-document check.
					return null;
				}
				log.trace("binder "+binderId+" is fully visible!");
				fullyVisible_binderIds.add(binderId);
				// 何もせずに真を返し, 末尾の shortcut logic をトリガ.
				return true;
			} catch(Exception e) {
				log.error("can not check visibility for binder. binderId : " + binderId, e);
				valid_binderIds.remove(binderId);
				return false;
			}
		} else {
			// 実?load後の呼出し
			return null;
		}
	}

	public boolean isVisible(Long binderId, Long recordId) {
		// For example, a binder with only some documents visible returns null on every call, so
		// the record is loaded and judged by its DocumentAuthorityChecker.
		Boolean basicChecks = isVisible_stepOne(binderId, recordId);
		if (basicChecks!=null) return basicChecks;
		
		DataRecord record = getDataRecord(binderId, recordId);
		if (record==null) return false;

		// 先行処理で作成されたオブジ??の再利用
		BinderAuthorityChecker bac = checkerCache.get(binderId);
		// bac is found in the cache here, because stepOne returns null only for a binder whose
		// checker was already stored.
		try {
			DocumentAuthorityChecker dac
				= bac.getDocumentAuthorityChecker(record);
			if (dac.isViewable()) {
				return true;
			} else {
				return false;
			}
		} catch(BinderException e) {
			log.error(null, e);
			return false;
		}
	}

	/**
	 * Only successful lookups are stored, so an unknown dbId queries the DAO again on each call.
	 */
	private final HashMap<Long,Long> dbIdToBinderIdMap = new HashMap<Long,Long>();
	private Long getBinderIdFromDbId(Long dbId) {
		Long binderId = dbIdToBinderIdMap.get(dbId);
		if (binderId==null) {
			binderId = BRD.getBinderDAO().getBinderIdFromDbId(dbId);
			if (binderId==null) return null;
			dbIdToBinderIdMap.put(dbId,binderId);
		}
		return binderId;
	}
	public boolean isVisibleForDbId(Long dbId, Long recordId) {
		Long binderId = getBinderIdFromDbId(dbId);
		if (binderId==null) return false;
		return isVisible(binderId, recordId);
	}


	
	
	public AcrossBinderAuthorityChecker(Account checkTarget, long rootBinderId, Account binderOwner) throws SQLException {
		this(LogFactory.getLog(AcrossBinderAuthorityChecker.class), checkTarget, rootBinderId, binderOwner);
	}




	public DataRecord getVisibleDataRecord(Long binderId, Long recordId) {
		Boolean basicChecks = isVisible_stepOne(binderId, recordId);
		// Unlike isVisible, the TRUE path still loads the record, and it returns null if loading
		// fails.
		if (Boolean.FALSE.equals(basicChecks)) return null;
		DataRecord record = getDataRecord(binderId, recordId);
		if (Boolean.TRUE.equals(basicChecks)) return record;
		if (record==null) return null;
		// 先行処理で作成されたオブジ??の再利用
		BinderAuthorityChecker bac = checkerCache.get(binderId);
		try {
			DocumentAuthorityChecker dac
				= bac.getDocumentAuthorityChecker(record);
			if (dac.isViewable()) {
				return record;
			} else {
				return null;
			}
		} catch(BinderException e) {
			log.error(null, e);
			return null;
		}
	}
	/**
	 * Uses only binderCache, which isVisible_stepOne fills, so a binder that was never loaded
	 * gives null.
	 */
	private DataRecord getDataRecord(Long binderId, long recordId) {
		log.trace("need to load datarecord " + binderId + "/" + recordId);
		try {
			// ?oインダ?は先行でロ?ド済.
			Binder binder = binderCache.get(binderId);
			if(binder==null) return null;
			SmartCabinet cab = binder.getSmartCabinet();
			SmartDatabase db = cab.getDatabase();
			
			// A SmartDatabaseImpl supplies a lazy-loading record; any other database falls back to
			// get with the account and a null third argument.
			DataRecord record
				= (db instanceof SmartDatabaseImpl)
					? ( ((SmartDatabaseImpl)db).getLazyLoadingRecord(recordId, checkTarget, false) )
					: ( db.get(recordId, checkTarget, null) );
			return record;
		} catch(Exception e) {
			log.error("failed authority check (binderId:"+binderId+", recordId:"+recordId+")", e);
			return null;
		}
	}


	/**
	 * Per dbId, an array holding at [0] the Map<Integer,Boolean> of item results and at [1] the
	 * SmartForm.
	 */
	private final HashMap<Long, Object[]> formCache
		= new HashMap<Long, Object[]>();
	public boolean isVisibleItemForDbId(Long dbId, Integer itemId) {
		Object o = formCache.get(dbId);
		// The binder is resolved even when the form is cached, so a dbId with no binder gives
		// false before any cached item result is read.
		Binder binder = getBinderForDbId(dbId);
		if (binder==null) return false;
		SmartCabinet smartCabinet;
		try {
			smartCabinet = binder.getSmartCabinet();
		} catch (BinderException e) {
			log.error("failed to check item visibility", e);
			return false;
		}
		
		Map<Integer,Boolean> itemsFound;
		SmartForm smartForm;
		if (o==null) {
			itemsFound = new HashMap<Integer,Boolean>();
			smartForm = smartCabinet.getForm();
			formCache.put(dbId, new Object[] { itemsFound, smartForm } );
		} else {
			Object[] pair = (Object[]) o;
			itemsFound = (Map<Integer,Boolean>) pair[0];
			Object found;
			if ( ( found = itemsFound.get(itemId) ) != null ) {
				return (Boolean) found;
			}
			smartForm = (SmartForm) pair[1];
		}
		
		FormItem item = smartForm.findItem(itemId);
		boolean displayable = true;
		// Only AbstractFormItem is tested for the LIST_SEARCH view; other item types count as
		// displayable.
		if (item instanceof AbstractFormItem) {
			displayable = ((AbstractFormItem)item).isDisplayableFor(FormBlock.DisplayView.LIST_SEARCH);
		}
		// NullItem => System??検索先
		if (
			!( item instanceof NullItem )
			&& displayable
			&& item.canDisplayIt(checkTarget, smartCabinet)
		) {
			// Both outcomes are stored per itemId, so canDisplayIt runs at most once for each item
			// of a given dbId.
			itemsFound.put(itemId, true);
			return true;
		} else {
			itemsFound.put(itemId, false);
			return false;
		}
	}


	/**
	 * Gives a form only after isVisibleItemForDbId has created the entry for this dbId, and null
	 * before that.
	 */
	SmartForm getCachedFormForDbId(long dbId) {
		Object[] pair = formCache.get(dbId);
		if (pair != null) {
			return (SmartForm)pair[1];
		}
		return null;
	}

}
