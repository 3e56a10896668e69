/*
 * Holds one account's id, primary parent, name and reading, and packs type, status, permit flag
 * and sort order into one int at bits 0–3, 4–7, 8–11 and 12–23. Ordering is delegated to
 * AbstractAccount through a CompactAccountDelegate wrapper.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import jp.co.fenritia.insuite.common.account.AbstractAccount;

public class CompactAccount implements Comparable<CompactAccount> {
	
	private int id;
	
	private int primary;
	
	private String phonetic;
	
	private String name;
	
	// 種別, ユーザー状態, 閲覧権限, 表示順
	private int flags;
	
	public int getPrimary() {
		return primary;
	}
	
	public void setPrimary(int primary) {
		this.primary = primary;
	}
	
	/**
	 * @return type bits (0xF)
	 */
	public int getType() {
		return flags & 0xF;
	}
	public void setType(int type) {
		// Each setter clears its field and then ORs in the masked value, since & binds tighter
		// than |. Wider values are cut, so setSortOrder(4097) stores 1.
		flags = flags & ~0xF | type & 0xF;
	}
	
	/**
	 * @return status bits (0xF0)
	 */
	public int getStatus() {
		return (flags & 0xF0) >> 4 ;
	}
	public void setStatus(int status) {
		flags = flags & ~0xF0 | (status & 0xF) << 4;
	}
	
	/**
	 * @return permit bits (0xF00)
	 */
	public int getPermitFlag() {
		return (flags & 0xF00) >> 8;
	}
	public void setPermitFlag(int permitFlag) {
		flags = flags & ~0xF00 | (permitFlag & 0xF) << 8;
	}
	
	/**
	 * @return sort order bits (0xFFF000)
	 */
	public int getSortOrder() {
		return (flags & 0xFFF000) >> 12;
	}
	public void setSortOrder(int sortOrder) {
		flags = flags & ~0xFFF000 | (sortOrder & 0xFFF) << 12;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	String getPhonetic() {
		return phonetic;
	}
	void setPhonetic(String phonetic) {
		this.phonetic = phonetic;
	}
	
	String getName() {
		return name;
	}
	void setName(String name) {
		this.name = name;
	}
	
	public boolean isInvisible() {
		// For example, 1_000_000 and 2_000_001 are invisible, but the root group id 2_000_000 is
		// not, because the group range is open at its lower end.
		return Acct.reservedMidRange.contains(id) || Acct.reservedGidRange.contains(id);
	}
	
	@Override
	public int compareTo(CompactAccount o) {
		// Two wrappers are built on every comparison. They read this object's fields directly, so
		// the result is whatever AbstractAccount.compareTo gives for these values.
		AbstractAccount thisAccount = new CompactAccountDelegate(this);
		AbstractAccount thatAccount = new CompactAccountDelegate(o);
		return thisAccount.compareTo(thatAccount);
	}
	
}
