/*
 * Keeps a single lazily created event manager bound to the BinderEventManager queue, and sends
 * binder event notifications through it.
 */
package jp.co.fenritia.insuite.brd.binder;

import jp.co.fenritia.insuite.mq.MessageQueueChecker;
import jp.co.fenritia.insuite.system.ping.PingResponder;

public class BinderEventManager extends _MQEventManager {
    
    private static final String QUEUE_NAME = "BinderEventManager";
    
    private static BinderEventManager instance= null;
    
    public static BinderEventManager getInstance() {
        if( instance == null){
            instance = new BinderEventManager(QUEUE_NAME);
        }
        return instance;
    }
    
    private BinderEventManager(String queue_name){
        super(queue_name);
    }
    
    /**
     * Creates the instance that later getInstance calls return, and registers a
     * MessageQueueChecker for the same queue name with PingResponder.
     */
    public static void init(){
        BinderEventManager.getInstance();
        PingResponder.register(new MessageQueueChecker(QUEUE_NAME, 300000L));
    }

    /**
     * Narrows the inherited send to BinderEventNotify events.
     */
    public void send(BinderEventNotify event){
        super.send(event);
    }
}
