/*
 * Identifies one record in a binder by binder id and record id, and carries optional per-block
 * read and write role selectors and inherit flags for that record. The three maps are keyed by
 * block id. After setBlockPermissions or setBlockInheritPermissions, a block touched by the call
 * is not held in inheritors and in readers or writers at the same time. The text form is
 * "<binderId> <recordId>", optionally followed by the XML-encoded bean of the maps, and the String
 * constructor parses that same form back through fromBean. loadDocument turns the id pair into a
 * loaded document, using lazy loading when it is configured and the database supports it.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.role.Role;
import jp.co.fenritia.hibiki.workflow.role.RoleManager;
import jp.co.fenritia.hibiki.workflow.util.WfXmlUtil;
import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockList;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;

public class BinderRecord implements XMLEncodable {

	private static final long serialVersionUID = 1L;
	
	private long binderId;
	private long recordId;

	/**
	 * Each value is a role-selector string built by RoleManager.addToString or removeFromString. A
	 * missing key means no explicit setting for that block.
	 */
	private Map<Integer, String> readers = new HashMap<Integer, String>();	// Map<blockId, roleSelectorString>
	private Map<Integer, String> writers = new HashMap<Integer, String>();	// Map<blockId, roleSelectorString>
	/**
	 * Only true is ever put here by this class. fromBean may replace the map with whatever the
	 * bean holds, including null, which isInheritor tolerates.
	 */
	private Map<Integer, Boolean> inheritors = new HashMap<Integer, Boolean>();
	
	public BinderRecord(long binderId, long recordId) {
		this.binderId = binderId;
		this.recordId = recordId;
	}
	
	/**
	 * Splits on whitespace into at most three parts, so the encoded bean may itself contain
	 * spaces. For example, "12 345" gives binder 12, record 345 and empty maps. A third part
	 * replaces all three maps, and a decode failure is rethrown as IllegalArgumentException. Fewer
	 * than two tokens, or non-numeric ids, throw straight from the array access or Long.valueOf.
	 */
	public BinderRecord(String str) {
		String[] s = StringUtils.split(str, null, 3);
		this.binderId = Long.valueOf(s[0]);
		this.recordId = Long.valueOf(s[1]);
		if (s.length > 2) {
			try {
				this.fromBean(WfXmlUtil.decodeToAttributeMap(s[2]));
			} catch (Exception e) {
				throw new IllegalArgumentException("invalid binder record data string: " + str, e);
			}
		}
	}

	public long getBinderId() {
		return binderId;
	}
	public long getRecordId() {
		return recordId;
	}
	
	/**
	 * Looked up through the binder service on every call; nothing is cached.
	 */
	public String getTitle() {
		return BinderService.singleton.getDocumentTitle(this.getBinderId(), this.getRecordId());
	}
	
	/**
	 * Produces a query fragment without a leading '?', e.g. binderId=12&recordId=345.
	 */
	public String getUrl() {
		return String.format("binderId=%d&recordId=%d", this.binderId, this.recordId);
	}

	/**
	 * Returns null, not an empty list, when the block has no entry or its value is null.
	 */
	public List<Role> getReaders(int blockId){
		return selectRoleList(readers, blockId);
	}

	public List<Role> getWriters(int blockId){
		return selectRoleList(writers, blockId);
	}
	
	/**
	 * True only when the map holds Boolean.TRUE for the block; a missing entry, false, or a null
	 * map all give false.
	 */
	public boolean isInheritor(int blockId) {
		if (inheritors == null)
			return false;
		
		Boolean bl = inheritors.get(blockId);
		if (bl != null && bl) {
			return true;
		}

		return false;
	}

	/**
	 * A null canRead or canWrite leaves that side untouched, and when both are null the method
	 * returns before blockIds is even checked. Every id is validated before any map changes, so
	 * one bad token leaves the record unchanged. Example: "1, 3" with canRead=true adds the role
	 * to the reader selectors of blocks 1 and 3 and drops their inherit flags.
	 */
	public void setBlockPermissions(String blockIds, Role targetRole, Boolean canRead, Boolean canWrite) {
		if (canRead == null && canWrite == null)
			return;
		if (StringUtils.isBlank(blockIds))
			throw new IllegalArgumentException("block id selector string cannot be blank");
		
		// split skips empty tokens and stripAll trims spaces, so " 1,,3 " yields the ids 1 and 3.
		String[] blocks = StringUtils.stripAll(StringUtils.split(blockIds, ','));
		
		for (String b: blocks)
			if (!StringUtil.isIntegerString(b))
				throw new IllegalArgumentException("unsupported block id selector string " + blockIds);
		
		for (String b: blocks) {
			Integer bi = Integer.valueOf(b);

			if (canRead != null) {
				String current = readers.get(bi);
				// Removing a role stores whatever removeFromString returns, so the key stays
				// present.
				readers.put(bi, canRead ? RoleManager.addToString(current, targetRole) : RoleManager.removeFromString(current, targetRole));
				inheritors.remove(bi);
			}
			
			if (canWrite != null) {
				String current = writers.get(bi);
				writers.put(bi, canWrite ? RoleManager.addToString(current, targetRole) : RoleManager.removeFromString(current, targetRole));
				inheritors.remove(bi);
			}
		}
	}
	
	public void clearBlockPermissions() {
		readers.clear();
		writers.clear();
		inheritors.clear();
	}
	
	/**
	 * Marking a block as inheriting discards its explicit reader and writer selectors.
	 */
	public void setBlockInheritPermissions(String blockIds) {
		if (StringUtils.isBlank(blockIds))
			throw new IllegalArgumentException("block id selector string cannot be blank");
		
		String[] blocks = StringUtils.stripAll(StringUtils.split(blockIds, ','));
		
		for (String b: blocks)
			if (!StringUtil.isIntegerString(b))
				throw new IllegalArgumentException("unsupported block id selector string " + blockIds);
		
		for (String b: blocks) {
			Integer bi = Integer.valueOf(b);
			
			inheritors.put(bi, true);
			readers.remove(bi);
			writers.remove(bi);
		}
	}
	
	public void clearBlockPermissions(String blockIds) {
		if (StringUtils.isBlank(blockIds))
			throw new IllegalArgumentException("block id selector string cannot be blank");
		
		String[] blocks = StringUtils.stripAll(StringUtils.split(blockIds, ','));
		
		for (String b: blocks)
			if (!StringUtil.isIntegerString(b))
				throw new IllegalArgumentException("unsupported block id selector string " + blockIds);
		
		for (String b: blocks) {
			Integer bi = Integer.valueOf(b);
			
			readers.remove(bi);
			writers.remove(bi);
			inheritors.remove(bi);
		}
	}
	
	/**
	 * Linear scan comparing each boxed key with the int block id. Returns null when no key
	 * matches.
	 */
	private List<Role> selectRoleList(Map<Integer, String> selectedMap, int blockId) {
		for (Integer blockIds: selectedMap.keySet()) {
			String members = selectedMap.get(blockIds);
			
			if (blockIds.equals(blockId)) {
				if (members == null)
					return null;
				
				return RoleManager.fromString(members);
			}
		}
		return null;
	}
	
	/**
	 * Unchecked casts. A key missing from the bean leaves the matching field null.
	 */
	@Override
	public void fromBean(Map<String, Object> bean) {
		this.readers = (Map<Integer, String>) bean.get("readers");
		this.writers = (Map<Integer, String>) bean.get("writers");
		this.inheritors = (Map<Integer, Boolean>) bean.get("inheritors");
	}
	
	@Override
	public Map<String, Object> toBean() {
		Map<String, Object> bean = new HashMap<String, Object>();
		
		bean.put("readers", readers);
		bean.put("writers", writers);
		bean.put("inheritors", inheritors);
		
		return bean;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(this.binderId);
		sb.append(" ");
		sb.append(this.recordId);
		
		if (readers.isEmpty() && writers.isEmpty() && inheritors.isEmpty())
			return sb.toString();
		
		sb.append(" ");
		sb.append(WfXmlUtil.encodeFromAttributeMap(this.toBean()));
		
		return sb.toString();
	}
	
	/**
	 * Parsed ids are added to the caller's collection as the scan goes, so on false it may already
	 * hold earlier ids. For example, "2,x" adds 2 and then returns false.
	 */
	public boolean isValidBlockSelector(String blockIds, Collection<Integer> blockIdList) {
		if (StringUtils.isBlank(blockIds))
			return false;

		String[] blocks = StringUtils.stripAll(StringUtils.split(blockIds, ','));

		for (String b: blocks) {
			if (!StringUtil.isIntegerString(b))
				return false;
			blockIdList.add(Integer.valueOf(b));
		}

		return true;
	}
	
	/**
	 * Returns the rejected tokens: non-integers, ids not found in blockList, and invisible blocks.
	 * Accepted ids go into blockIdList. With a null blockList, every integer token is rejected.
	 * Example: "1,foo,9" with block 1 visible and block 9 absent returns [foo, 9] and adds 1.
	 */
	public Collection<String> isValidBlockSelectorStrict(String blockIds, Collection<Integer> blockIdList, FormBlockList blockList) {
		Collection<String> rtn = new ArrayList<String>();

		if (StringUtils.isBlank(blockIds))
			return rtn;		// invalid

		String[] blocks = StringUtils.stripAll(StringUtils.split(blockIds, ','));

		for (String b: blocks) {
			if (StringUtil.isIntegerString(b)) {
				FormBlock bl = blockList == null ? null : blockList.findBlock(Integer.valueOf(b));
				if (bl == null || bl.isInvisibleBlock())
					rtn.add(b);
				else
					blockIdList.add(Integer.valueOf(b));
			} else
				rtn.add(b);
		}
		
		return rtn;		// if empty, then valid
	}

	/**
	 * Inherit flags alone also count as permissions here.
	 */
	public boolean hasBlockPermissions() {
		if (readers.isEmpty() && writers.isEmpty() && inheritors.isEmpty())
			return false;
		
		return true;
	}

	/**
	 * Lazy loading is used only when configured and the database is the default implementation. A
	 * null record raises ActionErrorException before the document is built.
	 */
	SmartdbUtil.ExtDocument loadDocument(SmartdbUtil sdb, Account loader) throws Exception {
		boolean lazy = useLazyLoading();
		
		Binder binder = BRD.getBinderFactory().loadBinder(getBinderId());
		SmartDatabase db = binder.getSmartCabinet().getDatabase();
		lazy &= db instanceof SmartDatabaseImpl;	// only the default impl supports lazy-loading
		DataRecord dr = lazy ? ((SmartDatabaseImpl)db).getLazyLoadingRecord(getRecordId(), loader, false) : db.get(getRecordId(), loader, null);
		
		if (dr == null)
			throw new ActionErrorException("Document.message.noDocument", "BRD");
		
		return sdb.loadDocument(binder, dr);
	}

	/**
	 * Falls back to true both when the system-default key is absent and when reading it throws.
	 */
	static boolean useLazyLoading() {
		try {
			//	hibiki.workflow.smartdb.lazy-loading=true
			return Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.workflow.smartdb.lazy-loading", true);
		} catch (Exception e) {
            LogFactory.getLog(SetDocumentTransactionStatement.class).error("failed to get 'hibiki.workflow.smartdb.lazy-loading', using default TRUE", e);
			return true;
		}
	}
}
