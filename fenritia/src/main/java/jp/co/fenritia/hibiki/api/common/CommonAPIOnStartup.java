/*
 * Publishes the standard account comparators when module registration signals that it is done. The
 * constructor subscribes this observer to the given ModuleRegistration. Later, update() looks up
 * every StandardAccountComparator extension and registers each one, converted, as an
 * AccountComparator singleton. terminate() removes that singleton and is meant to run after
 * update().
 */
package jp.co.fenritia.hibiki.api.common;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jp.co.fenritia.hibiki.api.common.account.StandardAccountComparator;
import jp.co.fenritia.insuite.common.account.AccountComparator;
import jp.co.fenritia.insuite.system.ModuleRegistration;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;

/**
 * Hibiki共通APIクラス<br>
 */
public class CommonAPIOnStartup implements Observer {
    /**
     * コンストラクタ<br>
     * @param registry モジュール登録
     */
    public CommonAPIOnStartup(ModuleRegistration registry) {
        // With a null registry nothing subscribes, so update() runs only if some other code adds
        // this observer.
        if (registry != null) {
            registry.addObserver(this);
        }
    }

    /**
     * 監視子から通知を受け、どのクラスが参照するかわからないSingletonを登録します。<br>
     * @param o 監視対象
     * @param arg 引数
     */
    @Override
    public void update(Observable o, Object arg) {
        // Only a notification whose source is a ModuleRegistration and whose argument is null
        // triggers registration; any other notification is ignored.
        if ((o instanceof ModuleRegistration) && arg == null) {
            // 標準のアカウント比較インターフェースを登録
            List<StandardAccountComparator> comparators = ExtensionPoints.getExtensionPoints().getInstances(
                    StandardAccountComparator.class);

            // Every comparator is registered under the same AccountComparator key, in list order;
            // an empty list registers nothing.
            for (StandardAccountComparator c : comparators) {
                ExtensionPoints.getExtensionPoints().registSingleton(AccountComparator.class,
                        StandardAccountComparator.convertAccountComparator(c));
            }
        }
    }

    /**
     * update()メソッド内で登録しているSingletonを解除します。<br>
     */
    public void terminate() {
        // Removes whatever singleton is under the AccountComparator key, without checking whether
        // update() ever registered one.
        ExtensionPoints.getExtensionPoints().unregistSingleton(AccountComparator.class);
    }
}
