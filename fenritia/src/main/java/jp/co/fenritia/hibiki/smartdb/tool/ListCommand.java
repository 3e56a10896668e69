/*
 * Answers the console "list" command. It reports non-deleted binders, binders locked through the
 * pickup table, deleted binders, or files that a binder's rows point to but that are absent from
 * disk. Trigger and job subcommands go to QuartzCommands. execute maps the word sequence to a
 * numbered case, initialises the application without a servlet context, then calls one query
 * method. The three binder listings share one output format, while the missing-file check writes
 * paths straight to standard output.
 */
package jp.co.fenritia.hibiki.smartdb.tool;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;

import jline.Completor;
import jline.SimpleCompletor;

import jp.co.fenritia.hibiki.smartdb.tool.quartz.QuartzCommands;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.LongSet;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;

public class ListCommand implements Command {

	public void execute(Console console, String[] args) {

		// iCheck records which phrase matched: 0 none, 1 deleted binders, 2 binders, 3 locked
		// binders, 4 missing files in binder, 5 missing active files in binder.
		int iCheck = 0;
		if (args.length == 0) {
			console.error("tool.message.command.error");
			this.usage(console);
			return;
		}
		// Quartz phrases are recognised only by their first word and need at least two words, so
		// "list jobs" alone falls through to the error below.
		if (args.length > 1 && 
				(
				"trigger".equals(args[0]) 
				|| "triggers".equals(args[0])
				|| "job".equals(args[0])
				|| "jobs".equals(args[0])
				|| "paused".equals(args[0])
				)){
			QuartzCommands.execute(console, this, args);
			return;

		}
		if (args.length == 2 && "deleted".equals(args[0])
				&& "binders".equals(args[1])) {
			iCheck = 1;
		}
		if (args.length == 1 && "binders".equals(args[0])) {
			iCheck = 2;
		}
		if (args.length == 2 && "locked".equals(args[0])
				&& "binders".equals(args[1])) {
			iCheck = 3;
		}
		// The binder identifier is the fifth word here and the sixth in the active variant, e.g.
		// "missing files in binder 12" gives args[4] = "12".
		if (args.length == 5 && "missing".equals(args[0])
				&& "files".equals(args[1]) && "in".equals(args[2])
				&& "binder".equals(args[3])) {
			iCheck = 4;
		}
		if (args.length == 6 && "missing".equals(args[0])
				&& "active".equals(args[1]) && "files".equals(args[2])
				&& "in".equals(args[3]) && "binder".equals(args[4])) {
			iCheck = 5;
		}

		if (iCheck == 0) {
			console.error("tool.message.command.error");
			this.usage(console);
			return;
		} else {
			// The application must be initialised before any query or account lookup. If
			// validateTmpDir or init fails, the failure is reported and the command stops.
			try {
				Tool.validateTmpDir();
				Application.init((ServletContext) null);
			} catch (Exception e) {
				console.error(e, "tool.message.error.init");
				return;
			}
			Application.getHibikiApplication();
			if (iCheck == 1) {
				this.findBinderByDelFlag(console);
				return;
			} else if (iCheck == 2) {
				this.findBinderBycommon(console);
				return;
			} else if (iCheck == 3) {
				this.findBinderByLock(console);
				return;
			} else if (iCheck == 4) {
				// A null from getBinderId ends the command without querying.
				Long binderId = Tool.getBinderId(console, args[4]);
				if (binderId == null) {
					return;
				}
				this.findMissingFiles(console, binderId, false);
				return;
			} else if (iCheck == 5) {
				Long binderId = Tool.getBinderId(console, args[5]);
				if (binderId == null) {
					return;
				}
				this.findMissingFiles(console, binderId, true);
				return;
			}

		}

	}

