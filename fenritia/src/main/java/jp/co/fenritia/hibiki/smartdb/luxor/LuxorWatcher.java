/*
 * Daemon thread that drains the Luxor index queue on one node of a fail-over group. The
 * constructor reads the fail-over mode and lock timeout and registers one request creator per
 * index type. run waits until the FailOver object allows work and tomcatHasStarted has been
 * called. It then takes an optional external file lock, asks LuxorQueue for pending counts per
 * index type, and passes each type with work to LuxorQueue.execute with its creator. After each
 * pass it releases the lock, ends the fail-over work and sleeps 1 second, 30 seconds or 5 minutes,
 * depending on whether work was done or a connection failed.
 */
package jp.co.fenritia.hibiki.smartdb.luxor;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.luxor.impl.BinderRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.DocumentRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.IMPRequestCreator;
import jp.co.fenritia.hibiki.smartdb.luxor.impl.ProcessRequestCreator;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.search.FileLock;
import jp.co.fenritia.insuite.common.search.FullTextSearchFailOverConfig;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;
import jp.co.fenritia.insuite.system.lock.FailOver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 概要
 * LuxorQueueを監視し、LuxorServerへのリクエストを実行するデーモンスレッド。
 */
public class LuxorWatcher extends DaemonThread {
	// システム設定：フルテキスト検索ロック時間
	private static final String CONFIG_QUEUE_LISTENER_LOCK_TIMEOUT = "system.fullTextSearch.lock-timeout";
	private static Log log = LogFactory.getLog(LuxorWatcher.class);
	/**
	 * Fallback lock timeout handed to FailOver; the warning in the constructor calls it 10
	 * minutes.
	 */
	private static final int DEFAULT_QUEUE_LISTENER_LOCK_TIMEOUT = 600;
	/**
	 * Short pause after a pass that executed something, so a backlog keeps draining quickly.
	 */
	private static final long QUEUE_BREATH_INTERVAL = 1000; // チェック間隔
	/**
	 * 5 * 60 * 1000 = 300000 ms wait after a ConnectException to the Luxor server.
	 */
	private static final long QUEUE_RECONNECTION_LUXOR_SERVER_INTERVAL = 5 * 60 * 1000; // 再接続間隔
	// 5分
	private static final long QUEUE_POLLING_INTERVAL = 30 * 1000; // キューのレコード取得間隔
	/**
	 * Configurable back-off after unexpected exceptions in run, defaulting to
	 * QUEUE_POLLING_INTERVAL.
	 */
	private static final String INTERVAL_MILLIS = "system.fullTextSearch.LuxorQueue.retry-interval-millis";
	private int queueListenerLockTimeout = DEFAULT_QUEUE_LISTENER_LOCK_TIMEOUT;
	/**
	 * Read once in the constructor; OFF stops the constructor early and makes isReady return
	 * false.
	 */
	private FailOver.FailOverMode mode;
	/** 各LuxorRequestCreatorを保持するマップ */
	public Map<String, LuxorRequestCreator> requestCreatorMap = new HashMap<String, LuxorRequestCreator>();
	/**
	 * Volatile because it is written by the caller of tomcatHasStarted and read in the watcher's
	 * loop.
	 */
	private volatile boolean tomcatStarted = false;
	
	/**
	 * コンストラクタ
	 */
	public LuxorWatcher() {
		// When the mode is OFF, the constructor returns before any creators are registered, so the
		// map stays empty.
		mode = FullTextSearchFailOverConfig.getFailOverMode();

		if(mode == FailOver.FailOverMode.OFF) {
			log.info("LuxorWatcher failOverMode is OFF, LuxorWatcher will not be started.");
			return;
		}

		Configuration config = Application.getHibikiApplication().getSystemDefault();

		try {
			// A bad value makes getInt throw, and the default is then used instead.
			queueListenerLockTimeout = config.getInt(CONFIG_QUEUE_LISTENER_LOCK_TIMEOUT, DEFAULT_QUEUE_LISTENER_LOCK_TIMEOUT);
		} catch (Exception e) {
			log.warn("Invalid settings on system.fullTextSearch.lock-timeout, use default 10 minutes", e);
			queueListenerLockTimeout = DEFAULT_QUEUE_LISTENER_LOCK_TIMEOUT;
		}
		/* RequestCreator Mapに登録する */
		registerRequestCreator(new BinderRequestCreator());
		// Keyed by getIndexType through HashMap.put, so a later creator with the same index type
		// replaces an earlier one.
		registerRequestCreator(new DocumentRequestCreator());
		registerRequestCreator(new IMPRequestCreator());
		registerRequestCreator(new ProcessRequestCreator());
	}
	
