/*
 * Lets a user who may edit a binder's setting form view and edit the list of interfaces from other
 * binders that this binder imports. view shows the list saved through InterfaceImportDAO, and edit
 * shows it as an editable form. commit rebuilds the rows from request parameters, validates them
 * with check and then, depending on the ctx parameter, appends a blank row, saves, or redisplays.
 * Each entry point verifies the session, records the audit objective, operation and result, and
 * checks authority and then the binder definition lock. Rows reach the page as
 * ImportedInterfaceRow objects in the request attribute "importedIntfs", with error keys set on
 * the rows that fail.
 */
package jp.co.fenritia.hibiki.smartdb.linkage.struts;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean.OperationResult;
import jp.co.fenritia.hibiki.audit.AuditConfig.AuditField;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.master.Interface;
import jp.co.fenritia.hibiki.smartdb.master.InterfaceImportDAO;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action._BRDDispatchAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * edit and commit call view as their fallback when the lock check fails, so view must work without
 * holding the lock.
 */
public class InterfaceImportAction extends _BRDDispatchAction {
    /**
     * Message keys stored on rows as binderErrorKey or intfErrorKey, for the page to show next to
     * the failing field.
     */
    private static final String ERROR_KEY_BINDER_EMPTY = "Linkage.interface.import.error.binderEmpty";
    private static final String ERROR_KEY_INTF_EMPTY = "Linkage.interface.import.error.intfEmpty";
    private static final String ERROR_KEY_BINDER_DUPLICATE = "Linkage.interface.import.error.binderDuplicate";
    private static final String ERROR_KEY_BINDER_SELF_SELECT = "Linkage.interface.import.error.selfSelect";

    /**
     * Read-only display of the saved imports. The lock check's return value is ignored here, so a
     * locked definition still shows the list; this is what lets edit and commit fall back to this
     * method.
     */
    public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        //セッション検証
        SessionValidator.verifySession(request);
        //ログインユーザ取得
        Account loginUser = SessionValidator.getRequestAccount();
        InterfaceImportForm importForm = (InterfaceImportForm) form;
        //バインダ定義取得
        Binder binder = BRD.getBinderFactory().loadBinder(importForm.getBinderId());

        AuditUtil.setAuditValueToRequest(request, AuditField.objective,
                String.valueOf(binder.getId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditField.operation,
                "viewInterfaceImport", "BRD");

        if (!binder.getAuthorityChecker(loginUser).isSettingFormEditable()) {
            // Marks the audit result NG before throwing, so a denied request is recorded as
            // failed.
            AuditUtil.setAuditValueToRequest(request, AuditField.result,
                    OperationResult.NG, "BRD");
            throw new ActionErrorException("Error.message.accessDenied",
                    "BRD");
        }

        //ロックチェック
        BinderService.singleton.checkBinderDefLock(request, binder, loginUser);

        // Rows come from the saved data, not from the request.
        List<ImportedInterfaceRow> importedIntfs = getImportedInterfacesFromDisk(form);
        request.setAttribute("importedIntfs", importedIntfs);

        AuditUtil.setAuditValueToRequest(request, AuditField.result,
                OperationResult.OK, "BRD");
        return mapping.findForward("view");
    }

    public ActionForward edit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        //セッション検証
        SessionValidator.verifySession(request);
        //ログインユーザ取得
        Account loginUser = SessionValidator.getRequestAccount();
        InterfaceImportForm importForm = (InterfaceImportForm) form;
        //バインダ定義取得
        Binder binder = BRD.getBinderFactory().loadBinder(importForm.getBinderId());

        AuditUtil.setAuditValueToRequest(request, AuditField.objective,
                String.valueOf(binder.getId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditField.operation,
                "editInterfaceImport", "BRD");

        if (!binder.getAuthorityChecker(loginUser).isSettingFormEditable()) {
            AuditUtil.setAuditValueToRequest(request, AuditField.result,
                    OperationResult.NG, "BRD");
            throw new ActionErrorException("Error.message.accessDenied",
                    "BRD");
        }

        //ロックチェック
        if (!BinderService.singleton.checkBinderDefLock(request, binder,
                loginUser)) {
            AuditUtil.setAuditValueToRequest(request, AuditField.result,
                    OperationResult.NG, "BRD");
            // A locked definition falls back to the read-only page; view repeats the session,
            // authority and audit steps and then forwards to "view".
            return view(mapping, form, request, response);
        }

        List<ImportedInterfaceRow> importedIntfs = getImportedInterfacesFromDisk(form);
        // When nothing is saved, one blank row flagged with the empty-binder key is added, so the
        // edit page always has a row to fill in.
        if (importedIntfs.isEmpty()) {
            ImportedInterfaceRow newRow = new ImportedInterfaceRow(null, null);
            newRow.binderErrorKey = ERROR_KEY_BINDER_EMPTY;
            importedIntfs.add(newRow);
        }
        request.setAttribute("importedIntfs", importedIntfs);
        request.setAttribute("adminUser",SessionValidator.getRequestAccount());

        AuditUtil.setAuditValueToRequest(request, AuditField.result,
                OperationResult.OK, "BRD");
        return mapping.findForward("edit");
    }

