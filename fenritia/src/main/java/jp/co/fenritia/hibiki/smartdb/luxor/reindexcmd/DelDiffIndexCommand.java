/*
 * Removes index entries that the Luxor server still holds but the database no longer has, for
 * binders, processes, imp objects or the documents of one binder, over an inclusive ID range.
 * execute parses the arguments, initialises SmartDB, checks the server and asks for confirmation.
 * Unless -countOnly is given, it then takes the external file lock. The range is cut into chunks
 * of at most the configured per-run count. For each chunk, a DelDiffIndexService lists IDs from
 * Luxor and from the database, and mergeTrashIds keeps those missing from the database, which are
 * then deleted or only counted. The lock is released at the end and the total is reported.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorConfig;
import jp.co.fenritia.hibiki.smartdb.tool.Command;
import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.hibiki.smartdb.tool.Tool;
import jp.co.fenritia.insuite.common.search.FileLock;
import jp.co.fenritia.insuite.common.search.FullTextSearchFailOverConfig;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 差分索引削除コマンド。
 * LuxorServerにあるが、DBに存在しないものを削除する。
 *
 */
public class DelDiffIndexCommand implements Command {
	private static Log log = LogFactory.getLog(DelDiffIndexCommand.class);
	/**
	 * Shared bundle reader for the localized labels and object names that usage and the argument
	 * errors print.
	 */
	private static MessageTool mtool = new MessageTool();
	
	// fileLock最大待ち時間
	private static int MAX_WAITING = 5;
	
	@Override
	public void execute(Console console, String[] args) {
		CommandParams params = null;
		// A null result means the arguments were rejected and usage has already been printed, so
		// nothing else runs.
		params = analyseCommandParams(console, args);
		if (params == null) {
			return;
		}

		// 初期化を行う
		if (!Tool.initSmartDB(console)) {
			return;
		}

    	// Checked before the lock is fetched or the user is asked. A missing reindex setting or an
    	// unreachable server therefore ends the command with nothing locked.
    	if (!checkLuxorServer(console)) {
    		return;
    	}
		
		FileLock lock = FullTextSearchFailOverConfig.getExternalLock();

        // Confirmation comes before locking, so declining returns without holding the lock.
        // Count-only runs skip both the prompt and the lock because they delete nothing.
        if (!startCommandConfirm(console, params.isCountOnly())) {
        	return;
        }

        if (!params.isCountOnly()) {
        	if (!safeLock(console, lock)) {
        		return;
        	}
        }
        
        // Running total of IDs found in Luxor but not in the database, across all chunks. In
        // count-only mode it is reported as the found count, otherwise as the deleted count.
        int trashIdsCount = 0;
		int stepIdx = 0;
		List<CommandParams> subCommandParamsList = null;
		subCommandParamsList = splitCommandParamsToSubCommandParamsList(params);
		// The split notice appears only when more than one chunk is needed. For example, 1-2500
		// with a limit of 1000 gives three chunks.
		if (subCommandParamsList.size() > 1) {
			int limit = ReindexSettingsConfig.getInstance().getDelDiffIndexCountOneTime();
			console.message("deldiffindex.message.start.splitCommand",limit); 
		}
		
		for (CommandParams subCommandParams : subCommandParamsList) {
			stepIdx++;
			if ("document".equals(subCommandParams.getIndexObject())) {
				console.println(String.format("[%d/%d]. deldiffindex document binder:%d document:%d-%d %s",
						stepIdx,
						subCommandParamsList.size(),
						subCommandParams.getParentId(),
						subCommandParams.getFromId(),
						subCommandParams.getToId(),
						subCommandParams.isCountOnly()?"-countOnly":""));
			} else {
				console.println(String.format("[%d/%d]. deldiffindex %s %d-%d %s",
						stepIdx,
						subCommandParamsList.size(),
						subCommandParams.getIndexObject(),
						subCommandParams.getFromId(),
						subCommandParams.getToId(),
						subCommandParams.isCountOnly()?"-countOnly":""));				
			}
			
			// Each chunk gets its own service and its own try block. An exception is reported and
			// the loop moves on, and that chunk's IDs are not added to trashIdsCount.
			try {
				DelDiffIndexService service = new DelDiffIndexService(subCommandParams);
				List<Long> idsFromLuxorServer =  service.searchIdsFromLuxorServer(console);
				List<Long> idsFromDB =  service.searchIdsFromDB();
				// Only IDs present in Luxor but absent from the database count as trash; IDs in
				// the database that Luxor lacks are ignored.
				List<Long> trashIds = mergeTrashIds(idsFromLuxorServer,idsFromDB);
				console.message("deldiffindex.message.detail.countOnly.count",trashIds.size());
				if(trashIds.size()>0) {
					if (!params.isCountOnly()) {
						// delete trash index from LuxorServer
						service.deleteTrashIndex(trashIds);
						console.message("deldiffindex.message.detail.deleted.count",trashIds.size());
					}
					trashIdsCount = trashIdsCount+trashIds.size();
				}
			} catch (Exception e) {
				console.error("deldiffindex.message.err.runtime", e);
			}
		}

		// The lock is released only on the path that took it, and only after every chunk has run,
		// including any that failed.
		if (!params.isCountOnly()) {
	        safeReleaseLock(console, lock);
		}
		
		if (params.isCountOnly()) {
			console.message("deldiffindex.message.countOnly.count", trashIdsCount);
		} else {
			console.message("deldiffindex.message.deleted.count", trashIdsCount);		
		}
	}

