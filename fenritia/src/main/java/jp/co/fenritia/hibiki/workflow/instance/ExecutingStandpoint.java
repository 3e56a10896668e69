/*
 * Describes one place where an account may act in a running workflow activity: a processing row
 * together with the principal account, flagged as own execution, proxy, commenter, comment asker
 * or process starter. The static list builders walk the activity's waiting rows in ascending
 * order, add own and proxy positions, then a starter recovery position and, when asked, commenter
 * positions, and mark one entry as default. Each position renders to an id of the form
 * row_accountId_kind that the string constructor parses back, so getExecutingStandpoint can find
 * the position a screen selected, while getText builds the display label from message resources.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import jp.co.fenritia.hibiki.insuite.history.AccountHistoryTool;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.hibiki.workflow.util.WfAccountUtil;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.lang.StringUtils;

/**
 * 実行者リストの一行表記クラス
 */
public class ExecutingStandpoint {
    /** 本人実行 */
    public static final int PRINCIPAL = 0;
    /** 代理実行 */
    public static final int PROXY     = 1;
    /** コメント者 */
    public static final int COMMENTER     = 2;
    /**開始リカバリ*/
    public static final int STARTER     = 3;
    /** 処理対象の行番号 */
    private int rowNumber;
    /** 実行者アカウント */
    private Account principal;
    /** 既定実行者 */
    private boolean isDefault;
    /** 代理実行 */
    private boolean isProxy;
    /** コメント者 */
    private boolean isCommenter = false;
    /** コメント質問者（オーナ）*/
    private boolean isCommentAsker = false;

    /**
     * Set for the process starter's recovery position, which lets the starter act on the activity
     * even without a role in its waiting rows.
     */
    private boolean isStarter = false;

    /**
     * コンストラクタ
     * @param rowNumber     処理中の行番号
     * @param principal     実行者アカウント
     * @param isProxy       代理実行かどうか（false=本人実行）
     */
    public ExecutingStandpoint(int rowNumber, Account principal, boolean isProxy) {
        this.rowNumber = rowNumber;
        this.principal = principal;
        this.isProxy   = isProxy;
        this.isDefault = false;
    }

    /**
     * Takes the same parameter types as the first constructor in another order; this one sets
     * isCommenter and leaves isProxy false.
     */
    public ExecutingStandpoint(boolean isCommenter, Account principal, int rowNumber) {
        this.rowNumber = rowNumber;
        this.principal = principal;
        this.isCommenter = isCommenter;
        this.isDefault = false;
    }

    public ExecutingStandpoint(int rowNumber, Account principal, boolean isProxy, boolean isCommentAsker) {
        this.rowNumber = rowNumber;
        this.principal = principal;
        this.isProxy   = isProxy;
        this.isDefault = false;
        this.isCommentAsker = isCommentAsker;
    }

    /**
     * 実行位置情報からインスタンスを生成するコンストラクタ
     * @param id    画面から選択された実行者のID（"1_2_0"（処理中の行番号_アカウントID_isProxy）の形式）
     */
    public ExecutingStandpoint(String id) {
        // Parses ids made by getId, e.g. "3_42_1" gives row 3, account 42 and, since the third
        // part is "1", a proxy position, while "3_42_2" gives a commenter and "3_42_3" a starter.
        // An id without exactly three parts, or with an unknown kind, leaves every field at its
        // default with a null principal, and non-numeric parts throw NumberFormatException.
        String[] params = id.split("_");
        if (params.length == 3) {
            int standpoint = Integer.valueOf(params[2]);
            switch(standpoint) {
            case ExecutingStandpoint.PRINCIPAL:
            case ExecutingStandpoint.PROXY:
                this.rowNumber = Integer.valueOf(params[0]);
                this.principal = WfAccountUtil.getAccountInstance(Integer.valueOf(params[1]));
                // Integer.toBinaryString(PROXY) is "1", so isProxy is true for kind 1 and false
                // for kind 0.
                this.isProxy   = Integer.toBinaryString(ExecutingStandpoint.PROXY).equals(params[2]);
                this.isDefault = false;
                break;
            case ExecutingStandpoint.COMMENTER:
                // コメントの場合
                this.rowNumber = Integer.valueOf(params[0]);
                this.isProxy   = false;
                this.principal = WfAccountUtil.getAccountInstance(Integer.valueOf(params[1]));
                this.isCommenter = true;
                break;
            case ExecutingStandpoint.STARTER:
                this.rowNumber = Integer.valueOf(params[0]);
                this.isProxy = false;
                this.principal = WfAccountUtil.getAccountInstance(Integer.valueOf(params[1]));
                this.isStarter = true;
                break;
            }
        }
    }

