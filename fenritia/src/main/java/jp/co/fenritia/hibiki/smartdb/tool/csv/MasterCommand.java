/*
 * Implements the master console command, which queues CSV files for loading into master tables,
 * writes control files, runs queued work and reports queue status. execute tests the leading
 * tokens against four forms in turn (dequeue, enqueue from, create control file by, check queue)
 * and falls through to an error and the usage text when none match. The enqueue path fills a
 * MasterImportConfig from the options and the environment, validates it in a fixed order after
 * Application.init, and then hands it to SyncMasterQueue.enqueue. The check queue forms delegate
 * their printing to MasterQueueChecker.
 */
package jp.co.fenritia.hibiki.smartdb.tool.csv;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.FileNameCompletor;

import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.SyncMaster;
import jp.co.fenritia.hibiki.smartdb.master.sync.MasterImportConfig;
import jp.co.fenritia.hibiki.smartdb.master.sync.SyncMasterQueue;
import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * データをインポートするためのコマンドです。
 * 
 */
public class MasterCommand implements Command {

    private static final Log log = LogFactory.getLog(MasterCommand.class);

    @Override
    public String getName() {
        return "master";
    }

    @Override
    public String getDescription() {
        return new MessageTool().get("master.import.message.help", "BRD_Tool");
    }

    @Override
    public void usage(Console console) {
        MessageTool mt = new MessageTool();
        console.message("master.import.message.help");
        console.message("check.message.usage");
        console.println("enqueue from <CSVファイル1>[ CSVファイル2 CSVファイル3 ...] [as user <ユーザmid>] [using <キャラクタセット>][separator <comma|tab>] "
                + mt.get("import.message.option.cmd", "BRD_Tool"));
        console.println("　　　　　　　　<CSVファイル>の命名規則        マスタキー[-任意の文字列].csv");
        console.println("　　　　　　　　   例 1                 TEST.csv");
        console.println("　　　　　　　　   例 2                 TEST-diff.csv");
        console.println("　　　　　　　　<キャラクタセット>         "
                + mt.get("check.message.option.charset", "BRD_Tool"));
        console.println("          separator            初期値 = comma");
        console.println();

        console.println("check queue [by id <キューID>]");
        console.println();
        console.println("check queue latest [max 取得数(初期値=10)]");
        console.println();
        console.println("check queue by status <WAIT|PROCESSING|SUCCESS|FAILURE> [limit 取得数(初期値=10)]");
        console.println();
        console.println("create control file by masterkey <マスタキー名> [separator <comma|tab>(初期値=comma)]");
        console.println();
        console.println("create control file by binderId <バインダID> [separator <comma|tab>(初期値=comma)]");
    }

    @Override
    public Completor getCompletions() {
        return new ArgumentCompletor(Tool.completors("master", "enqueue", null, "from",
                new FileNameCompletor(), "using", null, "separator", new String[] { "comma", "tab" }));

    }

