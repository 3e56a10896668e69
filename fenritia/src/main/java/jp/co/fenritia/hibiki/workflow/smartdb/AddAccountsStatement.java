/*
 * A workflow action statement that appends accounts, produced by a CONCATENATE expression, to one
 * of two targets. The target is either an account item of a document record named by a process
 * variable ("document" and "item-id" attributes) or an account-list process variable ("name"
 * attribute). load reads the attributes and fixes the mode, and check validates the definition
 * against the process variables and the binder. handle runs the statement: in document mode it
 * calls SetDocumentDataStatement.setInOneTransaction with itself as the Wf_DocumentUpdate to
 * apply, and otherwise it calls handlePVarUpdate. toLocalizedDefinitionHtml renders either mode
 * from a message key built from the class name.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.function.WfAccountFunction_calcWithAccounts.CONCATENATE;
import jp.co.fenritia.hibiki.workflow.action.statement.WfAbstractStatement;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.role.CurrentExecutor;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;

/**
 * アカウントの追加
 *
 * <p> 指定されたacount型の項目アカウントリストにアカウントを追加する
 */
public class AddAccountsStatement extends WfAbstractStatement implements Wf_DocumentUpdate {

    /**
     * Process variable holding the document value. load chooses document mode when it is not
     * blank; otherwise targetPVar is used.
     */
    private String targetDocumentPVar;

    /** 更新対象の項目ID */
    private String itemHandle;

    /**
     * Item label shown by toLocalizedDefinitionHtml. load sets it to the item ID, and check
     * replaces it with the binder's item name.
     */
    private String itemName;

    /** 単独更新の対象 */
    private String targetPVar;

    /**
     * Expression loaded from this statement's own node and evaluated against the context on each
     * run to get the accounts to append.
     */
    private CONCATENATE accountsToAdd;

    /**
     * 追加対象のアカウント
     *
     * @return 追加対象のアカウント
     */
    protected CONCATENATE getAccountsToUpdate() {
        return this.accountsToAdd;
    }

    /**
     * @return the itemHandle
     */
    protected String getItemHandle() {
        return this.itemHandle;
    }

    @Override
    public void appendChildNode(Node parent) {
        Node myNode = WfActionUtil.appendChildNode(parent, this.getNodeName(), null);

        if (this.targetDocumentPVar != null) {
            WfActionUtil.appendAttributeToNode(myNode, "document", this.targetDocumentPVar);
        }

        if (this.itemHandle != null) {
            WfActionUtil.appendAttributeToNode(myNode, "item-id", this.itemHandle);
        }

        if (this.targetPVar != null) {
            WfActionUtil.appendAttributeToNode(myNode, "name", this.targetPVar);
        }

        throw new NotImplementedException();
    }

    /**
     * Validates the accounts expression first, then requires exactly one target: a document
     * variable of type "brd_doc" or an "account" variable, never both. The binder and item type
     * checks run only when the document variable has document info.
     */
    @Override
    public void check(WorkflowDefinitionContext context) throws ActionErrorException {
        this.accountsToAdd.check(context);

        if (this.targetDocumentPVar == null) {
            // document が無い場合は name があるはず
            WfActionUtil.checkPVar(context, this.targetPVar, "account");

        } else {
            if (this.targetPVar != null) {
                // document と name が両方あるのは変
                throw new ActionErrorException("error.cannotUsePVarAndDocument",
                        "Wf", this.targetPVar, this.targetDocumentPVar);
            }

            WfActionUtil.checkPVar(context, this.targetDocumentPVar, "brd_doc");

            // targetDocumentはpvarとして定義されている場合のみチェックする
            if (Validations.getPVarAndDocumentInfo(context.getProcessDefinitionFacade(),
                    this.targetDocumentPVar) != null) {
                Binder binder = Validations.checkBinderExists(context, this.targetDocumentPVar);
                // From here on, the rendered definition shows the item's name instead of its ID.
                this.itemName = Validations.getItemName(binder, this.itemHandle);
                try {
                    // check if pvar and item type matches with each other
                    Validations.checkPVarTypeAndItemType(binder, this.itemHandle, "account");

                } catch (BinderException e) {
                    // item not existing
                    throw new ActionErrorException("EditForm.message.itemNotFound",
                            "BRD");
                }
            }
        }
    }

    @Override
    public String getNodeName() {
        return "アカウント追加";
    }

