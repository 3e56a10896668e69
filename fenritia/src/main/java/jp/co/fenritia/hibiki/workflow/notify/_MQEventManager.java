/*
 * Binds one named JMS queue to a listener and lets callers post serializable objects onto it. The
 * constructor resolves the queue through the application's queue manager, starts a connection and
 * registers this object as the consumer's listener, so delivery can begin as soon as construction
 * ends. Received messages are unwrapped and their doMessage is run; sent objects go out as
 * ObjectMessages.
 */
package jp.co.fenritia.hibiki.workflow.notify;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import jp.co.fenritia.insuite.mq.MessageQueueManager;
import jp.co.fenritia.insuite.mq.TransactedMessageListener;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Owns one connection, one non-transacted auto-acknowledge session and one consumer for a queue.
 * The owned session serves the listener; each send uses its own short-lived session.
 */
public abstract class _MQEventManager extends TransactedMessageListener {
	
	private static final Log   log = LogFactory.getLog(_MQEventManager.class);
	
	private MessageQueueManager mqManager = null;
	private ConnectionFactory factory = null;
	private Queue queue = null;
	private Connection connection = null;
	private Session session = null;
	private MessageConsumer consumer = null;
	
	/**
	 * Any JMS failure tries to close the connection, ignoring close errors, then logs and rethrows
	 * as RuntimeException, so subclass constructors and their callers see an unchecked failure.
	 */
	protected _MQEventManager(String queue_name) {
		mqManager = Application.getHibikiApplication().getMessageQueueManager();
		factory = mqManager.getConnectionFactory();
		queue = mqManager.createQueue(queue_name);
		
		try {
			connection = factory.createConnection();
			connection.start();
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			consumer = session.createConsumer(queue);
			consumer.setMessageListener(this);
		} catch (JMSException e) {
			connection = safe_close(connection);
			log.error((String)null, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Expects an ObjectMessage whose payload implements _MQEvent; other message types fail the
	 * casts with ClassCastException. Exceptions from doMessage propagate to the base listener.
	 */
	public void onMessage(Message message, DatabaseSession db) throws Exception {
		_MQEvent event = (_MQEvent)((ObjectMessage)message).getObject();
		event.doMessage();
	}
	
	public void send(Serializable object) {
		MessageProducer producer = null;
		Session sendSession = null;
		try {
			// A session and a producer are created and closed for every send. Close failures are ignored.
			sendSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			producer = sendSession.createProducer(queue);
			Message msg = sendSession.createObjectMessage(object);
			producer.send(msg);
		} catch (JMSException e) {
			log.error((String)null, e);
			throw new RuntimeException(e);
		} finally {
			// Runs after failures as well as successes, and closes the producer before the session
			// that created it.
			producer = safe_close(producer);
			sendSession = safe_close(sendSession);
		}
	}

	/**
	 * Returns null when close succeeds and the unchanged reference when close throws, so a field
	 * assigned from it stays set only if closing failed. The other overloads follow the same rule.
	 */
	private static Session safe_close(Session session) {
		if (session != null) {
			try {
				session.close();
				session = null;
			} catch (JMSException e) {
				;// do nothing
			}
		}
		return session;
	}

	/**
	 * Closes the consumer before the connection; under JMS, closing a connection also closes the
	 * sessions created from it.
	 */
	public void terminate() {
		consumer = safe_close(consumer);
		connection = safe_close(connection);
	}

	private static MessageProducer safe_close(MessageProducer producer) {
		if (producer != null) {
			try {
				producer.close();
				producer = null;
			} catch (JMSException e) {
				;// do nothing
			}
		}
		return producer;
	}

	private static Connection safe_close(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (JMSException e) {
				;// do nothing
			}
		}
		return connection;
	}

	private static MessageConsumer safe_close(MessageConsumer consumer) {
		if (consumer != null) {
			try {
				consumer.close();
				consumer = null;
			} catch (JMSException e) {
				;// do nothing
			}
		}
		return consumer;
	}
}