	@Override
	public Completor getCompletions() {
		// Offers a command prefix for each object kind; the document form has an extra entry that
		// already starts the binder: argument.
		return new SimpleCompletor(new String[] {
				"deldiffindex binder ",
				"deldiffindex document ",
				"deldiffindex document binder:",
				"deldiffindex imp ",
				"deldiffindex process "});
	}

	@Override
	public String getDescription() {
		return new MessageTool().get("deldiffindex.message.help", "BRD_Tool");
	}

	@Override
	public String getName() {
		return "deldiffindex";
	}

	@Override
	public void usage(Console console) {
		String objName1 = null;
		String objName2 = null;
		
		// Prints the four accepted forms in the same syntax that analyseCommandParams checks, with
		// localized object names filled into the placeholders.
		console.message("deldiffindex.message.help");
		console.message("deldiffindex.message.usage");
		
		// binder
		console.println("1." + mtool.get("deldiffindex.message.binder", "BRD_Tool"));
		objName1 = mtool.get("deldiffindex.message.obj.binder", "BRD_Tool");
		console.println(String.format("deldiffindex binder <%sID1>-<%sIDn>",
				objName1,
				objName1));
		
		// document
		console.println("2." + mtool.get("deldiffindex.message.document", "BRD_Tool"));
		objName1 = mtool.get("deldiffindex.message.obj.binder", "BRD_Tool");
		objName2 = mtool.get("deldiffindex.message.obj.document", "BRD_Tool");
		console.println(String.format("deldiffindex document binder:<%sID> document:<%sID1>-<%sIDn>",
				objName1,
				objName2,
				objName2));
		
		// process
		objName1 = mtool.get("deldiffindex.message.obj.process", "BRD_Tool");
		console.println("3." + mtool.get("deldiffindex.message.process", "BRD_Tool"));
		console.println(String.format("deldiffindex process <%sID1>-<%sIDn>",
				objName1, 
				objName1 ));
		
		// imp
		objName1 = mtool.get("deldiffindex.message.obj.imp", "BRD_Tool");
		console.println("4." + mtool.get("deldiffindex.message.imp", "BRD_Tool"));
		console.println(String.format("deldiffindex imp <%sID1>-<%sIDn>",
				objName1, 
				objName1));
		
		console.println();
	}
	
