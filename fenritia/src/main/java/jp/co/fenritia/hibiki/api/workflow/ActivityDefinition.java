/*
 * Describes one step of a workflow definition by title and type; the nested ActivityType enum
 * lists the step kinds and turns fully qualified class-name codes into them.
 */
package jp.co.fenritia.hibiki.api.workflow;

public interface ActivityDefinition {

    String getTitle();

    ActivityType getType();

    public enum ActivityType {
        START,
        SIMPLE_TASK,
        DOCUMENT_APPROVAL_TASK,
        CREATE_DOCUMENT_ROBOT,
        SIMPLE_ROBOT,
        SUBPROCESS_ROBOT,
        SANCTION_ROUTE,
        END;

        /**
         * Matches the code exactly and case-sensitively against the known class names. An unknown
         * code returns null, so callers must check the result, and a null code throws
         * NullPointerException from the String switch. The names do not line up one to one: the
         * WfActivity_DocumentTask code yields SIMPLE_TASK, not a document type.
         */
        public static ActivityType fromCode(String code) {
            switch(code) {
                case "jp.co.fenritia.hibiki.workflow.instance.WfActivity_Start":
                    return START;
                case "jp.co.fenritia.hibiki.workflow.instance.WfActivity_End":
                    return END;
                case "jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask":
                    return SIMPLE_TASK;
                case "jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalTask":
                    return DOCUMENT_APPROVAL_TASK;
                case "jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute":
                    return SANCTION_ROUTE;
                case "jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleRobot":
                    return SIMPLE_ROBOT;
                case "jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_CreateDocumentRobot":
                    return CREATE_DOCUMENT_ROBOT;
                case "jp.co.fenritia.hibiki.workflow.instance.WfActivity_SubprocessRobot":
                    return SUBPROCESS_ROBOT;
                default:
                    return null;
            }
        }
    }
}
