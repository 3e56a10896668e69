/*
 * Builds the workflow history rows for the Excel export, one list per workflow process id. Each
 * process is loaded and skipped if missing or not viewable by the request account. Its execution
 * history is then queried, sorted by execution date and filtered by the item's robot and
 * executing-type settings. Aborted or broken processes get one synthetic activity added through
 * the history item. Display data is loaded with a database session opened and closed for each
 * process, and the collected lists come back in reverse order.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.excel.utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem;
import jp.co.fenritia.hibiki.workflow.struts.HistoryListForm;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExcelExportWorkflowHistoryUtils {

  private static Log log = LogFactory.getLog(ExcelExportWorkflowHistoryUtils.class);

  /**
   * ワークフロー履歴の表示用データを読み込む
   * @param historyItem WorkflowHistoryItem
   * @param pids ワークフローIDのリスト
   * @return ワークフロー履歴の表示用データ
   * @throws Exception
   */
  public static List<List<WorkflowHistoryItem.WorkflowHistoryItemDisplayData>> loadDisplayData(WorkflowHistoryItem historyItem, List<Long> pids) throws Exception {
    // Supplies the localized titles for the synthetic abort and broken rows.
    HibikiMessageTool msgTool = new HibikiMessageTool();
    List<List<WorkflowHistoryItem.WorkflowHistoryItemDisplayData>> result = new ArrayList<>();

    for (Long pid : pids) {
      WfStartedProcess process = ProcessUtil.getStartedProcessInfo(pid);
      if (process == null) continue;

      // アクセス権があるかどうかの確認
      Account user = SessionValidator.getRequestAccount();
      // Processes the request account cannot view are skipped silently, so they add no entry to
      // the result.
      if (!ProcessAuthorityManager.canViewInstance(process, user)) continue;

      HistoryListForm _form = new HistoryListForm();
      _form.setIprcId(pid.intValue());
      _form.setSort("tbl_wf_iexec.iexec_exec_date", 1);

      SearchCondition cond = new SearchCondition();
      // The process id goes in as a string and the robot flag comes from the history item; waiting
      // activities are always requested.
      cond.putValue("iprcId", String.valueOf(_form.getIprcId()));
      cond.putValue("showRobot", historyItem.isShowRobot());
      cond.putValue("waitingActv", true);

      StringBuilder sb = new StringBuilder();
      boolean appendComma = false;
      // Builds a comma-separated list of single-quoted codes and skips null entries: {"A", null,
      // "B"} gives "'A','B'". A null or empty array gives "".
      for (int i = 0; historyItem.getExecutingTypeCode() != null && i < historyItem.getExecutingTypeCode().length; i++) {
        if (historyItem.getExecutingTypeCode()[i] == null) continue;
        if (appendComma) {
          sb.append(',');
        } else {
          appendComma = true;
        }
        sb.append('\'');
        sb.append(historyItem.getExecutingTypeCode()[i]);
        sb.append('\'');
      }
      cond.putValue("executingTypeCode", sb.toString());

      WfStartedProcessManager iman = new WfStartedProcessManager();
      List<Object[]> _result = iman.historyExecList(user, cond, _form.getSort());
      // An abort row is added only when an aborted activity exists. It takes its end date from the
      // process and its finisher and comment from that activity.
      if (process.getStatus() == WfStartedProcess.StartedProcessStatus.ABORTED) {
        WfStartedActivity abortedActivity = ProcessUtil.getAbortedActivity(process.getId());
        if (abortedActivity != null) {
          WorkflowHistoryItem.DummyStartedActivity actv = historyItem.getDummyStartedActivityInstance();
          actv.setTitle(msgTool.get("workflow.item.WorkflowHistory.Abort.title", "Wf"));
          actv.setEndDate(process.getEndDate());
          actv.setFinisher(abortedActivity.getFinisher());
          actv.setComment(abortedActivity.getAbortReason());
          _result = historyItem.addSingleActivity(_result, actv, _form.getSort());
        }
      } else if (process.getStatus() == WfStartedProcess.StartedProcessStatus.BROKEN) {
        // A broken process gets a row with only a title and the process end date.
        WorkflowHistoryItem.DummyStartedActivity actv = historyItem.getDummyStartedActivityInstance();
        actv.setTitle(msgTool.get("workflow.item.WorkflowHistory.Broken.title", "Wf"));
        actv.setEndDate(process.getEndDate());
        _result = historyItem.addSingleActivity(_result, actv, _form.getSort());
      }

      DatabaseSession dbSession = null;
      List<WorkflowHistoryItem.WorkflowHistoryItemDisplayData> displayData = null;
      try {
        dbSession = Application.getHibikiApplication().getDatabaseSession();

        // 表示データ読み込み
        displayData = historyItem.loadDisplayData(dbSession, _result, _form, process);
        // Null or empty display data is dropped, so the result can hold fewer lists than there are
        // pids.
        if (displayData != null && !displayData.isEmpty()) {
          result.add(displayData);
        }
      } catch (SQLException e) {
        log.error("Failed to get workflowHistoryItemDisplayData.", e);
        // A SQLException is logged and rethrown, which ends the loop for the remaining pids. The
        // finally block still closes the session.
        throw e;
      } finally {
        if (dbSession != null) {
          dbSession.close();
        }
      }
    }
    // Reverses the pids order: if pids 1, 2 and 3 all yield data, the result is [3, 2, 1].
    Collections.reverse(result);
    return result;
  }
}