    /**
     * 既定実行者かどうかを設定する
     * @param isDefault     既定実行者かどうか（true=既定実行者）
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * 実行者アカウントを返す
     * @return  実行者アカウント
     */
    public Account getPrincipal() {
        return this.principal;
    }

    /**
     * 既定実行者かどうかを返す
     * @return  既定実行者かどうか（true=既定実行者）
     */
    public boolean isDefault() {
        return this.isDefault;
    }

    /**
     * 処理中の行番号を返す
     * @return  処理中の行番号
     */
    public int getRowNumber() {
        return this.rowNumber;
    }

    /**
     * 代理実行かどうかを返す
     * @return  代理実行かどうか（true=代理実行）
     */
    public boolean isProxy() {
        return this.isProxy;
    }

    public boolean isCommenter()
    {
    	return isCommenter;
    }
    
    public void setCommenter( boolean isCommenter )
    {
    	this.isCommenter =isCommenter;
    }

    public boolean isCommeneAsker()
    {
    	return isCommentAsker;
    }
    
    public void setCommentAsker( boolean isCommenteAsker )
    {
    	this.isCommentAsker =isCommenteAsker;
    }

    public boolean isStarter() {
        return isStarter;
    }

    public void setStarter(boolean isStarter) {
        this.isStarter = isStarter;
    }

    /**
     * 選択肢に表示するid属性の値を返す
     * @return  選択肢に表示するid属性の値
     */
    public String getId() {
        // The kind suffix is chosen with commenter first, then starter, then proxy or principal,
        // so a position flagged as both commenter and proxy gets suffix 2; principal must be
        // non-null here.
        if( isCommenter )
        {
        	return String.valueOf(rowNumber) + "_" + principal.getId() + "_" + ExecutingStandpoint.COMMENTER;
        }
        if (isStarter) {
            return String.valueOf(rowNumber) + "_" + principal.getId() + "_" + ExecutingStandpoint.STARTER;
        }
        int standpoint = this.isProxy ? ExecutingStandpoint.PROXY : ExecutingStandpoint.PRINCIPAL;
        return String.valueOf(rowNumber) + "_" + principal.getId() + "_" + standpoint;
    }

    /**
     * 選択肢に表示するテキストの値を返す
     * @return  選択肢に表示するテキストの値
     */
    public String getText() {
        String key;
        // The key order differs from getId: commenter, comment asker, proxy, starter, then
        // principal.
        if( isCommenter )
        {
        	key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.COMMENTER";
        } else if (isCommentAsker) {
            key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.commentAsker";
        } else if (isProxy) {
            key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.PROXY";
        } else if (isStarter) {
            key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.STARTER";
        } else {
            key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.PRINCIPAL";
        }
        // The name stays "?" when there is no principal or ProcessTool.shouldShow hides it.
        String pName = "?";
        if (principal != null) {
            if (ProcessTool.shouldShow(principal)) {
                pName = principal.getName();
            }
        }
        // Starter labels take only the name; other labels also get the row shown one-based, so row
        // 0 displays as 1.
        if (isStarter) {
            return Workflow.MESSAGE_TOOL.get(
                    key,
                    "Wf",
                    pName);
        } else {
            return Workflow.MESSAGE_TOOL.get(
                    key,
                    "Wf",
                    this.rowNumber + 1,
                    pName);
        }
    }

