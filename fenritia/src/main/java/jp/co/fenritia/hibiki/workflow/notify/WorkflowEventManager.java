/*
 * Keeps one lazily created manager bound to the WorkflowNotify queue. getInstance builds it on the
 * first call. init does the same and also registers a MessageQueueChecker for that queue with the
 * ping responder. send accepts only workflow notification events before passing them to the
 * inherited queue send.
 */
package jp.co.fenritia.hibiki.workflow.notify;

import jp.co.fenritia.insuite.mq.MessageQueueChecker;
import jp.co.fenritia.insuite.system.ping.PingResponder;

public class WorkflowEventManager extends _MQEventManager {
	
	private static final String QUEUE_NAME = "WorkflowNotify";
	
	private static WorkflowEventManager instance = null;
	
	public static WorkflowEventManager getInstance() {
		// シングルトン
		if(instance == null) {
			instance = new WorkflowEventManager(QUEUE_NAME);
	}
		return instance;
	}
	
	/**
	 * 初期化（Ping用共通イベントを登録）
	 */
	public static void init() {
	    getInstance();
		PingResponder.register( new MessageQueueChecker( QUEUE_NAME, 300000L /* 5m */ ) );
	}
	
	private WorkflowEventManager(String queue_name) {
		super(queue_name);
	}
	
	public void send(WorkflowEventNotify event) {
		super.send(event);
	}
	
}
