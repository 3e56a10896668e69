/*
 * Searches accounts by a space-separated query and returns them as JSON rows with id, type and
 * name as strings, plus a results count and a tooMuch flag when the hits exceed maxSize. A failed
 * lookup of the top group account yields an error object carrying errmsg, while a failed name
 * search is logged and yields zero rows.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.dui;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アカウント情報の供給を行うためのクラス.
 */
public class AccountProvider {
    /** ロガー. */
    protected static Log log = LogFactory.getLog(AccountProvider.class);

    /**
     * 文字列を元にアカウント（グループ・ロール）を検索する.
     * @param params パラメータ
     * @param request リクエスト
     * @return 結果
     */
    public JSONObject search(JSONObject params, HttpServletRequest request) {

        // Defaults apply when a key is missing: topGid 2000000 and maxSize 100.
        int topGid = params.optInt("topGid", 2000000);
        int maxSize = params.optInt("maxSize", 100);
        params.optInt("types", 1);

        String q = params.optString("query", null);
        // Without a query the result is an empty object, with no rows, results or tooMuch keys.
        if (q == null) {
            return new JSONObject();
        }
        // Splitting on a single space turns "sato taro" into two keywords, and repeated spaces
        // yield empty keywords.
        String[] keyWords = q.split(" ");

        Account topGroup = null;
        try {
            topGroup = Application.getHibikiApplication().getAccountManager().getAccountInstance(topGid);
        } catch (Exception e) {
            String errmsg = "Failed to AccountManager.getAccountInstance(" + topGid + ")";
            log.error(errmsg, e);
            return getErrorResult(errmsg);
        }

        boolean tooMuch = false;
        int count = 0;

        JSONArray accountList = new JSONArray();

        int condition = 1;

        AccountManager accountManager = Application.getHibikiApplication().getAccountManager();
        AccountList aList;
        try {
            aList = accountManager.findByName(keyWords, topGid, 1, 2);
        } catch (Exception e) {
            log.error("Luxor AccoutProvider() is error when find account by keyword.", e);
            // The empty list makes the loop run zero times, so the caller gets results 0 and
            // tooMuch false rather than an error.
            aList = accountManager.createAccountList();
        }

        for (int i = 0; i < aList.size(); i++) {
            Account account = aList.getAccount(i);
            // count is incremented before the comparison, so with maxSize 100 the 101st account
            // sets tooMuch and stops the loop, leaving at most 100 rows.
            if (maxSize < ++count) {
                tooMuch = true;
                break;
            }
            JSONObject accountObj = new JSONObject();
            accountObj.put("id", account.getId() + "");
            accountObj.put("type", account.getType() + "");
            accountObj.put("name", account.getName());
            accountList.put(accountObj);
        }

        JSONObject result = new JSONObject();
        result.put("rows", accountList);
        // results always equals the number of rows actually added.
        result.put("results", accountList.length());
        result.put("tooMuch", tooMuch);

        return result;
    }

    private JSONObject getErrorResult(String errmsg) {
        JSONObject err = new JSONObject();
        err.put("rows", new AccountList());
        err.put("results", 0);
        err.put("errmsg", errmsg);
        return err;
    }
}
