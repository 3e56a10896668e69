package jp.co.fenritia.insuite.common.form;

/**
 * The form of the account selector window: the group shown, the search keyword and the accounts
 * already selected (comma-separated ids).
 */
public class AccountSelectorForm extends HibikiActionForm {

	private static final long serialVersionUID = 1L;

	private int groupId;
	private String keyword;
	private String selected;

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getSelected() {
		return selected;
	}

	public void setSelected(String selected) {
		this.selected = selected;
	}
}
