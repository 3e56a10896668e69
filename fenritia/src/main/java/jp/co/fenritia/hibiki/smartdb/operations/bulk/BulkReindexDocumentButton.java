/*
 * Describes the reindex bulk operation offered on a binder's document list. It supplies the filter
 * that limits which documents can be chosen, the execution buttons shown for the operation, and
 * the confirm template. It also supplies the menu button and label, both looked up under its type
 * descriptor in the BRD_Operations bundle. The operation edits no form items, so it provides no
 * access control and reports that items are neither editable nor required to be edited.
 * isReindexBulkOperation lets callers recognise this operation from a button id.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.operations.struts.DisplayButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * キャビネットの一括操作ボタン.
 */
public class BulkReindexDocumentButton extends BulkOperationButton {

    private static final String bundle = "BRD_Operations";
    private static final Log log = LogFactory.getLog(BulkReindexDocumentButton.class);

    /**
     * Matches the id that the binder-id constructor builds when the type is Binder, and keys the
     * menu resource and the label.
     */
    public static final String typeDescriptor = "Binder_reindex";

    /**
     * Message lookup helper, one per instance, used for the button and operation labels.
     */
    HibikiMessageTool tool = new HibikiMessageTool();
    private static final String resourcePrefix = "bulkOperationButton.";

    /**
     * Creates a BulkReindexDocumentButton.
     */
    public BulkReindexDocumentButton() {
        // The type set here becomes the prefix of the id built by the other constructor.
        this.setType("Binder");

    }

    /**
     * Constructor.
     * @param binderid BinderID
     */
    public BulkReindexDocumentButton(long binderid) {
        // Runs the default constructor first so getType already returns the type set there. The
        // URL then routes to the list view with this button's id, for example
        // buttonId=Binder_reindex.
        this();
        this.setId(getType() + "_reindex");
        this.setUrl("BRDBulkOperation.do?func=listDiv&buttonId=" + getId());
    }

    @Override
    public FormItemFilterCondition getBulkOperationFilterCondition(HttpFormParameters params,
                                                                   SmartCabinet cabinet) {
        try {
            // Without a binderId request parameter no filter is applied and null is returned.
            if (params.getParameter("binderId") == null) {
                return null;
            }
            // Any failure from here on, including a non-numeric binderId, is caught below and also
            // yields null.
            long binderId = Long.valueOf(params.getParameter("binderId"));
            Binder binder = BinderService.singleton.findById(binderId);
            Account account = SessionValidator.getRequestAccount();
            BinderAuthorityCheckerImpl binderChecker =
                (BinderAuthorityCheckerImpl) binder.getAuthorityChecker(account);
            FormItemFilterCondition binderDefinitionDocDeleteCond =
                binderChecker.getDocAuthorityCriteria(3);

            FormItemFinderCriteria lockCriteria = binderChecker.getDocLockCriteria();

            FormItemFinder itemFinder = cabinet.getManager().getFormItemFinder();
            // The authority and lock criteria are joined with AND, so only documents passing both
            // become selectable.
            FormItemFinderCriteria criteria = itemFinder.createCriteria("AND");

            criteria.addCondition(binderDefinitionDocDeleteCond);
            criteria.addCondition(lockCriteria);

            return criteria;
        } catch (Exception e) {
            log.info("Failed to get BulkOperationFilterCondition for BulkReindexDocumentButton");
            return null;
        }
    }

    @Override
    public List<BulkOperationExecButton> getBulkOperationExecButtonList(HttpFormParameters params) {
        List<BulkOperationExecButton> buttons = new ArrayList<BulkOperationExecButton>();

        // With null params the list stays empty; otherwise the selected-documents button is always
        // offered.
        if (params != null) {
            // 選択した文書の一括再インデックスボタン
            BulkOperationExecButton reindexSelectedButton = new BulkOperationExecButton(this);
            String buttonLabel = tool.get("bulkOperation.reindex.check.button.label", bundle);
            reindexSelectedButton.setLabel(buttonLabel);
            buttons.add(reindexSelectedButton);

            // 全ての文書の一括再インデックスボタン
            BinderAuthorityCheckerImpl binderChecker = this.getBinderAuthorityChecker(params);
            // The all-documents button is added only when the checker reports that bulk operation
            // is enabled; it is drawn from its own Velocity template and gets no label here.
            if (binderChecker.isBulkOperationEnabled()) {
                BulkOperationExecButton reindexAllButton = new BulkOperationExecButton(this);
                reindexAllButton.setVelocityTemplate("/template/smartdb/operations/bulk/bulkReindexAllButton.vm");
                buttons.add(reindexAllButton);
            }
        }
        return buttons;
    }

    @Override
    public String getConfirmVelocityTemplateName() {
        return "/template/smartdb/operations/bulk/bulkReindexConfirm.vm";
    }

    @Override
    public FormItemAccessControl getFormItemAccessControl(Binder binder,
                                                          Account account) throws BinderException {
        // Reindexing changes no form item values, so no per-item access control is supplied.
        return null;
    }

    @Override
    public String getBundle() {
        return bundle;
    }

    @Override
    public DisplayButton createBulkMenuButton(HttpServletRequest request) {
        // The resource key passed here is bulkOperationButton.Binder_reindex.
        return createBulkMenuButton(typeDescriptor, resourcePrefix + typeDescriptor, request);
    }

    @Override
    public boolean isCanEditItems() {
        // Together with isMustEditItems returning false, this marks the operation as one that
        // takes no item edits.
        return false;
    }

    @Override
    public boolean isMustEditItems() {
        return false;
    }

    @Override
    public String getLabel() {
        String resourceKey = resourcePrefix + typeDescriptor;
        // Looks up bulkOperationButton.Binder_reindex.label in the BRD_Operations bundle.
        return tool.get(resourceKey + ".label", bundle);
    }

    /**
     * Whether the given button id denotes the bulk reindex operation.
     *
     * @param buttonId
     * @return isReindexBulkOperation
     */
    public static boolean isReindexBulkOperation(String buttonId) {
        // True only for an exact match with typeDescriptor; a null id gives false.
        return typeDescriptor.equals(buttonId) ? true : false;
    }
}
