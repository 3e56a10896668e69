/*
 * Carries the request values for a binder definition backup screen: the ID of the binder to back
 * up and two string keys, one for the backup the user selected and one for the backup to delete,
 * all stored unchecked.
 */
package jp.co.fenritia.insuite.brd.form;

/**
 * バインダ定義をバックアップするためのbean
 *
 */
public class BinderDefinitionBackupForm extends _BRDActionForm {

	private static final long serialVersionUID = 3372406539233963084L;


	/**
	 * バインダ定義をバックアップするバインダのID
	 */
	private long binderId;

	/**
	 * ユーザが選択したバックアップ。
	 */
	private String selectedBackupKey;

	/**
	 * 削除すべきバックアップ
	 */
	private String deleteBackupKey;
	
	public long getBinderId() {
		return binderId;
	}

	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	public String getSelectedBackupKey() {
		return selectedBackupKey;
	}

	public void setSelectedBackupKey(String selectedBackupKey) {
		this.selectedBackupKey = selectedBackupKey;
	}

	/**
	 * Returns null until a request sets it; nothing here checks that the key names an existing
	 * backup.
	 */
	public String getDeleteBackupKey() {
		return deleteBackupKey;
	}

	public void setDeleteBackupKey(String deleteBackupKey) {
		this.deleteBackupKey = deleteBackupKey;
	}

}
