/*
 * Writes the detail rows of one list-type block of a cabinet's records as CSV. Two csvDump
 * overloads build a DataRecordSet, one from a finder query and one from a list of record IDs, and
 * both pass it to the core csvDump. The core csvDump writes a header and then works through the
 * records in pages, loading each page's detail rows and common-key values with a fresh database
 * session. When a CSVExportInfo is supplied, each page is also written to its own fragment file,
 * and pages that the extension points report as completed are read back from their fragments
 * instead of being rebuilt. csvSchemaDump writes only a header row.
 */
package jp.co.fenritia.hibiki.smartdb.item.listtype;

import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIListTypeDataRow;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.CSVExportServiceExtension;
import jp.co.fenritia.insuite.brd.binder.impl.DataRecordSetDumper;
import jp.co.fenritia.insuite.brd.form.CSVExportInfo;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderCriteriaImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordFinderImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.LabelItem;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeDataManager;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.ListTypeDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.RawDataRecordDAO;
import jp.co.fenritia.insuite.smartcab.impl.tview.TableViewColumnImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 明細ブロックCSVダンプ
 */
public class ListTypeCSVDumper {
	/**
	 * Same text as the literal that getColumnHeader compares column keys against, so a column
	 * built by listTypeKeyColumn gets the block-key label.
	 */
	public static final String COMMON_INFO_KEY_LISTTYPE = "listTypeKey"; // 明細ブロックユーニークキー

	private static final HibikiMessageTool messageTool = new HibikiMessageTool();

	private static final Log log = LogFactory.getLog(ListTypeCSVDumper.class);

	/**
	 * 明細ブロックCSVダンプ
	 * @param binder バインダー
	 * @param cabinet スマートキャビネット
	 * @param blockId ブロックID
	 * @param loadAccount ユーザアカウント
	 * @param csv CSVWriter
	 * @param criteria 条件DataRecordFinderCriteria
	 * @param csvExportInfo エクスポート情報
	 * @param fileIds 読み込み対象ファイル
	 * @return 処理時間の計測結果
	 * @throws Exception
	 */
	public static DAProf csvDump(Binder binder, SmartCabinet cabinet, String blockId,
			Account loadAccount, CSVWriter csv, DataRecordFinderCriteria criteria,
			CSVExportInfo csvExportInfo, Map<String, FileFolderData.FileEntry> fileIds) throws Exception {
		// Declared outside the try so the finally block can close it; the null check covers
		// getDatabaseSession throwing before assignment.
		DatabaseSession db = null;
		DAProf prof = new DAProf("listTypeCsvDump " + blockId, false).start();

		try {
			db = Application.getHibikiApplication().getDatabaseSession();

			// 基本情報を除いたレコード一覧を取得する
			DataRecordFinderImpl finder = new DataRecordFinderImpl();
			SmartDatabaseImpl database = (SmartDatabaseImpl) cabinet.getDatabase();
			// With no caller criteria, a fresh one from the database selects the records.
			if (criteria == null) {
				criteria = database.newCriteria();
			}
			// 明細ブロック一致のマスタデータのレコードIDを全件随時取得してCSV出力する。
			// ソートはする。
			criteria.setSortField(10);
			// Sort field and order are forced on every call, overriding whatever the caller's
			// criteria held.
			criteria.setSortOrder(false);
			((DataRecordFinderCriteriaImpl) criteria).setResultWithBasicInfo(false);
			// Records come back without basic info, and the search runs with the loading account.
			DataRecordSet data = finder.find(db, criteria, loadAccount, database);

			// This session stays open for the whole dump, although the core method opens its own
			// sessions for each page.
			csvDump(binder, cabinet, blockId, csv, data, loadAccount, csvExportInfo, fileIds);
		} finally {
			if (db != null) {
				db.close();
			}
			// Runs in finally so timing is recorded even when the dump throws; in that case the
			// exception propagates and prof is not returned.
			prof.finish();
		}
		return prof;
	}