    /**
     * 選択肢に表示するテキストの値を 計算する
     * @param dateStr 計算する基準日
     * @return  選択肢に表示するテキストの値
     */
    public String getText(String dateStr) throws Exception{
        String key;
        if( isCommenter )
        {
        	key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.COMMENTER";
        } else if (isCommentAsker) {
            key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.commentAsker";
        } else if (isProxy) {
            key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.PROXY";
        } else if (isStarter) {
            key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.STARTER";
        } else {
            key = "jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint.PRINCIPAL";
        }

        String pName = "?";
        if (principal != null) {
            // The name is resolved as of dateStr through the account history, and only when
            // ProcessTool.shouldShowHistory allows it; otherwise "?" is kept.
            AccountHistoryTool historyTool = new AccountHistoryTool(SessionValidator.getRequestSession());
            if (ProcessTool.shouldShowHistory(principal)) {
                pName = historyTool.accountName(principal, dateStr);
            }
        }
        if (isStarter) {
            return Workflow.MESSAGE_TOOL.get(
                    key,
                    "Wf",
                    pName);
        } else {
            return Workflow.MESSAGE_TOOL.get(
                    key,
                    "Wf",
                    this.rowNumber + 1,
                    pName);
        }
    }

    /**
     * 指定されたアカウントが実行する位置が１つしかな分析際に、場所を取得する
     */
    public static ExecutingStandpoint getOnlyStandpoint(WfStartedActivity iactv, Account user) {
        // Returns null both when the account has no position and when it has several, so null does
        // not mean no access; commenter positions are not counted.
        List<ExecutingStandpoint> p = getExecutingStandpointList(iactv, user);
        if (p.size() != 1) {
            return null;
        }
        ExecutingStandpoint e = p.get(0);
        return e;
    }

    /**
     * 該当プロセスの実行場所の一覧表を取得する。
     *
     * @param iactv             I実行情報
     * @param account           アカウント
     * @return                  実行場所の一覧表（0件の場合もある、処理中行番号の昇順にソート）
     */
    public static List<ExecutingStandpoint> getExecutingStandpointList(WfStartedActivity iactv, Account account) {
        return getExecutingStandpointList(iactv, account, false);
    }

    /**
     * 該当プロセスの実行場所の一覧表を取得する。ただし開始者の実行場所を除く
     *
     * @param iactv             I実行情報
     * @param account           アカウント
     * @return                  実行場所の一覧表（0件の場合もある、処理中行番号の昇順にソート）
     */
    public static List<ExecutingStandpoint> getExecutingStandpointListWithoutStarter(WfStartedActivity iactv, Account account) {
    	// Commenter positions are never included here, and starter ones are removed after the list
    	// is built.
    	List<ExecutingStandpoint> list = getExecutingStandpointList(iactv, account, false);

    	for (Iterator<ExecutingStandpoint> iterator = list.iterator(); iterator.hasNext();) {
			ExecutingStandpoint standpoint = iterator.next();
			if (standpoint.isStarter()) {
				iterator.remove();
			}
		}
		return list;
    }

