/*
 * Lets an operation load and check its settings from a property map before running.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.Map;

import org.apache.struts.action.ActionMessages;

public interface PropertyValidation {

	public boolean setAndValidateProperties(Map<String, Object> properties,
			ActionMessages messages);

}
