package jp.co.fenritia.insuite.brd.form;

import java.io.Serializable;

/**
 * Nested "lumpUpdate" properties of DocManageForm: the ids of the items to update and, for a
 * counter item, the update policy (a LumpUpdateCounter.UpdateCounterPolicy name).
 */
public class LumpUpdateForm implements Serializable {

	private static final long serialVersionUID = 1L;

	private String[] items;
	private String policy;

	public String[] getItems() {
		return items;
	}

	public void setItems(String[] items) {
		this.items = items;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}
}
