/*
 * Implements the console "upgrade" command. execute reads the first argument as check or exec,
 * initializes the application once, asks UpgradeFactory to choose one UpgradeManager from
 * versionMap's values using the full argument array, and then hands that manager the remaining
 * arguments. Each manager keeps a reference back to this instance and uses its protected helpers
 * to list binders, look up a binder by key, fetch a binder's cabinet and map cabinet ids to binder
 * ids. UpgradeAll, usage and the tab completor each walk Version.values() and look every constant
 * up in versionMap. execute and usage both call init before anything reads Application, and the
 * inited flag turns later init calls into no-ops.
 */
package jp.co.fenritia.hibiki.smartdb.tool.upgrade;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionJDBC;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * Upgrade :upgradeコマンド定義
 * UpgradeManagerで定義されている処理以外で、バージョン毎の関連情報の
 * 保持及び、バージョン毎に存在するUpgradeManagerの実装の呼び出し処理を
 * 定義する。
 *
 */
public class Upgrade implements Command {

    /** 初期化フラグ(初期化済みか否か) */
    private boolean inited;

    /**
     * 処理種別
     *　CHECK:指定されたバインダーIDに該当するリポジトリについて、ユーティリティの適用の必要性
     *        の有無を判断する。
     *　EXEC:指定されたバインダーIDに該当するリポジトリについて、ユーティリティを実行する。
     *
     */
    public enum Work {
        /**
         * These values only record which word the first argument held; execute then calls either
         * check or exec on the chosen manager.
         */
        CHECK, EXEC
    }

    /**
     * ユーティリティ種別
     * 各リリースに対応してUpgradeマネージャーが1つ割り当てられるため
     * ここでユーティリティで定義されるupgrade種別を定義しておく。
     * ALLはその他のすべてのUpgradeManager定義を含むものとし、その他の
     * バージョンに依存する実装の一括処理を定義するものとする。
     */
    public enum Version {
        /**
         * The declaration order matters, because UpgradeAll, usage and the completor all iterate
         * Version.values(). Versions are checked, executed and listed in this order, with ALL
         * first wherever it is not skipped.
         */
        ALL,
        V3_2_1,
        V3_4_5,
        V3_5_0,
        V3_6_0,
        V4_0_0,
    }

    /**
     *  upgradeManagerインターフェースの実装クラスとUpgradeVersionとのマッピング定義Map
     *  ユーティリティで定義されるupgrde種別(UpgradeVersion)毎に、UpgradeManagerの実装クラス
     *  のオブジェクトを割り当てる。
     */
    private final Map<Version, UpgradeManager> versionMap = ImmutableMap.<Version, UpgradeManager>builder()
            .put(Version.ALL, new UpgradeAll(this))
            .put(Version.V3_2_1, new Upgrade321(this))
            .put(Version.V3_4_5, new Upgrade345(this))
            .put(Version.V3_5_0, new Upgrade350(this))
            .put(Version.V3_6_0, new Upgrade360(this))
            .put(Version.V4_0_0, new Upgrade400(this))
            .build();

    /**
     * Handles a bare "upgrade check" or "upgrade exec" by fanning out to every other manager,
     * which it reaches through parent.getUpgradeManager. Every non-ALL Version must therefore have
     * an entry in versionMap.
     */
    private static class UpgradeAll implements UpgradeManager {

        /** upgrade コマンド入力候補(コンソールのtab補完用) */
        private static String[] candidateArray = { "upgrade check", "upgrade exec" };

        /** 親Upgradeクラスインスタンスのリファレンス */
        private final Upgrade parent;

        /**
         * UpgradeAllのコンストラクタ
         * @param parent Upgradeクラスのインスタンス
         */

        public UpgradeAll(Upgrade parent) {
            // This instance is built while Upgrade's versionMap field is still being initialized.
            // The constructor therefore only stores parent, and parent's map is read later, when a
            // command runs.
            this.parent = parent;
        }

        /**
         * コマンドのエントリーライン入力時にコール入力候補一覧を返す
         */
        @Override
        public List<String> getCandidateList() {
            // Arrays.asList wraps the static array, so the list is fixed-size and backed by
            // candidateArray. The completor only copies from it.
            return Arrays.asList(candidateArray);
        }

        /**
         * check時のコマンド実行方法を返す。
         * check操作は、システム上の全てのリポジトリを対象として、必要
         * なアップデート処理の有無を表示する。
         */
        @Override
        public List<String> getCheckUsages() throws Exception {
            MessageTool m = new MessageTool();
            // A fixed run of spaces separates the command text from the message text, which is
            // looked up by key.
            return ImmutableList.of("check                         " + m.get("upgrade.message.check.all", "BRD_Tool"));
        }

