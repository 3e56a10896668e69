package jp.co.fenritia.hibiki.smartdb.tool.backup;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.quartz.embedded.HibikiQuartz;
import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.Main;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.hibiki.smartdb.tool.upgrade.Upgrade350;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderNotify;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;

import org.quartz.SchedulerException;

/**
 * バインダをリストアするCommand。
 */
public class RestoreCommand implements Command {

    @Override
    public void execute(Console console, String[] args) {
        // At least four words are required: binder, id, from, file. The positions are fixed
        // indexes 0 to 3.
        if (args.length < 4) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }
        if (!"from".equals(args[2])) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }
        if (!"binder".equals(args[0])) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }

        // バインダのインデックスを作り直すか。デフォルトはtrue
        boolean isCreateIndex = true;
        // A fifth word must be "index", and a sixth is then required. Boolean.valueOf yields true
        // only for "true" in any letter case, so values such as "yes" or "1" turn index rebuilding
        // off.
        if (5 <= args.length) {
            // 5つ目の引数はindex
            try {
                if (!"index".equals(args[4])) {
                    console.error("tool.message.command.error");
                    usage(console);
                    return;
                }
                // 6つ目の引数はインデックスを作り直すか
                isCreateIndex = Boolean.valueOf(args[5]);
            } catch (ArrayIndexOutOfBoundsException e) {
                // 6番目の引数が存在しない場合
                console.error("tool.message.command.error");
                usage(console);
                return;
            }
        }

        final Long binderId = Tool.getBinderId(console, args[1]);
        if (binderId == null) {
            return;
        }

        if (!Tool.initSmartDB(console)) {
            return;
        }
        final File inputFile = new File(args[3]);
        if (new BinderBackup().restore(console, binderId, inputFile, isCreateIndex)) {
            console.message("restore.message.success");
        } else {
            console.message("restore.message.failed");
        }

        // スケジュール再設定
        BinderNotifyService notifyService = BinderNotifyService.getInstance();
        Binder binder = new BinderDAO().findById(binderId);
        List<BinderNotify> list = notifyService.findAll(binder);
        // The scheduler is created lazily on the first enabled cron notification, so a binder
        // without one never starts Quartz. One instance serves all notifications and is shut down
        // in finally, and errors during shutdown are ignored.
        HibikiQuartz hibikiQuartz = null;
        try {
            for (BinderNotify notify : list) {
                if (notify.getType().equals("cron") && notify.isEnableNotify()) {
                    if (hibikiQuartz == null) {
                        hibikiQuartz = createLocalScheduler();
                    }
                    notifyService.scheduleTimerBinderNotify(binder, notify, hibikiQuartz);
                }
            }
        } catch (Exception e) {
            // A failure while scheduling one notification skips the remaining ones and only prints
            // a message. The command still continues to the del-table step.
            console.message("Failed to scheduled quartz job.");
        } finally {
            if (hibikiQuartz != null) {
                try {
                    hibikiQuartz.shutdown();
                } catch (Exception e) {
                    // 終了時のエラーは無視する
                }
            }
        }

        // 削除用テーブルとデータの準備
        try {
            // SQL errors are reported together with the binder id. An interrupt prints the command
            // text, including the file name, and aborts.
            Upgrade350.requireDelTableAndData(binderId);
        } catch (SQLException e) {
            console.error(e, "tool.error.command.dberror", "require del table and del data for binder " + binderId);
        } catch (InterruptedException e) {
            console.formatln("Command \"%s\" has been interrupted, abort.", String.format("restore binder %s from %s", binderId, args[3]));
        }
    }

    /**
     * スケジューラを立ち上げるためのヘルパー。
     * @return スケジューラ
     * @throws SchedulerException quartzの初期化に失敗
     */
    private HibikiQuartz createLocalScheduler() throws SchedulerException {
        // The only property set points Quartz's hibikidb data source at the Hibiki XML found by
        // Main.findHibikiXml, so scheduled jobs are stored through the data source that file
        // defines.
        Properties props = new Properties();
        // Hibikiの設定XMLに定義されたDataSourceを利用するよう設定
        props.put("org.quartz.dataSource.hibikidb.xmlFile",
                Main.findHibikiXml().getAbsolutePath());

        return HibikiQuartz.connectToHibikiJobStore(props);
    }

    @Override
    public String getDescription() {
        return new MessageTool().get("restore.message.help", "BRD_Tool");
    }

    @Override
    public String getName() {
        return "restore";
    }

    @Override
    public void usage(Console console) {
        console.message("restore.message.help");
        console.message("restore.message.usage");
        console.message("restore.message.explain");
        console.println();
    }

    @Override
    public Completor getCompletions() {
        return new SimpleCompletor(new String[] { "restore binder" });
    }
}