	/**
	 * Prints every non-deleted binder of type 1 with a positive id, ordered by id.
	 */
	private void findBinderBycommon(Console console) {
		String sql = "SELECT BINDER_ID, NAME, UPD_DATE, UPD_ACCOUNT FROM TBL_BRD_BINDER WHERE BINDER_ID>0 AND DEL_FLAG=0 "
				+ "AND BINDER_TYPE=1 ORDER BY BINDER_ID";
		try {
			List data = (List) new DatabaseSessionQueryRunner().query(sql,
					new ArrayListHandler());
			for (Iterator iter = data.iterator(); iter.hasNext();) {
				Object[] element = (Object[]) iter.next();
				// UPD_ACCOUNT is narrowed to int for the account lookup but printed as fetched.
				int mid = LongSet.convertToLong(element[3]).intValue();
				try {
					Account m = Application.getHibikiApplication()
							.getAccountManager().getAccountInstance(mid);
					// Each binder takes two lines: "id :: yyyy-mm-dd hh:mm:ss --
					// account@accountName", then nine tabs and the binder name; UPD_DATE must be a
					// string that DateUtil can parse.
					console.println(element[0] + " :: "
							+ String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", 
									DateUtil.parseDateString((String) element[2])) + " -- " + element[3] + "@"
							+ m.getName() + "\n"
							+ String.format("\t\t\t\t\t\t\t\t\t%s", element[1]));
				} catch (Exception e) {
					// 出力できない行は無視
				}
			}
		} catch (SQLException e) {
			// A failed query is reported on the console, and its stack trace is also written to
			// stderr.
			console.error(e, "list.message.error.binder");
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Lists binders that have a pickup row of type 3 and are not deleted, in pickup sort order. It
	 * prints the pickup row's update date and account rather than the binder's.
	 */
	private void findBinderByLock(Console console) {
		String sql = "SELECT P.BINDER_ID, B.NAME, P.UPD_DATE, P.UPD_ACCOUNT  "
				+ "FROM TBL_BRD_BINDER_PICKUP P, TBL_BRD_BINDER B  "
				+ "WHERE P.BINDER_ID=B.BINDER_ID AND B.DEL_FLAG=0 AND P.PICKUP_TYPE=3  "
				+ "ORDER BY P.SORT";
		try {
			List data = (List) new DatabaseSessionQueryRunner().query(sql,
					new ArrayListHandler());
			for (Iterator iter = data.iterator(); iter.hasNext();) {
				Object[] element = (Object[]) iter.next();
				int mid = LongSet.convertToLong(element[3]).intValue();
				try {
					Account m = Application.getHibikiApplication()
							.getAccountManager().getAccountInstance(mid);
					console.println(element[0] + " :: "
							+ String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS",
									DateUtil.parseDateString((String) element[2])) + " -- " + element[3] + "@"
							+ m.getName() + "\n"
							+ String.format("\t\t\t\t\t\t\t\t\t%s", element[1]));
				} catch (Exception e) {
					// 出力できない行は無視
				}
			}
		} catch (SQLException e) {
			console.error(e, "list.message.error.binder");
			e.printStackTrace(System.err);
		}
	}

	public String getDescription() {
		return new MessageTool().get("list.message.help", "BRD_Tool");
	}

	public String getName() {
		return "list";
	}

	public void usage(Console console) {
		MessageTool mt = new MessageTool();
		console.message("list.message.help");
		console.message("list.message.usage");
		console.println("binders                           "
				+ mt.get("list.message.option.com", "BRD_Tool"));
		console.println("locked binders                    "
				+ mt.get("list.message.option.lock", "BRD_Tool"));
		console.println("deleted binders                   "
				+ mt.get("list.message.option.del", "BRD_Tool"));
		console.println();
	}

