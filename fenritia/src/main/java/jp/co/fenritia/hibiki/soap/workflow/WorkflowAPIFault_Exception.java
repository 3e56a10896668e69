package jp.co.fenritia.hibiki.soap.workflow;

import javax.xml.ws.WebFault;

/**
 * ワークフローの操作中にSmartDBで発生したエラー。
 */
@WebFault(name = "WorkflowAPIFault", targetNamespace = "http://soap.hibiki.fenritia.co.jp/workflow/")
public class WorkflowAPIFault_Exception
        extends Exception {

    /**
     * Java type that goes as soapenv:Fault detail element.
     */
    private WorkflowAPIFault faultInfo;

    /**
     * Constructor jp.co.fenritia.hibiki.soap.workflow.WorkflowAPIFault_Exception.
     *
     * @param message the message
     * @param faultInfo the faultInfo
     */
    public WorkflowAPIFault_Exception(String message, WorkflowAPIFault faultInfo) {
        super(message);
        // Stored as given, without a copy or a null check. faultInfo may therefore be null.
        this.faultInfo = faultInfo;
    }

    /**
     * Constructor jp.co.fenritia.hibiki.soap.workflow.WorkflowAPIFault_Exception.
     *
     * @param message the message
     * @param faultInfo the faultInfo
     * @param cause the cause
     */
    public WorkflowAPIFault_Exception(String message, WorkflowAPIFault faultInfo, Throwable cause) {
        // Keeps the cause for stack traces alongside the fault detail.
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * faultInfo プロパティの値を取得します。
     *
     * @return the WorkflowAPIFault
     */
    public WorkflowAPIFault getFaultInfo() {
        // Returns the stored instance itself. Changes to it affect this exception, and the value
        // may be null.
        return this.faultInfo;
    }

}
