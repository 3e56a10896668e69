/*
 * Runs two per-binder upgrade steps: creating or altering each binder's counter table, and saving
 * its data filter keys again from the keys of its current filters. check and exec send the first
 * argument to one of the steps. The counter-table step takes an optional binder key; without one
 * it walks every binder in the parent's list and counts the binders that need, or received, a
 * change. The filter-key step uses one method for both modes, with a flag that skips the save.
 * isUpToDate repeats both tests on the binder service list with no console, logging errors
 * instead.
 */
package jp.co.fenritia.hibiki.smartdb.tool.upgrade;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.tool.Console;
import jp.co.fenritia.hibiki.smartdb.tool.MessageTool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.CounterDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;

/**
 * ver 4.0用アップグレードコマンド
 *
 */
public class Upgrade400 implements UpgradeManager {

	/**
	 * Exact command strings matched by isMyCommand; filter-key has no per-binder form.
	 */
	private static final String[] candidateArray = {
		"upgrade check counter-table",
		"upgrade exec counter-table",
		"upgrade check filter-key",
		"upgrade exec filter-key"
	};
	/**
	 * Supplies usage output, the binder list, lookup of a single binder and lookup of a cabinet.
	 */
	private final Upgrade parent;


	/**
	 * Used only by the counter-table check summary; the other summaries print their own text.
	 */
	private static final String MESSAGE_UPGRADED = "======== All counter-tables are up-to-date. ========";

	public Upgrade400(Upgrade parent) {
		this.parent = parent;
	}

	@Override
	public List<String> getCheckUsages() throws Exception {
		MessageTool m = new MessageTool();
		return ImmutableList.of(
				"check counter-table [binderId] " + m.get("upgrade.message.check.countertable", "BRD_Tool"),
				"check filter-key               " + m.get("upgrade.message.check.filterKey", "BRD_Tool"));

	}

	@Override
	public List<String> getExecUsages() throws Exception {
		MessageTool m = new MessageTool();
		return ImmutableList.of(
				"exec counter-table [binderId] " + m.get("upgrade.message.exec.countertable", "BRD_Tool"),
				"exec filter-key               " + m.get("upgrade.message.exec.filterKey", "BRD_Tool"));
	}

	@Override
	public void check(final Console console, String[] args) {
		// One or two arguments are expected. Only counter-table reads a second argument, as a
		// binder key; filter-key ignores it.
		if(args.length > 2) {
			parent.usage(console);
			return;
		}
		if(args[0].equals("counter-table")) {
			if(args.length == 2) {
				checkCounterTable(console, args[1]);
			} else {
				checkCounterTables(console);
			}
			return;
		}
		if(args[0].equals("filter-key")) {
			// Check mode of the filter-key step: it reports binders but saves nothing.
			execResetFilterKeys(console, true);
			return;
		}
	}

	@Override
	public void exec(final Console console, String[] args) {
		if(args.length > 2) {
			parent.usage(console);
			return;
		}
		if(args[0].equals("counter-table")) {
			if(args.length == 2) {
				execCounterTable(console, args[1]);
			} else {
				execCounterTables(console);
			}
			return;
		}
		if(args[0].equals("filter-key")) {
			execResetFilterKeys(console, false);
			return;
		}
	}

	@Override
	public void checkAll(Console console) {
		checkCounterTables(console);
		execResetFilterKeys(console, true);
	}

	@Override
	public void execAll(Console console) {
		execCounterTables(console);
		execResetFilterKeys(console, false);
	}

	private void checkCounterTables(final Console console) {
		final List<Binder> binders = parent.getBinderList(console);
		// Unlike the exec paths, an empty list is also reported as having no binders.
		if(binders == null || binders.isEmpty()) {
			console.message("tool.message.noBinder");
			return;
		}
		int total = 0;
		for(Binder binder: binders) {
			// A binder whose check throws has its error printed and counts as not needing a table.
			boolean res = checkCounterTable(console, binder);
			if(res) {
				total++;
			}
		}
		if(total == 0) {
			console.println(MESSAGE_UPGRADED);
		} else {
			console.formatln("======== %d counter-tables should be created. ========", total);
		}
	}

	/**
	 * Prints an error when the key resolves to no binder; the boolean from the inner check is not
	 * used here.
	 */
	private void checkCounterTable(Console console, String binderKey) {
		final Binder binder = parent.getBinder(console, binderKey);
		if(binder == null) {
			console.error("tool.error.noSuchBinder", binderKey);
			return;
		}
		checkCounterTable(console, binder);
	}

