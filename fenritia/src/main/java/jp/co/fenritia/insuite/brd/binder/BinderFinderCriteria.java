/*
 * Search conditions passed to BinderFinder.find. The add methods append type, name, owner and
 * parent conditions, and each is declared to throw IllegalArgumentException.
 */
package jp.co.fenritia.insuite.brd.binder;

public interface BinderFinderCriteria {

	public abstract void addType(int type) throws IllegalArgumentException;

	public abstract void addName(String name) throws IllegalArgumentException;

	public abstract void addOwnerAccountId(int owner_account_id)
			throws IllegalArgumentException;

	public abstract void addParentBinderId(long parent_binder_id)
			throws IllegalArgumentException;

	public abstract void clear();
	/**
	 * 基準とするバインダーIDの設定
	 * @param binderId バインダーID
	 */
	public abstract void setSearchRootBinderId(long binderId);
	
	/**
	 * The delete flag is a nullable Integer rather than a primitive.
	 */
	public abstract Integer getDelFlag();
	
	public abstract void setDelFlag(Integer delFlag);
}