	/** 
	 * LuxorServerとDBからとってきたIDのリストから、対象Luxorのみに存在するIDを返す
	 * @param idsFromLuxor: 対象範囲内、Luxor内に存在するID
	 * @param idsFromDB: 対象範囲内、DB内に存在するID
	 * @return List<Long> trashIds
	 */
	private List<Long> mergeTrashIds(List<Long> idsFromLuxor,List<Long> idsFromDB) {
		// An empty Luxor list means nothing to remove, and an empty DB list makes every Luxor ID
		// trash. Otherwise each Luxor ID is tested with contains, keeping Luxor order and any
		// repeats; for example, Luxor [1,2,3] and DB [2] give [1,3]. A new list is returned in
		// every case.
		List<Long> trashIds = new ArrayList<Long>();
		if (idsFromLuxor==null || idsFromLuxor.size()==0) {
			return (trashIds);
		}
		
		if (idsFromDB==null || idsFromDB.size()==0) {
			trashIds.addAll(idsFromLuxor);
			return (trashIds);
		}
		
		for (Long id : idsFromLuxor) {
			if (!idsFromDB.contains(id)) {
				// DBに存在しないIDを収集する
				trashIds.add(id);
			}
		}
		return (trashIds);
	}
	
	/**
	 * 開始確認
	 * @param console
	 */
	private boolean startCommandConfirm(Console console, boolean isCountOnly) {
		// Count-only runs start without asking, since they delete nothing.
		if (isCountOnly) {
	  	    console.message("deldiffindex.message.start.countOnly"); 
			return(true);
		}
	    // Loops until Y/y or N/n is read, or input ends or fails, which declines. Each read takes one character, so any other character,
	    // including the line break, shows the prompt again.
	    boolean loopInput = true;
	    while (loopInput) {
	  	    console.message("deldiffindex.message.start.confirm");
	  	    int userResponse = 0;
	        char charResponse = 0;
	    	try {
				userResponse = System.in.read();
				if (userResponse < 0) {
					return(false);
				}
	  	    	charResponse = (char) userResponse;
			} catch (IOException e) {
				e.printStackTrace();
				return(false);
			}

	    	switch (charResponse) {
	        case 'Y':
	        case 'y':
	        	console.message("deldiffindex.message.start"); 
	        	return(true);
	      	case 'N':
	        case 'n':
	    		return(false);
	        default:
	    		break;
	    	}
	    }
	    return(false);
	}
	
