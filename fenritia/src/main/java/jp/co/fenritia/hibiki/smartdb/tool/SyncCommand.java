/*
 * Synchronizes accounts when given exactly the one argument "alice": the application is
 * initialized with init1, SynchronizeAccountJob.sync(true) runs, and only when it reports a change
 * is the account cache told to expire. Any other argument list prints an error and the usage.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import java.io.IOException;
import java.sql.SQLException;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.account.synchronize.SynchronizeAccountJob;
import jp.co.fenritia.insuite.common.account.cache.CacheExpirationCheckerImpl;
import jp.co.fenritia.insuite.system.Application;

public class SyncCommand implements Command {

	public void execute(Console console, String[] args) {
		if(args.length == 1 && "alice".equals(args[0])) {
			try {
				
				Application.init1();
				SynchronizeAccountJob me = new SynchronizeAccountJob();
				boolean modified = me.sync(true);
				
				if(modified) {
					// A failure to signal expiration is only reported; the synchronization already
					// done stays.
					try {
						new CacheExpirationCheckerImpl().notifyExpiration();
					} catch(IOException e) {
						console.error(e, "Failed to touch trigger file, AccountCache may be out of date");
					}
				}
			} catch(SQLException e) {
				console.error(e, "tool.error.command.dberror", "sync alice");
			} catch(Exception e) {
				console.error(e, "tool.error.command.error", "sync alice");
			}
		} else {
			console.error("tool.message.command.error");
			usage(console);
		}
	}

	public String getDescription() {
		return new MessageTool().get("sync.message.help", "BRD_Tool");
	}

	public String getName() {
		return "sync";
	}

	public void usage(Console console) {
		console.message("sync.message.help");
		console.message("check.message.usage");
		console.println("alice        " + new MessageTool().get("sync.message.explain", "BRD_Tool"));
		console.println();
	}

	public Completor getCompletions() {
		return new SimpleCompletor(new String[]{"sync alice"});
	}
}
