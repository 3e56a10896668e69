/*
 * Checks and rebuilds the indices on each binder's document-read table (TBL_BRD_DATA_<id>_READ) as
 * an upgrade step behind the "upgrade check/exec doc-read-index" console commands. check and exec
 * take an optional binder key; without one they walk every binder returned by the parent Upgrade.
 * For each binder, the expected index definitions from DocumentReadDAO are compared with the
 * indices actually on the table. exec rebuilds a table when an index is missing: it drops the
 * primary key and indices, adds a primary key on ACCOUNT_ID and RECORD_ID, then recreates the
 * expected indices. isUpToDate samples only the first and last binders with delete flag 0 that
 * have a read table.
 */
package jp.co.fenritia.hibiki.smartdb.tool.upgrade;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.docread.DocumentReadDAO;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.impl.BinderFinderCriteriaImpl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * Upgrade345 :upgrade親コマンドConcreate実装クラス
 *　ドキュメント閲覧情報テーブルのインデックスを対象とする
 * 　処理とする。
 */
public class Upgrade345 implements UpgradeManager {

    /** upgrade コマンド入力候補(コンソールのtab補完用) */
    private static String[] candidateArray = { "upgrade check doc-read-index", "upgrade exec doc-read-index" };

    /** 親Upgradeクラスインスタンスのリファレンス */
    private final Upgrade parent;

    /**
     * Upgrade345のコンストラクタ
     * @param parent 親Upgradeクラスインスタンスのリファレンス
     */
    public Upgrade345(Upgrade parent) {
        // The parent supplies binder lookup, the binder list, cabinet lookup and usage printing to
        // every per-binder step.
        this.parent = parent;
    }

    /**
     * コマンドのエントリーライン入力時にコール入力候補一覧を返す
     */
    @Override
    public List<String> getCandidateList() {
        // The same static array is matched by isMyCommand, so a new candidate string is both
        // completed and recognised.
        return Arrays.asList(candidateArray);
    }

    /**
     * check時のコマンド実行方法を返す。
     * check操作は、システム上の全てのリポジトリもしくは、指定されたID
     * のリポジトリについて、ユーティリティの適用の必要性の有無を判断
     * する。
     */
    @Override
    public List<String> getCheckUsages() throws Exception {
        MessageTool m = new MessageTool();
        return ImmutableList.of("check doc-read-index [binderId]"
                + m.get("upgrade.message.check.docreadindex", "BRD_Tool"));
    }

    /**
     * exec時のコマンド実行方法を返す。
     * execの場合は、checkを行い、対応が必要なリポジトリが存在する場合
     * それらのリポジトリに対してのみユーティリティクラスの実処理を行う。
     */
    @Override
    public List<String> getExecUsages() throws Exception {
        MessageTool m = new MessageTool();
        return ImmutableList.of("exec doc-read-index [binderId]"
                + "       " + m.get("upgrade.message.exec.docreadindex", "BRD_Tool"));
    }

    /**
     * check処理
     * バインダーIDが指定された場合はそのリポジトリのみ、指定がなければ
     * 全てのリポジトリを対象とする。
     */
    @Override
    public void check(Console console, String[] args) {
        // args[1] is the binder key, so two elements select one binder and one element selects
        // all; anything longer prints usage and does nothing.
        if (args.length > 2) {
            parent.usage(console);
            return;
        } else if (args.length == 2) {
            // check doc-read-indexの次の要素が指定IDのcheckを行う。
            checkDocReadIndex(console, args[1]);
        } else {
            // 一括処理
            checkDocReadIndices(console);
        }
    }

    @Override
    public void exec(Console console, String[] args) {
        // Follows the same argument rules as check.
        if (args.length > 2) {
            parent.usage(console);
            return;
        } else if (args.length == 2) {
            // exec doc-read-indexの次の要素が指定IDのexecを行う。
            execDocReadIndex(console, args[1]);
        } else {
            // 一括処理
            execDocReadIndices(console);
        }
    }

    @Override
    public void checkAll(Console console) {
        checkDocReadIndices(console);
    }

    @Override
    public void execAll(Console console) {
        execDocReadIndices(console);
    }

    /**
     * The boolean result of the per-binder exec is discarded here; only the batch path counts it.
     */
    private void execDocReadIndex(Console console, String binderKey) {
        Binder binder = parent.getBinder(console, binderKey);
        if (binder == null) {
            console.error("tool.error.noSuchBinder", binderKey);
        } else {
            execDocReadIndex(console, binder);
        }
    }