	/**
	 * 明細ブロックCSVダンプ
	 * @param binder バインダー
	 * @param cabinet スマートキャビネット
	 * @param blockId ブロックID
	 * @param loadAccount ユーザアカウント
	 * @param csv CSVWriter
	 * @param recordIds レコードID一覧
	 * @return 処理時間の計測結果
	 * @throws Exception
	 */
	public static DAProf csvDump(Binder binder, SmartCabinet cabinet, String blockId,
			Account loadAccount, CSVWriter csv, List<Long> recordIds, CSVExportInfo csvExportInfo,
			Map<String, FileFolderData.FileEntry> fileIds) throws Exception {
		// Reads recordIds.size() before the try, so a null list fails here.
		DAProf prof = new DAProf("listTypeCsvDump " + blockId + ", " + recordIds.size()
				+ " records", false).start();
		try {
			DataRecordSetImpl data = new DataRecordSetImpl();
			SmartDatabaseImpl sdb = (SmartDatabaseImpl) cabinet.getDatabase();
			for (Long r : recordIds) {
				// Records are built from their IDs only; the core dump reloads just the first one
				// and loads list data per page by ID.
				data.add(new DataRecordImpl(sdb, r.longValue()));
			}
			csvDump(binder, cabinet, blockId, csv, data, loadAccount, csvExportInfo, fileIds);
		} finally {
			prof.finish();
		}
		return prof;
	}