    @Override
    public void execute(Console console, String[] args) {
        String charset = null;
        String mid = null;
        String separator = null;
        MasterImportConfig importConfig = new MasterImportConfig();

        if (0 < args.length) {
            // dequeue ignores any further tokens and processes the queue at once; any Throwable,
            // errors included, is caught and only its message is shown.
            if (args[0].equals("dequeue")) {
                try {
                    SyncMasterQueue.executeSyncMasterByQueue(null);
                    console.println("master dequeue successful.");
                } catch (Throwable e) {
                    console.error(e.getMessage());
                }
                return;
            }
        }

        if (3 <= args.length //
                && args[0].equals("enqueue") //
                && args[1].equals("from")) {

            // File tokens are collected until an option keyword appears, and a token is accepted
            // by its csv suffix alone: for 'enqueue from a.csv b.csv using UTF-8' both files enter
            // the list and the loop stops at 'using'.
            List<String> files = new ArrayList<String>();
            int argPosition = 2;
            while (argPosition < args.length) {
                if (args[argPosition].endsWith("csv")) {
                    files.add(args[argPosition++]);
                } else if (args[argPosition].endsWith("as") || //
                        args[argPosition].endsWith("using") || //
                        args[argPosition].endsWith("separator")) {
                    break;
                } else {
                    // Any other token, such as 'data.txt', ends the command before anything is
                    // validated or initialised.
                    console.error("tool.message.invalid.file.extenstion", args[argPosition]);
                    usage(console);
                    return;
                }
            }

            // Options are read at most once each, in the fixed order as, using, with, separator.
            // The file loop does not stop on 'with', so that option is reached only after 'as' or
            // 'using'.
            if (argPosition < args.length //
                    && args[argPosition].endsWith("as")) {
                argPosition++;
                // 'as' must be followed by the literal 'user'; otherwise the command stops with an
                // error.
                if (argPosition >= args.length || !"user".equals(args[argPosition++])) {
                    console.error("tool.message.command.error");
                    usage(console);
                    return;
                }
                mid = argPosition < args.length ? args[argPosition++] : null;
                // When 'as user' ends the line with no id, the mid falls back to the string
                // "1000000". When 'as' is absent entirely, setMid is never called.
                mid = mid == null ? String.valueOf(1000000) : mid;
                importConfig.setMid(mid);
            }
            if (argPosition < args.length //
                    && args[argPosition].endsWith("using")) {
                argPosition++;
                try {
                    // A missing value after 'using' throws ArrayIndexOutOfBoundsException, which
                    // becomes the usual error and usage text.
                    charset = args[argPosition++];
                    // The name ShiftJIS is rewritten to ms932 before it is stored; other names are
                    // stored as given and are checked later by validateCharset.
                    if (charset.equals("ShiftJIS")) {
                        charset = "ms932";
                    }
                    importConfig.setCharset(charset);
                } catch (ArrayIndexOutOfBoundsException e) {
                    console.error("tool.message.command.error");
                    usage(console);
                    return;
                }
            }
            if (argPosition < args.length //
                    && args[argPosition].endsWith("with")) {
                argPosition++;
                if (argPosition >= args.length) {
                    console.error("tool.message.command.error");
                    usage(console);
                    return;
                }
                // The 'with' value is stored without any check here.
                String with = args[argPosition++];
                importConfig.setWith(with);
            }
            if (argPosition < args.length //
                    && args[argPosition].endsWith("separator")) {
                argPosition++;
                try {
                    // The separator value is stored as given; this path does not compare it with
                    // comma or tab.
                    separator = args[argPosition++];
                    importConfig.setSeparator(separator);

                    // separatorは1つのみ指定可能
                    if (argPosition < args.length && args[argPosition].endsWith("separator")) {
                        console.error("tool.message.command.error");
                        usage(console);
                        return;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    console.error("tool.message.command.error");
                    usage(console);
                    return;
                }
            }

            // The Oracle environment variables are copied into the config as they are;
            // System.getenv returns null for any variable that is unset.
            importConfig.setOracleHome(System.getenv("ORACLE_HOME"));
            importConfig.setConnectString(System.getenv("ORACLE_SID"));
            importConfig.setnlsDateFormat(System.getenv("NLS_DATE_FORMAT"));

            // An empty list is possible when an option keyword directly follows 'from', as in
            // 'enqueue from using UTF-8'; this is checked only after the options are parsed.
            if (files.size() == 0) {
                console.error("tool.message.command.error");
                usage(console);
                return;
            }
            // Every file must be readable before anything is initialised. The first unreadable
            // file stops the command and is reported by its absolute path.
            for (String fileName : files) {
                File inputFile = new File(fileName);
                if (!inputFile.canRead()) {
                    console.error("tool.error.cannotReadFile", inputFile.getAbsolutePath());
                    return;
                }
            }
            importConfig.setFiles(files);

            // 1. 初期化
            try {
                // Application.init runs only after the argument checks pass. A failure is
                // reported, but execution continues to the checks that follow.
                Application.init(null);
            } catch (Exception e) {
                console.error(e, "import.master.command.error");
            }

            // 2. マスタ連携設定の確認
            if (!Master.isEnabled()) {
                console.error("import.master.disabled");
                return;
            }

            // 3. ACCOUNT_TODOの確認
            if (Tool.getUserId(console, importConfig.getMid()) == null) {
                console.error("tool.message.ACCOUNT_TODO.error");
                return;
            }

            // 4. charsetの妥当性チェック
            if (!importConfig.validateCharset()) {
                console.error("tool.message.command.error");
                usage(console);
                return;
            }

            // 5. ファイル群の妥当性チェック
            // ・ファイル名マスタキー0-任意の文字列.csv（「-」以前のみ利用）の名前がマスタとして永続化されているか
            // ・マスタに対応するテーブルが存在するか
            String errorKey = importConfig.validateCSVFiles();
            // エラーがある場合
            if (errorKey != null) {
                // validateCSVFiles returns null on success or a message key. Each known key is
                // printed with the detail getter that matches it; a key not listed here prints
                // nothing of its own before the usage text.
                if (errorKey.equals("import.master.not.parsisted")) {
                    console.error(errorKey, importConfig.getFailMasterKey());
                } else if (errorKey.equals("import.master.table.not.exists") //
                        || errorKey.equals("import.master.invalid.file")) {
                    // マスタテーブルが存在しない (無効なファイル構成です。)
                    console.error(errorKey, importConfig.getFailMasterTable(),
                            importConfig.getFailFileName());
                } else if (errorKey.equals("import.master.invalid.tablename")) {
                    // マスタテーブル名が無効です
                    console.error(errorKey, importConfig.getFailMasterTable());
                } else if (errorKey.equals("import.master.not.exist.form.definition")) {
                    // 1つでも対象のフォーム定義が存在しない場合
                    console.error("import.master.not.exist.form.definition");
                } else if (errorKey.equals("import.master.not.exits.item")) {
                    // 1つでもPrimaryKeyが存在しない場合
                    console.error("import.master.not.exits.item", importConfig.getFailPrimaryKey());
                } else if (errorKey.equals("import.master.multi.file.single.table.error")) {
                    // 1つのマスターテーブルに対して、複数の異なるCSVファイルが指定された場合
                    console.error("import.master.multi.file.single.table.error");
                }
                usage(console);
                return;
            }

            try {
                // 6. キューにデータ登録
                long queueId = SyncMasterQueue.enqueue(importConfig);
                // The new queue id is printed on its own line after the message, for example 'id =
                // 42', which is the value 'check queue by id' expects.
                console.message("tool.message.enqueue.id");
                console.println(String.format("id = %d", queueId));
            } catch (SQLException | IOException e) {
                // A database or I/O failure while enqueuing is reported together with its
                // exception, and the command ends.
                console.error(e, "tool.message.enqueue.error");
            }
            return;
        }

        // This form needs at least five tokens (create control file by masterkey|binderId); the
        // value itself is read from the sixth token below.
        if (args.length >= 5 && args[0].equals("create") && args[1].equals("control") //
                && args[2].equals("file") && args[3].equals("by")) {

            if (!args[4].equals("masterkey") && !args[4].equals("binderId")) {
                console.error("tool.message.command.error");
                usage(console);
                return;
            }

            try {
                Application.init(null);
            } catch (Exception e) {
                console.error(e, "import.master.command.error");
            }

            SyncMaster sm = new SyncMaster();

            String masterKey = null;
            try {
                // With exactly five tokens the value is absent, and the resulting
                // ArrayIndexOutOfBoundsException becomes an error plus the usage text.
                masterKey = args[5];
            } catch (ArrayIndexOutOfBoundsException e) {
                console.error("tool.message.command.error");
                usage(console);
                return;
            }

            // The separator defaults to comma and is read only when at least eight tokens are
            // given, so a trailing 'separator' with no value (seven tokens) leaves comma in place.
            separator = "comma";
            if (args.length >= 8) {
                if (!args[6].equals("separator")) {
                    console.error("tool.message.command.error");
                    usage(console);
                    return;
                } else {
                    separator = args[7];
                    if (!separator.equals("comma") && !separator.equals("tab")) {
                        console.error("tool.message.command.error");
                        usage(console);
                        return;
                    }
                }
            }
            String filePath = null;
            try {
                // バインダID → マスタキーを取得後にコントロールファイル作成
                if (StringUtils.isNumeric(masterKey)) {
                    // StringUtils.isNumeric on the value decides whether it is treated as a binder
                    // id; the masterkey/binderId keyword does not. So 'by masterkey 123' is looked
                    // up as binder 123, and 'by binderId TEST' is treated as master key TEST.
                    Binder binder = BRD.getBinderDAO().findById(Long.parseLong(masterKey));
                    Master master = binder.getMaster();
                    List<String> masterKeys = master.getAllMasterKeys();
                    // A binder's master can return several keys. One control file is generated per
                    // key, always in UTF-8, and each path is printed.
                    for (String targetMasterKey : masterKeys) {
                        filePath = sm.generateSQLLoaderControllFileToMasterKey(targetMasterKey,
                                "UTF-8", separator);
                        console.message("tool.message.command.filePath", filePath);
                    }
                } else {
                    filePath = sm.generateSQLLoaderControllFileToMasterKey(masterKey, "UTF-8",
                            separator);
                    console.message("tool.message.command.filePath", filePath);
                }
            } catch (SQLException | IOException e) {
                console.error(e, "tool.message.command.controllFile.error");
            }
            return;
        }

        // check queue first initialises the application; with exactly two tokens it then prints
        // the count for each status.
        if (args.length >= 2 && args[0].equals("check") && args[1].equals("queue")) {
            try {
                Application.init(null);
            } catch (Exception e) {
                console.error(e, "import.master.command.error");
            }

            if (args.length == 2) {
                // すべてのキューに対してステータスを表示
                try {
                    MasterQueueChecker mqc = new MasterQueueChecker();
                    mqc.showQueueStatusSummay(console);
                } catch (SQLException e) {
                    console.error(e, "tool.message.command.status.check.error");
                }
                return;
            }

            // An optional 'by' moves the subcommand one token to the right, so in both 'check
            // queue by id 7' and 'check queue latest max 5' the value sits at index 4.
            String command = args[2];
            if ("by".equals(command)) {
                command = args.length > 3 ? args[3] : "";
            }

            switch (command) {

            case "latest":

                MasterQueueChecker mqc = new MasterQueueChecker();
                // Without a max clause the no-argument overload is used, and latest only labels
                // the error message with the default of 10.
                String latest = "10";

                // With five or more tokens, index 3 must be 'max' and index 4 must be numeric:
                // 'check queue latest max 5' shows five rows, while 'latest top 5' or 'latest max
                // x' gives an error. With exactly four tokens the fourth is ignored and ten rows
                // are shown.
                if (args.length >= 5) {
                    latest = args[4];
                    if ("max".equals(args[3]) && StringUtils.isNumeric(latest)) {
                        try {
                            mqc.showQueueStatusLatest(console, Integer.valueOf(latest));
                        } catch (NumberFormatException | SQLException e) {
                            console.error(e, "tool.message.command.latest.check.error", latest);
                        }
                    } else {
                        console.error("tool.message.command.error");
                        usage(console);
                    }
                    return;
                }

                try {
                    mqc.showQueueStatusLatest(console);
                } catch (SQLException e) {
                    console.error(e, "tool.message.command.latest.check.error", latest);
                }
                break;

            case "id":
                // キューIDを指定して、ステータスを表示
                String id = args.length > 4 ? args[4] : null;
                // The id is read only from index 4, so only the 'by id <id>' form works. A missing
                // id is null, which isNumeric rejects.
                if (!StringUtils.isNumeric(id)) {
                    console.error("tool.message.command.error");
                    usage(console);
                    return;
                }
                try {
                    MasterQueueChecker mqc4id = new MasterQueueChecker();
                    mqc4id.showQueueStatus(id, console);
                } catch (SQLException e) {
                    console.error(e, "tool.message.command.status.check.error");
                }
                break;

            case "status":
                // ステータスを指定して、そのステータスのキューを表示
                String targetStatus = args.length > 4 ? args[4].toUpperCase() : "";
                // The status is upper-cased first, so 'wait' matches WAIT. Anything other than the
                // four queue states is rejected, and so is a missing value.
                if (!SyncMaster.QueueStatus.WAIT.toString().equals(targetStatus)
                        && !SyncMaster.QueueStatus.PROCESSING.toString().equals(targetStatus)
                        && !SyncMaster.QueueStatus.SUCCESS.toString().equals(targetStatus)
                        && !SyncMaster.QueueStatus.FAILURE.toString().equals(targetStatus)) {

                    console.error("tool.message.command.error");
                    usage(console);
                    return;
                }

                String limit = "10";
                // The limit clause is optional. Index 5 must be 'limit' with the value at index 6,
                // as in 'check queue by status failure limit 3'. The value is passed on as a
                // string without a numeric check.
                if (args.length >= 6) {
                    if ("limit".equals(args[5])) {
                        try {
                            limit = args[6];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            console.error("tool.message.command.error");
                            usage(console);
                            return;
                        }
                    } else {
                        console.error("tool.message.command.error");
                        usage(console);
                        return;
                    }
                }

                try {
                    MasterQueueChecker mqc4status = new MasterQueueChecker();
                    mqc4status.showQueueStatus(targetStatus, limit, console);
                } catch (SQLException e) {
                    console.error(e, "tool.message.command.status.check.error");
                }
                break;
            // Any other subcommand, such as 'check queue foo', ends in the error and usage text.
            default:
                console.error("tool.message.command.error");
                usage(console);
            }
            return;
        }
        // None of the four recognised forms matched; an empty argument array also ends here.
        console.error("tool.message.command.error");
        usage(console);
    }
}
