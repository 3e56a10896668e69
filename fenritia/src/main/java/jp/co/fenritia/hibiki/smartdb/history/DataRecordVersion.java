/*
 * Builds a record's change history as an ordered list of versions, each holding an update date,
 * the updating account and the item versions written in that update. getVersionMap reads the
 * record's creation row, then the item rows ordered by update date, and opens a new version
 * whenever the date changes; histories from ComplexDataRecordVersionMap items are then merged in
 * by date. Versions link to their predecessor, so getItemVersion finds an item not written in one
 * version in earlier versions. mergeComplexItem renumbers and relinks the versions it receives in
 * place rather than copying them.
 */
package jp.co.fenritia.hibiki.smartdb.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedArrayHandler;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * New version of DataRecordVersion. This implementation opportunistically
 * supports {@code ComplexDataRecordVersionMap}s at {@code getVersionMap(Binder, long)}.
 */
@SuppressWarnings("deprecation")
public class DataRecordVersion implements jp.co.fenritia.insuite.smartcab.DataRecordVersion {

    private static Log log = LogFactory.getLog(DataRecordVersion.class);
    /**
     * One-based position in the history, with 1 for the record's creation; equals and hashCode use
     * only this number.
     */
    private int recordVersion = 0;
    private Date updDate = null;
    /**
     * Account which last updated this record linked to this DataRecordVersion.
     */
    private int updAccountId = 0;
    /**
     * Item entries written in this update, in insertion order; one item id may have several
     * entries.
     */
    private final List<ItemVersion> itemVersionList = new ArrayList<ItemVersion>();

    /**
     * If this version does not specify an item version explicitly, this version is used by
     * getVersionNumber. It is the preceding record version.
     */
    private DataRecordVersion previousVersion;

    /**
     * Versions are only built inside this class; the creation version has no predecessor.
     */
    private DataRecordVersion(DataRecordVersion previousVersion) {
        this.previousVersion = previousVersion;
    }

    @Override
    public boolean equals(Object obj) {
        // Dates, accounts and item entries are ignored, so any two versions with the same number
        // compare equal.
        if (!(obj instanceof DataRecordVersion)) {
            return false;
        }

        DataRecordVersion cmp = (DataRecordVersion) obj;
        return cmp.recordVersion == this.recordVersion;
    }

    @Override
    public int hashCode() {
        // Hashing only recordVersion keeps hashCode consistent with equals.
        return new Integer(this.recordVersion).hashCode();
    }

    /**
     * レコードバージョン取得
     *
     * @return レコードバージョン
     */
    public int getRecordVersion() {
        return recordVersion;
    }

    /**
     * レコードバージョン設定
     *
     * @param recordVersion
     *            レコードバージョン
     */
    private void setRecordVersion(int recordVersion) {
        this.recordVersion = recordVersion;
    }

    /**
     * 更新日時取得
     *
     * @return 更新日時
     */
    public Date getUpdDate() {
        return updDate;
    }

    /**
     * 更新日時設定
     *
     * @param updDate
     *            更新日時
     */
    public void setUpdDate(Date updDate) {
        this.updDate = updDate;
    }

    public int getUpdAccountId() {
        return updAccountId;
    }

