/*
 * Prints either the usage of one named command or a one-line summary of every command, skipping
 * ShellCommand instances in both cases. It reads the command collection passed to its constructor
 * by reference, so commands added to that collection later are included.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jline.Completor;
import jline.SimpleCompletor;

public class HelpCommand implements Command {
	
	Collection<Command> commands;

	HelpCommand(Collection<Command> commands) {
		this.commands = commands;
	}

	public String getDescription() {
		return new MessageTool().get("help.message.help.info", "BRD_Tool");
	}

	public String getName() {
		return "help";
	}

	public void execute(Console console, String[] args) {
		// With one name that is unknown or belongs to a shell command, an error is printed and
		// execution falls through to the full list.
		if (args.length == 1) {
			for (Command c : commands) {
				if (c.getName().equals(args[0])) {
					if (!(c instanceof ShellCommand)) {
						console.println(c.getName().toUpperCase());
						c.usage(console);
						return;
					}
				}
			}
			console.error("help.message.err", args[0]);
		}
		for (Command c : commands) {
			if (!(c instanceof ShellCommand)) {
				console.println(String.format("%10s    %s", c.getName(), c
						.getDescription()));
			}
		}
		console.println();

	}

	public void usage(Console console) {
		console.message("help.message.help.info");
		console.message("help.message.usage");
		console.message("help.message.explain");
		console.println();
	}

	/**
	 * The completion phrases cover every command in the collection, shell commands included.
	 */
	public Completor getCompletions() {
		List<String> s = new ArrayList<String>();
		s.add("help");
		for (Command c : commands) {
			s.add("help " + c.getName());
		}
		return new SimpleCompletor(s.toArray(new String[s.size()]));
	}
}
