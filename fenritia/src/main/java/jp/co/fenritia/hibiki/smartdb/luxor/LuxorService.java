/*
 * Plugs the Luxor engine into FullTextSearchExecutor as the service named "luxor". Index requests
 * and per-binder document batches are handed to LuxorQueue, and searches are dispatched by search
 * type. "InBinder" searches are built here: a LuxorRequest limited to one binder, plus records
 * linked to it through sub forms when it has any, is sent through LuxorClient and the hit ids are
 * turned into DataRecords. "UnifiedSearch" is delegated to UnifiedSearch. A LuxorWatcher is
 * created with the service, started only if ready, told when Tomcat has started, and terminated in
 * stop.
 */
package jp.co.fenritia.hibiki.smartdb.luxor;

import java.net.ConnectException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.luxor.unifiedsearch.UnifiedSearch;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormBlock;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormGenLinkDAO;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 検索エンジン　ルクソール利用クラス <br/>
 */
public class LuxorService implements FullTextSearchExecutor.FullTextSearchService 
{
    
    /**
     * LOGコンポーネント
     */
    private static final Log log = LogFactory.getLog(LuxorService.class);
    
    /**
     * LuxorWatcher
     */
    private final LuxorWatcher watcher;
    
    
    /**
     * 統合検索用dispatch
     * @return Path
     */
    @Override
    public String getUnifiedSearchDispatchPath() 
    {
        return "/BRDLuxorUnifiedSearch.do?from=binderSideMenu";        
    }
    
    /**
     * サービスの名前取得 <br/>
     * @return String 名前
     */
    @Override
    public String getName()
    {
        return "luxor";
    }

    /**
     * インデックス作成要求をキューに追加する。 <br/>
     * @param q     クエリランナー
     * @param param インデックスパラメータ
     * @return int キュー追加結果
     * @throws SQLException DB関連エラー
     */
    @Override
    public int index(QueryRunner q, FullTextSearchExecutor.IndexParameter param) throws SQLException 
    {
        // Returns LuxorQueue.add's result unchanged, and SQL errors propagate to the caller.
        return LuxorQueue.add(q, param);
    }
    
    /**
     * 検索 <br/>
     * @param param                       検索パラメータ <br/>
     * @return Object                     検索結果  <br/>
     * @throws Exception                  問題が発生 <br/>
     * @throws ConnectException           接続に問題 <br/>
     **/
	@Override
	public Object search(FullTextSearchExecutor.SearchParameter param) throws Exception {

        Object result = null;

        // The search type is compared by value. Any other type returns null.
        if("InBinder".equals(param.getSearchType())){
            result = searchInnerBinder(param);
        }else if("UnifiedSearch".equals(param.getSearchType())){
            // A new UnifiedSearch is made for each call and its result is returned as is.
            UnifiedSearch unifiedSearch = new UnifiedSearch();
            result = unifiedSearch.search(param);
        }
        return result;
	}

