package jp.co.fenritia.hibiki.smartdb.tool.backup;

import java.io.File;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;

/**
 * バインダのバックアップを取るCommand。
 */
public class BackupCommand implements Command {

    @Override
    public void execute(Console console, String[] args) {
        // Exactly four words are accepted. Because the length is fixed, args.length - 2 and
        // args.length - 4 always mean indexes 2 and 0, so the form checked is binder, id, to,
        // file.
        if (args.length != 4) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }
        if (!"to".equals(args[args.length - 2])) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }
        if (!"binder".equals(args[args.length - 4])) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }

        final Long binderId = Tool.getBinderId(console, args[1]);
        if (binderId == null) {
            return;
        }

        // Initialization happens only after the id resolves, so malformed input never reaches the
        // database layer.
        if (!Tool.initSmartDB(console)) {
            return;
        }

        final File outputFile = new File(args[3]);
        if (new BinderBackup().backup(console, binderId, outputFile)) {
            console.message("backup.message.success");
        } else {
            console.message("backup.message.failed");
        }
    }

    @Override
    public String getDescription() {
        return new MessageTool().get("backup.message.helpinfo", "BRD_Tool");
    }

    @Override
    public String getName() {
        return "backup";
    }

    @Override
    public void usage(Console console) {
        console.message("backup.message.helpinfo");
        console.message("backup.message.usage");
        console.message("backup.message.explain");
        console.println();
    }

    @Override
    public Completor getCompletions() {
        return new SimpleCompletor(new String[] { "backup binder" });
    }


}
