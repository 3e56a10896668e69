/*
 * Constructing this starts a non-persistent ActiveMQ broker named hibiki inside the process, and
 * stop shuts it down. In between, it hands out a connection factory and queue objects for that
 * broker. The constructor blocks until the broker is up, so the factory is usable as soon as the
 * constructor returns.
 */
package jp.co.fenritia.insuite.mq;

import java.io.File;
import java.util.Arrays;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

/**
 * アプリケーション内に組み込んだ JMS ブローカー (ActiveMQ、vm:// 接続)。
 * メッセージはメモリ上に持ち、あふれた分だけ データディレクトリ/mq に一時保存する。
 */
public class MessageQueueManager {

	private static final String BROKER_NAME = "hibiki";

	private final BrokerService broker = new BrokerService();
	private final ActiveMQConnectionFactory factory;

	public MessageQueueManager(String dataDirectory) throws Exception {
		broker.setBrokerName(BROKER_NAME);
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.setDataDirectoryFile(new File(dataDirectory, "mq"));
		broker.setTmpDataDirectory(new File(dataDirectory, "mq/tmp"));
		broker.start();
		broker.waitUntilStarted();
		factory = new ActiveMQConnectionFactory("vm://" + BROKER_NAME + "?create=false");
		// ObjectMessage で受け渡すのはアプリケーション内のイベントだけ
		factory.setTrustedPackages(Arrays.asList("jp.co.fenritia", "java", "com.google.common", "sun.util.calendar"));
	}

	public ConnectionFactory getConnectionFactory() {
		return factory;
	}

	public Queue createQueue(String name) {
		return new ActiveMQQueue(name);
	}

	/**
	 * ブローカーを止める。
	 */
	public void stop() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
	}
}