    private void execDocReadIndices(Console console) {
        // A null list returns without output, whereas the check path prints a noBinder message.
        List<Binder> binders = parent.getBinderList(console);
        if (binders == null) {
            return;
        }
        // Counts only binders whose table was actually rebuilt, not those that were skipped or
        // failed.
        int total = 0;
        for (Binder binder : binders) {
            if (execDocReadIndex(console, binder)) {
                total++;
            }
        }
        if (total == 0) {
            console.println("======== " + "No document read index has been altered." + " ========");
        } else {
            console.formatln("======== %d %s ========", total,
                    "document read indices have been altered.");
        }
    }

    /**
     * Returns true only after a rebuild. A missing cabinet, a missing read table, nothing to
     * change, or any exception all yield false, so one bad binder does not stop the batch.
     */
    private boolean execDocReadIndex(Console console, Binder binder) {
        try {
            String dbProductName = Application.getHibikiApplication()
                    .getDatabaseProductName();
            SmartCabinet cabinet = parent.getCabinet(console, binder);
            if (cabinet == null) {
                return false;
            }

            // For example, binder id 12 gives TBL_BRD_DATA_12_READ.
            String tableName = String.format("TBL_BRD_DATA_%d_READ", binder.getId());
            if (!TableUtils.tableExists(tableName)) {
                return false;
            }
            // Primary-key indices are dropped from the comparison by name prefix: "PK_" on Oracle,
            // which matches the constraint name built in addPrimaryKey, and "PRIMARY" on MySQL.
            // For any other product nothing is added, so every expected index counts as missing.
            List<TableDefinition.IndexDefinition> actualIndicesAll = TableUtils.getActualIndices(tableName);
            List<TableDefinition.IndexDefinition> actualIndices = new ArrayList<>();
            if (actualIndicesAll != null) {
                for (TableDefinition.IndexDefinition def : actualIndicesAll) {
                    if (DatabaseSessionJDBC.isOracle(dbProductName)) {
                        if (!def.getName().startsWith("PK_")) {
                            actualIndices.add(def);
                        }
                    } else if (DatabaseSessionJDBC.isMysql(dbProductName)) {
                        if (!def.getName().startsWith("PRIMARY")) {
                            actualIndices.add(def);
                        }
                    }
                }
            }
            TableDefinition.IndexDefinition[] expectedRecordIndices = DocumentReadDAO.getDataTableIndices(tableName);
            // The rebuild is triggered when at least one expected index has no equal entry among
            // the actual ones. Extra actual indices are ignored, and an empty expected array means
            // no rebuild.
            if (Iterables.any(Arrays.asList(expectedRecordIndices),
                    Predicates.not(Predicates.in(actualIndices)))) {

                // Order matters: the existing indices and the primary key are dropped, the primary
                // key is added, and then the expected indices are created.
                TableUtils.dropPrimaryKeyAndIndices(tableName);
                // ACCOUNT_IDとRECORD_IDを主キーとして設定する。
                addPrimaryKey(tableName, "ACCOUNT_ID", "RECORD_ID");
                // The table definition is fetched after the primary key is re-added and passed
                // with the expected indices to requireIndices.
                TableDefinition table = DocumentReadDAO.getDocReadTableDefinition(tableName);
                TableUtils.requireIndices(table, expectedRecordIndices);
                console.formatln("UPDATED: %s", binder);
                return true;
            } else {
                console.formatln("NOTHING: %s", binder);
                return false;
            }
        } catch (Exception e) {
            // The error message carries the binder id and name so the failing table can be
            // located.
            console.error(e, "upgrade.error.docreadindex", String.valueOf(binder.getId()), binder.getName());
            return false;
        }
    }

