/*
 * Bulk menu button for recalculating selected binder documents. The selectable documents are
 * narrowed by an AND of the binder's document authority criteria and its lock criteria. Its single
 * exec button posts to the recalculate action and carries no-edit flags with recalculation
 * switched on.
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
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class BulkRecalculateDocumentButton.
 */
public class BulkRecalculateDocumentButton extends BulkOperationButton {

    /** The Constant bundle. */
    private static final String bundle = "BRD_Operations";


    /**
     * The Constant log.
     */
    private static final Log log = LogFactory.getLog(BulkRecalculateDocumentButton.class);

    /**
     * The id of this button.
     */
    public static final String typeDescriptor = "Binder_recalculate";

    /** The message tool */
    HibikiMessageTool tool = new HibikiMessageTool();

    /** The resource prefix. */
    private static final String resourcePrefix = "bulkOperationButton.";

    /**
     * Fixes the type to "Binder", which isBinderBulkOperation keys on and which the id-building
     * constructor reads back.
     */
    public BulkRecalculateDocumentButton(){
        setType("Binder");
    }

    /**
     * Instantiates a new bulk recalculate document button.
     * 
     * コンストラクタ
     * 
     * @param binderid the binderid
     */
    public BulkRecalculateDocumentButton(long binderid) {
        // this() must run first so that getType() already returns "Binder". The id becomes
        // "Binder_recalculate", equal to typeDescriptor, and the URL becomes
        // "BRDBulkOperation.do?func=listDiv&buttonId=Binder_recalculate".
        this();
        setId(getType()+"_recalculate");
        setUrl("BRDBulkOperation.do?func=listDiv&buttonId="+getId());
    }

    @Override
    public FormItemFilterCondition getBulkOperationFilterCondition(HttpFormParameters params, SmartCabinet cabinet) {
        // Returns null, meaning no condition, both when the request lacks binderId and when
        // building the criteria throws. The exception is logged at info level without its stack
        // trace.
        try {
            // binderIdがparamsに含まれない場合はnullを返す。
            if(params.getParameter("binderId") == null) {
                return null;
            }
            // 権限があるかどうかをチェックする。
            BinderAuthorityCheckerImpl binderChecker = getBinderAuthorityChecker(params);
            FormItemFilterCondition binderDefinitionDocRecalculateCond = binderChecker.getDocAuthorityCriteria(3);
            // ロック状態判定条件
            FormItemFinderCriteria lockCriteria = binderChecker.getDocLockCriteria();
            // 条件を集約
            FormItemFinder itemFinder = cabinet.getManager().getFormItemFinder();
            // A document must satisfy both the authority condition and the lock condition to be
            // listed.
            FormItemFinderCriteria criteria = itemFinder.createCriteria("AND");
            criteria.addCondition(binderDefinitionDocRecalculateCond);
            criteria.addCondition(lockCriteria);
            return criteria;
        } catch (Exception e) {
            log.info("Failed to get BulkOperationFilterCondition for RecalculateDocument");
            return null;
        }
    }

    @Override
    public List<BulkOperationExecButton> getBulkOperationExecButtonList(HttpFormParameters params) {
        List<BulkOperationExecButton> buttons = new ArrayList<BulkOperationExecButton>();
        // A null params gives an empty list. Otherwise it builds one button whose edit and
        // recalculate flags the BulkOperationExecButton constructor copies from this button's
        // overrides.
        if (params != null){
            BulkOperationExecButton button = new BulkOperationExecButton(this);
            button.setLabel(tool.get("operation.recalculate.recalculateChecked.button.label", bundle));
            button.setUrl("BRDBulkRecalculate.do?func=recalculate");
            buttons.add(button);
        }
        return buttons;
    }

    @Override
    public String getConfirmVelocityTemplateName() {
        return "/template/smartdb/operations/bulk/bulkRecalculateConfirm.vm";
    }

    @Override
    public FormItemAccessControl getFormItemAccessControl(Binder binder, Account account) throws BinderException {
        return null;
    }

    @Override
    public String getBundle() {
        return bundle;
    }

    @Override
    public DisplayButton createBulkMenuButton(HttpServletRequest request ) {
        // The menu button's id is typeDescriptor and its resource key is
        // "bulkOperationButton.Binder_recalculate", the same key getLabel extends.
        return createBulkMenuButton( typeDescriptor, resourcePrefix+typeDescriptor,request);
    }

	@Override
	public boolean isCanEditItems() {
		return false;
	}

	@Override
	public boolean isMustEditItems() {
		return false;
	}

	/**
	 * This is the only flag set true here, and BulkOperationExecButton copies it into
	 * canRecalculate.
	 */
	@Override
	public boolean isCanRecalculateItems() {
		return true;
	}

    @Override
    public String getLabel() {
            // Looks up "bulkOperationButton.Binder_recalculate.label" in the BRD_Operations bundle
            // on every call.
            String resourceKey = resourcePrefix + typeDescriptor;
            return tool.get(resourceKey+".label", bundle);
    }

}
