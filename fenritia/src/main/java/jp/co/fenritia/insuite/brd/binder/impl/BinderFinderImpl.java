/*
 * Searches for binders in two stages. The binder DAO first returns every binder that matches the
 * criteria, and BinderService then reduces those IDs to the ones the given account may see. Only
 * the reduced IDs are returned, in a new BinderList.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.util.HashSet;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderFinder;
import jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;

/**
 * Binder検索実装クラス.
 *
 */
public class BinderFinderImpl implements BinderFinder {

	@Override
	public BinderList find(BinderFinderCriteria criteria, Account account)
	        throws BinderException {
		// Only criteria made by newCriteria() are accepted. This check sits outside the try, so
		// its UnsupportedOperationException reaches the caller unwrapped, while any exception
		// inside the try becomes a BinderException.
		if (!(criteria instanceof BinderFinderCriteriaImpl)) {
			throw new UnsupportedOperationException();
		}

		try {
			BinderFinderCriteriaImpl criteriaImpl =
				(BinderFinderCriteriaImpl) criteria;
			BinderList unrestrictedResults = BRD.getBinderDAO().find(
			        criteriaImpl);
			// The HashSet drops duplicate IDs, and the order the DAO returned them in is not kept.
			HashSet<Long> unRestrictedSet = new HashSet<Long>(unrestrictedResults.getIdList());
			BinderList restrictedResults = new BinderList();
			restrictedResults.addAllId(BinderService.singleton.filterVisible(unRestrictedSet, account));
			return restrictedResults;
		} catch (Exception e) {
			throw new BinderException(e);
		}
	}

	@Override
	public BinderFinderCriteria newCriteria() {
		return new BinderFinderCriteriaImpl();
	}

}
