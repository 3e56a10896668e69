/*
 * Runs the 3.2.1 upgrade steps of the command-line tool, each in a read-only check form and an
 * exec form. c-table rebuilds each cabinet's input-layout choice table. data-index rebuilds the
 * primary keys and indices of a cabinet's data and record tables. process-data moves legacy
 * document-to-process links into a link table, rebuilds the process role table and deletes the
 * process index directory. check and exec parse the subcommand arguments and call per-binder or
 * all-binder variants, which count the binders that needed or got a change. The parent Upgrade
 * supplies binder lookup, cabinet resolution, the db-id map and usage output.
 */
package jp.co.fenritia.hibiki.smartdb.tool.upgrade;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.workflow.InitDatabase;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.impl.BinderFinderCriteriaImpl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.binder.impl.dao.InputLayoutDAO;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanListHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableDefinition.IndexDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Upgrade Class for 3.2.1.
 *
 */
public class Upgrade321 implements UpgradeManager {

    /**
     * Shared helper that resolves binder keys, lists binders, maps a binder to its SmartCabinet
     * (null when it is not a SmartDB binder) and prints usage; every dispatch path goes through
     * it.
     */
    private final Upgrade parent;

    public Upgrade321(Upgrade parent) {
        this.parent = parent;
    }

    @Override
    public List<String> getCandidateList() {
        // Full command strings offered as candidates; they name the same six commands that
        // isMyCommand matches against.
        List<String> candidates = ImmutableList.of("upgrade check c-table",
                "upgrade check process-data", "upgrade check data-index",
                "upgrade exec c-table",
                "upgrade exec process-data", "upgrade exec data-index");
        return candidates;
    }

    /**
     * isMyCommand matches against this list by rebuilding "upgrade <verb> <subcommand>" from the
     * first two arguments.
     */
    private List<String> getCommandList() {
        return ImmutableList.of(
                "upgrade check c-table", "upgrade check process-data", "upgrade check data-index",
                "upgrade exec c-table", "upgrade exec process-data", "upgrade exec data-index"
                );
    }