    public ActionForward commit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        //セッション検証
        SessionValidator.verifySession(request);
        //ログインユーザ取得
        Account loginUser = SessionValidator.getRequestAccount();
        InterfaceImportForm importForm = (InterfaceImportForm) form;
        //バインダ定義取得
        Binder binder = BRD.getBinderFactory().loadBinder(importForm.getBinderId());

        AuditUtil.setAuditValueToRequest(request, AuditField.objective,
                String.valueOf(binder.getId()), "BRD");
        AuditUtil.setAuditValueToRequest(request, AuditField.operation,
                "saveInterfaceImport", "BRD");
        // Records the ctx parameter (addRow, save or refresh) as the audit method.
        AuditUtil.setAuditValueToRequest(request, AuditField.method,
                request.getParameter("ctx"), "BRD");

        if (!binder.getAuthorityChecker(loginUser).isSettingFormEditable()) {
            AuditUtil.setAuditValueToRequest(request, AuditField.result,
                    OperationResult.NG, "BRD");
            throw new ActionErrorException("Error.message.accessDenied",
                    "BRD");
        }

        //ロックチェック
        if (!BinderService.singleton.checkBinderDefLock(request, binder,
                loginUser)) {
            AuditUtil.setAuditValueToRequest(request, AuditField.result,
                    OperationResult.NG, "BRD");
            return view(mapping, form, request, response);
        }

        // Rows are rebuilt from the submitted parameters. check runs before the switch for every
        // ctx, so the rows carry their error keys whenever the edit page is shown again, including
        // after addRow and refresh.
        List<ImportedInterfaceRow> importedIntfs = getImportedInterfacesFromRequest(request);
        boolean isOk = check(importedIntfs ,binder.getId());
        request.setAttribute("importedIntfs", importedIntfs);
        String ctx = request.getParameter("ctx");
        // The ctx parameter must be present, because switching on a null String throws
        // NullPointerException.
        switch (ctx) {
        case "addRow" :
            {
                // The blank row is appended after check ran, so it carries the empty-binder key
                // set here and is validated on the next commit.
                ImportedInterfaceRow newRow = new ImportedInterfaceRow(null, null);
                newRow.binderErrorKey = ERROR_KEY_BINDER_EMPTY;
                importedIntfs.add(newRow);
            }
            break;

        case "save" :
            // isOk being true means every row has a binder that is neither repeated nor this
            // binder, plus a selected interface, so each row.intf collected below is non-null. An
            // empty submission also passes and saves an empty list.
            if (isOk) {
                InterfaceImportDAO dao = new InterfaceImportDAO(importForm.getBinderId());
                List<Interface> interfaces = Lists.newArrayList();
                for (ImportedInterfaceRow row : importedIntfs) {
                    interfaces.add(row.intf);
                }
                dao.saveImportedInterfaces(interfaces);
                ActionMessages messages = new ActionMessages();
                messages.add("receipt",
                        new HibikiActionMessage("Linkage.interface.import.message.receipt", "BRD"));
                saveMessages( request, messages );

                AuditUtil.setAuditValueToRequest(request, AuditField.result,
                        OperationResult.OK, "BRD");
                return mapping.findForward("view");
            }
            break;

        // refresh, any unknown ctx, and a save that failed check all redisplay the submitted rows
        // on the edit page.
        case "refresh" :
        default:
            break;
        }

        AuditUtil.setAuditValueToRequest(request, AuditField.result,
                OperationResult.OK, "BRD");
        request.setAttribute("adminUser",SessionValidator.getRequestAccount());

