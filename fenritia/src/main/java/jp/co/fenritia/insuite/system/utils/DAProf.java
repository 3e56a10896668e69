package jp.co.fenritia.insuite.system.utils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A tree of timed steps of one request. When a reporting step (a root, by default) finishes, its
 * tree is logged at debug level.
 */
public class DAProf {

	private static final Log log = LogFactory.getLog(DAProf.class);

	/** The request attribute that holds the request's root step. */
	private static final String REQUEST_KEY = "StrutsDAProf";

	private final String name;
	private final DAProf parent;
	private final boolean report;
	private final List<DAProf> children = new ArrayList<>();
	private long start = -1;
	private long end = -1;

	/** A root step that logs its tree when it finishes. */
	public DAProf(String name) {
		this(name, true);
	}

	/**
	 * @param report whether finishing the step logs its tree
	 */
	public DAProf(String name, boolean report) {
		this(name, null, report);
	}

	private DAProf(String name, DAProf parent, boolean report) {
		this.name = name;
		this.parent = parent;
		this.report = report;
	}

	/** A child step that is logged with its root. */
	public DAProf child(String name) {
		return child(name, false);
	}

	/**
	 * @param report whether finishing the child logs its own tree as well
	 */
	public synchronized DAProf child(String name, boolean report) {
		DAProf c = new DAProf(name, this, report);
		children.add(c);
		return c;
	}

	public DAProf start() {
		start = System.currentTimeMillis();
		return this;
	}

	public void finish() {
		end = System.currentTimeMillis();
		if (report && log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			append(sb, 0);
			log.debug(sb);
		}
	}

	public synchronized List<DAProf> getChildren() {
		return new ArrayList<>(children);
	}

	private synchronized void append(StringBuilder sb, int depth) {
		for (int i = 0; i < depth; i++) {
			sb.append("  ");
		}
		sb.append(name).append(": ");
		sb.append(start < 0 ? "not started" : end < start ? "not finished" : (end - start) + " ms").append('\n');
		for (DAProf c : children) {
			c.append(sb, depth + 1);
		}
	}

	/** Starts a child of the step; null for no step. */
	public static DAProf startProfChild(DAProf parent, String name) {
		return parent == null ? null : parent.child(name).start();
	}

	public static void finishProf(DAProf prof) {
		if (prof != null) {
			prof.finish();
		}
	}

	/**
	 * The current request's root step, or a new root step when there is none.
	 */
	public static DAProf getOrCreateTopProf(String name) {
		HttpServletRequest request = SessionValidator.getRequestContext();
		DAProf top = request != null ? (DAProf) request.getAttribute(REQUEST_KEY) : null;
		return top != null ? top : new DAProf(name);
	}

	/**
	 * Starts a step below the deepest last-started step of the request's tree, or a new root step
	 * when the request has none.
	 */
	public static DAProf startLastProfChild(HttpServletRequest request, String name) {
		DAProf top = request != null ? (DAProf) request.getAttribute(REQUEST_KEY) : null;
		if (top == null) {
			return new DAProf(name).start();
		}
		DAProf last = top;
		for (List<DAProf> c = last.getChildren(); !c.isEmpty(); c = last.getChildren()) {
			last = c.get(c.size() - 1);
		}
		return last.child(name).start();
	}
}
