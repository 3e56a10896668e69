/*
 * Extends in-binder full-text search so that a main record matches when text in one of its subform
 * records matches. It keeps only the subform blocks the account may display and searches the index
 * restricted to this cabinet's database id. Each hit is mapped back to its main record after the
 * record-range and visibility checks. Any failure is logged and yields an empty result, so the
 * main search still proceeds.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.AcrossBinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.InBinderFullTextFinderExtension;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.system.objectfilter.InstanceOfFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubFormFullTextFinder implements InBinderFullTextFinderExtension {

	private static final Log log = LogFactory.getLog(SubFormFullTextFinder.class);

	@Override
	public DataRecordSet find(Binder binder, Account account, DatabaseSession db,
			String keyword, boolean usingAND, Long fromRecId, Long toRecId)
			throws Exception {
		try {
			SmartForm form = binder.getSmartCabinet().getForm();
			List<SubFormBlock> subforms = new InstanceOfFilterCondition<SubFormBlock>(
					SubFormBlock.class).grep(form.getBlockList().getList());
			SmartCabinet cabinet = binder.getSmartCabinet();
			// Blocks the account cannot display are dropped; when none are left, the index is not
			// queried at all.
			for (Iterator<SubFormBlock> i = subforms.iterator(); i.hasNext();) {
				SubFormBlock block = i.next();
				if (!block.canDisplayIt(account, cabinet)) {
					i.remove();
				}
			}
			if (subforms.isEmpty()) {
				return new DataRecordSetImpl();
			}

			long dbId = cabinet.getId();
			Collection<String> subkeys = SubFormAcrossBinderFullTextFinder
					.searchLuceneIndex(keyword, usingAND,
							Arrays.asList(dbId), null);
			if (subkeys.isEmpty()) {
				return new DataRecordSetImpl();
			}
			AcrossBinderAuthorityChecker checker = new AcrossBinderAuthorityChecker(
					account, 0L, null);
			DataRecordSet result = new DataRecordSetImpl();
			for (String subkey : subkeys) {
				// Each key is comma-separated: field 1 holds the main record id, 3 the sub
				// database id, 4 the sub record id and 5 the sub item id; e.g. with fromRecId 100
				// and toRecId 200, a main record id of 50 or 250 is skipped.
				String[] ids = StringUtils.split(subkey, ',');
				long mainRecordId = Long.parseLong(ids[1]);
				if ((fromRecId != null && fromRecId > mainRecordId)
						|| (toRecId != null && toRecId < mainRecordId)) {
					continue;
				}
				long subDbId = Long.parseLong(ids[3]);
				long subRecordId = Long.parseLong(ids[4]);
				// Both the sub record and the sub item must be visible to the account, checked
				// through one checker reused for every hit.
				if (!checker.isVisibleForDbId(subDbId, subRecordId)) {
					continue;
				}
				int subItemId = Integer.parseInt(ids[5]);
				if (!checker.isVisibleItemForDbId(subDbId, subItemId)) {
					continue;
				}

				// The hit is reported as the main record in this cabinet, not as the sub record.
				result.add(new DataRecordImpl(dbId, mainRecordId));
			}
			return result;
		} catch (Exception e) {
			log.error("failed to include subforms in full-text-search in binder "
					+ binder, e);
			return new DataRecordSetImpl();
		}
	}

}
