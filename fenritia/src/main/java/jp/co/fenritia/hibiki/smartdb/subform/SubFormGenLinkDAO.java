/*
 * Reads and writes the links that join a main form record to the records chosen in its sub-forms,
 * each link carrying a SUBFORM_ITEMID attribute naming the sub-form item. Link-based methods build
 * a fresh link manager over the caller's session and filter links by source, target or attribute.
 * Bulk lookups and counts instead query TBL_BRD_SUBFORM_ATT directly. linkMainToSub replaces a
 * main document's link for an item unless it already points at the same sub document.
 * getSubFormHistory turns link creation and deletion times into a date-ordered map of item id to
 * document.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.genlink.Link;
import jp.co.fenritia.hibiki.genlink.LinkManager;
import jp.co.fenritia.hibiki.genlink.LinkManagerFactory;
import jp.co.fenritia.hibiki.genlink.LinkManagerFactoryImpl;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.hibiki.smartdb.doclink.LinkDocument;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.LongMapHandler;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;

public class SubFormGenLinkDAO {
	
	/**
	 * One static adaptor serves every instance; it is passed to each link manager and also builds
	 * the attributes of new links.
	 */
	private static SubFormLinkAdaptor linkAdaptor = new SubFormLinkAdaptor();

	/**
	 * Each call builds a new factory over the given session, so links are read and written through
	 * that session.
	 */
	private LinkManager<APIDocument, APIDocument> getLinkManager(DatabaseSession db) {

		LinkManagerFactory factory = new LinkManagerFactoryImpl(db);
		return factory.getLinkManager(linkAdaptor);
	}

	/**
	 * A null subRecord yields a null sub document, which only removes the existing link for this
	 * item and creates none.
	 */
	void linkMainToSub(DatabaseSession db, Binder mainBinder, DataRecord mainRecord, 
			Binder subBinder, DataRecord subRecord, int subFormId) throws Exception {

		APIDocument main = new LinkDocument(mainBinder.getId(), mainRecord.getRecordId());
		APIDocument sub = subRecord!=null ? new LinkDocument(subBinder.getId(), subRecord.getRecordId()) : null;
		linkMainToSub(db, main, sub, subFormId);
	}
	
	void linkMainToSub(DatabaseSession db, 
			APIDocument main, APIDocument sub, int subFormId) throws Exception {

		LinkManager<APIDocument, APIDocument> lm = getLinkManager(db);

		// 旧リンクを消す

		String strFormId = String.valueOf(subFormId);
		// The attribute is stored as text, so the item id is converted once before the loop and
		// compared as a string.
		for (Link<APIDocument, APIDocument> l : lm.findLinks().withSource(main).list()) {
			if (l.getAttribute("SUBFORM_ITEMID").equals(strFormId)) {

				// 新しく関連づけするサブフォーム定義と同じ帳票ＩＤを持っているリンクが
				// 既に存在する場合には、新しい関連先と同じ文書であれば何もしないが、違う文書を
				// 参照している場合には、既存リンクを削除する事に気をつける。

				if (sub != null) {
					APIDocument sub2 = l.getTarget();
					// Both binder and record ids must match; for example, an existing target
					// (binder 5, record 12) and a new sub (5, 12) return with nothing changed,
					// while a new sub (5, 13) removes the old link and then creates a new one.
					if (sub.getRecordId() == sub2.getRecordId()
							&& sub.getBinderId() == sub2.getBinderId()) {
						return;
					}
				}

				lm.removeLink(l);
			}
		}

		if (sub == null) return;
		
		// Only reached when no existing link already pointed at the same sub document.
		lm.createLink(main, sub, linkAdaptor.makeLinkAttributes(main, sub, strFormId));
	}

	/**
	 * Map of subform item id to sub document
	 */
	Map<Integer, APIDocument> getSubFormDocs(DatabaseSession db, 
			Binder mainBinder, DataRecord mainRecord) throws Exception {

		DocumentManager api = SmartdbAPI.getServerSmartdbAPI().getDocumentManager();
		// The main document is wrapped from the binder and record so it can act as the link source
		// in the search below.
		APIDocument main = new ServerAPIDocument(api, mainBinder, mainRecord);
		
		LinkManager<APIDocument, APIDocument> lm = getLinkManager(db);

		Map<Integer, APIDocument> result = new HashMap<>();
		for (Link<APIDocument, APIDocument> l : lm.findLinks().withSource(main).list()) {

			APIDocument mySub = l.getTarget();
			int subFormId = Integer.parseInt(l.getAttribute("SUBFORM_ITEMID"));
			// If two links share an item id, the one listed later overwrites the earlier one.
			result.put(subFormId, mySub);
		}
		return result;
	}

	/**
	 * Returns, for one sub-form item, each given main record id mapped to its linked sub document;
	 * main records without a row are left out.
	 */
	Map<Long, APIDocument> getSubFormDocs(
			DatabaseSession db,
			Binder mainBinder,
			int subFormId,
			Collection<Long> mainRecordIds) throws SQLException, BinderException {

		// An empty id collection returns at once without querying.
		if (mainRecordIds.isEmpty()) return Collections.emptyMap();

		// main record id -> "subBinderId_subRecordId"
		Map<Long, String> r = new DatabaseSessionQueryRunner(db).query(
				"select MAIN_RECORD_ID," +
						SqlUtil.concat("_", "SUB_BINDER_ID", "SUB_RECORD_ID") + 
						" from TBL_BRD_SUBFORM_ATT" +
						" where MAIN_BINDER_ID = ?" + 
						" and SUBFORM_ITEMID = ?",
						LongMapHandler.longMapHandler(String.class), mainBinder.getId(), subFormId);

		// Every row for the binder and item is fetched, then the key set view trims the map to the
		// requested ids.
		r.keySet().retainAll(mainRecordIds);

		if (r.isEmpty()) return Collections.emptyMap();

		Map<Long, APIDocument> result = new HashMap<>(r.size());
		for (Map.Entry<Long, String> e : r.entrySet()) {
			// Each value is split at its first underscore; for example, "7_1024" gives binder 7,
			// record 1024.
			result.put(e.getKey(), new LinkDocument(
					Long.parseLong(StringUtils.substringBefore(e.getValue(), "_")),
					Long.parseLong(StringUtils.substringAfter(e.getValue(), "_"))));

		}

		return result;
	}

	/**
	 * Returns the source of the first link whose target is this sub record, or null when none
	 * exists.
	 */
	public APIDocument getMainDocument(DatabaseSession db, Binder subBinder, DataRecord subRecord) throws Exception {

		DocumentManager api = SmartdbAPI.getServerSmartdbAPI().getDocumentManager();
		APIDocument sub = new ServerAPIDocument(api, subBinder, subRecord);
		LinkManager<APIDocument, APIDocument> lm = getLinkManager(db);

		for (Link<APIDocument, APIDocument> l : lm.findLinks().withTarget(sub).list()) {
			return l.getSource();
		}

		return null;
	}

	/**
	 * Table-based variant needing only ids: when a row matches, it returns an empty document
	 * loaded from the main binder and record ids, otherwise null.
	 */
	public static APIDocument getMainDocument(DatabaseSession db, long subBinderId, long subRecordId) throws Exception {
		String sql = "SELECT MAIN_BINDER_ID, MAIN_RECORD_ID FROM TBL_BRD_SUBFORM_ATT"
				+ " WHERE SUB_BINDER_ID = ?"
				+ " AND SUB_RECORD_ID = ?";
		TwoScalars<Long, Long> result = new DatabaseSessionQueryRunner(db).query(sql, 
				new ImprovedScalarHandler.ImprovedTwoScalarsHandler<>(Long.class, Long.class),
				subBinderId, subRecordId);
		if (result != null) {
			return SmartdbAPI.getServerSmartdbAPI().getDocumentManager()
					.loadEmptyDocument(result.getScalar1(), result.getScalar2());
		}
		return null;
	}

	/**
	 * Builds a key of main cabinet id, main record id, item id, sub db id and sub record id; for
	 * example, the row "12,345,6" in a binder whose cabinet is 3 yields
	 * "3,345,6,subDbId,subRecordId".
	 */
	String getSubFormIndexableKey(QueryRunner q, long subBinderId, long subDbId, long subRecordId) 
			throws SQLException, BinderException {

		String s = q.query("select "
				+ SqlUtil.concat(",", "MAIN_BINDER_ID", "MAIN_RECORD_ID", "SUBFORM_ITEMID")
				+ " from TBL_BRD_SUBFORM_ATT where "
				+ "SUB_BINDER_ID=? and SUB_RECORD_ID=?",
				ImprovedScalarHandler.stringHandler, subBinderId, subRecordId);

		if (s==null) return null;

		long mainBinderId = Long.parseLong(StringUtils.substringBefore(s, ","));
		SmartCabinet cab = ServerService.getCabinet(mainBinderId);
		// Null is also returned when no cabinet is found for the main binder.
		if (cab == null) return null;

		s = cab.getId() + "," + StringUtils.substringAfter(s, ",");

		// append the sub document's db and record ids to make the key
		return s + ","+subDbId+","+subRecordId;
	}

	/**
	 * Collects main records linked to any of the given sub binders, running one link search per
	 * sub binder and applying an inclusive record id range and an optional item id filter.
	 */
	DataRecordSetImpl findMainRecordsWithSubFormsFromBinder(DatabaseSession db,
			Collection<Integer> subFormItemIds,
			long mainBinderId,
			long mainDbId,
			Collection<Long> subBinderIds,
			Long fromRecordId,
			Long toRecordId) throws Exception {

		LinkManager<APIDocument, APIDocument> lm = getLinkManager(db);

		// A null or empty item id collection leaves this set empty, which disables the item filter
		// below.
		Set<String> okItemIds = new HashSet<>();
		if (subFormItemIds != null && subFormItemIds.size()>0) {
			for (Integer iid : subFormItemIds) {
				okItemIds.add(String.valueOf(iid));
			}
		}

		DataRecordSetImpl result = new DataRecordSetImpl();

		for (Long subBinderId : subBinderIds) {

			for (Link<APIDocument, APIDocument> l : lm.findLinks()
					.withAttribValue("MAIN_BINDER_ID", String.valueOf(mainBinderId))
					.withAttribValue("SUB_BINDER_ID", String.valueOf(subBinderId)).list()) {

				APIDocument main = l.getSource();

				// Both bounds are inclusive and each may be null; with from 10 and to 20, records
				// 10 through 20 are kept.
				if (fromRecordId!=null && main.getRecordId() < fromRecordId) continue;
				if (toRecordId!=null && main.getRecordId() > toRecordId) continue;

				if (!okItemIds.isEmpty()) {
					String subFormItemId = l.getAttribute("SUBFORM_ITEMID");
					if (!okItemIds.contains(subFormItemId)) continue;
				}
				// The record is built with the caller's mainDbId; it is not read from the link.
				result.add(new DataRecordImpl(mainDbId, main.getRecordId()));
			}
		}

		return result;
	}

	/**
	 * True when the history-enabled search finds at least one link carrying this SUB_BINDER_ID
	 * attribute.
	 */
	boolean binderContainsSubFormDocs(DatabaseSession db, long subBinderId) throws Exception {

		LinkManager<APIDocument, APIDocument> lm = getLinkManager(db);
		return lm.findLinks().withHistory().withAttribValue("SUB_BINDER_ID",
				String.valueOf(subBinderId)).first()!=null;
	}

	/**
	 * Each link adds its target document at its creation time and a null at its deletion time; the
	 * TreeMap sorts times ascending. For example, item 4 linked to A at T1 and removed at T2 gives
	 * {T1: {4: A}, T2: {4: null}}.
	 */
	SortedMap<Date, Map<Integer, APIDocument>> getSubFormHistory(DatabaseSession db, 
			Binder mainBinder, DataRecord mainRecord) throws Exception {

		DocumentManager api = SmartdbAPI.getServerSmartdbAPI().getDocumentManager();
		APIDocument main = new ServerAPIDocument(api, mainBinder, mainRecord);
		
		LinkManager<APIDocument, APIDocument> lm = getLinkManager(db);
		List<Link<APIDocument, APIDocument>> links = lm.findLinks().withHistory().withSource(main).list();
		
		SortedMap<Date, Map<Integer, APIDocument>> updDates = new TreeMap<>();
		for (Link<APIDocument, APIDocument> l : links) {

			APIDocument sub = l.getTarget();

			int subFormId = Integer.parseInt(l.getAttribute("SUBFORM_ITEMID"));

			addToHistoryMap(updDates, sub, subFormId, l.getCreationTime());
			addToHistoryMap(updDates, null, subFormId, l.getDeletionTime());
		}
		return updDates;
	}

	/**
	 * Null times are skipped, so a link without a deletion time adds only its creation entry.
	 */
	private void addToHistoryMap(
			Map<Date, Map<Integer, APIDocument>> updDates,
			APIDocument sub, int subFormId, Date time) {
		if (time != null) {
			Map<Integer, APIDocument> m = updDates.get(time);
			if (m == null) {
				updDates.put(time, m = new HashMap<Integer, APIDocument>());
			}
			// The put-and-restore keeps the first document recorded for an item at a given time; a
			// null is overwritten, so a document always wins over a deletion at the same time.
			APIDocument old = m.put(subFormId, sub);
			if (old != null) { // keep the entry already recorded for this time
				m.put(subFormId, old);
			}
		}
	}

	/**
	 * Returns one entry per main record, in input order, holding its linked sub record id for this
	 * item and sub binder, or null where none is linked.
	 */
	static List<Long> getSubFormRecordIds(
			Binder mainBinder,
			SubFormItem item,
			Collection<DataRecord> mainRecords,
			Binder subBinder) throws SQLException {

		List<Long> result = new ArrayList<>(mainRecords.size());
		
		if (mainRecords.isEmpty()) return result;

		// This runner is built without a session, unlike the DAO methods that take one.
		Map<Long, Long> subRecordIds = new DatabaseSessionQueryRunner().query(
				"select MAIN_RECORD_ID,SUB_RECORD_ID from TBL_BRD_SUBFORM_ATT where " +
						"MAIN_BINDER_ID = ? and SUBFORM_ITEMID = ?" + 
						" and SUB_BINDER_ID = ?", 
						new LongMapHandler<Long>(Long.class), mainBinder.getId(), item.getId(), subBinder.getId());

		for (DataRecord main : mainRecords) {
			result.add(subRecordIds.get(main.getRecordId()));
		}

		return result;
	}
	
	/**
	 * Counts links per sub binder, including only main records whose row in the cabinet's "_R"
	 * table has del_flag 0.
	 */
	public static Map<Long, Integer> getSubFormCountsForMainBinder(Binder mainBinder) throws SQLException, BinderException {
		return new DatabaseSessionQueryRunner().query(
				"select SUB_BINDER_ID, count(*) from TBL_BRD_SUBFORM_ATT"
				+ " where MAIN_BINDER_ID = ?"
				+ " and MAIN_RECORD_ID in (select record_id from " + mainBinder.getSmartCabinet().getDatabase().getTableName() + "_R where del_flag = 0)"
				+ " group by SUB_BINDER_ID",
				new LongMapHandler<Integer>(Integer.class), mainBinder.getId());
	}

	/**
	 * Counts links per sub binder for the given main records; an empty list returns an empty map
	 * without querying.
	 */
	public static Map<Long, Integer> getSubFormCountsForMainBinder(Binder mainBinder, List<Long> mainRecordIds) throws SQLException, BinderException {
		if (mainRecordIds.isEmpty()) return Collections.emptyMap();

		// large id lists are split in halves and the counts merged
		if (mainRecordIds.size() > 200) {
			int end = mainRecordIds.size();
			int middle = end / 2;
			Map<Long, Integer> r1 = getSubFormCountsForMainBinder(mainBinder, mainRecordIds.subList(0, middle));
			Map<Long, Integer> r2 = getSubFormCountsForMainBinder(mainBinder, mainRecordIds.subList(middle, end));

			// Counts for a sub binder found in both halves are summed into the first half's map.
			for (Map.Entry<Long, Integer> e : r2.entrySet()) {
				Integer ir = r1.get(e.getKey());
				if (ir == null) {
					r1.put(e.getKey(), e.getValue());
				}
				else {
					r1.put(e.getKey(), ir + e.getValue());
				}
			}

			return r1;
		}
		
		List<Object> binds = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select SUB_BINDER_ID, count(*) from TBL_BRD_SUBFORM_ATT where "
				+ "MAIN_BINDER_ID = ? "
				+ " and ");
		binds.add(mainBinder.getId());
		// Appends the MAIN_RECORD_ID condition for the ids to the SQL and adds their bind values
		// after the binder id.
		WhereinClipper.singleton.makeSQL(mainRecordIds, "MAIN_RECORD_ID", sql, binds);
		sql.append("group by SUB_BINDER_ID");

		return new DatabaseSessionQueryRunner().query(sql.toString(),
				new LongMapHandler<Integer>(Integer.class), binds.toArray());
	}
}
