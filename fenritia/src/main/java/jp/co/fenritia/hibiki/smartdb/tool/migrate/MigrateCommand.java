/*
 * Runs the console "migrate cloud-storage" command, which moves binder file attachments into the
 * cloud-storage upload queue. execute parses the sub-command (check, exec, status, delete) and an
 * optional binder key, runs init once, and then dispatches. check and exec both read a binder's
 * data and member tables into resource-key to file-id multimaps, then remove the pairs already in
 * TBL_BRD_CLOUD_FILE_QUEUE. Before enqueuing, exec copies any file that several records share to a
 * path derived from each record id, then rewrites PARAM1. status counts the queue rows per binder,
 * and delete hands the queue to CloudDeleterDAO.
 */
package jp.co.fenritia.hibiki.smartdb.tool.migrate;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.io.Files;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.cloudstorage.CloudDeleterDAO;
import jp.co.fenritia.hibiki.cloudstorage.CloudQueueDAO;
import jp.co.fenritia.hibiki.cloudstorage.CloudStorageManager;
import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.smartcab.impl.ImageItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * migrateコマンド。
 */
public class MigrateCommand implements Command {

    private static final Log log = LogFactory.getLog(MigrateCommand.class);
    /**
     * Set only after init finishes without throwing, so a failed init is tried again by the next
     * command run on this same instance.
     */
    private boolean inited;

    /**
     * コマンド。
     */
    enum Work {
        /**
         * Each constant matches one second argument of execute ("check", "exec", "status",
         * "delete"); any other word is rejected before init runs.
         */
        CHECK, EXEC, STATUS, DELETE
    };

    /**
     * Result of check for one binder: LOCAL when at least one file still has to be enqueued, CLOUD
     * when none does.
     */
    enum Status {
        LOCAL, CLOUD
    };

    // Completionを簡単に実現したく、以下のようなstatic配列を準備した。
    private static final String[] candidateStrings = { "migrate cloud-storage check", "migrate cloud-storage exec",
            "migrate cloud-storage status", "migrate cloud-storage delete" };

    @Override
    public String getName() {
        return "migrate";

    }

    @Override
    public String getDescription() {
        return new MessageTool().get("migrate.cloudstorage.message.help", "BRD_Tool");
    }

    /**
     * Parses the arguments without the leading "migrate", so args[0] must be "cloud-storage" and
     * args[1] the work word, with an optional binder key in args[2]. Argument errors print usage
     * and return without touching the application.
     */
    @Override
    public void execute(Console console, String[] args) {
        // "migrate cloud-storage delete"のようなパターンだけを想定。
        if (args.length < 2 || args.length > 3) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }

        // cloud-storage以外は想定外。
        if (!"cloud-storage".equals(args[0])) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }

        // 作業種別。
        Work work;
        if ("check".equals(args[1])) {
            work = Work.CHECK;
        } else if ("exec".equals(args[1])) {
            work = Work.EXEC;
        } else if ("status".equals(args[1])) {
            work = Work.STATUS;
        } else if ("delete".equals(args[1])) {
            work = Work.DELETE;
        } else {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }

        // Init runs only after the arguments are valid and before any queue or binder access. Any
        // exception ends the command after its stack trace and an init error message.
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
            console.error(e, "tool.message.error.init");
            return;
        }

        // 有効化されてない場合はメッセージを残すだけ。
        if (!CloudStorageManager.isQueueEnabled()) {
            // When the queue is disabled, the command only prints a message, even for status and
            // delete.
            console.message("migrate.cloudstorage.message.disabled");
            return;
        }

        Binder binder;
        // The key is resolved for every work type, so an unknown key or a non-file binder stops
        // status and delete too, even though those two do not use it.
        if (args.length == 3) {
            String binderKey = args[2];
            binder = getBinder(console, binderKey);
            if (binder == null) {
                usage(console);
                return;
            }
        } else {
            binder = null;
        }

        // For check and exec, a null binder means all file-typed binders and a non-null binder
        // means only that one; status and delete always act on the whole queue.
        switch (work) {
            case CHECK:
                if (binder == null) {
                    check(console);
                } else {
                    check(console, binder);
                }
                break;
            case EXEC:
                if (binder == null) {
                    exec(console);
                } else {
                    exec(console, binder);
                }
                break;
            case STATUS:
                status(console);
                break;
            case DELETE:
                delete(console);
                break;
            default:
                // ありえない。
                break;
        }
    }

    /**
     * deleteを実行。
     * 
     * @param console
     */
    private void delete(Console console) {
        // Any exception from the dequeue is shown as a command error and not rethrown, so the
        // closing "finished" line appears only on success.
        try {
            console.println("======== begin to delete local files which have already been uploaded to cloud. ========");
            console.println("======== see hibiki.log for details. ========");
            CloudDeleterDAO.dequeue(0);
            console.println("======== delete finished. ========");
        } catch (Exception e) {
            console.error(e, "tool.error.command.error", "migrate cloud-storage delete");
        }
    }

    /**
     * statusを実行。
     * 
     * @param console
     */
    private void status(Console console) {
        // Reads every queue row; only RESOURCE_KEY is used, and each row counts once for its
        // binder.
        String sql = String.format("select RESOURCE_KEY,FILE_PATH from TBL_BRD_CLOUD_FILE_QUEUE");
        Bag bag;
        try {
            bag = (Bag) new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<Bag>() {
                @Override
                public Bag handle(ResultSet rs) throws SQLException {
                    Bag bag = new HashBag();
                    while (rs.next()) {
                        // binderIdだけを取得すれば良いので。
                        String key = rs.getString("RESOURCE_KEY");
                        // The binder id is the fourth '_'-separated token of the part before the
                        // first comma; e.g. a key starting "A_B_C_42," counts toward binder 42.
                        // Empty tokens are skipped by StringUtils.split.
                        String tableName = StringUtils.substringBefore(key, ",");
                        long binderId = Long.valueOf(StringUtils.split(tableName, '_')[3]);
                        bag.add(binderId);
                    }
                    return bag;
                }
            });
        } catch (SQLException e) {
            console.error(e, "tool.error.command.error", "migrate cloud-storage status");
            return;
        }

        MessageTool mt = new MessageTool();
        // An empty queue ends here, before the binder list is loaded.
        if (bag.isEmpty()) {
            console.println("======== No migrating queue entry. ========");
            return;
        }

        try {
            int total = 0;
            // Only ids that belong to a binder in the list are printed and added to total, so
            // queue rows whose binder id is not in the list do not appear in the total.
            List<Binder> binders = BinderService.singleton.getBinderList();
            for (Binder binder : binders) {
                long binderId = binder.getId();
                if (bag.getCount(binderId) > 0) {
                    console.println(mt.get("migrate.cloudstorage.message.status", "BRD_Tool",
                            bag.getCount(binderId), binder));
                    total += bag.getCount(binderId);
                }
            }
            console.formatln("======== Total files in migrating %d. ========", total);
        } catch (SQLException e) {
            console.error(e, "tool.error.command.error", "migrate cloud-storage status");
        }
    }

    /**
     * 該当バインダーのデータをクラウドにアップロードするようにキューイングする。
     * 
     * @param console
     * @return 処理された場合true. データがなければfalse.
     */
    private boolean exec(Console console, Binder binder) {
        try {
            // Repair runs first so that the data table already holds the new PARAM1 values when
            // the entries to enqueue are read just below; otherwise the shared file would be
            // queued under every record.
            repairIllSharedFiles(console, binder);

            LinkedHashMultimap<String, String> entries = getNonDuplicateEnqueueEntries(binder);
            // false tells exec(Console) that this binder added nothing to the queue, either
            // because it has no local files or because all of them are already queued.
            if (entries.isEmpty()) {
                return false;
            }

            // One session serves all enqueues of this binder and is closed by try-with-resources,
            // even when an enqueue throws.
            try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
                DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
                CloudQueueDAO queue = CloudStorageManager.getCloudQueueDAO();
                for (String resourceKey : entries.keySet()) {
                    // All file ids of one resource key are passed in a single call, and an "OK"
                    // line is then printed for each of them.
                    queue.enqueue(q, resourceKey, entries.get(resourceKey));
                    for (String fileId : entries.get(resourceKey)) {
                        console.formatln("OK: %s, %s", binder, fileId);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure during repair lookup, reading or enqueuing is reported with the binder
            // id and name, and the binder counts as not migrated.
            console.error(e, "upgrade.error.cloudstorage",
                    String.valueOf(binder.getId()), binder.getName());
            return false;
        }
        return true;
    }

    /**
     * 全てのバインダーのデータをクラウドにアップロードするようにキューイングする。
     * 
     * @param console
     */
    private void exec(Console console) {

        // null means the binder list could not be read (the error is already shown); an empty list
        // means no binder matched.
        List<Binder> binders = getFileTypedBinderList(console);
        if (binders == null) {
            return;
        }
        if (binders.isEmpty()) {
            console.message("tool.message.noBinder");
            return;
        }

        int total = 0;
        for (Binder binder : binders) {
            // total counts binders that enqueued at least one file, not files; a failing binder is
            // reported and the loop goes on.
            boolean enqueued = exec(console, binder);
            if (enqueued) {
                total++;
            }
        }

        if (total == 0) {
            console.println("======== No binder migrated. ========");
        } else {
            console.formatln("======== %d binders are migrated to cloud storage. ========", total);
        }
    }

    /**
     * 全てのバインダーをチェック。
     * 
     * @param console
     */
    private void check(Console console) {

        List<Binder> binders = getFileTypedBinderList(console);
        if (binders == null) {
            return;
        }
        if (binders.isEmpty()) {
            console.message("tool.message.noBinder");
            return;
        }

        Bag bag = new HashBag();
        for (Binder binder : binders) {
            // check returns null on error, and that null lands in the bag without counting as
            // LOCAL or CLOUD.
            Status status = check(console, binder);
            bag.add(status);
        }

        // LOCAL wins: if even one binder still has local files, only that count is shown; the "all
        // on cloud" line needs zero LOCAL and at least one CLOUD.
        if (bag.getCount(Status.LOCAL) > 0) {
            console.formatln("======== %d binders data can be migrated to cloud storage. ========",
                    bag.getCount(Status.LOCAL));
        } else if (bag.getCount(Status.CLOUD) > 0) {
            console.formatln("======== All binders data are already on cloud. ========");
        } else {
            console.println("======== No data file exists. ========");
        }
    }

    /**
     * バインダーのファイルおよびフォルダがクラウドにすべてアップロード済みかチェックする。<br>
     * 一つでもローカルに残ったら、結果はLOCALになる。<br>
     * 
     * @param binder バインダー
     * @return ローカルに残っていればLOCAL、なければCLOUD。エラー時はnull
     */
    private Status check(Console console, Binder binder) {
        try {
            // Only lists shared files here; unlike exec, nothing is copied or changed in the data
            // table.
            checkIllSharedFiles(console, binder);
            LinkedHashMultimap<String, String> entries = getNonDuplicateEnqueueEntries(binder);
            // An empty result gives CLOUD even when the binder's files are only queued and not yet
            // uploaded.
            console.formatln("%s: %s", entries.isEmpty() ? "CLOUD" : "LOCAL", binder);
            return entries.isEmpty() ? Status.CLOUD : Status.LOCAL;
        } catch (Exception e) {
            console.error(e, "upgrade.error.cloudstorage",
                    String.valueOf(binder.getId()), binder.getName());
            return null;
        }
    }

    /**
     * 既にキューに登録済みの情報を除いて返す。
     */
    private LinkedHashMultimap<String, String> getNonDuplicateEnqueueEntries(Binder binder) throws BinderException, SQLException {
        // null (no cabinet, form or file items) and empty are both turned into an empty multimap.
        SetMultimap<String, String> enqueueEntries = getMigrateEntriesFromDataTable(binder);
        if (enqueueEntries == null || enqueueEntries.isEmpty()) {
            return LinkedHashMultimap.create();
        }

        // The copy lets queue rows be removed without changing the map built from the data table.
        final LinkedHashMultimap<String, String> nonDuplicateEnqueueEntries = LinkedHashMultimap.create(enqueueEntries);
        {
            // The handler works through its side effect on the captured map and returns an empty
            // list that nobody reads. Only exact key/path pairs are removed; e.g. if key K maps to
            // {F1, F2} and the queue holds (K, F1), K is left with {F2}.
            String sql = String.format("select RESOURCE_KEY,FILE_PATH from TBL_BRD_CLOUD_FILE_QUEUE");
            new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet rs) throws SQLException {
                    List<String> result = Lists.newArrayList();
                    while (rs.next()) {
                        String key = rs.getString("RESOURCE_KEY");
                        String value = rs.getString("FILE_PATH");
                        nonDuplicateEnqueueEntries.remove(key, value);
                    }
                    return result;
                }
            });
        }
        return nonDuplicateEnqueueEntries;
    }

    /**
     * 該当データテーブルから対象ファイルデータを抽出し、RESOURCE_KEYとFILE_PATHに変換したオブジェクトを返す。
     * 
     * @param tableName
     * @param items
     * @return
     * @throws SQLException
     * @throws BinderException
     */
    private SetMultimap<String, String> getEnqueueEntries(final String tableName, List<FormItem> items) throws SQLException, BinderException {
        // With no items there is nothing to query, and the empty SQL "in ()" clause is never
        // built.
        if (items.isEmpty()) {
            return LinkedHashMultimap.create();
        }

        List<String> wheres = Lists.newArrayList();
        List<Object> binds = Lists.newArrayList();
        // One item uses "ITEM_ID=?"; three items give "ITEM_ID in (?,?,?)", and the ids are bound
        // in list order.
        if (items.size() == 1) {
            wheres.add("ITEM_ID=?");
            binds.add(items.get(0).getId());
        } else {
            wheres.add(String.format("ITEM_ID in (%s)", StringUtils.repeat("?", ",", items.size())));
            binds.addAll(Lists.transform(items, new Function<FormItem, Integer>() {
                @Override
                public Integer apply(FormItem input) {
                    return input.getId();
                }
            }));
        }

        // PARAM1が'NULL'というデータは除外する。
        wheres.add("PARAM1!='NULL'");
        // Both literal spellings of "null" are excluded; rows whose PARAM1 is SQL NULL also fail
        // these comparisons under SQL's three-valued logic, so they are left out as well.
        wheres.add("PARAM1!='null'");

        // The table name is placed directly into the SQL text, while item ids are bound as
        // parameters. distinct keeps repeated rows from being handled twice.
        String sql = String.format("select distinct RECORD_ID,ITEM_ID,PARAM1 from %s where %s",
                tableName, Joiner.on(" and ").join(wheres));

        final CloudQueueDAO queue = CloudStorageManager.getCloudQueueDAO();
        SetMultimap<String, String> oldFileIds = new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<SetMultimap<String, String>>() {
            @Override
            public SetMultimap<String, String> handle(ResultSet rs) throws SQLException {
                SetMultimap<String, String> result = LinkedHashMultimap.create();
                while (rs.next()) {
                    long recordId = rs.getLong("RECORD_ID");
                    int itemId = rs.getInt("ITEM_ID");
                    String fileId = rs.getString("PARAM1");
                    // Values that FileDAO already treats as cloud file ids need no migration and
                    // are skipped.
                    if (FileDAO.getInstance().isCloudFileId(fileId)) {
                        continue;
                    }
                    // Only files that exist in the repository are queued, under the key built from
                    // table, record and item; a missing file is only logged, so it never blocks
                    // the binder.
                    if (FileDAO.getInstance().exists(fileId)) {
                        String resourceKey = queue.getResourceKey(tableName, recordId, itemId);
                        result.put(resourceKey, fileId);
                    } else {
                        log.warn(String.format("File \"%s\" in table %s not found, data inconsistent.", fileId, tableName));
                    }
                }

                return result;
            }
        }, binds.toArray());

        return oldFileIds;
    }

    /**
     * Runs once per instance: the tmp-dir check comes before application start-up, and the
     * application is started with no servlet context.
     */
    private void init() throws Exception {
        if (inited) {
            return;
        }

        Tool.validateTmpDir();
        Application.init((ServletContext) null);
        inited = true;
    }

    @Override
    public void usage(Console console) {
        try {
            MessageTool mt = new MessageTool();
            console.message("migrate.cloudstorage.message.help");
            console.message("migrate.cloudstorage.message.usage");
            console.println("        check [binder_id]    " + mt.get("migrate.cloudstorage.subcmd.check", "BRD_Tool"));
            console.println("        exec [binder_id]     " + mt.get("migrate.cloudstorage.subcmd.exec", "BRD_Tool"));
            console.println("        status               " + mt.get("migrate.cloudstorage.subcmd.status", "BRD_Tool"));
            console.println("        delete               " + mt.get("migrate.cloudstorage.subcmd.delete", "BRD_Tool"));
            console.println();
        } catch (Exception e) {
            console.error(e, "tool.message.error.init");
        }
    }

    @Override
    public Completor getCompletions() {
        return new SimpleCompletor(candidateStrings);
    }

    private Binder getBinder(Console console, String binderKey) {
        try {
            Binder binder = BRD.getBinderDAO().findByKey(binderKey);
            // ファイル型のバインダーだけを対象とする。
            if (binder == null || binder.getType() != Binder.TYPE_BINDER) {
                // Binders of any type other than TYPE_BINDER are treated like unknown keys; both
                // return null with no message, and the caller then prints usage.
                return null;
            }
            return binder;
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught here; the error names the key that was asked for.
            console.error(e, "tool.error.getBinder", binderKey);
            return null;
        }
    }

    /**
     * Returns null on SQL failure so callers can tell an error apart from an empty list.
     */
    private List<Binder> getFileTypedBinderList(Console console) {
        try {
            return BinderService.singleton.getBinderList(FileFolderItem.class, ImageItem.class);
        } catch (SQLException e) {
            console.error(e, "tool.error.getBinderList");
            return null;
        }
    }

    /**
     * 同一のPARAM1を複数のデータが共有しているかチェックし、あれば一覧を表示する。
     * 
     * @param console
     * @param binder
     * @return 共有がなければ true
     */
    private boolean checkIllSharedFiles(Console console, Binder binder) {
        // Prints one "fileId: resourceKey" line for each record that shares a file. Returns false
        // only when sharing was found.
        try {
            LinkedHashMultimap<String, String> entries = getIllSharedFileData(binder);
            if (entries.isEmpty()) {
                return true;
            }

            console.formatln("=== File sharing found in %s ===", binder);
            for (String fileId : entries.keySet()) {
                Set<String> resourceKeys = entries.get(fileId);
                for (String resourceKey : resourceKeys) {
                    console.formatln("%s: %s", fileId, resourceKey);
                }
            }
            return false;
        } catch (Exception e) {
            console.error(e, "upgrade.error.cloudstorage",
                    String.valueOf(binder.getId()), binder.getName());
            // An error counts as "no sharing" so that check can go on to work out the binder's
            // status.
            return true;
        }
    }

    /**
     * 共有ファイルを対処。<br>
     * 複数のデータで共有されているファイルを修正先のパスにコピーし、
     * 元のデータテーブルの対象フィールドを新しいPARAM1値に変更する。
     * 
     * @param console
     * @param binder
     */
    private void repairIllSharedFiles(Console console, Binder binder) {
        // Lookup errors inside getRepairingEntries yield an empty map, so exec then carries on
        // without any repair.
        LinkedHashMultimap<String, String> mm = getRepairingEntries(console, binder);
        if (mm.isEmpty()) {
            return;
        }

        try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

            for (String param1 : mm.keySet()) {
                Set<String> entries = mm.get(param1);
                for (String entry : entries) {
                    // Each value is "resourceKey,newParam1", and the resource key is split here as
                    // table, record id and item id, so none of its parts may contain a comma.
                    String[] arr = entry.split(",");
                    String tableName = arr[0];
                    long recordId = Long.parseLong(arr[1]);
                    int itemId = Integer.parseInt(arr[2]);
                    String newParam1 = arr[3];

                    // ファイルのコピーと、データの変更。
                    FileDAO dao = FileDAO.getInstance();
                    try {
                        // The copy comes before the update so that the row never points at a path
                        // that has no file. A failed copy skips this record and leaves its row
                        // unchanged.
                        Files.copy(dao.getRepositoryFile(param1), dao.getRepositoryFile(newParam1));
                        // The PARAM1=? guard changes the row only if it still holds the shared
                        // path, so a row that was changed in the meantime is left alone.
                        String sql = String.format("update %s set PARAM1=? where RECORD_ID=? and ITEM_ID=? and PARAM1=?",
                                tableName);
                        try {
                            q.update(sql, newParam1, recordId, itemId, param1);
                        } catch (SQLException e) {
                            // ここでファイルのコピーがすでにできているので、もしデータベースの変更は失敗したら、手動でデータベースを変更する以外できない。
                            console.formatln("Failed to update PARAM1 %s->%s, remained.", param1, newParam1);
                            // The copied file stays behind after a failed update, and only a
                            // manual database edit can finish the change.
                            continue;
                        }
                    } catch (IOException e) {
                        console.formatln("Failed to copy file from %s => %s, skipped.", param1, newParam1);
                        continue;
                    }
                    console.formatln("Copy sharing file %s => %s successful.", param1, newParam1);
                }
            }

        }
    }

    /**
     * PARAM1を'/'で分割した10要素の配列のindex=7と8は、枝のディレクトリ名である。<br>
     * これをRECORD_IDの下4桁から求めた値に置き換えたものを修正先とし、
     * PARAM1をキー、"RESOURCE_KEY,修正先PARAM1"を値として返す。
     * 
     * @param console
     * @param binder
     */
    private LinkedHashMultimap<String, String> getRepairingEntries(Console console, Binder binder) {
        // On any exception the error is reported and an empty map is returned, so the caller skips
        // repair.
        try {
            LinkedHashMultimap<String, String> entries = getIllSharedFileData(binder);
            LinkedHashMultimap<String, String> repairingEntries = LinkedHashMultimap.create();
            for (String param1 : entries.keySet()) {
                // Only repository paths under "brd/" are repaired; other values are reported and
                // left shared.
                if (!param1.startsWith("brd/")) {
                    // 一応、想定外の値が現れる可能性もある。
                    console.formatln("Encounter unexpected fileId %s, skipped.", param1);
                    continue;
                }
                String fileId = StringUtils.substringAfterLast(param1, "/");
                String arr[] = fileId.split("_");
                // The last path segment must split on '_' into at least five parts; otherwise the
                // whole file id is skipped for every record that shares it.
                if (arr.length < 5) {
                    console.formatln("Encounter unexpected fileId %s, skipped.", fileId);
                    continue;
                }

                Set<String> resourceKeys = entries.get(param1);
                for (String resourceKey : resourceKeys) {
                    // The record id is the text between the first two commas of the resource key,
                    // e.g. "T,123456,7" gives "123456".
                    String recordId = StringUtils.substringBetween(resourceKey, ",");
                    String[] param1Array = param1.split("/");
                    // Only ten-segment paths have the two branch-directory segments at index 7 and
                    // 8 that are replaced below.
                    if (param1Array.length != 10) {
                        console.formatln("Encounter unexpected param1 %s, skipped.", param1);
                        continue;
                    }

                    // Example: record id 123456 gives modulo 3456, lo 56 and hi 34, so segments 7
                    // and 8 become "34" and "56"; record id 5 gives "00" and "05".
                    int modulo = (int) (Long.valueOf(recordId) % 10000);
                    int lo = modulo % 100;
                    int hi = (modulo - lo) / 100;
                    param1Array[7] = String.format("%02d", hi);
                    param1Array[8] = String.format("%02d", lo);
                    String toParam1 = StringUtils.join(param1Array, '/');
                    // A record whose derived path equals the current one already owns that path
                    // and keeps it, so nothing is copied for it.
                    if (toParam1.equals(param1)) {
                        continue;
                    }
                    // Keyed by the old path; each value carries the resource key plus the target
                    // path, in the form repairIllSharedFiles splits apart.
                    repairingEntries.put(param1, resourceKey + "," + toParam1);
                }
            }
            return repairingEntries;
        } catch (Exception e) {
            // ここで例外が出たら修正対象なしとして返す。
            console.error(e, "upgrade.error.cloudstorage",
                    String.valueOf(binder.getId()), binder.getName());
            return LinkedHashMultimap.create();
        }
    }

    /**
     * Turns resource key → file ids into file id → resource keys and keeps only files with two or
     * more keys; e.g. K1→{F} and K2→{F, G} give F→{K1, K2}, while G is dropped.
     */
    private LinkedHashMultimap<String, String> getIllSharedFileData(Binder binder) throws BinderException, SQLException {
        SetMultimap<String, String> entries = getMigrateEntriesFromDataTable(binder);
        if (entries == null || entries.isEmpty()) {
            return LinkedHashMultimap.create();
        }

        LinkedHashMultimap<String, String> param1Multimap = LinkedHashMultimap.create();
        for (String key : entries.keySet()) {
            for (String param1 : entries.get(key)) {
                param1Multimap.put(param1, key);
            }
        }

        LinkedHashMultimap<String, String> duplicatedParam1Multimap = LinkedHashMultimap.create();
        for (String param1 : param1Multimap.keySet()) {
            Set<String> dataset = param1Multimap.get(param1);
            // A file that only one resource key uses is not shared and needs no repair.
            if (dataset.size() <= 1) {
                continue;
            }
            for (String entry : dataset) {
                duplicatedParam1Multimap.put(param1, entry);
            }
        }

        return duplicatedParam1Multimap;
    }

    /**
     * データテーブルから移行対象ファイルのキュー登録情報を取得。
     * 
     * @param binder
     * @return
     * @throws BinderException
     * @throws SQLException
     */
    private SetMultimap<String, String> getMigrateEntriesFromDataTable(Binder binder) throws BinderException, SQLException {
        // null means the binder has nothing to scan: no binder, cabinet or form, or no image or
        // file items.
        if (binder == null) {
            return null;
        }
        SmartCabinet cabinet = binder.getSmartCabinet();
        if (cabinet == null) {
            return null;
        }
        SmartForm form = cabinet.getForm();
        if (form == null) {
            return null;
        }

        List<FormItem> items = Lists.newArrayList();
        List<FormItem> memberItems = Lists.newArrayList();
        for (FormBlock block : form.getBlockList().getList()) {
            // File and image items in list-type blocks live in the member table, and those in
            // other blocks live in the main table; blocks whose type is "MetaBlock" are left out.
            if (SmartdbUtil.isListTypeBlock(block)) {
                for (FormItem item : block.getFormItems()) {
                    if (item instanceof ImageItem || item instanceof FileFolderItem) {
                        memberItems.add(item);
                    }
                }
            } else if (!"MetaBlock".equals(block.getTypeDescriptor())) {
                for (FormItem item : block.getFormItems()) {
                    if (item instanceof ImageItem || item instanceof FileFolderItem) {
                        items.add(item);
                    }
                }
            }
        }
        // null here leads callers to treat the binder as having no entries at all.
        if (items.isEmpty() && memberItems.isEmpty()) {
            return null;
        }

        String tableName = binder.getSmartCabinet().getDatabase().getTableName();
        // The member table name is only reachable through SmartDatabaseImpl, so the database is
        // cast to that class.
        String memberTableName = ((SmartDatabaseImpl) binder.getSmartCabinet().getDatabase()).getMemberTableName();
        SetMultimap<String, String> entries = getEnqueueEntries(tableName, items);
        // The main table and member table results go into one map; a key and path that occur in
        // both are kept only once, since the map is a set multimap.
        entries.putAll(getEnqueueEntries(memberTableName, memberItems));
        return entries;
    }
}
