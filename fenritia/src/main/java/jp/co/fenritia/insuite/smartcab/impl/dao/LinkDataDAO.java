/*
 * Reads, compares and writes link-type item data, where each entry is an index with a title and a
 * URL. A pair whose title or URL reaches 480 UTF-8 bytes is stored in TBL_ERM_DATA_LINK under a
 * sequence-generated id kept in param3. Shorter pairs sit directly in param1 and param2 of the
 * item table. Loading follows param3 back to that table. Saving either writes into the raw record
 * of a pending update context or locks the version-0 rows, returns early when nothing changed,
 * calls moveVer0Rows and then inserts the new rows. Bulk loading parses newline-separated "url
 * title" text and uses a nested callback that holds a prepared insert for long pairs.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.LinkData;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class provides the DAO methods for the LinkData field.
 * <p>
 * This uses TBL_CAB_DATA_* table for storing the index data (from 1)
 * and the key to the TBL_ERM_DATA_LINK for retrieving the actual URL/title information.
 */
public class LinkDataDAO extends AbstractFormItemDataDAO {

	private LinkDataDAO() {
		super();
	}

	/**
	 * Shared instance; the private constructor stops other code from creating more.
	 */
	public static LinkDataDAO singleton = new LinkDataDAO();
	/**
	 * Sequence name passed to getNextSequentialNumber to get each new LINK_ID for a long pair.
	 */
	public static final String SEQ_ERM_LINK="erm_link_id";

	/**
	 * Clears the target and fills it from the rows that loadChoices returns; entries with a null
	 * or empty URL are dropped because checkNull is true.
	 */
	public void load(LinkData target, QueryRunner q, SmartDatabaseImpl db) throws Exception {
		target.clear();

		/* First, get data using normal procedure */
		List<FormItemTableRowWithIndex> choices = loadChoices(q, db, target);
		load (target, q, choices, true);
	}

	/**
	 * N.B.: This clears the data first!
	 * Loads the content from the rows given by the caller.
	 */
	public void set(LinkData target, QueryRunner q, List<FormItemTableRowWithIndex> choices) throws Exception {
		target.clear();
		load (target, q, choices, true);
	}

	private void load(LinkData target, QueryRunner q, List<FormItemTableRowWithIndex> choices, boolean checkNull) throws Exception {
		boolean firstTime = true;
		for (FormItemTableRowWithIndex choice : choices) {
			LinkData.LinkEntry d = new LinkData.LinkEntry();
			if (firstTime)
				setCommonFields(target, choice);
			firstTime = false;

			// A positive param3 is a LINK_ID; the title and URL are read from TBL_ERM_DATA_LINK at
			// the version held in the inherited zero field.
			if (choice.param3.longValue() > 0) {
				/* This is the key to actual data. Load it. */
				Object[] result = q.query(sql_loadLinkData, new ArrayHandler(), new Object[]{choice.param3, zero});
				if (result != null && result.length > 0) {
					d.setIndex((choice.idx > 0 ? choice.idx : 1));
					d.setLinkTitle((String)result[0]);
					d.setLinkUrl((String)result[1]);
				}
			} else {
				/* This is the actual data. Use it. */
				d.setIndex(choice.idx > 0 ? choice.idx : 1);
				d.setLinkTitle((choice.param1.equals("NULL") ? null : choice.param1));
				d.setLinkUrl((choice.param2.equals("NULL") ? null : choice.param2));
			}

			// Entries with a negative index are always skipped; blank URLs are skipped only when
			// checkNull is set.
			if (d.getIndex() < 0 || (checkNull && (d.getLinkUrl() == null || d.getLinkUrl().length() <= 0)))
				continue;
			target.addLink(d);
		}
	}

