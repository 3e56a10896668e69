/*
 * Implements the export console command as a dispatcher. After checking the word count, it passes
 * the same arguments to CSVExport for documents or to BinderDefinitionsExport for definitions.
 * Both of those print the shared usage through the static _usage, so they can show it without an
 * ExportCommand instance.
 */
package jp.co.fenritia.hibiki.smartdb.tool.csv;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.FileNameCompletor;

import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.hibiki.smartdb.tool.binder.BinderDefinitionsExport;

public class ExportCommand implements Command {

	public void execute(Console console, String[] args) {
		// Six words fit both forms, and eight fit only the documents form with using. An
		// eight-word definitions command passes this check but is then rejected by
		// BinderDefinitionsExport.
		if (args.length != 6 && args.length != 8) {
			console.error("tool.message.command.error");
			usage(console);
			return;
		}

		if ("documents".equals(args[0])) {
			new CSVExport().execute(console, args);
		} else if("definitions".equals(args[0])) {
			new BinderDefinitionsExport().execute(console, args);
		} else {
			console.error("tool.message.command.error");
			usage(console);
			return;
		}
	}

	public Completor getCompletions() {
		return new ArgumentCompletor(Tool
				.completors("export",
						new String[] { "documents", "definitions"}, "from", "binder", null,
						"to", new FileNameCompletor(), null));
	}

	public String getDescription() {
		return new MessageTool().get("export.message.help", "BRD_Tool");
	}

	public String getName() {
		return "export";
	}

	public void usage(Console console) {
		_usage(console);
	}

	/**
	 * Lists the documents form with its optional charset and the definitions form, which takes
	 * either a binder id or a key.
	 */
	public static void _usage(Console console) {
		MessageTool mt = new MessageTool();
		console.message("export.message.help");
		console.message("export.message.usage");

		console.formatln("documents from binder <%s> to <%s> [using <%s>]",
				mt.get("export.message.parameter.binderId", "BRD_Tool"),
				mt.get("export.message.parameter.csvFile", "BRD_Tool"),
				mt.get("export.message.parameter.charset", "BRD_Tool"));

		console.formatln("　　　　　　　　<%s>   %s",
				mt.get("export.message.parameter.charset", "BRD_Tool"),
				mt.get("export.message.option.charset", "BRD_Tool"));

		console.println("");

		console.formatln("definitions from binder <%s OR %s> to <%s>",
				mt.get("export.message.parameter.binderId", "BRD_Tool"),
				mt.get("export.message.parameter.binderKey", "BRD_Tool"),
				mt.get("export.message.parameter.zipFile", "BRD_Tool"));

		console.println();
	}
}
