/*
 * Lists process definitions for the logged-in user, applying sort, paging, checkbox and title or
 * category filters taken from ProcessListForm. list builds a SearchCondition from the form. It
 * then either runs a query finder on a database session and loads definitions by the returned IDs,
 * or hands the whole query to WfProcessDefinitionManager; isEnableTigerSearch decides which. Both
 * branches put the list and a ProcessTool on the request. Afterwards it loads the category tree
 * and the path from the selected category up to the root for the view.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategory;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategoryManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.dao.ProcessDefinitionDAO;
import jp.co.fenritia.hibiki.workflow.search.ProcessDefinitionQueryFinder;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryResult;
import jp.co.fenritia.hibiki.workflow.search.ProcessQueryUtils;
import jp.co.fenritia.hibiki.workflow.util.SearchCondition;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.HibikiDispatchAction;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * プロセス一覧のアクションクラス
 */
public class ProcessListAction extends HibikiDispatchAction {

    /** 一覧のページサイズの設定キー */
    private static final String CONF_PROCESS_PER_PAGE = "workflow.process-def-list.page-size";

    /** システム設定値の取得 */
    private static Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();

    /**
     * デフォルト処理メソッド名の取得.
     * 
     * @return String 初期表示
     */
    @Override
    public String defaultFunctionName() {
        // Requests that name no method are dispatched to list.
        return "list";
    }

    /**
     * ＜概要＞ プロセス定義の検索
     * 
     */
    public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        ProcessListForm _form = (ProcessListForm) form;

        Account user = SessionValidator.getAccount(request);
        Session session = SessionValidator.verifySession(request);

        // ソート未指定時は初期値を設定する
        if (_form.getSort().getKey().equals("")) {
            // An empty sort key marks the first display. The list is then sorted by phonetic title
            // and the myself checkbox is ticked, so the first list is filtered to the user's own
            // definitions.
            _form.setSort("tbl_wf_def_prc.prc_phonetic_title", 1);
            _form.setChkMyself(true);
        }

        // ページサイズを設定する
        _form.getPage().fromConfig(CONF_PROCESS_PER_PAGE);

        SearchCondition cond = new SearchCondition();
        // showLatestOnly, openStatus and startableOnly are fixed to false here, whatever the form
        // holds.
        cond.putValue("showLatestOnly", false);
        cond.putValue("openStatus", false);
        cond.putValue("editable", _form.isChkEditable());
        cond.putValue("myself", _form.isChkMyself());

        cond.putValue("startableOnly", false);
        cond.putValue("searchTitle", _form.getSearchTitle());
        cond.putValue("searchCategory", _form.getSearchCategory());

        // Admin mode needs both conditions. A user who is not a process administrator but sends
        // nowMode=1 still searches with adminMode false.
        if (ProcessAuthorityManager.isProcessAdministrator(user) && _form.getNowMode() == 1) {
            cond.putValue("adminMode", true);
        } else {
            cond.putValue("adminMode", false);
        }

        List result;
        if (ProcessQueryUtils.isEnableTigerSearch()) {

            // Tigerサーチ
            ProcessDefinitionQueryFinder finder = ProcessQueryUtils.convertToProcessDefinitionQueryFinder(user, cond, _form.getSort(), _form.getPage());

            // The database session is closed in finally, so it is released even if the search or
            // the load by ID throws.
            DatabaseSession db = null;
            try {
                db = Application.getHibikiApplication().getDatabaseSession();
                ProcessQueryResult queryResult = finder.search(db);

                List<Long> idLists = queryResult.getIdListResult();

                ProcessDefinitionDAO dao = new ProcessDefinitionDAO();
                result = dao.loadProcessDefinition(idLists, db);
                // The total record count comes from foundRows, so paging covers every match rather
                // than only the IDs loaded for this page.
                _form.getPage().setRecordCount(queryResult.foundRows);

                request.setAttribute("processList", result);
                request.setAttribute("processTool", new ProcessTool(session));
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            // This attribute is set only in this branch.
            request.setAttribute("isEnableTigerSearch", ProcessQueryUtils.isEnableTigerSearch());
        } else {
            WfProcessDefinitionManager man = new WfProcessDefinitionManager();
            // In this branch the manager receives the sort and page objects directly and returns
            // the list itself.
            result = man.list(user, cond, _form.getSort(), _form.getPage());
            request.setAttribute("processList", result);
            request.setAttribute("processTool", new ProcessTool(session));
        }
        // The tree is loaded using the form's opened IDs, which default to "-1".
        ProcessCategory root = ProcessCategoryManager.loadTree(_form.getOpenedIds());
        // The view gets the selected category's path, ordered from the selected category up to the
        // root.
        request.setAttribute("selectedCategoryPathIds", getCategoryPath(root, _form.getSelectedCategory()));
        request.setAttribute("rootCategory", root);
        request.setAttribute("enableCategory", ProcessCategoryManager.enableCategory());

        return mapping.findForward("list");
    }

    /**
     * カテゴリーIDから、パスのリストを取得。 選択されたカテゴリから親へ辿った順となる。
     * 
     * ＜説明＞ 最下層のカテゴリが見えないときに、つまり剪定があるときに、最上段のカテゴリが正しく選択状態にならないことは許容する。
     * 
     * @param root
     * @param categoryId
     * @return
     */
    private List<Long> getCategoryPath(ProcessCategory root, long categoryId) {
        List<Long> result = new ArrayList<Long>();
        // Only categories in the root's viewable map can be found. An unknown or hidden selection,
        // including the default 0 if it is not in the map, gives an empty path.
        ProcessCategory selected = root.getViewableMap().get(categoryId);
        if (selected != null) {
            getCategoryPath(selected, result);
        }
        return result;
    }

    /**
     * IDからカテゴリーのパスを作るRecursive Method.
     * 
     * @param selected
     * @param list
     */
    private void getCategoryPath(ProcessCategory selected, List<Long> list) {
        // Each call adds its ID and then moves to the parent until the parent is null. For
        // example, selected 7 with parent 3, whose parent is 1, gives [7, 3, 1]. The recursion
        // depth equals the tree depth.
        list.add(selected.getId());
        if (selected.getParent() != null) {
            getCategoryPath(selected.getParent(), list);
        }
    }
}