    /**
     * Value object for one binder/record/process link, used for rows from both the legacy relation
     * table and TBL_WF_SMARTDB_TO_IPRC so the two sets can be compared.
     */
    public static class DocumentProcessLink
            implements Comparable<DocumentProcessLink> {
        private long binderId;
        private long recordId;
        private long iprcId;

        public long getBinderId() {
            return binderId;
        }
        public void setBinderId(long binderId) {
            this.binderId = binderId;
        }
        public long getRecordId() {
            return recordId;
        }
        public void setRecordId(long recordId) {
            this.recordId = recordId;
        }
        public long getIprcId() {
            return iprcId;
        }
        public void setIprcId(long iprcId) {
            this.iprcId = iprcId;
        }

        /**
         * Orders by binderId, then recordId, then iprcId; equals is defined through this so that
         * List.removeAll treats links with the same three ids as the same link.
         */
        @Override
        public int compareTo(DocumentProcessLink o) {
            return ComparisonChain.start()
                    .compare(binderId, o.binderId)
                    .compare(recordId, o.recordId)
                    .compare(iprcId, o.iprcId)
                    .result();
        }

        @Override
        public int hashCode() {
            // The reflection hash covers the three id fields that compareTo compares, so links
            // that are equal also hash alike.
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        public boolean equals(Object obj) {
            // Links are equal only when all three ids match; an object of any other type, or null,
            // is never equal.
            return obj instanceof DocumentProcessLink && compareTo((DocumentProcessLink) obj) == 0;
        }

    }

    @Override
    public List<String> getCheckUsages() throws Exception {
        MessageTool m = new MessageTool();
        // Usage lines pair a fixed-width command column with a localized description from the
        // BRD_Tool message bundle.
        return ImmutableList.of(
                "check c-table [binderId]      " + m.get("upgrade.message.check.ctable", "BRD_Tool"),
                "check process-data            " + m.get("upgrade.message.check.procdata", "BRD_Tool"),
                "check data-index [binderId]   " + m.get("upgrade.message.check.reindex", "BRD_Tool"));
    }

    @Override
    public List<String> getExecUsages() throws Exception {
        MessageTool m = new MessageTool();
        return ImmutableList.of(
                "exec c-table [binderId]       " + m.get("upgrade.message.exec.ctable", "BRD_Tool"),
                "exec process-data             " + m.get("upgrade.message.exec.procdata", "BRD_Tool"),
                "exec data-index [[force] binderId]   " + m.get("upgrade.message.exec.reindex", "BRD_Tool"));
    }

    @Override
    public void check(Console console, String[] args) {
        // Rejects more than two arguments; otherwise args[0] picks the subcommand, and an optional
        // args[1] narrows the check to one binder. An unknown subcommand prints nothing.
        if (args.length > 2) {
            parent.usage(console);

        } else if (args[0].equals("c-table")) {
            if (args.length == 2) {
                checkChoiceTable(console, args[1]);
            } else {
                checkChoiceTables(console);
            }

        } else if (args[0].equals("data-index")) {
            if (args.length == 2) {
                checkDataIndex(console, args[1]);
            } else {
                checkDataIndices(console);
            }

        } else if (args[0].equals("process-data")) {
            // process-data has no per-binder form, so any second argument is ignored here, whereas
            // exec rejects it.
            checkProcessData(console);
        }
    }

    @Override
    public void exec(Console console, String[] args) {
        // Each subcommand checks its own argument count; data-index also accepts "force
        // <binderId>". For example ["data-index","force","12"] rebuilds binder 12 even when its
        // indices already match, while ["data-index","x","12"] prints usage.
        if (args[0].equals("c-table")) {
            if (args.length > 2) {
                parent.usage(console);
            } else if (args.length == 2) {
                execChoiceTable(console, args[1]);
            } else {
                execChoiceTables(console);
            }
        } else if (args[0].equals("data-index")) {
            if (args.length > 3) {
                parent.usage(console);
            } else if (args.length == 3) {
                if (!args[1].equals("force")) {
                    parent.usage(console);
                } else {
                    execDataIndex(console, args[2], true);
                }
            } else if (args.length == 2) {
                execDataIndex(console, args[1], false);
            } else {
                execDataIndices(console);
            }

        } else if (args[0].equals("process-data")) {
            if (args.length != 1) {
                parent.usage(console);
            } else {
                execProcessData(console);
            }
        }
    }

    @Override
    public void checkAll(Console console) {
        // Runs all three checks in a fixed order: choice tables, process data, data indices.
        checkChoiceTables(console);
        checkProcessData(console);
        checkDataIndices(console);
    }

    @Override
    public void execAll(Console console) {
        // Applies all three upgrades in the same order as checkAll.
        execChoiceTables(console);
        execProcessData(console);
        execDataIndices(console);
    }

    private void execProcessData(Console console) {
        // Three independent steps; each handles its own errors, so a failure in one does not stop
        // the later ones.
        execProcessLegacyLinks(console);
        execProcessRoleTableSchema(console);
        execProcessLuceneIndex(console);
    }

    /**
     * Execute business for sub-command "upgrade exec process-data".
     */
    private void execProcessLegacyLinks(Console console) {

        try {

            // Without the legacy relation table there is nothing to migrate, and the link table is
            // left untouched.
            if (!TableUtils.tableExists("TBL_HBK_ENTITY_REL")) {
                console.println("TBL_HBK_ENTITY_REL not exists, nothing to do.");
                return;
            }

            List<DocumentProcessLink> oldLinks = getLegacyDocumentLinks(console);
            if (oldLinks.isEmpty()) {
                console.println("There are no legacy Document-Process links, exec finished.");
                return;
            }

            console.formatln("Total %d records read from TBL_HBK_ENTITY_REL", oldLinks.size());

            // If the new link table does not exist yet, every legacy link is copied. Otherwise
            // only the links missing from it are copied, so running this again does not insert the
            // same rows twice.
            if (!TableUtils.tableExists("TBL_WF_SMARTDB_TO_IPRC")) {
                copyLegacyDocumentLinks(console, oldLinks);
            } else {
                List<DocumentProcessLink> newLinks = getNewDocumentLinks(console);
                if (newLinks.size() > 0) {
                    console.formatln("Total %d records read from TBL_WF_SMARTDB_TO_IPRC", newLinks.size());
                } else {
                    console.println("No records read from TBL_WF_SMARTDB_TO_IPRC");
                }
                // Removes every legacy link with the same three ids as an existing new link.
                // Example: legacy (1,10,100),(1,11,101) and new (1,10,100) leave only (1,11,101)
                // to copy.
                oldLinks.removeAll(newLinks);
                if (oldLinks.isEmpty()) {
                    console.println("======== All doc-proc-links are up-to-date. ========");
                } else {
                    copyLegacyDocumentLinks(console, oldLinks);
                }
            }
        } catch (SQLException e) {
            console.error(e, "tool.error.command.dberror", "upgrade exec process-data");
        }
    }

    /**
     * Ensures the target table exists, then inserts all links in one transaction and prints the
     * manual cleanup SQL for the legacy rows, which this code never deletes.
     */
    private void copyLegacyDocumentLinks(Console console, List<DocumentProcessLink> links) throws SQLException {

        try {
            // A database error while creating the table is logged and rethrown to the caller. An
            // interruption is logged and ends the copy without inserting anything.
            TableUtils.requireTable(LinkTables.getTableDefinition_Processes());
        } catch (SQLException e) {
            console.error(e, "tool.error.command.dberror", "on requiring table TBL_WF_SMARTDB_TO_IPRC");
            throw e;
        } catch (InterruptedException e) {
            console.error(e, "tool.error.command.error", "on requiring table TBL_WF_SMARTDB_TO_IPRC");
            return;
        }

        // Passed to smallBatches along with the insert statement.
        int batchSize = 200;
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            db.beginTransaction();
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            List<Long> binderIdList = Lists.newArrayList();
            List<Long> recordIdList = Lists.newArrayList();
            List<Long> iprcIdList = Lists.newArrayList();
            // Splits the links into three parallel column lists; position i in each list gives the
            // binder, record and process ids of the i-th row.
            for (DocumentProcessLink link : links) {
                binderIdList.add(link.getBinderId());
                recordIdList.add(link.getRecordId());
                iprcIdList.add(link.getIprcId());
            }
            // The per-row values are passed as these three lists, while the fixed-parameter
            // argument of smallBatches is null.
            Object[] variableParams = new Object[] {binderIdList, recordIdList, iprcIdList};
            String sql = "insert into TBL_WF_SMARTDB_TO_IPRC "
                    + "(binder_id, record_id, iprc_id) values (?,?,?)";
            console.formatln("Begin insert %d records to TBL_WF_SMARTDB_TO_IPRC...", links.size());
            q.smallBatches(batchSize, sql, null, variableParams);
            console.formatln("Commit insert %d records to TBL_WF_SMARTDB_TO_IPRC...", links.size());
            db.commit();
            console.formatln("Finished insert %d records to TBL_WF_SMARTDB_TO_IPRC...", links.size());
        } catch (SQLException e) {
            // Any SQL failure during insert or commit rolls back the whole transaction, so the
            // link table gets either all of the rows or none; the session is closed in every case.
            db.rollback();
            throw e;
        } finally {
            db.close();
        }

        // Reached only after a successful commit, because a rethrown exception skips these
        // messages.
        console.formatln("======== %d doc-proc-link(s) updated. ========", links.size());
        console.formatln("Execute following SQL manually after you confirmed upgrade was successful:");
        console.formatln("    delete tbl_hbk_entity_rel where " +
                "rel='jp.co.fenritia.hibiki.smartdb.struts.DispatchingDocumentAction'");
    }