	/**
	 * 明細ブロックCSVダンプ
	 * @param binder バインダー
	 * @param cabinet スマートキャビネット
	 * @param blockId ブロックID
	 * @param csv CSVWriter
	 * @param data データレコード一覧
	 * @param loadAccount ユーザアカウント
	 * @param csvExportInfo エクスポート情報
	 * @throws Exception
	 */
	public static void csvDump(Binder binder, SmartCabinet cabinet, String blockId, CSVWriter csv,
			DataRecordSet data, Account loadAccount, CSVExportInfo csvExportInfo,
			Map<String, FileFolderData.FileEntry> fileIds) throws Exception {

		//明細ブロックを保持している項目を取得
		FormItem listItem = getListTypeItem(cabinet.getForm(), Integer.parseInt(blockId));
		//明細ブロック内の項目一覧を取得
		List<FormItem> itemList = getListTypeItemList(cabinet.getForm(), Integer.parseInt(blockId));

		// An unknown block ID, or a block that is not a ListTypeLayoutBlock, ends the dump before
		// any header is written.
		if (listItem == null || itemList == null) {
			return;
		}

		Collection<DataRecord> allData = data.getCollection();
		// An empty record set also returns without writing a header.
		DataRecordImpl element = (DataRecordImpl) getFirstMember(data.getCollection());
		if (element == null) {
			return;
		}

		// 先頭レコードを再読み込み
		element = (DataRecordImpl) (((SmartDatabaseImpl) cabinet.getDatabase())
				.getLazyLoadingRecord(element.getRecordId(), loadAccount, true));

		// 明細ブロックアイテム用のFormItemDataDAOを取得
		FormItemDataDAO[] daos = new FormItemDataDAO[itemList.size()];

		DocumentManager man = SmartdbAPI.getServerSmartdbAPI().getDocumentManager();

		List<String> commonKeys = BinderService.singleton.loadBinderCommonItemKeyList(cabinet
				.getForm());
		// Column count is items + common keys + one separator, plus one per item with an extra
		// column, plus two ID columns added later; e.g. 3 items, 2 keys and one extra-column item
		// give 3+2+1+1+2 = 9.
		int commonKeySize = ((commonKeys.isEmpty()) ? 0 : commonKeys.size());
		// カラム数数えあげ
		int size = itemList.size() + commonKeySize + 1;

		// 明細情報設定
		int j = 0;
		for (FormItem item : itemList) {
			// DAOs come from the reloaded first record and are reused for every row; daos[k]
			// always pairs with itemList.get(k).
			daos[j] = element.getDataDAO(item);

			// 追加カラムを出力する項目の場合、1カラム追加する
			if (DataRecordSetDumper.isExportExtraColumn(item, fileIds)) {
				size++;
			}

			j++;
		}

		// 共通キーの有無
		boolean hasCommonKey = commonKeys != null && commonKeys.size() > 0;
		// Used as given for a direct export; a background export replaces it with the configured
		// partition size.
		int pageSize = 1000; // 1ページに出力するレコードの数
		int i = 0;
		// バインダーIDとレコードIDの2カラム分
		size += 2;
		// One array is reused for the header and every data row, each row overwriting it from
		// index 0.
		Object[] line = new Object[size];

		// ヘッダをセット
		line[i++] = messageTool.get("DocumentList.Common.binderId.label", "CAB");
		line[i++] = messageTool.get("DocumentList.Common.recordId.label", "CAB");

		if (hasCommonKey) {
			// 明細ブロックの共通キー表詳細
			for (String commonKey : commonKeys) {
				// Header is the localized common-key prefix, an underscore and the item's handle,
				// matching getCommonKeyPrefix's format.
				line[i++] = messageTool.get("ListType.csv.mainCommonKey", "BRD_ListType") + "_"
						+ cabinet.getForm().findItem(commonKey).getPrettyHandle();
			}
		}
		// 区切り列
		line[i++] = "";
		// 明細ブロック内の各要素
		for (FormItem item : itemList) {
			line[i++] = item.getPrettyHandle();

			if (DataRecordSetDumper.isExportExtraColumn(item, fileIds)) {
				// The header adds this title under the same isExportExtraColumn test that enlarged
				// size above.
				line[i++] = item.getLocalizedTitle();
			}

		}

		// ヘッダ部分を書き込む。CSV エクスポート
		csv.writeLine(line);
		// Background mode depends only on csvExportInfo being non-null.
		boolean isBackground = csvExportInfo != null;
		// Counts data rows written across all pages, not records; the lock refresh below uses it.
		int count = 0;
		int pageNo = 0; // 現在のページ番号を保存
		// 指定回数のデータ更新時に１回ずつロックの期限更新
		int lockUpdRecrodNum = isBackground ? csvExportInfo.getLockUpdRecrodNum() : 0;
		// CSV出力フラグメント拡張点
		List<CSVExportServiceExtension> extensionPoints = null;
		// 完了済みなフラグメント数の最大値
		int maxCompletedPageNum = 0;
		if (isBackground) {
			// 拡張点の初期化
			ExtensionPointTool extTool = new ExtensionPointTool();
			extTool.init(ExtensionPoints.getExtensionPoints());
			extensionPoints = extTool
					.getInstances(CSVExportServiceExtension.class);

			// 設定のフラグメントのサイズを取得
			pageSize = csvExportInfo.getPartitionDocNum();
			// Pages are numbered from 1, and pages up to this number are candidates for replay
			// from their fragment files.
			maxCompletedPageNum = DataRecordSetDumper.getMaxCompletedPageNum(extensionPoints,
					csvExportInfo.getJobId(), pageSize);
		}

		// 出力するデータのリスト
		List<DataRecord> dataList = new ArrayList<DataRecord>();
		Iterator<DataRecord> pager = allData.iterator();
		while (pager.hasNext()) {
			// Incremented before use so the first page is 1, matching the fragment numbering and
			// the completed-page comparison.
			pageNo++;
			boolean isPageFinished = false;
			String fragmentFilePath = null;

			if (isBackground) {
				// フラグメントファイルのパスを取得する。
				fragmentFilePath = DataRecordSetDumper.getFragmentFilePath(
						csvExportInfo.getFilePath(), pageNo);
				// If reading the fragment does not report success, isPageFinished stays false and
				// the page is regenerated.
				if (pageNo <= maxCompletedPageNum) {
					// 処理済のデータをファイルから読み込む。
					isPageFinished = DataRecordSetDumper.readFromPartFile(fragmentFilePath, csv,
							csvExportInfo.getCharSet());
				}
			}

			//　現在のページに出力するレコードIDのリスト
			List<Long> recordIdList = new ArrayList<Long>();
			// Moves up to pageSize records into dataList and removes them from the set, so the
			// caller's DataRecordSet is emptied; 2500 records with pageSize 1000 give pages of
			// 1000, 1000 and 500.
			for (int k = 0; pager.hasNext() && k < pageSize; k++) {
				DataRecord record = pager.next();
				dataList.add(record);
				recordIdList.add(record.getRecordId());
				pager.remove();
			}

			if (dataList.isEmpty()) {
				break;
			}
			// 処理済のフラグメントは出力をスキップする。
			if (isPageFinished) {
				// Finished pages still consume their records from the iterator, so later page
				// numbers stay aligned with their fragment files.
				dataList.clear();
				recordIdList.clear();
				continue;
			}

			Writer writerPage = null;
			CSVWriter csvWriterPage = null;
			try {
				if (isBackground) {
					// 各ページをフラグメントファイルに出力する。
					writerPage = new OutputStreamWriter(new FileOutputStream(fragmentFilePath),
							csvExportInfo.getCharSet());
					csvWriterPage = new CSVWriter(writerPage);
				}
				// 明細データと共通キーデータの格納先
				Map<Long, ListTypeData> listTypeDataMap = null;
				List<Integer> commonItemIds = new ArrayList<Integer>();
				List<FormItem> commonItems = new ArrayList<FormItem>();
				Map<Long, RawDataRecord> commonItemsDataRecordMap = null;
				// 共通キーを取得する
				DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
				SmartDatabaseImpl database = (SmartDatabaseImpl) cabinet.getDatabase();
				try {
					// Loads the list-type data for every record of the page in one call; the
					// session is closed in the finally block below.
					listTypeDataMap = ListTypeDAO.singleton.load(db, database, recordIdList,
							listItem);

					if (hasCommonKey) {
						for (String commonKey : commonKeys) {
							FormItem item = cabinet.getForm().findItem(commonKey);
							if (item != null) {
								commonItems.add(item);
								commonItemIds.add(item.getId());
							}
						}
						// The deleted flag of the first record is applied to every record of the
						// page.
						commonItemsDataRecordMap = new RawDataRecordDAO(database).load(db,
								recordIdList, commonItemIds, false, element.isDeleted() ? DelFlag.DELETED : DelFlag.ACTIVE);
					}

				} catch (Exception e) {
					log.error("Error occured when loading the list type data.", e);
					throw e;
				} finally {
					db.close();
				}

				for (DataRecord record : dataList) {
					long recordId = record.getRecordId();
					// Records with no list-type data produce no output row.
					ListTypeData listItemData = listTypeDataMap.get(recordId);

					if (listItemData == null) {
						continue;
					}

					List<APIItemDataMap> rows = ListTypeDataManager.getListTypeDataRows(man,
							binder.getId(), Integer.parseInt(blockId), listItemData);

					if (hasCommonKey) {
						RawDataRecord raw = commonItemsDataRecordMap.get(recordId);
						// Copies the loaded common-key values into the record so record.getData
						// can return them below.
						database.setRawDataRecordToDataRecord(db, (DataRecordImpl) record, raw,
								commonItems, true, loadAccount);
					}

					if ((rows != null) && !rows.isEmpty()) {
						for (APIItemDataMap row : rows) {
							// Each detail row restarts the shared array at column 0.
							i = 0;
							line[i++] = binder.getId();
							line[i++] = recordId;

							// 共通キー
							if (hasCommonKey) {
								for (int itemId : commonItemIds) {
									FormItemData commonData = record.getData(itemId);

									// Missing common-key data becomes an empty cell.
									line[i++] = (commonData == null) ? "" : commonData.toString();
								}
							}

							line[i++] = "";

							for (int k = 0; k < itemList.size(); k++) {
								FormItem item = itemList.get(k);
								FormItemData elmData = ((ServerAPIListTypeDataRow) row)
										.getItemData(item.getId());

								// Writes the item's cell, plus its extra column where one applies,
								// and returns the next free index.
								i = DataRecordSetDumper.addItemExtraInfo(recordId, elmData, line, i,
										daos[k], item, loadAccount, fileIds, false);

							}
							// 1行のデータをCSV エクスポート
							csv.writeLine(line);
							count++;
							if (isBackground) {
								// Background rows go to both the main CSV and the page fragment.
								csvWriterPage.writeLine(line);
								// ロックがある場合、定期的に利用期限を更新する。
								ReadWriteLock lock = csvExportInfo.getBackgroundJoblock();
								// With lockUpdRecrodNum 100, the lock is refreshed after rows 100,
								// 200 and so on.
								if (lock != null && (count % lockUpdRecrodNum) == 0) {
									lock.update();
								}
							}

						} // 各明細行のループ

					}
				}
				if (isBackground) {
					// Flushed before the extension points are told the page is done, so a page
					// reported complete has its rows written to the fragment.
					csvWriterPage.flush();

					// 拡張点に完了済みのレコードIDを通知する。
					if (extensionPoints != null) {
						// Extension failures are only logged, so the export continues.
						try {
							for (CSVExportServiceExtension point : extensionPoints) {
								point.updateCompletedDetails(csvExportInfo.getJobId(),
										recordIdList);
							}
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				}
				dataList.clear();
				recordIdList.clear();
			} finally {
				// The fragment stream is closed even when the page throws; close errors are only
				// logged.
				if (writerPage != null) {
					try {
						writerPage.close();
					} catch (IOException ie) {
						log.warn("Error occurred while closing stream.", ie);
					}
				}
			}
		}

		// Final flush happens only if the CSVWriter implements Flushable.
		if (csv instanceof Flushable) {
			((Flushable) csv).flush();
		}
	}

	/**
	 * Returns the first record, or null for an empty collection.
	 */
	private static DataRecord getFirstMember(Collection<DataRecord> records) {
		Iterator<DataRecord> iter = records.iterator();
		if (!iter.hasNext()) {
			return null;
		}
		return iter.next();
	}

	private static FormItem getListTypeItem(SmartForm form, int blockId) throws BinderException {
		List<FormBlock> bl = form.getBlockList().getList();
		for (final FormBlock b : bl) {

			// The first ListTypeLayoutBlock with this ID wins; its container item holds the
			// block's stored data.
			if (b instanceof ListTypeLayoutBlock && b.getId() == blockId) {

				return ((ContainerItem) b)
						.getContainerItem();
			}
		}
		return null;
	}

	private static List<FormItem> getListTypeItemList(SmartForm form, int blockId)
			throws BinderException {
		List<FormBlock> bl = form.getBlockList().getList();
		for (final FormBlock b : bl) {
			if (b instanceof ListTypeLayoutBlock && b.getId() == blockId) {
				List<FormItem> l = new ArrayList<FormItem>();
				for (FormItem item : b.getFormItems()) {
					// Null, NullItem and LabelItem entries are skipped, as are items whose fresh
					// data object has no DAO, so only items with stored data become columns.
					if (item != null && !(item instanceof NullItem) && !(item instanceof LabelItem)) {
						AbstractFormItemData d = (AbstractFormItemData) item
								.createNewDataObject(null);
						if (d.getDAO() != null) {
							l.add(item);
						}
					}
				}
				// A matched block with no qualifying items yields an empty list; only an unmatched
				// block yields null.
				return l;
			}
		}
		return null;
	}

	/**
	 * 明細ブロックスキーマCSVダンプ
	 * @param cabinet スマートキャビネット
	 * @param blockId ブロックID
	 * @param csv CSVWriter
	 */
	public static void csvSchemaDump(SmartCabinet cabinet, String blockId, Account loadAccount,
			CSVWriter csv) throws BinderException, IOException, SmartCabinetException {
		//明細ブロックを保持している項目を取得
		FormItem listItem = getListTypeItem(cabinet.getForm(), Integer.parseInt(blockId));
		//明細ブロック内の項目一覧を取得
		List<FormItem> itemList = getListTypeItemList(cabinet.getForm(), Integer.parseInt(blockId));

		// Unlike csvDump, this also requires the container item to be a ListTypeItem.
		if ((listItem == null) || (itemList == null) || !(listItem instanceof ListTypeItem)) {
			return;
		}

		// 共通リストアイテムキーについて
		List<String> commonKeys = BinderService.singleton.loadBinderCommonItemKeyList(cabinet
				.getForm());
		// バインダーIDとレコードIDのカラム
		List<TableViewColumn> columns = new ArrayList<TableViewColumn>();
		// The factory's create runs for this cabinet before its common columns map is read; its
		// return value is not used.
		cabinet.getManager().getTableViewFactory().create(cabinet);
		columns.add(DataRecordSetDumper.binderIdColumn());
		columns.add(cabinet.getManager().getTableViewFactory().getCommonColumnsMap()
				.get("recordId"));

		// Two ID columns + common keys + items + one separator, with no extra columns; 2 common
		// keys and 4 items give 2+2+4+1 = 9.
		Object[] line = new Object[columns.size() + commonKeys.size() + itemList.size() + 1];

		int i;

		// 共通項目部分
		for (i = 0; i < columns.size(); i++) {

			// After this loop i equals columns.size(), so the common-key headers continue from
			// there.
			line[i] = getColumnHeader(columns.get(i));

		}

		// 共通キー部分
		for (String s : commonKeys) {
			FormItem f = cabinet.getForm().findItem(s);
			line[i++] = messageTool.get("ListType.csv.mainCommonKey", "BRD_ListType") + "_"
					+ f.getPrettyHandle();
		}
		// 区切り列
		line[i++] = "";
		// 明細ブロック内の各要素
		for (FormItem item : itemList) {
			line[i++] = item.getPrettyHandle();
		}

		csv.writeLine(line);
		csv.flush();
	}

	private static String getColumnHeader(TableViewColumn column) {
		if (column.getType() == TableViewColumn.COMMON_INFO) {
			// Matches COMMON_INFO_KEY_LISTTYPE, so that column gets the block-key label instead of
			// a common-info label.
			if ("listTypeKey".equals(column.getKey())) {
				return messageTool.get("ListType.blockKey", "BRD_ListType");
			}
			return messageTool.get("DocumentList.Common." + column.getKey() + ".label", "CAB");
		} else {
			FormItem f = column.getFormItem();
			// A form-item column with no item gets an empty header.
			return (f != null) ? f.getPrettyHandle() : "";
		}
	}

	/**
	 * 明細ブロックキーのカラムを返す。
	 * @return TableViewColumn
	 */
	public static TableViewColumn listTypeKeyColumn() throws SmartCabinetException {
		// Built without a form item; only its key and type identify it.
		TableViewColumn tvc = new TableViewColumnImpl(null);
		tvc.setKey(ListTypeCSVDumper.COMMON_INFO_KEY_LISTTYPE);
		tvc.setType(0);
		return tvc;
	}

	/**
	 * 明細ブロック共通キーは各カラムの先頭につく接頭辞を取得する。
	 * @param locale Locale
	 * @return String
	 */
	public static String getCommonKeyPrefix(Locale locale) {
		// Same prefix as the headers above, but in the given locale rather than the tool's
		// default.
		return messageTool.get(locale, "ListType.csv.mainCommonKey", "BRD_ListType") + "_";
	}

}
