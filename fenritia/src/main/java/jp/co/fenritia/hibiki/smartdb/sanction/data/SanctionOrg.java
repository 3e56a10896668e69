/*
 * Represents one node of an approval organisation tree and works out who approves at that node. A
 * node either points at one account, whose superiors are fetched through Sanction, or is flagged
 * as a designated node whose approvers are the explicit specAccountList. Both lookup paths build a
 * PrincipalAndProxy, may replace principals with delegates from delegAccountMap while moving the
 * replaced accounts to the proxy side, and may then append absence proxies read from the database
 * in addProxyInfo. The designated flag and the matching account or list must be set before these
 * lookups or isValid run.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.hibiki.workflow.absenceproxy.WfAbsenceProxyDefinitionDAO;
import jp.co.fenritia.hibiki.workflow.instance.PrincipalAndProxy;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * 階層組織情報クラス
 */
public class SanctionOrg extends SanctionData implements Serializable, Comparable {

   /**
    * デフォルトシリアルID
    */
   private static final long serialVersionUID = 5268124738195485570L;

   /**
    * 階層組織ID
    */
   private long orgId = 0L;

   /**
    * アカウント
    */
   private Account account = null;

   /**
    * 指定アカウントリスト
    */
   private AccountList specAccountList = null;

   /**
    * 階層ID
    */
   private long levelId = 0L;

   /**
    * 親ID
    */
   private int parentId = 0;

   /**
    * 指定組織フラグ
    */
   private boolean bIsSpecOrg = false;

   /**
    * 子リスト
    */
   private List<SanctionOrg>children = null;

   /**
    * アカウント代理人マップ<br>
    * キーID:代理人
    */
   private Map<Integer, AccountList> delegAccountMap = null;

   /**
    * 上司承認階層
    */
   private boolean principalApproval = false;

   /**
    * 自身承認階層
    */
   private boolean selfApproval = false;

   /**
    * コンストラクタ
    */
   public SanctionOrg() {
   }

   /**
    * 階層組織ID取得
    * @return 階層組織ID
    */
   public long getOrgId() {
      return orgId;
   }

   /**
    * 階層組織ID設定
    * @param id 階層組織ID
    */
   public void setOrgId(long id) {
      orgId = id;
   }

   /**
    * 階層ID取得
    * @return 階層ID
    */
   public long getLevelId() {
      return levelId;
   }

   /**
    * 指定組織フラグ取得<br>
    * @return 指定組織フラグ
    */
   public boolean getOrgSpec() {
      return bIsSpecOrg;
   }

   /**
    * 階層ID設定
    * @param levelId 階層ID
    */
   public void setLevelId(long levelId) {
      this.levelId = levelId;
   }

   /**
    * 階層ユーザーアカウント取得
    * @return 階層ユーザーアカウント
    */
   public Account getAccount() {
      return account;
   }

   /**
    * 階層ユーザーアカウント設定
    * @param account 階層ユーザーアカウント
    */
   public void setAccount(Account account) {
      this.account = account;
   }

   /**
    * 指定ユーザーアカウントリスト取得
    * @return 指定ユーザーアカウントリスト
    */
   public AccountList getSpecAccountList() {
      return specAccountList;
   }

   /**
    * 指定ユーザーアカウントリスト設定
    * @param specAccountList 指定ユーザーアカウントリスト
    */
   public void setSpecAccountList(AccountList specAccountList) {
      this.specAccountList = specAccountList;
   }

   /**
    * PrincipalAndProxyに代理人リストを設定
    * @param pp PrincipalAndProxy
    * @return PrincipalAndProxy
    * @throws SanctionException
    */
   private PrincipalAndProxy addProxyInfo(PrincipalAndProxy pp) throws SanctionException {
      // Mutates and returns the object it is given; nothing is added when it has no principals.
      AccountList principalAccountList = pp.getPrincipals();
      if ((principalAccountList != null) && (principalAccountList.size() > 0)) {
         try {
            // アカウントIDリストから、各アカウントの代理人をまとめて取得
            Map<Integer, List<Integer>> proxyIdMap =
               WfAbsenceProxyDefinitionDAO.getInstance().getProxyAccountIds(new DatabaseSessionQueryRunner(), principalAccountList.getIdList());
            // A null or empty result leaves pp unchanged.
            if ((proxyIdMap != null) && (proxyIdMap.size() > 0)) {
               List<Integer> proxyIds = null;
               int id;
               int mid;
               for (int i=0; i<principalAccountList.size(); i++) {
                  mid = ((Account) principalAccountList.get(i)).getId();
                  proxyIds = proxyIdMap.get(mid);
                  // Principals with no proxy entry are skipped; proxy IDs are appended after
                  // whatever the proxy list already holds, in principal order.
                  if (proxyIds == null) continue;
                  for ( Integer integer : proxyIds) {
                     id =  integer;
                     pp.getProxies().add(id);
                  }
               }
            }
         } catch (SQLException e) {
            // Database errors surface as SanctionException code -1.
            throw new SanctionException(-1, e);
         }
      }
      return pp;
   }

