/*
 * Describes one binder definition backup zip, taking an incomplete flag, an update date and an
 * updating account from dash-separated fields of its file name. A separate "now" instance stands
 * for the current definition, and compareTo orders instances newest first.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;

public class BinderDefinitionBackupData implements
		Comparable<BinderDefinitionBackupData> {
	
	private String key;
	private Account updUser;
	private Date updDate;
	private boolean incompleted;
	private File zipFile;

	/**
	 * <p>コンストラクタ。
	 * </p>
	 * @param file 元となるファイル。ファイル名が所定のパターンであれば更新ユーザーと更新日を取得することができる。
	 */
	public BinderDefinitionBackupData(File file) {
		zipFile = file;
		key = file.getName();
		// The name is cut at its first dot, then split on dashes; for
		// "x-y-incompleted-<yyyyMMddHHmmss>-42.zip", fields 2, 3 and 4 are "incompleted", the
		// stamp and "42".
		String[] splited = file.getName().split("\\.")[0].split("-");
		
		// 中断判定
		if(splited.length > 2 ){
			String type = splited[2];
			incompleted = "incompleted".equals(type);
		}
		
		// 更新日取得
		if(splited.length > 3){
			String dateString = splited[3];
			try {
				// A stamp that does not parse leaves updDate null.
				DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				updDate = df.parse(dateString);
			} catch (ParseException e) {
				//ignore
			}
			
		}
		// 更新ユーザー取得
		if(splited.length > 4){
			String accountId = splited[4];
			try {
				// The field must parse as an integer account id; any failure leaves updUser null.
				updUser = Application.getHibikiApplication()
				.getAccountManager().getAccountInstance(Integer.valueOf(accountId));
			} catch (Exception e) {
				//ignore
			}
			
		}
		
	}

	/**
	 * The "now" instance has no file, date, user or incomplete flag.
	 */
	private BinderDefinitionBackupData() {
		key = "now";
	}

	/**
	 * <p>現在の定義を表す、キーが"now"の値オブジェクトを取得する。
	 * </p>
	 * @return キーが"now"の値オブジェクト。
	 */
	public static BinderDefinitionBackupData now() {
		return new BinderDefinitionBackupData();
	}
	
	public Account getUpdUser() {
		return updUser;
	}

	public void setUpdUser(Account updUser) {
		this.updUser = updUser;
	}

	public Date getUpdDate() {
		return updDate;
	}

	public void setUpdDate(Date updDate) {
		this.updDate = updDate;
	}
	
	public File getZipFile() {
		return zipFile;
	}

	public void setZipFile(File zipFile) {
		this.zipFile = zipFile;
	}
	
	@Override
	public int compareTo(BinderDefinitionBackupData o) {
		// Operands are reversed, so sorting gives descending updDate.
		return o.getUpdDate().compareTo(this.getUpdDate());
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isIncompleted() {
		return incompleted;
	}

	public void setIncompleted(boolean incompleted) {
		this.incompleted = incompleted;
	}

}
