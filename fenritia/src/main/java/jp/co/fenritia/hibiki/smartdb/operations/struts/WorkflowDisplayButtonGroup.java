/*
 * Workflow variant of the simple group: its type makes the inherited constructor read texts under
 * "bulkOperationButton.Workflow", its id is "Workflow", and priority 1.0 sorts it after groups
 * left at 0.0.
 */
package jp.co.fenritia.hibiki.smartdb.operations.struts;

public class WorkflowDisplayButtonGroup extends SimpleDisplayButtonGroup {

    /**
     * タイプ記述子
     */
    public final static String typeDescriptor = "Workflow";
    public final static String bundle = "BRD_Operations";

    public WorkflowDisplayButtonGroup() {
        super();
        setPriority(1.0f);
    }

    @Override
    public String getId() {
        return "Workflow";
    }

    @Override
    public String getType() {
        return typeDescriptor;
    }

    @Override
    public String getBundle() {
        return bundle;
    }

}