	/**
	 * 対応するrequestCreatorをマップに登録する
	 * 
	 * @param requestCreator
	 */
	private void registerRequestCreator(LuxorRequestCreator requestCreator) {
		String indexType = requestCreator.getIndexType();
		if(indexType != null) {
			this.requestCreatorMap.put(indexType, requestCreator);
		}
	}
	
	/**
	 * 指定したindexTypeに対応するLuxorRequestCreatorを返す。
	 * 
	 * @param indexType
	 * @return
	 */
	public LuxorRequestCreator getRequestCreator(String indexType) {
		// Null for an unregistered index type; run then purges that type from the queue.
		return requestCreatorMap.get(indexType);
	}
	
	
	/**
	 * @see jp.co.fenritia.insuite.system.DaemonThread#run()
	 */
	public void run() {
		// Built per run call from the mode, a fixed name, the lock manager and the timeout. The
		// override only sleeps, and an interrupt there is logged and swallowed, so stopping relies
		// on isTerminated.
		FailOver failOver = new FailOver(mode, "LuxorWatcher", Application.getHibikiApplication().getLockManager(), queueListenerLockTimeout) {
			@Override
			protected void onActive() {
				try {
					// 他のノードが稼動中の場合、10秒おきに接続を確認する
					Thread.sleep(10000);
				} catch (InterruptedException ie) {
					LuxorWatcher.log.warn("sleep interrupted", ie);
				}
			}
		};

		// The name carries the fail-over mode, and minimum priority keeps indexing below
		// request-handling threads.
		this.setName("LuxorWatcher (" + failOver.getMode() + ")");
		this.setPriority(Thread.MIN_PRIORITY);
		log.info(failOver.getMode() + " LuxorWatcher thread started.");
		
		while (true) {
			try {
				boolean didSomething = false; // キューの処理を計算したか
				boolean hasConnectException = false;
				// 作業を開始できるまで待機する
				while (!failOver.startWork() || !tomcatStarted) {
					// Both gates must pass, checked every 30 seconds; startWork is called on each
					// check, even before Tomcat has started.
					sleep(QUEUE_POLLING_INTERVAL);
				}
				// Checked after the wait so a shutdown during the wait exits before any lock is
				// taken.
				if (isTerminated()) {
					break;
				}
				FileLock lock = FullTextSearchFailOverConfig.getExternalLock();
				// A null lock means no external lock is configured; a lock already held skips the
				// whole pass, though endWork still runs.
				if (lock == null || !lock.isLocked()) {
					/* LuxorQueueをチェックし */
					Map<String, Number> counts = LuxorQueue.checkQueue();
					if (!counts.isEmpty()) {
						boolean isMyLock = false; // 自分の手でロックしたらtrue 先にロックを検出したらfalse
						try {
							// If lock() returns false, another holder has it, so nothing is
							// processed and isMyLock stays false; only a lock taken here is
							// released in finally.
							if (lock == null || lock.lock()) {
								if (lock != null) {
									isMyLock = true;
									log.info(String.format("Obtained external lock \"%s\"", lock.getName()));
								}
								

								/*
								 * indexTypeごとの対応処理件数を取得し、
								 * 対応する処理を実行する
								 * binder, document, insideMailPeriodicallyProcess
								 */
								for (Map.Entry<String, Number> element : counts.entrySet()) {
									String indexType = element.getKey();
									int totalCount = element.getValue().intValue();
									if(totalCount > 0) {
										/* 対象となる処理が存在する場合、対応するLuxorRequestCreaterを
										 * 実行する
										 */
										//Firstly. execute the index job
										/* indexTypeに該当する処理を実行
										 * creater is null=>キューから削除
										 */
										LuxorRequestCreator creater = getRequestCreator(indexType);
										if (creater != null) {
											// Entries with a count of zero are skipped, but
											// updateWork still runs for every entry, which keeps
											// the work lease fresh during long passes.
											LuxorQueue.execute(this, failOver, creater);
											didSomething = true;
										}
										else {
											log.error("Undefined LuxorRequestCreator. indexType: " + indexType + ". Remove all the indexType from index queue.");
											// Purging stops an unknown index type from being found
											// again on every pass.
											LuxorQueue.removeAllFromQueue(indexType);
										}
									}
									// 処理の合間に有効期限を更新
									failOver.updateWork();
								}
							}
						} catch (ConnectException e2) {
							// リクエストの実行に失敗 (LuxorServer接続時例外)
							hasConnectException = true;
						} catch (IOException ioe) {
							// ConnectException is a subclass of IOException, so it is caught
							// first; other I/O failures leave hasConnectException false and lead
							// to a normal sleep.
							if (lock != null) log.info("Cannot obtain external lock \"" + lock.getName() + "\", indexing suspended.");
						}
						finally {
							// Release only a lock this pass acquired, so a lock held by someone
							// else is never unlocked here.
							if(lock != null && isMyLock) {
								try {
									lock.unlock();
									log.info(String.format("Released external lock \"%s\"", lock.getName()));
								} catch (IOException ioe) {
									log.info("Error on unlock OptimizeLock", ioe);
								}
							}
						}
					}
				}

				// 作業の終了を通知する
				failOver.endWork();
				
			    // A connection failure takes priority over didSomething and forces the 5-minute
			    // wait.
			    if (hasConnectException) {
					// リクエストの実行に失敗 (LuxorServer接続時例外)
					// QUEUE_RECONNECTION_LUXOR_SERVER_INTERVAL(5分)だけsleepする
					sleep(QUEUE_RECONNECTION_LUXOR_SERVER_INTERVAL);
			    } else if (didSomething) {
					// 処理を行った場合、即行動する
					sleep(QUEUE_BREATH_INTERVAL);
				} else {
					// 処理を行わなかった場合、30秒sleepする
					sleep(QUEUE_POLLING_INTERVAL);
				}
			} catch (InterruptedException e) {
				// shutdown時の割り込み
			} catch (Exception ex) {
				// The retry interval is re-read from configuration on each failure.
				long interval = Application.getHibikiApplication().getSystemDefault().defaultLong(INTERVAL_MILLIS, QUEUE_POLLING_INTERVAL);
				log.error("LuxorWatcher failed, retry after " + interval + " ms.", ex);
				try {
					sleep(interval);
				} catch (InterruptedException e2) {
					// shutdown時の割り込み
				}
			}
			
			// Checked after every pass and sleep, so a terminate request ends the loop at most one
			// sleep later.
			if (isTerminated()) {
				break;
			}
		}
		// Runs only after the loop breaks on termination.
		failOver.release();
		log.info("LuxorWatcher thread is now being terminated...");
	}

