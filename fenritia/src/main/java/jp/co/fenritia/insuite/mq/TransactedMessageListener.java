/*
 * Base for JMS listeners. onMessage(Message) opens a database session, runs the subclass's
 * onMessage(Message, DatabaseSession) inside a transaction and commits. Any exception is logged
 * and rolled back, and the session is closed in every case.
 */
package jp.co.fenritia.insuite.mq;

import javax.jms.Message;
import javax.jms.MessageListener;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 1 メッセージを 1 つのデータベーストランザクションで処理するリスナー。
 * 処理が例外で終わればロールバックしてログに出す (メッセージは再送しない)。
 */
public abstract class TransactedMessageListener implements MessageListener {

	private static final Log log = LogFactory.getLog(TransactedMessageListener.class);

	public abstract void onMessage(Message message, DatabaseSession db) throws Exception;

	@Override
	public void onMessage(Message message) {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			db.beginTransaction();
			onMessage(message, db);
			db.commit();
		} catch (Exception e) {
			log.error("failed to process a queued message", e);
			// A failed rollback is only logged, so close still runs and the listener never throws.
			try {
				db.rollback();
			} catch (Exception re) {
				log.error("failed to roll back", re);
			}
		} finally {
			db.close();
		}
	}
}
