/*
 * Rebuilds what a main record's sub-forms held at a past version from the record's link history.
 * Versions are seconds since the epoch, converted by version2date and date2version.
 * getSubFormRecordVersion walks the date-sorted history to find the document a sub-form held at a
 * version, then loads that document at its newest version not after that time.
 * getSubFormVersionMap flattens the same history into a numbered list of DRV entries, so both must
 * read the history the same way.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

class SubFormVersionHistory {

	static Date version2date(int version) {
		// The 1000L factor keeps the product in long arithmetic: version 1000 gives 1,000,000 ms
		// after the epoch.
		return new Date(version * 1000L);
	}
	static int date2version(Date date) {
		// Milliseconds are truncated: 1,234,567 ms gives version 1234.
		return (int) (date.getTime() / 1000);
	}


	/**
	 * 親ドキュメントがversion時点での状態のsubformに設定された docを返す
	 * 各version時点におけるsubdocをDataRecordVersionに載せて返すので
	 * getSubFormVersionMapと整合性があること
	 */
	static void getSubFormRecordVersion(
			DatabaseSession db, Binder mainBinder, DataRecord mainRecord,
			SubFormItem item, int version, SubFormData target)
	throws Exception {
		SubFormGenLinkDAO dao = new SubFormGenLinkDAO();

		SortedMap<Date, Map<Integer, APIDocument>> subFormHistory =
			dao.getSubFormHistory(db, mainBinder, mainRecord);

		// 親ドキュメントが各時点で持つdocの履歴からversion時点でsubformに設定されているdocを決定
		// version時点でsubformは空だったからnull
		Date date = version2date(version);
		int itemId = item.getId();
		APIDocument currentDoc = null;
		// The map is sorted by date, so the loop stops at the first entry after the requested
		// time. The last earlier entry that mentions the item wins, and an entry mapping it to
		// null clears it. For example, doc A at t1, null at t2 and doc B at t3, read at t2, give
		// null.
		for (Entry<Date, Map<Integer, APIDocument>> history: subFormHistory.entrySet()) {
			if (history.getKey().after(date))
				break;
			if (history.getValue().containsKey(itemId))
				currentDoc = history.getValue().get(itemId);
		}
		if (currentDoc == null)
			return;

		// 決定したdocが投げたversionより前に持つ履歴で最大のバージョンを取得…
		DataRecordVersion currentVersion = null;
		// Keeps the last version seen before the first one updated after the date. With versions
		// in ascending date order, that is the newest version at or before it.
		for (DataRecordVersion subVersion: jp.co.fenritia.hibiki.smartdb.history.DataRecordVersion
					.getVersionMap(ServerService.getBinder(currentDoc.getBinderId()), currentDoc.getRecordId())) {
			if (subVersion.getUpdDate().after(date))
				break;
			currentVersion = subVersion;
		}
		// Without such a version, target is left unchanged.
		if (currentVersion == null)
			return;

		// ドキュメントの取得
		DataRecord r = ServerService.getDatabase(currentDoc.getBinderId())
			.get(currentDoc.getRecordId(), null, null, currentVersion);
		if (r != null) {
			// The binder is resolved from the loaded record's database id. It is set on target
			// together with the record and the chosen version.
			Binder binder =
				new SmartdbUtil(null).getBinder(
						new BinderDAO().getBinderIdFromDbId(r.getDbId()));
			target.setSubFormDataRecord(r);
			target.setSubFormBinder(binder);
			target.setSubFormDataRecordVersion(currentVersion);
		}
	}

	/**
	 * SubFormHistoryをもとに履歴のmapにバージョン情報をくっつける
	 */
	static List<DataRecordVersion> getSubFormVersionMap(
			SortedMap<Date, Map<Integer, APIDocument>> subFormHistory,
			int subformId)
	throws BinderException, Exception {
		// Entries are numbered from 1 in history order across all documents the item held over
		// time.
		List<DataRecordVersion> result = new ArrayList<DataRecordVersion>();
		int no = 1;
		for (Entry<Date, Map<Integer, APIDocument>> history:
			subFormHistory.entrySet()) {
			// History entries that do not mention the item are skipped. A null document adds one
			// entry with no account at the history date. Otherwise every version of the document
			// adds one entry. For example, null then a document with two versions give DRVs 1, 2
			// and 3.
			if (!history.getValue().containsKey(subformId))
				continue;
			APIDocument doc = history.getValue().get(subformId);
			if (doc == null)
				// 空だった
				result.add(new DRV(no++, subformId, null, history.getKey()));
			else {
				for (DataRecordVersion subVersion: jp.co.fenritia.hibiki.smartdb.history.DataRecordVersion
						.getVersionMap(ServerService.getBinder(doc.getBinderId()), doc.getRecordId())) {
					result.add(new DRV(no++, subformId, subVersion.getUpdAccount(), subVersion.getUpdDate()));
				}
			}
		}
		return result;
	}

	/**
	 * 勝手せサブ画面用でIDが挟まってるのでいるのよ
	 */
	static class DRV implements DataRecordVersion {

		private final int itemId;
		private final int itemVersion;
		private final Account updAccount;
		private final int recordVersion;

		/**
		 * itemVersion is a second-based timestamp that applies to the single sub-form item named
		 * by itemId.
		 */
		private DRV(
				int recordVersion, int itemId, Account updAccount, int itemVersion) {
			this.itemId = itemId;
			this.recordVersion = recordVersion;
			this.updAccount = updAccount;
			this.itemVersion = itemVersion;
		}

		DRV(int recordVersion, int itemId,
				Account updAccount, Date updDate) {
			// Converting through date2version drops milliseconds, so getUpdDate returns the date
			// truncated to whole seconds.
			this(recordVersion, itemId, updAccount, date2version(updDate));
		}

		@Override
		public int getItemVersion(FormItem item) {
			// Only the sub-form item has a version here; any other item gets -1.
			if (item.getId() != itemId)
				return -1;
			else
				return itemVersion;
		}

		@Override
		public int getRecordVersion() {
			return recordVersion;
		}

		@Override
		public Account getUpdAccount() {
			return updAccount;
		}

		@Override
		public int getUpdAccountId() {
			// 0 stands for "no account", as for the entries added when the sub-form was empty.
			return updAccount == null ? 0 : updAccount.getId();
		}

		@Override
		public Date getUpdDate() {
			return version2date(itemVersion);
		}

		@Override
		public String toString() {
			return String.format("[%d: %d by %s]",
					Integer.valueOf(recordVersion),
					Integer.valueOf(itemVersion),
					updAccount);
		}

		@Override
		public DataRecordVersion cloneDataRecordVersion() {
			// Uses the private constructor so itemVersion is copied as is, without a date round
			// trip.
			return new DRV(recordVersion, itemId, updAccount, itemVersion);
		}
	}

}