    @Override
    public void handle(WorkflowContext context) {
        if (this.targetDocumentPVar != null) {
            String documentValue = (String) context.getPVarValue("brd_doc",
                    this.targetDocumentPVar);
            // A missing document value is only logged to the context when the variable has no
            // document info. When it has document info, the same case raises ActionErrorException
            // instead.
            if (documentValue == null) {
                WfProcessDefinitionFacade fac = new WfProcessDefinitionManager()
                        .loadFacade(context.getStartedProcess().getProcessDefinition());
                if (Validations.getPVarAndDocumentInfo(fac, this.targetDocumentPVar) == null) {
                    context.error("smartdb record not yet selected by pVar "
                            + this.targetDocumentPVar);
                    return;
                } else {
                    throw new ActionErrorException("Document.message.noDocument",
                            "BRD");
                }
            }
            BinderRecord record = new BinderRecord(documentValue);

            // The update runs as the current executor; if none can be found, the statement stops
            // with IllegalStateException.
            Account user = new CurrentExecutor().getAccount(context);
            if (user == null) {
                throw new IllegalStateException("could not determine update user account");
            }

            try {
                // Any exception from the transaction is caught and logged to the context with the
                // record, not rethrown.
                SetDocumentDataStatement.setInOneTransaction(new Wf_DocumentUpdate[] { this },
                        context, user);
            } catch (Exception e) {
                context.error("failed to add accounts to " + this.itemHandle + " in " + record, e);
            }

        } else {
            handlePVarUpdate(context, this.targetPVar, this.accountsToAdd);
        }
    }

    @Override
    public void load(Node node) throws WfActionXmlParsingException {
        // "item-id" is read strictly only in document mode and "name" only otherwise, so after
        // load just one of itemHandle and targetPVar is set.
        this.targetDocumentPVar = WfActionUtil.getAttributeValue(node, "document");
        if (StringUtils.isNotBlank(this.targetDocumentPVar)) {
            this.itemHandle = WfActionUtil.getAttributeValueStrictly(node, "item-id");
        } else {
            // item が無い場合は name があるはず
            this.targetPVar = WfActionUtil.getAttributeValueStrictly(node, "name");
        }
        this.itemName = this.itemHandle;
        this.accountsToAdd = new CONCATENATE();
        this.accountsToAdd.load(node);
    }

    @Override
    public String toLocalizedDefinitionHtml() {
        // The key is the class name plus "-BODY-DOC" (with the document, item label and expression
        // as arguments) or plus "-BODY" (with the variable and expression).
        if (this.targetDocumentPVar != null) {
            Object[] args = new Object[3];
            args[0] = WfActionUtil.getWFActionLiteral(this.targetDocumentPVar);
            args[1] = WfActionUtil.getWFActionLiteral(this.itemName);
            args[2] = this.accountsToAdd;
            String key = this.getClass().getName() + "-BODY-DOC";
            return WfActionUtil.toLocalizedDefinitionHtmlOfStatement(key, args);

        } else {
            String key = this.getClass().getName() + "-BODY";
            Object[] args = new Object[2];
            args[0] = WfActionUtil.getWFActionLiteral(targetPVar);
            args[1] = this.accountsToAdd;
            String result = WfActionUtil.toLocalizedDefinitionHtmlOfStatement(key, args);
            return result;
        }
    }

    @Override
    public String getTargetDocumentPVar() {
        return this.targetDocumentPVar;
    }

    /**
     * アカウントの追加を行います
     *
     * @param context
     * @param targetPVar
     * @param accountDiff
     */
    protected void handlePVarUpdate(WorkflowContext context, String targetPVar, CONCATENATE accountDiff) {
        // 既存のAccountListを取得
        AccountList accounts = (AccountList) context.getPVarValue(targetPVar);
        // An unset variable starts as an empty list, so the first run stores just the evaluated
        // accounts.
        if (accounts == null) {
            // 無ければ新規作成
            accounts = new AccountList();
        }
        // 元のAccountListに新しいAccountListを追加
        accounts.addAll(accountDiff.getValue(context));

        // 結果をpVarに設定
        context.setPVarValue(targetPVar, accounts);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleDocumentUpdate(Binder binder, DataRecord dr, BinderRecord record,
            Account user, WorkflowContext context) throws Exception {
        // Changes the record data in memory and reports the result. It returns true after storing
        // the extended list. It returns false, after logging the reason, for a missing item, a
        // non-account item, too many accounts or any exception.
        SmartForm form = binder.getSmartCabinet().getForm();

        // Evaluated outside the try, so an exception from the expression reaches the caller
        // instead of being logged and turned into false.
        AccountList newAccounts = this.accountsToAdd.getValue(context);

        try {
            AbstractFormItem item = (AbstractFormItem) form.findItem(this.itemHandle);
            if (item == null || item instanceof NullItem) {
                context.error("failed to add accounts to " + this.itemHandle + " in " + record
                        + ": no such item");
                return false;
            }
            AbstractFormItemData d = (AbstractFormItemData) dr.getData(item);
            if (!(d instanceof AccountListData)) {
                context.error("failed to add accounts to " + this.itemHandle + " in " + record
                        + ": wrong item type " + item.getTypeDescriptor());
                return false;
            }
            AccountListData ald = (AccountListData) d;
            AccountList ac = ald.getAccountDataList();
            ac.addAll(newAccounts);
            // A choice item holds at most one account. One existing account plus one added gives
            // 2, and the update is refused.
            if (item instanceof AccountChoiceItem && ac.size() > 1) {
                context.error("too many accounts for AccountChoiceItem " + this.itemHandle + ": "
                        + newAccounts);
                return false;
            }
            // Stores the extended list back on the item data; only this path returns true.
            ald.setDataList(ac);
            return true;

        } catch (Exception e) {
            context.error("failed to add accounts to " + this.itemHandle + " in " + record, e);
            return false;
        }
    }

}
