/*
 * Defines what a per-type form item DAO offers: its type code, bulk-load insertion of one value,
 * conversion of item data to and from text for an account, batch loading into data records, and a
 * query for the ids of records whose value is not null.
 */
package jp.co.fenritia.insuite.smartcab.impl.dao;

import java.sql.SQLException;
import java.util.Collection;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;

import org.apache.commons.dbutils.QueryRunner;

public interface FormItemDataDAO {

    /**
     * May return null, as DateDataDAO's version does.
     */
    public AbstractFormItemDataDAO.ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks();

    public void bulkInsert(AbstractFormItemDataDAO.BulkLoaderCallbacks loader, FormItem formItem,
            Object serializedForm) throws Exception;

    public int getType();

    public String toString(FormItem formItem, FormItemData data, Account account);

    public void fromString(FormItem formItem, FormItemData data,
            Account account, String value) throws Exception;

    public void load(Collection<? extends DataRecord> records, QueryRunner q,
            FormItem formItem, Account loadAccount);

    public Collection<Long> getNotNullRecordIds(QueryRunner q, SmartDatabaseImpl db, Integer defId) throws SQLException;

}
