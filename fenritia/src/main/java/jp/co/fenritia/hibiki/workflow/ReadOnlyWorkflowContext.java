/*
 * Wraps another workflow context so callers can read process, activity, account, attribute and
 * variable data and can write log messages, but cannot change state. setEndCode and setPVarValue
 * always throw UnsupportedOperationException. Every other method forwards straight to the delegate
 * and returns its result unchanged, so objects such as the attribute map are the delegate's own.
 */
package jp.co.fenritia.hibiki.workflow;

import java.util.Map;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.workflow.ActivityDefinition;
import jp.co.fenritia.hibiki.api.workflow.ActivityInstance;
import jp.co.fenritia.hibiki.api.workflow.ButtonClickEvent;
import jp.co.fenritia.hibiki.api.workflow.ProcessDefinition;
import jp.co.fenritia.hibiki.api.workflow.ProcessInstance;

public final class ReadOnlyWorkflowContext implements jp.co.fenritia.hibiki.api.workflow.WorkflowContext {

	/**
	 * The delegate is not checked for null; with a null delegate, every forwarding call throws
	 * NullPointerException.
	 */
	private final jp.co.fenritia.hibiki.api.workflow.WorkflowContext delegate;

	public ReadOnlyWorkflowContext(jp.co.fenritia.hibiki.api.workflow.WorkflowContext delegate) {
		super();
		this.delegate = delegate;
	}

	public void error(String message, Throwable throwable) {
		delegate.error(message, throwable);
	}

	public void error(String message) {
		delegate.error(message);
	}

	public ActivityDefinition getActivityDefinition() {
		return delegate.getActivityDefinition();
	}

	public long getActivityInstanceId() {
		return delegate.getActivityInstanceId();
	}

	/**
	 * Java prefers the non-varargs overload, so a call with one string argument goes to
	 * getAttribute(String key), not to this path form.
	 */
	public Object getAttribute(String... path) {
		return delegate.getAttribute(path);
	}

	public Object getAttribute(String key) {
		return delegate.getAttribute(key);
	}

	public Map<String, Object> getAttributes() {
		return delegate.getAttributes();
	}

	public Account getCurrentTaskExecutor() {
		return delegate.getCurrentTaskExecutor();
	}

	public String getEndCode() {
		return delegate.getEndCode();
	}

	public Account getPreviousTaskExecutor() {
		return delegate.getPreviousTaskExecutor();
	}

	public ProcessDefinition getProcessDefinition() {
		return delegate.getProcessDefinition();
	}

	public ProcessInstance getProcessInstance() {
		return delegate.getProcessInstance();
	}

	public long getProcessInstanceId() {
		return delegate.getProcessInstanceId();
	}

	public Account getProcessStarter() {
		return delegate.getProcessStarter();
	}

	public Object getPVarValue(String pVarName) {
		return delegate.getPVarValue(pVarName);
	}

	public void info(String message, Throwable throwable) {
		delegate.info(message, throwable);
	}

	public void info(String message) {
		delegate.info(message);
	}

	/**
	 * Always throws, so the end code cannot be changed through this view, and getEndCode keeps
	 * returning the delegate's value.
	 */
	public void setEndCode(String endCode) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Always throws, leaving process variables readable through getPVarValue but never writable
	 * here.
	 */
	public void setPVarValue(String pVarName, Object value) {
		throw new UnsupportedOperationException();
	}

	public void warn(String message, Throwable throwable) {
		delegate.warn(message, throwable);
	}

	public void warn(String message) {
		delegate.warn(message);
	}

	@Override
	public ActivityInstance getActivityInstance() {
		return delegate.getActivityInstance();
	}

	@Override
	public ButtonClickEvent getButtonClickEvent() {
		return delegate.getButtonClickEvent();
	}
}
