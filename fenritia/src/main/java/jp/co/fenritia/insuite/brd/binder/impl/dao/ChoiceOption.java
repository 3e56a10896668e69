/*
 * A mutable data holder for one choice option. It mirrors the choice-item row without a database
 * ID and adds a disable value. Accessors use camelCase JavaBeans names, and the timestamps are
 * java.sql.Date through the import.
 */
package jp.co.fenritia.insuite.brd.binder.impl.dao;

import java.sql.Date;

public class ChoiceOption {

	private int itemId;
	private int indx;
	private String name;
	private int sortLevel;
	private int selected;
	private int disable;
	/**
	 * Both date fields are java.sql.Date, not java.util.Date.
	 */
	private Date regDate;
	private int regAccount;
	private Date updDate;
	private int updAccount;

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getIndx() {
		return indx;
	}

	public void setIndx(int indx) {
		this.indx = indx;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSortLevel() {
		return sortLevel;
	}

	public void setSortLevel(int sortLevel) {
		this.sortLevel = sortLevel;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public int getDisable() {
		return disable;
	}

	public void setDisable(int disable) {
		this.disable = disable;
	}

	public Date getRegDate() {
		return regDate;
	}

	/**
	 * The setter keeps the caller's Date reference without copying it, so changes made to it
	 * afterwards show through the getter.
	 */
	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	public int getRegAccount() {
		return regAccount;
	}

	public void setRegAccount(int regAccount) {
		this.regAccount = regAccount;
	}

	public Date getUpdDate() {
		return updDate;
	}

	public void setUpdDate(Date updDate) {
		this.updDate = updDate;
	}

	public int getUpdAccount() {
		return updAccount;
	}

	public void setUpdAccount(int updAccount) {
		this.updAccount = updAccount;
	}

}
