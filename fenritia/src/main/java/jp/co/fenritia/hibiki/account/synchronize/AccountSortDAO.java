/*
 * Rebuilds the account ranking: sync merges users and groups, sorts them by CompactAccount's
 * natural order and writes each id's 1-based position into two places, the sort-cache table and
 * the ORDINAL column of the account table, each found through AccountTables.getSynonymShadow.
 * checkSchema makes sure both tables named under the sort-cache synonym exist, using one shared
 * definition. createOrReplaceSynonym is a separate call that sync does not make. The returned
 * collection is a lazy Guava view over the sorted list.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountSortDAO {
    private static final Log log = LogFactory.getLog(AccountSortDAO.class);

    /**
     * The two-column layout (MID as primary key, SORT_LEVEL as rank) is built fresh for each table
     * name, so both tables get an identical structure.
     */
    private TableDefinition getTableDefinition(String tableName) {
        TableDefinition tbl;

        tbl = new TableDefinition(tableName);
        tbl.addColumn("MID", "NUMBER(10)", false);
        tbl.setPrimaryKey("MID");
        tbl.setOrganizationIndex(true);
        tbl.addColumn("SORT_LEVEL", "NUMBER(18)", false);

        return tbl;
    }

    public void checkSchema() throws SQLException, InterruptedException {
        String[] tables = AccountTables.getSynonymUnderTableNames("SYN_HBK_ACCOUNT_SORT_CACHE");

        TableDefinition table1 = getTableDefinition(tables[0]);
        TableUtils.requireTable(table1);

        TableDefinition table2 = getTableDefinition(tables[1]);
        TableUtils.requireTable(table2);
    }

    public Collection<TinyAcct> sync(DatabaseSessionQueryRunner q, List<CompactAccount> users, List<CompactAccount> groups) throws SQLException {
        long t1 = System.currentTimeMillis();
        List<CompactAccount> all = Lists.newArrayList(users);
        all.addAll(groups);
        // Sorting must happen before any position is computed, because the order of all defines
        // every rank written below; Collections.sort is stable, so equal elements keep users ahead
        // of groups.
        Collections.sort(all);

        // Lists.transform returns a live view over all rather than a copy, so idList always
        // reflects the sorted order.
        List<Integer> idList = Lists.transform(all, new Function<CompactAccount, Integer>() {

            @Override
            public Integer apply(@Nullable CompactAccount input) {
                return input.getId();
            }
        });
        AccountTables.infoLog(String.format("#sort %d account in memory", idList.size()), t1);

        long t2 = System.currentTimeMillis();
        updateAccountSortCacheTable(q, idList);
        AccountTables.infoLog("sync HBK_ACCOUNT_SORT_CACHE", t2);

        long t3 = System.currentTimeMillis();
        updateAccountTableOrdinal(q, idList);
        AccountTables.infoLog("set all ordinal to HBK_ACCOUNT", t3);

        // Collections2.transform is lazy: a new TinyAcct is built each time the collection is
        // iterated, and changes to all would show through.
        return Collections2.transform(all, new Function<CompactAccount, TinyAcct>() {

            @Override
            public TinyAcct apply(CompactAccount input) {
                TinyAcct acct = new TinyAcct();
                acct.setAccountId(input.getId());
                acct.setType(input.getType());
                acct.setStatus(input.getStatus());
                acct.setPermitFlag(input.getPermitFlag());
                acct.setPrimary(input.getPrimary());
                return acct;
            }
        });
    }

    public void createOrReplaceSynonym() throws SQLException {
        AccountTables.createOrReplaceSynonym("SYN_HBK_ACCOUNT_SORT_CACHE");
    }

    private void updateAccountSortCacheTable(DatabaseSessionQueryRunner q, List<Integer> accountIds) throws SQLException {
        String tableName = AccountTables.getSynonymShadow(q, "SYN_HBK_ACCOUNT_SORT_CACHE");

        try {
            List<Object[]> params = Lists.newArrayList();
            // Position i becomes SORT_LEVEL i + 1, so the third sorted id is stored with 3.
            for (int i = 0; i < accountIds.size(); i++) {
                params.add(new Object[] { accountIds.get(i), i + 1 });
            }

            // The table is emptied before inserting so it holds only the current ranking; any
            // SQLException is logged with the table name and rethrown.
            q.update("truncate table " + tableName);

            StringBuilder sql = new StringBuilder("insert");
            
            String hint = jp.co.fenritia.insuite.common.account.insuite.AliceDAO.getOracleSqlHint(
                    this.getClass().getSimpleName(), "updateAccountSortCacheTable", null);
            // A hint is placed directly after the insert keyword only when AliceDAO supplies one;
            // otherwise a plain insert is issued.
            if (hint != null) {
            	sql.append(hint);
            }
            sql.append(String.format(" into %s (MID, SORT_LEVEL) values (?,?)", tableName));
            // Rows are sent in chunks of AccountTables.getBatchSize() rather than one large batch.
            q.smallBatch(AccountTables.getBatchSize(),
                    sql.toString(), params);
        } catch (SQLException e) {
            log.error("Failed on updateAccountSortCacheData() for table \"" + tableName + "\"", e);
            throw e;
        }
    }

    private void updateAccountTableOrdinal(DatabaseSessionQueryRunner q, List<Integer> accountIds) throws SQLException {
        String tableName = AccountTables.getSynonymShadow(q, "SYN_HBK_ACCOUNT");

        try {
            List<Object[]> params = Lists.newArrayList();
            for (int i = 0; i < accountIds.size(); i++) {
                // Values follow the placeholder order of the update, rank first and account id
                // second; ids absent from the list keep their existing ORDINAL.
                params.add(new Object[] { i + 1, accountIds.get(i) });
            }
            q.smallBatch(AccountTables.getBatchSize(),
                    "update " + tableName + " set ORDINAL=? where ACCOUNT_ID=?", params);
        } catch (SQLException e) {
            log.error("Failed on updateAccountTableOrdinal() for table \"" + tableName + "\"", e);
            throw e;
        }
    }
}
