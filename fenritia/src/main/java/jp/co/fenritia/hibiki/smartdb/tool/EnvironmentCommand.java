/*
 * Lists, reads or sets JVM system properties from the console, choosing the action by argument
 * count. No arguments print every property, one prints that property, two set it and then echo it,
 * and more show usage. Each line right-aligns the name in 30 columns.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import java.util.Map;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.SimpleCompletor;

public class EnvironmentCommand implements Command {

	@SuppressWarnings("unchecked")
	public void execute(Console console, String[] args) {

		if (args == null || args.length == 0) {
			for (Map.Entry prop : System.getProperties().entrySet()) {
				console.println(String.format("   %30s    %s", prop.getKey(),
						prop.getValue()));
			}
		} else if (args.length == 1) {
			// An unknown name prints "null" as its value, because String.format renders a null
			// argument that way.
			console.println(String.format("   %30s    %s", args[0], System
					.getProperty(args[0])));
		} else if (args.length == 2) {
			System.setProperty(args[0], args[1]);
			console.println(String.format("   %30s    %s", args[0], System
					.getProperty(args[0])));
		} else {
			usage(console);
		}

	}

	public String getDescription() {
		return new MessageTool().get("env.message.info", "BRD_Tool");
	}

	public String getName() {
		return "env";
	}

	public void usage(Console console) {
		console
				.println(String.format("%20s    %s", "env", new MessageTool()
						.get("env.message.info.env", "BRD_Tool")));
		console.println(String.format("%20s    %s", "env [name]",
				new MessageTool().get("env.message.info.some", "BRD_Tool")));
		console.println(String.format("%20s    %s", "env [name] [value]",
				new MessageTool().get("env.message.info.set", "BRD_Tool")));
	}

	/**
	 * Property names are captured when this is called, so properties set afterwards are not
	 * offered.
	 */
	public Completor getCompletions() {
		return new ArgumentCompletor(new Completor[] {
				new SimpleCompletor(new String[] { "env" }),
				new SimpleCompletor(System.getProperties().keySet().toArray(
						new String[0])) });
	}

}
