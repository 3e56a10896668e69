/*
 * Stores event subscriptions in the platform relation registry as relations from the source's
 * primary key to the listener's primary key, labelled with the event class name, and delivers
 * events on another thread. fire submits a NotifyListenersThread wrapped in SessionClearRunnable,
 * so the job starts with the thread-local session values cleared. The job looks up every related
 * listener key and rebuilds each listener from its key before calling handle. Listeners are
 * therefore reached by key, not by the object passed to subscribe.
 */
package jp.co.fenritia.hibiki.platform.entity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.fenritia.hibiki.platform.Platform;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * イベントの管理をサポートするクラス。
 *
 */
public class Events {

    private final static Log log = LogFactory.getLog(Events.class);

    /**
     * イベントの登録を行う。<br>
     * sourceに対し、イベントのクラスと、EntityEventListenerの登録をし、
     * sourceが関与するイベントが発生したときリスナーに通知する。
     *
     * @param source イベント発生の元
     * @param evtClass イベントのクラス
     * @param listener リスナー
     */
    public static void subscribe(Object source,
            Class<? extends EntityEvent> evtClass,
            EntityEventListener<?> listener) {
        if (evtClass == null) {
            return;
        }
        if (listener == null) {
            return;
        }

        // A source with no obtainable key throws IllegalArgumentException here; a null source
        // gives a null key, which is passed on.
        PrimaryKey<?> key = PrimaryKey.getPrimaryKey(source);

        Platform.getRelationRegistry().register(key,
                listener.getEntityPrimaryKey(), evtClass.getName(), true);
    }

    /**
     * イベントの登録を解除する。
     *
     * @param source イベント発生の元
     * @param evtClass イベントのクラス
     * @param listener リスナー
     *
     * @return 成否
     */
    public static boolean unsubscribe(Object source,
            Class<? extends EntityEvent> evtClass,
            EntityEventListener<?> listener) {
        if (evtClass == null) {
            return false;
        }
        if (listener == null) {
            return false;
        }

        PrimaryKey<?> key = PrimaryKey.getPrimaryKey(source);

        return Platform.getRelationRegistry().unregister(key, listener.getEntityPrimaryKey(),
                evtClass.getName());
    }

    /**
     * イベントを新しいスレッドで発火する。
     *
     * @return thread Executorでのジョブキュー
     * @param event イベント
     */
    public static Future<?> fire(EntityEvent event) {
        // Each call creates its own single-thread executor; shutdown lets the submitted job finish
        // and then ends the thread, without waiting here.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<?> future = fire(event, executorService);
        // 投入済みのジョブは実行され、その後スレッドが終了する
        executorService.shutdown();
        return future;
    }

    /**
     * イベントをスレッドで発火する。
     *
     * @param event イベント
     * @param executorService スレッドを作成するExecutorService
     * @return thread Executorでのジョブキュー
     */
    public static Future<?> fire(EntityEvent event,
            ExecutorService executorService) {
        if (event == null) {
            return null;
        }

        log.info("firing event " + event);
        return executorService.submit(SessionClearRunnable.wrap(new NotifyListenersThread(event)));
    }

    /**
     * イベントをListenerに通知するスレッド
     *
     */
    private static class NotifyListenersThread implements Runnable {
        private final EntityEvent event;

        /**
         * コンストラクタ。
         */
        public NotifyListenersThread(EntityEvent event) {
            this.event = event;
        }

        /*
         * (非 Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        public void run() {
            // The lookup uses the event's runtime class name, so only subscriptions made with
            // exactly that class match; a listener subscribed for a superclass event is not
            // notified.
            List<PrimaryKey<?>> listeners = Platform.getRelationRegistry().getAllRelated(
                    event.getSource(), event.getClass().getName());

            // リスナーの呼び出し
            if (listeners != null) {
                for (PrimaryKey<?> l : listeners) {
                    // Related keys whose class is not an EntityEventListener are skipped; each
                    // listener instance comes from its key through the adapter manager, not from a
                    // stored reference.
                    if (EntityEventListener.class.isAssignableFrom(l.getEntityClass())) {
                        EntityEventListener<?> eel =
                                (EntityEventListener<?>) (l.getEntityInstance());

                        log.info(String.format("dispatching event %s to handler %s", event, l));
                        // An exception from a handler ends the loop, so later listeners are not
                        // called, and it surfaces only through the returned Future.
                        eel.handle(event);
                    }
                }
            }
        }
    }
}
