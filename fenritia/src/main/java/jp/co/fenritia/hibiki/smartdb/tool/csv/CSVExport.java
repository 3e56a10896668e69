/*
 * Writes the documents of one binder as CSV to a file named on the command line. execute checks
 * the words, resolves the binder id and picks the charset, then opens the output writer and passes
 * it to dump. dump collects every record id visible to a fixed account and hands them to
 * DataRecordSetDumper with a column filter. The writer is flushed and closed by execute, not by
 * dump.
 */
package jp.co.fenritia.hibiki.smartdb.tool.csv;

import com.google.common.base.Predicate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.service.DocumentSearch;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.DataRecordSetDumper;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.system.Application;

public class CSVExport {

	/**
	 * CSVファイルへ書き出す
	 */
	public void execute(Console console, String[] args) {
		// Only the six- and eight-word forms are checked here; ExportCommand screens out other
		// lengths before it delegates to this class.
		if (args.length == 6
				&& !Tool.containsFixedKeywords(args, new String[] { "documents", "from",
						"binder", null, "to", null })) {
			console.error("tool.message.command.error");
			ExportCommand._usage(console);
			return;
		}
		if (args.length == 8
				&& !Tool.containsFixedKeywords(args, new String[] { "documents", "from",
						"binder", null, "to", null, "using", null })) {
			console.error("tool.message.command.error");
			ExportCommand._usage(console);
			return;
		}

		// バインダID
		Long binderId = Tool.getBinderId(console, args[3]);
		if(binderId == null) {
			console.error("tool.message.command.error");
			ExportCommand._usage(console);
			return;
		}

		// CSVファイル
		File outputFile = new File(args[5]);

		String charset = "UTF-8";
		if(args.length == 8) {
			charset = args[7];
		}
		// ShiftJIS is accepted as an alias for ms932. After this mapping only ms932 and UTF-8
		// pass, so using EUC-JP is rejected here although the check command accepts it.
		if (charset.equals("ShiftJIS")) {
			charset = "ms932";
		}
		if (!"ms932".equals(charset)
				&& !"UTF-8".equals(charset)) {
			console.error("tool.message.command.error");
			ExportCommand._usage(console);
			return;
		}

		if (!Tool.initSmartDB(console))
			return;

		try {
			// Every export runs as the same fixed account, so the records written are those
			// visible to that account.
			Account viewer = Application.getHibikiApplication().getAccountManager()
					.getAccountInstance(1000000);

			Binder binder = new BinderDAO().findById(binderId);
			if(binder==null) {
				console.error("export.error.no.binderid");
				return;
			}

			// The output file is opened before dump checks for a form, so the file is created even
			// when dump writes nothing.
			Writer o = new OutputStreamWriter(new FileOutputStream(outputFile),charset);
			try {
				dump(console, binder, viewer, o);
				o.flush();
			} finally {
				o.close();
			}
		} catch (Exception e) {
			// Any failure here, including lookup or dump errors, is reported under the file-access
			// message.
			console.error(e, "export.message.err.fileaccess");
		}
	}

	/**
	 * CSVの書き出し
	 * 
	 * @param binder
	 *            バインダ
	 * @param viewer
	 *            閲覧ユーザ
	 * @param out
	 *            出力先
	 * @throws Exception
	 *             例外
	 */
	private void dump(Console console, Binder binder, Account viewer, Writer out)
			throws Exception {
		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm form = cabinet.getForm();
		if(form==null){
			console.message("export.message.err.noform");
			return;
		}
		CSVWriter csv = new CSVWriter(out);

		// タイトルが「なし」以外の場合、出力対象とする
		final FormItem titleItem = BinderService.singleton.getTitleItem(binder);

		Predicate<TableViewColumn> visibleColumns = new Predicate<TableViewColumn>() {
			@Override
			public boolean apply(TableViewColumn input) {
				// Every column except title passes; title passes only when the binder has a title
				// item.
				return !"title".equals(input.getKey())
						|| titleItem != null;
			}
		};
		List<Long> recordIds = DocumentSearch.getAllRecordIdList(binder, viewer);
		DataRecordSetDumper.csvDump(recordIds, cabinet, null,
				viewer, csv, visibleColumns, null, null);
		// When the writer's count is zero after the dump, the no-documents message is printed
		// instead of the count.
		if (csv.getCount() > 0) {
			console.message("export.message.output", csv.getCount());
		} else {
			console.message("export.message.err.nodoc");
		}
	}
}
