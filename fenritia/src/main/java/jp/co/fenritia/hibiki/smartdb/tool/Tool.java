/*
 * Runs an interactive admin console. init registers every command by name, wires each command's
 * completor into jline tab completion and opens a history file under the user's home. run then
 * reads lines in a loop, splits each into quote-aware arguments, resolves the command and executes
 * it, until "quit" or end of input. The static helpers are shared by the commands: they check
 * startup conditions, parse user and binder ids, format account and form-item labels, and build
 * completors. init must run before run or runCommand, because both use the reader it creates.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jline.ArgumentCompletor;
import jline.CandidateListCompletionHandler;
import jline.Completor;
import jline.ConsoleReader;
import jline.History;
import jline.MultiCompletor;
import jline.NullCompletor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.smartdb.tool.backup.BackupCommand;
import jp.co.fenritia.hibiki.smartdb.tool.backup.RestoreCommand;
import jp.co.fenritia.hibiki.smartdb.tool.binder.CreateCommand;
import jp.co.fenritia.hibiki.smartdb.tool.csv.CheckCommand;
import jp.co.fenritia.hibiki.smartdb.tool.csv.ExportCommand;
import jp.co.fenritia.hibiki.smartdb.tool.csv.ImportCommand;
import jp.co.fenritia.hibiki.smartdb.tool.csv.UpdateCommand;
import jp.co.fenritia.hibiki.smartdb.tool.migrate.MigrateCommand;
import jp.co.fenritia.hibiki.smartdb.tool.purge.PurgeCommand;
import jp.co.fenritia.hibiki.smartdb.tool.upgrade.Upgrade;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.ModuleProperties;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Smartcab Operation Assistance Tool Main
 */
public class Tool {

    /**
     * Lower bound of accepted user ids; getUserId accepts only 1000000 through 1999999.
     */
    public static final int INSUITE_SYS_ADMIN_MID = 1000000;

	public static final String BRD_TOOL = "BRD_Tool";

	private ConsoleReader reader;

	/**
	 * LinkedHashMap keeps registration order, which is also the order of the completors built in
	 * init. values() is a live view, so commands registered after HelpCommand is built, including
	 * ones loaded later by class name, are also in the collection it receives.
	 */
	private final Map<String, Command> commands = new LinkedHashMap<String, Command>();

	public void init() throws IOException {
		reader = new ConsoleReader();
		reader.setDefaultPrompt("> ");

		addCommand(new HelpCommand(commands.values()));
		addCommand(new QuitCommand());
		addCommand(new VersionCommand());
		addCommand(new BackupCommand());
		addCommand(new RestoreCommand());
		addCommand(new EnvironmentCommand());
		addCommand(new PurgeCommand());
		addCommand(new ListCommand());
		addCommand(new AddCommand());
		addCommand(new ExportCommand());
		addCommand(new ImportCommand());
		addCommand(new UpdateCommand());
		addCommand(new CheckCommand());
		addCommand(new ShellCommand());
		addCommand(new CreateCommand());
		// The three reindex commands are loaded by reflection inside one try. If the first one
		// fails, the later two are never attempted, and any command already added stays
		// registered.
		try {
			Command c = (Command) Class.forName(
			"jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd.IndexRebuildCommand").newInstance();
			addCommand(c);

			c = (Command) Class.forName(
			"jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd.DelIndexCommand").newInstance();
			addCommand(c);

            c = (Command) Class.forName(
                "jp.co.fenritia.hibiki.smartdb.luxor.reindexcmd.DelDiffIndexCommand").newInstance();
            addCommand(c);

		} catch (Exception e) {
			System.err.println("reindex support disabled");
		}
		// This check only prints a notice when Quartz is absent; it registers nothing either way.
		try {
			Class.forName("org.quartz.Scheduler");
		} catch (ClassNotFoundException e) {
			System.err.println("quartz support disabled, library not available");
		}

		addCommand(new Upgrade());
		addCommand(new SyncCommand());
		addCommand(new MigrateCommand());

		// One completor per registered command, combined so that input is completed against all
		// commands at once.
		MultiCompletor comp = new MultiCompletor();
		Completor[] cs = new Completor[commands.size()];
		int i = 0;
		for (Command c : commands.values()) {
			cs[i++] = c.getCompletions();
		}
		comp.setCompletors(cs);
		reader.setCompletionHandler(new CandidateListCompletionHandler());
		reader.addCompletor(comp);

		// History persists in ~/.smartdb-tool/history; if the user.home property is absent, no
		// history file is set.
		String home = System.getProperty("user.home");
		if (home != null) {
			File p = new File(home, ".smartdb-tool");
			p.mkdir();
			File h = new File(p, "history");
			reader.setHistory(new History(h));
		}
        ModuleProperties properties = new ModuleProperties(
                "jp/co/fenritia/hibiki/smartdb/tool/module.properties");
        String version = String.format("%s [ build %s ]",
				properties.getVersion(), properties.getBuild());
		System.out.print(new MessageTool().get(
				"tool.message.you.are.welcome", BRD_TOOL, version));
	}

