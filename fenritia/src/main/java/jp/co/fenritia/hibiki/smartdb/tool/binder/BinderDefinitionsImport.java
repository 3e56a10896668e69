package jp.co.fenritia.hibiki.smartdb.tool.binder;

import java.io.File;

import jp.co.fenritia.hibiki.smartdb.api.BinderManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.hibiki.smartdb.tool.csv.ImportCommand;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.system.utils.StringUtil;

public class BinderDefinitionsImport {
	public void execute(Console console, String[] args) {
		if (args.length != 6 ||
			!Tool.containsFixedKeywords(args, new String[] { "definitions", "from", null, "into", "binder", null })) {
			console.error("tool.message.command.error");
			ImportCommand._usage(console);
			return;
			}

		File inputFile = new File(args[2]);
		// This is checked before initSmartDB, so an unreadable path fails without starting the
		// database layer.
		if (!inputFile.canRead()) {
			console.error("tool.error.cannotReadFile", inputFile.getAbsolutePath());
			return;
		}

		if(!Tool.initSmartDB(console)) return;

			try {
				Binder binder;
				if (StringUtil.isIntegerString(args[5])) {
					binder = BRD.getBinderDAO().findById(Integer.parseInt(args[5]));
				} else {
					binder = BRD.getBinderDAO().findByKey(args[5]);
				}
				// Unlike the export, cabinet-type binders are not rejected here; only a binder
				// that is not found stops the import.
				if (binder == null) {
					console.error("export.error.no.binderid");
					return;
				}

				SmartdbAPI api = SmartdbAPI.getStandaloneSmartdbAPI();
				BinderManager bm = api.getBinderManager();
				bm.importDefinitions(binder.getId(), inputFile);

				console.message("import.message.binder.definitions.success");
			} catch (Exception e) {
				console.error(e, "tool.error.command.error");
			}
		}
	}