	/**
	 * CommandParamsの解析
	 * 
	 * @param args: コマンド引数群
	 * @return CommandParams パラメータ
	 */
	private  CommandParams analyseCommandParams(Console console, String[] args) {
		CommandParams params = new CommandParams();
		String objName = null;
		
		// args[0] is the object kind. The accepted shapes are binder, process or imp followed by
		// from-to and an optional -countOnly, and document followed by binder:id, document:from-to
		// and an optional -countOnly, so 2 to 4 arguments.
		if (args.length < 2 || args.length > 4) {
			console.error("tool.message.command.error");			
			usage(console);
			return null;
		}
		
		// Rejects any unknown kind, and any known kind with the wrong argument count; for example,
		// process with 4 arguments or document with 2 both fail here.
		if (!((("binder".equals(args[0])) ||
				("process".equals(args[0])) ||
				("imp".equals(args[0]))) &&
				((args.length == 2) ||
				(args.length == 3))) &&
			!(("document".equals(args[0])) &&
				((args.length == 3) ||
				(args.length == 4)))) {
			
			console.error("tool.message.command.error");		
			usage(console);
			return null;
		}
		
		params.setIndexObject(args[0]);
		
		if (!"document".equals(args[0])) {
			// document以外
			if (args.length == 3) {
				if (!"-countOnly".equals(args[2])) {
					// Error
					console.error("tool.message.command.error");
					usage(console);
					return null;
				}
				params.setCountOnly(true);
			}
			
			Long[] ids = analyseIds(args[1]);
			// A reversed range such as 20-10 gets the from-greater-than-to message; a malformed
			// one gets the illegal-ID message.
			if (ids == null || ids[0] > ids[1]) {
				// Error
				objName = mtool.get("deldiffindex.message.obj." + args[0], "BRD_Tool");
				if (ids != null) {
					console.error("deldiffindex.message.err.id.fromGreaterThanTo", objName);					
				} else {
					console.error("deldiffindex.message.err.id.illegal", objName);					
				}
				
				usage(console);
				return null;
			}
			params.setFromId(ids[0]);
			params.setToId(ids[1]);
		} else {
			// document
			if (args.length == 4) {
				if (!"-countOnly".equals(args[3])) {
					// Error
					console.error("tool.message.command.error");
					usage(console);
					return null;
				}
				params.setCountOnly(true);
			}
			
			// 親Binderの処理
			if (!args[1].startsWith("binder:")) {
				// Error
				console.error("tool.message.command.error");
				usage(console);
				return null;
			}

			// The binder ID is the text after the prefix, so binder:5 gives 5. That text must pass
			// isLongString before Long.valueOf is called.
			String binderId = 
					args[1].substring("binder:".length(), args[1].length());
			if (!StringUtil.isLongString(binderId)) {
				// Error
				objName = mtool.get("deldiffindex.message.obj.binder", "BRD_Tool");
				console.error("deldiffindex.message.err.id.illegal",  objName);
				usage(console);
				return null;
			}
			params.setParentId(Long.valueOf(binderId));
			
			// 子Documentの処理
			if (!args[2].startsWith("document:")) {
				// Error
				console.error("tool.message.command.error");
				usage(console);
				return null;
			}
			
			String documentIdStr = 
					args[2].substring("document:".length(), args[2].length());
			Long[] ids = analyseIds(documentIdStr);
			if (ids == null || ids[0] > ids[1]) {
				// Error
				objName = mtool.get("deldiffindex.message.obj." + args[0], "BRD_Tool");
				if (ids != null) {
					objName = mtool.get("deldiffindex.message.obj.document", "BRD_Tool");
					console.error("deldiffindex.message.err.id.fromGreaterThanTo", objName);					
				} else {
					console.error("deldiffindex.message.err.id.illegal", objName);					
				}
					
				usage(console);
				return null;
			}
			params.setFromId(ids[0]);
			params.setToId(ids[1]);
		}
		
		return params;
	}

	/**
	 * ID文字列から[fromId, toId]を取得する
	 * 
	 * @param strIds 
	 * 			[fromId]-[toId]
	 * @return Long[] [fromId, toId]、形式不正の場合はnull
	 */
	private Long[] analyseIds(String strIds) {
		// Needs exactly one dash between two numbers. 10-20 gives [10,20], and 7 has no dash and
		// gives null. 10- splits into one part and also gives null, because split drops trailing
		// empty strings. A negative number adds another dash, so it cannot be written here.
		Long[] result = null;
		
		if (strIds.contains("-")) {
			String[] ids = strIds.split("-");
			if (ids != null &&
				ids.length == 2 &&
				StringUtil.isLongString(ids[0]) &&
				StringUtil.isLongString(ids[1])) {
				result = new Long[2];
				result[0] = Long.valueOf(ids[0]);
				result[1] = Long.valueOf(ids[1]);
			}
		}
		return result;
	}
	
