package jp.co.fenritia.insuite.smartcab;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * DataRecordSet インターフェース。
 *
 */
public interface DataRecordSet extends Set<DataRecord>
{
    /**
     * コレクションを返す。
     */
    public Collection<DataRecord> getCollection ();


    /**
     * レコードの取得順を指示したものを返す。
     *
     * 各レコードをキーとする Map。
     */
    public Map<DataRecord, Comparable> getOrderMap ();
}
