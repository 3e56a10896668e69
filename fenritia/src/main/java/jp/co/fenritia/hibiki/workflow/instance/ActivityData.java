/*
 * Presents the process variables of the context's started activity as a Map that supports only a
 * few operations. size, isEmpty and clear work on the map stored in the activity's data under the
 * WfPVarDefinition class name. get looks a variable up through the context, and every other Map
 * operation throws NotImplementedException.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;

import org.apache.commons.lang.NotImplementedException;

public class ActivityData implements Map<String, Object> {
	private WorkflowContext context;

	/**
	 * Passes the code straight to the workflow context as its end code.
	 */
	public void setEndKey(String code) {
		context.setEndCode(code);
	}

	public ActivityData(WorkflowContext context) {
		this.context = context;
	}

	/**
	 * Returns null when the activity data has no entry under that key; size, isEmpty and clear
	 * treat that as an empty map.
	 */
	private Map getMap() {
		return (Map)context.getStartedActivity().getData().get(WfPVarDefinition.class.getName());

	}

	@Override
	public void clear() {
		Map m = getMap();
		if (m != null) {
			m.clear();
		}
	}

	@Override
	public boolean containsKey(Object key) {
		throw new NotImplementedException();
	}

	@Override
	public boolean containsValue(Object value) {
		throw new NotImplementedException();
	}

	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		throw new NotImplementedException();
	}

	@Override
	public Object get(Object key) {
		// Loads the definition for the key's string form with type "boolean" and asks the context
		// for its value. A null key throws here.
		return context.getPVarValue(context.getStartedActivity().loadPVarDefinition(context,"boolean" ,key.toString()));
	}

	@Override
	public boolean isEmpty() {
		Map m = getMap();
		if (m == null) {
			return true;
		}
		return m.isEmpty();
	}

	@Override
	public Set<String> keySet() {
		throw new NotImplementedException();
	}

	@Override
	public Object put(String key, Object value) {
		throw new NotImplementedException();
	}

	@Override
	public void putAll(Map map) {
		throw new NotImplementedException();
	}

	@Override
	public Object remove(Object key) {
		throw new NotImplementedException();
	}

	@Override
	public int size() {
		Map m = getMap();
		if (m == null) {
			return 0;
		}
		return m.size();
	}

	@Override
	public Collection<Object> values() {
		throw new NotImplementedException();
	}

}
