/*
 * Finds records from a fixed list of record ids within one smart database and does no query of its
 * own. find turns each id into a record of that database. setQueryCondition hands the same list to
 * a document query condition. Sorting is refused.
 */
package jp.co.fenritia.insuite.smartcab.impl.finder;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.FormItemFinderWorkerImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

/**
 * レコードIDが指定された条件一覧に一致するレコードを取得するクラス
 */
public class RecordIdListFinder extends FormItemFinderWorkerImpl {

    /**
     * Ids to return; may be null, which find treats the same as an empty list.
     */
    private final List<Long> recordIdList;
    private final SmartDatabase db;

    /**
     * コンストラクタ
     *
     * @param db 対象のデータベース
     * @param recordIdList レコードIDのリスト
     */
    public RecordIdListFinder(SmartDatabase db, List<Long> recordIdList) {
        super();
        this.db = db;
        this.recordIdList = recordIdList;
    }

    /**
     * The record range and deletion flag are ignored; every listed id is returned, so a duplicate
     * id simply goes into the set a second time.
     */
    @Override
    public FormItemFinderResult find(Account account, DatabaseSession dbs, Long fromRecordId, Long toRecordId,
            DelFlag delFlag) throws SmartCabinetException {
        DataRecordSetImpl result = new DataRecordSetImpl();

        if (recordIdList != null && !recordIdList.isEmpty()) {
            result.addAll(CollectionUtils.collect(recordIdList, new Transformer() {
                @Override
                public Object transform(Object recordId) {
                    // Each record is built from the database id given to the constructor and the
                    // id from the list.
                    return new DataRecordImpl(db.getId(), ((Long) recordId).longValue());
                }
            }));

        }

        return result;
    }

    @Override
    public void setSortOrder(boolean order) {
        // Any caller that sets an order throws here, including the SingleFormItemSorter
        // constructor, so this finder cannot be its sort-key worker.
        throw new UnsupportedOperationException("sorting is not supported");
    }

    @Override
    public void setQueryCondition(DocumentQueryCondition cond) {
        cond.withRecordIds(recordIdList);
    }

}