	/**
	 * Loads the item for many records at once. The database comes from the first record.
	 * makeBlankDataObjects supplies one data object per record, and the final loop pairs them with
	 * the records by position, so both must keep the same order.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void load(Collection<? extends DataRecord> records, QueryRunner q, FormItem formItem, Account loadAccount) {
		Iterator<? extends DataRecord> iter = records.iterator();
		if (! iter.hasNext())
			return;
		SmartDatabaseImpl database = ((DataRecordImpl)iter.next()).getDatabase();
		List<AbstractFormItemData> blankDataObjects = makeBlankDataObjects((Collection<DataRecordImpl>)records, formItem);
		try {
			Hashtable<Object, Object> rows;

			// A positive def id reads from the def table named TBL_CAB_DEFITEM_DATA_ plus that id;
			// otherwise the database's own table is used.
			if (formItem.getDefId() > 0) {
				/* This is from DefDatabase. */
				String tableName = "TBL_CAB_DEFITEM_DATA_" + formItem.getDefId();
				rows = loadChoicesDefItem(q, tableName, blankDataObjects);
			} else {
				/* This is from Database. */
				rows = loadChoices(q, database.getTableName(), blankDataObjects);
			}

			for (Object o : blankDataObjects) {
				if (! (o instanceof FormItemData))
					continue;
				LinkData element = (LinkData)o;
				// rows is keyed by the data object itself and gives that object's list of rows.
				List<FormItemTableRowWithIndex> rowList = (List<FormItemTableRowWithIndex>)rows.get(element);
				if (rowList == null || rowList.isEmpty())
					continue;
				load(element, q, rowList, true);
			}

			int i = 0;
			for (iter = records.iterator(); iter.hasNext(); ) {
				DataRecordImpl element = (DataRecordImpl)iter.next();
				AbstractFormItemData itemData = blankDataObjects.get(i++);
				// For def items the signature uses record id 1, with both item id and def id set
				// to the def id.
				if (formItem.getDefId() > 0) {
					/* For def items, the item id is set to the def id. */
					long dbId = itemData.getDatabaseId(), recordId = 1;
					int itemId = itemData.getDefId(), defId = itemData.getDefId();
					itemData.setSignature(dbId, recordId, itemId, defId);
				}
				element.putData(itemData);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true when rows were written and false when the value matched the stored one or there
	 * was nothing to write. setUpdInfo runs first because the update-context path reads the update
	 * date and account back from the target.
	 */
	public boolean save(LinkData target, DatabaseSessionQueryRunner q, SmartDatabaseImpl db, FormItem formItem, Account updAccount, Date updDate) throws Exception {
		// prof
		DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "LinkDataDAO.save");
		DAProf child;

		/* Preparations. */
		target.setUpdInfo(updAccount, updDate);

		/*
		 * Commit data into RawDataRecord, instead of DB,
		 * if UpdateContext is provided by caller.
		 */
		SmartDatabaseImpl.UpdateContext updateContext = db.getUpdateContext(target.getRecordId());
		// With an update context, the item table is not touched; the value goes into the context's
		// raw record instead.
		if (updateContext != null) {
			boolean saved = contributeNewDataToRawRecord(updateContext, target, q);
			CABHelper.finishProf(prof);
			return saved;
		}

		String tableName = getTableName(db, target);

		// prof
		child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId()+ " lockVer0Choices");
		/* This item might exist in zero version.
		 * Retrieve it so that it won't get wiped out.
		 *
		 * We must lock it here, to avoid somebody else inserting the version 0
		 * data before it is compared and moved.
		 */
		List<FormItemTableRowWithIndex> ver0 = lockVer0Choices(q, tableName, target);
		// prof
		CABHelper.finishProf(child);

		// prof
		child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId()+ " compare to old version");
		/* If the parameter is the same as the old one, don't add a row to the table. */
		if (target.getLinkList().size() == ver0.size()) {
			// The comparison runs only when the counts match. It loads with checkNull false so
			// blank entries keep their slots, then compares title, URL and index position by
			// position.
			LinkData ver0Data = new LinkData();
			load(ver0Data, q, ver0, false);
			boolean nochange = true;

			for (int i = 0; i < ver0.size(); i++) {
				LinkData.LinkEntry oldLink = ver0Data.getLinkList().get(i);
				LinkData.LinkEntry targetLink = target.getLinkList().get(i);

				if (! (ObjectUtils.equals(oldLink.getLinkTitle(), targetLink.getLinkTitle()) && ObjectUtils.equals(oldLink.getLinkUrl(), targetLink.getLinkUrl()) && ObjectUtils.equals(oldLink.getIndex(), targetLink.getIndex()))) {
					nochange = false;
					break;
				}
			}
			if (nochange) {
				return false;
			}
		}

		List<FormItemTableRowWithIndex> updated = new ArrayList<FormItemTableRowWithIndex>();
		List<FormItemTableRowWithIndex> tooLongLink = new ArrayList<FormItemTableRowWithIndex>();
		// Builds one row per entry. For example, a 500-byte URL gives a row in updated with null
		// title and URL and param3 set to a new id, plus a row in tooLongLink with the full text
		// under the same id.
		if (target.getLinkList() != null && !target.getLinkList().isEmpty()) {
			int index = 0;
			for (LinkData.LinkEntry link : target.getLinkList()) {
				int lenUrl = StringUtil.getUtf8Length(link.getLinkUrl());
				int lenTitle = StringUtil.getUtf8Length(link.getLinkTitle());
				String param1 = link.getLinkTitle();
				String param2 = link.getLinkUrl();
				/* If the length of the link or the title is too large, store in separate table. */
				if (lenUrl >= 480 || lenTitle >= 480) {
					/* Fetch a new unused ID. */
					long linkId = Application.getHibikiApplication().getNextSequentialNumber(SEQ_ERM_LINK);
					addChoiceToList(updated, link.getIndex(), null, null, new BigDecimal(linkId));
					addChoiceToList(tooLongLink, link.getIndex(), param1, param2, new BigDecimal(linkId));
				} else
					addChoiceToList(updated, link.getIndex(), param1, param2, null);
				// index points at the row just added, because each pass appends exactly one row to
				// updated.
				updated.get(index).reg_account = updAccount.getId();
				updated.get(index).upd_account = updAccount.getId();
				updated.get(index).reg_date = DateUtil.serializeDate(updDate);
				updated.get(index).upd_date = DateUtil.serializeDate(updDate);
				index++;
			}
		} else {
			/* Fabricate one row to erase the previous setting. */
			FormItemTableRowWithIndex row = new FormItemTableRowWithIndex();
			row.idx = 1;
			row.param1 = "NULL";
			row.param2 = "NULL";
			row.param3 = new BigDecimal(0);
			row.reg_account = updAccount.getId();
			row.upd_account = updAccount.getId();
			row.reg_date = DateUtil.serializeDate(updDate);
			row.upd_date = DateUtil.serializeDate(updDate);

			/* If zero version is blank, then this is effectively no-op. */
			if (ver0.size() > 0) {
				LinkData ver0Data = new LinkData();
				load(ver0Data, q, ver0, false);

				LinkData.LinkEntry oldLink = ver0Data.getLinkList().get(0);

				// The clearing row is added only when the first stored entry is not already empty
				// in both fields.
				if (! (oldLink.getLinkTitle() == null && oldLink.getLinkUrl() == null))
					updated.add(row);
			}
		}

		// prof
		CABHelper.finishProf(child);

		// With no rows to write, the previous version is decremented by one and nothing is
		// written.
		if (updated.isEmpty()) {
			target.setPreviousVersion(target.getPreviousVersion() - 1);
			CABHelper.finishProf(prof);
			return false;
		}

		if (ver0 != null) {
			// prof
			child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " moveVer0Rows");
			// moveVer0Rows runs before insertVer0Choices writes the new rows.
			moveVer0Rows(q, tableName, target);
			// prof
			CABHelper.finishProf(child);
		}
		// prof
		child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " insertVer0Choices");

		/* Update TBL_ERM_DATA_LINK for too-long URLs. */
		if (!tooLongLink.isEmpty()) {
			// Each bind row follows the column order of sql_insCurrentLinkData: id, title, URL,
			// version, update account, update date, register account, register date; DEL_FLAG is
			// fixed at 0. A null update date falls back to the current time.
			Object[][] binds = new Object [tooLongLink.size()][8];
			String strUpdDate = DateUtil.serializeDate(updDate != null ? updDate : new Date());
			Integer accountid = new Integer(updAccount.getId());
			for (int i = 0; i < tooLongLink.size(); i++) {
				binds[i][0] = tooLongLink.get(i).param3;
				binds[i][1] = tooLongLink.get(i).param1;
				binds[i][2] = tooLongLink.get(i).param2;
				binds[i][3] = zero;
				binds[i][4] = accountid;
				binds[i][5] = strUpdDate;
				binds[i][6] = accountid;
				binds[i][7] = strUpdDate;
			}
			q.batch (sql_insCurrentLinkData, binds);
		}

		/* Update TBL_CAB_DATA_* */
		insertVer0Choices(q, tableName, new Long(target.getDatabaseId()), new Long(target.getRecordId()), new Integer(target.getItemId()), new Integer(this.getType()), updated);
		// prof
		CABHelper.finishProf(child);

		CABHelper.finishProf(prof);
		return true;
	}

	/**
	 * Returns false and leaves the raw record alone when isSameValue finds no change. Otherwise it
	 * replaces the item's raw data and inserts long pairs into TBL_ERM_DATA_LINK straight away,
	 * using the target's update date and account.
	 */
	private boolean contributeNewDataToRawRecord(SmartDatabaseImpl.UpdateContext context, LinkData data, QueryRunner q) throws SQLException {
		// Checks whether the input value equals to the old value or not.
		DataRecord oldRecord = context.oldDataRecord;
		LinkData oldData = oldRecord == null ? null : (LinkData)oldRecord.getData(data.getItemId());
		List<LinkData.LinkEntry> oldValue = oldData == null ? null : oldData.getLinkList();
		if (isSameValue(oldValue, data.getLinkList())) {
			return false;
		}

		// Generates a raw-data object in which new value is reflected.
		List<ParamsDataBean> tooLongLink = Lists.<ParamsDataBean>newArrayList();
		RawDataRecord.RawItemData rawData = convertValueToRawData(data.getItemId(), data.getLinkList(), tooLongLink);

		// Replaces the old raw value with the new one.
		RawDataRecord newRawRecord = context.newRawRecord;
		newRawRecord.put(data.getItemId(), rawData);

		/* Update TBL_ERM_DATA_LINK for too-long URLs. */
		if (!tooLongLink.isEmpty()) {
			Object[][] binds = new Object [tooLongLink.size()][8];
			String strUpdDate = DateUtil.serializeDate(data.getUpdDate());
			int accountid = data.getUpdAccountId();
			for (int i = 0; i < tooLongLink.size(); i++) {
				binds[i][0] = tooLongLink.get(i).getParam3();
				binds[i][1] = tooLongLink.get(i).getParam1();
				binds[i][2] = tooLongLink.get(i).getParam2();
				binds[i][3] = zero;
				binds[i][4] = accountid;
				binds[i][5] = strUpdDate;
				binds[i][6] = accountid;
				binds[i][7] = strUpdDate;
			}
			q.batch (sql_insCurrentLinkData, binds);
		}

		return true;
	}

	/**
	 * Null and empty lists count as equal. Otherwise entries must match in count, order, index,
	 * title and URL. For example, an empty old list and a null new list give true, while the same
	 * two entries in swapped order give false.
	 */
	private boolean isSameValue(List<LinkData.LinkEntry> oldValue, List<LinkData.LinkEntry> newValue) {
		// sameness check
		if (CollectionUtils.isEmpty(oldValue) && CollectionUtils.isEmpty(newValue)) {
			// both are null or empty.
			return true;
		}
		if (CollectionUtils.isEmpty(oldValue) || CollectionUtils.isEmpty(newValue)) {
			// either of them is null or empty, but the other is not.
			return false;
		}

		if (oldValue.size() != newValue.size()) {
			return false;
		}
		for (int index = 0; index < oldValue.size(); index++) {
			LinkData.LinkEntry v1 = oldValue.get(index);
			LinkData.LinkEntry v2 = newValue.get(index);
			if (v1.getIndex() != v2.getIndex() ||
					!StringUtils.equals(v1.getLinkTitle(), v2.getLinkTitle()) ||
					!StringUtils.equals(v1.getLinkUrl(), v2.getLinkUrl())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty value becomes a single RawParams with index 1 and no text, which clears the item. A
	 * long pair gets only a new id in param3, and its full title and URL go into the caller's
	 * tooLongLink list.
	 */
	private RawDataRecord.RawItemData convertValueToRawData(int itemId, List<LinkData.LinkEntry> value, List<ParamsDataBean> tooLongLink) throws SQLException {
		List<RawDataRecord.RawParams> rawList = Lists.<RawDataRecord.RawParams>newArrayList();
		if (CollectionUtils.isEmpty(value)) {
			// data clearing...
			RawDataRecord.RawParams params = new RawDataRecord.RawParams(1, this.getType());
			params.setDataType(this.getType());
			rawList.add(params);
		} else {
			for (LinkData.LinkEntry entry : value) {
				RawDataRecord.RawParams params = new RawDataRecord.RawParams(entry.getIndex(), this.getType());
				if (StringUtil.getUtf8Length(entry.getLinkUrl()) >= 480 || StringUtil.getUtf8Length(entry.getLinkTitle()) >= 480) {
					// long URL... so it is stored in the special table.
					long linkId = Application.getHibikiApplication().getNextSequentialNumber(SEQ_ERM_LINK);
					params.setParam3(BigDecimal.valueOf(linkId));
					ParamsDataBean tooLongParams = new ParamsDataBean(entry.getLinkTitle(), entry.getLinkUrl(), BigDecimal.valueOf(linkId));
					tooLongLink.add(tooLongParams);
				} else {
					params.setParam1(entry.getLinkTitle());
					params.setParam2(entry.getLinkUrl());
				}
				rawList.add(params);
			}
		}
		return new RawDataRecord.RawItemData(itemId, rawList);
	}
	/**
	 * Column 0 is the title and column 1 the URL, as load reads them; rows with a nonzero DEL_FLAG
	 * are not returned.
	 */
	private static String sql_loadLinkData = "SELECT LINK_TITLE,LINK_URL FROM TBL_ERM_DATA_LINK WHERE LINK_ID=? AND VER=? AND DEL_FLAG=0";
	private static final String sql_insCurrentLinkData = "INSERT INTO TBL_ERM_DATA_LINK(LINK_ID,LINK_TITLE,LINK_URL,VER,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG) VALUES(?,?,?,?,?,?,?,?,0)";

	/**
	 * Parses the text with fromString, then inserts one row per entry through the loader. A short
	 * pair is stored inline with id 0. A long pair is first written through the extended
	 * callbacks, and the returned id is stored instead; when no callbacks are available, that
	 * entry is not inserted.
	 */
	@Override
	public void bulkInsert(BulkLoaderCallbacks loader, FormItem formItem, Object serializedForm) throws Exception {
		LinkData data = new LinkData();
		fromString (formItem, data, loader.getLoadAccount(), serializedForm == null ? null : serializedForm.toString());
		for (LinkData.LinkEntry link : data.getLinkList()) {
			String url = link.getLinkUrl();
			String title = link.getLinkTitle();
			int lenUrl = StringUtil.getUtf8Length(url);
			int lenTitle = StringUtil.getUtf8Length(title);

			// A line such as " Docs" after a newline has an empty URL and a title, so it ends the
			// whole load with an error.
			if (lenTitle != 0 && lenUrl == 0) {
				/* A title without a URL is rejected. */
				throw (new ActionErrorException("BulkLoadError.blankUrl", "CAB")).setAsCauseFor(new IllegalArgumentException("the value '" + title + "' is blank"));
			}

			if (lenUrl < 480 && lenTitle < 480) {
				loader.setParams(link.getIndex(), title, url, 0L);
				loader.doInsert();
				continue;
			}

			/* Use TBL_ERM_DATA_LINK for too-long url. */
			LinkDataBulkLoaderCallbacks lbc = (LinkDataBulkLoaderCallbacks)loader.getExtendedBulkLoaderCallbacks();
			if (lbc != null) {
				long id = lbc.insCurrentLinkData(url, title);
				loader.setParams(link.getIndex(), null, null, id);
				loader.doInsert();
			}
		}
	}

	@Override
	public int getType() {
		return FormItemData.LINK;
	}

	/**
	 * Delegates entirely to LinkData.toString.
	 */
	@Override
	public String toString(FormItem fi, FormItemData data, Account account) {
		LinkData l = (LinkData)data;

		return l.toString();
	}

	@Override
	public void fromString(FormItem fi, FormItemData data, Account account, String value) {
		LinkData target = (LinkData)data;
		target.clear();
		String trimmedValue = StringUtils.trimToNull(value);
		if (trimmedValue == null || trimmedValue.length() <= 0)
			return;

		String[] s = trimmedValue.split("\n");
		for (int i = 0; i < s.length; i++) {
			String[] pair = s[i].split (" ", 2);
			LinkData.LinkEntry entry = new LinkData.LinkEntry();
			entry.setIndex(i + 1);
			String url = (pair.length > 0 ? StringUtils.trimToNull(pair[0]) : null);
			String title = (pair.length > 1 ? StringUtils.trimToNull(pair[1]) : url);
			entry.setLinkUrl(url);
			entry.setLinkTitle(title);
			target.addLink(entry);
		}
	}

	@Override
	public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
		return new LinkDataBulkLoaderCallbacks();
	}

	/**
	 * initialize must run before insCurrentLinkData: it prepares the insert and binds parameters 4
	 * to 8 (version 0, account and date) once, so each insert sets only the id, title and URL.
	 * close releases the statement and ignores failures.
	 */
	static class LinkDataBulkLoaderCallbacks implements ExtendedBulkLoaderCallbacks {
		private PreparedStatement sql;
		@Override
		public void initialize(Connection conn, Account updateAccount, String updateDate) throws SQLException {
			sql = conn.prepareStatement("INSERT INTO TBL_ERM_DATA_LINK(LINK_ID,LINK_TITLE,LINK_URL,VER,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE,DEL_FLAG) VALUES(?,?,?,?,?,?,?,?,0)");
			sql.setInt(4, 0);
			sql.setInt(5, updateAccount.getId());
			sql.setString(6, updateDate);
			sql.setInt(7, updateAccount.getId());
			sql.setString(8, updateDate);
		}
		@Override
		public void close() {
			if (sql != null) {
				try { sql.close(); } catch (Exception e) {}
			}
		}

		/**
		 * The URL comes first in the arguments but is bound to the third placeholder, after the
		 * title. Returns the new id for the caller to store as param3.
		 */
		public long insCurrentLinkData (String linkUrl, String linkTitle) throws Exception {
			/* Fetch a new unused ID. */
			long id = Application.getHibikiApplication().getNextSequentialNumber(SEQ_ERM_LINK);
			sql.setLong(1, id);
			sql.setString(2, linkTitle);
			sql.setString(3, linkUrl);
			sql.executeUpdate();
			return id;
		}
	}
}