	/**
	 * A later command with the same name replaces the earlier entry.
	 */
	private void addCommand(Command c) {
		commands.put(c.getName(), c);
	}

    @SuppressWarnings("unchecked")
	private Command getCommand(final String name) throws Exception {
		if ( !StringUtils.contains(name, '.') ) {
			return commands.get(name);
		}

		try {
			final Class<Command> cClass = (Class<Command>)Class.forName(name);
			if ( !Command.class.isAssignableFrom(cClass) ) {
				return null;
			}

			final Command c = cClass.newInstance();
			// If a command of that name is already registered, the registered one is kept, but the
			// fresh instance is still returned and executed.
			if ( !commands.containsKey(c.getName()) ) {
				commands.put(c.getName(), c);
			}
			return c;
		} catch ( Exception e ) {
			System.err.println(e);
			return null;
		}
	}

	/**
	 * Text-based console interface
	 */
	public void run() throws Exception {
		while (true) {
			final String[] line;
			String l = "";
			try {
				l = reader.readLine();
			} catch(IOException e) {
				System.out.print(new MessageTool().get("tool.message.input.error", BRD_TOOL));
				// After a read error, input is retried once with no prompt; a second error ends input.
				while (true) {
					try {
						l = reader.readLine("");
						break;
					} catch(IOException e1) {
						l = null;
						break;
					}
				}
			}

			reader.setDefaultPrompt("> ");
			// StringUtils.split returns null for null input (end of input or a second read error),
			// which ends the loop; a blank line gives an empty array and is skipped.
			line = StringUtils.split(l);

			if (line == null) {
				break;
			}
			if (line.length <= 0) {
				continue;
			}

			// The whitespace tokens only mark word boundaries; splitCommandString rejoins tokens
			// inside double quotes into single arguments.
			List<String> cmdParamList = splitCommandString(l, line);
			Console console = new Console(reader);
			final String c = line[0];
			final Command cmd = getCommand(c);
			if (cmd == null) {
				console.message("tool.message.err.unknown", c);
				reader.printNewline();
				continue;
			}
			// Drops the command name; the upper index 10000 is clamped to the array length.
			cmd.execute(console, (String[]) ArrayUtils.subarray(
					cmdParamList.toArray(new String[cmdParamList.size()]), 1,10000));

			// Checked after execute, so quit runs its own logic before the loop ends.
			if (cmd.getName().equals("quit")) {
				break;
			}

		}
		// Reached only when the loop exits normally; an exception from execute leaves run before
		// the history is flushed.
		reader.getHistory().flushBuffer();
	}

	/**
	 * Consumes tmpCmdLine token by token to recover the exact whitespace between tokens. It adds
	 * an argument whenever the running count of unescaped quotes is even. For example, `add "a  b"
	 * c` gives tokens add, "a, b" and c: "a leaves one quote open, b" is appended with both
	 * spaces, and the count becomes 2. The result is [add, a  b, c].
	 */
	private List<String> splitCommandString(String cmdLine, String[] line) {
		List<String> cmdParamList = new ArrayList<String>();
		String tmpCmdLine = cmdLine;
		if (line.length > 0) {
			int QuotesCnt = 0;
			String strCmd = "";
			for (String s : line) {
				if (StringUtils.isEmpty(strCmd)) {
					strCmd = s;
					// indexOf finds the token's first occurrence in the remaining text, so the
					// text cut off before it is only the whitespace gap.
					tmpCmdLine = tmpCmdLine.substring(tmpCmdLine.indexOf(s) + s.length());
				} else {
					strCmd += tmpCmdLine.substring(0, tmpCmdLine.indexOf(s)) + s ;
					if (s.length() < tmpCmdLine.length()) {
						tmpCmdLine = tmpCmdLine.substring(tmpCmdLine.indexOf(s) + s.length());
					}
				}
				char[] cs= s.toCharArray();
				for (int i = 0; i < cs.length; i++) {
					char c = cs[i];
					if (c == '"') {
						if (i > 0) {
							// A quote after a backslash is counted only when the run of
							// backslashes is even, because then they escape each other: `\"` is
							// not counted, `\\"` is.
							if (cs[i - 1] != '\\') {
								QuotesCnt += 1;
							} else {
								int cnt = 1;
								for (int j = i - 2; j > -1; j--) {
									if (cs[j] == '\\') {
										cnt++;
									} else {
										break;
									}
								}
								if (cnt % 2 == 0) {
									QuotesCnt += 1;
								}
							}
						} else {
							QuotesCnt += 1;
						}
					}
				}
				if (QuotesCnt %2 == 0) {
					cmdParamList.add(formatCmdString(strCmd));
					strCmd = "";
					QuotesCnt = 0;
				}
			}
			// An argument with an unbalanced quote is still added, made from the rest of the line.
			if (strCmd.length() > 0) {
				cmdParamList.add(formatCmdString(strCmd));
			}
		}
		return cmdParamList;
	}

