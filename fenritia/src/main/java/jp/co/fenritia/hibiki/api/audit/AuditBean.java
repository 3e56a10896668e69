/*
 * Holds one audit record as a mutable bean of independent string fields plus one array and one
 * exception; nothing is validated or derived, and every field stays null until its setter is
 * called.
 */
package jp.co.fenritia.hibiki.api.audit;

/**
 * One audit log entry: when, where, who, what was done to which object and with what result.
 */
public class AuditBean {

	/**
	 * Kept as a plain string, so no date or time format is checked here.
	 */
	private String when;
	private String where;
	private String who;
	private String module;
	private String operation;
	private String objective;
	private String target;
	/**
	 * Nothing here ties this to target, so either, both or neither may be set.
	 */
	private String[] targets;
	private String view;
	private String revision;
	private String method;
	private String result;
	private String digest;
	/**
	 * Typed as Exception, so an Error cannot be stored here.
	 */
	private Exception exception;

	public String getWhen() {
		return when;
	}

	public void setWhen(String when) {
		this.when = when;
	}

	public String getWhere() {
		return where;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getWho() {
		return who;
	}

	public void setWho(String who) {
		this.who = who;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getObjective() {
		return objective;
	}

	public void setObjective(String objective) {
		this.objective = objective;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String[] getTargets() {
		return targets;
	}

	/**
	 * Stores the caller's array itself, not a copy, so later changes to it also show in this
	 * record and through getTargets.
	 */
	public void setTargets(String[] targets) {
		this.targets = targets;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
