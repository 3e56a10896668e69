/*
 * A mutable data holder for one choice-item row. It has one field per column: int IDs and flags, a
 * name, and java.sql.Date timestamps. Accessors are named in snake_case, such as getdb_id and
 * setsort_level, and so do not follow JavaBeans naming.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import java.sql.Date;

public class ChoiceItemData {
	private int db_id;
	private int item_id;
	private int indx;
	private String name;
	private int sort_level;
	private int selected;
	/**
	 * Date is java.sql.Date through the import, so callers holding a java.util.Date must convert
	 * it before calling these setters.
	 */
	private Date reg_date;
	private int reg_account;
	private Date upd_date;
	private int upd_account;
	
	// このクラスから取得するDateフィールドはすべて、sql.Dateとして取得する
	
	public void setdb_id(int argDb_id) {
		db_id = argDb_id;
	}
	
	public int getdb_id() {
		return db_id;
	}
	
	public void setitem_id(int argItem_id) {
		item_id = argItem_id;
	}
	
	public int getitem_id() {
		return item_id;
	}
	
	public void setindx(int argIndx) {
		indx = argIndx;
	}
	
	public int getindx() {
		return indx;
	}
	
	public void setname(String argName) {
		name = argName;
	}
	
	public String getname() {
		return name;
	}
	
	public void setsort_level (int argSort_level) {
		sort_level = argSort_level;
	}
	
	public int getsort_level() {
		return sort_level;
	}
	
	public void setselected (int argSelected) {
		selected = argSelected;
	}
	
	public int getselected() {
		return selected;
	}
	
	/**
	 * The reference is stored directly and not copied, so later changes the caller makes to the
	 * Date object show through here.
	 */
	public void setreg_date (Date argReg_date) {
		reg_date = argReg_date;
	}
	
	public Date getreg_date() {
		return reg_date;
	}
	
	public void setreg_account (int argReg_account) {
		reg_account = argReg_account;
	}
	
	public int getreg_account() {
		return reg_account;
	}
	
	public void setupd_date (Date argUpd_date) {
		upd_date = argUpd_date;
	}
	
	public Date getupd_date() {
		return upd_date;
	}
	
	public void setupd_account (int argUpd_account) {
		upd_account = argUpd_account;
	}
	
	public int getupd_account() {
		return upd_account;
	}

}
