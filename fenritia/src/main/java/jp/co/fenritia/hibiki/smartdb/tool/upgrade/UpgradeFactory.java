/*
 * Keeps one shared instance and picks, from the given managers, the first one whose isMyCommand
 * accepts the arguments.
 */
package jp.co.fenritia.hibiki.smartdb.tool.upgrade;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collection;

/**
 * {@link UpgradeManager}のインスタンス化を行う。
 *
 */
public class UpgradeFactory {

	private static UpgradeFactory instance = new UpgradeFactory();

	private UpgradeFactory() {
	}

	public static UpgradeFactory getInstance() {
		return instance;
	}

	/**
	 * 指定された引数の処理を担う{@link UpgradeManager}を返す。
	 *
	 * @param umans		{@link UpgradeManager}の候補群
	 * @param arguments	引数群
	 * @return 指定処理を担うUM
	 */
	public UpgradeManager getUpgradeManagerInstance(Collection<UpgradeManager> umans, final String[] arguments)  {
        // The collection's iteration order decides which manager wins when several accept; no
        // match gives null.
        return Iterables.tryFind(umans, new Predicate<UpgradeManager>() {
            @Override public boolean apply(UpgradeManager input) {
                return input.isMyCommand(arguments);
            }
        }).orNull();
	}
}