     //ドキュメント閲覧情報テーブルに対してPKを設定する。
    private void addPrimaryKey(String tableName, String... columnNames) throws SQLException {
        // The constraint name replaces the first "TBL_" with "PK_". For example,
        // TBL_BRD_DATA_12_READ gets PK_BRD_DATA_12_READ with primary key(ACCOUNT_ID,RECORD_ID).
        // The session is closed in finally even if the ALTER fails.
        DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            q.update(String.format("alter table %s add constraint %s primary key(%s)",
                    tableName, tableName.replaceFirst("TBL_", "PK_"), Joiner.on(',').join(columnNames)));
        } finally {
            db.close();
        }
    }

    private void checkDocReadIndices(Console console) {
        List<Binder> binders = parent.getBinderList(console);
        if (binders == null) {
            console.message("tool.message.noBinder");
            return;
        }
        // Counts binders reported as NEED_REINDEX; failures and skipped binders are not counted.
        int total = 0;
        for (Binder binder : binders) {
            boolean res = checkDocReadIndex(console, binder);
            if (res) {
                total++;
            }
        }
        if (total == 0) {
            console.println("======== " + "All docoument read indices are up-to-date." + " ========");
        } else {
            console.formatln("======== %d %s ========", total,
                    "docoument read indices can be altered.");
        }
    }

    private void checkDocReadIndex(Console console, String binderKey) {
        // An unknown key reports noSuchBinder; otherwise the result of the single check is only
        // printed.
        Binder binder = parent.getBinder(console, binderKey);
        if (binder == null) {
            console.error("tool.error.noSuchBinder", binderKey);
        } else {
            checkDocReadIndex(console, binder);
        }
    }

    private boolean checkDocReadIndex(Console console, Binder binder) {
        // A binder without a cabinet is skipped silently here and counted as not needing work.
        SmartCabinet cabinet = parent.getCabinet(console, binder);
        if (cabinet == null) {
            return false;
        }
        try {
            // True means at least one expected index is missing, which is printed as NEED_REINDEX.
            boolean result = checkDocReadIndex(binder);
            if (result) {
                console.formatln("NEED_REINDEX: %s", binder);
            } else {
                console.formatln("INDEX_OK: %s", binder);
            }
            return result;
        } catch (Exception e) {
            console.error(e, "upgrade.error.reindex", String.valueOf(binder.getId()), binder.getName());
            return false;
        }
    }

    /**
     * ドキュメント閲覧情報テーブルに、期待されるインデックスが全て
     * 存在するかをチェックする。一つでも不足があればtrueを返す。
     * @param binder
     * @return 真偽値
     * @throws SQLException
     * @throws BinderException
     */
    private boolean checkDocReadIndex(Binder binder) throws SQLException, BinderException {
        // A null binder yields false, which lets isUpToDate pass the null returned when no binder
        // has a read table.
        if(binder == null) {
            return false;
        }

        String tableName = String.format("TBL_BRD_DATA_%d_READ", binder.getId());
        if (!TableUtils.tableExists(tableName)) {
            return false;
        }

        // Unlike exec, primary-key indices are not filtered out here. That does not change the
        // result, since only missing expected indices matter.
        List<TableDefinition.IndexDefinition> actualIndices = TableUtils.getActualIndices(tableName);
        List<TableDefinition.IndexDefinition> expectedIndices = Arrays.asList(DocumentReadDAO.getDataTableIndices(tableName));

        return Iterables.any(expectedIndices, Predicates.not(Predicates.in(actualIndices)));
    }

    @Override
    public boolean isMyCommand(final String[] args) {
        // For example, args {"check", "doc-read-index"} becomes "upgrade check doc-read-index" and
        // matches. At least two elements are required.
        final String fullCommand = String.format("upgrade %s %s", args[0], args[1]);
        return ArrayUtils.contains(candidateArray, fullCommand);
    }

    @Override
    public boolean isUpToDate() throws Exception {
        BinderFinderCriteriaImpl criteria = new BinderFinderCriteriaImpl();
        // Only binders with delete flag 0 are considered for the up-to-date test.
        criteria.setDelFlag(0);
        BinderList binders = BRD.getBinderDAO().find(criteria);

        Binder binder1 = getFirstBinderWithReadTable(binders);
        Binder binder2 = getLastBinderWithReadTable(binders);
        // Only two binders are sampled. The OR short-circuits, so the last binder is not checked
        // when the first already needs an upgrade. If both lookups return the same binder, it is
        // checked twice.
        boolean shouldBeUpgraded = checkDocReadIndex(binder1) || checkDocReadIndex(binder2);

        return !shouldBeUpgraded;
    }

    private Binder getFirstBinderWithReadTable(final BinderList binders) throws SQLException {
        for (int index = 0 ; index < binders.size() ; index++ ) {
            // The cast to BinderImpl gives access to getTableName; appending "_READ" yields the
            // same name the checks build from the id.
            BinderImpl binder = (BinderImpl) binders.get(index);
            if (TableUtils.tableExists(binder.getTableName() + "_READ")) {
                return binder;
            }
        }

        return null;
    }

    private Binder getLastBinderWithReadTable(final BinderList binders) throws BinderException, SQLException {
        final BinderList binderList = new BinderList();
        // The IDs are copied in reverse order into a new list, so the forward search returns the
        // last binder that has a read table.
        binderList.getIdList().addAll(Lists.reverse(binders.getIdList()));
        return getFirstBinderWithReadTable(binderList);
    }

    @Override
    public void printEverythingUpToDateMessage(Console console) {
        // Printed when isUpToDate reports that no sampled binder needs work.
        console.println("======== " + "Already up-to-date" + " for ver 3.4.5 ========");
    }
}
