/*
 * Runs a query given as command words: the arguments are joined with spaces after "select " and
 * sent as one SQL string through DatabaseSessionQueryRunner, then the row count and each row as an
 * array are printed.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import java.util.Arrays;
import java.util.List;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.lang.StringUtils;

public class SelectCommand implements Command {

	public void execute(Console console,String[] args) {
		// No arguments shows usage; a false Tool.initSmartDB ends the command before any query
		// runs.
		if (args.length == 0) { usage(console); return; }
		if (!Tool.initSmartDB(console)) { 
			return;
		}
		
		try {
	        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
	        List<Object[]> result = (List<Object[]>)
	        	q.query("select "+ StringUtils.join(args, " "),new ArrayListHandler());
	        
	        console.message("select.result.rowCount", result.size());
	        
	        for (Object[] row : result) {
	        	console.println("  " + Arrays.toString(row));
	        }
        } catch(Exception e) {
	        // Any failure, from the query or the cast, is reported under select.error and no rows
	        // print.
	        console.error(e, "select.error");
        }	
	}

	public Completor getCompletions() {
		return new SimpleCompletor("select");
	}

	public String getDescription() {
		return new MessageTool().get("select.message.help", "BRD_Tool");
	}

	public String getName() {
		return "select";
	}

	public void usage(Console console) {
		MessageTool mt = new MessageTool();
		
		console.message("select.message.help");
		console.message("select.message.usage");
		console.println("select [rest of SQL select statement] " + mt.get("select.message.option.cmd", "BRD_Tool"));
		console.println();
	}
}