	private boolean checkCounterTable(Console console, Binder binder) {
		try {
			boolean needUpgrade = needUpgradeCounterTable(binder);
			// Prints NG when the binder needs a table and OK otherwise, followed by the binder.
			console.formatln("%s: %s", (needUpgrade ? "NG" : "OK"), binder);
			return needUpgrade;
		} catch(Exception e) {
			console.error(e, "upgrade.error.countertable", String.valueOf(binder.getId()), binder.getName());
			return false;
		}
	}

	private boolean needUpgradeCounterTable(Binder binder) throws Exception {
		// A missing binder or cabinet means there is nothing to upgrade; otherwise
		// CounterDAO.checkCounterTable decides, using the cabinet's form, table name and id.
		if(binder == null) {
			return false;
		}
		final SmartCabinet cabinet = binder.getSmartCabinet();
		if(cabinet == null) {
			return false;
		}
		final SmartForm form = cabinet.getForm();
		final String tableName = cabinet.getDatabase().getTableName();
		final CounterDAO dao = new CounterDAO(form, tableName, cabinet.getId());
		return dao.checkCounterTable();
	}

	private void execResetFilterKeys(Console console, boolean onlyCheck) {
		List<Binder> binders = parent.getBinderList(console);
		// Null binders in the list are skipped below. total counts the binders whose keys need, or
		// received, a reset.
		if(binders == null) {
			console.message("tool.message.noBinder");
			return;
		}
		int total = 0;
		for(Binder binder: binders) {
			if(binder == null) {
				continue;
			}
			boolean res = execResetFilterKey(console, binder, onlyCheck);
			if(res) {
				total++;
			}
		}
		// The wording follows the mode; for example, three binders give "3 ... should be reseted"
		// in check mode and "3 ... reseted" in exec mode.
		if(onlyCheck) {
			if(total == 0) {
				console.println("======== No Binder-Filter-Key should be reseted. ========");
			} else {
				console.formatln("======== %d Binder-Filter-Key(s) should be reseted. ========", total);
			}
		} else {
			if(total == 0) {
				console.println("======== No Binder-Filter-Key reseted. ========");
			} else {
				console.formatln("======== %d Binder-Filter-Key(s) reseted. ========", total);
			}
		}
	}

	private void execCounterTables(final Console console) {
		final List<Binder> binders = parent.getBinderList(console);
		if(binders == null) {
			console.message("tool.message.noBinder");
			return;
		}
		int total = 0;
		for(Binder binder: binders) {
			if(binder == null) {
				continue;
			}
			// A binder counts as altered when execCounterTable reports any result other than
			// NOTHING.
			boolean res = execCounterTable(console, binder);
			if(res) {
				total++;
			}
		}
		if(total == 0) {
			console.println("======== No Counter-Table altered. ========");
		} else {
			console.formatln("======== %d Counter-Table(s) altered. ========", total);
		}
	}

	private void execCounterTable(final Console console, String binderKey) {
		final Binder binder = parent.getBinder(console, binderKey);
		if(binder == null) {
			console.error("tool.error.noSuchBinder", binderKey);
			return;
		}
		execCounterTable(console, binder);
	}

	/**
	 * counter-tableを作成する(BRD 4.0用)
	 * @param console
	 * @param binder
	 */
	private boolean execCounterTable(Console console, Binder binder) {
		// The cabinet comes from the parent, not from binder.getSmartCabinet as in the check path;
		// null means there is nothing to do.
		final SmartCabinet cabinet = parent.getCabinet(console, binder);
		if(cabinet == null) {
			return false;
		}
		try {
			final SmartForm form = cabinet.getForm();
			final String tableName = cabinet.getDatabase().getTableName();
			final CounterDAO dao = new CounterDAO(form, tableName, cabinet.getId());
			final CounterDAO.Execution result = dao.execCounterTable();
			console.formatln("%s: %s", result, binder);
			if(result != CounterDAO.Execution.NOTHING) {
				return true;
			}
		} catch(Exception e) {
			// An exception prints an error and counts as no change.
			console.error(e, "upgrade.error.countertable", String.valueOf(binder.getId()), binder.getName());
		}
		return false;
	}

