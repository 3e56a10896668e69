/*
 * Applies an update operation to the document held in a workflow process variable, acting as the
 * executor of the current task. The parameters may arrive as a script object, a wrapped Java
 * object or a JSON string, and are normalized into one map. DataRecordUpdateOperationFactory turns
 * that map into an operation that is checked against workflow item permissions. Only when the
 * operation reports a change are the dynamic items recalculated and the record written back, and
 * the return value tells the caller whether a save happened.
 */
package jp.co.fenritia.hibiki.smartdb.operations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.fenritia.hibiki.api.smartdb.SmartDocument;
import jp.co.fenritia.hibiki.api.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPrincipalPermissions;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONObject;

import org.apache.struts.action.ActionMessages;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;

public class WorkflowDocumentUpdate {
	/**
	 * Copies each top-level key of the JSON object into a map; nested values stay as the JSON
	 * library's own objects.
	 */
	private Map<String, Object> mapFromJSON(final String json) {
		Map<String, Object> properties = new HashMap<String, Object>();

		// JSONからパラメータのマップを作成
		JSONObject o = JSONObject.fromString(json);
		for (Iterator<?> i = o.keys(); i.hasNext(); ) {
			String k = (String) i.next();
			properties.put(k, o.get(k));
		}
		
		return properties;
	}
	
	public boolean update(WorkflowContext context, String pVarName, Object props) throws Exception {
		SmartDocument doc = (SmartDocument) context.getPVarValue(pVarName);
		
		Map<String, Object> map = null;
		
		if (props instanceof NativeObject) {
			NativeObject o = (NativeObject)props;
			map = new HashMap<String, Object>();
			// Each property id is converted with toString, and its value is read under that string
			// name.
			for (Object key : o.getAllIds()) {
				map.put(key.toString(), o.get(key.toString(), null));
			}
			
		}
		
		// Unwrapping comes before the String test, so a Java string passed through the script
		// layer still reaches the JSON branch.
		if (props instanceof NativeJavaObject) {
			props = ((NativeJavaObject)props).unwrap();
		}
		
		if (props instanceof String) {
			map = mapFromJSON((String) props);
		}
		// Any other type, including null, leaves map unset and fails here.
		if (map == null) throw new IllegalArgumentException("unexpected parameters! " + props);
		
		
		SmartdbUtil util = new SmartdbUtil(Application.getHibikiApplication().getAccountManager().getAccountInstance(context.getCurrentTaskExecutor().getId()));
		Binder binder = util.getBinder(doc.getBinderId());
		
		ActionMessages messages = new ActionMessages();
		
		WfStartedActivity activityIns = ProcessUtil.getStartedActivity(context.getActivityInstanceId());
		WfIndividualActivity ind = activityIns.getActivityDefinition().getIndividualActivity();
		
		// The current activity must be a document task, because its permissions drive the item
		// access control below; otherwise an error with an empty message key is raised.
		if (!(ind instanceof WfActivity_DocumentTask)) throw new ActionErrorException("", "BRD");
		WfActivity_DocumentTask task = (WfActivity_DocumentTask) ind;
		
		Account user = Application.getHibikiApplication().getAccountManager().getAccountInstance(context.getCurrentTaskExecutor().getId());
		
		// ワークフロー用のアイテム権限を用意
		FormItemAccessControl itemAccessControl = new WorkflowPrincipalPermissions(binder, activityIns, user);
		

		// 更新操作を生成
		DataRecordUpdateOperation op = new DataRecordUpdateOperationFactory().createOperation(binder, user, map, itemAccessControl, null, messages);
		
		// The record is loaded only after the operation is built; update edits it in memory, and
		// nothing is persisted unless it reports a change.
		SmartdbUtil.ExtDocument edoc = util.loadDocument(binder, doc.getRecordId());
		boolean changed = op.update(edoc.getRecord());
		
		if (changed) {
			
			// 数式の再計算
			UpdateDynaItems dyna = new UpdateDynaItems(binder);
			// Recalculation runs after the edit and before the save, so formulas see the new
			// values.
			dyna.update(edoc.getRecord());
			
			util.updateRecord(binder, edoc);
			
		}

		return changed;
	}
}
