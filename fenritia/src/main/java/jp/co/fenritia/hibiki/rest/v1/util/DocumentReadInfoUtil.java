/*
 * Reads paged read and unread counts per group, and paged reader lists, for one document through
 * the server DocumentManager. It can also set one account's read flag. Both read methods turn the
 * 1-based page into offset and limit on a SearchExtraInfo that also asks for a total count. That
 * total is read back after the query and returned with per in the result bean.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.rest.v1.bean.Binder;
import jp.co.fenritia.hibiki.rest.v1.bean.DocumentReadCount;
import jp.co.fenritia.hibiki.rest.v1.bean.DocumentReadCountSummary;
import jp.co.fenritia.hibiki.rest.v1.bean.DocumentReadInfo;
import jp.co.fenritia.hibiki.rest.v1.bean.DocumentReader;
import jp.co.fenritia.hibiki.smartdb.api.APIDocumentReadRecord;
import jp.co.fenritia.hibiki.smartdb.api.APIDocumentReadStats;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.SearchExtraInfo;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.SearchExtraInfoImpl;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerDocumentManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ドキュメント既読REST用ユーティリティ
 *
 */
public class DocumentReadInfoUtil {

    private static Log log = LogFactory.getLog(DocumentReadInfoUtil.class);

    /**
     * ドキュメント既読/未読数サマリーを取得する
     */
    public static DocumentReadCountSummary getDocumentReadCountSummary(Binder binder, long documentId, List<Integer> groupIds, int page, int per, String sortKey, int order) throws Exception {

        SearchExtraInfo extraInfo;
        extraInfo = (SearchExtraInfo)new SearchExtraInfoImpl();
        // Pages are 1-based; for example, page 3 with per 20 gives offset 40 and limit 20. Page 0
        // would give a negative offset, which is passed on unchecked.
        extraInfo.setOffset((page -1) * per);
        extraInfo.setLimit(per);
        // Requests the total so getTotalCount can be read back after the query.
        extraInfo.setWantTotalCount(true);

        // 戻り値格納パラメータの宣言
        List<DocumentReadCount> docReadCount = new ArrayList<DocumentReadCount>();

        SmartdbAPI api = APIUtil.getAPI();
        DocumentManager manager = api.getDocumentManager();
        // Requires the manager to be a ServerDocumentManager; any other type throws
        // ClassCastException.
        List<APIDocumentReadStats> apiDocumentReadCount = ((ServerDocumentManager) manager).getReadCounts(binder.getIdLong(),
                documentId, groupIds, sortKey, order, extraInfo);

        // 一覧取得
        if (apiDocumentReadCount != null) {
            for (APIDocumentReadStats apiDoc : apiDocumentReadCount) {
                docReadCount.add(new DocumentReadCount(apiDoc.getReadCount(), apiDoc.getUnreadCount(),apiDoc.getGroup()));
            }
        }
        // 戻り値の格納
        DocumentReadCountSummary result = new DocumentReadCountSummary(extraInfo.getTotalCount(), per, docReadCount);
        return result;
    }

    /**
     * ドキュメント既読者/未読者情報を取得
     */
    public static DocumentReadInfo getDocumentReaderInfo(Binder binder, long documentId, List<Integer> groupIds, String type, int page, int per, String sortKey, int order) throws Exception {
        SearchExtraInfo extraInfo;
        extraInfo = (SearchExtraInfo)new SearchExtraInfoImpl();
        extraInfo.setOffset((page -1) * per);
        extraInfo.setLimit(per);
        extraInfo.setWantTotalCount(true);

        // 戻り値格納パラメータの宣言
        List<DocumentReader> docReaderList = new ArrayList<DocumentReader>();

        SmartdbAPI api = APIUtil.getAPI();
        DocumentManager manager = api.getDocumentManager();
        // The same type string that chooses the result slot below also goes to the query.
        List<APIDocumentReadRecord> apiDocumentReaderInfo = ((ServerDocumentManager) manager).getReadInfo(binder.getIdLong(), documentId, groupIds, type, sortKey, order, extraInfo);

        // 一覧取得
        if (apiDocumentReaderInfo != null) {
            for (APIDocumentReadRecord apiDoc : apiDocumentReaderInfo) {
                docReaderList.add(new DocumentReader(apiDoc.getUser(),apiDoc.getReadTime()));
            }
        }
        // 戻り値の格納
        DocumentReadInfo result = null;
        // Only "read" puts the list in the first (readers) slot; any other value puts it in the
        // second slot. A null type throws NullPointerException.
        if (type.equals("read")) {
            result = new DocumentReadInfo(extraInfo.getTotalCount(), per, docReaderList, null);
        }else {
            result = new DocumentReadInfo(extraInfo.getTotalCount(), per, null, docReaderList);

        }
        return result;
    }

    /**
     * Passes binder, document, account and flag straight to the document manager.
     */
    public static void setReadStatus(long binderId, long documentId, int accountId, boolean read) throws Exception {
        SmartdbAPI api = APIUtil.getAPI();
        DocumentManager manager = api.getDocumentManager();
        manager.setReadStatus(binderId, documentId, accountId, read);
    }
}