	/**
	 * Package-visible view of the termination flag, which isTerminated is protected from outside
	 * the package.
	 */
	boolean isStoped() {
		return isTerminated();
	}

	/**
	 * @return
	 * @see jp.co.fenritia.insuite.system.DaemonThread#isReady()
	 */
	public boolean isReady() {
		// LuxorWatcherスレッドが動作しない条件
		// スタンドアロン版
		if (Application.getHibikiApplication().isStandAlone()) {
			// Returns false in stand-alone mode, with fail-over OFF or with no Luxor server
			// configured. A failed ping is only logged and still returns true.
			return false;
		}
		// フェイルオーバーモードがオフ
		if (mode == FailOver.FailOverMode.OFF) {
			return false;
		}
		LuxorConfig.Server luxorServer = LuxorConfig.getInstance().getLuxorServer();
		if (luxorServer == null) {
			return false;
		}
		// Luxorサーバーへのpingを確認する（結果はログ出力のみ）
		log.info("Ping Luxor Server...");
		boolean isOK = LuxorClient.ping(luxorServer);
		if (isOK) {
			log.info("Ping Luxor Server successed.");
		} else {
			log.warn("Ping Luxor Server failed.");
		}
		return true;
	}

	public void tomcatHasStarted() {
		// Opens the second gate in run; until this is called the loop never processes the queue.
		this.tomcatStarted = true;
	}
}
