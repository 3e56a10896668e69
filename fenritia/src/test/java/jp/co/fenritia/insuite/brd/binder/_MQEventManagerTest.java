/*
 * Runs events through a _MQEventManager bound to "test.events" and records the name of each event
 * as it runs. A fresh manager is made before each test and terminated after it. The assertions
 * poll the shared queue with timeouts because events are handled asynchronously.
 */
package jp.co.fenritia.insuite.brd.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.insuite.system.TestApplication;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Events queued on the embedded message broker and run by the listener, as BinderEventManager does.
 */
public class _MQEventManagerTest {

	/**
	 * Static so that each event handled by the listener can add to it without holding a reference
	 * to the test instance.
	 */
	private static final BlockingQueue<String> ran = new LinkedBlockingQueue<String>();

	private _MQEventManager manager;

	static class Event implements _MQEvent {
		private static final long serialVersionUID = 1L;
		private final String name;

		Event(String name) {
			this.name = name;
		}

		/**
		 * The name is recorded before any throw, so a failing event still shows up in the queue.
		 */
		public void doMessage() throws Exception {
			ran.add(name);
			if (name.startsWith("fail")) {
				throw new IllegalStateException(name);
			}
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(25);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Before
	public void listen() {
		manager = new _MQEventManager("test.events") {
		};
	}

	@After
	public void terminate() {
		manager.terminate();
	}

	@Test
	public void runsTheQueuedEvent() throws Exception {
		manager.send(new Event("hello"));
		assertEquals("hello", ran.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aFailingEventIsNotRedeliveredAndDoesNotStopTheNext() throws Exception {
		manager.send(new Event("fail"));
		manager.send(new Event("next"));
		assertEquals("fail", ran.poll(10, TimeUnit.SECONDS));
		assertEquals("next", ran.poll(10, TimeUnit.SECONDS));
		// Nothing more may arrive within two seconds; a second "fail" here would mean the failed
		// event was run again.
		assertNull(ran.poll(2, TimeUnit.SECONDS));
	}
}
