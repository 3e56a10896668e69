package jp.co.fenritia.insuite.smartcab;

import java.util.Comparator;

import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * DataRecordSorter インターフェース。
 *
 */
public interface DataRecordSorter extends Comparator<DataRecord>
{
    /**
     * DataRecordFinder.find (...) の中で使う、
     * 制限されたコンパレータを返す。
     *
     * @param databaseSession データベースセッション
     * @param finderResult 検索結果の参照
     * @return 制限されたコンパレータ
     */
    public Comparator<DataRecord> createRestrictedComparator (DatabaseSession databaseSession,
                                                              FormItemFinderResult finderResult);
}