   /**
    * PrincipalAndProxyにグループ上司リストを設定(メンバーアカウントの場合)
    * @return PrincipalAndProxy(上司リスト＋代理人)
    * @throws SanctionException
    */
   public PrincipalAndProxy getGroupSuperiorList() throws SanctionException {
      // Reads the node's own account, so it needs a non-null account; no delegates or absence
      // proxies are applied here.
      PrincipalAndProxy pp = Sanction.getInstance().getGroupSuperiorList(account.getId(), getGenerationId());
      return pp;
   }



   /**
    * PrincipalAndProxyにグループ管理者リストを設定(メンバーアカウントの場合・代理人付与あり)
    * @return PrincipalAndProxy(上司リスト＋代理人)
    * @throws SanctionException
    */
   public PrincipalAndProxy getAccountPrincipalAndProxy() throws SanctionException {
      // The default applies both delegation and absence proxies.
      return getAccountPrincipalAndProxy(true, true);
   }

   /**
    * PrincipalAndProxyにグループ管理者リストを設定(メンバーアカウントの場合・代理人付与あり)
    * @param applyDelegation  部課長代理人代理適用フラグ
    * @param applyAbsenceProxy 代理人代理適用フラグ
    * @return PrincipalAndProxy(上司リスト＋代理人)
    * @throws SanctionException
    */
   public PrincipalAndProxy getAccountPrincipalAndProxy(boolean applyDelegation, boolean applyAbsenceProxy) throws SanctionException {
      PrincipalAndProxy pp = null;
      AccountList principalAccountList = createAccountList();
      AccountList proxyAccountList = createAccountList();
      // A designated node takes its principals from specAccountList; any other node takes them
      // from its account's superiors.
      if (bIsSpecOrg) {
         //指定アカウント
         if (delegAccountMap == null || delegAccountMap.size() == 0 || !applyDelegation) {
            //部課長代理人なし
            principalAccountList.addAll(specAccountList);
         } else {
            //部課長代理人あり
            for (int i = 0; i < specAccountList.size(); i++) {
               // Example: specAccountList [A,B] with delegAccountMap {A:[D]} gives principals
               // [D,B] and proxies [A]; B has no map entry, gets null here and stays a principal.
               if (getAccountDelegAccountList(specAccountList.getAccount(i).getId()) != null) {
                  principalAccountList.addAll(getAccountDelegAccountList(specAccountList.getAccount(i).getId()));
                  proxyAccountList.add(specAccountList.getAccount(i));
               } else {
                  principalAccountList.add(specAccountList.getAccount(i));
               }
            }
         }
         pp = new PrincipalAndProxy(principalAccountList, proxyAccountList);
      } else {
         // The lists of the returned object are changed in place below.
         pp = Sanction.getInstance().getGroupSuperiorList(account.getId(), getGenerationId());

         // When the node's account has delegates, the superiors are first copied to the proxy
         // list, then cleared from the principals, and only then replaced by the delegates;
         // clearing first would lose the superiors.
         if (delegAccountMap != null && delegAccountMap.size() > 0 && delegAccountMap.get(account.getId()) != null) {
            //部課長代理人あり
            pp.getProxies().addAll(pp.getPrincipals());
            pp.getPrincipals().clear();
            pp.getPrincipals().addAll(getAccountDelegAccountList(account.getId()));
         }
      }
      // Absence proxies are added last, so they are looked up for the final principals, which may
      // already be delegates.
      if (applyAbsenceProxy) {
         addProxyInfo(pp);
      }

      return pp;
   }

   /**
    * PrincipalAndProxyにグループ管理者リストを設定(メンバーアカウントの場合・代理人付与あり)
    * @param gid アカウントID
    * @return PrincipalAndProxy(上司リスト＋代理人)
    * @throws SanctionException
    */
   public PrincipalAndProxy getAccountPrincipalAndProxy(int gid) throws SanctionException {
      // Same defaults as the no-argument form: delegation and absence proxies both applied.
      return getAccountPrincipalAndProxy(gid, true, true);
   }

