/*
 * Shows and stores a user's summary-notification setup through a Struts dispatch action. edit
 * loads the account's saved setup through WorkflowSummaryNotifyDAO, or builds a fresh one owned by
 * the account when none is stored. save either deletes the setup or saves a new one built from the
 * posted hours. Both methods end at the "edit" forward, and the view reads the workHourStart,
 * workHourEnd and setup request attributes set next to it.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import com.google.common.collect.FluentIterable;
import com.google.common.primitives.Ints;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.message.SummaryNotifySetup;
import jp.co.fenritia.hibiki.workflow.message.WorkflowSummaryNotifyDAO;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class SummaryNotifySetupAction extends HibikiDispatchAction {

    @Override
    public String defaultFunctionName() {
        // Requests that name no function are dispatched to edit, so opening the screen shows the
        // current setup.
        return "edit";
    }
    
    /**
     * サマリ通知設定画面表示.
     * 
     * @see jp.co.fenritia.hibiki.workflow.message.SummaryNotifySetup
     */
    public ActionForward edit(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // アカウント
        Account account = SessionValidator.getAccount(request);
        
        // サマリ通知設定
        SummaryNotifySetup setup = WorkflowSummaryNotifyDAO.loadSummaryNotifySetup(account);
        
        // A null result means the account has no stored setup; the view still gets a setup object,
        // empty apart from its owner id.
        if(setup == null){
            setup = new SummaryNotifySetup();
            setup.setOwnerMid(account.getId());
        }
        
        // 時間帯取得
        int[] worktime = CAB.getWorktime();
        
        // リクエスト属性登録
        request.setAttribute("workHourStart", worktime[0]);
        // Index 0 of the CAB.getWorktime() array is read as the start of working hours and index 1
        // as the end, so that array must hold at least two values.
        request.setAttribute("workHourEnd", worktime[1]);
        request.setAttribute("setup", setup);
        
        return mapping.findForward("edit");
    }
    
    /**
     * サマリ通知設定保存.
     * 
     * @see jp.co.fenritia.hibiki.workflow.message.SummaryNotifySetup
     */
    public ActionForward save(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
 
        // アカウント
        Account account = SessionValidator.getAccount(request);
        
        // 実行結果メッセージ
        ActionMessage message = null;
        
        // Boolean.valueOf yields true only for "true" in any letter case, so a missing, empty or
        // other value of enabled takes the delete branch.
        if(!Boolean.valueOf(request.getParameter("enabled"))){
            // サマリ通知停止
            WorkflowSummaryNotifyDAO.deleteSummaryNotifySetup(account);
            // 完了メッセージ作成
            message = new ActionMessage("workflow.summaryNotifySetup.deleteSuccessful");
            
        } else {

            // サマリ通知設定
            SummaryNotifySetup setup = new SummaryNotifySetup();
            
            // Each posted "hours" value becomes one int; with none posted the setup is saved with
            // its hours left unset.
            String[] strValues = request.getParameterValues("hours");
            if(strValues != null && strValues.length > 0){
                // Ints.stringConverter() throws NumberFormatException on a value that is not a
                // decimal integer, so one bad hour ends the request before saveSummaryNotifySetup
                // runs. For example, hours=9 and hours=13 give setHours([9, 13]).
                List<Integer> hours = FluentIterable.of(strValues).transform(Ints.stringConverter()).toList();
                setup.setHours(Ints.toArray(hours));
            }
            
            // サマリ通知設定保存
            WorkflowSummaryNotifyDAO.saveSummaryNotifySetup(setup, account);
            
            // 完了メッセージ作成
            message = new ActionMessage("workflow.summaryNotifySetup.saveSuccessful");
            
            // 時間帯取得
            int[] worktime = CAB.getWorktime();
            
            // リクエスト属性登録
            request.setAttribute("workHourStart", worktime[0]);
            request.setAttribute("workHourEnd", worktime[1]);
            request.setAttribute("setup", setup);
        }
        
        // メッセージ取得
        ActionMessages struts_messages = super.getActionMessages(request);
        // メッセージ追加
        struts_messages.add("result", message);

        saveMessages(request, new ActionMessages());
        
        // The delete branch sets no setup or work-hour attributes, so after a delete the edit view
        // gets neither.
        return mapping.findForward("edit");
    }
}