    /**
     * Resolves a binder key through the parent; an unknown key reports an error and changes
     * nothing.
     */
    private void execDataIndex(Console console, String binderKey, boolean force) {
        Binder binder = parent.getBinder(console, binderKey);
        if (binder == null) {
            console.error("tool.error.noSuchBinder", binderKey);
        } else {
            execDataIndex(console, binder, force);
        }
    }

    /**
     * Rebuilds indices for every binder without force. A null binder list ends the method
     * silently, while the check variant prints tool.message.noBinder.
     */
    private void execDataIndices(Console console) {
        List<Binder> binders = parent.getBinderList(console);
        if (binders == null) {
            return;
        }
        int total = 0;
        for (Binder binder : binders) {
            if (execDataIndex(console, binder, false)) {
                total++;
            }
        }
        if (total == 0) {
            console.println("======== No index has been altered. ========");
        } else {
            console.formatln("======== %d indices have been altered. ========", total);
        }
    }

    /**
     * Returns true only when the indices were rebuilt. A binder without a cabinet, an up-to-date
     * table or any exception gives false; exceptions are logged with the binder's id and name.
     */
    private boolean execDataIndex(Console console, Binder binder, boolean force) {
        try {
            SmartCabinet cabinet = parent.getCabinet(console, binder);
            if (cabinet == null) {
                return false; // not smartdb.
            }
            String tableName = cabinet.getDatabase().getTableName();
            // Expected indices come from the DAO definition for this data table; the rebuild
            // starts when at least one of them is missing from the actual indices, or when force
            // is set.
            IndexDefinition[] expectedIndices = AbstractFormItemDataDAO.getDataTableIndices(tableName, 0);
            List<IndexDefinition> actualIndices = TableUtils.getActualIndices(tableName);
            if (Iterables.any(Arrays.asList(expectedIndices), Predicates.not(Predicates.in(actualIndices))) || force) {
                // Re-create record table index.
                String recordTableName = AbstractFormItemData.getRecordTableName(tableName);
                List<IndexDefinition> recordActualIndices = TableUtils.getActualIndices(recordTableName);
                TableUtils.dropIndex(recordTableName, recordActualIndices);
                addPrimaryKey(recordTableName, "RECORD_ID");
                IndexDefinition[] expectedRecordIndices = AbstractFormItemDataDAO.getRecordTableIndices(recordTableName, 0);
                TableDefinition recordTable = AbstractFormItemDataDAO.getDataTableDefinition(recordTableName);
                TableUtils.requireIndices(recordTable, expectedRecordIndices);

                // The data table then gets the same treatment, with a composite primary key over
                // RECORD_ID, ITEM_ID, VER and INDX before the expected indices are required.
                TableUtils.dropIndex(tableName, actualIndices);
                addPrimaryKey(tableName, "RECORD_ID", "ITEM_ID", "VER", "INDX");
                TableDefinition dataTable = AbstractFormItemDataDAO.getDataTableDefinition(tableName);
                TableUtils.requireIndices(dataTable, expectedIndices);
                console.formatln("UPDATED: %s", binder);
                return true;
            } else {
                console.formatln("NOTHING: %s", binder);
            }
        } catch (Exception e) {
            console.error(e, "upgrade.error.reindex", String.valueOf(binder.getId()), binder.getName());
        }
        return false;
    }

