/*
 * Runs the "update" console command, which updates documents in a binder from a CSV file. It
 * parses the arguments, resolves the optional user and the binder ID, and checks that the file can
 * be read. It then initialises SmartDB and calls CSVImport.checkUpdate. Only when that returns a
 * column mapping does it call doUpdate with the mapping.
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
import jp.co.fenritia.insuite.smartcab.helper.ColumnMappingController;

import org.apache.commons.lang.ArrayUtils;

/**
 * 文書の更新用コマンド
 */
public class UpdateCommand implements Command {

	public void execute(Console console, String[] args) {

		// This guard also keeps the trailing-option check below from reading before index 0.
		if (args.length < 2) {
			console.error("tool.message.command.error");
			usage(console);
			return;
		}

		// デフォルトの文字コードを設定
		String charset = "UTF-8";
		String mid = null;
		// A trailing "ignoring errors" is removed before the length checks, so the lengths below
		// count only the main arguments.
		boolean ignoreErrors = false;

		//オプションの指定があるかチェック
		if ("ignoring".equals(args[args.length - 2])
				&& "errors".equals(args[args.length - 1])) {
			ignoreErrors = true;
			args = (String[]) ArrayUtils.subarray(args, 0, args.length - 2);
		}

		// For example, "update documents from a.csv in binder 12 as user u1 using EUC-JP ignoring
		// errors" is 13 tokens. After the option is stripped it has 11, so mid becomes "u1" and
		// charset becomes "EUC-JP".
		if (args.length != 6 && args.length != 8 && args.length != 9
				&& args.length != 11) {
			console.error("tool.message.command.error");
			usage(console);
			return;
		}

		// 引数の個数と実際に並んでいる文字列をチェック
		if (args.length == 6)   {
			if (!Tool.containsFixedKeywords(args, new String[] { "documents",
					"from", null, "in", "binder" })) {
				console.error("tool.message.command.error");
				usage(console);
				return;
			}
		}

		if (args.length == 8) {
			if (!Tool.containsFixedKeywords(args, new String[] { "documents",
					"from", null, "in", "binder", null, "using" })) {
				console.error("tool.message.command.error");
				usage(console);
				return;
			}
			charset = args[7];
		}

		if (args.length == 9) {
			if (!Tool.containsFixedKeywords(args, new String[] { "documents",
					"from", null, "in", "binder", null, "as", "user" })) {
				console.error("tool.message.command.error");
				usage(console);
				return;
			}
			mid = args[8];
		}

		if (args.length == 11) {
			if (!Tool
					.containsFixedKeywords(args, new String[] { "documents",
							"from", null, "in", "binder", null, "as", "user",
							null, "using" })) {
				console.error("tool.message.command.error");
				usage(console);
				return;
			}
			mid = args[8];
			charset = args[10];
		}

		// 文字コードのチェック
		if (charset.equals("ShiftJIS")) {
			charset = "MS932";
		}
		if ((!"MS932".equals(charset))
				&& (!"UTF-8".equals(charset))
				&& (!"EUC-JP".equals(charset))) {
			console.error("tool.message.command.error");
			usage(console);
			return;
		}

		// USERIDを取得
		Integer userId = null;
		// The user is looked up only when "as user" was given. Otherwise userId stays null when it
		// is passed to doUpdate.
		if (mid != null) {
			userId = Tool.getUserId(console, mid);
			if (userId == null) {
				usage(console);
				return;
			}
		}

		// BinderIDを取得
		Long binderId = Tool.getBinderId(console, args[5]);
		if (binderId == null) {
			usage(console);
			return;
		}

		// 入力ファイルの存在チェック
		File inputFile = new File(args[2]);
		// canRead returns false for a missing file as well as for an unreadable one.
		if (!inputFile.canRead()) {
			console.error("tool.error.cannotReadFile",
					inputFile.getAbsolutePath());
			return;
		}

		// SmartDB初期化
		if (!Tool.initSmartDB(console)) {
			return;
		}

		// CSVによる更新処理を行う。
		long start = System.currentTimeMillis();
		// checkUpdate runs before any update, and ignoreErrors is passed only to it. A null result
		// means the check failed and nothing is updated.
		ColumnMappingController c = CSVImport.checkUpdate(console, binderId, inputFile,
				charset, ignoreErrors);
		if (c == null) {
			return;
		}

		// The reported time is measured from before the check, so it covers both the check and the
		// update.
		if (CSVImport.doUpdate(console, binderId, inputFile, charset, c, userId)) {
			console.message("csv.updateOK.time",
					(System.currentTimeMillis() - start));
		}
	}

	/**
	 * 補完文字列を定義するオブジェクトを返します。
	 */
	@SuppressWarnings("unchecked")
	public Completor getCompletions() {
		// Completion follows the words up to the binder ID. A file-name completor is used for the
		// CSV path.
		return new ArgumentCompletor(
				Tool.completors("update", "documents", "from",
						new FileNameCompletor(), "in", "binder", null));
	}

	/**
	 * 説明を返します
	 */
	public String getDescription() {
		return new MessageTool().get("update.message.help", "BRD_Tool");
	}

	/**
	 * コマンド名を返します。
	 */
	public String getName() {
		return "update";
	}

	/**
	 * 使い方を表示します。
	 */
	public void usage(Console console) {
		// mt is needed only for the charset help line below.
		MessageTool mt = new MessageTool();

		console.message("update.message.help");
		console.message("update.message.usage");
		console.println("documents from <CSVファイル> in binder <バインダID> [as　user <ユーザMID>][using <キャラクタセット>][ignoring errors] ");
		console.println("　　　　　　　　<キャラクタセット>   "
				+ mt.get("check.message.option.charset", "BRD_Tool"));
		console.println();
	}

}