        /**
         * exec時のコマンド実行方法を返す。
         * execの場合は、checkを行い、対応が必要なリポジトリが存在する場合
         * それら全てに対してアップデート処理を実施する。
         */
        @Override
        public List<String> getExecUsages() throws Exception {
            MessageTool m = new MessageTool();
            return ImmutableList.of("exec                          " + m.get("upgrade.message.exec.all", "BRD_Tool"));
        }

        /**
         * check処理
         */
        @Override
        public void check(Console console, String[] args) {
            // args is ignored, because isMyCommand only accepts a single word, so nothing follows
            // it.
            checkAll(console);
        }

        /**
         * exec処理
         */
        @Override
        public void exec(Console console, String[] args) {
            execAll(console);
        }

        /**
         * 全upgradeの処理結果を確認する。
         *
         * 操作フロー
         * （１）各バージョンの各処理確認メソッドを呼び出し、処理が必要な全
         *      バージョンの処理種別を確認する。
         * （２）各バージョン毎の確認が開始時に、システム上の全てのリポジトリ
         *      について状態確認を行い、最低一つのリポジトリに対して対応が必要
         *      な場合は、実際の関連処理確認メソッドを呼び出す。
         *
         * 基本的に各具体的なupgrade処理の内容は、各バージョン毎の実装クラス
         * のメソッドとして定義する。
         */
        @Override
        public void checkAll(Console console) {
            // The aggregate check runs first, so one summary line replaces the per-version lines.
            // When something is outdated, each version's isUpToDate then runs again inside the
            // loop.
            try {
                //最低一つのテーブルで必要な処理が必要
                if (this.isUpToDate()) {
                    this.printEverythingUpToDateMessage(console);
                    return;
                }

                // 各バージョンで必要なupgrade構築処理を実施する。
                for (Version ver : Version.values()) {
                    if (ver != Version.ALL) {
                        // With ALL skipped, each version from V3_2_1 to V4_0_0 prints either its
                        // own up-to-date line or its detailed check output.
                        UpgradeManager upgrader = parent.getUpgradeManager(ver);
                        //最低一つのテーブルで必要な処理が必要
                        if (upgrader.isUpToDate()) {
                            upgrader.printEverythingUpToDateMessage(console);
                        } else {
                            upgrader.checkAll(console);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from a version's isUpToDate, ends the loop. Later
                // versions are not checked, and a single error is reported under the command name
                // "upgrade check".
                console.error(e, "tool.error.command.error", "upgrade check");
            }
        }

        @Override
        public void execAll(Console console) {
            // This follows the same pattern as checkAll, but it runs execAll only for versions
            // that report they are not up to date.
            try {
                //最低一つのテーブルで必要な処理が必要
                if (this.isUpToDate()) {
                    this.printEverythingUpToDateMessage(console);
                    return;
                }

                // After the exec, each version prints its up-to-date message whether or not
                // anything was run for it.
                for (Version ver : Version.values()) {
                    if (ver != Version.ALL) {
                        UpgradeManager upgrader = parent.getUpgradeManager(ver);
                        //最低一つのテーブルで必要な処理が必要
                        if (!upgrader.isUpToDate()) {
                            upgrader.execAll(console);
                        }
                        upgrader.printEverythingUpToDateMessage(console);
                    }
                }
            } catch (Exception e) {
                // An exception from one version stops the loop, so the versions after it are not
                // executed.
                console.error(e, "tool.error.command.error", "upgrade exec");
            }
        }

        /**
         * Claims only a bare "check" or "exec" with no further argument. Version-specific commands
         * are left to other managers.
         */
        @Override
        public boolean isMyCommand(String[] args) {
            return (args.length == 1) && ("check".equals(args[0]) || "exec".equals(args[0]));
        }

        /**
         * 最低一つのアップデート対象リポジトリが存在すれば、最新ではないと判断する。
         */
        @Override
        public boolean isUpToDate() throws Exception {
            // The loop stops at the first version that is not up to date, so later versions are
            // not examined. Any exception propagates to the caller, which reports it in its own
            // catch.
            for (Version ver : Version.values()) {
                if (ver != Version.ALL) {
                    if (!parent.getUpgradeManager(ver).isUpToDate()) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public void printEverythingUpToDateMessage(Console console) {
            // This text is fixed English, unlike the usage lines, which are fetched by message
            // key.
            console.println("======== " + "Everything is up-to-date." + " ========");
        }
    }

    @Override
    public String getName() {
        return "upgrade";
    }

    @Override
    public String getDescription() {
        return new MessageTool().get("upgrade.message.help", "BRD_Tool");
    }


    /**
     * upgradeコマンドの操作を受け付ける。
     */
    @Override
    public void execute(Console console, String[] args) {

        Work work;
        // Missing or unknown first words are rejected before init runs. However, usage calls init
        // itself, so the application is still initialized on this path.
        if (args.length == 0) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }else if ("check".equals(args[0])) {
            work = Work.CHECK;
        } else if ("exec".equals(args[0])) {
            work = Work.EXEC;
        } else {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }
        // システム初期化
        try {
            // If init fails, the stack trace goes to standard error and an error goes to the
            // console. inited stays false, so the next command tries to initialize again.
            this.init();
        } catch (Exception e) {
            e.printStackTrace();
            console.error(e, "tool.message.error.init");
            return;
        }

        //　アップグレード処理の実装をファクトリーから取得する。
        UpgradeManager upman = UpgradeFactory.getInstance().getUpgradeManagerInstance(versionMap.values(), args);
        if (upman == null) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }

        //配列で第2要素以降の情報を取り出し、check/exec関数のパラメータとする。
        String[] arguments = Arrays.copyOfRange(args, 1, args.length);
        //checkもしくは実際の処理を実施する。
        if (work == Work.CHECK) {
            // Managers get the args without the work word. For "exec doc-read-index 42" the
            // arguments are {"doc-read-index", "42"}, which is why Upgrade345 reads the binder key
            // at index 1.
            upman.check(console, arguments);
        } else {
            upman.exec(console, arguments);
        }
    }


    /**
     * システム初期化
     */
    private void init() throws Exception {
        // inited is set only after Application.init returns. A failure at any step below leaves it
        // false, and the whole sequence is retried on the next call.
        if (inited) {
            return;
        }
        // If the temporary directory fails validation, neither the property is set nor
        // Application.init is run.
        Tool.validateTmpDir();
        // The property is set before Application.init so that startup skips the schema check.
        System.setProperty("hibiki.system.database.check-schema-on-startup", "false");
        // A null ServletContext is passed, and the cast fixes the parameter type the call is
        // resolved against.
        Application.init((ServletContext) null);
        inited = true;
    }

    /**
     * コマンドの使用方法を出力する。
     */
    @Override
    public void usage(Console console) {
        // The usage text is printed only for Oracle or MySQL. Any other product, and any init
        // failure, is reported as an init error instead.
        try {
            // init is needed here because the database product name comes from the initialized
            // application. A failure lands in the same catch and is reported as an init error.
            init();
            String dbProductName = Application.getHibikiApplication().getDatabaseProductName();
            if(!(DatabaseSessionJDBC.isOracle(dbProductName)
                    || DatabaseSessionJDBC.isMysql(dbProductName))) {
                throw new Exception("Unsupported Database \""+dbProductName+"\"");
            }

            console.message("upgrade.message.help");
            console.message("upgrade.message.usage");

            final List<String> optionUsages = Lists.newArrayList();

            // For each version, its check usages are listed first and its exec usages second, ALL
            // included.
            for (Version ver : Version.values()) {
                // Because ALL comes first, the plain check and exec lines lead the list. An
                // exception from any manager's usage lookup aborts the listing after the help and
                // usage messages have already been printed.
                optionUsages.addAll(getUpgradeManager(ver).getCheckUsages());
                optionUsages.addAll(getUpgradeManager(ver).getExecUsages());
            }

            for (String optionUsage : optionUsages) {
                console.println(optionUsage);
            }
            // The blank line ends the usage block.
            console.println();
        } catch (Exception e) {
            console.error(e, "tool.message.error.init");
            return;
        }
    }

    @Override
    public Completor getCompletions() {
        // A new completor is created on each call. It holds this instance so that it can read
        // versionMap.
        return new UpgradeCommandCompletor(this);
    }

    /**
     * コンソールのコマンド入力時にtabキーを押下された場合の(コマンド)入力候補
     * を設定する。
     */

    private static class UpgradeCommandCompletor extends SimpleCompletor {

        private final Upgrade upgrade;

        public UpgradeCommandCompletor(Upgrade upgrade) {
            // The candidate array starts empty and is replaced on every complete call.
            super(new String[] {});
            this.upgrade = upgrade;
        }

        @Override
        public int complete(final String buffer, int cursor, List candidates) {
            final List<String> candidateList = Lists.newArrayList();

            // A static nested class can read the outer instance's private field through the
            // reference it holds.
            final Map<Version, UpgradeManager> vMap = upgrade.versionMap;

            for (Version version : Version.values()) {
                // Every Version constant needs an entry in versionMap; otherwise upman is null
                // here and the completion fails.
                UpgradeManager upman = vMap.get(version);
                candidateList.addAll(upman.getCandidateList());
            }

            // The candidates are rebuilt from every manager before SimpleCompletor matches the
            // buffer against them.
            setCandidateStrings(candidateList.toArray(new String[candidateList.size()]));
            return super.complete(buffer, cursor, candidates);
        }
    }

    /**
     * バージョンに対応する適切なUpgradeManager実装インスタンスを取得する。
     * @param version バージョン
     * @return バージョンに対応した、UpgradeManagerの実装クラスインスタンスを返す。
     */
    private UpgradeManager getUpgradeManager(Version version) {
        // Returns null for a version without an entry. The callers in this file use the result
        // without checking it.
        return versionMap.get(version);
    }


    /**
     * 各Upgradeで利用するユーティリティメソッド
     */

    protected List<Binder> getBinderList(Console console) {
        // Only SQLException is caught, reported and turned into null, so callers must test for
        // null, as Upgrade345 does. Other exceptions propagate.
        try {
            return BinderService.singleton.getBinderList();
        } catch (SQLException e) {
            console.error(e, "tool.error.getBinderList");
            return null;
        }
    }

    /**
     * This overload and the two below pass one, two or three form item classes to BinderService,
     * and they handle errors the same way.
     */
    protected List<Binder> getBinderList(Console console,
            Class<? extends AbstractFormItem> itemClass) {
        try {
            return BinderService.singleton.getBinderList(itemClass);
        } catch (SQLException e) {
            console.error(e, "tool.error.getBinderList");
            return null;
        }
    }

    protected List<Binder> getBinderList(Console console,
            Class<? extends AbstractFormItem> itemClass1,
            Class<? extends AbstractFormItem> itemClass2) {
        try {
            return BinderService.singleton.getBinderList(itemClass1, itemClass2);
        } catch (SQLException e) {
            console.error(e, "tool.error.getBinderList");
            return null;
        }
    }

    protected List<Binder> getBinderList(Console console,
            Class<? extends AbstractFormItem> itemClass1,
            Class<? extends AbstractFormItem> itemClass2,
            Class<? extends AbstractFormItem> itemClass3) {
        try {
            return BinderService.singleton.getBinderList(itemClass1, itemClass2, itemClass3);
        } catch (SQLException e) {
            console.error(e, "tool.error.getBinderList");
            return null;
        }
    }

    protected Binder getBinder(Console console, String binderKey) {
        // Lookup failures arrive as RuntimeException, which is reported with the key before null
        // is returned. Upgrade345 then also prints noSuchBinder for that null, so a failed lookup
        // shows two messages.
        try {
            Binder binder = BRD.getBinderDAO().findByKey(binderKey);
            // Returns null when the key is not found, and also when the binder's type is not 1.
            if (binder == null || binder.getType() != Binder.TYPE_BINDER) {
                return null;
            }
            return binder;
        } catch (RuntimeException e) {
            console.error(e, "tool.error.getBinder", binderKey);
            return null;
        }
    }

    /**
     * Returns null when the binder has no cabinet, after printing a message. A BinderException is
     * reported without its stack trace.
     */
    protected SmartCabinet getCabinet(Console console, Binder binder) {
        try {
            SmartCabinet cabinet = binder.getSmartCabinet();
            if (cabinet == null) {
                console.message("tool.message.noCabinet", String.valueOf(binder.getId()),
                        binder.getName());
                return null;
            }
            return cabinet;
        } catch (BinderException e) {
            // A failed lookup and a missing cabinet both identify the binder by id and name, but
            // under different message keys.
            console.error("tool.error.getCabinet",
                    String.valueOf(binder.getId()), binder.getName());
            return null;
        }
    }

    /**
     * Maps cabinet_id to binder_id for rows with binder_type 1. If a cabinet id appears twice, the
     * later row overwrites the earlier one.
     */
    protected Map<Long, Long> getDbId2BinderIdMap() throws SQLException {
        // Unlike the helpers above, this method does not catch SQLException; it passes it to the
        // caller.
        final String sql = "select cabinet_id, binder_id from tbl_brd_binder where binder_type=?";
        return new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<Map<Long, Long>>(){
            @Override
            public Map<Long, Long> handle(ResultSet rs) throws SQLException {
                Map<Long, Long> result = Maps.newHashMap();
                while (rs.next()) {
                    // getLong returns 0 for an SQL NULL, so a row with a NULL cabinet_id is stored
                    // under key 0.
                    result.put(rs.getLong("cabinet_id"), rs.getLong("binder_id"));
                }
                return result;
            }
        }, 1);
    }

}
