/*
 * Health check for one queue of the embedded broker. check opens a fresh connection and browses
 * the queue without consuming anything. It reports failure when the head message has waited longer
 * than limit milliseconds, and success for an empty queue or a younger head message. The
 * connection is closed on every exit path, including exceptions.
 */
package jp.co.fenritia.insuite.mq;

import java.util.Enumeration;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.ping.PingResponder;
import jp.co.fenritia.insuite.system.ping.Pong;

/**
 * キューの先頭のメッセージが limit ミリ秒より長く残っていれば、処理が止まっているとみなす。
 */
public class MessageQueueChecker extends PingResponder {

	private final String queueName;
	private final long limit;

	public MessageQueueChecker(String queueName, long limit) {
		super("Message Queue " + queueName);
		this.queueName = queueName;
		this.limit = limit;
	}

	@Override
	public Pong check() throws Exception {
		MessageQueueManager manager = Application.getHibikiApplication().getMessageQueueManager();
		Connection connection = manager.getConnectionFactory().createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			QueueBrowser browser = session.createBrowser(manager.createQueue(queueName));
			Enumeration<?> messages = browser.getEnumeration();
			if (messages.hasMoreElements()) {
				// Only the head message is measured: waiting is now minus its send timestamp. For
				// example, a message sent 1,500 ms ago with limit 1,000 gives waiting 1500 and a
				// failed Pong.
				long waiting = System.currentTimeMillis() - ((Message) messages.nextElement()).getJMSTimestamp();
				if (waiting > limit) {
					return new Pong(false, getCheckTarget() + ": a message is waiting for " + waiting + " ms");
				}
			}
			return new Pong(true, getCheckTarget().toString());
		} finally {
			connection.close();
		}
	}
}
