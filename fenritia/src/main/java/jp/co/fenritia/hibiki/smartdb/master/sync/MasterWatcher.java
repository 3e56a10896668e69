/*
 * Runs as a low-priority daemon thread that polls the master sync queue and processes it while
 * holding a fail-over lock. The constructor resolves this server's mode and lock timeout and
 * starts the thread unless the mode is OFF. The run loop takes the lock, checks the queue, and
 * releases the work slot before waiting to poll again.
 */
package jp.co.fenritia.hibiki.smartdb.master.sync;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;
import jp.co.fenritia.insuite.system.lock.FailOver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * マスタ更新サービスWatcherクラス<br>
 */
public class MasterWatcher extends DaemonThread {

	/**
	 * ロガー
	 */
	private static Log log = LogFactory.getLog(MasterWatcher.class);

	/**
	 * マスタ更新サービスロックタイムアウト設定パラメータ
	 */
	private static final String MASTER_QUEUE_LISTENER_LOCK_TIMEOUT = "system.master.lock-timeout";

	/**
	 * マスタ更新サービスロックタイムアウト値（デフォルト）<br>
	 * （単位：秒）
	 */
	private static final int DEFAULT_MASTER_QUEUE_LISTENER_LOCK_TIMEOUT = 600;

	/**
	 * マスタ更新キュー確認スレッドの起動間隔<br>
	 * （単位：ミリ秒）
	 */
	private static final long MASTER_QUEUE_POLING_INTERVAL = 30000l;

	/**
	 * マスタ更新キュー処理後の確認間隔<br>
	 * （単位：ミリ秒）
	 */
	public static final long MASTER_QUEUE_INTERVAL = 1000l;

	/**
	 * FailOverモード
	 */
	private FailOver.FailOverMode mode;

	/**
	 * マスタ更新サービスのロック期限
	 */
	private int masterQueueListenerLockTimeOut;

	/**
	 * Constructor
	 */
	public MasterWatcher() {
		// Builds the singleton before the static getter reads the mode from it.
		MasterSyncConf.getInstance();
		mode = MasterSyncConf.getFailOverMode();

		// In OFF mode the constructor returns without starting, so run never executes.
		if (mode == FailOver.FailOverMode.OFF) {
			log.info("MasterWatcher failOverMode is OFF, MasterWatcher will not be started. ");
			return;
		}

		Configuration config = Application.getHibikiApplication()
				.getSystemDefault();
		try {
			// The lock timeout is in seconds and defaults to 600. An unreadable value falls back
			// to that default.
			masterQueueListenerLockTimeOut = config.getInt(
					MASTER_QUEUE_LISTENER_LOCK_TIMEOUT,
					DEFAULT_MASTER_QUEUE_LISTENER_LOCK_TIMEOUT);
		} catch (Exception e) {
			log.warn(
					"Invalid setting on system.master.lock-timeout ,use default 10 minutes ",
					e);
			masterQueueListenerLockTimeOut = DEFAULT_MASTER_QUEUE_LISTENER_LOCK_TIMEOUT;
		}
		// start comes last, so run sees the mode and timeout already set.
		super.start();
	}

	@Override
	public void run() {
		// The lock is named "MasterWatcher" and uses the configured timeout. The onActive override
		// only pauses for 10 seconds.
		FailOver failOver = new FailOver(mode, "MasterWatcher", Application
				.getHibikiApplication().getLockManager(),
				masterQueueListenerLockTimeOut) {
			@Override
			protected void onActive() {
				try {
					Thread.sleep(10000l);
				} catch (InterruptedException e) {
					MasterWatcher.log.warn("sleep interrupted.", e);
				}
			}
		};

		setName(new StringBuilder().append("MasterWatcher (")
				.append(failOver.getMode()).append(")").toString());
		setPriority(Thread.MIN_PRIORITY);
		log.info(new StringBuilder().append(failOver.getMode())
				.append(" MasterWatcher thread started.").toString());
		do {
			try {
				// Retries every 30 seconds until the lock is obtained. In PRIMARY mode each failed
				// attempt logs a warning.
				while (!(failOver.startWork())) {
					if (failOver.getMode().equals(FailOver.FailOverMode.PRIMARY))
						log.warn("Master Watcher thread started mode = PRIMARY. But, failed to get lock.");

					sleep(30000l);
				}
				// Termination is checked after taking the lock and before any work. The break
				// leads to the release below.
				if (isTerminated()) {
					break;
				}
				boolean didSomething = false;

				// The queue is processed only when its count is above zero, and this thread is
				// passed to the processor.
				Integer queueCount = SyncMasterQueue.checkQueue();
				if (queueCount.intValue() > 0) {
					SyncMasterQueue.executeSyncMasterByQueue(this);
					didSomething = true;
				}

				failOver.updateWork();
				failOver.endWork();
				// A pass that did work polls again after 1 second, and an idle pass waits 30
				// seconds.
				if ((didSomething)) {
					sleep(1000l);
				} else {
					sleep(30000l);
				}
			} catch (InterruptedException e) {
				// 停止判定はループ条件で行う
			} catch (Throwable e) {
				// Any other error is logged and followed by a 30-second pause, and the loop keeps
				// running. An interrupt only wakes the thread, and the loop condition decides
				// whether it stops.
				log.error("Failed to Sync Master.", e);
				try {
					sleep(30000l);
				} catch (InterruptedException ignored) {
				}
			}
		} while (!isTerminated());

		// Lets go of the fail-over lock once the loop ends.
		failOver.release();
	}

	/**
	 * Exposes the termination flag to callers outside the thread.
	 */
	public boolean isStopped() {
		return isTerminated();
	}
}
