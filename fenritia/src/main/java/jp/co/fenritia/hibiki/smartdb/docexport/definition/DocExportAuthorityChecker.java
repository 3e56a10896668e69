/*
 * Decides whether one account may see one export definition: the account must be found, directly
 * or indirectly, among the accounts listed as the definition's viewers. The answer is worked out
 * on the first isVisible call and cached in a field. Each checker therefore answers for a fixed
 * definition and account, and ignores later changes to the viewer list.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.definition;

import java.util.List;

import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocExportAuthorityChecker
{
//---------------------------------------------- フィールド

    /** Log */
    private static Log log = LogFactory.getLog(BinderAuthorityCheckerImpl.class);

    /** 権限チェック対象のDocExportDefinition */
    private DocExportDefinition definition = null;

    /** チェック対象の会員 */
    private Account checkTarget = null;

    //-------------------
    // 権限別フラグ
    //-------------------

    /** 可視の場合はtrue */
    private Boolean isVisible = null;

//---------------------------------------------- コンストラクタ
    DocExportAuthorityChecker(DocExportDefinition definition, Account account){
        this.definition = definition;
        checkTarget = account;
    }

    //---------------------------------------------- 公開メソッド

    //--------------------
    // 可視
    //--------------------

    /**
     * 可視の場合はtrueを返す。<br>
     * <LI>閲覧制限対象に含まれる会員のみ可視</LI>
     * <LI>可視制限対象がグループの場合はメンバーのみ可視</LI>
     * @return 可視の場合はtrue
     */
    public boolean isVisible()
    {
        //------------------------------
        // 判定済みの場合はその結果を返す
        //------------------------------
        if(isVisible != null){
            return isVisible.booleanValue();
        }

        try
        {

            // Set to FALSE before any work, so a null definition, a thrown exception or a
            // non-matching account all leave a cached false.
            isVisible  = Boolean.FALSE;
            if ( definition == null ) {   return false;}
            List<Integer> viewers =  definition.getViewer();

            AccountList admins = new AccountList();
            // Ids that resolve to null are skipped. An id whose lookup throws ends the loop, and
            // the catch below logs it, leaving false. A null viewer list also throws here and
            // likewise gives false.
            for (int mid : viewers) {
                Account account = getAccount(mid);
                if (account!=null) {
                    admins.add(account); } }
            // admins is never null at this point, so only indirectlyContainsAccount decides
            // between the preset FALSE and TRUE.
            if ( admins != null && admins.indirectlyContainsAccount( checkTarget ) )
            {
                isVisible = Boolean.TRUE;
            }
        }
        catch (Exception e) {
            // Logs and then falls through to return the FALSE set earlier; that failure result is
            // cached like any other.
            log.error("failed to check admin on " + definition.getId() + " for " + checkTarget, e);
        }
        return isVisible.booleanValue();
    }


    //---------------------------------------------- 非公開メソッド

    private Account getAccount(int mid) throws Exception {
        // Not cached, so each viewer id costs one account manager call per checker.
        return Application.getHibikiApplication().getAccountManager().getAccountInstance(mid);
    }
}