   /**
    * PrincipalAndProxyにグループ管理者リストを設定(メンバーアカウントの場合・代理人付与あり)
    * @param gid アカウントID
    * @param applyDelegation  部課長代理人適用フラグ
    * @param applyAbsenceProxy 代理人適用フラグ
    * @return PrincipalAndProxy(上司リスト＋代理人)
    * @throws SanctionException
    */
   public PrincipalAndProxy getAccountPrincipalAndProxy(int gid, boolean applyDelegation, boolean applyAbsenceProxy) throws SanctionException {
      PrincipalAndProxy pp = null;
      AccountList principalAccountList = createAccountList();
      AccountList proxyAccountList = createAccountList();

      // Unlike the no-argument form, a designated node yields only the one account whose ID is
      // gid.
      if (bIsSpecOrg) {
         //指定アカウント
         int specAccountIdx = 0;
         // If gid is not in the list the index stays 0, so the first designated account is used.
         for(int i=0; i < specAccountList.size(); i++) {
            if (specAccountList.getAccount(i).getId() == gid) {
               specAccountIdx = i;
               break;
            }
         }
         // The delegate swap works as in the no-argument form, but only for this one account.
         if (delegAccountMap == null || delegAccountMap.size() ==0 || !applyDelegation) {
            principalAccountList.add(specAccountList.getAccount(specAccountIdx));
         } else {
            if (getAccountDelegAccountList(specAccountList.getAccount(specAccountIdx).getId()) != null) {
               principalAccountList.addAll(getAccountDelegAccountList(specAccountList.getAccount(specAccountIdx).getId()));
               proxyAccountList.add(specAccountList.getAccount(specAccountIdx));
            } else {
               principalAccountList.add(specAccountList.getAccount(specAccountIdx));
            }
         }
         pp = new PrincipalAndProxy(principalAccountList, proxyAccountList);
      } else {
         // Non-designated nodes ignore gid and use the node's own account; absence proxies are
         // switched off in the inner call so they are added only once, below.
         pp = getAccountPrincipalAndProxy(applyDelegation, false);
      }
      if (applyAbsenceProxy) {
         addProxyInfo(pp);
      }

      return pp;
   }

   /**
    * 親ID取得
    * @return 親ID
    */
   public int getParentId() {
      return parentId;
   }

   /**
    * 親ID設定
    * @param parentId 親ID
    */
   public void setParentId(int parentId) {
      this.parentId = parentId;
   }

   /**
    * 指定ユーザーアカウントフラグ設定
    */
   public void setOrgSpec() {
      // The flag can only be switched on; no method clears it.
      bIsSpecOrg = true;
   }

   /**
    * 子リスト取得
    * @return 子リスト
    */
   public List<SanctionOrg> getChildren() {
      return children;
   }

    /**
    * 子リスト設定
    * @param children 子リスト
    */
   public void setChildren(List<SanctionOrg> children) {
      this.children = children;
   }

   /**
    * compareTo
    */
   @Override
   public int compareTo(Object other) {
      // Orders nodes by their accounts, so both this node and other need a non-null account, and
      // other must be a SanctionOrg or the cast fails.
      return account.compareTo(((SanctionOrg)other).getAccount());
   }

   @Override
   public boolean isValid() {

      /* null チェック */
      if (!super.isValid()) {
         return false;
      }

      /* orgId <= 9999999999 */
      if (orgId > 9999999999L) {
         return false;
      }

      /* specAccountListまたはaccountがnullならfalse */
      if (bIsSpecOrg) {
         if (specAccountList == null) {
            return false;
         }
      } else {
         if (account == null) {
            return false;
         }
      }

      /* 1 <= levelId <= 9999999999 */
      if ((levelId < 1) || (levelId > 9999999999L)) {
         return false;
      }

      /* 0 <= parentId <= 9999999999 */
      if ((parentId < 0) || (parentId > 9999999999L)) {
         return false;
      }

      return true;
   }

   /**
    * アカウント代理人マップ設定<br>
    * キー:元アカウントID
    * @param delegAccountMap アカウント委任マップ
    */
   public void setDelegAccountMap(Map<Integer, AccountList> delegAccountMap) {
      // Keys are the original account IDs; values are the delegate accounts that take their place
      // as principals.
      this.delegAccountMap = delegAccountMap;
   }

   /**
    * 代理人アカウントリスト取得
    * @param gid アカウントID
    * @return 代理人アカウントリスト
    */
   public AccountList getAccountDelegAccountList(int gid) {
      // With no map this returns a new empty list, but with a map it returns null for an account
      // that has no entry; the callers above test for null.
      if (delegAccountMap == null) return createAccountList();
      return delegAccountMap.get(gid);
   }

   /**
    * 上司承認フラグ
    * @return 上司承認フラグ
    */
   public boolean isPrincipalApproval() {
      return principalApproval;
   }

   /**
    * 上司承認フラグ
    * @param principalApproval 上司承認フラグ
    */
   public void setPrincipalApproval(boolean principalApproval) {
      this.principalApproval = principalApproval;
   }

   /**
    * 自身承認フラグ
    * @return 自身承認フラグ
    */
   public boolean isSelfApproval() {
      return selfApproval;
   }

   /**
    * 自身承認フラグ
    * @param selfApproval 自身承認フラグ
    */
   public void setSelfApproval(boolean selfApproval) {
      this.selfApproval = selfApproval;
   }


}
