/*
 * Lets a form item supply its own version history for one record in a binder, which
 * DataRecordVersion.getVersionMap merges into the record's main history.
 */
package jp.co.fenritia.hibiki.smartdb.history;

import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public interface ComplexDataRecordVersionMap {

    public List<jp.co.fenritia.insuite.smartcab.DataRecordVersion> getVersionMap(DatabaseSession db, Binder binder, long recordId) throws Exception;

}