	private boolean execResetFilterKey(Console console, Binder binder, boolean onlyCheck) {
		final SmartCabinet cabinet = parent.getCabinet(console, binder);
		if(cabinet == null) {
			return false;
		}
		try {
			// 保存済みデータフィルタキーの取得
			final Map<String, Integer> allKeys = cabinet.getManager().getDataFilterFactory().getKeys(cabinet);
			// フィルタアイテムの取得
			final List<? extends DataFilter> allFilters = cabinet.getManager().getDataFilterFactory().getAllFilters(cabinet);
			// 現在のデータフィルタキー保持Mapを作成(キー重複を防ぐ)
			final Map<String, Integer> resetKeys = new HashMap<String, Integer>();
			// Only filters with a non-empty key go into the map. A later filter with the same key
			// replaces the earlier id, so each key appears once.
			for(final DataFilter filter: allFilters) {
				if(StringUtils.isNotEmpty(filter.getKey())) {
					resetKeys.put(filter.getKey(), filter.getId());
				}
			}
			// キーの再設定要否判断処理
			if(allKeys == null || (resetKeys.size() == allKeys.size())) {
				return false;
			}
			// In check mode nothing is saved, but the binder still counts as needing a reset.
			if(!onlyCheck) {
				// データフィルタキー保持Mapをもとにキー再設定
				cabinet.getManager().getDataFilterFactory().saveFilterKeys(cabinet, resetKeys);
			}
			// console is null when called from isUpToDate, so nothing is printed there.
			if(console != null) {
				console.formatln("%s: %s", (onlyCheck ? "NG" : "RESET"), binder);
			}
			return true;
		} catch (Exception e) {
			if(console != null) {
				// Errors count as no reset.
				console.error(e, "upgrade.error.filterKey", String.valueOf(binder.getId()), binder.getName());
			}
		}
		return false;
	}

	@Override
	public List<String> getCandidateList() {
		return Arrays.asList(candidateArray);
	}

	@Override
	public boolean isMyCommand(String[] args) {
		// For example, {"exec","filter-key"} becomes "upgrade exec filter-key".
		String fullCommand = String.format("upgrade %s %s", args[0], args[1]);
		return ArrayUtils.contains(candidateArray, fullCommand);
	}

	@Override
	public boolean isUpToDate() throws Exception {
		// Reads binders directly from BinderService, not through the parent, so nothing is
		// printed. No binders means up to date.
		List<Binder> binders = BinderService.singleton.getBinderList();
		if(binders == null || binders.isEmpty()) {
			return true;
		}
		// 4.0からのカウンターテーブル未作成Binderの判定
		FluentIterable<Binder> checkTargets = FluentIterable.from(binders)
				.filter(new Predicate<Binder>() {
					@Override
					public boolean apply(Binder input) {
						try {
							final SmartCabinet cabinet = input.getSmartCabinet();
							if(cabinet == null) {
								return false;
							}
							final SmartForm form = cabinet.getForm();
							if(form == null) {
								return false;
							}
							final CounterDAO dao = new CounterDAO(form, cabinet.getDatabase().getTableName(), cabinet.getId());
							return !dao.getCounterItems().isEmpty();
						} catch(BinderException e) {
							return false;
						}
					}
				});
		// Any remaining binder that needs a counter table makes the result false. An exception on
		// one binder is logged and treated as no need.
		boolean needUpgrade = checkTargets.anyMatch(new Predicate<Binder>() {
			@Override
			public boolean apply(Binder input) {
				try {
					return needUpgradeCounterTable(input);
				} catch(Exception e) {

					LogFactory.getLog(Upgrade400.class).error("Exception on check upgrade counter-table for " + input + " , abort.", e);
					return false;
				}
			}
		});
		if(needUpgrade) {
			return false;
		}
		// データフィルターキー再設定要否の判定
		boolean needResetFilterKey = FluentIterable.from(binders).anyMatch(new Predicate<Binder>() {
			@Override
			public boolean apply(Binder input) {
				try {
					return execResetFilterKey(null, input, true);
				} catch(Exception e) {
					LogFactory.getLog(Upgrade400.class)
							.error("Exception on check upgrade filter-key for " + input + " , abort.", e);
					return false;
				}
			}
		});
		if(needResetFilterKey) {
			return false;
		}
		return true;
	}

	@Override
	public void printEverythingUpToDateMessage(Console console) {
		console.println("======== Already up-to-date for ver 4.0 ========");
	}
}
