/*
 * Collects binder search conditions in four separate lists, plus a root binder ID and a deletion
 * flag, and BinderFinderImpl passes the whole object to the binder DAO. Each add method appends
 * its value as given, so duplicates are kept. Each list getter returns the field itself rather
 * than a copy, so a caller that changes the returned list changes the criteria.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria;

/**
 * Binder一覧を検索する際の抽出条件.
 *
 */
public class BinderFinderCriteriaImpl implements BinderFinderCriteria {

	/** バインダタイプ */
	private List<Integer> typeList = new ArrayList<Integer>();

	/** バインダ名 */
	private List<String> nameList = new ArrayList<String>();

	/** 所有者 */
	private List<Integer> ownerAccountIdList = new ArrayList<Integer>();

	/** 親バインダ */
	private List<Long> parentBinderIdList = new ArrayList<Long>();

	/** 検索の起点となるバインダのバインダID */
	private long searchRootBinderId;

	/** 削除フラグ */
	private Integer delFlag = 0;

	@Override
	public void addType(int type) throws IllegalArgumentException {
		typeList.add(type);
	}

	public List<Integer> getTypeList() {
		return typeList;
	}

	@Override
	public void addName(String name) throws IllegalArgumentException {
		nameList.add(name);
	}

	public List<String> getNameList() {
		return nameList;
	}

	@Override
	public void addOwnerAccountId(int ownerId) throws IllegalArgumentException {
		ownerAccountIdList.add(ownerId);
	}

	public List<Integer> getOwnerAccountIdList() {
		return ownerAccountIdList;
	}

	@Override
	public void addParentBinderId(long parentBinderId)
	        throws IllegalArgumentException {
		parentBinderIdList.add(parentBinderId);
	}

	public List<Long> getParentBinderIdList() {
		return parentBinderIdList;
	}

	/**
	 * delFlag starts at 0 and becomes null only if setDelFlag(null) is called.
	 */
	public Integer getDelFlag() {
		return delFlag;
	}

	public void setDelFlag(Integer delFlag) {
		this.delFlag = delFlag;
	}

	/**
	 * Empties only the four lists; searchRootBinderId and delFlag keep their values, so a reused
	 * criteria object still carries them.
	 */
	public void clear() {
		typeList.clear();
		nameList.clear();
		ownerAccountIdList.clear();
		parentBinderIdList.clear();
	}

	public long getSearchRootBinderId() {
		return searchRootBinderId;
	}

	public void setSearchRootBinderId(long searchRootBinderId) {
		this.searchRootBinderId = searchRootBinderId;
	}
}
