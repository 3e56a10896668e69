/*
 * Holds the ids of the records a bulk operation targets, kept sorted, together with the binder id
 * and the start time used to detect records changed after the operation began.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import jp.co.fenritia.insuite.smartcab.DataRecord;

/**
 * 更新一括操作の対象Dataレコードセットです。
 */
public class TargetDataRecordSet implements Serializable {
    private static final long serialVersionUID = 2L;
    private final Date startTime;
    /**
     * Null until setRecordIds or addRecordId is called; getRecordIds returns it as is, so the bulk
     * loops need one of them first.
     */
    private Set<Long> recordIds;
    private final long binderId;

    public TargetDataRecordSet(long binderId, Date startTime) {
        this.binderId = binderId;
        this.startTime = startTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * A conflict is a last update at or after the start time, e.g. start 10:00 with update 10:00
     * conflicts, update 09:59 does not.
     */
    public boolean hasConflict(DataRecord dr) {
        // Without a start time every record counts as conflicting.
        if (startTime == null)
          return true;

        //最終更新日 < バルクオペレーション開始時、更新のコンフリクト状態とならない。
        return !startTime.after(dr.getLastUpdDate());
    }

    public void setRecordIds(Set<Long> recordIds) {
        // Copies into a new TreeSet, so later changes to the caller's set are not seen and ids
        // iterate in ascending order; a null argument throws from addAll.
        this.recordIds = new TreeSet<Long>();
        this.recordIds.addAll(recordIds);
    }

    public void addRecordId(Long recordId) {
        if (recordIds == null) {
            recordIds = new TreeSet<Long> ();
        }
        recordIds.add(recordId);
    }

    public Set<Long> getRecordIds() {
        return recordIds;
    }

    public long getBinderId() {
      return binderId;
    }
}
