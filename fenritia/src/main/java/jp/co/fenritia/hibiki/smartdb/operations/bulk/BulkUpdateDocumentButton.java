/*
 * Describes the bulk update operation offered on a binder's document list, in which form items are
 * edited across the chosen documents. It filters the selectable documents through the binder
 * authority checker and offers one execution button that leads to the bulk edit screen. It names
 * the confirm template and supplies WorkflowPermissions as the per-item access control for the
 * binder and account. Labels and the menu button are looked up under the Binder_update type
 * descriptor in the BRD_Operations bundle, and the operation both allows and requires item edits.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.operations.struts.DisplayButton;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowPermissions;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * キャビネットの一括操作ボタン.
 */
public class BulkUpdateDocumentButton extends BulkOperationButton {
    
    private static final String bundle = "BRD_Operations";
    private static final Log log = LogFactory.getLog(BulkUpdateDocumentButton.class);
    
    /**
     * Matches the id that the binder-id constructor builds when the type is Binder, and keys the
     * menu resource and the label.
     */
    public static final String typeDescriptor = "Binder_update";
    
    /**
     * Message lookup helper used for the execution button label and the operation label.
     */
    HibikiMessageTool tool = new HibikiMessageTool();
    private static final String resourcePrefix = "bulkOperationButton.";
    
    /**
     * Creates a BulkUpdateDocumentButton.
     */
    public BulkUpdateDocumentButton() {
        this.setType("Binder");
        
    }
    
    /**
     * Constructor.
     * @param binderid BinderID
     */
    public BulkUpdateDocumentButton(long binderid) {
        // Runs the default constructor first so getType returns the type set there. The id then
        // becomes, for example, Binder_update, and the URL sends that id to the list view.
        this();
        this.setId(getType() + "_update");
        this.setUrl("BRDBulkOperation.do?func=listDiv&buttonId=" + getId());
    }
    
    @Override
    public FormItemFilterCondition getBulkOperationFilterCondition(HttpFormParameters params,
                                                                   SmartCabinet cabinet) {
        try {
            // Without a binderId parameter no filter is applied and null is returned.
            if (params.getParameter("binderId") == null) {
                return null;
            }
            long binderId = Long.valueOf(params.getParameter("binderId"));
            Binder binder = BinderService.singleton.findById(binderId);
            Account account = SessionValidator.getRequestAccount();
            BinderAuthorityCheckerImpl binderChecker =
                (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(account);
            // Returns the checker's authority criterion on its own, built with the argument 3; no
            // lock criterion is joined with it here.
            return binderChecker.getDocAuthorityCriteria(3);
        } catch (Exception e) {
            // Any failure, including a non-numeric binderId, is logged at info level without the
            // exception and gives null.
            log.info("Failed to get BulkOperationFilterCondition for BulkEditDocument");
            return null;
        }
    }
    
    @Override
    public List<BulkOperationExecButton> getBulkOperationExecButtonList(HttpFormParameters params) {
        List<BulkOperationExecButton> buttons = new ArrayList<BulkOperationExecButton>();
        
        // With null params no button is offered; otherwise exactly one, whose URL opens the bulk
        // edit screen.
        if (params != null) {
            BulkOperationExecButton button = new BulkOperationExecButton(this);
            String buttonLabel = tool.get("operation.update.confirm.button.label", bundle);
            button.setLabel(buttonLabel);
            button.setUrl("BRDBulkEdit.do?func=edit");
            buttons.add(button);
        }
        return buttons;
    }
    
    @Override
    public String getConfirmVelocityTemplateName() {
        return "/template/smartdb/operations/bulk/bulkEditConfirm.vm";
    }
    
    @Override
    public FormItemAccessControl getFormItemAccessControl(final Binder binder,
                                                          final Account account)
            throws BinderException {
        
        try {
            // A new WorkflowPermissions is built on every call; any exception it raises is wrapped
            // in a BinderException whose message names the account and the binder.
            return new WorkflowPermissions(binder, account);
        } catch (Exception e) {
            throw new BinderException("failed to check form item access for " + account +
                                      " in binder "
                                      + binder, e);
        }
    }
    
    @Override
    public String getBundle() {
        return bundle;
    }
    
    @Override
    public DisplayButton createBulkMenuButton(HttpServletRequest request) {
        // The resource key passed here is bulkOperationButton.Binder_update.
        return this.createBulkMenuButton(typeDescriptor, resourcePrefix + typeDescriptor, request);
    }
    
    @Override
    public boolean isCanEditItems() {
        // Returning true here and from isMustEditItems marks the operation as one that edits items
        // and cannot run without an edit.
        return true;
    }
    
    @Override
    public boolean isMustEditItems() {
        return true;
    }
    
    @Override
    public String getLabel() {
        String resourceKey = resourcePrefix + typeDescriptor;
        // Looks up bulkOperationButton.Binder_update.label in the BRD_Operations bundle.
        return tool.get(resourceKey + ".label", bundle);
    }
}
