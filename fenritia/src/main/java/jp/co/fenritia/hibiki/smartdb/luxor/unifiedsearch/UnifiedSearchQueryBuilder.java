/*
 * Builds Luxor full-text query strings for four search targets: binders, documents, IMP entries
 * and business processes. Each get...Query method starts a fresh StringBuilder and appends clauses
 * through LuxorRequest helpers, taking conditions from request parameters and the keyword and AND
 * mode from the SearchParameter. The binder and document queries first limit results to binders
 * the viewer can see that match the group, root binder and favourites selection, and differ only
 * in the field that filter targets. The update-date range does not come from the request but from
 * the instance fields, which must be set through the setters before a query method is called.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.unifiedsearch;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequest;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderFinder;
import jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.PickupBinder;
import jp.co.fenritia.insuite.brd.service.FavoriteService;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnifiedSearchQueryBuilder {
    private static final Log log = LogFactory.getLog(UnifiedSearchQueryBuilder.class);

    /**
     * Bounds of the update-date range; null leaves that side open, and both null adds no date
     * clause.
     */
    String updateDateStart = null;
    String updateDateEnd = null;

    public UnifiedSearchQueryBuilder() {
        super();
    }

    /**
     * @return the updateDateStart
     */
    public String getUpdateDateStart() {
        return updateDateStart;
    }

    /**
     * @param updateDateStart the updateDateStart set to
     */
    public void setUpdateDateStart(String updateDateStart) {
        this.updateDateStart = updateDateStart;
    }

    /**
     * @return the updateDateEnd
     */
    public String getUpdateDateEnd() {
        return updateDateEnd;
    }

    /**
     * @param updateDateEnd the updateDateEnd set to
     */
    public void setUpdateDateEnd(String updateDateEnd) {
        this.updateDateEnd = updateDateEnd;
    }

    /**
     * 検索クエリ作成
     * @param request
     * @param param 検索パラメータ
     * @return 検索クエリ
     * @throws BinderException
     */
    public String getBinderQuery(HttpServletRequest request, FullTextSearchExecutor.SearchParameter param) throws BinderException {
        StringBuilder qBuilder = new StringBuilder();
        // Filters on the UpdateField.id field, whereas getDocumentQuery applies the same binder
        // list to binder_id.
        filterBinder(request, qBuilder, param, LuxorClient.UpdateField.id.toString());
        appendKeyword(request, qBuilder, param);
        appendTargetArea(request, qBuilder, param);
        appendUpdateDate(request, qBuilder, param);
        appendUpdateUser(request, qBuilder, param);
        return qBuilder.toString();
    }

    /**
     * 文書検索クエリ作成
     * @param request
     * @param param 検索パラメータ
     * @return 検索クエリ
     * @throws BinderException
     */
    public String getDocumentQuery(HttpServletRequest request, FullTextSearchExecutor.SearchParameter param) throws BinderException {
        StringBuilder qBuilder = new StringBuilder();
        filterBinder(request, qBuilder, param, "binder_id");
        appendKeyword(request, qBuilder, param);
        appendTargetArea(request, qBuilder, param);
        appendUpdateDate(request, qBuilder, param);
        appendUpdateUser(request, qBuilder, param);
        return qBuilder.toString();
    }

    /**
     * IMP検索クエリ作成
     * @param request
     * @return 検索クエリ
     */
    public String getImpQuery(HttpServletRequest request, FullTextSearchExecutor.SearchParameter param) {
        StringBuilder qBuilder = new StringBuilder();

        // キーワード
        appendKeyword(request, qBuilder, param);

        // セレクトボックス（カテゴリ）
        int impCategoryId = LuxorTool.toInt(request.getParameter("impCategoryId"), Integer.valueOf(0));
        if (impCategoryId != 0) {
            LuxorRequest.queryAdd(LuxorRequest.Operators.AND, qBuilder, "category", Integer.valueOf(impCategoryId));
        }

        // セレクトボックス（グループ）
        int impSearchTarget = LuxorTool.toInt(request.getParameter("impSearchTarget"), Integer.valueOf(-1));
        // Only positive group ids add a gid clause; the default -1 and 0 add nothing.
        if (impSearchTarget > 0) {
            LuxorRequest.queryAdd(LuxorRequest.Operators.AND, qBuilder, "gid", Integer.valueOf(impSearchTarget));
        }

        // ラジオボタン（対象）
        appendTargetArea(request, qBuilder, param);

        // 更新日
        appendUpdateDate(request, qBuilder, param);

        // 更新者
        appendUpdateUser(request, qBuilder, param);

        return qBuilder.toString();
    }

    /**
     * 業務プロセス検索クエリ作成
     * @param request
     * @return 検索クエリ
     */
    public String getProcessQuery(HttpServletRequest request, FullTextSearchExecutor.SearchParameter param) {
        // Same clauses as the IMP query, minus the category and group filters.
        StringBuilder qBuilder = new StringBuilder();

        // キーワード
        appendKeyword(request, qBuilder, param);

        // ラジオボタン（対象）
        appendTargetArea(request, qBuilder, param);

        // 更新日
        appendUpdateDate(request, qBuilder, param);

        // 更新者
        appendUpdateUser(request, qBuilder, param);

        return qBuilder.toString();
    }

    /**
     * 選択された群で絞り込み
     * @param qBuilder
     * @throws BinderException
     */
    private void filterBinder(HttpServletRequest request, StringBuilder qBuilder, FullTextSearchExecutor.SearchParameter param, String binderIdFieldName) throws BinderException {
        // searchTarget defaults to -1 and binderId to 0 when missing, which together mean no
        // binder filter.
        int searchTarget = LuxorTool.toInt(request.getParameter("searchTarget"), Integer.valueOf(-1));
        long binderId = LuxorTool.toLong(request.getParameter("binderId"), Long.valueOf(0L));

        // 「指定しない」の場合、対象バインダIDでの絞り込みを行わない
        if (searchTarget == -1 && binderId <= 0) {
            return;
        }

        BinderList binderList = null;

        BinderFinder finder = BRD.getBinderFinder();
        BinderFinderCriteria criteria = finder.newCriteria();
        // Only a positive searchTarget restricts the owner. 0, -2 and other negative values with a
        // binder set reach the finder with no owner criterion, so every binder the viewer can see
        // under the root is returned.
        if (searchTarget > 0) {
            criteria.addOwnerAccountId(searchTarget);
        }
        if (binderId > 0) {
            criteria.setSearchRootBinderId(binderId);
        }
        // The finder runs as param.getViewer, so binders the viewer cannot see never enter the
        // filter.
        binderList = finder.find(criteria, param.getViewer());

        // -2: お気に入り
        if (searchTarget == -2) {
            //お気に入りのバインダIDを取得
            BinderList favList = new BinderList();
            // The favourites come from findByAccount with no explicit account, and the found list
            // is then narrowed to the binders in both lists.
            List<PickupBinder> pickupBinders = new FavoriteService().findByAccount();
            favList.addAllPickupBinders(pickupBinders);
            //バインダリストとお気に入りバインダリストの共通項目を取得
            binderList.retainAll(favList);
        }

        // Without this clause an empty selection would add no filter and search every binder.
        if (CollectionUtils.isEmpty(binderList)) {
            // 検索対象が存在しないので「0(ヒットされない数字)」を対象に設定
            LuxorRequest.queryAdd(LuxorRequest.Operators.AND, qBuilder, binderIdFieldName, "0", false);
        } else {
            // All found ids go into one AND clause on the given field. For example, searchTarget 5
            // keeps results in binders owned by account 5 and visible to the viewer.
            LuxorRequest.queryAddValues(LuxorRequest.Operators.AND, qBuilder, binderIdFieldName, binderList.getIdList(), false);
        }
    }

    /**
     * キーワード追加
     * @param request
     * @param qBuilder
     */
    public void appendKeyword(HttpServletRequest request, final StringBuilder qBuilder, final FullTextSearchExecutor.SearchParameter param) {
        final String isUsingAND = request.getParameter("isUsingAND");
        // Only the exact string "true" switches the parameter to AND; any other value leaves its
        // current mode unchanged rather than setting OR.
        if ("true".equals(isUsingAND)) {
            param.setUsingAND(true);
        }
        // Title and content keyword clauses are joined by OR inside one nested group ANDed onto
        // the query, so a keyword may match either field while other conditions still apply.
        LuxorRequest.queryNested(LuxorRequest.Operators.AND, qBuilder, new LuxorRequest.NestedInsert() {
            @Override
            public void insert() {
                // タイトル
                LuxorRequest.queryAddKeyword(LuxorRequest.Operators.NULL, qBuilder, "title", param.getKeyword(), param.isUsingAND());
                // 文書・添付ファイル
                LuxorRequest.queryAddKeyword(LuxorRequest.Operators.OR, qBuilder, "content", param.getKeyword(), param.isUsingAND());
            }
        });
    }

    /**
     * 対象エリア追加
     * @param request
     * @param qBuilder
     */
    private void appendTargetArea(HttpServletRequest request, StringBuilder qBuilder, FullTextSearchExecutor.SearchParameter param) {
        int targetArea = LuxorTool.toInt(request.getParameter("targetArea"), Integer.valueOf(0));
        // targetArea 1 adds type 1 and 2 adds type 0; 0, a missing value or any other number adds
        // no clause.
        if (targetArea != 0) {
            if (targetArea == 1) {
                // 追加
                LuxorRequest.queryAdd(LuxorRequest.Operators.AND, qBuilder, LuxorClient.UpdateField.type, Integer.valueOf(1));
            } else if (targetArea == 2) {
                // 更新
                LuxorRequest.queryAdd(LuxorRequest.Operators.AND, qBuilder, LuxorClient.UpdateField.type, Integer.valueOf(0));
            }
        }
    }

    /**
     * 更新日条件の追加
     * @param request
     * @param qBuilder
     */
    private void appendUpdateDate(HttpServletRequest request, StringBuilder qBuilder, FullTextSearchExecutor.SearchParameter param) {
        String start = getUpdateDateStart();
        String end = getUpdateDateEnd();

        if (start == null && end == null) {
            return;
        }

        // An open side becomes "*". For example, start S with end null gives "[S TO *]", and both
        // set gives "[S TO E]".
        start = start == null ? "*" : start;
        end = end == null ? "*" : end;

        String value = "[" + start + " TO " + end + "]";

        LuxorRequest.queryAdd(LuxorRequest.Operators.AND, qBuilder, LuxorClient.UpdateField.updDate, value);
    }

    /**
     * 更新者条件の追加
     * @param request
     * @param qBuilder
     * @param param
     */
    private void appendUpdateUser(HttpServletRequest request, StringBuilder qBuilder, FullTextSearchExecutor.SearchParameter param) {
        String idsStr = request.getParameter("updateUserIds");
        // updateUserIds is a comma-separated list of account ids; missing or empty adds nothing.
        if (StringUtils.isEmpty(idsStr)) {
            return;
        }
        List<Integer> idsList = LuxorTool.strsToIntegerList(idsStr.split(","));
        // If the conversion yields no ids, no updater clause is added at all.
        if (idsList.size() > 0) {
            LuxorRequest.queryAddValues(LuxorRequest.Operators.AND, qBuilder, LuxorClient.UpdateField.updAccount.toString(), idsList, false);
        }
    }
}
