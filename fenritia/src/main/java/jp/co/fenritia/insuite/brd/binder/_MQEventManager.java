/*
 * Binds one named JMS queue to this listener, for both receiving and sending. The constructor gets
 * the factory and queue from the application's message queue manager, opens and starts one
 * connection, and registers this object as the listener of a consumer on an auto-acknowledging
 * session. Each received ObjectMessage is unwrapped into a _MQEvent and run through onMessage.
 * send reuses the open connection with its own short-lived session, so it only works between
 * construction and terminate. terminate closes the consumer and then the connection.
 */
package jp.co.fenritia.insuite.brd.binder;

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
 * BRD用のイベント処理マネージャーのテンプレートクラスです。
 */
public abstract class _MQEventManager extends TransactedMessageListener{

	/** ログ */
	private static Log log = LogFactory.getLog(_MQEventManager.class);
	
	/**
	 * メッセージキューマネージャー
	 */
	private MessageQueueManager mqManager = null;
	
	/**
	 * 接続ファクトリ
	 */
	private ConnectionFactory factory = null;
	
	/**
	 * キュー
	 */
	private Queue queue = null;
	
	/**
	 * 接続
	 */
	private Connection connection = null;
	
	/**
	 * セッション
	 */
	private Session session = null;
	
	/**
	 * メッセージコンシューマー
	 */
	private MessageConsumer consumer = null;
	
	/**
	 * コンストラクタです。
	 * @param queue_name
	 */
	protected _MQEventManager(String queue_name) {
		this.mqManager = Application.getHibikiApplication().getMessageQueueManager();
		this.factory = mqManager.getConnectionFactory();
		this.queue = mqManager.createQueue(queue_name);
		
		try {
			this.connection = factory.createConnection();
			// The connection is started before the listener is set, so delivery can begin as soon
			// as setMessageListener returns, while subclass constructors have not yet run.
			this.connection.start();
			this.session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			this.consumer = session.createConsumer(queue);
			this.consumer.setMessageListener(this);
		} catch (JMSException e) {
			// Only the connection needs closing here, because closing a JMS connection also closes
			// its sessions and consumers; the RuntimeException then makes construction fail.
			connection = safe_close(connection);
			log.error(null, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>メッセージキューのオブジェクトメッセージを実行します。</p>
	 */
	@Override
	public void onMessage(Message message, DatabaseSession db)
			throws Exception {
		// The message must be an ObjectMessage holding a _MQEvent; any other message makes the
		// cast throw ClassCastException out of onMessage.
		_MQEvent event = (_MQEvent)((ObjectMessage)message).getObject();
		event.doMessage();
	}

	/**
	 * オブジェクトをキューに追加します。
	 * @param object Serializableオブジェクト
	 */
	public void send(Serializable object) {
		MessageProducer producer = null;
		Session sendSession = null;
		
		try {
			// A session and producer are created for each send and always closed in finally; the
			// consumer's session is not used here.
			sendSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			producer = sendSession.createProducer(queue);
			Message msg = sendSession.createObjectMessage(object);
			producer.send(msg);
		} catch (JMSException e) {
			log.error(null, e);
			throw new RuntimeException(e);
		} finally {
			// The producer is closed before the session that created it; both closes run even when
			// send threw.
			producer = safe_close(producer);
			sendSession = safe_close(sendSession);
		}
	}

	/**
	 * 終了処理を実行します。
	 */
	public void terminate() {
		// The session field is not closed separately because closing the connection closes it.
		// Fields become null after a successful close, so a second terminate does nothing.
		consumer = safe_close(consumer);
		connection = safe_close(connection);
	}

	/** MessageProducerをcloseします。 */
	private static MessageProducer safe_close(MessageProducer producer){
		// The result is null after a successful close or for null input, and the same reference
		// when close threw, so callers that assign it keep a handle that failed to close.
		if(null != producer){
			try { producer.close(); producer = null; } catch (JMSException e) {}
		}
		return producer;
	}
	
	private static Session safe_close(Session session){
		if(null != session){
			try { session.close(); session = null; } catch (JMSException e) {}
		}
		return session;
	}
	
	private static Connection safe_close(Connection connection){
		if(null != connection){
			try { connection.close(); connection = null; } catch (JMSException e) {}
		}
		return connection;
	}

	private static MessageConsumer safe_close(MessageConsumer consumer){
		if(null != consumer){
			try { consumer.close(); consumer = null; } catch (JMSException e) {}
		}
		return consumer;
	}
}