    /**
     * Binder内検索のための全文検索
     * @param param 検索パラメータ
     * @return 検索にヒットしたレコード
     * @throws Exception
     */
    private Set<DataRecord> searchInnerBinder(FullTextSearchExecutor.SearchParameter param) throws Exception
    {
        Set<DataRecord> results = new HashSet<DataRecord>();
        
        // When LuxorTool.isAsciiAndExcludeDigitLetter accepts the keyword, an empty set is
        // returned without contacting the engine.
        if (LuxorTool.isAsciiAndExcludeDigitLetter(param.getKeyword()))
        {
            return results;
        }
        
        // Fields are sent as text, with the flags as the strings "true". The keyword field is
        // trimmed with StringUtil.wtrim, while the query terms below use the raw keyword, which
        // queryAddKeyword trims itself.
        LuxorRequest req = new LuxorRequest();
        req.addField(LuxorClient.SearchField.component, "document");
        req.addField(LuxorClient.SearchField.loginId, param.getViewer().getId());
        req.addField(LuxorClient.SearchField.shurink, "true");
        req.addField(LuxorClient.SearchField.searchForIds, "true");
        req.addField(LuxorClient.SearchField.keyword,StringUtil.wtrim(param.getKeyword()));
        
        boolean isAdmin = false;
         
        try {
            // A failed administrator lookup is only warned about, and admin is then sent as false.
            isAdmin = BRD.getSystemAdministrators().isAdministrator(param.getViewer());
        } catch (RoleException e) {
            log.warn("Error on get BRD system administrators. SearchParameter: " + param.toString(), e);
        }
        
        req.addField(LuxorClient.SearchField.admin, isAdmin);     
        // role repeats: the viewer's own id first, then one entry per superordinate account. A
        // failure while listing accounts is logged, and the search continues with the roles
        // already added.
        req.addField(LuxorClient.SearchField.role, param.getViewer().getId());

        try
        {
            AccountList accountList = param.getViewer().getSuperordinateAccountList(0);
            
            for (int i = 0; i < accountList.size(); i++)
            {
                Account account = accountList.getAccount(i);
                req.addField(LuxorClient.SearchField.role, account.getId());
            }
        }
        catch (Exception e)
        {
            log.error("Error on get Assigned Account List", e);
        }
        StringBuilder qBuilder = new StringBuilder();
        
        // Binderで絞込み
        long dbId = (Long)param.getExtParam().get("dbId"); 
        // extParam must hold the database id as a Long under "dbId". That id is mapped to its
        // binder, whose sub-form links decide the shape of the binder filter.
        long binderId = BRD.getBinderDAO().getBinderIdFromDbId(dbId);
        Binder mainBinder = BRD.getBinderDAO().findById(binderId);
        
        Map<Long, Integer> sub = SubFormGenLinkDAO.getSubFormCountsForMainBinder(mainBinder);
        // With sub-form links, the filter for binder 5 becomes "(binder_id:5 OR (NOT (binder_id:5)
        // AND main_binder_id:5))", so records of other binders that name this one as main binder
        // also match. Without links it is just "binder_id:5".
        if (sub != null && !sub.isEmpty())
        {
            qBuilder.append("(");
        }
        // NULL passes the operator check here because the builder is either empty or ends with
        // "(".
        LuxorRequest.queryAdd(LuxorRequest.Operators.NULL, qBuilder, "binder_id", String.valueOf(binderId), false);
        
        if (sub != null && !sub.isEmpty())
        {
            qBuilder.append(" OR (NOT (binder_id:" + binderId + ") AND main_binder_id:" + binderId + "))");
        }
        
        // The keyword group is ANDed onto the binder filter. For keyword foo and no sub forms the
        // final query is "binder_id:5 AND ( (title:foo) OR (content:foo))". The title call can use
        // NULL because the group has just opened with "(", and the content call joins with OR.
        LuxorRequest.queryNested(LuxorRequest.Operators.AND, qBuilder, new LuxorRequest.NestedInsert(){
            @Override
            public void insert() {
                // 各フィールドに対してキーワードを設定する
                LuxorRequest.queryAddKeyword(LuxorRequest.Operators.NULL, qBuilder, "title", param.getKeyword(),param.isUsingAND());
                LuxorRequest.queryAddKeyword(LuxorRequest.Operators.OR, qBuilder, "content", param.getKeyword(),param.isUsingAND());
            }
        });
        req.addField(LuxorClient.SearchField.q, qBuilder.toString());
        
        // This may be null outside a servlet request. The attribute writes below are then skipped,
        // but the errors are still thrown or the empty set returned.
        HttpServletRequest request = SessionValidator.getRequestContext();
        
        JSONArray array = null;
        try
        {
            // A ConnectException stores a connection error message on the request and is rethrown.
            // A LuxorException stores an over-access message and ends the search with an empty set
            // instead of failing.
            array = LuxorClient.search(req);
        } 
        catch (ConnectException e)
        {
            if (request != null) 
            {
                String msg = LuxorTool.getErrorMessage(10101);
                request.setAttribute("msgSearchServerConnectException", msg);
            }
            throw e;
        }
        catch(LuxorException e)
        {
            if (request != null) 
            {
                HibikiMessageTool tool = new HibikiMessageTool();
                String msg = tool.get("FullTextSearch.OverAccess.message", "BRD");
                request.setAttribute("msgOverLimit", msg);
            }
            return results;
        }

        // Element 0 of the response holds an array whose first object carries status, rows and
        // limit; element 1 holds the hits.
        JSONArray statusArray = array.optJSONArray(0);
        JSONArray resultArray = array.optJSONArray(1);
        
        int status = statusArray.optJSONObject(0).optInt("status");
        
        // Any non-zero status is logged with the query and the raw response, then turned into a
        // generic Exception.
        if (status != 0) 
        {
            log.error(String.format("doucment luxor-search failed.q:[%s] result:[%s]", qBuilder.toString(), array
                .toString()));
            throw new Exception("doucment luxor-search failed.");
        }
        
        int rows = statusArray.optJSONObject(0).optInt("rows");
        int limit = statusArray.optJSONObject(0).optInt("limit");
        
        // More rows than the limit is not an error. It is logged, a flag is set on the request,
        // and the returned hits are still used.
        if (rows > limit) 
        {
            log.info(String.format("too many documents have been finded.q:[%s] rows:[%s] limit:[%s]", qBuilder
                .toString(), rows, limit));
            
            if (request != null) 
            {
                request.setAttribute("fullTextSearch_over_max-filtered", true);
            }
        }
        
        Boolean subFormBlockVisible = null;
        // Each hit id is split on "_". Two parts mean a record, so "12_345" gives record 345; four
        // parts mean a sub-form record, so "12_7_5_345" gives main record 345; other shapes are
        // ignored. Records are built with the dbId from the parameters.
        for( int i = 0; i < resultArray.length(); i++){
            JSONObject result = resultArray.optJSONObject(i);
            String id = result.optString("id");
            if( id.split("_").length == 2){
                long dbIdFromId = Long.valueOf(id.split("_")[0]);
                long record_id = Long.valueOf(id.split("_")[1]);
                results.add(new DataRecordImpl(dbId, record_id));
            }else if(id.split("_").length == 4) {
                long dbIdFromId = Long.valueOf(id.split("_")[0]);
                long binderIdFromId = Long.valueOf(id.split("_")[1]);
                long main_binder_id = Long.valueOf(id.split("_")[2]);
                long main_record_id = Long.valueOf(id.split("_")[3]);
                // Sub-form visibility is computed once, from the first four-part hit's main
                // binder, and reused for every later four-part hit in this search.
                if (subFormBlockVisible == null)
                {
                    subFormBlockVisible = checkSubFormBlockVisible(main_binder_id, param.getViewer());
                }
                if (subFormBlockVisible)
                {
                    // The hit maps to its main record, so several sub-form hits under one main
                    // record go into the set for that same record.
                    results.add(new DataRecordImpl(dbId, main_record_id));
                }
            }
        }
        return results;
    }
    
