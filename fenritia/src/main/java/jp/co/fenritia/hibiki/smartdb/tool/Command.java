/*
 * Contract for console commands: name, description, usage text, tab completion, and execution on
 * parsed arguments.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import jline.Completor;

public interface Command {
	
	public String getName();
	public String getDescription();
	public void execute(final Console console, final String[] args);
	public void usage(final Console console);
	public Completor getCompletions();
}
