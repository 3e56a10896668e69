/*
 * Holds the state of the read-status screen for one document: which of three views is shown,
 * paging, sorting, the starting groups and the CSV character set. getSort fills in a default sort
 * key, chosen by actionType, whenever it finds the key empty. The CSV setter rewrites one charset
 * name.
 */
package jp.co.fenritia.insuite.brd.form;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.form.PageBean;

/**
 * 文書閲覧状態画面のフォーム
 *
 */
public class DocumentReadForm extends _BRDActionForm {

	private static final long serialVersionUID = -5527787316106105488L;
    
    //-- ActionType
    public static String ACTION_TYPE_READ_COUNT = "docReadGroupCount";
    public static String ACTION_TYPE_READ_DETAIL = "docReadDetail";
    public static String ACTION_TYPE_UNREAD_DETAIL = "docUnreadDetail";
    
	/**
	 * Defaults to the group-count view, so getSort uses the groupName default when no action type
	 * is given.
	 */
	private String actionType = ACTION_TYPE_READ_COUNT;
	private long binderId = 0;
    private PageBean<Integer> page = new PageBean<Integer>();
    private SortBean sort = new SortBean();
    
    private String csvCharSet = "MS932";
    
    private long recordId = 0;
    private int[] searchStartGroup = null;
	
	/**
	 * @return actionType を戻します。
	 */
	public String getActionType() {
		return actionType;
	}
	/**
	 * @param actionType actionType を設定。
	 */
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	/**
	 * @return binderId を戻します。
	 */
	public long getBinderId() {
		return binderId;
	}
	/**
	 * @param binderId binderId を設定。
	 */
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}
	/**
	 * @return recordId を戻します。
	 */
	public long getRecordId() {
		return recordId;
	}
	/**
	 * @param recordId recordId を設定。
	 */
	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}
    /**
     * Builds a new AccountList on each call, keeping the array order; a null array yields an empty
     * list.
     */
    public AccountList getSearchStartGroupList() {
        AccountList list = new AccountList();
        if(searchStartGroup != null) {
            for(int id : searchStartGroup) {
                list.add(id);
            }
        }
        return list;
    }
	/**
	 * @return searchStartGroup を戻します。
	 */
	public int[] getSearchStartGroup() {
		return searchStartGroup;
	}
	/**
	 * @param searchStartGroup searchStartGroup を設定。
	 */
	public void setSearchStartGroup(int[] searchStartGroup) {
		this.searchStartGroup = searchStartGroup;
	}
	/**
	 * @return page を戻します。
	 */
	public PageBean<Integer> getPage() {
		return page;
	}
	/**
	 * @param page page を設定。
	 */
	public void setPage(PageBean<Integer> page) {
		this.page = page;
	}
	/**
	 * @return sort を戻します。
	 */
	public SortBean getSort() {
	    // The default is written into the stored SortBean, so later calls see a non-empty key and
	    // skip this block. For example, with actionType "docReadDetail" and no key, the sort
	    // becomes readtime with order -1. An actionType that matches none of the three leaves the
	    // key empty, and actionType must not be null here.
	    if(sort.getKey().length() == 0) {
            //-- 指定なければ default 値
	        if(actionType.equals(ACTION_TYPE_READ_COUNT)) {
	            sort.setKey("groupName");
	        } else if(actionType.equals(ACTION_TYPE_READ_DETAIL)) {
	            sort.setKey("readtime");
	            sort.setOrder(-1);
	        } else if(actionType.equals(ACTION_TYPE_UNREAD_DETAIL)) {
	            sort.setKey("user");
	        }
	    }
		return sort;
	}
	/**
	 * @param sort sort を設定。
	 */
	public void setSort(SortBean sort) {
		this.sort = sort;
	}
    /**
     * @return csvCharSet を戻します。
     */
    public String getCsvCharSet() {
        return csvCharSet;
    }
    /**
     * @param csvCharSet csvCharSet を設定。
     */
    public void setCsvCharSet(String csvCharSet) {
        // "ShiftJIS" is stored as "MS932", the same name as the field default; other names are
        // kept unchanged, and a null argument throws NullPointerException.
        if(csvCharSet.equals("ShiftJIS")) {
            this.csvCharSet =  "MS932";
        } else {
            this.csvCharSet = csvCharSet;
        }
    }
    
}
