/*
 * Parses and runs the "reindex" console command, which rebuilds full-text search indexes on a
 * Luxor server for binders, imp, processes, documents or all of them. execute first sorts the
 * arguments by count into an object type, a range and optional ids or dates. It then prepares the
 * SmartDB environment, checks the reindex settings and pings the server. Next it makes sure the
 * queue and queue-management tables exist. Finally it either resumes unfinished management rows
 * ("continue") or records new detail rows and handles each one. Each detail row is either deleted
 * from the index, or has its queue data prepared, its old index deleted and its index built again.
 * The shared IndexRebuildService instance carries table access, id parsing and a pre-index counter
 * across all of these steps.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorConfig;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.BinderRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.DocumentRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.IMPRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.ProcessRequestCreator;
import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.hibiki.smartdb.tool.fulltextsearch.IndexRebuilder;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * 索引重建命令类
 */
public class IndexRebuildCommand implements Command {
	
	/**
	 * 索引重建命令服务对象
	 */
	private IndexRebuildService service = null;
	
	/**
	 * The service is created once per command object and reused by every execute call, so per-run
	 * state such as the pre-index count must be reset at the start of each run.
	 */
	public IndexRebuildCommand() {
		service = new IndexRebuildService();
	}
	
	/**
	 * 索引对象类型枚举
	 */
	public enum IndexObjectType {
		/**
		 * The value strings are the tokens typed on the command line, and they are also the keys
		 * of the creator and rebuilder maps; allObject's "all" has a key in neither map.
		 */
		binder("binder"), imp("imp"), process("process"), document("document"),
		allObject("all");

		public final String value;

		private IndexObjectType(String value) {
			this.value = value;
		}

		/**
		 * Returning value rather than the constant name is what makes toString() usable as a map
		 * key, e.g. imp.toString() gives "imp".
		 */
		@Override
		public String toString() {
			return this.value;
		}
	}
	
	/**
	 * 索引范围枚举
	 */
	public enum IndexRange {
		/**
		 * all rebuilds everything of a type, alone rebuilds only listed ids, and con resumes
		 * unfinished management rows; its value is the "continue" keyword.
		 */
		all("all"), alone("alone"), con("continue");

		public final String value;

		private IndexRange(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}
	}
	
	/**
	 * 生成改修请求发行类的映射
	 * 
	 * @return 请求发行类映射集合
	 */
	private Map<String, LuxorRequestCreator> initDocCreaterMap() {
		// A new set of creators is built on each call, keyed by the first token of a detail
		// string, so a detail starting with anything other than these four tokens yields a null
		// creator.
		Map<String, LuxorRequestCreator> map = new HashMap<String, LuxorRequestCreator>();

		map.put(IndexObjectType.binder.toString(), new BinderRequestCreator());
		map.put(IndexObjectType.process.toString(), new ProcessRequestCreator());
		map.put(IndexObjectType.imp.toString(), new IMPRequestCreator());
		map.put(IndexObjectType.document.toString(), new DocumentRequestCreator());

		return map;
	}
	
	/**
	 * 生成索引队列数据重新生成的映射
	 * 
	 * @return 映射集合
	 */
	private Map<String, IndexRebuilder> initIndexRebuilder() {
		// Every rebuilder gets the same service instance, so they share its state, including the
		// pre-index count reset in execute.
		Map<String, IndexRebuilder> map = new HashMap<String, IndexRebuilder>();

		map.put(IndexObjectType.binder.toString(), new BinderIndexRebuilder(service));
		map.put(IndexObjectType.imp.toString(), new AppIndexRebuilder(service));
		map.put(IndexObjectType.process.toString(), new ProcessIndexRebuilder(service));
		map.put(IndexObjectType.document.toString(), new DocumentIndexRebuilder(service));

		return map;
	}

