/*
 * Stores and reads table-like form item values, where each row (a member) holds values of the
 * inner items of the item's layout block. Saving writes each member's inner values as one batch
 * into a member table named after the main table plus "_M". A member with any changed value is
 * rewritten under a new member ID. Then either the ordered member ID list is merged into a pending
 * raw record, or the main table's version-0 rows, whose param3 points at member IDs, are replaced.
 * Loading joins both tables and rebuilds the inner data objects per record and member. The class
 * also finds members that differ between two versions and purges stored files and rows.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.cloudstorage.CloudQueueDAO;
import jp.co.fenritia.hibiki.cloudstorage.CloudStorageManager;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeItem;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeLayoutBlock;
import jp.co.fenritia.hibiki.smartdb.richtext.RichText;
import jp.co.fenritia.hibiki.smartdb.richtext.RichTextData;
import jp.co.fenritia.hibiki.smartdb.richtext.RichTextItem;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.helper.BigDecimalUtil;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeData;
import jp.co.fenritia.insuite.smartcab.impl.ListTypeItemDataRow;
import jp.co.fenritia.insuite.smartcab.impl.LongTextData;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanListHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ListTypeDAO extends AbstractFormItemDataDAO {
    private static final Log log = LogFactory.getLog(ListTypeDAO.class);

    /**
     * Shared instance used by callers and by this class's own save path; the class declares no
     * instance fields of its own, only the static log and this reference.
     */
    public static final ListTypeDAO singleton = new ListTypeDAO();

    public void load(ListTypeData data, FormItem item, DatabaseSessionQueryRunner q,
            SmartDatabaseImpl smartDatabase,
            Account loadAccount) throws SQLException {
        // A single record's list value is read exactly like array data, so the whole load is
        // handed to ArrayDataDAO with unchanged arguments.
        ArrayDataDAO.singleton.load(data, item, q, smartDatabase, loadAccount);
    }

    /**
     * 行データを別テーブルに保存し、表アイテムのメンバーID一覧を更新します。
     */
    public boolean save(final ListTypeData target, final DatabaseSessionQueryRunner q,
            SmartDatabase db, final FormItem formItem, final Account updAccount, Date updDate)
            throws SQLException, IOException {
        // An invalid target returns false before any profiling, update stamping or table writes
        // take place.
        if (!target.isValid()) {
            return false;
        }
        // Each normal return after this point closes this profile node first, and the child nodes
        // below are opened and closed around each step so their timings nest under it.
        DAProf prof = CABHelper.startLastProfChild(SessionValidator.getRequestContext(), "ListTypeDAO.save");
        target.setUpdInfo(updAccount, updDate);

        String tableName = getTableName(db, target);
        // For example, a main table "T" gives "T_M"; insertToMemberTable later recomputes the same
        // name from getTableName, so both must agree.
        String memberTableName = tableName + "_M"; // 行データの保存テーブル

        // 行データの保存をする.
        insertToMemberTable(q, db, memberTableName, target, formItem);

        // The member rows have already been written at this point, so both paths below run after
        // any changed row has received its new member ID.
        SmartDatabaseImpl.UpdateContext updateContext = ((SmartDatabaseImpl) db).getUpdateContext(target.getRecordId());
        // When the database has an update context for this record, the member ID list is folded
        // into the pending raw record instead of rewriting the version-0 rows here, and the result
        // tells whether that list changed.
        if (updateContext != null) {
            // ヘッダ情報の保存を行わずに、元のレコードを更新する。
            boolean saved = contributeNewDataToRawRecord(updateContext, target);
            CABHelper.finishProf(prof);
            return saved;
        }

        DAProf child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " lockVer0Choices");
        // 選択肢更新処理
        List<ArrayDataDAO.FormItemTableRowWithDataType> ver0 =
                lockVer0Choices(q, tableName, target, ArrayDataDAO.FormItemTableRowWithDataType.class);
        // ver0 holds the record's current version-0 rows for this item as read through the
        // inherited lockVer0Choices; a null result means the move step below is skipped.
        CABHelper.finishProf(child);
        List<FormItemTableRowWithIndex> news = new ArrayList<>();
        List<ParamsDataBean> data = target.getArrayData(formItem);
        for (int i = 0; i < data.size(); i++) {
            // Each array entry becomes one version-0 row whose idx is its list position and whose
            // param3 is the member ID, for example members 5 and 7 give rows (0, 5) and (1, 7)
            // with "NULL" in param1 and param2.
            addChoiceToList(news, createRowObject(i, data.get(i).getParam3().longValue()));
        }
        child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " getUpdatedVer0Choices");
        // The inherited comparison returns null when the new rows match the stored ones, which
        // ends the save with false below.
        List<FormItemTableRowWithIndex> updated = getUpdatedVer0Choices(ver0, updDate, updAccount.getId(), news);
        CABHelper.finishProf(child);

        // 更新されていなければ終了する。
        if (updated == null) {
            CABHelper.finishProf(prof);
            return false;
        }

        // Existing version-0 rows are moved away only when some were read, and this must happen
        // before the insert below writes the replacement rows for the same item.
        if (ver0 != null) {
            child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " moveVer0Rows");
            moveVer0Rows(q, tableName, target);
            CABHelper.finishProf(child);
        }

        child = CABHelper.startProfChild(prof, "itemId:" + target.getItemId() + " insertVer0Choices");
        // The replacement rows carry this item's database, record and item IDs and getType() as
        // their data type.
        insertVer0Choices(q, tableName, new Long(target.getDatabaseId()), new Long(target.getRecordId()),
                new Integer(target.getItemId()), getType(), updated);
        CABHelper.finishProf(child);

        CABHelper.finishProf(prof);
        return true;
    }

    /**
     * The new and old member ID lists are compared; only when they differ is a raw item built and
     * put into the new raw record under this item's ID, replacing any entry already there.
     */
    private boolean contributeNewDataToRawRecord(SmartDatabaseImpl.UpdateContext context, ListTypeData data) {
        DataRecord oldRecord = context.oldDataRecord;
        ListTypeData oldData = (oldRecord == null ? null : (ListTypeData) oldRecord.getData(data.getItemId()));
        List<Long> oldValue = (oldData == null ? null : oldData.getMemberIdList());
        List<Long> value = (data == null ? null : data.getMemberIdList());
        if (isSameValue(oldValue, value)) {
            return false;
        }
        RawDataRecord.RawItemData rawData = convertValueToRawData(data.getItemId(), value);
        RawDataRecord newRawRecord = context.newRawRecord;
        newRawRecord.put(data.getItemId(), rawData);
        return true;
    }

    private boolean isSameValue(List<Long> oldValue, List<Long> newValue) {
        // ListUtils.isEqualList compares element by element in order, so the same member IDs in
        // another order count as a change, while two null lists count as equal.
        return ListUtils.isEqualList(oldValue, newValue);
    }

    /**
     * 指定のデータをRawItemData形式に変換します。
     *
     * @param value
     * @return
     */
    private RawDataRecord.RawItemData convertValueToRawData(int itemId, List<Long> value) {
        // An empty or null list becomes one params entry at NULL_CHOICE.idx; otherwise each member
        // gets one entry indexed from 0, so [12, 15] gives (0, param3 12) and (1, param3 15).
        List<RawDataRecord.RawParams> rawList = Lists.newArrayList();
        if (CollectionUtils.isEmpty(value)) {
            // 値が無い場合
            RawDataRecord.RawParams params = new RawDataRecord.RawParams(NULL_CHOICE.idx, getType());
            rawList.add(params);
        } else {
            for (int index = 0; index < value.size(); index++) {
                long memberId = value.get(index);
                RawDataRecord.RawParams params = new RawDataRecord.RawParams(index, getType());
                params.setParam3(BigDecimal.valueOf(memberId));
                rawList.add(params);
            }
        }
        return new RawDataRecord.RawItemData(itemId, rawList);
    }

    /**
     * 行データを保存します.
     *
     * @param q
     * @param db
     * @param memberTableName
     * @param target
     * @throws SQLException
     * @throws IOException
     */
    private void insertToMemberTable(final DatabaseSessionQueryRunner q,
            final SmartDatabase db,
            String memberTableName,
            final ListTypeData target, final FormItem formItem)
            throws SQLException, IOException {
        // The form item must be a ListTypeItem whose block is a ListTypeLayoutBlock, or these
        // casts throw ClassCastException; the block supplies the inner items looked up below.
        final ListTypeItem listItem = (ListTypeItem) formItem;
        final ListTypeLayoutBlock listTypeBlock = (ListTypeLayoutBlock) listItem.getBlock();
        // 次に使用するためのメンバーID
        long nextMemberId = getNextMemberId(q, getTableName(db, target) + "_M", target.getRecordId());
        // nextMemberId is read once per record and is advanced only when a row first becomes
        // dirty, so several changed rows get consecutive IDs, for example 8 and 9. bindsList
        // collects every inner value of the current row so the whole row can be inserted together.
        for (ListTypeItemDataRow dataRow : target.getDataRecordRowList()) {
            ArrayList<Object[]> bindsList = new ArrayList<Object[]>();
            for (final Integer itemId : dataRow.getDataMap().keySet()) {
                boolean isToSave = false;
                AbstractFormItemData data = (AbstractFormItemData) dataRow.getDataMap().get(itemId);
                // The base directory is set on each inner value before use, so file-backed text
                // and file items resolve their stored paths against this database.
                data.setBaseDirectory(((SmartDatabaseImpl) db).getBaseDirectory());
                // 内部のフォーム項目を探す
                FormItem innerItem = (FormItem) CollectionUtils.find(
                        listTypeBlock.getFormItems(), new Predicate() {
                            public boolean evaluate(Object object) {
                                FormItem item = (FormItem) object;
                                return item.getId() == itemId;
                            }
                        });
                // 不正なアイテムでもスルー
                if (innerItem == null
                        || innerItem instanceof NullItem
                        || innerItem.isStaticItem()) {
                    // Values whose item is unknown to the block, a NullItem or static are skipped,
                    // so they add no bind and are not copied when the row is rewritten.
                    continue;
                }

                // The inner value takes the row's current member ID and a version-0 signature; if
                // the row becomes dirty later, getNextMemberIdAndSetDirty overwrites that member
                // ID.
                data.setMemberId(dataRow.getMemberId());
                data.setSignature(target.getDatabaseId(), target.getRecordId(), itemId, 0);

                // memberRow is a scratch holder for this value's key columns; getUpdatedMemberRow
                // fills its params, and the bind helpers copy them into bindsList.
                ArrayDataDAO.MemberTableRow memberRow = new ArrayDataDAO.MemberTableRow();
                memberRow.setMemberId(dataRow.getMemberId());
                memberRow.record_id = target.getRecordId();
                memberRow.setItemId(itemId);
                memberRow.setData_Type(data.getDAO().getType());

                // アイテムの型によって保存処理を変更する。
                String type = innerItem.getTypeDescriptor();
                // A DynaChangeableLabelItem is routed by its data type: 1 follows the number
                // branch and 2 the text branch.
                boolean isDynaItem = (innerItem instanceof DynaChangeableLabelItem);
                int dataType = 0;
                if (isDynaItem) {
                    dataType = ((DynaChangeableLabelItem) innerItem).getDataType();
                }
                if ("Number".equals(type) || (isDynaItem && dataType == 1)) {
                    NumberData numberData = (NumberData) data;
                    BigDecimal value = numberData.getValue();
                    // A negative scale is raised to 0 so the stored text is plain digits, for
                    // example 1E+3 (unscaled 1, scale -3) becomes 1000; if setScale throws, the
                    // value is kept as it is.
                    if (value != null && value.scale() < 0) {
                        try {
                            value = value.setScale(0);
                        } catch (ArithmeticException ae) {
                            // 小数点桁落ちが出たら放置
                        }
                    }
                    // A null number is stored as param1 "NULL" with param3 zero; otherwise param1
                    // is its text and param3 the number itself.
                    isToSave = getUpdatedMemberRow(q, memberTableName, memberRow, (value == null), (value == null ? null
                            : value.toString()), null, value);
                    // The first changed value in a row gives the row a new member ID; later
                    // changes in the same row keep that ID.
                    if (isToSave) {
                        nextMemberId = getNextMemberIdAndSetDirty(nextMemberId, dataRow, bindsList);
                    }
                    // The bind is added whether or not this value changed, so that if any value in
                    // the row changes, every value is reinserted under the new member ID.
                    addMemberRowBinds(dataRow, bindsList, memberRow);

                } else if ("Text".equals(type) || "LongText".equals(type) || "RichText".equals(type)
                        || (isDynaItem && dataType == 2)) {
                    // For RichText, the item fixes up the data object before saving unless DUI or
                    // CKEditor is active and the data is not dirty.
                    TextData textData = (TextData) data;
                    TextDataDAO dao = null;
                    if ("RichText".equals(type)
                            && (!RichText.isDUI() && !RichText.isCKEDITOR() || data.isDirty())) { // DUIサポート or CKEDITOR以外の場合、既存の処理で動く
                        ((RichTextItem) innerItem).fixupDataObjectOnSave((RichTextData) textData, db);
                    }

                    // Text and dynamic items use the short text DAO; LongText and RichText are
                    // cast to LongTextData and use the long text DAO, which also handles their
                    // file storage.
                    if ("Text".equals(type) || isDynaItem) {
                        dao = TextDataDAO.singletonText;
                    } else {
                        // LongText or RichText
                        textData = (LongTextData) data;
                        dao = TextDataDAO.singletonLongText;
                    }

                    String value = textData.getValue();

                    // 値が無ければ次の処理へ
                    if (value == null) {
                        // A null text adds no bind, so a rewritten row carries no entry for this
                        // item.
                        continue;
                    }

                    // Text of at most 480 UTF-8 bytes is stored inline in param1, with param3
                    // holding its length in characters, so "abc" gives param1 "abc" and param3 3.
                    if (StringUtil.getUtf8Length(textData.getValue()) <= 480) {
                        isToSave = getUpdatedMemberRow(q, memberTableName, memberRow, false, value, null, new BigDecimal(
                                value.length()));

                        // RichText edited with DUI or CKEditor counts as unchanged unless its data
                        // is dirty, whatever the comparison returned.
                        if ("RichText".equals(type) && (RichText.isDUI() || RichText.isCKEDITOR()) && !data.isDirty()) { // RichTextかつ（DUIサポート or
                            // CKEDITOR）
                            isToSave = false; // 未変更として扱う
                        }

                        if (isToSave) {
                            nextMemberId = getNextMemberIdAndSetDirty(nextMemberId, dataRow, bindsList);
                        }

                    } else {

                        // Longer text lives in a file referenced from param2, so the stored
                        // index-0 row for this member is read to decide whether the file can be
                        // kept.
                        ArrayDataDAO.MemberTableRow curDataRow = getLastUpdatedMemberDataRow(q, memberTableName, memberRow);
                        // 既存の行が無い、またはparam2にファイルの参照が無い場合は保存する
                        if (curDataRow == null || curDataRow.param2 == null || curDataRow.param2.equals("NULL")) {
                            isToSave = true;
                        } else {
                            // テキストが8MB越えの場合はログ出力
                            int length = textData.getValue().length();
                            // The limit counts characters: 8 * 1024 * 1024 = 8388608; longer text
                            // is only logged and is still handled as usual.
                            if (length > 8 * 1024 * 1024) {
                                log.warn(String.format("Saving a long text item :%s, length:%d.", innerItem, length));
                            }
                            if ("RichText".equals(type) && (RichText.isDUI() || RichText.isCKEDITOR()) && !data.isDirty()) { // RichTextかつ（DUIサポートor
                                // CKEDITOR）
                                isToSave = false; // dbのparam2を再利用
                            } else {
                                // 長さと内容が既存データと同じなら保存しない
                                String orgValue;
                                // The stored text is read back from the file service or from disk,
                                // according to the database's store type, so its content can be
                                // compared.
                                if (SmartdbUtil.isUseSmartDBLocalFileStore(db)) {
                                    orgValue = dao.loadFromFileService(curDataRow.param2);
                                } else {
                                    orgValue = dao.loadFromDisk(curDataRow.param2, textData.getBaseDirectory());
                                }
                                // A change in stored length (param3) or content means saving; an
                                // identical text reuses the current file.
                                if (length != curDataRow.param3.intValue() || !textData.getValue().equals(orgValue)) {
                                    isToSave = true;
                                } else {
                                    isToSave = false;
                                }
                            }
                        }
                        String param2 = null;
                        // getNextMemberIdAndSetDirty runs before the file is written, so the disk
                        // file name built from dataRow.getMemberId() already uses the row's new
                        // member ID.
                        if (isToSave) {
                            nextMemberId = getNextMemberIdAndSetDirty(nextMemberId, dataRow, bindsList);
                            if (SmartdbUtil.isUseSmartDBLocalFileStore(db)) {
                                // In the local file store, the returned ID is also kept on the
                                // text data, which purge later uses to delete that file.
                                param2 = dao.saveToFileService(textData.getValue());
                                textData.setRepositoryFileId(param2);
                            } else {
                                param2 = dao.saveToDisk(textData.getValue(),
                                        getStoreMemberFilename(
                                                "member_textarea",
                                                "txt",
                                                textData.getDatabaseId(),
                                                textData.getItemId(),
                                                textData.getRecordId(),
                                                0,
                                                dataRow.getMemberId()),
                                        textData);
                            }
                        } else {
                            // An unchanged text keeps pointing at the file already referenced by
                            // the stored row.
                            param2 = curDataRow.param2;
                        }
                        // Called only to fill memberRow with param1 "NULL", the file reference in
                        // param2 and the character length in param3; its result is ignored because
                        // isToSave was decided above.
                        getUpdatedMemberRow(q, memberTableName, memberRow, false, null, param2, new BigDecimal(
                                textData.getValue().length()));
                    }
                    // As with numbers, a bind is added for every non-null text value so the whole
                    // row can be copied under a new member ID.
                    addMemberRowBinds(dataRow, bindsList, memberRow);
                } else if ("Date".equals(type)) {
                    // Dates are stored with param1 and param3 from DateData's own conversions and
                    // the fixed param2 "GMT".
                    DateData dateData = (DateData) data;
                    boolean isNull = (dateData.getDateValue() == null && dateData.getYear() != -1);
                    isToSave = getUpdatedMemberRow(q, memberTableName, memberRow, isNull, dateData.toParam1(), "GMT",
                            BigDecimal.valueOf(dateData.toParam3()));
                    if (isToSave) {
                        nextMemberId = getNextMemberIdAndSetDirty(nextMemberId, dataRow, bindsList);
                    }
                    addMemberRowBinds(dataRow, bindsList, memberRow);
                } else if ("FileUpload".equals(type)) {
                    // ファイルアップロードはサポート対象外
                    continue;
                } else if ("FileFolder".equals(type)) {
                    // File lists are stored as one member row per file, so they are compared and
                    // bound as a list of choices.
                    FileFolderData fileData = (FileFolderData) data;
                    // The stored rows for this member are read so that identical content in the
                    // local file store can reuse an existing file ID.
                    List<FormItemTableRowWithIndex> oldData = loadMemberChoices(q, memberTableName, memberRow);
                    // A dirty file list on a row not yet dirty copies its files under
                    // nextMemberId, the ID the row gets if the comparison below reports a change.
                    long memberIdToUse = dataRow.getMemberId();
                    if (fileData.isDirty() && !dataRow.isDirty()) {
                        memberIdToUse = nextMemberId;
                    }
                    List<FormItemTableRowWithIndex> rowList = new ArrayList<>();
                    // Files are numbered from 1 (idx = i + 1); the number becomes the row's idx
                    // and is set on the entry for use in the stored file name.
                    for (int i = 0; i < fileData.getRawFileList().size(); i++) {
                        FileFolderData.FileEntry entry = (FileFolderData.FileEntry) fileData.getRawFileList().get(i);
                        File f = new File(entry.getRepositoryFileId());
                        int idx = i + 1;
                        String fileId;
                        long length;
                        boolean toSave = true;
                        boolean toAdd = true;
                        // Files already in cloud storage keep their ID and size and are not queued
                        // again.
                        if (FileDAO.getInstance().isCloudFileId(entry.getRepositoryFileId())) {
                            toSave = false;
                            fileId = entry.getRepositoryFileId();
                            length = entry.getFileSize();
                        } else if (SmartdbUtil.isUseSmartDBLocalFileStore(db)) {
                            // In the local file store, an identical stored file is reused;
                            // otherwise a new one is saved, and its size comes from the file
                            // store.
                            entry.setIndex(idx); // ファイル名に使用するため
                            fileId = saveMemberFileToSmartDBLocal(oldData, fileData, entry);
                            length = FileDAO.getInstance().getSmartDBLocalFileSize(new String[]{fileId});
                        } else if (!f.isAbsolute() && !entry.getRepositoryFileId().startsWith("/")) {
                            // 既にコピー済みのもの
                            toSave = false;
                            // A relative path not starting with "/" is treated as already copied
                            // into the repository, so it is kept with its recorded size.
                            fileId = entry.getRepositoryFileId();
                            length = entry.getFileSize();
                        } else {
                            // An absolute path is copied into the repository; if copying fails the
                            // error is logged and the file gets no row, so it drops out of the
                            // stored list.
                            f = FileUtil.getSafeFile(f);
                            length = f.length();
                            try {
                                entry.setIndex(idx); // ファイル名に使用するため
                                fileId = copyMemberFileToRepository(idx, fileData, entry, memberIdToUse);
                            } catch (IOException ex) {
                                // TODO ファイルがコピーできなかった場合のエラー処理
                                log.error(ex.getMessage(), ex);
                                toSave = false;
                                toAdd = false;
                                fileId = null;
                            }
                        }
                        // Only files saved or copied in this pass are queued for cloud upload,
                        // keyed by member table, record and item.
                        if (toSave && CloudStorageManager.isQueueEnabled()) {
                            final CloudQueueDAO queue = CloudStorageManager.getCloudQueueDAO();
                            String resourceKey = queue.getResourceKey(memberTableName, target.getRecordId(), itemId);
                            queue.enqueue(q, resourceKey, fileId);
                        }
                        // Each kept file becomes a row with the file ID in param1, the original
                        // name in param2 and the size in param3.
                        if (toAdd) {
                            rowList.add(createRowObject(idx, fileId, entry.getOriginalFilename(), length));
                        }
                    }
                    // The whole file list is compared with the stored rows; any difference,
                    // including a change of order or size, makes the row dirty.
                    isToSave = getUpdatedMemberChoices(q, memberTableName, memberRow, rowList);
                    if (isToSave) {
                        nextMemberId = getNextMemberIdAndSetDirty(nextMemberId, dataRow, bindsList);
                    }
                    // One bind per file row is added, all sharing the row's member ID.
                    addMemberChoicesBinds(dataRow, bindsList, memberRow, rowList);
                } else if ("AccountList".equals(type) || "AccountChoice".equals(type)) {
                    // Account IDs are stored one per row, numbered from 1, with the account ID as
                    // param3, so [100, 200] gives (1, 100) and (2, 200).
                    AccountListData accountData = (AccountListData) data;
                    List<FormItemTableRowWithIndex> news = new ArrayList<>();
                    List<Long> dataList = accountData.getDataList();
                    for (int i = 0; i < dataList.size(); i++) {
                        addChoiceToList(news, i + 1, null, null, new BigDecimal(dataList.get(i).toString()));
                    }
                    isToSave = getUpdatedMemberChoices(q, memberTableName, memberRow, news);
                    if (isToSave) {
                        nextMemberId = getNextMemberIdAndSetDirty(nextMemberId, dataRow, bindsList);
                    }
                    addMemberChoicesBinds(dataRow, bindsList, memberRow, news);
                } else if ("Radio".equals(type) || "CheckBox".equals(type) || "Select".equals(type)) {
                    // Each selected choice becomes a row whose idx is the choice ID and whose
                    // param1 is the selected text; the order follows the selected map's key set.
                    ChoiceData choiceData = (ChoiceData) data;
                    List<FormItemTableRowWithIndex> news = new ArrayList<>();
                    Map<Long, String> selectedMap = choiceData.getSelectedMap();
                    for (Long id : selectedMap.keySet()) {
                        String param1 = selectedMap.get(id);
                        addChoiceToList(news, id.intValue(), param1, null, null);
                    }
                    isToSave = getUpdatedMemberChoices(q, memberTableName, memberRow, news);
                    if (isToSave) {
                        nextMemberId = getNextMemberIdAndSetDirty(nextMemberId, dataRow, bindsList);
                    }
                    addMemberChoicesBinds(dataRow, bindsList, memberRow, news);
                } else if ("Link".equals(type) || "SelectInput".equals(type) || "Image".equals(type)
                        || "Counter".equals(type) || "DataRecordSelector".equals(type) || "DocLink".equals(type)
                        || "BinderLink".equals(type)) {
                    // 入力しないアイテムは保存しない
                    continue;
                } else {
                    // Any other type aborts the save with an exception; rows already inserted for
                    // earlier members in this loop stay inserted.
                    throw new UnsupportedOperationException("unsupported item type:" + type);
                }
            }

            // Only a row that changed is inserted, with every value collected in bindsList under
            // its new member ID; an unchanged row keeps its old member rows and writes nothing.
            if (dataRow.isDirty()) {
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO ");
                sql.append(memberTableName);
                sql.append("(MEMBER_ID,RECORD_ID,ITEM_ID,DATA_TYPE,INDX,");
                sql.append("PARAM1,PARAM2,PARAM3)");
                sql.append(" VALUES(?,?,?,?,?,?,?,?)");
                // Each collected bind already has the eight values in INSERT column order and is
                // copied into the two-dimensional array that batch expects.
                Object[][] binds = new Object[bindsList.size()][8];
                for (int i = 0; i < bindsList.size(); i++) {
                    Object[] bind = bindsList.get(i);
                    for (int j = 0; j < 8; j++) {
                        binds[i][j] = bind[j];
                    }
                }
                q.batch(sql.toString(), binds);
                // Clearing the flag resets the row after its insert; getNextMemberIdAndSetDirty
                // relies on this flag to tell whether the row has already been given a new ID.
                dataRow.setDirty(false);
            }
        }
    }


    /**
     * 行を更新対象とし、まだ更新対象でなければ次のメンバーIDを行とバッチパラメータに付与する
     *
     * @param nextMemberId
     * @param dataRow
     * @param bindsList
     * @return 次に使用するID
     */
    private long getNextMemberIdAndSetDirty(long nextMemberId, ListTypeItemDataRow dataRow,
            ArrayList<Object[]> bindsList) {
        // Only the first change in a row does anything: the row, every inner value and every bind
        // collected so far get nextMemberId, for example a row with ID 3 and next 8 becomes 8 and
        // 9 is returned. Binds added later read dataRow.getMemberId() and so carry the new ID too.
        if (!dataRow.isDirty()) {
            dataRow.setDirty(true);
            dataRow.setMemberId(nextMemberId);
            for (Integer itemId : dataRow.getDataMap().keySet()) {
                AbstractFormItemData data = (AbstractFormItemData) dataRow.getDataMap().get(itemId);
                data.setMemberId(nextMemberId);
            }
            for (Object[] binds : bindsList) {
                binds[0] = nextMemberId;
            }
            // 次に使用するためのメンバーID
            nextMemberId++;
        }
        return nextMemberId;
    }

    /**
     * バッチパラメータに行オブジェクト表データを追加します.
     *
     * @param dataRow
     * @param bindsList
     * @param memberRow
     */
    private void addMemberRowBinds(ListTypeItemDataRow dataRow, ArrayList<Object[]> bindsList,
            ArrayDataDAO.MemberTableRow memberRow) {
        // The array order matches the INSERT columns MEMBER_ID, RECORD_ID, ITEM_ID, DATA_TYPE,
        // INDX, PARAM1, PARAM2, PARAM3; the params come from memberRow as set by
        // getUpdatedMemberRow, which must run first.
        Object[] binds = new Object[8];
        binds[0] = dataRow.getMemberId();
        binds[1] = memberRow.record_id;
        binds[2] = memberRow.getItemId();
        binds[3] = memberRow.type;
        binds[4] = memberRow.idx;
        binds[5] = memberRow.param1;
        binds[6] = memberRow.param2;
        binds[7] = memberRow.param3;
        bindsList.add(binds);
    }

    /**
     * バッチパラメータに行オブジェクト表データを追加します.
     *
     * @param dataRow
     * @param bindsList
     * @param memberRow
     */
    private void addMemberChoicesBinds(ListTypeItemDataRow dataRow, ArrayList<Object[]> bindsList,
            ArrayDataDAO.MemberTableRow memberRow, List<FormItemTableRowWithIndex> choices) {
        // 同じフォームアイテムの選択項目はListで渡されるので、数ループでバッチパラメータを追加する。
        for (int i = 0; i < choices.size(); i++) {
            // Each choice gets its own bind with its own idx and params, while the key columns
            // come from the row and memberRow.
            Object[] binds = new Object[8];
            binds[0] = dataRow.getMemberId();
            binds[1] = memberRow.record_id;
            binds[2] = memberRow.getItemId();
            binds[3] = memberRow.type;
            binds[4] = choices.get(i).idx;
            binds[5] = choices.get(i).param1;
            binds[6] = choices.get(i).param2;
            binds[7] = choices.get(i).param3;
            bindsList.add(binds);
        }
    }

    /**
     * 変更箇所があるかを調べるため、新規データと既存のメンバー行データを比較します
     *
     * @param q
     * @param memberTableName
     * @param memberRow
     * @param isNull
     * @param param1
     * @param param2
     * @param param3
     * @return boolean
     * @throws SQLException
     */
    private boolean getUpdatedMemberRow(QueryRunner q,
            String memberTableName,
            ArrayDataDAO.MemberTableRow memberRow,
            boolean isNull,
            String param1,
            String param2,
            BigDecimal param3) throws SQLException {
        // 何も選択されていない場合
        param1 = StringUtils.defaultString(param1, "NULL");
        // With the line above, null params become the string "NULL" and a null param3 becomes
        // bigZero, so new values use the same markers as stored rows and the comparisons below
        // match them.
        param2 = StringUtils.defaultString(param2, "NULL");
        param3 = (param3 != null) ? param3 : bigZero;

        // An empty string is treated like null, so "" is stored and compared as "NULL".
        if (param1.length() == 0) {
            param1 = "NULL";
        }
        if (param2.length() == 0) {
            param2 = "NULL";
        }
        // The normalized params are kept on memberRow, from which addMemberRowBinds later copies
        // them.
        memberRow.param1 = param1;
        memberRow.param2 = param2;
        memberRow.param3 = param3;

        // メンバーIDが無い場合は追加
        if (memberRow.getMemberId() != 0) {
            // 比較のため取り出す
            ArrayDataDAO.MemberTableRow org1 = q.query("select * from " + memberTableName +
                            " where member_id=? and record_id=? and item_id=? and indx=0",
                    new BeanHandler<ArrayDataDAO.MemberTableRow>(ArrayDataDAO.MemberTableRow.class),
                    memberRow.getMemberId(), memberRow.record_id, memberRow.getItemId());
            // The stored index-0 row for the same member, record and item is compared on all three
            // params, param3 through BigDecimalUtil.valueEquals rather than equals.
            if (org1 != null) {
                if (param1.equals(org1.param1) && param2.equals(org1.param2)
                        && BigDecimalUtil.valueEquals(param3, org1.param3)) {
                    return false;
                }
            }
        }
        // Reached for a new member (ID 0), when no stored row exists, or when any param differs.
        return true;
    }

    private boolean getUpdatedMemberChoices(QueryRunner q,
            String memberTableName,
            ArrayDataDAO.MemberTableRow memberRow,
            List<FormItemTableRowWithIndex> news) throws SQLException {
        // Rows for the whole member and item are read with no idx filter, so every stored choice
        // takes part in the comparison.
        List<FormItemTableRowWithIndex> old = null;
        // メンバーIDが無い場合は追加
        if (memberRow.getMemberId() != 0) {
            old = q.query("select * from " + memberTableName +
                            " where member_id=? and record_id=? and item_id=?",
                    new ImprovedBeanListHandler<FormItemTableRowWithIndex>(FormItemTableRowWithIndex.class),
                    memberRow.getMemberId(), memberRow.record_id, memberRow.getItemId());
        } else {
            old = new ArrayList<FormItemTableRowWithIndex>();
        }
        // List equality relies on the row type's equals and on matching order, so the new list
        // must be built in the same order as the stored rows come back.
        if (news.equals(old)) {
            return false;
        }
        // An empty new list counts as unchanged when the only stored row equals NULL_CHOICE on all
        // params and idx; any other stored content makes an empty list a change.
        if (news.isEmpty() && old != null) {
            // 未選択状態は特別処理とする
            if (old.size() == 1) {
                FormItemTableRowWithIndex o = old.get(0);
                if (NULL_CHOICE.param1.equals(o.param1) && NULL_CHOICE.param2.equals(o.param2)
                        && BigDecimalUtil.valueEquals(NULL_CHOICE.param3, o.param3) && NULL_CHOICE.idx == o.idx) {
                    return false;
                }
            }
            // The empty selection is represented by one NULL_CHOICE row, the same marker the check
            // above looks for.
            news = new ArrayList<FormItemTableRowWithIndex>(1);
            news.add(NULL_CHOICE);
        }
        return true;
    }

    private List<FormItemTableRowWithIndex> loadMemberChoices(QueryRunner q,
            String memberTableName,
            ArrayDataDAO.MemberTableRow memberRow) throws SQLException {
        List<FormItemTableRowWithIndex> old = null;
        // メンバーIDが無い場合は空のリスト
        if (memberRow.getMemberId() != 0) {
            // Returns all stored rows for this member and item; a member ID of 0 means nothing is
            // stored yet, so an empty list is returned.
            old = q.query("select * from " + memberTableName +
                            " where member_id=? and record_id=? and item_id=?",
                    new ImprovedBeanListHandler<FormItemTableRowWithIndex>(FormItemTableRowWithIndex.class),
                    memberRow.getMemberId(), memberRow.record_id, memberRow.getItemId());
        } else {
            old = new ArrayList<FormItemTableRowWithIndex>();
        }
        return old;
    }

    /**
     * 指定したアイテムのデータを文字列化します.<BR>
     * 無条件にnullを返します。
     */
    @Override
    public String toString(FormItem formItem, FormItemData data, Account account) {
        return null;
    }

    /**
     * 指定したアイテムのデータ文字列を読み込みます.<BR>
     * 何も行いません。
     *
     */
    @Override
    public void fromString(FormItem formItem, FormItemData data, Account account, String valueString) throws
            Exception {
    }

    /**
     * 一括投入を行います.<BR>
     * 何も行いません。
     *
     * @param loader
     * @param formItem
     * @param targetInput
     * @throws Exception
     */
    @Override
    public void bulkInsert(
            BulkLoaderCallbacks loader,
            FormItem formItem,
            Object targetInput) throws Exception {
    }

    /**
     * No extended bulk loader callbacks are provided for this type.
     */
    @Override
    public ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
        return null;
    }

    /**
     * This value is written as the data type of version-0 rows and raw params built by this class.
     */
    @Override
    public int getType() {
        return FormItemData.LIST_TYPE;
    }

    /**
     * Builds a version-0 row that points at one member: idx is the list position, param3 the
     * member ID and both text params the "NULL" marker.
     */
    private ArrayDataDAO.FormItemTableRowWithDataType createRowObject(int index, long memberId) throws SQLException {
        ArrayDataDAO.FormItemTableRowWithDataType r = new ArrayDataDAO.FormItemTableRowWithDataType();
        r.type = getType();
        r.idx = index;
        r.param1 = "NULL";
        r.param2 = "NULL";
        r.param3 = new BigDecimal(memberId);
        return r;
    }

    /**
     * 次に使用されるMEMBERIDの取得をします.
     *
     * @param q
     * @param memberTableName
     * @return
     * @throws SQLException
     */
    private long getNextMemberId(QueryRunner q, String memberTableName, long recordId) throws SQLException {
        // The next free ID is one above the highest member ID stored for this record, for example
        // 3 and 5 give 6.
        StringBuffer sqlbuf = new StringBuffer();
        sqlbuf.append("SELECT MAX(MEMBER_ID)+1 FROM ");
        sqlbuf.append(memberTableName);
        sqlbuf.append(" WHERE RECORD_ID=?");
        Long nextVer = q.query(sqlbuf.toString(), ImprovedScalarHandler.longHandler, recordId);
        // A result of 0 is mapped to 1, so a record with no member rows starts at 1.
        return nextVer != 0 ? nextVer.intValue() : 1;
    }

    /**
     * param1、param2がnullまたは空の場合は"NULL"に、param3がnullの場合は0に置き換えます。
     *
     * @param row
     */
    public static void convertNullParamToString(ArrayDataDAO.MemberTableRow row) {
        // 何も選択されていない場合
        row.param1 = StringUtils.defaultString(row.param1, "NULL");
        // Applies the same normalization as getUpdatedMemberRow to an existing row: null or empty
        // text params become "NULL", a null param3 becomes bigZero.
        row.param2 = StringUtils.defaultString(row.param2, "NULL");
        row.param3 = (row.param3 != null) ? row.param3 : bigZero;

        if (row.param1.length() == 0) {
            row.param1 = "NULL";
        }
        if (row.param2.length() == 0) {
            row.param2 = "NULL";
        }
    }

    /**
     * 最後の更新データをmember_テーブル（アレイデータ表）からを取り出します.
     *
     * @param memberTableName
     * @param q
     * @param memberRow
     * @return MemberTableRow
     * @throws SQLException
     */
    private ArrayDataDAO.MemberTableRow getLastUpdatedMemberDataRow(QueryRunner q,
            String memberTableName,
            ArrayDataDAO.MemberTableRow memberRow)
            throws SQLException {
        // A member ID of 0 means no stored row exists yet.
        if (memberRow.getMemberId() == 0) {
            return null;
        }
        // Only the index-0 row is read, which for text holds param2 as the file reference and
        // param3 as the length.
        return q.query("select * from " + memberTableName +
                        " where member_id=? and record_id=? and item_id=? and indx=0",
                new BeanHandler<ArrayDataDAO.MemberTableRow>(ArrayDataDAO.MemberTableRow.class),
                memberRow.getMemberId(),
                memberRow.record_id,
                memberRow.getItemId());
    }

    /**
     * 保存済みファイルを既存の存在チェックし、その上でコピー実行をします.<br>
     * 既に同じ中身のファイル（同じ階層内であること)が存在する場合は
     * コピーせず、元のものをFileIdとして設定する。
     * 同一ファイルがなければ新しい保存ファイル名でコピーしてその相対パスを返す。
     *
     * @param idx
     * @param target
     * @param entry
     * @return String コピー後、または既存のファイルIDを返します.
     * @throws IOException
     */
    private String copyMemberFileToRepository(int idx, FileFolderData target, FileFolderData.FileEntry entry,
            long memberId) throws IOException {
        // The target name comes from the inherited store-name builder using this record, item,
        // file number and member ID, and is resolved under the application data directory.
        String storeFilename =
                getStoreMemberFilename("member_file", "dat", target.getDatabaseId(), target.getItemId(),
                        target.getRecordId(), idx, memberId);
        String baseDirectory = target.getBaseDirectory();
        String toFilename = baseDirectory + storeFilename;
        String absPath = Application.getHibikiApplication().getDataDirectory() + "/" + toFilename;
        File targetFile = new File(entry.getRepositoryFileId());
        // Files in the target folder whose names match this database, item and record are
        // candidates for reuse; listFiles returns null when the folder does not exist, which skips
        // straight to copying.
        File[] existingFiles =
                new File(absPath).getParentFile().listFiles((FileFilter) new WildcardFileFilter("member_file_"
                + target.getDatabaseId() + "_" + target.getItemId() + "_" + target.getRecordId() + "_*.dat"));
        if (existingFiles != null) {
            for (File existing : existingFiles) {
                // The first file with identical content is reused, and its path relative to the
                // data directory, with Unix separators, becomes the entry's file ID.
                if (FileUtils.contentEquals(existing, targetFile)) {
                    // 同じ中身のファイルが存在する場合
                    String existingRelPath = FilenameUtils.separatorsToUnix(
                            new File(new File(toFilename).getParent(), existing.getName()).getPath());
                    entry.setRepositoryFileId(existingRelPath);
                    return existingRelPath;
                }
            }
        }
        // Without a match, the file is copied and the entry's ID is switched to the relative
        // stored name.
        FileUtil.copyFile(entry.getRepositoryFileId(), absPath);
        entry.setRepositoryFileId(toFilename);
        return toFilename;
    }

    private String saveMemberFileToSmartDBLocal(List<FormItemTableRowWithIndex> ver0, FileFolderData target,
            FileFolderData.FileEntry entry) throws IOException {
        // Each stored row's param1 is read as a repository file ID and compared by content with
        // the new file; null rows are skipped.
        String repositoryFileId = entry.getRepositoryFileId();
        File file = FileDAO.getInstance().getRepositoryFile(repositoryFileId);
        for (FormItemTableRowWithIndex oldFile : ver0) {
            if (oldFile == null) {
                continue;
            }
            if (FileUtils.contentEquals(file, FileDAO.getInstance().getRepositoryFile(oldFile.param1))) {
                // 同じ中身のファイルが存在する場合、存在するファイルIDを返す。
                return oldFile.param1;
            }
        }
        // When no stored file matches, the file is saved into the local store and the new ID is
        // returned.
        return FileDAO.getInstance().saveSmartDBLocalFile(file);
    }


    /**
     * 選択肢１件のデータ行オブジェクトを生成します.
     *
     * @param index
     * @param repositoryFilename
     * @param originalFilename
     * @param fileSize
     * @return createRowObject
     */
    private FormItemTableRowWithIndex createRowObject(int index, String repositoryFilename, String originalFilename,
            long fileSize) {
        // Builds one file row: idx is the file number, param1 the stored file ID, param2 the
        // original name and param3 the size.
        FormItemTableRowWithIndex r = new FormItemTableRowWithIndex();
        r.idx = index;
        r.param1 = repositoryFilename;
        r.param2 = originalFilename;
        r.param3 = new BigDecimal(fileSize);
        return r;

    }

    /**
     * 前バージョンと比較して更新された表データのメンバーIDとアイテムIDの対応を取得します
     *
     * @param db
     * @param recordId
     * @param curVerDataRecord
     * @param prevVerDataRecord
     * @param curVersion
     * @param preVersion
     * @param listItemList
     * @return メンバーIDごとの更新されたアイテムIDのリスト
     * @throws SQLException
     */
    public Map<Long, List<Integer>> getUpdatedMemberItemMap(DatabaseSession db, SmartDatabase database, long recordId,
            DataRecord curVerDataRecord, DataRecord prevVerDataRecord, DataRecordVersion curVersion,
            DataRecordVersion preVersion, List<FormItem> listItemList) throws SQLException {

        // Member IDs map to the inner item IDs whose rows differ between the two versions; an item
        // ID can appear more than once in a list.
        Map<Long, List<Integer>> updatedMemberItemMap = new HashMap<>();

        StringBuilder sql = new StringBuilder();
        List<Object> binds = new ArrayList<Object>();

        // view_member_condition pairs each current member ID with the previous one found at the
        // same database, record, item and index in the main table, using each list item's version
        // numbers in the current and previous version.
        sql.append(" WITH view_member_condition AS (");
        sql.append(" SELECT cur_rec.param3 cur_member_id, pre_rec.param3 pre_member_id");
        sql.append(" FROM " + database.getTableName() + " cur_rec");
        sql.append(" LEFT OUTER JOIN ");
        sql.append(database.getTableName() + " pre_rec");
        sql.append(" USING (db_id,record_id,item_id,indx)");
        sql.append(" WHERE (");
        // One condition per list item is joined with OR, each with its own item ID and both
        // version numbers bound in order.
        Iterator<FormItem> it = listItemList.iterator();
        while (it.hasNext()) {
            FormItem listItem = it.next();
            sql.append("(item_id = ? AND cur_rec.ver = ? AND pre_rec.ver = ?)");
            binds.add(listItem.getId());
            binds.add(curVersion.getItemVersion(listItem));
            binds.add(preVersion.getItemVersion(listItem));
            if (it.hasNext()) {
                sql.append(" OR ");
            }
        }
        sql.append(")");
        sql.append(" AND record_id = ?),");
        binds.add(recordId);

        // Sub Query: View Current member
        sql.append(" view_cur_member AS(");
        // view_cur_member and view_pre_member hold all member table rows of this record for the
        // current and previous member IDs of the pairs.
        sql.append(" SELECT * FROM " + database.getTableName() + "_M");
        sql.append(" WHERE record_id = ?");
        binds.add(recordId);
        sql.append(" AND member_id IN (select cur_member_id from view_member_condition)");
        sql.append(" ),");

        // Sub Query: View Previous member
        sql.append(" view_pre_member AS(");
        sql.append(" SELECT * FROM " + database.getTableName() + "_M");
        sql.append(" WHERE record_id = ?");
        binds.add(recordId);
        sql.append(" AND member_id IN (select pre_member_id from view_member_condition)");
        sql.append(" )");

        // 比較して差分があるDataのMember ID, ITEM IDを検索
        sql.append(" SELECT DISTINCT view_cur_member.member_id, view_cur_member.item_id FROM view_cur_member");
        // A current row counts as changed when no previous row of its paired member has the same
        // record, item, index and all three params; comparing with = never matches SQL NULLs.
        sql.append(" WHERE NOT EXISTS (");
        sql.append(" SELECT record_id, item_id, indx, param1, param2, param3 FROM view_pre_member");
        sql.append(" WHERE view_cur_member.record_id = view_pre_member.record_id");
        sql.append(" AND view_cur_member.item_id = view_pre_member.item_id");
        sql.append(" AND view_cur_member.indx = view_pre_member.indx");
        sql.append(" AND view_cur_member.param1 = view_pre_member.param1");
        sql.append(" AND view_cur_member.param2 = view_pre_member.param2");
        sql.append(" AND view_cur_member.param3 = view_pre_member.param3");

        // こっちが共通のレコードIDかつ各アイテムのバージョン番号と一致するMemberID
        sql.append(" AND (view_cur_member.member_id,view_pre_member.member_id) in (");
        // Restricting the comparison to the pairs found above keeps a member from being matched
        // against rows of an unrelated member.
        sql.append(" SELECT * FROM view_member_condition)");
        sql.append(" )");

        // 比較して差分があるDataのMember ID, ITEM IDと逆検索
        sql.append(" UNION ALL");
        // The reverse search finds previous rows with no equal current row, which catches values
        // removed in the current version.
        sql.append(" SELECT DISTINCT view_pre_member.member_id, view_pre_member.item_id FROM view_pre_member");
        sql.append(" WHERE NOT EXISTS (");
        sql.append(" SELECT record_id, item_id, indx, param1, param2, param3 FROM view_cur_member");
        sql.append(" WHERE view_cur_member.record_id = view_pre_member.record_id");
        sql.append(" AND view_cur_member.item_id = view_pre_member.item_id");
        sql.append(" AND view_cur_member.indx = view_pre_member.indx");
        sql.append(" AND view_cur_member.param1 = view_pre_member.param1");
        sql.append(" AND view_cur_member.param2 = view_pre_member.param2");
        sql.append(" AND view_cur_member.param3 = view_pre_member.param3");

        // こっちが共通のレコードIDかつ各アイテムのバージョン番号と一致するMemberID
        sql.append(" AND (view_cur_member.member_id,view_pre_member.member_id) in (");
        sql.append(" SELECT * FROM view_member_condition)");
        sql.append(" )");

        // Each result is a member ID and item ID pair; the list is extended below, so it must be
        // modifiable.
        List<TwoScalars<Long, Integer>> updatedMembers =
                (List<TwoScalars<Long, Integer>>) new DatabaseSessionQueryRunner(db).query(
                        sql.toString(), ImprovedScalarListHandler.longIntegerListHandler, binds.toArray());

        // 行数が異なる場合、片方のバージョンにしか存在しない行のメンバーIDを集める
        List<Long> conflictMemberIdList = new ArrayList<>();
        // Positions present in only one version have no pair in the query above, so their member
        // IDs are collected here, for example current [4, 9, 11] and previous [4, 9] add 11.
        for (FormItem listItem : listItemList) {
            ListTypeData curListData = (ListTypeData) curVerDataRecord.getData(listItem);
            ListTypeData preListData = (ListTypeData) prevVerDataRecord.getData(listItem);
            List<Long> curMemberIdList = curListData.getMemberIdList();
            List<Long> preMemberIdList = preListData.getMemberIdList();
            // The loop runs to the longer list's size, and only positions beyond the shorter list
            // add an ID.
            int size = curMemberIdList.size() > preMemberIdList.size() ? curMemberIdList.size() : preMemberIdList.size();
            for (int i = 0; i < size; i++) {
                if (curMemberIdList.size() <= i && preMemberIdList.size() > i) {
                    conflictMemberIdList.add(preMemberIdList.get(i));
                } else if (curMemberIdList.size() > i && preMemberIdList.size() <= i) {
                    conflictMemberIdList.add(curMemberIdList.get(i));
                }
            }
        }

        // Every item of each collected member is reported as updated, because that member exists
        // in only one of the two versions.
        sql = new StringBuilder();
        binds = new ArrayList<Object>();
        sql.append("SELECT DISTINCT member_id, item_id FROM ");
        sql.append(database.getTableName() + "_M ");
        sql.append(" WHERE record_id = ? ");
        binds.add(recordId);
        sql.append(" AND ( ");
        // WhereinClipper appends the member_id condition for the collected IDs to sql and their
        // values to binds.
        WhereinClipper.singleton.makeSQL(conflictMemberIdList, "member_id", sql, binds);
        sql.append(" )");
        updatedMembers.addAll((Collection<TwoScalars<Long, Integer>>) new DatabaseSessionQueryRunner(db).query(
                sql.toString(), ImprovedScalarListHandler.longIntegerListHandler, binds.toArray()));

        // メンバーIDごとに更新されたアイテムIDをまとめる
        for (TwoScalars<Long, Integer> bean : updatedMembers) {
            // Item IDs are grouped per member ID in result order; duplicates from the two queries
            // stay in the list.
            List<Integer> list = null;
            if (updatedMemberItemMap.get(bean.getScalar1()) != null) {
                list = updatedMemberItemMap.get(bean.getScalar1());
            } else {
                list = new ArrayList<>();
            }
            list.add(bean.getScalar2());
            updatedMemberItemMap.put(bean.getScalar1(), list);
        }
        return updatedMemberItemMap;
    }


    /**
     * メンバーテーブルの同じレコードIDのデータを削除する
     *
     * @param db
     * @param tableName
     * @param recordId
     */
    private void purgeFromMemberTable(DatabaseSession db, String tableName, long recordId) {

        // Deletes every member row of the record, regardless of item; a SQL error is logged and
        // not thrown.
        StringBuilder sql = new StringBuilder();
        sql.append("delete from " + tableName);
        sql.append(" where record_id=" + recordId);
        try {
            new DatabaseSessionQueryRunner(db).update(sql.toString());
        } catch (SQLException e) {
            log.error("failed to purge data from member table", e);
        }
    }


    /**
     * メインテーブルから指定のデータベースID、レコードID、アイテムIDのデータを削除する
     *
     * @param db
     * @param tableName
     * @param itemId
     * @param recordId
     * @param dbId
     */
    private void purgeFromMainTable(DatabaseSession db, String tableName, int itemId, long recordId, long dbId) {

        // Deletes this item's rows of the record in the main table; a SQL error is logged and not
        // thrown.
        StringBuilder sql = new StringBuilder();
        sql.append("delete from " + tableName);
        sql.append(" where db_id=? and record_id=? and item_id=?");

        List<Object> binds = new ArrayList<Object>();
        binds.add(dbId);
        binds.add(recordId);
        binds.add(itemId);

        try {
            new DatabaseSessionQueryRunner(db).update(sql.toString(), binds.toArray());
        } catch (SQLException e) {
            log.error("failed to purge data from main table", e);
        }
    }

    /**
     * Removes a list value completely: stored files of each row's text and file values first, then
     * the item's main table rows and all member rows of the record.
     */
    public void purge(DatabaseSession db, String tableName, ListTypeData target) {
        for (ListTypeItemDataRow row : target.getDataRecordRowList()) {
            Map<Integer, AbstractFormItemData> rowData = row.getDataMap();
            for (Integer itemId : rowData.keySet()) {
                AbstractFormItemData itemData = rowData.get(itemId);
                // Text with a local-store file ID has that file deleted; otherwise files matching
                // this database, item and record under the base directory are removed.
                if (itemData instanceof TextData) {
                    String repositoryFileId = ((TextData) itemData).getRepositoryFileId();
                    if (!StringUtils.isEmpty(repositoryFileId)) {
                        FileDAO.getInstance().deleteSmartDBLocalFile(new String[]{repositoryFileId});
                    } else {
                        deleteAllStoredFiles(
                                itemData.getBaseDirectory(),
                                "member_textarea",
                                "txt",
                                itemData.getDatabaseId(),
                                itemId,
                                target.getRecordId());
                    }
                }
                if (itemData instanceof FileFolderData) {
                    /** 削除処理を行うファイルIDを格納するリスト。 */
                    List<String> fileIds;
                    try {
                        // In the local file store, only file IDs without a slash are deleted from
                        // the store; IDs with a slash are left out of this step.
                        if (SmartdbUtil.isUseSmartDBLocalFileStore(
                                itemData.getSmartCabinet().getDatabase())) {
                            fileIds = new ArrayList<String>();
                            for (FileFolderData.FileEntry entry : ((FileFolderData) itemData).getFileList()) {
                                // スラッシュを含まないFileIdのファイルが削除対象。
                                if (!StringUtil.isContainSlash(entry.getRepositoryFileId())) {
                                    fileIds.add(entry.getRepositoryFileId());
                                }
                            }
                            if (fileIds.size() > 0) {
                                FileDAO.getInstance().deleteSmartDBLocalFile(
                                        fileIds.toArray(new String[fileIds.size()]));
                            }
                        }
                    } catch (Exception e) {
                        // A failure while deciding the store type is logged, and the disk cleanup
                        // below still runs.
                        log.fatal("Failed to decide fileStoreType for formItemData ItemId = " + itemData.getItemId(), e);
                    }
                    // Disk files matching this database, item and record are deleted in every
                    // case, whether or not the local store was used.
                    deleteAllStoredFiles(
                            itemData.getBaseDirectory(),
                            "member_file",
                            "dat",
                            itemData.getDatabaseId(),
                            itemId,
                            target.getRecordId());
                }
            }
        }
        // Main table rows are deleted before the member rows; each delete logs its own errors, so
        // one failing does not stop the other.
        purgeFromMainTable(db, tableName, target.getItemId(), target.getRecordId(), target.getDatabaseId());
        purgeFromMemberTable(db, tableName + "_M", target.getRecordId());
    }

    /**
     * A batch way to load ListTypeData from database.
     *
     * @param recordIds
     * @return
     * @throws Exception
     */
    public Map<Long, ListTypeData> load(DatabaseSession db, SmartDatabase smartDatabase, List<Long> recordIds,
            final FormItem listItem) throws Exception {
        /* load the data into the result set */
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
        // Batch counterpart of the single-record load: one query fetches the member rows of every
        // given record for this list item.
        StringBuilder sb = new StringBuilder();
        List<Object> binds = Lists.newArrayList();

        final SmartDatabaseImpl database = (SmartDatabaseImpl) smartDatabase;
        /*
         * load all rows from the member table for the list item of all given
         * records
         */
        sb.append("select M.* from ");
        sb.append(database.getTableName());
        sb.append("_M M join ");
        sb.append(database.getTableName());
        // Member rows are joined to the main table rows that reference them through param3.
        sb.append(" D on D.record_id = M.record_id and M.member_id = D.param3");
        // Only version-0 main rows with non-negative indexes are used, and D.data_type is filtered
        // by the literal 22.
        sb.append(" where M.indx >= 0 and D.ver = 0 and D.indx >= 0 and D.data_type = ");
        sb.append(22);
        sb.append(" and D.item_id = ");
        sb.append(listItem.getId());
        sb.append(" and ");
        // WhereinClipper adds the record ID condition on M.record_id and its bind values.
        WhereinClipper.singleton.makeSQL(recordIds, "M.record_id", sb, binds);
        // The ordering by list position D.indx and then M.indx keeps members in list order and
        // each member's rows in index order for the grouping below.
        sb.append(" order by M.record_id, D.indx, M.indx");

        List<ArrayDataDAO.MemberTableRow> rows =
                q.query(sb.toString(),
                        new ImprovedBeanListHandler<ArrayDataDAO.MemberTableRow>(ArrayDataDAO.MemberTableRow.class),
                        binds.toArray());

        /* build result map */
        ArrayListMultimap<Long, ArrayDataDAO.MemberTableRow> map = ArrayListMultimap.create();
        // Records without any member rows get no key, so they are missing from the returned map.
        for (ArrayDataDAO.MemberTableRow row : rows) {
            map.put(row.getRecord_id(), row);
        }
        // Maps.transformEntries returns a view, so each read of an entry builds a new ListTypeData
        // and calls addMember with db at that time.
        return Maps.transformEntries(Multimaps.asMap(map),
                new Maps.EntryTransformer<Long, List<ArrayDataDAO.MemberTableRow>, ListTypeData>()
                {
                    public ListTypeData transformEntry(Long recordId, List<ArrayDataDAO.MemberTableRow> rowsOfOneRecord)
                    {
                        // LinkedListMultimap keeps keys in insertion order, so members are added
                        // in the order the query returned them.
                        LinkedListMultimap<Long, ArrayDataDAO.MemberTableRow> memberRowMap = LinkedListMultimap.create();
                        // The new value gets a version-0 signature for this record and item and
                        // the database's base directory, which addMember passes on to each inner
                        // value.
                        ListTypeData listItemData = (ListTypeData) listItem.createNewDataObject(smartDatabase);
                        listItemData.setSignature(database.getId(), recordId, listItem.getId(), listItem.getDefId(), 0);
                        listItemData.setBaseDirectory(database.getBaseDirectory());
                        for (ArrayDataDAO.MemberTableRow row : rowsOfOneRecord) {
                            memberRowMap.put(row.getMemberId(), row);
                        }
                        for (Long memberId : memberRowMap.keySet()) {
                            ArrayListMultimap<Integer, ArrayDataDAO.MemberTableRow> itemRowMap = ArrayListMultimap.create();
                            List<ArrayDataDAO.MemberTableRow> rowsOfOneMember = memberRowMap.get(memberId);
                            for (ArrayDataDAO.MemberTableRow row : rowsOfOneMember) {
                                itemRowMap.put(row.getItemId(), row);
                            }
                            // A member that fails to build is logged and left out, and the
                            // remaining members are still added.
                            try {
                                addMember(listItemData, db, database, listItem, itemRowMap, memberId);
                            } catch (Exception e) {
                                log.error("Fail to add member to the list type data.", e);
                            }
                        }
                        return listItemData;
                    }
                });
    }

    /**
     * Appends one row for the member: each inner item of the block gets a data object, filled from
     * its stored rows when there are any and left as created otherwise.
     */
    private static void addMember(ListTypeData listTypeData, DatabaseSession db, SmartDatabaseImpl database,
            FormItem formItem, ArrayListMultimap<Integer, ArrayDataDAO.MemberTableRow> map, long memberId)
            throws Exception {
        // An empty or null map adds no row, so the member does not appear.
        if (map == null || map.isEmpty()) {
            return;
        }

        ListTypeLayoutBlock containerBlock = (ListTypeLayoutBlock) ((AbstractFormItem) formItem).getBlock();
        ListTypeItemDataRow dataRow = new ListTypeItemDataRow(memberId);
        long curDatabaseId = listTypeData.getCurDatabaseId();
        // The row gets the next value of the value's curDatabaseId counter, for example 2 gives 3,
        // and the counter is stored back for the following row.
        dataRow.setDatabaseId(++curDatabaseId);
        listTypeData.setCurDatabaseId(curDatabaseId);
        listTypeData.getDataRecordRowList().add(dataRow);
        // NullItem and static items are skipped, the same as on save.
        for (FormItem innerItem : containerBlock.getFormItems()) {
            if (innerItem instanceof NullItem || innerItem.isStaticItem()) {
                continue;
            }
            List<ArrayDataDAO.MemberTableRow> dataList = map.get(innerItem.getId());
            AbstractFormItemData innerData = (AbstractFormItemData) innerItem.createNewDataObject(database);
            innerData.setSignature(database.getId(), listTypeData.getRecordId(), innerItem.getId(), 0);
            innerData.setBaseDirectory(listTypeData.getBaseDirectory());
            innerData.setMemberId(dataRow.getMemberId());
            // An inner item with no stored rows keeps the freshly created data object, set only
            // with signature, base directory and member ID.
            if (dataList != null && !dataList.isEmpty())
                innerData.set(db, database, innerItem, new ArrayList<>(dataList));
            dataRow.getDataMap().put(innerItem.getId(), innerData);
        }
    }
}
