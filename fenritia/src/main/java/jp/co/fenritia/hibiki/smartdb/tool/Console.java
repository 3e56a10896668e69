/*
 * Writes the tool's output lines through a jline ConsoleReader, and falls back to standard output
 * when the reader throws IOException. Most methods take a message key, resolve it against the
 * BRD_Tool bundle with the given parameters through one shared MessageTool, and prefix a level
 * tag. The Throwable overloads add the exception's text after the message.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import java.io.IOException;

import jline.ConsoleReader;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;

public class Console {
	private final ConsoleReader console;
	private static MessageTool HMT = new MessageTool();

	Console(ConsoleReader console) {
		this.console = console;
	}

	public void println(String string) {
		try {
			console.printString(string);
			console.printNewline();
		} catch (IOException e) {
			System.out.println(string);
		}
	}

	public void message(String key, Object... para) {
		println(HMT.get(key, "BRD_Tool", para));
	}

	/**
	 * Without a bundle the raw key is returned; otherwise the key is resolved in that bundle with
	 * the error's values as parameters.
	 */
	private String getActionErrorExceptionMessage(ActionErrorException e) {
		String key = e.getKey();
		if (e.getBundle() == null) {
			return key;
		}
		return HMT.get(key, e.getBundle(), e.getError().getValues());
	}

	/**
	 * Prints the localized text of an ActionErrorException, whether it is e itself or extracted
	 * from it; any other throwable also gets its toString printed. The stack trace goes to stderr
	 * only when the system property hibiki.verbose is true.
	 */
	private void printException(String level, Throwable e) {
		if (e instanceof ActionErrorException) {
			println(level + getActionErrorExceptionMessage((ActionErrorException) e));
		} else {
			ActionErrorException ex = ActionErrorException.extractActionErrorException(e);
			if (ex != null) {
				println(level + getActionErrorExceptionMessage(ex));
			}
			println(level + e.toString());
		}
		if (Boolean.getBoolean("hibiki.verbose")) {
			e.printStackTrace();
		}

	}

	public void fatal(String key, Object... para) {
		println("****************************************************************");
		println("FATAL: " + HMT.get(key, "BRD_Tool", para));
		println("****************************************************************");
	}

	public void fatal(Throwable e, String key, Object... para) {
		println("****************************************************************");
		println("FATAL: " + HMT.get(key, "BRD_Tool", para));
		printException("FATAL: ", e);
		println("****************************************************************");
	}

	public void error(String key, Object... para) {
		println("ERROR: " + HMT.get(key, "BRD_Tool", para));
	}

	public void error(Throwable e, String key, Object... para) {
		println("ERROR: " + HMT.get(key, "BRD_Tool", para));
		printException("ERROR: ", e);
	}

	public void warn(String key, Object... para) {
		println("WARN: " + HMT.get(key, "BRD_Tool", para));
	}

	public void warn(Throwable e, String key, Object... para) {
		println("WARN: " + HMT.get(key, "BRD_Tool", para));
		printException("WARN: ", e);
	}

	public void println() {
		try {
			console.printNewline();
		} catch (IOException e) {
			System.out.println();
		}
	}

	public void formatln(String format, Object... args) {
		println(String.format(format, args));
	}
}