    public static List<ExecutingStandpoint> getExecutingStandpointList(WfStartedActivity iactv, Account account, boolean includeCommenter) {
        List<ExecutingStandpoint> result = new ArrayList<ExecutingStandpoint>();
        // ppMap is sorted by row number, so own and proxy positions come out in ascending row
        // order, with starter and commenter positions appended after them.
        SortedMap<Integer, PrincipalAndProxy> ppMap = iactv.getWaitingPrincipalAndProxy();
        boolean isMarkedDefault = false;
        for (Map.Entry<Integer, PrincipalAndProxy> entry : ppMap.entrySet()) {
            Integer rowNumber = entry.getKey();
            PrincipalAndProxy pp = entry.getValue();
            // 本人アカウントと一致する場合
            Account principal = pp.searchPrincipalAccount(account);
            if (principal != null) {
                boolean isProxy = false;
                ExecutingStandpoint standpoint = new ExecutingStandpoint(rowNumber, principal, isProxy);
                if (isMarkedDefault == false) {
                    // 既定アカウントを１つ決める
                    isMarkedDefault = true;
                    standpoint.setDefault(true);
                }
                result.add(standpoint);
                continue;
            }
            // 代理アカウントと一致する場合
            if (pp.isProxy(account) || pp.isGlobalProxy(account)) {
                // A direct or global proxy gets one position per principal on the row, e.g. a row
                // with principals A and B yields two proxy positions; none of them is marked
                // default here.
                AccountList principals = pp.getPrincipals();
                for (int i = 0; i < principals.size(); i++) {
                    principal = principals.getAccount(i);
                    boolean isProxy = true;
                    result.add(new ExecutingStandpoint(rowNumber, principal, isProxy));
                }
            }
        }
        // プロセス開始者は開始のリカバリが必要なアクティビティがある場合は，上申定義で指定した対象役割に本人が含まれていなくてもリカバリ実行できるようにする．
        if (iactv.getStartedProcess().getStarter().getId() == account.getId()) {
            // Reached only for the process starter, who gets a recovery position on the lowest
            // waiting row, built through the string constructor with kind STARTER, when
            // ProcessUtil.canRegain allows it and some row is waiting.
            if (ProcessUtil.canRegain(iactv) && !ppMap.isEmpty()) {
                ExecutingStandpoint starter = new ExecutingStandpoint(String.format("%d_%d_%d", ppMap.firstKey(), account.getId(), ExecutingStandpoint.STARTER));
                result.add(starter);
            }
        }
        
        
        // Commenter positions are limited to comments on rows that are still waiting, and each
        // carries the comment's principal rather than the commenter account.
        if( includeCommenter )
        {
        	//処理待ちの行番号を取得する
        	Set<Integer> rows = iactv.getWaitingPrincipalAndProxy().keySet();
        	
	        //コメントの一覧を取得する
	        List<AskedForComment> comLst = iactv.getAskedForComment();
	        for( AskedForComment obj : comLst )
	    	{
	        	// 処理待ちの行にあるコメントのみ対象とする
	        	if( obj.getCommenterList().contains(account) && rows.contains(obj.getRowNumber()) )
	        	{
	        		result.add( new ExecutingStandpoint( true, obj.getPrincipal(), obj.getRowNumber()));
	        	}
	    	}
        }
        
        if( result.isEmpty() )
        {
        	return result;
        }
        
        // 本人実行がない場合は先頭を既定とする
        if (!isMarkedDefault) {
            // When no own position exists, the first entry, whether proxy, starter or commenter,
            // is made default, so a non-empty list always has exactly one default.
            result.get(0).setDefault(true);
        }
        return result;

    }

    /**
     * 該当プロセスの実行場所一覧表から、位置idに一致する実行場所を取得する
     * @param iactv                 I実行情報
     * @param account               アカウント
     * @param standpointId          位置id（1_2_1：処理中の行番号_アカウントID_isProxy） 空白の場合は唯一の実行位置を取得する
     * @return                      実行場所（一意に特定できない場合はnullを返す）
     */
    public static ExecutingStandpoint getExecutingStandpoint(WfStartedActivity iactv, Account account, String standpointId) {
        // A blank id falls back to the account's single position, or null if there is not exactly
        // one.
        if (StringUtils.isBlank(standpointId)) {
            return getOnlyStandpoint(iactv, account);
        }

        // This list excludes commenter positions, so an id of kind 2 finds no match and null is
        // returned.
        List<ExecutingStandpoint> points = getExecutingStandpointList(iactv, account);
        for (ExecutingStandpoint p : points) {
            if (StringUtils.equals(p.getId(), standpointId)) {
                return p;
            }
        }
        return null;
    }
    
    public static List<ExecutingStandpoint> getCommentStandpointList(WfStartedActivity iactv, Account account) {
        List<ExecutingStandpoint> result = new ArrayList<ExecutingStandpoint>();
        //コメントの一覧を取得する
        List<AskedForComment> comLst = iactv.getAskedForComment();
        for( AskedForComment obj : comLst )
    	{
        	// Unlike the includeCommenter branch of getExecutingStandpointList, comments on rows
        	// that are no longer waiting are included here, and no default is set.
        	if( obj.getCommenterList().contains(account) )
        	{
        		result.add( new ExecutingStandpoint( true, obj.getPrincipal(), obj.getRowNumber()));
        	}
    	}
        if( result.isEmpty() )
        {
        	return result;
        }
        return result;
	}
}
