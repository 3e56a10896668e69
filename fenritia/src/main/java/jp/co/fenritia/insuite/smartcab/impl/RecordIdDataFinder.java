/*
 * Finds documents of one cabinet whose record ids fall inside a fixed range, as one finder worker.
 * The constructor picks the record table name, using the SmartDatabaseImpl record table if one
 * exists and the database's table name otherwise. find narrows any range it is given to this
 * finder's own range and builds a SELECT of DB_ID and RECORD_ID filtered by the delete flag.
 * matches applies the same bounds to a single record in memory, and setQueryCondition passes them
 * to a document query condition.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.SQLException;
import java.util.ArrayList;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.QueryRunner;

public class RecordIdDataFinder extends FormItemFinderWorkerImpl {
    private String recordTableName;
    public RecordIdDataFinder(SmartCabinet cabinet,Long fromRecordId,Long toRecordId) {
        setSmartCabinet(cabinet);
        this.fromRecordId=fromRecordId;
        this.toRecordId=toRecordId;
        // A null record table name from SmartDatabaseImpl falls back to the general table name.
        SmartDatabase db=cabinet.getDatabase();
        recordTableName=null;
        if(db instanceof SmartDatabaseImpl) {
            recordTableName=((SmartDatabaseImpl)db).getRecordTableName();
        }
        if(recordTableName == null) {
            recordTableName=db.getTableName();
        }

    }
    @Override
    public DataRecordSetImpl find(Account account, DatabaseSession db, Long anotherFrom, Long anotherTo,DelFlag delFlag)
            throws SmartCabinetException {
        try {
            // Uses the given session when there is one, otherwise a runner built without a
            // session.
            QueryRunner q = (db != null) ?
                    new DatabaseSessionQueryRunner(db) : new DatabaseSessionQueryRunner();
            StringBuilder sqlbuf = new StringBuilder();
            ArrayList<Object> binds=new ArrayList<Object>();
            sqlbuf.append("SELECT DB_ID,RECORD_ID FROM ");
            sqlbuf.append(recordTableName);
            sqlbuf.append(" WHERE  DEL_FLAG=");
            // DELETED selects rows with flag 1; any other flag value, including null, selects 0.
            sqlbuf.append((delFlag==DelFlag.DELETED)? 1:0);
            // narrow the requested range to this finder's range
            if(anotherFrom==null) {
                anotherFrom=fromRecordId;
            } else if(fromRecordId != null) {
                if(fromRecordId > anotherFrom) {
                    anotherFrom=fromRecordId;
                }
            }
            if(anotherTo==null) {
                anotherTo=toRecordId;
            } else if(toRecordId != null) {
                if(toRecordId < anotherTo) {
                    anotherTo=toRecordId;
                }
            }
            // Binds are added in the same order as the placeholders, upper bound first, so moving
            // one of these blocks means moving its bind too.
            if(anotherTo !=null ) {
                sqlbuf.append(" AND RECORD_ID<=?");
                binds.add(anotherTo);
            }
            if(anotherFrom !=null) {
                sqlbuf.append(" AND RECORD_ID>=?");
                binds.add(anotherFrom);
            }

            return find(q,sqlbuf.toString(),binds.toArray());
        }
        catch(SQLException e) {
            throw new SmartCabinetException(e);
        }
    }
    @Override
    public boolean matches(DatabaseSession db, DataRecord record, Account account)
            throws SmartCabinetException {
        Long recId=new Long(record.getRecordId());
        if(fromRecordId != null ) {
            // Long.compareTo returns only -1, 0 or 1, so these tests reject ids below the lower
            // bound or above the upper one; both bounds are inclusive.
            if(fromRecordId.compareTo(recId) == 1 ) {
                return false;
            }
        }
        if(toRecordId != null ) {
            if(toRecordId.compareTo(recId) == -1 ) {
                return false;
            }
        }
        return true;
    }
    @Override
    public void setSortOrder(boolean order) {
        throw new UnsupportedOperationException("sorting is not supported");
    }
    private Long fromRecordId=null;
    private Long toRecordId=null;
    public Long getFromRecordId() {
        return fromRecordId;
    }
    public Long getToRecordId() {
        return toRecordId;
    }
    @Override
    public void setQueryCondition(DocumentQueryCondition cond) {
        // Passes the finder's own bounds, nulls included, without narrowing.
        cond.withRecordIdRange(fromRecordId, toRecordId);
    }


}
