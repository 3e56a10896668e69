/*
 * Start event that binds a document to the new process: after the base preparation, it stores the
 * document in a process variable and records the process-document link.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.instance.WfStartEvent;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.insuite.smartcab.DataRecord;

public class StartWorkflowWithDocument extends WfStartEvent {
	private static final long serialVersionUID = 1L;
	
    private final String pVarName;
    private final long binderId;
    private final DataRecord record;
	public StartWorkflowWithDocument(long binderId, DataRecord record, String pVarName) {
		this.pVarName = pVarName;
		this.binderId = binderId;
		this.record = record;
	}
    
	@Override
	public void prepareStart(WorkflowContext context) {
		super.prepareStart(context);
        //文書をプロセス変数に設定し、プロセスと文書を関連付ける
		try {
	        // The value is the binder ID and record ID joined by a space, so binder 12 and record
	        // 345 give "12 345".
	        context.setPVarValue(pVarName, binderId+" "+record.getRecordId());
	        WfStartedProcess process = context.getStartedProcess();
	        LinkTables.linkProcessToDocument(context.getHibernateSession(), process.getId(), binderId, record.getRecordId());
		} catch (Exception e) {
			// Failures are logged to the context and then rethrown unchecked, so prepareStart
			// fails instead of silently continuing.
			context.error("failed to link document to process "+binderId+" "+record, e);
			throw new RuntimeException("failed to link document to process "+binderId+" "+record, e);
		}
	}

}
