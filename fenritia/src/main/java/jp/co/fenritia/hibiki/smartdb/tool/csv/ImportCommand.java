/*
 * Dispatches the import console command to one of three importers, chosen by its first argument:
 * documents goes to CSVImport, schedule to QuartzCommands and definitions to
 * BinderDefinitionsImport. Each importer receives the full argument array, including that first
 * token, and parses the rest itself. The completion and help text describe the same forms.
 */
package jp.co.fenritia.hibiki.smartdb.tool.csv;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.FileNameCompletor;

import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.hibiki.smartdb.tool.binder.BinderDefinitionsImport;
import jp.co.fenritia.hibiki.smartdb.tool.quartz.QuartzCommands;

/**
 * データをインポートするためのコマンドです。
 * 
 */
public class ImportCommand implements Command {
    /**
     * {@inheritDoc}
     */
    public void execute(Console console, final String[] args) {
        // At least two tokens are required before dispatch, so a bare 'import documents' is
        // rejected here with an error and the help text and never reaches an importer.
        if (args.length < 2) {
            console.error("tool.message.command.error");
            usage(console);
            return;
        }
        if ("documents".equals(args[0])) {
            new CSVImport().execute(console, args);
        } else if ("schedule".equals(args[0])) {
            // Unlike the other two handlers, the schedule handler is also given this command
            // object along with the console and arguments.
            QuartzCommands.execute(console, this, args);
        } else if ("definitions".equals(args[0])) {
            new BinderDefinitionsImport().execute(console, args);
        } else {
            // An unrecognised first token prints only the help text, with no error message before
            // it.
            _usage(console);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Completor getCompletions() {
        // Completion follows the token order import, one of the three kinds, from, a file name,
        // into, binder.
        return new ArgumentCompletor(Tool.completors("import", new String[] { "documents",
                "schedule", "definitions" }, "from", new FileNameCompletor(), "into", "binder",
                null));
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return new MessageTool().get("import.message.help", "BRD_Tool");
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return "import";
    }

    /**
     * {@inheritDoc}
     */
    public void usage(Console console) {
        _usage(console);
    }

    /**
     * ヘルプを表示します。
     * 
     * @param console
     *            コンソール
     */
    public static void _usage(Console console) {
        MessageTool mt = new MessageTool();
        console.message("import.message.help");
        console.message("import.message.usage");
        console.println("documents from <CSVファイル> into binder <バインダID>[as user <ユーザMID>][using <キャラクタセット>][ignoring errors] "
                + mt.get("import.message.option.cmd", "BRD_Tool"));
        console.println("　　　　　　　　<キャラクタセット>   "
                + mt.get("check.message.option.charset", "BRD_Tool"));
        console.println();
        console.println("definitions from <ZIPファイル> into binder <バインダID OR バインダキー>");
        console.println();
    }
}
