/*
 * Decides whether an account may use process statistics and process design management. The account
 * qualifies if ProcessAuthorityManager calls it a process administrator, or if at least one
 * latest-revision process definition grants it role 3 or 4. Both check methods apply the same test
 * and return false when any exception occurs, including a failed query.
 */
package jp.co.fenritia.hibiki.workflow.process;

import com.google.common.collect.Lists;

import java.util.List;

import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.PermissionChecker;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 *プロセス集計・プロセス設計管理の権限判定クラス(システム管理者はProcessAdminPermissionで判定)
 */
public class ProcessStatisticsPermission extends ProcessAdminPermission {
    @Override
    public boolean check(PermissionChecker.PermissionContext context) {
    	try {
    		// The || short-circuits, so the count query runs only for accounts that are not
    		// process administrators.
    		return ProcessAuthorityManager.isProcessAdministrator( context.getUserAccount() )
        			|| hasProcessAdminOrProxyRole(  context.getUserAccount() ) ;
        }catch(Exception e){
        	return false ;
        }
    }

    public static boolean check(Account account) {
    	try {
    		return ProcessAuthorityManager.isProcessAdministrator( account )
    				|| hasProcessAdminOrProxyRole( account );
    	}catch(Exception e){
    		return false ;
    	}
    }

    /**
     * プロセス管理権限チェック<br>
     * 操作者アカウントがプロセス設計管理権限もしくはプロキシ権限を持つかチェック
     * @param ac 操作者アカウント
     * @return true:プロセス管理権限を持つ,false:プロセス管理権限を持たない
     * @throws Exception SQL発行時エラー
     */
    private static boolean hasProcessAdminOrProxyRole( Account ac )throws Exception  {
    	List<Object> binds = Lists.newArrayList() ;
        StringBuilder sql = new StringBuilder() ;
        //最新版のプロセスで、プロセス管理者権限を持つプロセスがあるか検索
        sql.append(" select count(*)") ;
        sql.append(" from TBL_WF_DEF_PRC proc") ;
        // Only definitions with PRC_NO of zero or more are counted.
        sql.append(" where proc.PRC_NO    >=0") ;
        sql.append(" and proc.PRC_REV_STATUS = 'LATEST'");
        sql.append(" and EXISTS");
        sql.append("   (SELECT *");
        sql.append("   FROM TBL_WF_DEF_PRC_TO_ACCOUNTS account");
        sql.append("   WHERE proc.ACCOUNT_SET_ID = account.ACCOUNT_SET_ID");
        // '3' and '4' are the ids of ADMIN and INSTANCE_ADMIN in ProcessDefinitionRole.
        sql.append("   AND account.ROLE_TYPE IN ('3','4')");
        // makeUserListSQL returns the account-matching condition and adds its bind values to
        // binds, so binds has to be turned into an array after this call.
        sql.append("   AND ").append( WfStartedProcessManager.makeUserListSQL( ac, "account.MID", binds ) );
        sql.append("   )");
        int count = (Integer)new DatabaseSessionQueryRunner().query( sql.toString(),
                       (ResultSetHandler)ImprovedScalarHandler.integerHandler,
                       binds.toArray());
        // A single matching definition is enough to grant access.
        return count > 0;
    }
}
