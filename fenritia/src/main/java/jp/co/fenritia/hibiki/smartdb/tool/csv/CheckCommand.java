/*
 * Implements the check command, which tests a CSV file against a binder for either update or
 * import. The arguments are checked for length and fixed words, then the binder id and a readable
 * file are resolved, a charset is chosen and the database is initialised. args[4] then selects
 * CSVImport.checkUpdate or CSVImport.checkImport, each called with false as its last argument. A
 * non-null result prints the matching success message.
 */
package jp.co.fenritia.hibiki.smartdb.tool.csv;

import java.io.File;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.FileNameCompletor;

import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;

public class CheckCommand implements Command {

	public void execute(Console console, String[] args) {
		if (args.length != 8 && args.length != 10) {
			console.error("tool.message.command.error");
			usage(console);
			return;
		}

		// The null entries line up with the file in args[2], the mode in args[4] tested below, and
		// the in or into word in args[5] that the completions offer.
		if (args.length == 8
				&& !Tool.containsFixedKeywords(args, new String[] { "documents", "from", null,
						"for", null, null, "binder" })) {
			// Unlike the failed length check, a keyword mismatch prints only the usage, without
			// the error message.
			usage(console);
			return;
		}

		if (args.length == 10
				&& !Tool.containsFixedKeywords(args, new String[] { "documents", "from", null,
						"for", null, null, "binder", null, "using" })) {
			usage(console);
			return;
		}

		// バインダID
		Long binderId = Tool.getBinderId(console, args[7]);
		if(binderId == null) {
			usage(console);
			return;
		}

		// CSVファイル
		File inputFile = new File(args[2]);

		if (!inputFile.canRead()) {
			console.error("tool.error.cannotReadFile", inputFile.getAbsolutePath());
			return;
		}

		// charset
		String charset = "UTF-8";
		if (args.length == 10) {
			charset = args[9];
		}
		// The allowed charsets are MS932, UTF-8 and EUC-JP, with ShiftJIS mapped to MS932. The
		// comparison is case-sensitive, so ms932 typed in lower case is rejected.
		if (charset.equals("ShiftJIS")) {
			charset = "MS932";
		}
		if (!"MS932".equals(charset) && !"UTF-8".equals(charset) && !"EUC-JP".equals(charset)) {
			console.error("tool.message.command.error");
			usage(console);
			return;
		}

		if (!Tool.initSmartDB(console))
			return;

		// A mode other than update or import is only detected here, after the database has already
		// been initialised.
		if ("update".equals(args[4])) {
			// A null result means the check did not pass, so no success message is printed.
			if (CSVImport.checkUpdate(console, binderId, inputFile, charset, false) != null) {
				console.message("csv.checkUpdateOkay", inputFile.getAbsolutePath());
			}
		} else if ("import".equals(args[4])) {
			if (CSVImport.checkImport(console, binderId, inputFile, charset, false) != null) {
				console.message("csv.checkImportOkay",
						inputFile.getAbsolutePath());
			}
		} else {
			usage(console);
		}
	}

	public Completor getCompletions() {
		return new ArgumentCompletor(Tool.completors("check", "documents",
				"from", new FileNameCompletor(), "for",
				Tool.completors(Tool.fixedTermCompletion("update"), Tool
						.fixedTermCompletion("import")), Tool.completors(
						Tool.fixedTermCompletion("in"), Tool
								.fixedTermCompletion("into")), "binder", null));
	}

	public String getDescription() {
		return new MessageTool().get("check.message.help", "BRD_Tool");
	}

	public String getName() {
		return "check";
	}

	public void usage(Console console) {
		MessageTool mt = new MessageTool();
		console.message("check.message.help");
		console.message("check.message.usage");
		console.println("documents from <CSVファイル> for update in binder <バインダID>[using <キャラクタセット>]  "
				+ mt.get("check.message.option.update", "BRD_Tool"));
		console.println("documents from <CSVファイル> for import into binder <バインダID>[using <キャラクタセット>]  "
				+ mt.get("check.message.option.import", "BRD_Tool"));
		console.println("　　　　　　　　<キャラクタセット>   "
				+ mt.get("check.message.option.charset", "BRD_Tool"));
		console.println();
	}
}
