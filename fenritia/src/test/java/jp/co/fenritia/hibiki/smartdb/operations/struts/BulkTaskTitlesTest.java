package jp.co.fenritia.hibiki.smartdb.operations.struts;

import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.junit.Test;

/**
 * The progress page of a bulk operation is titled with its task's name, read from the bundle the
 * task names (BRD_Operations); a name without a message printed the page's raw title reference.
 */
public class BulkTaskTitlesTest {

	@Test
	public void everyBulkTaskNameHasItsTitle() {
		ResourceBundle bundle = ResourceBundle.getBundle("jp.co.fenritia.insuite.resources.BRD_Operations_Resources");
		for (String name : new String[] { BulkDeleteDocumentAction.TASKNAME_DELETE_CHECK, BulkDeleteDocumentAction.TASKNAME_DELETE_COMMIT,
				BulkReindexAction.TASKNAME_REINDEX_CHECK, BulkReindexAction.TASKNAME_REINDEX_COMMIT,
				BulkRecoverDocumentAction.TASKNAME_RECOVER_CHECK, BulkRecoverDocumentAction.TASKNAME_RECOVER_COMMIT,
				BulkFireWorkflowEventAction.TASKNAME_EDIT_CHECK, BulkFireWorkflowEventAction.TASKNAME_EDIT_COMMIT,
				BulkFireWorkflowEventAction.TASKNAME_FIRE_CHECK, BulkFireWorkflowEventAction.TASKNAME_FIRE_COMMIT }) {
			assertTrue(name, bundle.containsKey(name));
		}
	}
}