	/**
	 * コマンドパラメータのID範囲を一回当たりの処理件数単位に分割する
	 * 
	 * @param commandParams: CommandParams
	 * @return List<CommandParams> subCommandParamsList
	 */
	private List<CommandParams> splitCommandParamsToSubCommandParamsList(CommandParams commandParams) {
		// Chunks are inclusive ranges of at most limit IDs, and each copies the kind, parent ID
		// and count-only flag. For example, 1-2500 with limit 1000 gives idRange 2500, loopCount 3
		// and the chunks 1-1000, 1001-2000 and 2001-2500. A range of 1-1000 gives a single chunk.
		List<CommandParams> subCommandParamsList = new ArrayList<CommandParams>();
		
		long idRange = commandParams.getToId()-commandParams.getFromId()+1;
		int limit = ReindexSettingsConfig.getInstance().getDelDiffIndexCountOneTime();
		long loopCount = 0;
		if (idRange%limit==0){
			// ちょうど割り切れた場合
			loopCount = (idRange/limit);
		} else {
			// 余りあり
			loopCount = (idRange/limit)+1;
		}
		
		for (int i = 0;i<loopCount;i++) {
			CommandParams p = new CommandParams();
			p.setCountOnly(commandParams.isCountOnly());
			p.setParentId(commandParams.getParentId());
			p.setIndexObject(commandParams.getIndexObject());
			
			p.setFromId(commandParams.getFromId()+(i*limit));
			// The final chunk ends at the original toId, so the remainder is covered without
			// computing its size.
			if (i==loopCount-1) {
				p.setToId(commandParams.getToId());
			} else {
				p.setToId(commandParams.getFromId()+((i+1)*limit)-1);
			}
			subCommandParamsList.add(p);
		}
		
		return(subCommandParamsList);
	}
	
	/**
	 * LuxorServer設定を再設定し、LuxorServerの稼働確認を実施
	 * 
	 * @param console
	 * @return Boolean true: 実行可能, false: LuxorServer設定または稼働エラー
	 * 
	 */
	private boolean checkLuxorServer( Console console) {
    	// Without the reindex configuration the command stops, pointing the user at
    	// full_text_search.xml.
    	if(!ReindexSettingsConfig.getInstance().isReindexConfSetting()) {
    		console.message("reindex.message.reindexConfig", "full_text_search.xml");
			return false;
    	}
    	// resettingLuxorInfo runs before the URL and credentials are read, so the ping uses values
    	// read after it.
    	ReindexSettingsConfig.getInstance().resettingLuxorInfo();
    	String url = LuxorConfig.getInstance().getLuxorServer().getContextUrl();
		String userName = LuxorConfig.getInstance().getLuxorServer().getAuth().getUsername();
		String pwd = LuxorConfig.getInstance().getLuxorServer().getAuth().getPassword();
		
		if (!LuxorClient.ping(url, userName, pwd)) {
			console.error("reindex.error.luxorserver", LuxorConfig.getInstance().getLuxorServer().getContextUrl());
    		return false;
		}
		
		return (true);
	}
	
	/**
	 * lockの解放
	 * 
	 * @param console
	 * @param lock
	 */
	private void safeReleaseLock(Console console, FileLock lock) {
        // A null lock is skipped. An IOException on unlock is reported to the console and not
        // rethrown, so execute still prints the final count.
        try {
            if (null != lock) {
        		lock.unlock();
            	log.info(String.format("Released external lock \"%s\"", lock.getName()));
            }
        }
        catch (IOException e) {
        	console.error("deldiffindex.message.err.releaseLock", lock.getName());
        }
	}

	/**
	 * ロックのセッティング
	 * 
	 * @param console
	 * @param lock
	 * @return bool
	 */
	private boolean safeLock(Console console, FileLock lock) {
		// Returns false, which ends execute before any deletion, in three cases: getExternalLock
		// gave null, lock does not succeed within MAX_WAITING, or any exception is thrown while
		// locking.
		if (null == lock) {
			console.error("deldiffindex.message.err.settingLock"); 
			return false;
		}
		
        try {
        	if (!lock.lock(MAX_WAITING)) {
    			console.warn("deldiffindex.warn.LockWaitTimeout");
        		return false;
        	}
        	log.info(String.format("Obtained external lock \"%s\"", lock.getName()));
		} catch (Exception e) {
			console.error("deldiffindex.message.err.lock", e);
			return false;
		}
	
        return true;
	}
}
