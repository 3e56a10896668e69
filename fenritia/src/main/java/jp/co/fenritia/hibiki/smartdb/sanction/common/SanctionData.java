/*
 * Holds a serializable set of bookkeeping fields: a generation id, an update flag, the updating
 * and registering account ids, their date strings and a delete flag. It compares these fields
 * against a SanctionLevel, checks the generation id and flag range, and builds account lists from
 * the account manager tied to its generation.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.common;

import java.io.Serializable;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;

public class SanctionData implements Serializable{
	
	private static final long serialVersionUID = -3813070006599092481L;
	
	// 世代ID
	private int generationid = 0;
	
	// 更新フラグ（0～4）
	private int updateflg = 0;
	
	// 更新アカウントID
	private long updaccount = 0;
	
	// 更新日時
	private String upddate = "";
	
	// 登録アカウントID
	private long regaccount = 0;

	// 登録日時
	private String regdate = "";
	
	// 削除フラグ
	private int delflg = 0;

	public int getGenerationId() {
		return generationid;
	}

	public void setGenerationId(int generationid) {
		this.generationid = generationid;
	}
	
	public int getUpdateFlg() {
		return updateflg;
	}

	public void setUpdateFlg(int updateflg) {
		this.updateflg = updateflg;
	}

	public long getUpdAccount() {
		return updaccount;
	}

	public void setUpdAccount(long updaccount) {
		this.updaccount = updaccount;
	}
	
	public String getUpdDate() {
		return upddate;
	}

	public void setUpdDate(String upddate) {
		this.upddate = upddate;
	}
	
	public long getRegAccount() {
		return regaccount;
	}

	public void setRegAccount(long regaccount) {
		this.regaccount = regaccount;
	}
	
	public String getRegDate() {
		return regdate;
	}

	public void setRegDate(String regdate) {
		this.regdate = regdate;
	}
	
	public int getDelFlg() {
		return delflg;
	}

	public void setDelFlg(int delflg) {
		this.delflg = delflg;
	}
	
	protected AccountList createAccountList() {
		// The manager is chosen by this object's generation id, so that id must be set before any
		// list is created.
		AccountManager manager = Sanction.getAccountManager(getGenerationId());
		return manager.createAccountList();
	}
	
	/**
	 * 同一チェック
	 * @param data
	 * @return true：同一、false：非同一
	 */
	public boolean equals(SanctionLevel data){
		// This overloads rather than overrides Object.equals, so equals(Object) calls and
		// hash-based collections never use it. All seven fields must match, and the dates are
		// compared with String.equals. A null date on the argument throws NullPointerException,
		// while the defaults here are "".
		if( (data.getGenerationId() == this.getGenerationId()) &&
			 (data.getUpdateFlg() == this.getUpdateFlg()) &&
			 (data.getUpdAccount() == this.getUpdAccount()) &&
			 (data.getUpdDate().equals(this.getUpdDate())) &&
			 (data.getRegAccount() == this.getRegAccount()) &&
			 (data.getRegDate().equals(this.getRegDate())) &&
			 (data.getDelFlg() == this.getDelFlg())){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 内容チェック
	 */
	public boolean isValid(){
		// Only a negative generation id is rejected; zero, the default, passes.
		if(generationid < 0){
			return false;
		}
		// The update flag must be 0 to 4: for example 4 passes, while 5 or -1 return false. No
		// other field is checked.
		if((updateflg == 1) || (updateflg == 2) || (updateflg == 3) || (updateflg == 0) || (updateflg == 4)){
			// OK!
		}else{
			return false;
		}
		return true;
	}
	
}
