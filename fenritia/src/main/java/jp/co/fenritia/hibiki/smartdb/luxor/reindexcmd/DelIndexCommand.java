/*
 * Implements the delindex console command, which removes every index entry for one object kind or
 * for all four. execute validates the arguments, initialises SmartDB, requires the reindex
 * settings, reloads the Luxor settings and pings the server. Only then does it collect delete
 * requests from IndexRebuildService and send them one by one. A failed check prints a message and
 * returns; a failure while building or sending requests is reported with the command line echoed.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd;

import java.util.ArrayList;
import java.util.List;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorConfig;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequest;
import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;

/**
 * 本类实现了删除指定范围的索引数据的命令，包括删除对象可以设置为单个或全部对象（单个指定为binder/document/imp/process）。
 *
 */
public class DelIndexCommand implements Command {
	/**
	 * Builds the per-core delete requests and formats the command line for the result messages.
	 */
	private IndexRebuildService service = null;
	private final static String BINDER = "binder";
	private final static String DOCUMENT = "document";
	private final static String IMP = "imp";
	private final static String PROCESS = "process";
	/**
	 * Used both as the sole argument ("delindex all") and as the required second word ("delindex
	 * binder all").
	 */
	private final static String ALL_OBJECT = "all";

	public DelIndexCommand() {
		// 创建service对象
		service = new IndexRebuildService();
	}

	/**
	 * 执行删除指定范围的索引数据的命令
	 *
	 * @param console 命令行与客户交互的类
	 * @param args 执行命令的命令行参数
	 */
	@Override
	public void execute(Console console, String[] args) {
		boolean argsValid = true;
		IndexRebuildCommand.IndexObjectType objType = null;

		// 判断命令行参数
		switch (args.length) {
		case 1:
			if (!Tool.containsFixedKeywords(args, new String[] { ALL_OBJECT })) {
				argsValid = false;
				break;
			}
			objType = IndexRebuildCommand.IndexObjectType.allObject;
			break;
		case 2:
			// Two arguments must match one of the four object/"all" pairs, and the object kind is
			// then taken from args[0].
			if (!Tool.containsFixedKeywords(args, new String[] { BINDER, ALL_OBJECT })
					&& !Tool.containsFixedKeywords(args, new String[] { IMP, ALL_OBJECT })
					&& !Tool.containsFixedKeywords(args, new String[] { PROCESS, ALL_OBJECT })
					&& !Tool.containsFixedKeywords(args, new String[] { DOCUMENT, ALL_OBJECT })) {
				argsValid = false;
				break;
			}

			if (args[0].equals(BINDER))
				objType = IndexRebuildCommand.IndexObjectType.binder;
			else if (args[0].equals(DOCUMENT))
				objType = IndexRebuildCommand.IndexObjectType.document;
			else if (args[0].equals(IMP))
				objType = IndexRebuildCommand.IndexObjectType.imp;
			else if (args[0].equals(PROCESS))
				objType = IndexRebuildCommand.IndexObjectType.process;
			break;
		default:
			argsValid = false;
			break;
		}

		// Invalid arguments print an error and the usage, and return before any setup or server
		// contact.
		if (!argsValid) {
			console.error("tool.message.command.error");
			usage(console);
			return;
		}

		if (!Tool.initSmartDB(console))
			return;

		// Stops with a message naming full_text_search.xml when the reindex settings are not
		// configured.
		if (!ReindexSettingsConfig.getInstance().isReindexConfSetting()) {
			console.message("reindex.message.reindexConfig",
					"full_text_search.xml");
			return;
		}

		// 重新初始化
		ReindexSettingsConfig.getInstance().resettingLuxorInfo();

		// 判断LuxorServer是否正常
		String url = LuxorConfig.getInstance().getLuxorServer().getContextUrl();
		String userName = LuxorConfig.getInstance().getLuxorServer().getAuth()
				.getUsername();
		String pwd = LuxorConfig.getInstance().getLuxorServer().getAuth()
				.getPassword();
		// The URL and credentials are read after the Luxor settings are reset above; an
		// unreachable server stops the command before any request is built.
		if (!LuxorClient.ping(url, userName, pwd)) {
			console.message("reindex.error.luxorserver", LuxorConfig
					.getInstance().getLuxorServer().getContextUrl());
			return;
		}

		try {
			List<LuxorRequest> reqList = new ArrayList<LuxorRequest>();

			// For "all", requests are gathered and sent in the order binder, imp, document,
			// process.
			if (objType.equals(IndexRebuildCommand.IndexObjectType.allObject)) {
				reqList.addAll(service
						.getDeleteIndexReqByCore(IndexRebuildCommand.IndexObjectType.binder));
				reqList.addAll(service
						.getDeleteIndexReqByCore(IndexRebuildCommand.IndexObjectType.imp));
				reqList.addAll(service
						.getDeleteIndexReqByCore(IndexRebuildCommand.IndexObjectType.document));
				reqList.addAll(service
						.getDeleteIndexReqByCore(IndexRebuildCommand.IndexObjectType.process));
			} else
				reqList.addAll(service.getDeleteIndexReqByCore(objType));

			// Printed only after every request is built, so a failure while building goes straight
			// to the failure message.
			console.message("delindex.message.start");
			for (LuxorRequest req : reqList) {
				if (null == req)
					continue;
				// Sent sequentially; an exception stops the remaining requests, and this code does
				// not undo the ones already sent.
				LuxorClient.update(req);
			}
			console.message("delindex.message.end");
			console.message("delindex.message.success",
					service.getCommandString(getName(), args));

		} catch (Exception e) {
			// Echoes the command line; the stack trace goes to standard error.
			console.error("delindex.message.failed",
					service.getCommandString(getName(), args));
			e.printStackTrace();
		}
	}

	/**
	 * 返回命令的自动完成说明
	 *
	 * @return 返回命令的自动完成说明
	 */
	@Override
	public Completor getCompletions() {
		// One completion entry for each accepted form of the command.
		return new SimpleCompletor(new String[] { "delindex all",
				"delindex binder all", "delindex document all",
				"delindex imp all", "delindex process all" });
	}

	/**
	 * 返回命令的说明
	 *
	 * @return返回命令的说明
	 */
	@Override
	public String getDescription() {
		return new MessageTool().get("delindex.message.help", "BRD_Tool");
	}

	/**
	 * 返回命令的名称
	 *
	 * @return 返回命令的名称
	 */
	@Override
	public String getName() {
		return "delindex";
	}

	/**
	 * 返回命令的使用说明
	 *
	 * @param console 命令行与客户交互的类
	 */
	@Override
	public void usage(Console console) {
		// Prints the five accepted forms, each under its localized label from the BRD_Tool bundle.
		MessageTool mt = new MessageTool();

		console.message("delindex.message.help");
		console.message("delindex.message.usage");
		console.println("1." + mt.get("delindex.message.obj.all", "BRD_Tool"));
		console.println("delindex all");
		console.println("2." + mt.get("delindex.message.obj.binder", "BRD_Tool"));
		console.println("delindex binder all");
		console.println("3." + mt.get("delindex.message.obj.document", "BRD_Tool"));
		console.println("delindex document all");
		console.println("4." + mt.get("delindex.message.obj.process", "BRD_Tool"));
		console.println("delindex process all");
		console.println("5." + mt.get("delindex.message.obj.imp", "BRD_Tool"));
		console.println("delindex imp all");
		console.println();
	}
}
