/*
 * Ends the session by terminating the application, ignoring any error, and printing the goodbye
 * message; its description and usage reuse that same message key, and completion offers only the
 * word quit.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.insuite.system.Application;

/** quit this program
 * 
 */
public class QuitCommand implements Command {

	public void execute(Console console,String[] args) {
		try {
			Application.terminate();
		} catch (Exception e) {}
		console.message("quit.message.bye");
	}

	public String getDescription() {
		return new MessageTool().get("quit.message.bye", "BRD_Tool");
	}

	public String getName() {
		return "quit";
	}

	public void usage(Console console) {
		console.message("quit.message.bye");
		console.message("tool.message.usage", "quit");
		console.println();
	}

	public Completor getCompletions() {
		return new SimpleCompletor(new String[] { "quit" });
	}
}
