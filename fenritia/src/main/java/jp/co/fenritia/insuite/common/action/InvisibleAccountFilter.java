package jp.co.fenritia.insuite.common.action;

/**
 * The places where account lists are shown, for the filter of accounts not to be shown there.
 */
public final class InvisibleAccountFilter {

	public enum AccountPane {
		ACCOUNT_SELECTOR_TREE, ACCOUNT_SELECTOR_RESULT, BINDER_LIST_SEARCH_PULLDOWN, DOCUMENT_LIST_TREE,
		SANCTION_ROUTE_CONFIRM_TREE
	}

	private InvisibleAccountFilter() {
	}
}