    /**
     * List form of the expected data-table indices, used by the check path for the missing-index
     * test.
     */
    private List<IndexDefinition> getDataTableIndexList(String tableName) {
        IndexDefinition[] indices = AbstractFormItemDataDAO.getDataTableIndices(tableName, 0);
        return Arrays.asList(indices);
    }

    /**
     * Builds the constraint name by replacing the first "TBL_" in the table name with "PK_".
     * Example: ("TBL_X", "RECORD_ID", "ITEM_ID") runs "alter table TBL_X add constraint PK_X
     * primary key(RECORD_ID,ITEM_ID)". A name without "TBL_" is used unchanged as the constraint
     * name.
     */
    private void addPrimaryKey(String tableName, String... columnNames) throws SQLException {
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            q.update(String.format("alter table %s add constraint %s primary key(%s)",
                    tableName,
                    tableName.replaceFirst("TBL_", "PK_"),
                    Joiner.on(',').join(columnNames)
            ));
        } finally {
            // Closes the session even when the ALTER fails; the SQLException still reaches the
            // caller.
            db.close();
        }
    }

    /**
     * Business for sub-command "upgrade check process-data".
     */
    private void checkProcessData(Console console) {
        // Read-only counterpart of execProcessData, covering the same three parts in the same
        // order.
        checkProcessLegacyLinks(console);
        checkProcessRoleTableSchema(console);
        checkProcessLuceneIndex(console);
    }

    private void checkProcessLegacyLinks(Console console) {
        try {

            if (!TableUtils.tableExists("TBL_HBK_ENTITY_REL")) {
                console.println("TBL_HBK_ENTITY_REL not exists, nothing to do.");
                return;
            }

            // Counts legacy rows whose target is exactly the bare document URL, with no processId.
            // These rows cannot become links, but they are reported as rows to clean.
            String legacyDispatchCountSql = "select count(*) from TBL_HBK_ENTITY_REL where a like ? and rel=? and b=?";
            Integer legacyDispatchCount = new DatabaseSessionQueryRunner().query(
                    legacyDispatchCountSql,
                    ImprovedScalarHandler.integerHandler,
                    new Object[] {"jp.co.fenritia.insuite.smartcab.DataRecord %",
                            "jp.co.fenritia.hibiki.smartdb.struts.DispatchingDocumentAction",
                            "java.lang.String /WfDocument.do"}
                    );

            // These are the rows whose target carries a processId and whose db id maps to a live
            // binder; rows that fail to parse or map are logged and left out of this count.
            List<DocumentProcessLink> oldLinks = getLegacyDocumentLinks(console);
            int legacyLinkCount = oldLinks.size();
            if (legacyLinkCount == 0) {
                // When no convertible links exist, the only remaining work is cleaning the
                // bare-URL rows counted above.
                if (legacyDispatchCount == 0) {
                    console.println("There are no legacy Document-Process links, nothing to do.");
                } else {
                    console.formatln("There are %d legacy Document-Process links need to be cleaned.",
                            legacyDispatchCount);
                }
                return;
            }

            console.formatln("Total %d records read from TBL_HBK_ENTITY_REL", legacyLinkCount);

            if (!TableUtils.tableExists("TBL_WF_SMARTDB_TO_IPRC")) {
                console.formatln("There are %d legacy Document-Process links need to be upgraded.",
                        legacyLinkCount);
                return;
            }

            List<DocumentProcessLink> newLinks = getNewDocumentLinks(console);
            if (newLinks.size() > 0) {
                console.formatln("Total %d records read from TBL_WF_SMARTDB_TO_IPRC", newLinks.size());
            } else {
                console.println("No records read from TBL_WF_SMARTDB_TO_IPRC");
            }
            // If every legacy link is already in the new table, all legacy rows, convertible and
            // bare-URL alike, only need cleaning. Example: 5 migrated links plus 2 bare rows
            // reports 7 to be cleaned.
            oldLinks.removeAll(newLinks);
            if (oldLinks.isEmpty()) {
                console.formatln("There are %d legacy Document-Process links need to be cleaned.",
                        legacyLinkCount + legacyDispatchCount);
            } else {
                console.formatln("======== %d doc-proc legacy link(s) should be upgraded. ========",
                        oldLinks.size());
            }
        } catch (SQLException e) {
            console.error(e, "tool.error.command.dberror", "upgrade check process-data");
        }
    }

    private void checkProcessRoleTableSchema(Console console) {
        try {
            if (!TableUtils.tableExists("TBL_WF_PRC_NO_TO_ACCOUNTS")) {
                console.println("TBL_WF_PRC_NO_TO_ACCOUNTS not exists, nothing to do.");
                return;
            }

            // checkTableSchemaWithoutLog signals a schema mismatch by throwing
            // IllegalStateException, which is treated here as "needs upgrade" and never as an
            // error.
            TableDefinition tabDef = InitDatabase.getProcNoAccountsTable();
            try {
                TableUtils.checkTableSchemaWithoutLog(tabDef);
            } catch (IllegalStateException ex) {
                console.formatln(
                        "Table %s does not create as Organized Index table, need to be upgraded.",
                        "TBL_WF_PRC_NO_TO_ACCOUNTS");
                return;
            }

            console.println(String.format("Table %s is already up-to-date, nothing to do.",
                    "TBL_WF_PRC_NO_TO_ACCOUNTS"));

        } catch (SQLException e) {
            console.error(e, "tool.error.command.dberror", "upgrade check process-data");
        }
    }

    /**
     * Execute business for sub-command "upgrade exec process-data".
     */
    private void execProcessRoleTableSchema(Console console) {
        // Rebuilds the table when its schema does not match the definition: create a copy under a
        // random name, fill it, swap the names and drop the old table.
        final String tableName = "TBL_WF_PRC_NO_TO_ACCOUNTS";
        try {
            if (!TableUtils.tableExists(tableName)) {
                console.println(String.format("%s not exists, nothing to do.", tableName));
                return;
            }

            TableDefinition tabDef = InitDatabase.getProcNoAccountsTable();
            boolean needUpgrade = false;
            try {
                TableUtils.checkTableSchemaWithoutLog(tabDef);
            } catch (IllegalStateException ex) {
                needUpgrade = true;
            }

            if (needUpgrade) {
                // A random suffix gives the new table a name that does not clash with an existing
                // one; setName changes the definition object just fetched, so the table is created
                // under that temporary name.
                String newTableName = "tbl_wf_pnta_" + StringUtil.getRandomString(18);
                tabDef.setName(newTableName);
                TableUtils.createTable(tabDef);

                DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
                try {
                    DatabaseSessionQueryRunner qr = new DatabaseSessionQueryRunner(db);
                    // Copies the rows in prc_no, role_type, mid order. This relies on the old and
                    // new tables having the same column order, because the statement uses select
                    // *.
                    String sql = String.format("insert into %s select * from %s order by prc_no, role_type, mid", newTableName, tableName);
                    qr.update(sql);
                    // The old table is first renamed aside, so the original name is free for the
                    // new table before anything is dropped.
                    String renamedTableName = "tbl_wf_to_accounts_" + StringUtil.getRandomString(10);
                    // Oracle renames with ALTER TABLE ... RENAME TO, while other databases use
                    // RENAME TABLE. A SQLException inside isOracle reaches this method wrapped in
                    // a RuntimeException, so the catch blocks below do not handle it.
                    if (isOracle()) {
                        sql = String.format("alter table %s rename to %s", tableName, renamedTableName);
                        qr.update(sql);
                        sql = String.format("alter table %s rename to %s", newTableName, tableName);
                        qr.update(sql);
                    } else {
                        sql = String.format("rename table %s to %s", tableName, renamedTableName);
                        qr.update(sql);
                        sql = String.format("rename table %s to %s", newTableName, tableName);
                        qr.update(sql);
                    }
                    // The old table is dropped only after both renames have succeeded, so its data
                    // remains if a rename fails.
                    sql = String.format("drop table %s", renamedTableName);
                    qr.update(sql);
                } finally {
                    db.close();
                }

                console.println(String.format("======== Table %s is up-to-date. ========", tableName));
            } else {
                console.println(String.format("Table %s is already up-to-date, exec finished.", tableName));
            }

        } catch (InterruptedException ex) {
            console.error(ex, "tool.error.command.dberror", "upgrade exec process-data");
        } catch (SQLException e) {
            console.error(e, "tool.error.command.dberror", "upgrade exec process-data");
        }
    }

    private void checkProcessLuceneIndex(Console console) {
        // The mere existence of the directory counts as needing cleanup; its contents are not
        // inspected.
        File indexDir = getProcessIndexDirectory();
        if (indexDir.exists()) {
            console.formatln("Unused Process Lucene Indices need to be cleaned.");
        } else {
            console.formatln("Process Lucene Indices is clean, nothing to do.");
        }
    }

    /**
     * Execute business for sub-command "upgrade exec process-data".
     */
    private void execProcessLuceneIndex(Console console) {
        File indexDir = getProcessIndexDirectory();
        if (indexDir.exists()) {
            try {
                // Deletes the directory and everything under it. A failure is logged and the
                // directory may be left partly deleted.
                FileUtils.deleteDirectory(indexDir);
                console.formatln("======== Delete unused Process Lucene Indices successfully. ========");
            } catch (IOException e) {
                console.error(e, "tool.error.command.dberror", "upgrade exec process-data delete lucene index");
            }
        } else {
            console.formatln("Process Lucene Indices is already clean, exec finished.");
        }
    }

    private File getProcessIndexDirectory() {
        // Path is the application data directory followed by "/process/index/".
        return new File(Application.getHibikiApplication().getDataDirectory() + "/process/index/");
    }

    private List<DocumentProcessLink> getLegacyDocumentLinks(final Console console) throws SQLException {
        // Maps the db id found in the legacy relation string to a binder id; db ids with no entry
        // belong to binders that no longer exist.
        final Map<Long, Long> idMap = parent.getDbId2BinderIdMap();
        // substr(a,45) skips the 44-character prefix "jp.co.fenritia.insuite.smartcab.DataRecord
        // " and substr(b,43) skips the 42-character "java.lang.String /WfDocument.do?processId=",
        // leaving "dbId recordId" in doc and the process id in iprc.
        String sql = "select substr(a,45) doc, substr(b,43) iprc from TBL_HBK_ENTITY_REL where a like ? and rel=? and b like ?";
        List<DocumentProcessLink> links = new DatabaseSessionQueryRunner().query(
                sql,
                new ResultSetHandler<List<DocumentProcessLink>>() {
                    @Override
                    public List<DocumentProcessLink> handle(ResultSet rs) throws SQLException {
                        // count includes every row read, including rows skipped as invalid, so the
                        // every-1000 progress line tracks rows read, not links kept.
                        int count = 0;
                        List<DocumentProcessLink> result = Lists.newArrayList();
                        while (rs.next()) {
                            ++count;
                            DocumentProcessLink link = new DocumentProcessLink();
                            String doc = rs.getString("doc");
                            // The remaining text is expected to be "dbId recordId", split on
                            // whitespace. Example: "7 1234" with iprc "56" and idMap 7→3 gives
                            // link (3,1234,56). "7" alone or "7 x" is logged as invalid.
                            String[] arr = StringUtils.split(doc);
                            if (arr.length == 2 && StringUtils.isNumeric(arr[0]) && StringUtils.isNumeric(arr[1])) {
                                Long dbId = Long.valueOf(arr[0]);
                                Long binderId = idMap.get(dbId);
                                // An unmapped db id skips the row with continue, so the progress
                                // check below is also skipped for that row.
                                if (binderId == null) {
                                    console.formatln("Invalid db_id=%d found (deleted?),  ignore.", dbId);
                                    continue;
                                } else {
                                    link.setBinderId(binderId);
                                }
                                link.setRecordId(Long.valueOf(arr[1]));
                                // Assumes the text after processId= is a plain number; otherwise
                                // Long.valueOf throws NumberFormatException from inside the
                                // handler.
                                link.setIprcId(Long.valueOf(rs.getString("iprc")));
                                result.add(link);

                                if (count % 1000 == 0) {
                                    console.formatln("Read %d records from TBL_HBK_ENTITY_REL", count);
                                }
                            } else {
                                console.formatln("Invalid document id format found in TBL_HBK_ENTITY_REL: %s",
                                        doc);
                            }
                        }

                        return result;
                    }
                },
                new Object[]{
                             "jp.co.fenritia.insuite.smartcab.DataRecord %",
                             "jp.co.fenritia.hibiki.smartdb.struts.DispatchingDocumentAction",
                             "java.lang.String /WfDocument.do?processId=%"
                });
        return links;
    }

    private List<DocumentProcessLink> getNewDocumentLinks(Console console) throws SQLException {
        // Reads every existing link; the bean handler is given DocumentProcessLink, so each row
        // becomes an instance built from binder_id, record_id and iprc_id.
        return new DatabaseSessionQueryRunner().query(
                "select binder_id, record_id, iprc_id from TBL_WF_SMARTDB_TO_IPRC",
                new ImprovedBeanListHandler<>(DocumentProcessLink.class));
    }

    private void checkDataIndices(Console console) {
        List<Binder> binders = parent.getBinderList(console);
        // Unlike execDataIndices, a null binder list here prints the no-binder message.
        if (binders == null) {
            console.message("tool.message.noBinder");
        } else {
            int total = 0;
            for (Binder binder : binders) {
                boolean res = checkDataIndex(console, binder);
                if (res) {
                    ++total;
                }
            }
            if (total == 0) {
                console.println("======== All indices are up-to-date. ========");
            } else {
                console.formatln("======== %d indices can be altered. ========", total);
            }
        }
    }

    private void checkDataIndex(Console console, String binderKey) {
        Binder binder = parent.getBinder(console, binderKey);
        if (binder == null) {
            console.error("tool.error.noSuchBinder", binderKey);
        } else {
            checkDataIndex(console, binder);
        }
    }

    /**
     * Returns true when the binder's data table lacks an expected index. Exceptions are logged and
     * count as "no reindex", so a failing binder never adds to the total.
     */
    private boolean checkDataIndex(Console console, Binder binder) {
        SmartCabinet cabinet = parent.getCabinet(console, binder);
        if (cabinet == null) {
            return false; // not smartdb.
        }
        boolean result;
        try {
            result = checkDataIndex(cabinet);
            if (result) {
                console.formatln("NEED_REINDEX: %s", binder);
            } else {
                console.formatln("INDEX_OK: %s", binder);
            }
        } catch (Exception e) {
            result = false;
            console.error(e, "upgrade.error.reindex", String.valueOf(binder.getId()), binder.getName());
        }
        return result;
    }

    /**
     * A null cabinet counts as up to date; isUpToDate depends on this when no binder with an
     * existing data table is found.
     */
    private boolean checkDataIndex(SmartCabinet cabinet) throws SQLException {

        if (cabinet == null) {
            return false;
        }

        String tableName = cabinet.getDatabase().getTableName();
        List<IndexDefinition> expectedIndices = getDataTableIndexList(tableName);
        List<IndexDefinition> actualIndices = TableUtils.getActualIndices(tableName);
        // True if at least one expected index is absent from the actual list. Extra indices that
        // exist but are not expected do not count.
        return Iterables.any(expectedIndices, Predicates.not(Predicates.in(actualIndices)));
    }

    private void execChoiceTables(Console console) {
        List<Binder> binders = parent.getBinderList(console);
        if (binders == null) {
            console.message("tool.message.noBinder");
        } else {
            int total = 0;
            for (Binder binder : binders) {
                // Null entries in the binder list are skipped.
                if (binder == null) {
                    continue;
                }
                boolean res = execChoiceTable(console, binder);
                if (res) {
                    ++total;
                }
            }
            if (total == 0) {
                console.println("======== No C-Table altered. ========");
            } else {
                console.formatln("======== %d C-Table(s) altered. ========", total);
            }
        }
    }

    private void execChoiceTable(Console console, String binderKey) {
        Binder binder = parent.getBinder(console, binderKey);
        if (binder == null) {
            console.error("tool.error.noSuchBinder", binderKey);
        } else {
            execChoiceTable(console, binder);
        }
    }

    /**
     * Returns true when the DAO reports any outcome other than NOTHING, meaning the choice table
     * was created or changed; exceptions are logged and count as false.
     */
    private boolean execChoiceTable(Console console, Binder binder) {
        SmartCabinet cabinet = parent.getCabinet(console, binder);
        if (cabinet == null) {
            return false; // not smartdb.
        }
        boolean result;
        try {
            SmartForm form = cabinet.getForm();
            String tableName = cabinet.getDatabase().getTableName();
            InputLayoutDAO layout = new InputLayoutDAO(form, tableName);
            // Applies the layout changes and prints the outcome name next to the binder.
            InputLayoutDAO.Execution resultX = layout.execInputLayoutTable();
            console.formatln("%s: %s", resultX, binder);
            if (resultX == InputLayoutDAO.Execution.NOTHING) {
                result = false;
            } else {
                result = true;
            }
        } catch (Exception e) {
            result = false;
            console.error(e, "upgrade.error.ctable", String.valueOf(binder.getId()), binder.getName());
        }
        return result;
    }

    private void checkChoiceTables(Console console) {
        List<Binder> binders = parent.getBinderList(console);
        if (binders == null) {
            console.message("tool.message.noBinder");
        } else {
            int total = 0;
            for (Binder binder : binders) {
                boolean res = checkChoiceTable(console, binder);
                if (res) {
                    ++total;
                }
            }
            if (total == 0) {
                console.println("======== All C-Tables are up-to-date. ========");
            } else {
                console.formatln("======== %d C-Table(s) should be altered. ========", total);
            }
        }
    }

    private void checkChoiceTable(Console console, String binderKey) {
        Binder binder = parent.getBinder(console, binderKey);
        if (binder == null) {
            console.error("tool.error.noSuchBinder", binderKey);
        } else {
            checkChoiceTable(console, binder);
        }
    }

    /**
     * 個々のチェック処理.
     * @param console コンソール
     * @param binder バインダー
     * @return チェック結果　true:要修正 false:修正不要
     */
    private boolean checkChoiceTable(Console console, Binder binder) {
        boolean result;
        try {
            SmartCabinet cabinet;
            // A null console runs a silent check: the cabinet is taken straight from the binder
            // and nothing is printed. isUpToDate uses this form.
            if (console != null) {
                cabinet = parent.getCabinet(console, binder);
            } else {
                cabinet = binder.getSmartCabinet();
            }
            if (cabinet == null) {
                return false; // not smartdb.
            }
            SmartForm form = cabinet.getForm();
            String tableName = cabinet.getDatabase().getTableName();
            InputLayoutDAO layout = new InputLayoutDAO(form, tableName);
            InputLayoutDAO.Comparison resultX = layout.checkInputLayoutTable();
            if (console != null) {
                console.formatln("%s: %s", resultX, binder);
            }
            // Only DIFFER and IN_LACK_OF mean the table must be altered; every other comparison
            // result counts as up to date.
            result = (resultX == InputLayoutDAO.Comparison.DIFFER || resultX == InputLayoutDAO.Comparison.IN_LACK_OF);
        } catch (Exception e) {
            result = false;
            if (console != null) {
                console.error(e, "upgrade.error.ctable", String.valueOf(binder.getId()), binder.getName());
            }
        }
        return result;
    }

    /**
     * コマンドリストに含まれているかチェック.
     * @param args チェック対象
     * @return true:含まれる false:含まれない
     */
    @Override
    public boolean isMyCommand(String[] args) {
        boolean isMine;
        // A single "check" or "exec" is accepted, since it names every subcommand. With more
        // arguments only the first two are matched, so ["exec","data-index","force","12"] becomes
        // "upgrade exec data-index" and is accepted.
        if (args.length == 1) {
            isMine = "check".equals(args[0]) || "exec".equals(args[0]);
        } else {
            String command = String.format("upgrade %s %s",  args[0], args[1]);
            isMine = getCommandList().contains(command);
        }
        return isMine;
    }


    @Override
    public boolean isUpToDate() throws Exception {
        boolean needUpgrade = false;
        // Only binders with delFlag 0 are considered.
        BinderFinderCriteriaImpl criteria = new BinderFinderCriteriaImpl();
        criteria.setDelFlag(0);
        BinderList binders = BRD.getBinderDAO().find(criteria);

        if (!binders.isEmpty()) {

            // Checks the data-table indices only for the first and last binders whose data table
            // exists, as a sample rather than a scan of every binder. If no such binder exists,
            // both cabinets are null and this test is false.
            SmartCabinet cabinet1 = getFirstCabinetWithDataTable(binders);
            SmartCabinet cabinet2 = getLastCabinetWithDataTable(binders);
            needUpgrade = checkDataIndex(cabinet1) || checkDataIndex(cabinet2);

            // Checks each binder's choice table in turn and stops at the first one that needs
            // work.
            for (Binder binder : binders.getObjectList()) {
                if (!needUpgrade) {
                    needUpgrade = checkChoiceTable(null, binder);
                } else {
                    break;
                }
            }
        }

        if (!needUpgrade) {
            // An existing process index directory alone is enough to report that an upgrade is
            // needed.
            needUpgrade = getProcessIndexDirectory().exists();
        }

        return !needUpgrade;
    }

    private SmartCabinet getFirstCabinetWithDataTable(BinderList binders) throws BinderException, SQLException {
        // Get the first binder whose data table exists.
        for (int index = 0; index < binders.size(); ++index) {
            // The cast requires every element to be a BinderImpl, since getTableName comes from
            // that class. Binders without a cabinet, or whose table is missing, are passed over.
            BinderImpl binder = (BinderImpl) binders.get(index);
            SmartCabinet cabinet = binder.getSmartCabinet();
            if (cabinet != null && TableUtils.tableExists(binder.getTableName())) {
                return cabinet;
            }
        }
        return null;
    }

    private SmartCabinet getLastCabinetWithDataTable(BinderList binders) throws BinderException, SQLException {
        // Builds a list holding only the ids in reverse order and reuses the forward scan, so the
        // first match found is the last qualifying binder.
        BinderList binderList = new BinderList();
        binderList.getIdList().addAll(Lists.reverse(binders.getIdList()));
        return getFirstCabinetWithDataTable(binderList);
    }

    @Override
    public void printEverythingUpToDateMessage(Console console) {
        console.println("======== Already up-to-date for ver 3.2.1 ========");
    }

    private boolean isOracle() {
        try {
            // A SQLException from reading the product name is rethrown unchecked, so callers that
            // catch only SQLException do not handle it.
            return DatabaseSessionJDBC.isOracle(Application.getHibikiApplication().getDatabaseProductName());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
