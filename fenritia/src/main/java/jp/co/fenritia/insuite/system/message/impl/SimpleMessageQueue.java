/*
 * Sends queued messages in order on one background thread. Each Runnable sends itself. The thread
 * is a daemon, so it does not keep the JVM running.
 */
package jp.co.fenritia.insuite.system.message.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Chiwawa・HTTP メッセージの送信キュー。メッセージは登録順に 1 本の送信スレッドで送られる。
 */
public class SimpleMessageQueue {

	public static final SimpleMessageQueue instance = new SimpleMessageQueue();

	private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SimpleMessageQueue");
			t.setDaemon(true);
			return t;
		}
	});

	private SimpleMessageQueue() {
	}

	/**
	 * 送信待ちに加える。送信はメッセージ自身の run() が行い、失敗はそこでログに出る。
	 */
	public void enqueue(Runnable message) {
		sender.execute(message);
	}
}
