/*
 * Runs the arguments as an external process, merging its error output into standard output,
 * copying all of it to System.out and then waiting for the process to end; no arguments shows
 * usage instead.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.FileNameCompletor;

import org.apache.commons.io.IOUtils;

/** escape to the shell
 * 
 */
public class ShellCommand implements Command {

	public void execute(Console console,String[] args) {
		if (args.length == 0) {
			usage(console); return;
		}
		
		try {
			// The first element is the program and the rest its arguments, e.g. {"ls", "-l"}; no
			// shell parses them.
			ProcessBuilder pb = new ProcessBuilder(args);
			pb.redirectErrorStream(true);
			Process p = pb.start();
			IOUtils.copy(p.getInputStream(),System.out);
			p.waitFor();
		} catch (Exception ex) {
			console.error(ex,"failed to run shell command");
		}
	}

	public Completor getCompletions() {
	    return new ArgumentCompletor(Tool.completors("!", 
	    	new String[] { "ls", "cat" }, new FileNameCompletor()));
	}

	public String getDescription() {
		return new MessageTool().get("shell.message.help", "BRD_Tool");
	}

	public String getName() {
		return "!";
	}

	public void usage(Console console) {
		console.message("shell.message.help");
		console.message("shell.message.usage");
	}

}
