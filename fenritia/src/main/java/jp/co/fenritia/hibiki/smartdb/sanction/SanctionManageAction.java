/*
 * Serves the sanction generation management screen and its copy request. manage resolves the
 * requested generation, with the active-generation marker replaced by the current active id, and
 * rejects ids missing from the manager's list. It then puts the generation list, hierarchy and
 * route limits and the chosen generation into request attributes and forwards to the "manage"
 * view. generationCopy checks a selected and a copy generation, calls overWrite on Sanction, and
 * answers with a small JSON body holding a numeric result code and, on failure, a message. Both
 * record operation, objective and result as "SAN" audit values on the request.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGeneration;
import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGenerationManager;
import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.cache.CacheExpirationCheckerImpl;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.MessageResources;

public class SanctionManageAction extends SanctionAction {

    private static Log log = LogFactory.getLog(SanctionManageAction.class);

    /**
     * Result codes sent as copyResult by generationCopy: 0 success (copyResult starts at 0), 1
     * selected generation unknown, 2 copy generation unknown, 3 overWrite threw a
     * SanctionException.
     */
    private static final int COPY_SUCCESS = 0;

    private static final int GENERATION_NONE = 1;

    private static final int COPY_GENERATION_NONE = 2;

    private static final int COPY_FAILED = 3;

    /**
     * Returns "manage", the name of the handler method below.
     */
    @Override
    public String defaultFunctionName() {
        return "manage";
    }

    public ActionForward manage(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SanctionManageForm form = (SanctionManageForm) actionForm;

        // Set before any check, so the request already carries operation and objective when the
        // generation check below throws.
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "genChangeView", "SAN");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(form.getGenerationId()), "SAN");
        List<AccountGeneration> accountGenerationList = Sanction.getInstance().getAccountGenerationManager().getAccountGenerations();

        // Called after the list is fetched; this call clears the manager's cache and may send a
        // cache-expiration notice.
        int activeAccountGenerationId = getActiveAccountGenerationId();

        int generationId = form.getGenerationId();
        // The marker stands for whichever generation is active now, so it is swapped for the id
        // just read.
        if (generationId == SanctionConfig.ACTIVE_GENERATION) {
            generationId = activeAccountGenerationId;
        }
        // The id must match an entry of the list fetched above; otherwise the screen fails with
        // the generation-none message from the BRD_Sanction resources.
        if (!generationCheck(generationId, accountGenerationList)) {
            throw new ActionErrorException("Error.message.generation.none", "BRD_Sanction");
        }

        request.setAttribute("accountGenerationList", accountGenerationList);
        request.setAttribute("activeAccountGenerationId", activeAccountGenerationId);

        // HierarchyConfig thresholds go to the view unchanged.
        request.setAttribute("hierarchyShowProhibitOpenAllOrgsCount", SanctionConfig.HierarchyConfig.getShowProhibitOpenAllOrgsCount());
        request.setAttribute("hierarchyShowPromptOpenOrgsCount", SanctionConfig.HierarchyConfig.getShowPromptOpenOrgsCount());
        request.setAttribute("hierarchyShowPromptOpenChildOrgsCount", SanctionConfig.HierarchyConfig.getShowPromptOpenChildOrgsCount());
        request.setAttribute("hierarchyShowPromptDeleteOrgsCount", SanctionConfig.HierarchyConfig.getShowPromptDeleteOrgsCount());

        request.setAttribute("routeMaxBranches", SanctionConfig.getRouteMaxBranches());

        AccountGeneration ag = Sanction.getInstance().getAccountGenerationManager().getAccountGeneration(generationId);
        request.setAttribute("selectedGeneration", ag);
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "SAN");
        return mapping.findForward("manage");
    }

    /**
     * Reads the active id, clears the manager's cache and reads it again. With old 3 and fresh 5,
     * a cache-expiration notice is sent and 5 is returned; a fresh 0 or 3 returns 3, so a zero
     * read after the clear never replaces the earlier id. An IOException from the notice is only
     * logged and 5 is still returned.
     */
    private int getActiveAccountGenerationId() {
        AccountGenerationManager manager = Sanction.getInstance().getAccountGenerationManager();

        int oldId = manager.getActiveAccountGenerationId();

        manager.clearCache();

        int newId = manager.getActiveAccountGenerationId();

        if (newId != 0 && newId != oldId) {

            try {
                CacheExpirationCheckerImpl.getInstance().notifyExpiration(null, true);
            } catch (IOException e) {
                log.error(null, e);
            }

            return newId;
        }

        return oldId;
    }

    /**
     * Every path returns null because the answer is written straight to the response by
     * ajaxHandle.
     */
    public ActionForward generationCopy(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
        SanctionManageForm form = (SanctionManageForm) actionForm;
        int copyResult = 0;

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "genCopy", "SAN");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(form.getGenerationId()), "SAN");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(form.getGenerationCopyId()), "SAN");

        List<AccountGeneration> accountGenerationList = Sanction.getInstance().getAccountGenerationManager().getAccountGenerations();

        int selectedGenerationId = form.getGenerationId();
        // Ids of zero or below fail before the list lookup. The selected id is checked first, so
        // when both are unknown the code is 1, not 2.
        if (selectedGenerationId <= 0 || !generationCheck(selectedGenerationId, accountGenerationList)) {
            copyResult = GENERATION_NONE;
            ajaxHandle(response, copyResult, null);
            return null;
        }

        AccountGeneration ag = Sanction.getInstance().getAccountGenerationManager().getAccountGeneration(selectedGenerationId);

        int copyGenerationId = form.getGenerationCopyId();
        if (copyGenerationId <= 0 || !generationCheck(copyGenerationId, accountGenerationList)) {
            copyResult = COPY_GENERATION_NONE;
            ajaxHandle(response, copyResult, null);
            return null;
        }

        // ag and agCopy are used only for the log text when the copy fails.
        AccountGeneration agCopy = Sanction.getInstance().getAccountGenerationManager().getAccountGeneration(copyGenerationId);

        try {
            Sanction.getInstance().overWrite(copyGenerationId, selectedGenerationId);
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "SAN");

        } catch (SanctionException e) {
            e.setObjectType("generation");
            e.setOperationType(8);
            String msg = e.getMsgToView();
            // Error numbers -1, -3, -4, -5 and -10 are logged as errors with the stack; -11
            // appends a confirmation text from BRD_Sanction to the shown message and logs a
            // warning without the stack; other numbers are not logged here. All of them give code
            // 3.
            if (e.getErrNo() == -1 || e.getErrNo() == -3 || e.getErrNo() == -4
                    || e.getErrNo() == -5 || e.getErrNo() == -10) {
                log.error("failed to copy " + agCopy.getTitle() + "for" + ag.getTitle(), e);
            } else if (e.getErrNo() == -11) {
                MessageResources messageResources = new HibikiMessageTool().getMessageResources("BRD_Sanction");
                Locale locale = SessionValidator.getRequestLocale();
                msg = msg + messageResources.getMessage(locale, "Error.message.SanctionRoute.processcopyConfirm");

                log.warn("failed to copy " + agCopy.getTitle() + "for" + ag.getTitle());
            }
            copyResult = COPY_FAILED;
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "SAN");
            ajaxHandle(response, copyResult, msg);
            return null;
        }

        ajaxHandle(response, copyResult, null);
        return null;
    }

    /**
     * Writes {"copyResult": n} and adds ErrMsg only for a non-empty message, e.g. code 3 with a
     * text gives {"copyResult":3,"ErrMsg":"..."}. The writer encodes UTF-8 while the content type
     * names no charset; the flush pushes the bytes out before the action returns null.
     */
    private void ajaxHandle(HttpServletResponse response, int result, String msg) throws Exception {
        response.setContentType("application/json");
        Writer out = new OutputStreamWriter(response.getOutputStream(), "UTF8");
        JSONObject json = new JSONObject();
        json.put("copyResult", result);
        if (msg != null && !msg.isEmpty()) {
            json.put("ErrMsg", msg);
        }
        String data = json.toString();
        out.write(data);
        out.flush();
    }

    /**
     * Linear search by id that stops at the first match; an empty list gives false.
     */
    private boolean generationCheck(int id, List<AccountGeneration> list) {
        boolean isValid = false;
        ListIterator<AccountGeneration> it = list.listIterator();
        while (it.hasNext()) {
            AccountGeneration ag = it.next();
            if (ag.getId() == id) {
                isValid = true;
                break;
            }
        }
        return isValid;
    }

}
