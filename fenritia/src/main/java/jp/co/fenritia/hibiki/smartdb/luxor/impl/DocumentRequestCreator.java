/*
 * Turns index-queue parameters for a smart database record into LuxorRequest objects that insert,
 * update or delete full-text index entries in two components: one document entry per record and
 * one document_item entry per indexable form item. getLuxorRequests resolves the binder from the
 * database id and dispatches on the option to the update path or to one of the delete paths.
 * Document entries are keyed "binderId_recordId" and item entries "binderId_recordId_itemId". Item
 * entries also carry a document_id field, so each delete path removes the document entry and,
 * through a batch query, its items. A per-binder list of excluded item ids read from LuxorConfig
 * filters both the document content and the item entries.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.impl;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient.Component;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient.UpdateField;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorConfig;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequest;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorTool;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormGenLinkDAO;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.IndexParameter;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor.Option;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.ContainerData;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.DataRecordDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Field;

public class DocumentRequestCreator extends LuxorRequestCreator {

  // 一括削除のバッチサイズ
  private static final int BTACH_SIZE = 1000;

  // コンストラクタ
  public DocumentRequestCreator() {
  }

  public String getIndexType() {
    return "DataRecord";
  }

  /**
   * Reads the database id from the first index argument and, except for batch deletes, the record
   * id from the second. An unknown binder id throws, while a binder that fails to load yields an
   * empty list. INSERT and UPDATE on a binder excluded in LuxorConfig produce delete requests
   * instead, so records of such binders leave the index. Options other than the four handled
   * return an empty list.
   */
  @SuppressWarnings("unchecked")
  public List<LuxorRequest> getLuxorRequests(DatabaseSession session, IndexParameter param) throws Exception {
    List<LuxorRequest> list = new ArrayList<LuxorRequest>();

    Option opt = param.getIndexOption();
    String[] ids = param.getIndexArgs();
    long dbId = Long.valueOf(ids[0]);
    Long binderId = new BinderDAO().getBinderIdFromDbId(dbId);
    if (binderId == null) {
      throw new RuntimeException("DocumentRequestCreator. binder in null, dbId=" + dbId);
    }
    Binder binder = BRD.getBinderFactory().loadBinder(binderId);
    if (binder == null) {
      return list;
    }

    // 一括削除
    if (Option.BATCH_DELETE.equals(opt)) {
      // Batch delete needs no record id, so it returns before ids[1] is read; only the first
      // argument is required for it.
      createBatchDeleteRequest(session, param, binder, dbId, list);
      return list;
    }

    long recordId = Long.valueOf(ids[1]);
    // 更新
    if (Option.UPDATE.equals(opt) || Option.INSERT.equals(opt)) {
      if(LuxorConfig.getInstance().isIndexExcludedBinder(binder)){
        createDeleteRequest(session, param, binder, dbId, recordId, list);
        return list;
      }else{
        update(session, param, binder, dbId, recordId, list);
      }
    }
    // 削除
    else if (Option.DELETE.equals(opt)) {
      createDeleteRequest(session, param, binder, dbId, recordId, list);
    }

    return list;
  }

  /**
   * ドキュメントのインデックスID
   */
  private String makeDocId(Binder binder, DataRecord record) {
    // Key of the document entry, e.g. binder 12 and record 345 give "12_345"; delete(),
    // getDeleteFormItemRequest and the document_id item field build the same string and must stay
    // in step with it.
    return binder.getId() + "_" + record.getRecordId();
  }

  /**
   * 個別項目のインデックスID
   */
  private String makeFormItemId(Binder binder, DataRecord record, String itemId) {
    // Key of one item entry, e.g. "12_345_7" for item 7; item ids that cannot be resolved appear
    // here as "noItemId".
    return binder.getId() + "_" + record.getRecordId() + "_" + itemId;
  }

  /**
   * 更新
   */

  private void update(DatabaseSession session, IndexParameter param, Binder binder,
      long dbId, long recordId, List<LuxorRequest> resultList) throws Exception {
    // Does nothing when the cabinet or the record cannot be loaded. Otherwise adds, in this order,
    // the document request, a delete of every item entry whose document_id matches this record,
    // and the item batch request. The delete comes before the rewrite so entries for items that no
    // longer yield data are cleared while the new ones survive, provided the requests are applied
    // in list order.
    SmartCabinet cab = CAB.getInstance().getSmartCabinetManager().getCabinetFactory().loadCabinet(session, dbId);
    if (cab == null) {
      return;
    }
    Account account = SessionValidator.getRequestAccount();
    DataRecord record = cab.getDatabase().get(recordId, account, null);
    if (record == null) {
      return;
    }
    Option opt = param.getIndexOption();
    resultList.add(getUpdateDocumentRequest(session, opt, binder, record));
    resultList.add(getDeleteFormItemRequest(binder.getId(), record.getRecordId()));
    resultList.add(getUpdateFormItemRequest(session, opt, binder, record));
  }

  /*
   * 個別項目に関するインデックスの削除
   */
  private LuxorRequest getDeleteFormItemRequest(long binderId, long recordId) {

    // Deletes by query rather than by id, e.g. "document_id:12_345", so every item entry of the
    // record goes regardless of which item ids it had.
    LuxorRequest reqFormItem = new LuxorRequest();
    reqFormItem.addField(UpdateField.function, "batch:delete");
    reqFormItem.addField(UpdateField.component, Component.document_item);
    reqFormItem.addField(UpdateField.batchData, getBatchDelete("document_id:" + binderId + "_" + recordId));

    return reqFormItem;
  }

  /*
   * ドキュメントのインデックス更新
   */
  private LuxorRequest getUpdateDocumentRequest(DatabaseSession session, Option opt, Binder binder, DataRecord record) throws Exception {
    // ドキュメント
    LuxorRequest req = new LuxorRequest();
    // INSERT maps to "insert" and every other option to "update".
    if (Option.INSERT.equals(opt)) {
      req.addField(UpdateField.function, "insert");
    } else {
      req.addField(UpdateField.function, "update");
    }
    String id = makeDocId(binder, record);
    req.addField(UpdateField.id, id);
    req.addField("binder_id", binder.getId());
    req.addField("record_id", record.getRecordId());
    req.addField("style", "object");


    // 親ドキュメントのバインダID、レコードID
    APIDocument mainDocument = SubFormGenLinkDAO.getMainDocument(session, binder.getId(), record.getRecordId());
    if (mainDocument != null) {
      req.addField("main_binder_id", mainDocument.getBinderId());
      req.addField("main_record_id", mainDocument.getRecordId());
    }

    req.addField(UpdateField.component, Component.document);
    String docTitle = BinderService.singleton.getDocumentTitle(binder, record);
    // When the binder yields no title, a title is built from the record id in every available
    // locale, so the document still has a title to search.
    if (docTitle == null) {
      docTitle = getDefaultTitle(record.getRecordId());
    }
    req.addField(UpdateField.title, docTitle);
    StringBuilder content = new StringBuilder();
    // The title leads the content; getAttachFields then appends the text of each non-file
    // indexable item to the same builder, each followed by a space, and returns only attachment
    // values.
    content.append(docTitle).append(" ");
    for (String attach : getAttachFields(binder, record, content)) {
      req.addField(UpdateField.attach, attach);
    }
    req.addField(UpdateField.content, content.toString());
    req.addField(UpdateField.isPublic, false);
    req.addField(UpdateField.regDate, record.getRegDate());
    req.addField(UpdateField.updDate, record.getLastUpdDate());
    req.addField(UpdateField.regAccount, record.getRegAccountId());
    req.addField(UpdateField.updAccount, record.getLastUpdAccountId());

    return req;
  }

  /**
   * Has two outputs: it returns attachment values for file items and appends the text of every
   * other indexable item to content. Items excluded for the binder are skipped by their own id and
   * again, for indexables nested in list-type items, by the id read from each indexable. The title
   * item is dropped when the record has no title.
   */
  private List<String> getAttachFields(Binder binder, DataRecord record, StringBuilder content) throws Exception {
    List<String> values = Lists.newArrayList();

    // Maps a file item id inside list rows to one "entryIndex_memberId" suffix per file, in row
    // order, so attachment ids of list items stay tied to their row rather than to a position
    // count.
    ListMultimap<Integer, String> memberIds = ArrayListMultimap.create();

    //インデックス対象外項目IDリスト取得
    List<Integer> indexExcludedItemIdList = removeItemsIndexExcluded(binder);

    List<Indexable> infoList = new ArrayList<Indexable>();
    // データから、インデックス情報が取れるデータだけ抽出する。
    for (Integer itemId : record.getItemIdList()) {
      // インデックス対象外項目を除外
      if ((indexExcludedItemIdList != null) && indexExcludedItemIdList.contains(itemId)) {
        continue;
      }
      FormItemData itemData = record.getData(itemId);
      // タイトル項目はタイトルがない場合は対象外
      if (itemId == Binder.DOCUMENT_TITLE_ITEM_ID) {
        String title = BinderService.singleton.getDocumentTitle(record);
        if (title == null) {
          itemData = null;
        }
      }
      if ((null != itemData) && (itemData instanceof Indexable)) {
        // List-type items contribute their nested indexables instead of themselves; the continue
        // below keeps the list item itself out of infoList even when it has no nested data.
        if ((itemData instanceof ListTypeData)) {
          List<Indexable> _ds = ((ListTypeData) itemData).getIndexableList();
          if ((_ds != null) && (_ds.size() > 0)) {
            List<ListTypeItemDataRow> rows = ((ListTypeData) itemData).getDataRecordRowList();
            for (ListTypeItemDataRow row : rows) {
              for (AbstractFormItemData data : row.getDataMap().values()) {
                if ((data instanceof FileFolderData)) {
                  // Each file entry of a file cell adds e.g. "2_5" for entry index 2 in the row of
                  // member 5, filed under the cell's item id.
                  for (FileFolderData.FileEntry en : ((FileFolderData) data).getRawFileList()) {
                    memberIds.put(Integer.valueOf(data.getItemId()), new StringBuilder().append(en.getIndex()).append("_").append(row.getMemberId()).toString());
                  }
                }
              }
            }
            infoList.addAll(_ds);
          }
          continue;
        }
        infoList.add((Indexable) itemData);
      }
    }

    for (Indexable indexInfo : infoList) {

      // Checks the id of each indexable itself, which for nested indexables comes from
      // getIntegerItemId rather than from the outer item checked in the first loop; an indexable
      // with no index info is skipped as well.
      if (indexInfo.getIndexInfo() == null ||
          indexExcludedItemIdList != null && indexExcludedItemIdList.contains(getIntegerItemId(indexInfo))) {
        continue; // インデックス対象外のIndexinfoを除外
      }

      String[] repositoryFileIds = indexInfo.getIndexInfo().getRepositoryFileIdIndexArray();
      // Index info with repository file ids is a file item: each file id becomes an attachment,
      // with the file name taken from the string index at the same position, so fileNames must
      // have at least as many entries as repositoryFileIds.
      if ((repositoryFileIds != null) && (repositoryFileIds.length > 0)) {
        String[] fileNames = indexInfo.getIndexInfo().getStringIndexArray();
        // Files of list items use the collected suffixes by position: binder 12, record 345, item
        // 7 and suffix "2_5" give "12_345_7_2_5". The suffix list must hold at least one entry per
        // repository file id, or list.get throws.
        if (memberIds.containsKey(Integer.valueOf(getItemId(indexInfo)))) {
          List<String> list = memberIds.get(Integer.valueOf(getItemId(indexInfo)));
          for (int i = 0; i < repositoryFileIds.length; ++i) {
            String repositoryFileId = repositoryFileIds[i];
            String fileName = fileNames[i];
            String fileId = binder.getId() + "_" + record.getRecordId() + "_" + getItemId(indexInfo) + "_" + list.get(i);
            values.add(LuxorRequest.createAttachValue(repositoryFileId, fileName, fileId));
          }
        } else {
          // Other files are numbered from 1, so the second file of item 7 gets "12_345_7_2".
          for (int i = 0; i < repositoryFileIds.length; ++i) {
            String repositoryFileId = repositoryFileIds[i];
            String fileName = fileNames[i];
            String fileId = binder.getId() + "_" + record.getRecordId() + "_" + getItemId(indexInfo) + "_" + (i + 1);
            values.add(LuxorRequest.createAttachValue(repositoryFileId, fileName, fileId));
          }
        }
      } else {
        // Non-file text goes into the document content; empty strings are skipped so they add no
        // stray separators.
        for (String info : indexInfo.getIndexInfo().getStringIndexArray()) {
          if (!(StringUtils.isEmpty(info))) {
            content.append(info).append(" ");
          }
        }
      }
    }

    return values;
  }

  /*
   * defaultタイトル
   */
  private String getDefaultTitle(long recordId) {
    // Builds one "label:recordId" part per available locale and joins them with spaces; with two
    // locales whose labels are L1 and L2, record 345 gives "L1:345 L2:345". An empty locale array
    // yields an empty string.
    Locale[] availableLocales = LuxorTool.getAvailableLocales();
    List<String> titleList = new ArrayList<String>(availableLocales.length);
    for (Locale locale : availableLocales) {
      String strDocNum = LuxorTool.getString(locale, "DocumentList.Common.recordId.label", "BRD");
      titleList.add(strDocNum + ":" + recordId);
    }

    return StringUtils.join(titleList, " ");
  }

  private String getItemId(Indexable indexInfo) throws Exception {
    // Form item data reports its own id; other indexables are searched for the first custom field
    // named "ItemId". With neither, "noItemId" is returned and ends up inside entry ids.
    if (indexInfo instanceof AbstractFormItemData) {
      return String.valueOf(((AbstractFormItemData) indexInfo).getItemId());
    } else if (indexInfo.getIndexInfo() != null) {
      for (Field f : indexInfo.getIndexInfo().getCustomFields()) {
        if (f.name().equals("ItemId"))
          return f.stringValue();
      }
    }
    return "noItemId";
  }

  private int getIntegerItemId(Indexable indexInfo) throws Exception {
    // Integer counterpart of getItemId, used for the exclusion checks; a non-numeric "ItemId"
    // field value throws NumberFormatException here, and the -1 fallback matches an exclusion only
    // if the configuration lists -1.
    if (indexInfo instanceof AbstractFormItemData) {
      return ((AbstractFormItemData) indexInfo).getItemId();
    } else if (indexInfo.getIndexInfo() != null) {
      for (Field f : indexInfo.getIndexInfo().getCustomFields()) {
        if (f.name().equals("ItemId"))
          return Integer.valueOf(f.stringValue());
      }
    }
    return -1;
  }

  /*
   *　個別項目の登録更新
   */
  private LuxorRequest getUpdateFormItemRequest(DatabaseSession session, Option opt, Binder binder, DataRecord record) throws Exception {
    // Builds one batch request holding a JSON array with one object per indexable item, each
    // carrying its own id, binder, record, document_id and item id, so a later document_id query
    // can remove them all. Returns null instead of a request when no item produced an object.
    LuxorRequest req = new LuxorRequest();

    if (Option.INSERT.equals(opt)) {
      req.addField(UpdateField.function, "batch:insert");
    } else {
      req.addField(UpdateField.function, "batch:update");
    }
    req.addField(UpdateField.component, Component.document_item);

    JSONArray itemIndexDatas = new JSONArray();

    //インデックス対象外項目IDリスト取得
    List<Integer> indexExcludedItemIdList = removeItemsIndexExcluded(binder);

    List<Indexable> infoList = new ArrayList<Indexable>();

    // データから、インデックス情報が取れるデータだけ抽出する。
    for (Integer itemId : record.getItemIdList()) {
      // インデックス対象外項目を除外
      if ((indexExcludedItemIdList != null) && indexExcludedItemIdList.contains(itemId)) {
        continue;
      }
      FormItemData itemData = record.getData(itemId);

      if ((itemData != null) && (itemData instanceof Indexable)) {
        // Container items are flattened here without collecting row member ids, so their file ids
        // below use a 1-based position.
        if (itemData instanceof ContainerData) {
          List<Indexable> _ds = ((ContainerData) itemData).getIndexableList();
          if ((_ds != null) && (_ds.size() > 0))
            infoList.addAll(_ds);
        } else {
          infoList.add((Indexable) itemData);
        }
      }
    }

    for (Indexable indexInfo : infoList) {

      // インデックス対象外のIndexinfoを除外
      if (indexInfo.getIndexInfo() == null ||
          indexExcludedItemIdList != null && indexExcludedItemIdList.contains(getIntegerItemId(indexInfo))) {
        continue;
      }

      StringBuilder contentBuilder = new StringBuilder();
      JSONObject itemIndexData = new JSONObject();

      String id = makeFormItemId(binder, record, getItemId(indexInfo));
      LuxorRequest.jsonAddField(itemIndexData, "id", id);
      LuxorRequest.jsonAddField(itemIndexData, "binder_id", binder.getId());
      LuxorRequest.jsonAddField(itemIndexData, "record_id", record.getRecordId());
      LuxorRequest.jsonAddField(itemIndexData, "document_id", makeDocId(binder, record));
      String itemId = getItemId(indexInfo);
      LuxorRequest.jsonAddField(itemIndexData, "item_id", itemId);

      String[] repositoryFileIds = indexInfo.getIndexInfo().getRepositoryFileIdIndexArray();
      if (repositoryFileIds != null && repositoryFileIds.length > 0) {
        String[] fileNames = indexInfo.getIndexInfo().getStringIndexArray();
        for (int i = 0; i < repositoryFileIds.length; i++) {
          String repositoryFileId = repositoryFileIds[i];
          String fileName = fileNames[i];
          // Always 1-based, e.g. "12_345_7_1" for the first file, even for files inside list rows
          // where getAttachFields uses row suffixes.
          String fileId = binder.getId() + "_" + record.getRecordId() + "_" + getItemId(indexInfo) + "_" + (i + 1);
          LuxorRequest.jsonAddField(itemIndexData, UpdateField.attach,
              LuxorRequest.createAttachValue(repositoryFileId, fileName, fileId));
        }
      } else if ("9002".equals(itemId) && BinderService.singleton.getDocumentTitle(binder, record) == null) {
        contentBuilder.append(getDefaultTitle(record.getRecordId())); //タイトルがない場合、documentと同様にデフォルトタイトルを設定。
      } else {
        for (String info : indexInfo.getIndexInfo().getStringIndexArray()) {
          if (!StringUtils.isEmpty(info)) {
            contentBuilder.append(info).append(" ");
          }
        }
      }

      LuxorRequest.jsonAddField(itemIndexData, UpdateField.content, contentBuilder.toString());

      itemIndexDatas.put(itemIndexData);
    }

    // An empty array means no item yielded data; null is returned then instead of a request with
    // an empty batch.
    if (itemIndexDatas.length() > 0) {
      req.addField(UpdateField.batchData, itemIndexDatas.toString());
      return req;
    } else {
      return null;
    }
  }

  /*
   * 削除
   */
  private void createDeleteRequest(DatabaseSession session, IndexParameter param, Binder binder, long dbId,
      long recordId, List<LuxorRequest> resultList) throws Exception {

    // The cabinet is loaded only as a check; the requests themselves use just binder and record
    // ids, and a missing cabinet yields no delete requests.
    SmartCabinet cab = CAB.getInstance().getSmartCabinetManager().getCabinetFactory().loadCabinet(session, dbId);
    if (cab == null) {
      return;
    }
    resultList.addAll(delete(binder.getId(), recordId));
  }

  /**
   * バンダの全レコードに関する削除リクエストを追加。
   */
  public static void appendDeleteAllForBinder(long binderId, List<LuxorRequest> resultList) {
    // Both requests use the same query, "binder_id:12" for binder 12, removing document and item
    // entries of every record in the binder; batchDelete(long) delegates here.
    LuxorRequest req = new LuxorRequest();
    req.addField(UpdateField.function, "batch:delete");
    req.addField(UpdateField.component, Component.document);
    req.addField(UpdateField.batchData, getBatchDelete("binder_id:" + binderId));
    resultList.add(req);

    /*
     * 個別項目に関するインデックスの削除
     */
    LuxorRequest reqFormItem = new LuxorRequest();
    reqFormItem.addField(UpdateField.function, "batch:delete");
    reqFormItem.addField(UpdateField.component, Component.document_item);
    reqFormItem.addField(UpdateField.batchData, getBatchDelete("binder_id:" + binderId));
    resultList.add(reqFormItem);
  }

  /**
   * 一括削除。
   *
   * @throws Exception
   */
  private void createBatchDeleteRequest(DatabaseSession session, IndexParameter param, Binder binder, long dbId,
      List<LuxorRequest> resultList) throws Exception {
    // qDate is in milliseconds since the epoch, as Date(long) expects; records deleted after that
    // moment are collected.
    long qdate = param.getqDate();
    Date qDate = new Date(qdate);

    SmartCabinet cab = CAB.getInstance().getSmartCabinetManager().getCabinetFactory().loadCabinet(session, dbId);
    if (cab == null) {
      return;
    }
    SmartDatabase db = cab.getDatabase();
    // Record ids are queried only for SmartDatabaseImpl; any other database type leaves the list
    // unchanged.
    if (db instanceof SmartDatabaseImpl) {
      Collection<Long> recIds = DataRecordDAO.singleton.getRecordIdsDeletedAfter(new DatabaseSessionQueryRunner(session),
          (SmartDatabaseImpl) db, qDate);

      resultList.addAll(createBatchDeleteRequest(binder.getId(), recIds));
    }

  }

  private List<LuxorRequest> delete(long binderId, long recordId) {
    // Document entry deleted by its id "12_345", item entries by the query "document_id:12_345";
    // used for single deletes and for INSERT or UPDATE on excluded binders.
    List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();

    LuxorRequest req = new LuxorRequest();
    req.addField(UpdateField.function, "delete");
    req.addField(UpdateField.component, Component.document);
    req.addField(UpdateField.id, binderId + "_" + recordId);
    resultList.add(req);

    /*
     * 個別項目に関するインデックスの削除
     */
    LuxorRequest reqFormItem = new LuxorRequest();
    reqFormItem.addField(UpdateField.function, "batch:delete");
    reqFormItem.addField(UpdateField.component, Component.document_item);
    reqFormItem.addField(UpdateField.batchData, getBatchDelete("document_id:" + binderId + "_" + recordId));
    resultList.add(reqFormItem);

    return resultList;
  }

  /**
   * 一括削除。
   */
  public static List<LuxorRequest> createBatchDeleteRequest(long binderId, Collection<Long> recordIds) {
    // Splits the ids into batches of BTACH_SIZE and emits two requests per batch, document then
    // item, both pointing at the same JSON array. For ids 1 and 2 of binder 12 the query is
    // "binder_id:12 AND (record_id:1 OR record_id:2)"; an empty collection yields an empty list.
    List<LuxorRequest> requestList = new ArrayList<LuxorRequest>();

    List<List<Long>> batchs = Lists.partition(Lists.newArrayList(recordIds), BTACH_SIZE);
    for (List<Long> batch : batchs) {

      // クエリを生成
      StringBuilder q = new StringBuilder();
      q.append("binder_id:" + binderId + " AND (");
      q.append(joinRecordIds(batch));
      q.append(")");

      JSONArray json = getBatchDelete(q.toString());

      LuxorRequest docReq = new LuxorRequest();
      docReq.addField(LuxorClient.UpdateField.function, "batch:delete");
      docReq.addField(LuxorClient.UpdateField.component, LuxorClient.Component.document);
      docReq.addField(LuxorClient.UpdateField.batchData, json);
      requestList.add(docReq);

      LuxorRequest itemReq = new LuxorRequest();
      itemReq.addField(LuxorClient.UpdateField.function, "batch:delete");
      itemReq.addField(LuxorClient.UpdateField.component, LuxorClient.Component.document_item);
      itemReq.addField(LuxorClient.UpdateField.batchData, json);
      requestList.add(itemReq);

    }
    return requestList;
  }

  /**
   * リストのレコードIdをクエリ用にjoinしてくれるメソッド。<br>
   * 例）record_id:1 OR record_id:2
   */
  private static String joinRecordIds(List<Long> recordIds) {
    // Iterables.transform is lazy and Joiner consumes it once, so no intermediate list is built;
    // callers pass non-empty batches from Lists.partition, so the parentheses in the query never
    // end up empty.
    return Joiner.on(" OR ").join(Iterables.transform(recordIds, new Function<Long, String>() {
      public String apply(Long input) {
        return "record_id:" + input;
      }
    }));
  }

  /**
   * 範囲指定の一括削除。
   */
  public List<LuxorRequest> batchDelete(long binderId, long fromRecordId, long toRecordId) {

    // Orders the bounds so the range query always runs low to high: 50 to 10 becomes "binder_id:12
    // AND record_id:[10 TO 50]", both ends inclusive in the square-bracket range syntax; equal
    // bounds select one record.
    List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();
    long startId = 0;
    long endId = 0;
    if (fromRecordId < toRecordId) {
      startId = fromRecordId;
      endId = toRecordId;
    } else {
      startId = toRecordId;
      endId = fromRecordId;
    }

    /*
     * ドキュメントに関するインデックスの削除
     */
    LuxorRequest doc = new LuxorRequest();
    doc.addField(UpdateField.function, "batch:delete");
    doc.addField(UpdateField.component, Component.document);
    String q = "binder_id:" + binderId + " AND record_id:[" + startId + " TO " + endId + "]";
    doc.addField(UpdateField.batchData, getBatchDelete(q));
    resultList.add(doc);

    /*
     * 個別項目に関するインデックスの削除
     */
    LuxorRequest docFormItem = new LuxorRequest();
    docFormItem.addField(UpdateField.function, "batch:delete");
    docFormItem.addField(UpdateField.component, Component.document_item);
    String iq = "binder_id:" + binderId + " AND record_id:[" + startId + " TO " + endId + "]";
    docFormItem.addField(UpdateField.batchData, getBatchDelete(iq));
    resultList.add(docFormItem);

    return resultList;
  }

  /**
   * バンダの全レコードの一括削除。
   * 一括で削除する。
   */
  public List<LuxorRequest> batchDelete(long binderId) {
    List<LuxorRequest> resultList = new ArrayList<LuxorRequest>();
    appendDeleteAllForBinder(binderId, resultList);
    return resultList;
  }

  /**
   * 設定からバインダのインデックス対象外とするItemIDを求める
   */
  private List<Integer> removeItemsIndexExcluded(Binder binder) {
    // Reads a map from binder id strings to comma-separated item ids, e.g. key "12" with value
    // "3,7" gives [3, 7] for binder 12. Returns null when the map is empty or has no key for this
    // binder, and callers treat null as nothing excluded. Each item id must parse as an int with
    // no spaces, or parsing throws NumberFormatException. Nothing is removed here; it only
    // computes the list.
    Map<String, String> excludedItemList;
    excludedItemList = LuxorConfig.getInstance().getItemUnindex();

    if (!excludedItemList.isEmpty()) {
      Iterator<Map.Entry<String, String>> iter = excludedItemList.entrySet().iterator();
      List<String> binderIdWhichItemInList = new ArrayList<String>();
      // binderidを入れておく
      while (iter.hasNext()) {
        @SuppressWarnings("rawtypes")
        Map.Entry entry = (Map.Entry) iter.next();
        String key = (String) entry.getKey();
        binderIdWhichItemInList.add(key);
      }
      // item除外対象バンダか判定
      String[] itemIds = null;
      for (String binderId : binderIdWhichItemInList) {
        // The first matching key wins; Long.valueOf runs on each key up to the match, so a
        // non-numeric key met earlier in the map's entry order throws.
        if (binder.getId() == Long.valueOf(binderId)) {
          // 除外対象item
          String value = excludedItemList.get(binderId);
          itemIds = value.split(",");
          break;
        }
      }

      if (itemIds != null) {
        List<Integer> itemIdList = new ArrayList<Integer>();
        for (String itemId : itemIds) {
            itemIdList.add(Integer.parseInt(itemId));
        }
        return itemIdList;
      } else {
        return null;
      }
    }

    return null;
  }
}
