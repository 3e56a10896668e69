package jp.co.fenritia.hibiki.smartdb.operations.listtype;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationPermissions;
import jp.co.fenritia.hibiki.smartdb.operations.OperationProperties;
import jp.co.fenritia.hibiki.smartdb.operations.PropertyValidation;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.struts.action.ActionMessages;

public class ListTypeRowUpdateOperationFactory
{
    /**
     * Create a ListTypeRow update operation given binder, options, and option
     * dependencies. Validate the PropertyValidation by calling
     * setAndValidateProperties if implemented. If an exception occurs or if
     * property validation fails, return null.
     * @param binder the binder
     * @param account the account
     * @param properties the list type row operation properties
     * @param itemAccessControl the access control
     * @param apiChecker permissions checker
     * @param messages error messages are added here
     * @return the ListTypeRowUpdateOperation
     */
    public ListTypeRowUpdateOperation createOperation(Binder binder, Account account, Map<String, Object> properties, FormItemAccessControl itemAccessControl, APIBulkOperationPermissions apiChecker,
            ActionMessages messages)
    {
        String type = OperationProperties.getString(properties, "operationType", messages);
        if (type == null)
        {
            return null;
        }
        // A name with no dot is taken as relative to the operations package, e.g. "Foo" loads
        // jp.co.fenritia.hibiki.smartdb.operations.Foo.
        if (!type.contains("."))
        {
            type = "jp.co.fenritia.hibiki.smartdb.operations." + type;
        }
        try
        {
            Class<?> c = Class.forName(type);
            // Checked before newInstance, so a class that does not implement the interface is
            // never constructed.
            if (!ListTypeRowUpdateOperation.class.isAssignableFrom(c))
            {
                messages.add("operationType", new HibikiActionMessage("invalid ", "CAB"));
                return null;
            }

            // newInstance needs a public no-argument constructor; any failure here ends in the
            // catch below.
            ListTypeRowUpdateOperation op = (ListTypeRowUpdateOperation) c.newInstance();

            // Operations without PropertyValidation get no context entries and are returned
            // without validation.
            if (!(op instanceof PropertyValidation))
            {
                return op;
            }
            // Context objects are put into the caller's map, keyed by class name, so
            // setAndValidateProperties can read them; the map is changed in place.
            properties.put(FormItemAccessControl.class.getName(), itemAccessControl);
            properties.put(APIBulkOperationPermissions.class.getName(), apiChecker);
            properties.put(SmartForm.class.getName(), binder.getSmartCabinet().getForm());
            properties.put(Binder.class.getName(), binder);
            properties.put(Account.class.getName(), account);

            if (((PropertyValidation) op).setAndValidateProperties(properties, messages))
            {
                return op;
            }

            return null;
        } catch (Exception e)
        {
            messages.add("operationType", new HibikiActionMessage("invalid " + e.getMessage(), "CAB"));
            return null;
        }
    }

    /**
     * Creates a sequence of list type row update operations and returns it
     * @param binder binder
     * @param account account
     * @param operations list of parameter maps
     * @param itemAccessControl the form item ACLs from the parent form
     * @param apiChecker permissions checker
     * @param messages error messages are added here
     * @return the ListTypeRowUpdateOperation
     */
    public ListTypeRowUpdateSequence createUpdateSequence(Binder binder, Account account, List<Map<String, Object>> operations, FormItemAccessControl itemAccessControl, APIBulkOperationPermissions apiChecker,
            ActionMessages messages)
    {
        ListTypeRowUpdateSequence ops = new ListTypeRowUpdateSequence();

        // All or nothing: the first operation that cannot be built makes the whole result null and
        // drops those already built. An empty list gives an empty sequence.
        for (Map<String, Object> props : operations)
        {
            ListTypeRowUpdateOperation op = createOperation(binder, account, props, itemAccessControl, apiChecker, messages);
            if (op == null)
            {
                return null;
            }
            ops.addListTypeRowUpdateOperation(op);
        }
        return ops;
    }

}
