/*
 * Defines the popup button that opens a record's workflow history, and shows it only when the
 * record has linked workflow processes. isVisible looks those processes up and, when some exist,
 * stores the target URL on the instance, which getUrl then returns. Until isVisible has returned
 * true on an instance, getUrl yields null. Label and image text come from the message tool, using
 * the Wf bundle and keys under the button.wfhistory. prefix.
 */
package jp.co.fenritia.hibiki.workflow.button;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;

import org.apache.commons.logging.LogFactory;

/**
 * Class for WF related operation buttons definition.
 */
public class WorkflowHistoryButton extends OperationButton {

    /** Type descriptor*/
    public static final String typeDescriptor = "Document_wfhistory";

    /** Bundle*/
    private static final String bundle = "Wf";

    /** ResourceKey*/
    private static final String resourceKey = "button.wfhistory.";

    /** Order*/
    private static final int order = 9;

    /** url */
    private String url;

    /**
     * Constructor.
     */
    public WorkflowHistoryButton() {
        tool = new HibikiMessageTool();
        setType(typeDescriptor);
        // The id is the same string as the type, so a factory lookup by typeDescriptor matches
        // this button.
        setId(getType());
        setPopup(true);
    }

    /**
     * Constructor.
     */
    public WorkflowHistoryButton(Binder binder, DataRecord dataRecord) {
        // The binder and record are ignored here; per-record state is set only by isVisible.
        this();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBundle() {
        return bundle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel() {
        return tool.get(resourceKey + "label", bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible(Binder binder, DataRecord dataRecord, Account account) throws BinderException {
        try {
            List<Long> processIds = LinkTables.getLinkedProcessIds(binder.getId(), dataRecord.getRecordId());
            if (processIds.isEmpty()) {
                return false;
            }
            // For binder 12 and record 34 the URL becomes
            // WfDocument.do?func=viewStartedProcessDetails&binderId=12&recordId=34.
            url = "WfDocument.do?func=viewStartedProcessDetails&binderId=" + binder.getId() + "&recordId=" + dataRecord.getRecordId();
            return true;
        } catch (Exception e) {
            // Any exception in the lookup is logged and turned into false, so the button is hidden
            // instead of the error reaching the caller.
            LogFactory.getLog(getClass()).error("failed to check process history", e);
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getImg() {
        return tool.get(resourceKey + "img", bundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getOrder() {
        return order;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUrl() {
        return url;
    }
}