    /**
     * 更新者取得
     *
     * @return アカウント
     */
    public Account getUpdAccount() {
        // The account is looked up on every call; any lookup failure is logged and null is
        // returned, so callers must handle a missing account.
        try {
            Account updAccount = Application.getHibikiApplication().getAccountManager()
                    .getAccountInstance(updAccountId);
            return updAccount;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 更新者設定
     *
     * @param updAccountId
     *            アカウントID
     */
    private void setUpdAccountId(int updAccountId) {
        this.updAccountId = updAccountId;
    }

    /**
     * アイテムID指定のバージョン番号取得
     */
    private int getVersionNumber(int itemId) {
        // -1 means no entry for the item has been found yet.
        int tmpVersionNumber = -1;
        for (ItemVersion itemVersion : itemVersionList) {
            if (itemVersion != null && itemId == itemVersion.getItemId()) {
                // An entry with version 0 is returned at once; otherwise the highest version is
                // kept, so entries 2 and 5 give 5, while entries 2 and 0 give 0.
                if (itemVersion.getVersion() == 0) {
                    return itemVersion.getVersion();
                }
                tmpVersionNumber = (tmpVersionNumber > itemVersion.getVersion()) ?
                    tmpVersionNumber : itemVersion.getVersion();
            }
        }
        if (tmpVersionNumber > -1) {
            return tmpVersionNumber;
        }
        // With no entry here, the search walks back through earlier versions and yields -1 only
        // when none of them names the item.
        if (previousVersion != null) {
            return previousVersion.getVersionNumber(itemId);
        }
        return -1;
    }

    @Override
    public int getItemVersion(FormItem formItem) {
        // Returns -1 when neither this version nor any earlier one records the item.
        return getVersionNumber(formItem.getId());
    }

    /**
     * バージョン情報リスト取得
     */
    public List<ItemVersion> getItemVersionList() {
        // The field itself is returned, so changes made through it alter this version.
        return itemVersionList;
    }

    /**
     * アイテムID指定の変更有無取得
     */
    public boolean hasChangedItem(int itemId) {
        // Version 1 is the record's creation, so no item counts as changed there, even when it has
        // entries.
        if (this.recordVersion != 1) {
            for (ItemVersion itemVersion : itemVersionList) {
                if (itemVersion != null && itemId == itemVersion.getItemId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * アイテムIDバージョン設定
     *
     * @param itemId
     *            アイテムID
     * @param version
     *            バージョン
     */
    private void setVersionNumber(int itemId, int version) {
        // Appends without replacing, so repeated calls for one item keep every entry.
        itemVersionList.add(new ItemVersion(itemId, version));
    }

    /**
     * データレコードバージョン内の保持情報
     *
     */
    public static class ItemVersion {
        private ItemVersion(int itemId, int version) {
            this.itemId = itemId;
            this.version = version;
        }

        /**
         * アイテムID
         */
        private int itemId = 0;
        public int getItemId() {
            return itemId;
        }

        /**
         * バージョン
         */
        private int version = 0;
        public int getVersion() {
            return version;
        }

        @Override
        public String toString() {
            // Produces text such as [itemId=4, version=2].
            StringBuilder buf = new StringBuilder();

            buf.append("[");
            buf.append("itemId=");
            buf.append(String.valueOf(itemId));
            buf.append(", version=");
            buf.append(String.valueOf(version));
            buf.append("]");

            return buf.toString();
        }
    }


    @Override
    public String toString() {
        // Each entry is prefixed by its index and separated by commas, as in 0[itemId=4,
        // version=2],1[itemId=9, version=1]; an empty list gives an empty string.
        StringBuffer buf = new StringBuffer();

        int idx = 0;
        for (Iterator<DataRecordVersion.ItemVersion> it = itemVersionList.iterator(); it.hasNext();) {
            if (idx > 0) {
                buf.append(",");
            }
            buf.append(String.valueOf(idx++));
            buf.append(it.next().toString());
        }

        return buf.toString();
    }

    /**
     * 管理用Binderのレコード作成時のレコードバージョン・変更有無を表す<br>
     * このメソッドが返すマップは、リストの要素1つで1回のレコード更新を表す.
     * 要素0番目は初回登録のレコードを表す
     *
     * @param binder
     *            バインダ
     * @param recordId
     *            レコードID
     * @return レコードバージョンのリスト
     * @throws Exception
     */
    public static List<DataRecordVersion> getVersionMap(Binder binder, long recordId) throws Exception {
        // Timing is measured only when trace logging is on, and the finally block reports it.
        long beginTime = 0;
        if (log.isTraceEnabled()) {
            beginTime = System.currentTimeMillis();
        }

        DatabaseSession dbSession = null;
        try {
            SmartDatabase db = binder.getSmartCabinet().getDatabase();
            SmartForm smartForm = binder.getSmartCabinet().getForm();

            dbSession = Application.getHibikiApplication().getDatabaseSession();
            QueryRunner q = new DatabaseSessionQueryRunner(dbSession);
            List<DataRecordVersion> result = new ArrayList<DataRecordVersion>();
            Long recId = recordId;
            // Holds the date of the version being built; the first history row with a different
            // date opens a new version.
            String previousDate = "0002-01-01 00:00:00";
            // The version that receives item entries; each newly opened version links to it as its
            // predecessor.
            DataRecordVersion currentlyBuildingVersion = null;

            // Creation row of the record: reg_date at index 0 and reg_account at index 1; when
            // present it becomes version 1 with no predecessor.
            String[] recordCreationDate = q.query("select reg_date, reg_account from "
                            + db.getTableName() + "_r where record_id = ?",
                    (ResultSetHandler<String[]>) ImprovedArrayHandler.stringArrayHandler, recId);
            if (recordCreationDate != null) {
                DataRecordVersion add = new DataRecordVersion(null);
                add.setRecordVersion(1);
                add.setUpdAccountId(Integer.parseInt(recordCreationDate[1]));
                add.setUpdDate(DateUtil.parseDateString(recordCreationDate[0]));
                result.add(add);

                currentlyBuildingVersion = add;
                // Item rows carrying the creation date are then added to version 1 instead of
                // opening a new version.
                previousDate = recordCreationDate[0];
            }

            // Rows are ordered by update date and then by item id, so rows with the same date
            // arrive together and each change of date marks one new version.
            List<Object[]> history = q.query(
                    "select distinct item_id, ver, upd_date, upd_account from "
                            + db.getTableName()
                            + " where db_id = ? and record_id = ? order by 3, 1 ",
                    new ArrayListHandler(), Long.valueOf(db.getId()), recId);

            // Starts at 1 when a creation version exists and at 0 otherwise, and is incremented
            // before each new version is numbered.
            int recordVersion = result.size();
            // Remembers items whose first row has been checked, so the null-value check below
            // applies only to each item's first row.
            Set<Integer> seenItemIds = new HashSet<Integer>();
            for (Object[] objects : history) {
                int itemId = ((Number) objects[0]).intValue();
                int version = ((Number) objects[1]).intValue();

                // A DynaChangeableLabelItem without a version in the previous record version is
                // skipped while its value is still empty.
                FormItem item = smartForm.findItem(itemId);
                boolean isNeedAddItem = true;
                if (item != null && (item instanceof DynaChangeableLabelItem)) {
                    // Checks the latest version built, with a floor of 1; with 3 versions built
                    // it reads version 3.
                    int prevVersion = 1;
                    if (recordVersion > 1) {
                        prevVersion = recordVersion;
                    }
                    // Finds the version numbered prevVersion; if none has been built yet, nothing
                    // is checked and the row is kept.
                    for (DataRecordVersion dataRecordVersion : result) {
                        if (dataRecordVersion.getRecordVersion() != prevVersion) {
                            continue;
                        }

                        // Only when that version and all earlier ones lack the item is the row's
                        // data loaded: a numeric item with a null value or a text item with an
                        // empty value is skipped.
                        if (dataRecordVersion.getItemVersion(item) == -1) {
                            switch (((DynaChangeableLabelItem) item).getDataType()) {
                                case 1: // 数値
                                    NumberData numberItemData = (NumberData) db.getItemData(
                                            dbSession, recordId, item, version);
                                    if (numberItemData.getValue() == null) {
                                        isNeedAddItem = false;
                                    }
                                    break;
                                case 2: // 文字列
                                    TextData textItemData = (TextData) db.getItemData(dbSession,
                                            recordId, item, version);
                                    if (StringUtils.isEmpty(textItemData.getValue())) {
                                        isNeedAddItem = false;
                                    }
                                    break;
                                // Other data types are always kept.
                                default: ;
                            }
                        }
                        // Version numbers are unique here, so the search stops after the matching
                        // version.
                        break;
                    }
                }
                if (!isNeedAddItem) {
                    continue;
                }

                // On an item's first row, a null value is recorded on the first version in the
                // list and opens no version of its own, so an item that starts empty does not add
                // an update to the history.
                if (!seenItemIds.contains(itemId)) {
                    seenItemIds.add(itemId);
                    if (item != null && !result.isEmpty()) {
                        FormItemData d = db.getItemData(dbSession, recordId, item, version);
                        if (AbstractFormItemData.isNull(d)) {
                            result.get(0).setVersionNumber(itemId, version);
                            continue;
                        }
                    }
                }

                // The update date is read as text and compared as text with previousDate.
                String updDate = (String) objects[2];
                int mid = ((Number) objects[3]).intValue();

                // A new date opens a version linked to the previous one; rows dated A, A, B give
                // one version for A with two items and one version for B.
                if (!updDate.equals(previousDate)) {
                    ++recordVersion;
                    previousDate = updDate;
                    currentlyBuildingVersion = new DataRecordVersion(currentlyBuildingVersion);
                    currentlyBuildingVersion.setRecordVersion(recordVersion);
                    currentlyBuildingVersion.setUpdAccountId(mid);
                    currentlyBuildingVersion.setUpdDate(DateUtil.parseDateString(updDate));
                    result.add(currentlyBuildingVersion);
                }
                currentlyBuildingVersion.setVersionNumber(itemId, version);
            }

            /*
             * Now result has been built. However, it does not contain version changes of the
             * complex items (ComplexDataRecordVersionMap). Therefore, we now merge the changes
             * into this history.
             */
            for (FormItem item : smartForm.getItemList(BeanFilter
                    .isInstanceOf(ComplexDataRecordVersionMap.class))) {
                // Each merge renumbers the whole list, so every later complex item merges against
                // the history already merged.
                result = mergeComplexItem(dbSession, result, (ComplexDataRecordVersionMap) item,
                        binder, recordId);
            }
            return result;
        } finally {
            // The session is closed even when a query or date parse throws.
            if (dbSession != null) {
                dbSession.close();
            }

            if (log.isTraceEnabled()) {
                log.trace("#getVersionMap() took "
                        + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
            }
        }
    }

    /**
     * Joins the given complex item history into the current history.
     *
     * Versions are merged in order of their update date; a main version and an item version with
     * the same update date are combined into one version. Returns the main history unchanged if
     * the item history is empty or cannot be read.
     */
    private static List<DataRecordVersion> mergeComplexItem(DatabaseSession db,
            List<DataRecordVersion> mainHistory, ComplexDataRecordVersionMap item, Binder binder,
            long recordId) {
        try {
            List<jp.co.fenritia.insuite.smartcab.DataRecordVersion> itemHistory =
                    item.getVersionMap(db, binder, recordId);
            if (itemHistory.isEmpty()) {
                return mainHistory;
            }

            // A complex item is also a FormItem, and its id tags the entries added for it.
            int itemId = ((FormItem) item).getId();

            ArrayList<DataRecordVersion> result =
                    new ArrayList<DataRecordVersion>(mainHistory.size() + itemHistory.size());

            int mainIdx = 0;
            int itemIdx = 0;
            DataRecordVersion previous = null;
            // Merges the two histories by update date; both must be in ascending date order for
            // the result to stay ordered.
            while (mainIdx < mainHistory.size() && itemIdx < itemHistory.size()) {
                DataRecordVersion mainV = mainHistory.get(mainIdx);
                jp.co.fenritia.insuite.smartcab.DataRecordVersion itemV = itemHistory.get(itemIdx);

                // An earlier main version moves over as it is, is relinked to the previous result
                // entry and renumbered to its one-based position; main dates 1 and 3 merged with
                // item dates 2 and 3 give versions 1, 2 and 3, with the date 3 versions combined.
                if (mainV.getUpdDate().before(itemV.getUpdDate())) {
                    ++mainIdx;
                    result.add(mainV);
                    mainV.previousVersion = previous;
                    mainV.recordVersion = result.size();
                    previous = mainV;
                } else if (itemV.getUpdDate().before(mainV.getUpdDate())) {
                    ++itemIdx;
                    // An earlier item version becomes a new version holding only this item's
                    // entry; every other item resolves through its predecessor.
                    DataRecordVersion added = new DataRecordVersion(previous);
                    added.setVersionNumber(itemId, itemV.getItemVersion((FormItem) item));
                    added.setUpdAccountId(itemV.getUpdAccountId());
                    added.setUpdDate(itemV.getUpdDate());
                    result.add(added);
                    added.recordVersion = result.size();
                    previous = added;
                } else {
                    // Equals.
                    ++mainIdx;
                    ++itemIdx;
                    result.add(mainV);
                    mainV.previousVersion = previous;
                    mainV.recordVersion = result.size();
                    // Same date: the item's entry is added to the main version instead of opening
                    // a second version.
                    mainV.setVersionNumber(itemId, itemV.getItemVersion((FormItem) item));
                    previous = mainV;
                }
            }
            // Leftover main versions keep their order and are numbered after the merged part.
            while (mainIdx < mainHistory.size()) {
                DataRecordVersion mainV = mainHistory.get(mainIdx);
                ++mainIdx;
                result.add(mainV);
                mainV.previousVersion = previous;
                mainV.recordVersion = result.size();
                previous = mainV;
            }
            // Leftover item versions each become a new version at the end.
            while (itemIdx < itemHistory.size()) {
                jp.co.fenritia.insuite.smartcab.DataRecordVersion itemV = itemHistory.get(itemIdx);
                ++itemIdx;
                DataRecordVersion added = new DataRecordVersion(previous);
                added.setVersionNumber(itemId, itemV.getItemVersion((FormItem) item));
                added.setUpdAccountId(itemV.getUpdAccountId());
                added.setUpdDate(itemV.getUpdDate());
                result.add(added);
                added.recordVersion = result.size();
                previous = added;
            }
            return result;
        } catch (Exception e) {
            log.warn("failed to merge complex item history of " + item + " for record " + recordId
                    + " in binder " + binder, e);
            return mainHistory;
        }
    }

    /**
     * Returns the preceding record version.
     *
     * Can be null for the first version.
     */
    public DataRecordVersion getPreviousVersion() {
        return previousVersion;
    }

    @Override
    public DataRecordVersion cloneDataRecordVersion() {

        // Item entries are copied into new objects, but the predecessor and the Date object are
        // shared with this version.
        DataRecordVersion ver = new DataRecordVersion(previousVersion);
        ver.recordVersion = this.recordVersion;
        for (ItemVersion iv : this.itemVersionList) {
            ver.itemVersionList.add(new ItemVersion(iv.itemId, iv.version));
        }
        ver.updAccountId = this.updAccountId;
        ver.updDate = this.updDate;
        return ver;

    }

}
