/*
 * Serves the process screens of a sanction route as Struts actions; each one writes a single JSON
 * object straight to the response and returns null. doCreate first checks that the session account
 * may define processes, then hands the form to the process manager. getProcessList and
 * getProcessMappings both read the route's process rows and reduce them to one JSON entry per
 * process number, in the order the rows first arrive. getProcessTemplateList lists the stored
 * templates. Each action records its operation and outcome in the request's audit fields under
 * "SAN", and a caught SanctionException becomes an errorMessage field in the JSON rather than
 * propagating.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.ChoiceItemConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.NumberItemConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.condition.SanctionConditionMapping;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionPrcTltSettings;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranch;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranchDetail;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteProcess;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_SanctionRoute;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>新規回覧処理アクションです。</p>
 * <p>
 * ブラウザからHTTPリクエストが送信されると、
 * {@link #getProcessList(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)} メソッドまたは、
 * {@link #doCreate(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)} メソッドが実行されます。
 * </p>
 */
public class SanctionRouteProcessAction extends SanctionAction {
    /**
     * 回覧処理を定義します。
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are preparing
     * @return null（結果はJSONとしてレスポンスに直接出力）
     * @throws Exception 例外
     */
    public ActionForward doCreate(ActionMapping mapping, ActionForm _form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The form is used twice: its generation id becomes the audit objective here, and the
        // whole form is passed to createProcess below.
        SanctionRouteProcessForm form = (SanctionRouteProcessForm) _form;
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "sanProcessCreate", "SAN");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(form.getGenerationId()), "SAN");

        // ユーザー情報の設定
        Account user = SessionValidator.getAccount(request);
        // The refusal is stored as the audit exception before it is thrown, so a denied attempt is
        // still audited. This throw leaves the action, unlike the SanctionException below, which
        // becomes a JSON errorMessage.
        if (!ProcessAuthorityManager.canDefineProcess(user)) {
            ActionErrorException e = new ActionErrorException("process.error.definitioin.accessDenied.create", "Wf");
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "SAN");
            throw e;
        }

        SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
        String errorMessage = null;

        try {
            manager.createProcess(form, user);
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "SAN");
        } catch (SanctionException e) {
            log.error("Create Process Failed!", e);
            e.setObjectType("process");
            e.setOperationType(1);
            errorMessage = e.getMsgToView();
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "SAN");
        }

        JSONObject object = new JSONObject();
        // On success the body is the empty object {}, so the client can tell a failure only by the
        // presence of errorMessage.
        if (null != errorMessage) {
            object.put("errorMessage", errorMessage);
        }

        // resetBuffer discards anything already buffered, so the body holds only this JSON. The
        // servlet API throws IllegalStateException here if the response is already committed.
        response.resetBuffer();
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(object.toString());
        response.flushBuffer();

        // Returning null tells Struts that the response is complete and no forward follows.
        return null;
    }

    /**
     * 該当SWを変数に持つ回覧処理一覧を返却します。
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are preparing
     * @return null（結果はJSONとしてレスポンスに直接出力）
     * @throws Exception 例外
     */
    public ActionForward getProcessList(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        HibikiMessageTool text = new HibikiMessageTool(SessionValidator.getRequestLocale());
        // Integer.valueOf parses the parameter as an int before it is widened to long. A missing
        // parameter, or one outside the int range such as "2147483648", throws
        // NumberFormatException out of the action.
        long routeId = Integer.valueOf(request.getParameter("routeId"));
        int generationId = Integer.valueOf(request.getParameter("generationId"));

        SanctionRouteHierarchyManager routeManager = Sanction.getInstance()
                .getSanctionRouteHierarchyManager();
        SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();

        // The hierarchy is loaded outside the try block and before any audit field is set. A
        // SanctionException here therefore propagates instead of becoming an errorMessage.
        SanctionRouteHierarchy route = routeManager.getSanctionRouteHierarchy(routeId, generationId);

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "sanProcessList", "SAN");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(generationId), "SAN");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(routeId), "SAN");

        JSONObject result = new JSONObject();
        JSONArray processList = new JSONArray();

        String errorMessage = null;
        boolean check = true;

        Account account = SessionValidator.getAccount(request);
        // check only reports whether the user may define processes. Unlike doCreate, it does not
        // block the listing.
        check = ProcessAuthorityManager.canDefineProcess(account);
        result.put("check", check);

        // 分岐情報あるか
        if (route.getBranchs().isEmpty()) {
            result.put("hasBranchs", false);
        } else {
            result.put("hasBranchs", true);
        }

        try {
            // Several rows can share a process number; the loop below keeps one entry per number.
            List<SanctionRouteProcess> list = manager.getSanctionRouteProcessList(routeId, -1);
            Iterator<SanctionRouteProcess> it = list.iterator();
            // LinkedHashMap keeps the order in which each process number first appears, so the
            // JSON list follows the manager's row order.
            Map<Long, JSONObject> mapProcess = new LinkedHashMap();

            while (it.hasNext()) {
                SanctionRouteProcess srp = it.next();
                JSONObject tmp = mapProcess.get(srp.getProcessnumber());
                String msg = "";
                // Only the first row for a process number builds an entry. Later rows with the
                // same number are ignored, so processId and processTitle come from that first row.
                if (tmp == null) {
                    JSONObject process = new JSONObject();

                    process.put("processId", srp.getProcessId());
                    process.put("processTitle", srp.getProcessName());
                    process.put("processNum", srp.getProcessnumber());

                    // The revision status picks the label: DRAFT, DELETED and OLD each have their
                    // own message. Any other value, null included, is shown as the latest revision
                    // with its open status, and anything but OPENED counts as closed.
                    if ("DRAFT".equals(srp.getProcessRevStatus())) {
                        msg = text.get("process.revisionStatus.DRAFT", "Wf");

                    } else if ("DELETED".equals(srp.getProcessRevStatus())) {
                        msg = text.get("process.revisionStatus.DELETED", "Wf");

                    } else if ("OLD".equals(srp.getProcessRevStatus())) {
                        msg = text.get("process.revisionStatus.OLD", "Wf");

                    } else {
                        String key;
                        if ("OPENED".equals(srp.getProcessOpenStatus())) {
                            key = "process.openStatus.OPENED";
                        } else {
                            key = "process.openStatus.CLOSED";
                        }
                        // Example: a row with revision status LATEST and open status OPENED yields
                        // the latest message, the comma message and the opened message joined
                        // together. The result is then wrapped with format.parentheses.
                        msg = text.get("process.revisionStatus.LATEST", "Wf")
                                + text.get("format.char.comma", "Wf")
                                + text.get(key, "Wf");
                    }
                    process.put("processStatus", text.get("format.parentheses", "Wf", msg));

                    mapProcess.put(srp.getProcessnumber(), process);
                }
            }

            // Copying the map values in iteration order gives one JSON object per distinct process
            // number.
            Iterator iter = mapProcess.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();

                processList.put(entry.getValue());
            }

            result.put("processList", processList);
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "SAN");
        } catch (SanctionException e) {
            // On failure processList is left out of the result, while check and hasBranchs are
            // still sent.
            log.error("failed to get processList by " + routeId, e);
            e.setObjectType("process");
            e.setOperationType(3);
            errorMessage = e.getMsgToView();
            result.put("errorMessage", errorMessage);
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "SAN");
        }

        response.resetBuffer();
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(result.toString());
        response.flushBuffer();

        return null;
    }

    /**
     * 回覧処理ごとに項目条件の未設定があるかを返却します。
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are preparing
     * @return null（結果はJSONとしてレスポンスに直接出力）
     * @throws Exception 例外
     */
    public ActionForward getProcessMappings(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        WfProcessDefinitionManager wfPDmanager = new WfProcessDefinitionManager();
        // Parsed the same way as in getProcessList, so the same NumberFormatException cases apply.
        // The audit operation reuses "sanProcessList".
        long routeId = Integer.valueOf(request.getParameter("routeId"));
        int generationId = Integer.valueOf(request.getParameter("generationId"));

        String errorMessage = null;

        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "sanProcessList", "SAN");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.objective, String.valueOf(generationId), "SAN");
        AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.target, String.valueOf(routeId), "SAN");

        JSONObject result = new JSONObject();
        JSONArray processMappings = new JSONArray();

        try {
            List<SanctionRouteBranch> branchs = new ArrayList<SanctionRouteBranch>();
            Map<Long, List<SanctionRouteBranchDetail>> detailMap = new HashMap<Long, List<SanctionRouteBranchDetail>>();

            // The manager fills the empty branchs list and detailMap in place. Every
            // hasUnsetConditionMapping call in the loop then shares them.
            SanctionRouteProcessManager manger = Sanction.getInstance().getSanctionRouteProcessManager();
            manger.getSanctionRouteBranchAndDetail(routeId, generationId, branchs, detailMap);

            List<SanctionRouteProcess> list = manger.getSanctionRouteProcessList(routeId, -1);
            Iterator<SanctionRouteProcess> it = list.iterator();
            Map<Long, JSONObject> mapProcess = new LinkedHashMap();

            while (it.hasNext()) {
                SanctionRouteProcess srp = it.next();
                JSONObject tmp = mapProcess.get(srp.getProcessnumber());
                // A row is skipped only when its process number already has an entry whose
                // hasUnsetMapping is true. An entry found false is recomputed from this row and
                // overwritten, so the final flag is true if any row of that number is unset.
                // Example: rows false, true, false give true, because the third row is skipped.
                // Overwriting keeps the key's first position in the LinkedHashMap, but processId
                // then comes from the last row evaluated.
                if (tmp != null && (tmp == null || tmp.getBoolean("hasUnsetMapping"))) {
                    continue;
                }

                // An activity definition is loaded for every evaluated row. The cast requires the
                // individual activity to be a WfActivity_SanctionRoute; otherwise a
                // ClassCastException escapes, since only SanctionException is caught.
                WfActivityDefinition<?> activityDefinition = wfPDmanager.loadActivityDefinition(srp.getActivityId());
                WfActivity_SanctionRoute individualActivity = (WfActivity_SanctionRoute) activityDefinition.getIndividualActivity();

                // 項目条件未設定の存在チェック
                boolean hasUnsetMapping = hasUnsetConditionMapping(branchs, detailMap, individualActivity.getConditionMappings());

                JSONObject process = new JSONObject();

                process.put("processId", srp.getProcessId());
                process.put("hasUnsetMapping", hasUnsetMapping);

                mapProcess.put(srp.getProcessnumber(), process);
            }

            Iterator iter = mapProcess.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();

                processMappings.put(entry.getValue());
            }

            result.put("processMappings", processMappings);
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "SAN");
        } catch (SanctionException e) {
            log.error("failed to get processListMapping by " + routeId, e);
            e.setObjectType("process");
            e.setOperationType(3);
            errorMessage = e.getMsgToView();
            result.put("errorMessage", errorMessage);
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "SAN");
        }

        response.resetBuffer();
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(result.toString());
        response.flushBuffer();

        return null;
    }

    /**
     * テンプレート一覧を取得します。
     * 
     * @param mapping The ActionMapping used to select this instance
     * @param form The ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are preparing
     * @return null（テンプレート一覧はJSONとしてレスポンスに直接出力）
     * @throws Exception 例外
     */
    public ActionForward getProcessTemplateList(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        SanctionRouteProcessManager manager = Sanction.getInstance().getSanctionRouteProcessManager();
        JSONObject result = new JSONObject();
        JSONArray templates = new JSONArray();
        //回覧交番テンプレート
        try {
            // The audit operation is recorded inside the try block. Unlike the other actions, no
            // objective or target is set.
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "sanTemplateList", "SAN");
            List<SanctionPrcTltSettings> tmpList = manager.getSanctionPrcTltSettings();
            for (SanctionPrcTltSettings tmp : tmpList) {
                JSONObject template = new JSONObject();

                template.put("tmpId", tmp.getSettingsId());
                template.put("tmpName", tmp.getTemplateName());
                // defaultValue carries isDefaultTemplate as a JSON boolean.
                template.put("defaultValue", tmp.isDefaultTemplate());
                templates.put(template);
            }
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "SAN");
        } catch (SanctionException e) {
            log.error("failed to get templateList", e);
            e.setObjectType("template");
            e.setOperationType(3);
            result.put("errorMessage", e.getMsgToView());
            AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.exception, e, "SAN");
        }

        // tmpList is always present; on SanctionException it is an empty array alongside
        // errorMessage, and the failure is logged.
        result.put("tmpList", templates);

        response.resetBuffer();
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(result.toString());
        response.flushBuffer();

        return null;
    }

    /**
     * Returns true as soon as any branch lacks a usable condition mapping, looking each mapping up
     * by the branch's route id. An empty branch list yields false.
     */
    private boolean hasUnsetConditionMapping(List<SanctionRouteBranch> branchs,
            Map<Long, List<SanctionRouteBranchDetail>> detailMap,
            Map<Long, SanctionConditionMapping> conditionMappings) {
        boolean result = false;
        for (SanctionRouteBranch branch : branchs) {
            // 数値項目･選択項目の情報未設定チェック
            SanctionConditionMapping conditionMapping = conditionMappings.get(branch.getRouteId());
            // A missing mapping counts as unset for every branch type except 2. Example: a type 0
            // branch with no entry for its route id returns true here. A type 2 branch with no
            // entry falls through and, being neither type 0 nor type 1, passes.
            if (conditionMapping == null && branch.getType() != 2) {
                return true;
            }
            // Type 0 needs a NumberItemConditionMapping whose mapping value, read as a String, is
            // neither null nor empty. Any other mapping class counts as unset.
            if (branch.getType() == 0) {
                if (conditionMapping instanceof NumberItemConditionMapping) {
                    NumberItemConditionMapping numberConditionMapping = (NumberItemConditionMapping) conditionMapping;
                    if (StringUtils.isEmpty((String) numberConditionMapping.getMappingValue())) {
                        return true;
                    }
                } else {
                    return true;
                }
            } else if (branch.getType() == 1) {
                // Type 1 needs a ChoiceItemConditionMapping with a non-empty mapping value and at
                // least one entry in its option mapping. Example: a value that is set but paired
                // with an empty option map still returns true.
                if (conditionMapping instanceof ChoiceItemConditionMapping) {
                    ChoiceItemConditionMapping choiceconditionMapping = (ChoiceItemConditionMapping) conditionMapping;
                    if (StringUtils.isEmpty((String) choiceconditionMapping.getMappingValue())) {
                        return true;
                    }
                    // 選択の詳細チェック
                    Map<Integer, Long> optionMapping = choiceconditionMapping.getOptionMapping();
                    if (optionMapping == null || optionMapping.isEmpty()) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        // Reached only when no branch failed. Branch types other than 0 and 1 pass without further
        // checks whenever a mapping is present.
        return result;
    }
}