	/**
	 * Uses the same even-backslash rule as splitCommandString to decide which quotes delimit.
	 */
	private String formatCmdString(String cmd) {
		String strCmd = "";

		char[] cs = cmd.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			char c = cs[i];
			// Counted quotes become '\0', and all of those are removed from the argument.
			if (c == '"') {
				if (i > 0) {
					if (cs[i - 1] != '\\') {
						cs[i] = 0;
					} else {
						int cnt = 1;
						for (int j = i - 2; j > -1; j--) {
							if (cs[j] == '\\') {
								cnt++;
							} else {
								break;
							}
						}
						if (cnt % 2 == 0) {
							cs[i] = 0;
						}
					}
				} else {
					cs[i] = 0;
				}
			}
		}
		// Unescaping runs after delimiter removal, so `a\"b` becomes `a"b` and `\\` becomes `\`.
		strCmd = String.valueOf(cs).replace("\0", "");
		strCmd = strCmd.replace("\\\"", "\"");
		strCmd = strCmd.replace("\\\\", "\\");

		// Trimming also strips spaces that were inside quotes, e.g. `" a "` yields `a`.
		return strCmd.trim();
	}

	/**
	 * 指定されたコマンドを引数付きで実行する。
	 *
	 * @param line コマンド名と引数
	 */
	public void runCommand(String[] line) throws Exception {
		final String c = line[0];
		final Command cmd = getCommand(c);

		Console console = new Console(reader);
		if (cmd == null) {
			console.message("tool.message.err.unknown", c);
			reader.printNewline();
			return;
		}

		cmd.execute(console, (String[]) ArrayUtils.subarray(line, 1, 10000));
	}

    /**
     * Fails both when the property is unset and when it names something that is not an existing
     * directory.
     */
    public static void validateTmpDir() throws IllegalStateException {
        final String r = System.getProperty("java.io.tmpdir");
        if ( r != null ) {
            final File tmpDir = new File(r);
            if ( !tmpDir.isDirectory() ) {
                throw new IllegalStateException(
                        r + " is not a directory. Please check java.io.tmpdir");
            }
        }
        else {
            throw new IllegalStateException(
                    "Java VM variable \"java.io.tmpdir\" cannot be set to null to run SmartdbTool, abort.");
        }
    }

    /**
     * Any failure, including a null account, leaves the placeholder "?".
     */
    public static String printAccountName(final int mid) {
        String name = "?";
        try {
            Account account = Application.getHibikiApplication()
                .getAccountManager().getAccountInstance(mid);
            name = account.getName();
        } catch (Exception e) {
        }
        return name;
    }

    public static String printAccount(final int mid) {
        return "[" + mid + "] " + printAccountName(mid);
    }

	/**
	 * Builds "[id] label": the id is the handle, or the numeric id when there is no handle; the
	 * label is the title, then the localized title, then a message keyed by the item's type
	 * descriptor.
	 */
	public static String getPrettyItemHandle( final FormItem item ) {
		if ( item == null ) {
			return "";
		}

		String id = item.getHandle();
		if ( id == null ) {
			id = String.valueOf(item.getId());
		}

		String t = item.getTitle();
		if ( t != null ) {
			return "["+id+"] "+t;
		}

		t = item.getLocalizedTitle();
		if ( t != null ) {
			return "["+id+"] "+t;
		}

		return "["+id+"] "+ new MessageTool().get( "smartcab.item."+item.getTypeDescriptor() , item.getBundle());
	}

    public static Long getBinderId(Console console, String b) {
        if (!StringUtil.isIntegerString(b)) {
            console.message("tool.error.invalidBinderId");
            return null;
        }
        return Long.valueOf(b);
    }

    /**
     * Checks run in this order: integer format, range, application init, then account lookup. For
     * example, "999999" is rejected by the range check before any initialization. A null input
     * returns null without a message.
     */
    public static Integer getUserId(Console console, String mid) {
        if (mid == null) {
            return null;
        }

        if (!StringUtil.isIntegerString(mid)) {
            console.message("tool.error.invalidUserId", mid);
            return null;
        }

        int id = Integer.parseInt(mid);
        // ユーザーIDは 1000000 ~ 1999999 の範囲で指定する。
        if (id < Tool.INSUITE_SYS_ADMIN_MID ||
            id > 1999999) {
            console.message("tool.error.invalidUserId", mid);
            return null;
        }

        try {
            Tool.validateTmpDir();
            Application.init(null);
        } catch (Exception e) {
            console.error(e, "tool.message.error.init");
            return null;
        }

        try {
            Account a = Application.getHibikiApplication().getAccountManager()
                    .getAccountInstance(id);
            // Only accounts of the user type pass; other account types are rejected as invalid
            // ids.
            if (a == null || a.getType() != Acct.TYPE_USER) {
                console.message("tool.error.invalidUserId", mid);
                return null;
            }
        } catch (Exception ex) {
            console.error(ex, "tool.error.invalidUserId", mid);
            return null;
        }

        return id;
    }

    /**
     * Loading the binder class and instantiating its DAO checks that the modules are present and
     * can initialize; each failure kind is reported, and false is returned.
     */
    public static boolean initSmartDB(Console console) {
        try {
            Tool.validateTmpDir();
            Application.init(null);
        } catch (Exception e) {
            console.error(e, "tool.message.error.init");
            return false;
        }

        try {
            Class.forName("jp.co.fenritia.insuite.brd.binder.Binder");
            Class.forName("jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO").newInstance();
        }
        catch(ClassNotFoundException e){
            console.error("tool.message.error.modules.find");
            return false;
        }
        catch(ExceptionInInitializerError e){
            // Reports the underlying cause, not the wrapper error.
            console.error(e.getCause(), "tool.message.error.modules.init");
            return false;
        }
        catch(NoClassDefFoundError e){
            console.error(e, "tool.message.error.modules.init");
            return false;
        }
        catch (InstantiationException e) {
            console.error(e, "tool.message.error.modules.init");
            return false;
        }
        catch (IllegalAccessException e) {
            console.error(e, "tool.message.error.modules.init");
            return false;
        }
        return true;
    }

    /**
     * "list binders" becomes an ArgumentCompletor whose positions complete "list" and "binders" in
     * turn. A single word gives a SimpleCompletor, and an empty string gives a NullCompletor.
     */
    public static Completor fixedTermCompletion(String _words) {
        String[] words = StringUtils.split(_words);
        if (words.length == 0) {
            return new NullCompletor();
        }
        if (words.length == 1) {
            return new SimpleCompletor(words);
        }
        return new ArgumentCompletor(completors((Object[]) words));
    }

    /**
     * Each element is converted by its type. A String goes through fixedTermCompletion, and null
     * becomes a NullCompletor. A String[] becomes a SimpleCompletor, any other array is treated as
     * Completor[] and combined, and anything else is cast to Completor.
     */
    public static Completor[] completors(Object... completions) {
        Completor[] result = new Completor[completions.length];
        int i = 0;
        for (Object c : completions) {
            if (c instanceof String) {
                c = fixedTermCompletion((String) c);
            }
            if (c == null) {
                c = new NullCompletor();
            }
            if (c.getClass().isArray()) {
                if (c.getClass().getComponentType().equals(String.class)) {
                    c = new SimpleCompletor((String[]) c);
                } else {
                    c = new MultiCompletor((Completor[]) c);
                }
            }
            result[i++] = (Completor) c;
        }
        return result;
    }

    /**
     * Positional prefix match in which a null keyword matches any value. For example, data [list,
     * binders, 5] with keywords [list, null] gives true, and data shorter than the keywords gives
     * false.
     */
    public static boolean containsFixedKeywords(String[] data, String[] keywords) {
        for (int i = 0; i < keywords.length; i++) {
            if (i >= data.length) {
                return false;
            }
            if (keywords[i] != null && !keywords[i].equals(data[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses a fresh reader and skips only truly empty lines (whitespace-only lines are returned);
     * end of input raises EOFException.
     */
    public static String readLine() throws IOException {
        ConsoleReader r = new ConsoleReader();
        String s;
        while (true) {
            s = r.readLine();
            if (s == null) {
                throw new EOFException();
            }
            if (!StringUtils.isEmpty(s)) {
                break;
            }
        }
        return s;
    }
}