	/**
	 * Validation fills objType, range and possibly cmdIds. Only a valid set of arguments reaches
	 * the server checks and the queue handling, and any exception from that stage is reported
	 * instead of being thrown.
	 */
	@Override
	public void execute(Console console, String[] args) {
		boolean argsValid = true;
		IndexObjectType objType = null;
		IndexRange range = null;
		List<CommandIds> cmdIds = null;
		// Start time for the elapsed-time messages shown after a count-only run or a successful
		// rebuild.
		long start = System.currentTimeMillis();
		boolean countOnly = false;
		
		// Built before parsing because both the continue and the new-run branches look up
		// rebuilders by the first token of each detail.
		Map<String, IndexRebuilder> idxRebuilderMap = initIndexRebuilder();
		// Reset because the service outlives a single run; the count-only message reports this
		// counter.
		service.setPreIndexCount(0L);
		
		// A trailing -countOnly is removed so the argument-count switch below sees the plain form:
		// ["binder","all","-countOnly"] becomes ["binder","all"], which is handled as case 2. The
		// check needs at least two arguments, so a lone "-countOnly" stays and fails case 1, and
		// "continue -countOnly" is never stripped.
		if (args.length > 1 && !args[0].equals("continue") 
				&& args[args.length - 1].equals("-countOnly")) {
			countOnly = true;
			
			// The array is copied minus its last slot; the original args reference is replaced, so
			// later calls to getCommandString see the shortened form.
			String[] argsback = args.clone();
			args = new String[args.length - 1];
			for (int i = 0; i < argsback.length - 1; i++) {
				args[i] = argsback[i];
			}
		}
		
		// 根据入力参数判断(判断入力命令的正确性)，检查需要重新生成索引的范围
		// 入力参数判断、范围决定、索引类型决定
		switch (args.length) {
		case 1: // [all], [continue]
			// "all" alone means every object type over the full range; "continue" sets only the
			// range and leaves objType null.
			if (Tool.containsFixedKeywords(args, new String[] { "all" })
					|| Tool.containsFixedKeywords(args, new String[] { "continue"})) {
				//判断是否为all,范围为all，objType为all
				if (args[0].equals("all")) {
					range = IndexRange.all;
					objType = IndexObjectType.allObject;
				} else {
					range = IndexRange.con;
				}
			} else {
				argsValid = false;
			}

			break;
		// Example: "binder 1-5" is not "<type> all", so "1-5" goes to getIds and the result is
		// objType binder with range alone. "document binder:3,4" strips the prefix first, and
		// "document 3" is rejected because it lacks the binder: prefix.
		case 2: // [binder|imp|process|document], [all]
				// [binder|imp|process|document], id1-id2/id1,id2...
			if (Tool.containsFixedKeywords(args, new String[] { "binder", null })
					|| Tool.containsFixedKeywords(args, new String[] { "imp", null })
					|| Tool.containsFixedKeywords(args, new String[] { "process", null })
					|| Tool.containsFixedKeywords(args, new String[] { "document", null })) {
				//判断是否为各个类型，但不是为all，或者为各个类型，id字符串合规范 
				if (Tool.containsFixedKeywords(args, new String[] { "binder", "all" })
						|| Tool.containsFixedKeywords(args, new String[] { "imp", "all" })
						|| Tool.containsFixedKeywords(args, new String[] { "process", "all" })
						|| Tool.containsFixedKeywords(args, new String[] { "document", "all" })) {
					argsValid = true;
				} else {
					String idStr = args[1];
					//判断为document类会，id字符串中无binder id
					if (args[0].equals("document")) {
						// StringUtils.split drops empty tokens, so "binder:" gives one token and
						// "binder:a:b" gives three; both fail the exactly-two check.
						if (idStr.startsWith("binder:")) {
							// 去掉"binder:"
							if (StringUtils.split(idStr, ":").length == 2) {
								idStr = StringUtils.split(idStr, ":")[1];
							} else {
								argsValid = false;
							}
						} else {
							argsValid = false;
						}
					}

					// getIds returning null marks an id string it could not parse, which fails
					// validation.
					if (argsValid) {
						// id字符串分析解析
						cmdIds = service.getIds(idStr);
						//获取到的id列表无数据、表示id字符串不合规范
						if (cmdIds == null) {
							argsValid = false;
						}
					}
				}
			} else {
				argsValid = false;
			}

			if (argsValid) {
				if (args[0].equals("binder")) {
					objType = IndexObjectType.binder;
				} else if (args[0].equals("document")) {
					objType = IndexObjectType.document;
				} else if (args[0].equals("imp")) {
					objType = IndexObjectType.imp;
				} else if (args[0].equals("process")) {
					objType = IndexObjectType.process;
				} 
				
				// The second argument decides the range: the literal "all" rebuilds every object
				// of the type, and anything that passed the id check rebuilds only those ids.
				if (args[1].equals("all")) {
					range = IndexRange.all;
				} else {
					range = IndexRange.alone;
				}
			}

			break;
		case 3: // [all], [from], [2016-09-13T03:06:15Z^|2016-09-13T03:06:15Z|!]
				// [document], [binder:id1,id2...], [document:id1-id5]		
			if (Tool.containsFixedKeywords(args, new String[] { "document", null, null }) 
					|| Tool.containsFixedKeywords(args, new String[] { "all", "from", null })) {
				// For "all from <date>" only the date's parse result is checked; the string
				// returned by formDateTimeFromArgs is not kept here.
				if (args[0].equals("all")) {
					objType = IndexObjectType.allObject;
					range = IndexRange.all;
					String date = service.formDateTimeFromArgs(args[2]);
					if (date == null) {
						argsValid = false;
					}
				} else {
					// Form "document binder:<id> document:<ids>". Both parts must carry their
					// prefixes, and the second getIds result overwrites the first, so cmdIds ends
					// up holding the document ids.
					objType = IndexObjectType.document;
					range = IndexRange.alone;

					// binder:id1,id2...
					String idStr = args[1];
					if (idStr.startsWith("binder:")) {
						// 去掉"binder:"
						if (StringUtils.split(idStr, ":").length == 2) {
							idStr = StringUtils.split(idStr, ":")[1];
						} else {
							argsValid = false;
						}
					} else {
						argsValid = false;
					}

					if (argsValid) {
						// id字符串分析解析
						cmdIds = service.getIds(idStr);
						//获取到的id列表无数据、表示id字符串不合规范
						if (cmdIds == null) {
							argsValid = false;
						}
					}

					// document:id1,id2...
					idStr = args[2];
					if (idStr.startsWith("document:")) {
						// 去掉"document:"
						if (StringUtils.split(idStr, ":").length == 2) {
							idStr = StringUtils.split(idStr, ":")[1];
						} else {
							argsValid = false;
						}
					} else {
						argsValid = false;
					}

					if (argsValid) {
						// id字符串分析解析
						cmdIds = service.getIds(idStr);
						//获取到的id列表无数据、表示id字符串不合规范
						if (cmdIds == null) {
							argsValid = false;
						}
					}
				}
			} else {
				argsValid = false;
			}	

			break;
		case 4: // [binder|process|imp|document], [all], [from], [2016-09-13T03:06:15Z^|2016-09-13T03:06:15Z|!]
				// [document], [binder:id1,id2...], [from], [2016-09-13T03:06:15Z^|2016-09-13T03:06:15Z|!]
			if (Tool.containsFixedKeywords(args, new String[] { "document", "all", "from", null })
					|| Tool.containsFixedKeywords(args, new String[] { "binder", "all", "from", null })
					|| Tool.containsFixedKeywords(args, new String[] { "process", "all", "from", null })
					|| Tool.containsFixedKeywords(args, new String[] { "imp", "all", "from", null })
					|| Tool.containsFixedKeywords(args, new String[] { "document", null, "from", null })) {
				// A second argument other than "all" must be binder:<ids>; when it is "all", the
				// from-date in args[3] must parse.
				if (!args[1].equals("all")) {
					String idStr = null;
					if (args[1].startsWith("binder:")) {
						// 去掉"binder:"
						if (StringUtils.split(args[1], ":").length == 2) {
							idStr = StringUtils.split(args[1], ":")[1];
							//id字符串分析解析
							cmdIds = service.getIds(idStr);
							//获取到的id列表无数据、表示id字符串不合规范
							if (cmdIds == null) {
								argsValid = false;
							}
						} else {
							argsValid = false;
						}
					} else {
						argsValid = false;
					}
				} else {
					String date = service.formDateTimeFromArgs(args[3]);
					if (date == null) {
						argsValid = false;
					}
				}
			} else {
				argsValid = false;
			}

			// Type and range are derived the same way as in case 2, once validation has passed.
			if (argsValid) {
				if (args[0].equals("binder")) {
					objType = IndexObjectType.binder;
				} else if (args[0].equals("document")) {
					objType = IndexObjectType.document;
				} else if (args[0].equals("imp")) {
					objType = IndexObjectType.imp;
				} else if (args[0].equals("process")) {
					objType = IndexObjectType.process;
				}
				
				if (args[1].equals("all")) {
					range = IndexRange.all;
				} else {
					range = IndexRange.alone;
				}
			}

			break;
		case 5: // [all], [from], [2016-09-13T03:06:15Z^|2016-09-13T03:06:15Z|!], [to],  [2016-09-13T03:06:15Z^|2016-09-13T03:06:15Z|!]
			// Only the all-types form accepts both a from and a to date, and both must parse
			// before type and range are set.
			if (!Tool.containsFixedKeywords(args, new String[] { "all", "from", null, "to", null })) {
				argsValid = false;
			} else {
				if (service.formDateTimeFromArgs(args[2]) == null
						|| service.formDateTimeFromArgs(args[4]) == null) {
					argsValid = false;
				} else {
					objType = IndexObjectType.allObject;
					range = IndexRange.all;
				}	
			}

			break;
		case 6: // [binder|process|imp|document], [all], [from], [2016-09-13T03:06:15Z^|2016-09-13T03:06:15Z|!], [to], [2016-09-13T03:06:15Z^|2016-09-13T03:06:15Z|!]
				// [document], [binder:id1,id2...], [from], [2016-09-13T03:06:15Z^|2016-09-13T03:06:15Z|!], [to], [2016-09-13T03:06:15Z^|2016-09-13T03:06:15Z|!]
			if (Tool.containsFixedKeywords(args, new String[] { "document", "all", "from", null, "to", null })
					|| Tool.containsFixedKeywords(args, new String[] { "binder", "all", "from", null, "to", null })
					|| Tool.containsFixedKeywords(args, new String[] { "process", "all", "from", null, "to", null })
					|| Tool.containsFixedKeywords(args, new String[] { "imp", "all", "from", null, "to", null })
					|| Tool.containsFixedKeywords(args, new String[] { "document", null, "from", null, "to", null })) {
				// Same split as case 4: with binder ids the ids are parsed, and with "all" both
				// the from-date (args[3]) and the to-date (args[5]) must parse.
				if (!args[1].equals("all")) {
					String idStr = null;
					if (args[1].startsWith("binder:")) {
						// 去掉"binder:"
						if (StringUtils.split(args[1], ":").length == 2) {
							idStr = StringUtils.split(args[1], ":")[1];
							// id字符串分析解析
							cmdIds = service.getIds(idStr);
							//获取到的id列表无数据、表示id字符串不合规范
							if (cmdIds == null) {
								argsValid = false;
							}
						} else {
							argsValid = false;
						}
					} else {
						argsValid = false;
					}
				} else {
					if (service.formDateTimeFromArgs(args[3]) == null
							|| service.formDateTimeFromArgs(args[5]) == null) {
						argsValid = false;
					}
				}
			} else {
				argsValid = false;
			}

			if (argsValid) {
				if (args[0].equals("binder")) {
					objType = IndexObjectType.binder;
				} else if (args[0].equals("document")) {
					objType = IndexObjectType.document;
				} else if (args[0].equals("imp")) {
					objType = IndexObjectType.imp;
				} else if (args[0].equals("process")) {
					objType = IndexObjectType.process;
				}
				
				if (args[1].equals("all")) {
					range = IndexRange.all;
				} else {
					range = IndexRange.alone;
				}
			}

			break;
		// Zero arguments or more than six are always invalid.
		default:
			argsValid = false;
			break;
		}

		// An invalid argument set, or a count-only request for the continue range, prints the
		// error and usage and stops before any environment setup or server contact.
		if (!argsValid || (countOnly && range.equals(IndexRange.con))) {
			// 输出入力参数不正确信息
			console.error("tool.message.command.error");
			usage(console);
			return;
		} else {
			// 初始化SMARTDB环境
			if (!Tool.initSmartDB(console)) {
				// Each precondition below ends the command quietly with its own message, without
				// touching the index tables.
				return;
			}

			// 判断Luxor服务器配置信息是否设置
			if (!ReindexSettingsConfig.getInstance().isReindexConfSetting()) {
				console.message("reindex.message.reindexConfig", "full_text_search.xml");
				return;
			}

			// 重置Luxor的配置信息
			ReindexSettingsConfig.getInstance().resettingLuxorInfo();
			// 获取luxor服务器的 contexturl
			String url = LuxorConfig.getInstance().getLuxorServer().getContextUrl();
			// Credentials are read from the configuration after resettingLuxorInfo, so the ping
			// uses the refreshed server settings.
			String userName = LuxorConfig.getInstance().getLuxorServer().getAuth().getUsername();
			String pwd = LuxorConfig.getInstance().getLuxorServer().getAuth().getPassword();

			// luxor服务连通性验证
			if (!LuxorClient.ping(url, userName, pwd)) {// 服务器连接失败
				console.message("reindex.error.luxorserver",
										LuxorConfig.getInstance().getLuxorServer().getContextUrl());
				return;
			}

			try {
				//存放索引管理表信息的集合
				List<Object[]> qMgrList = null;
				//存放需要进行重建索引的信息字符串格式的集合
				List<String> mgrDetails = null;
				//索引生成总数
				int indexCnt = 0;

				// 判断索引队列数据表和索引管理表是否存在，如不存在则先创建
				if (!service.isQueueMgrTableExists()) {
					// 创建索引处理管理表
					service.createQueueMgrTable();
					// 创建索引队列表
					service.createQueueTable();
				}

				// 索引文档关键字生成发行类映射
				Map<String, LuxorRequestCreator> createrMap = initDocCreaterMap();
				
				// A count-only run skips reading pending management rows, so it never shows the
				// other-host prompt and never clears the tables.
				if (!countOnly) {
					// 判断索引管理表信息，获取的处理信息列表
					qMgrList = service.getQueueAvailableMgrList();
				}

				// Continue mode resumes every management row that getQueueAvailableMgrList
				// returns, in list order, and fails with a message when there are none.
				if (range.equals(IndexRange.con)) {// 根据指定命令
					if (qMgrList == null || qMgrList.size() <= 0) {
						// 不存在中断数据,continue指定错误
						console.message("reindex.message.noobjcontinue");
						return;
					}

					// 将索引处理管理表信息转换成字符串
					mgrDetails = new ArrayList<String>();
					for (Object[] mgrInfo : qMgrList) {
						//转换后的detail字符串集合
						mgrDetails.add(mgrInfo[0].toString());
					}

					String detail = null;
					int i = 1;
					// Column 0 of a management row holds the detail string and column 2 its
					// status.
					for (Object[] mgrInfo : qMgrList) {
						detail = mgrInfo[0].toString();
						console.message("reindex.message.start", detail, i, qMgrList.size());

						// Only rows still in enqueue or init status are prepared again. Rows in
						// any other status go straight to buildIndex below, so the queue data
						// already stored for them is reused.
						if (IndexRebuildService.IndexStatus.enqueue.toString().equals(mgrInfo[2].toString())
								|| IndexRebuildService.IndexStatus.init.toString().equals(mgrInfo[2].toString())) {
							// A "del:" detail removes index entries for the text after the prefix
							// and marks the row end, and it never reaches the build step.
							if (detail.startsWith("del:")) {
								service.deleteIndexByDetailCmd(console, detail.substring("del:".length()));
								// 更新当前命令为end
								service.changeQueueMgrStatus(new DatabaseSessionQueryRunner(), detail,
										IndexRebuildService.IndexStatus.init, IndexRebuildService.IndexStatus.end);
							} else {
								// 队列表无记录,初始化生成至队列表队列数据
								String[] details = StringUtils.split(detail);
								// 重新生成索引队列数据
								idxRebuilderMap.get(details[0]).prepareIndexQueueData(console, mgrInfo[0].toString()
										, service.getCommandString(getName(), args));

								// 删除索引
								service.deleteIndexByDetailCmd(console, detail);
							}
						}

						// 生成索引
						if (!detail.startsWith("del:")) {
							// The creator is chosen by the first whitespace-separated token of the
							// detail, e.g. "document ..." selects DocumentRequestCreator.
							LuxorRequestCreator creater = createrMap.get(StringUtils.split(detail)[0]);
							// 索引生成
							indexCnt += service.buildIndex(console, detail, service.getCommandString(getName(), args),
																						creater);
						}
						
						i += 1;
					}
				} else {
					// In a new run, existing management rows are not resumed. They are shown to
					// the user, who must either cancel or restart after wiping them.
					Map<String, List<String>> mgrMap = null;

					if (qMgrList != null && qMgrList.size() > 0) {
						mgrMap = new LinkedHashMap<String, List<String>>();
						String cmd = null;
						for (Object[] mgrInfo : qMgrList) {
							// Rows are grouped by column 3 (the command string). The LinkedHashMap
							// keeps the order in which commands first appear, and each line reads
							// 「status」 detail.
							cmd = mgrInfo[3].toString();
							List<String> values = mgrMap.get(cmd);
							if (values == null) {
								values = new ArrayList<String>();
								mgrMap.put(cmd, values);
							}
							values.add("「" + mgrInfo[2].toString()
									+ "」 " + mgrInfo[0].toString());
						}

						// The host shown is taken from column 1 of the first row only.
						console.message("reindex.message.otherhostrun", qMgrList.get(0)[1]);

						int cnt = 0;
						for (String cmdKey : mgrMap.keySet()) {
							cnt += 1;
							console.message("reindex.message.command", cnt, cmdKey);

							List<String> records = mgrMap.get(cmdKey);
							for (String record : records) {
								console.println(record);
							}
						}

						boolean loopInput = true;
						// System.in.read returns one byte per call. Any other byte, including the
						// line break after a typed letter, falls to default and prints the prompt
						// again, while end of input (-1) counts as cancel.
						while (loopInput) {
							console.message("reindex.message.confirm");
							console.message("reindex.message.confirm.cancel");
							console.message("reindex.message.confirm.restart");

							// 默认入力非C/R字符时无操作
							switch ((char) System.in.read()) {
							// 取消
							case (char) -1:
							case 'C':
							case 'c':
								console.message("reindex.message.cmdcancel", service.getCommandString(getName(), args));
								return;
								// 终止进程信息，重新开始
							case 'R':
							// Restart cancels every management row and empties the queue table
							// before the new details are analysed and recorded.
							case 'r':
								loopInput = false;
								// 清空管理表及队列表的数据
								service.cancelAllFromQueueMgr(new DatabaseSessionQueryRunner());
								service.removeAllFromQueue(new DatabaseSessionQueryRunner());
								
								qMgrList.clear();
								break;
							default:
								break;
							}
						}
					}

					// 分析指定索引操作类型
					mgrDetails = service.analysisMgrDetail(objType, range, args);

					// 仅统计件数时，输出预处理结果后结束
					if (countOnly) {
						// Count-only stops here, after analysis, and reports the elapsed time and
						// the service's pre-index count before anything is recorded or rebuilt.
						// formatDurationWords with both zero-suppression flags turns 65000 ms into
						// "1 minute 5 seconds".
						console.message("reindex.message.preprocessend",
								DurationFormatUtils.formatDurationWords(System.currentTimeMillis() - start, true, true)
								, service.getPreIndexCount());
						return;
					}
					
					// 队列处理管理表新增记录
					for (String detail : mgrDetails) {
						// All details are written to the management table before any of them is
						// processed.
						service.addQueueMgr(new DatabaseSessionQueryRunner(), detail
								, service.getCommandString(getName(), args));
					}

					int i = 1;
					for (String detail : mgrDetails) {
						console.message("reindex.message.start", detail, i, mgrDetails.size());

						// Each detail follows the same steps as continue mode. A "del:" detail
						// only deletes and marks end; any other detail prepares queue data,
						// deletes the old index entries, then builds the index.
						if (detail.startsWith("del:")) {
							service.deleteIndexByDetailCmd(console, detail.substring("del:".length()));
							// 更新当前命令为end
							service.changeQueueMgrStatus(new DatabaseSessionQueryRunner(), detail,
									IndexRebuildService.IndexStatus.init, IndexRebuildService.IndexStatus.end);
						} else {
							// 队列表无记录,初始化生成至队列表队列数据
							String[] details = StringUtils.split(detail);
							// 重新生成索引队列数据
							idxRebuilderMap.get(details[0]).prepareIndexQueueData(console, detail
									, service.getCommandString(getName(), args));

							// 删除索引
							service.deleteIndexByDetailCmd(console, detail);

							// 生成索引
							LuxorRequestCreator creater = createrMap.get(StringUtils.split(detail)[0]);
							// 索引生成
							indexCnt += service.buildIndex(console, detail, service.getCommandString(getName(), args),
																						creater);
						}
						
						i += 1;
					}
				}

				// 执行完毕提示
				if (indexCnt == 0) {
					// indexCnt sums buildIndex results over all details, so a run made only of
					// deletions, or one that built nothing, reports no index.
					console.message("reindex.message.noindex");
				} else {
					console.message("reindex.message.success", service.getCommandString(getName(), args), indexCnt
							, DurationFormatUtils.formatDurationWords(System.currentTimeMillis() - start, true, true));
				}

			} catch (Exception e) {
				// 异常提示
				console.error("reindex.message.failed", service.getCommandString(getName(), args));
				// A failure at any step ends the loop at that detail. Details already handled keep
				// their results, and the stack trace goes to standard error.
				e.printStackTrace();
			}

			return;
		}
	}

