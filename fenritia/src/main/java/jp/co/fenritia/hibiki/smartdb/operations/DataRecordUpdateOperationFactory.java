/*
 * Builds record update operations from property maps for bulk edits. createOperation reads
 * "operationType", loads that class by reflection and rejects any class that does not implement
 * DataRecordUpdateOperation. For operations that also implement PropertyValidation, it puts the
 * access control, permission checker, form, binder and account into the map under their class
 * names before calling setAndValidateProperties. createUpdateSequence does this for each map in
 * order and wraps the results in a DataRecordUpdateSequence.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationPermissions;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionMessages;

public class DataRecordUpdateOperationFactory {
	public DataRecordUpdateOperation createOperation(Binder binder, Account account, Map<String, Object> properties,
			FormItemAccessControl itemAccessControl, APIBulkOperationPermissions apiChecker, ActionMessages errors) {
		String type = OperationProperties.getString(properties, "operationType", errors);
		if(type == null)
			return null;
		// A name without a dot, such as "Add", becomes
		// jp.co.fenritia.hibiki.smartdb.operations.Add; a name with a dot is used as given.
		if(!type.contains("."))
			type = "jp.co.fenritia.hibiki.smartdb.operations."+type;
		try {
			Class<?> clazz = Class.forName(type);
	    	if (!DataRecordUpdateOperation.class.isAssignableFrom(clazz)) {
	    		errors.add("operationType", new HibikiActionMessage("invalid ", "CAB"));
	    		return null;
	    	}
			DataRecordUpdateOperation op = (DataRecordUpdateOperation) clazz.newInstance();
	    	if (op instanceof PropertyValidation) {
	    		// These puts change the caller's map itself, so it gains the context entries.
	    		properties.put(FormItemAccessControl.class.getName(), itemAccessControl);
	    		properties.put(APIBulkOperationPermissions.class.getName(), apiChecker);
	    		properties.put(SmartForm.class.getName(), binder.getSmartCabinet().getForm());
	    		properties.put(Binder.class.getName(), binder);
	    		properties.put(Account.class.getName(), account);
				if (!((PropertyValidation)op).setAndValidateProperties(properties, errors)) {
					op = null;
				}
			}
	    	return op;
		} catch(Exception e) {
			errors.add("operationType", new HibikiActionMessage("invalid "+e.getMessage(), "CAB"));
		}
		return null;
	}
	
	public DataRecordUpdateOperation createUpdateSequence(Binder binder, Account account,
			List<Map<String, Object>> operations, FormItemAccessControl itemAccessControl,
			APIBulkOperationPermissions apiChecker, ActionMessages errors) {
		DataRecordUpdateSequence ops = new DataRecordUpdateSequence();
		for(Map<String, Object> props : operations){
			DataRecordUpdateOperation op = createOperation(binder, account, props, itemAccessControl, apiChecker, errors);
			// One failed operation discards the whole sequence, and the maps after it are not
			// examined.
			if (op == null)
				return null;
			ops.addDataRecordUpdateOperation(op);
		}
		return ops;
	}
}