    /**
     * 指定アカウントが一覧検索でサブフォームブロックを表示できるか判定する。
     * @param main_binder_id メインバインダID
     * @param account アカウント
     * @return 表示できる場合true
     * @throws Exception 
     */
    private boolean checkSubFormBlockVisible(long main_binder_id, Account account) throws Exception
    {
        // Binders that LuxorConfig does not treat as standard-search always count as visible. For
        // the others, the account needs at least one SubFormBlock that is shown in list search and
        // displayable to it.
        Binder binder = BRD.getBinderFactory().loadBinder(main_binder_id);
        if (!LuxorConfig.getInstance().isStandardSearchBinder(binder))
        {
            return true;
        }
        SmartCabinet cab = binder.getSmartCabinet();
        List<FormBlock> formBlockList = cab.getForm().getBlockList().getList();
        for (FormBlock formBlock: formBlockList)
        {
            if (formBlock instanceof SubFormBlock &&
                formBlock.isDisplayableFor(FormBlock.DisplayView.LIST_SEARCH) && 
                formBlock.canDisplayIt(account, cab))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * コンストラクタ <br/>
     */
    public LuxorService()
    {
        watcher = new LuxorWatcher();
        // The watcher is created in every case but started only when it reports ready.
        if (watcher.isReady())
        {
            watcher.start();
        }
    }
    
    /**
     * 監視スレッドにTomcat起動完了を通知する。 <br/>
     */
    public void tomcatHasStarted()
    {
        // Forwards to the watcher whether or not it was started.
        watcher.tomcatHasStarted();
    }

    /**
     * 監視スレッドを終了する。 <br/>
     */
    @Override
    public void stop()
    {
        // terminate is called even if the watcher was never started.
        if (watcher != null)
        {
            watcher.terminate();
        }
    }

    /**
     * Binder ドキュメントインデックス用パラメータ
     * @param db      データベースセッション
     * @param binder バインダ
     * @param recordIds レコードIDリスト
     * @throws SQLException DB関連エラー
     * @throws BinderException バインダ関連エラー
     */
    @Override
    public void insertDocumentIndexes(DatabaseSession db, Binder binder, List<Long> recordIds)
            throws SQLException, BinderException
    {
        // Queue entries are keyed by the binder's SmartCabinet id, not the binder id, and the
        // record ids are passed on unchanged.
        long sourceId = binder.getSmartCabinet().getId();
        LuxorQueue.addNewDocumentBatchIndexes(db, sourceId, recordIds);
    }
    
    /**
     * Binder ドキュメントインデックス削除用パラメータ
     * @param db      データベースセッション
     * @param binder バインダ
     * @param recordIds レコードIDリスト
     * @throws SQLException DB関連エラー
     * @throws BinderException バインダ関連エラー
     */
    @Override
    public void deleteDocumentIndexes(DatabaseSession db, Binder binder, List<Long> recordIds)
            throws SQLException, BinderException
    {
        long sourceId = binder.getSmartCabinet().getId();
        // Uses the same SmartCabinet source id as insertDocumentIndexes; only the LuxorQueue
        // operation differs.
        LuxorQueue.deleteDocumentBatchIndexes(db, sourceId, recordIds);
    }
    
    /**
     * Binder ドキュメントインデックス更新用パラメータ
     * @param db      データベースセッション
     * @param binder バインダ
     * @param recordIds レコードIDリスト
     * @throws SQLException DB関連エラー
     * @throws BinderException バインダ関連エラー
     */
    @Override
    public void upsertDocumentIndexes(DatabaseSession db, Binder binder, List<Long> recordIds)
            throws SQLException, BinderException
    {
        long sourceId = binder.getSmartCabinet().getId();
        // Uses the same SmartCabinet source id as the insert and delete methods, queued as an
        // upsert batch.
        LuxorQueue.upsertDocumentBatchIndexes(db, sourceId, recordIds);
    }
}