	@SuppressWarnings("unchecked")
	private void findBinderByDelFlag(Console console) {
		String sql = "SELECT BINDER_ID, NAME, UPD_DATE, UPD_ACCOUNT FROM TBL_BRD_BINDER WHERE BINDER_ID>0 AND DEL_FLAG=1 "
				+ "AND BINDER_TYPE=1 ORDER BY BINDER_ID";
		try {
			List data = (List) new DatabaseSessionQueryRunner().query(sql,
					new ArrayListHandler());
			for (Iterator iter = data.iterator(); iter.hasNext();) {
				Object[] element = (Object[]) iter.next();
				int mid = LongSet.convertToLong(element[3]).intValue();

				try {
					Account m = Application.getHibikiApplication()
							.getAccountManager().getAccountInstance(mid);
					console.println(element[0] + " :: "
							+ String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", 
									DateUtil.parseDateString((String) element[2])) + " -- " + element[3] + "@"
							+ m.getName() + "\n"
							+ String.format("\t\t\t\t\t\t\t\t\t%s", element[1]));
				} catch (Exception e) {
					// 出力できない行は無視
				}
			}
		} catch (SQLException e) {
			console.error(e, "list.message.error.binder");
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Finds the binder's base directory and data table, then checks two kinds of file references
	 * against disk. onlyActive restricts both passes to rows with DEL_FLAG = 0 and VER = 0.
	 */
	private void findMissingFiles(final Console console, long binderId,
			boolean onlyActive) {

		try {

			Object[] data = (Object[]) new DatabaseSessionQueryRunner().query(
					"SELECT BASE_DIR, TABLE_NAME FROM TBL_BRD_BINDER "
							+ "WHERE BINDER_ID=? AND BINDER_TYPE=1",
					new ArrayHandler(), new Object[] { binderId });
			// An absent binder, whether it comes back as null or as an empty array, is reported
			// and ends the check.
			if (data == null || data.length == 0) {
				console.error("tool.error.noSuchBinder", String.valueOf(binderId));
				return;
			}
			final File dataDir = new File(Application.getHibikiApplication()
					.getDataDirectory());
			final String baseDir = (String) data[0];
			final File baseDirFile = new File(dataDir, baseDir);
			String tableName = (String) data[1];
			// The filter is appended as is to both queries, so an empty string leaves them
			// unrestricted.
			String active = onlyActive ? " AND DEL_FLAG = 0 AND VER = 0" : "";

			// First pass: rows of type 16 or 18, and rows of type 98 whose PARAM1 starts with the
			// base directory (base "b1/" binds "b1/%"). PARAM1 is resolved against the data
			// directory itself, not the base directory. It is printed unchanged when no file
			// exists there.
			new DatabaseSessionQueryRunner().query("SELECT PARAM1 FROM "
					+ tableName
					+ " WHERE (DATA_TYPE = 16 OR DATA_TYPE = 18 OR (DATA_TYPE=98 and PARAM1 like ?))" + active,
					new ResultSetHandler<Void>() {
						public Void handle(ResultSet rs) throws SQLException {
							while (rs.next()) {
								File f = new File(dataDir, rs.getString(1));
								if (!f.exists()) {
									System.out.println(rs.getString(1));
								}
							}
							return null;
						}
					}, new Object[] { baseDir + "%" });

			// Second pass: texts (types 2 and 3) with PARAM3>0 whose PARAM2 names the file that
			// holds a long value. PARAM2 is relative to the base directory,
			// so the base directory is printed directly before it with no separator added: base
			// "b1/" and PARAM2 "f.dat" print "b1/f.dat".
			new DatabaseSessionQueryRunner().query("SELECT PARAM2 FROM "
					+ tableName
					+ " WHERE (DATA_TYPE = 3 OR DATA_TYPE=2 )AND PARAM3>0" + active,
					new ResultSetHandler<Void>() {
						public Void handle(ResultSet rs) throws SQLException {
							while (rs.next()) {
								File f = new File(baseDirFile, rs.getString(1));
								// a text kept in PARAM1 has the string "NULL" in PARAM2 and no file
								if (!"NULL".equals(rs.getString(1)) && !f.exists()) {
									System.out.print(baseDir);
									System.out.println(rs.getString(1));
								}
							}
							return null;
						}
					});

		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Completion offers whole phrases, listing the quartz phrases alongside the binder ones.
	 */
	public Completor getCompletions() {
		return new SimpleCompletor(
				new String[] 
				          	{ "list binders", 
				          	"list locked binders",
							"list deleted binders",
							"list missing files in binder",
							"list missing active files in binder",
							"list trigger groups",
							"list job groups",
							"list jobs in group",
							"list triggers in group",
							"list paused triggers",
							"list paused trigger groups"
							});
	}
}