        return mapping.findForward("edit");
    }

    private List<ImportedInterfaceRow> getImportedInterfacesFromRequest(HttpServletRequest request) throws BinderException, SQLException, IOException {
        // intfBinderId and intfId are parallel arrays read by the same index. intfIds must
        // therefore hold at least as many values as intfBinderIds, and each binder value must
        // parse as a long.
        String[] intfBinderIds = request.getParameterValues("intfBinderId");
        String[] intfIds = request.getParameterValues("intfId");
        List<ImportedInterfaceRow> importedIntfs = Lists.newArrayList();
        if (intfBinderIds != null) {
            for (int i = 0; i < intfBinderIds.length; i++) {
                long binderId = Long.parseLong(intfBinderIds[i]);
                Binder binder = null;
                Interface intf = null;
                // A binder ID of 0 or less means no binder was chosen. For example, "0" with ""
                // becomes a row with null binder and interface, which check marks with the
                // empty-binder key.
                if (binderId > 0) {
                    binder = BRD.getBinderFactory().loadBinder(binderId);
                    // A blank intfId leaves intf null, and check reports this as an empty
                    // interface when the binder itself is valid.
                    if (binder != null && !StringUtils.isEmpty(intfIds[i])) {
                        int intfId = Integer.parseInt(intfIds[i]);
                        intf = binder.getInterface(intfId);
                    }
                }
                importedIntfs.add(new ImportedInterfaceRow(binder, intf));
            }
        }
        return importedIntfs;
    }

    private List<ImportedInterfaceRow> getImportedInterfacesFromDisk(ActionForm form) throws Exception, BinderException {
        InterfaceImportForm importForm = (InterfaceImportForm) form;
        InterfaceImportDAO dao = new InterfaceImportDAO(importForm.getBinderId());
        List<Interface> interfaces = dao.getImportedInterfaces();
        List<ImportedInterfaceRow> importedIntfs = Lists.newArrayList();
        for (Interface intf : interfaces) {
            Binder binder = BRD.getBinderFactory().loadBinder(intf.getBinderId());
            importedIntfs.add(new ImportedInterfaceRow(binder, intf));
        }
        return importedIntfs;
    }

    /**
     * Returns true only when no row breaks a rule. Each failing row gets one key: binder errors
     * come first (missing, duplicate, this binder), and the interface error is checked only when
     * the binder is fine. Keys are only set here, never cleared.
     */
    private boolean check(List<ImportedInterfaceRow> importedIntfs ,long selfBinderId) {
        boolean flag = true;
        Set<Long> binderIds = Sets.newHashSet();
        for (ImportedInterfaceRow row : importedIntfs) {
            if (row.binder == null) {
                flag = false;
                row.binderErrorKey = ERROR_KEY_BINDER_EMPTY;
            }
            else if (binderIds.contains(row.binder.getId())) {
                flag = false;
                row.binderErrorKey = ERROR_KEY_BINDER_DUPLICATE;
            }
            else if(selfBinderId == row.binder.getId()){
                flag = false;
                row.binderErrorKey = ERROR_KEY_BINDER_SELF_SELECT;
            }
            else if (row.intf == null) {
                flag = false;
                row.intfErrorKey = ERROR_KEY_INTF_EMPTY;
            }
            // Every non-null binder is recorded, including this binder and binders already
            // flagged. So for rows 3, 3 with selfBinderId 3, the first row is self-select and the
            // second is duplicate.
            if (row.binder != null) {
                binderIds.add(row.binder.getId());
            }
        }
        return flag;
    }

    //取込インタフェース1行分(バインダ、インタフェース、エラーキー)
    public static class ImportedInterfaceRow {
        /**
         * check and the action write these fields directly; the page reads them through the
         * getters.
         */
        protected Binder binder;
        protected Interface intf;
        protected String binderErrorKey;
        protected String intfErrorKey;

        /**
         * Either argument may be null; both error keys start null, meaning no error.
         */
        public ImportedInterfaceRow(Binder binder, Interface selectedIntf) {
            this.binder = binder;
            this.intf = selectedIntf;
        }

        public Binder getBinder() {
            return binder;
        }

        public void setBinder(Binder binder) {
            this.binder = binder;
        }

        public Interface getIntf() {
            return intf;
        }

        public void setIntf(Interface intf) {
            this.intf = intf;
        }

        public String getBinderErrorKey() {
            return binderErrorKey;
        }

        public void setBinderErrorKey(String binderErrorKey) {
            this.binderErrorKey = binderErrorKey;
        }

        public String getIntfErrorKey() {
            return intfErrorKey;
        }

        public void setIntfErrorKey(String intfErrorKey) {
            this.intfErrorKey = intfErrorKey;
        }
    }
}
