/*
 * Exports the form definitions of one binder to a zip file named on the command line. The binder
 * argument is looked up by numeric id when it parses as an integer, and by key otherwise. Cabinets
 * and binders without a form are rejected. For any other binder, the file returned by
 * BinderManager.exportDefinitions is copied to the target path and then deleted.
 */
package jp.co.fenritia.hibiki.smartdb.tool.binder;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import jp.co.fenritia.hibiki.smartdb.api.BinderManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.hibiki.smartdb.tool.csv.ExportCommand;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.utils.StringUtil;

public class BinderDefinitionsExport {

	public void execute(Console console, String[] args) {
		// The null entries line up with args[3] and args[5], which are read below as the binder
		// and the target path, e.g. definitions from binder 12 to out.zip.
		if (args.length != 6 || !Tool.containsFixedKeywords(args, new String[] { "definitions", "from", "binder", null, "to", null })) {
			console.error("tool.message.command.error");
			ExportCommand._usage(console);
			return;
		}

		if(!Tool.initSmartDB(console)) return;

		try {
			Binder binder;
			if (StringUtil.isIntegerString(args[3])) {
				binder = BRD.getBinderDAO().findById(Integer.parseInt(args[3]));
			} else {
				binder = BRD.getBinderDAO().findByKey(args[3]);
			}
			if (binder == null || binder.getType() == Binder.TYPE_CABINET) {
				console.error("export.error.no.binderid");
				return;
			}
			SmartCabinet cabinet = binder.getSmartCabinet();
			if(cabinet==null||cabinet.getForm()==null){
				console.error("export.message.err.noform");
				return;
			}

			SmartdbAPI api = SmartdbAPI.getStandaloneSmartdbAPI();
			BinderManager bm = api.getBinderManager();

			// The finally block deletes this returned file whether the copy succeeds or fails, so
			// only the copy at args[5] remains.
			File tmpZipFile = bm.exportDefinitions(binder.getId());

			try {
				Files.copy(tmpZipFile, new File(args[5]));
			} catch (IOException e) {
				console.error(e, "export.message.err.fileaccess");
				return;
			} finally {
				tmpZipFile.delete();
			}

			console.message("export.message.binder.definitions.success");

		} catch (Exception e) {
			// Any other failure, including a failed lookup or export, lands here under the generic
			// command error.
			console.error(e, "tool.error.command.error", "");
		}
	}

}
