package jp.co.fenritia.insuite.system.ping;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A health check of one part of the server. Checks register at start-up; {@link #checkAll()}
 * runs them all.
 */
public abstract class PingResponder {

	private static final List<PingResponder> responders = new CopyOnWriteArrayList<PingResponder>();

	private final Object checkTarget;

	protected PingResponder(Object checkTarget) {
		this.checkTarget = checkTarget;
	}

	public Object getCheckTarget() {
		return checkTarget;
	}

	public abstract Pong check() throws Exception;

	public static void register(PingResponder responder) {
		responders.add(responder);
	}

	/**
	 * @return the answer of every registered check; a check that throws answers not OK
	 */
	public static List<Pong> checkAll() {
		List<Pong> result = new ArrayList<Pong>();
		for (PingResponder r : responders) {
			try {
				result.add(r.check());
			} catch (Exception e) {
				result.add(new Pong(false, r.getCheckTarget() + ": " + e));
			}
		}
		return result;
	}
}
