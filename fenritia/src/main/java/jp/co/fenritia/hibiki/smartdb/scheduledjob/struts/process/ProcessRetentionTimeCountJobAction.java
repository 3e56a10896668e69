/*
 * Accepts requests to count retention time for one workflow process, and serves the stored
 * results. doCount checks the session and the caller's rights, turns request parameters into a
 * ProcessRetentionTimeCountJob, saves the job and queues one execution record for it. getResult
 * and exportAsCSV each load an execution record by id and return its stored JSON data, either as
 * is or converted to CSV rows. Each handler first calls verifySession and then reads the caller
 * from SessionValidator.getRequestAccount; the handlers share no fields.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.struts.process;

import com.google.common.collect.Lists;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobExecuteRecordDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.ProcessRetentionTimeCountJob;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess.StartedProcessStatus;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.statistics.retentionTime.RetentionTimeCountUtil;
import jp.co.fenritia.hibiki.workflow.statistics.retentionTime.RetentionTimeCountUtil.CountUnit;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.action.FileDownloadAction;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import net.sf.json.JSONObject;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProcessRetentionTimeCountJobAction extends HibikiDispatchAction {


    @Override
    public String defaultFunctionName() {
        return "doCount";
    }

    /**
     * Integer.parseInt throws NumberFormatException when processNumber is missing or not numeric,
     * so a bad request fails before any rights check. The method only writes the text ok; it
     * returns no count data.
     */
    public ActionForward doCount(ActionMapping mapping, ActionForm _form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        SessionValidator.verifySession(request);
        int processNumber = Integer.parseInt(request.getParameter("processNumber"));
        Account account = SessionValidator.getRequestAccount();
        // Process administrators skip the per-process check. Anyone else must be in the ADMIN or
        // INSTANCE_ADMIN account list of the latest revision, tested with
        // indirectlyContainsAccount, or the request fails with the accessDenied error.
        if(!ProcessAuthorityManager.isProcessAdministrator(account)) {
            WfProcessDefinitionManager processDefManager = new WfProcessDefinitionManager();
            WfProcessDefinition latestProcessDef = processDefManager.loadLatestRevision(processNumber);
            WfProcessDefinitionFacade facade = processDefManager.loadFacade(latestProcessDef);
            AccountList admins = facade.getAccountList(ProcessDefinitionRole.ADMIN);
            AccountList instanceAdmins = facade.getAccountList(ProcessDefinitionRole.INSTANCE_ADMIN);
            if (!admins.indirectlyContainsAccount(account) && !instanceAdmins.indirectlyContainsAccount(account)) {
                throw new ActionErrorException(
                    "Error.message.accessDenied",
                    "BRD");
            }
        }
        List<StartedProcessStatus> statusList = Lists.newArrayList();
        // status is a comma-separated list, and each part is upper-cased before valueOf, so "a,b"
        // looks up constants A and B. A missing parameter throws NullPointerException at split,
        // and an empty or unknown part throws IllegalArgumentException.
        for(String statusStr : request.getParameter("status").split(",")) {
            statusList.add(StartedProcessStatus.valueOf(statusStr.toUpperCase()));
        }
        // parseBoolean is true only for "true" in any letter case; a missing parameter gives
        // false.
        boolean byRevision = Boolean.parseBoolean(request.getParameter("byRevision"));
        CountUnit unit = null;
        // unit "process" gives PROCESS_REVISION when byRevision is true and PROCESS otherwise. Any
        // other value, including a missing one, gives ACTIVITY_REVISION, and byRevision is then
        // ignored.
        if("process".equals(request.getParameter("unit"))) {
            if(byRevision) {
                unit = CountUnit.PROCESS_REVISION;
            } else {
                unit = CountUnit.PROCESS;
            }
        } else {
            unit = CountUnit.ACTIVITY_REVISION;
        }
        boolean inculdeSubProcessCreateRobot = Boolean.parseBoolean(request.getParameter("inculdeSubProcessCreateRobot"));
        // The start-date bounds are passed on as raw strings; they are not parsed or checked here.
        String startDateFrom = request.getParameter("startDateFrom");
        String startDateTo = request.getParameter("startDateTo");
        createAndExecuteJob(processNumber, statusList, unit, inculdeSubProcessCreateRobot,
            startDateFrom, startDateTo);
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.write("ok");
        out.flush();
        return null;
    }

    /**
     * The job is named after the latest revision's title, or after the drafted revision's title
     * when there is no latest revision. The name gets a localized unit suffix, so a title Expense
     * with PROCESS_REVISION becomes "Expense : " plus the process label, a space and the revision
     * label.
     */
    private void createAndExecuteJob(int processNumber, List<StartedProcessStatus> statusList, CountUnit unit,
            boolean inculdeSubProcessCreateRobot, String startDateFrom, String startDateTo) {
        ProcessRetentionTimeCountJob job = new ProcessRetentionTimeCountJob();
        WfProcessDefinitionManager processDefManager = new WfProcessDefinitionManager();
        WfProcessDefinition processDef = processDefManager.loadLatestRevision(processNumber);
        if(processDef == null) {
            processDef = processDefManager.loadDraftedRevision(processNumber);
        }
        HibikiMessageTool msgTool = new HibikiMessageTool();
        String jobName = processDef.getTitle();
        String suffix = null;
        switch (unit) {
        case PROCESS:
            suffix = msgTool.get("process.statistics.retentionTime.condition.unit.process", "Wf");
            break;
        case PROCESS_REVISION:
            suffix = msgTool.get("process.statistics.retentionTime.condition.unit.process", "Wf") + " " + msgTool.get("process.statistics.retentionTime.result.tableCol.process.revision", "Wf");
            break;
        case ACTIVITY_REVISION:
            suffix = msgTool.get("process.statistics.retentionTime.condition.unit.activity", "Wf");
        default:
            break;
        }
        // With success and failure mail off, the job sends no mail. Its owner id is the process
        // number.
        job.setName(jobName + " : " + suffix);
        job.setEnabled(true);
        job.setOwnerObjectId(processNumber);
        job.setSendSuccessMail(false);
        job.setSendFailMail(false);
        job.setProcessNumber(processNumber);
        job.setProcessStatusList(statusList);
        job.setCountUnit(unit);
        job.setInculdeSubProcessCreateRobot(inculdeSubProcessCreateRobot);
        job.setProcessStartDateFrom(startDateFrom);
        job.setProcessStartDateTo(startDateTo);
        Account account = SessionValidator.getRequestAccount();
        // The job is saved before it is queued, because the enqueue call reads its id through
        // job.getId(). Both calls record the session account.
        JobDAO.saveJob(job, account);
        // Queues one execution record for the saved job, stamped with the current time.
        JobExecuteRecordDAO.enqueue(0L, job.getId(), new Date(), account);
    }

    /**
     * Only the account that registered the record may read it; any other account gets
     * accessDenied. hisRecordId must parse as a long, and the record's data object is written out
     * as JSON text.
     */
    public ActionForward getResult(ActionMapping mapping, ActionForm _form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        SessionValidator.verifySession(request);
        long hisRecordId = Long.parseLong(request.getParameter("hisRecordId"));
        JobExecuteRecord record = JobExecuteRecordDAO.loadById(hisRecordId);
        if (!record.getRegAccount().equals(SessionValidator.getRequestAccount())) {
            throw new ActionErrorException(
                "Error.message.accessDenied",
                "BRD");
        }
        JSONObject data = record.getData();
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        out.write(data.toString());
        out.flush();
        return null;
    }

    /**
     * The CSV is rebuilt from the record's stored JSON. The code reads condition.processNumber and
     * condition.countUnit, which must name a CountUnit constant, and then processBean. It applies
     * the same owner check as getResult.
     */
    public ActionForward exportAsCSV(ActionMapping mapping, ActionForm _form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        SessionValidator.verifySession(request);
        long hisRecordId = Long.parseLong(request.getParameter("hisRecordId"));
        JobExecuteRecord record = JobExecuteRecordDAO.loadById(hisRecordId);
        if (!record.getRegAccount().equals(SessionValidator.getRequestAccount())) {
            throw new ActionErrorException(
                "Error.message.accessDenied",
                "BRD");
        }
        JSONObject data = record.getData();
        JSONObject condition = data.getJSONObject("condition");
        int processNumber = condition.getInt("processNumber");
        CountUnit unit = CountUnit.valueOf(condition.getString("countUnit"));
        JSONObject processJson = data.getJSONObject("processBean");
        List<List<String>> list = RetentionTimeCountUtil.exportCsv(processNumber, unit, processJson);
        response.setContentType("text/csv");
        // For example, process 12 with PROCESS_REVISION gives
        // processRetentionTime_12_process_revision.csv.
        String fileName = String.format("processRetentionTime_%d_%s.csv", processNumber,
                unit.toString().toLowerCase());
        FileDownloadAction.setupFileDownloadResponseHeader(request, response, fileName);
        // The bytes are encoded as SJIS rather than UTF-8. Each row from exportCsv becomes one CSV
        // line, and the writer is flushed and then closed.
        Writer out = new OutputStreamWriter(response.getOutputStream(), "SJIS");
        CSVWriter csvWriter = new CSVWriter(out);
        for(List<String> line : list) {
            csvWriter.writeLine(line);
        }
        csvWriter.flush();
        csvWriter.close();
        return null;
    }

}
