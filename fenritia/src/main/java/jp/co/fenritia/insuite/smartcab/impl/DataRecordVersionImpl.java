/*
 * Holds one version of a data record: its record version number, the updating account id and date,
 * and a list of per-item version entries. Equality and hashing use only the record version number,
 * so instances with different item lists compare equal when the numbers match. Entries are made
 * through newItemVersion and appended via getItemVersionList. getVersionNumber and
 * setVersionNumber find an entry by a linear scan on item id. cloneDataRecordVersion copies the
 * entries into new objects but shares the same Date.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataRecordVersionImpl implements DataRecordVersion
{
    private static Log log =
        LogFactory.getLog(DataRecordVersionImpl.class);
    
	private int recordVersion = 0;
	private Date updDate = null;
	private int updAccountId = 0;
	private final List<ItemVersion> itemVersionList = new ArrayList<ItemVersion>();

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DataRecordVersionImpl))
			return false;
		
		DataRecordVersionImpl cmp = (DataRecordVersionImpl) obj;
		
		return cmp.recordVersion == this.recordVersion;
	}

	@Override
	public int hashCode() {
		// Derived from the same field as equals, so equal instances share a hash.
		return (new Integer(this.recordVersion)).hashCode();
	}
	
	@Override
	public int getRecordVersion() {
		return this.recordVersion;
	}
	
	protected void setRecordVersion(int recordVersion) {
		this.recordVersion = recordVersion;
	}

	@Override
	public Date getUpdDate() {
		return this.updDate;
	}

	public void setUpdDate(Date updDate) {
		this.updDate = updDate;
	}
	
	@Override
	public int getUpdAccountId() {
		return this.updAccountId;
	}
	
	@Override
	public Account getUpdAccount() {
		try {
			// The account is looked up on every call; any failure is logged and yields null.
			Account updAccount = Application.getHibikiApplication()
					.getAccountManager().getAccountInstance(this.updAccountId);
			return updAccount;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	public void setUpdAccountId(int updAccountId) {
		this.updAccountId = updAccountId;
	}
	
	protected List<ItemVersion> getItemVersionList() {
		return this.itemVersionList;
	}
	
	protected ItemVersion newItemVersion() {
		return new ItemVersion();
	}
	
	/**
	 * Returns the first entry matching the id, skipping null entries, and 0 when none matches.
	 */
	protected int getVersionNumber(int itemId) {
		for (ItemVersion itemVersion : this.itemVersionList){
			if (itemVersion != null && itemId == itemVersion.getItemId()){
				return itemVersion.getVersion();
			}
		}
		return 0;
	}
	
	@Override
	public int getItemVersion(FormItem formItem) {
		// A null item counts as version 0, as an absent item does.
		if (formItem == null)
			return 0;
		
		return this.getVersionNumber(formItem.getId());
	}
	
	/**
	 * Changes only an existing entry; an unknown item id is silently ignored, and no entry is
	 * added.
	 */
	protected void setVersionNumber(int itemId, int version) {
		for (ItemVersion itemVersion : this.itemVersionList){
			if (itemVersion != null && itemId == itemVersion.getItemId()){
				itemVersion.setVersion(version);
				return;
			}
		}	
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		int idx = 0;
		for (Iterator<ItemVersion> it= this.itemVersionList.iterator(); it.hasNext(); ) {
			if (idx > 0)
				buf.append(",");
			// Two entries give, for example, 0[itemId=5, version=2],1[itemId=8, version=1].
			buf.append(String.valueOf(idx++)).append(it.next().toString());
		}
		
		return buf.toString();
	}
	
	/**
	 * An inner class; its private constructor means entries are created only inside
	 * DataRecordVersionImpl.
	 */
	public class ItemVersion {
		
		private ItemVersion() {
			
		}
		private int itemId = 0;
		private int version = 0;
		
		public int getItemId(){
			return this.itemId;
		}
		
		public void setItemId(int itemId) {
			this.itemId = itemId;
		}
		
		public int getVersion() {
			return this.version;
		}
		
		public void setVersion(int version) {
			this.version = version;
		}
		
		@Override
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("[itemId=").append(String.valueOf(this.itemId))
				.append(", version=").append(String.valueOf(this.version))
				.append("]");
			return buf.toString();
		}
	}

	/**
	 * インスタンスのコピー
	 */
	@Override
	public DataRecordVersion cloneDataRecordVersion() {
		// Each entry is copied into a new object, so changing the clone's versions leaves this
		// instance untouched.
		DataRecordVersionImpl rv = new DataRecordVersionImpl();
		
		rv.recordVersion = this.recordVersion;
		for (ItemVersion iv : this.itemVersionList) {
			ItemVersion ver = new ItemVersion();
			ver.itemId = iv.itemId;
			ver.version = iv.version;
			rv.itemVersionList.add(ver);
		}
		rv.updAccountId = this.updAccountId;
		// The same Date object is shared with the clone.
		rv.updDate = this.updDate;

		return rv;
	}
}