	/**
	 * Fixed completion candidates; the entries that end in a space or "binder:" are prefixes the
	 * user completes with ids.
	 */
	@Override
	public Completor getCompletions() {
		return new SimpleCompletor(new String[] { "reindex all", "reindex continue", "reindex binder all",
				"reindex document all", "reindex imp all", "reindex process all", "reindex binder ",
				"reindex document ", "reindex document binder:", "reindex imp ", "reindex process " });
	}

	@Override
	public String getDescription() {
		return new MessageTool().get("reindex.message.help", "BRD_Tool");
	}

	@Override
	public String getName() {
		return "reindex";
	}

	@Override
	public void usage(Console console) {
		// The usage text combines resource messages looked up under "BRD_Tool" with literal syntax
		// lines that mirror the argument forms accepted by execute.
		MessageTool mt = new MessageTool();
		console.message("reindex.message.help");
		console.message("reindex.message.usage");
		console.println("1." + mt.get("reindex.message.obj.all", "BRD_Tool"));
		console.println("reindex all [from yyyy-MM-ddThh:mm:ssZ [to yyyy-MM-ddThh:mm:ssZ]] [-countOnly]");
		console.println("※" + mt.get("reindex.message.countOnly", "BRD_Tool"));
		console.println("2." + mt.get("reindex.message.obj.continue", "BRD_Tool"));
		console.println("reindex continue");
		console.println("3." + mt.get("reindex.message.obj.binder", "BRD_Tool"));
		console.println("reindex binder all [from yyyy-MM-ddThh:mm:ssZ [to yyyy-MM-ddThh:mm:ssZ]] [-countOnly]");
		console.println("※" + mt.get("reindex.message.countOnly", "BRD_Tool"));
		console.println("reindex binder <binderIds>");
		console.println("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000<binderIds>   ---Id1-Id2/Id1,Id2,...,Idn/Id1,Id2-Idn");
		console.println("4." + mt.get("reindex.message.obj.document", "BRD_Tool"));
		console.println("reindex document all|binder:<binderIds> [from yyyy-MM-ddThh:mm:ssZ [to yyyy-MM-ddThh:mm:ssZ]] [-countOnly]");
		console.println("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000<binderIds>   ---Id1-Id2/Id1,Id2,...,Idn/Id1,Id2-Idn");
		console.println("※" + mt.get("reindex.message.countOnly", "BRD_Tool"));
		console.println("reindex document binder:<binderId> document:<documentIds>");
		console.println("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000<binderId>   ---Id");
		console.println("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000<documentIds>   ---Id1-Id2/Id1,Id2,...,Idn/Id1,Id2-Idn");
		console.println("5." + mt.get("reindex.message.obj.process", "BRD_Tool"));
		console.println("reindex process all [from yyyy-MM-ddThh:mm:ssZ [to yyyy-MM-ddThh:mm:ssZ]] [-countOnly]");
		console.println("※" + mt.get("reindex.message.countOnly", "BRD_Tool"));
		console.println("reindex process <processIds>");
		console.println("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000<processIds>   ---Id1-Id2/Id1,Id2,...,Idn/Id1,Id2-Idn");
		console.println("6." + mt.get("reindex.message.obj.imp", "BRD_Tool"));
		console.println("reindex imp all [from yyyy-MM-ddThh:mm:ssZ [to yyyy-MM-ddThh:mm:ssZ]] [-countOnly]");
		console.println("※" + mt.get("reindex.message.countOnly", "BRD_Tool"));
		console.println("reindex imp <impIds>");
		console.println("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000<impIds>   ---Id1-Id2/Id1,Id2,...,Idn/Id1,Id2-Idn");
		// A closing blank line separates the usage block from the console output that follows.
		console.println();
	}
}
