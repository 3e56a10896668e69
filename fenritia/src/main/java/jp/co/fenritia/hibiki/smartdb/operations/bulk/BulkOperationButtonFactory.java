package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;

/**
 * Supplies bulk operation buttons for a binder and account, either as a full list or as one button
 * looked up by binder id and button id.
 */
public interface BulkOperationButtonFactory {
	/**
	 * Gets the bulk operation button.
	 * 
	 * @param binder the binder
	 * @param account the account
	 * @return the bulk operation button
	 */
	List<APIBulkOperationButton> getBulkOperationButton(Binder binder, Account account);

	/**
	 * Find bulk operation button.
	 * 
	 * @param binderId the binder id
	 * @param buttonId the button id
	 * @param account the account
	 * @return the bulk operation button
	 */
	BulkOperationButton findBulkOperationButton(long binderId, String buttonId, Account account);

}
