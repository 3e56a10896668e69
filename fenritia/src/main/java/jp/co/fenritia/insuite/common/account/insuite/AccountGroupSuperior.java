/*
 * Looks up group superiors in a given account generation through Sanction's account generation
 * manager. It can do this for one group, giving an AccountList, or for a list of groups, giving a
 * map from group id to AccountList. The public pair always asks for the principal superior type.
 * They delegate to protected overloads that take the type, so a subclass can override the public
 * pair to ask for another type.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.smartdb.sanction.accountgeneration.AccountGenerationManager;
import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionAction;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL.CustomFunction;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * INSUITE20CのAccountGroupの上長情報を利用するクラス
 * 
 */
public class AccountGroupSuperior {

  protected static Log log = LogFactory.getLog(SanctionAction.class);

  /**
   * 上長を取得
   * 
   * @param group
   * @param generationId
   * @return AccountList
   * @throws SanctionException
   */
  public AccountList toAccountList(Account group, int generationId) throws SanctionException {
    // Default entry point for one group: the principal superior.
    return toAccountList(group, generationId, Account.SuperiorType.PRINCIPAL);
  }
  
  /**
   * 上長を取得
   * 
   * 
   * @param groupList
   * @param generationId
   * @return Map<Integer, AccountList>のオブジェクトマップ
   * @throws SanctionException
   */
  public Map<Integer, AccountList> toAccountList(AccountList groupList, int generationId) throws SanctionException {
    // Default entry point for many groups: the principal superior for each group.
    return toAccountList(groupList, generationId, Account.SuperiorType.PRINCIPAL);
  }
  
  /**
   * 指定種別の上長を取得
   * 
   * 
   * @param group
   * @param generationId
   * @param type
   * @return AccountList
   * @throws SanctionException
   */
  protected AccountList toAccountList(Account group, int generationId, Account.SuperiorType type) throws SanctionException {
    // Resolves the account manager for generationId on each call and asks it for the superiors of
    // the given type for the group's id.
    AccountGenerationManager manager = Sanction.getInstance().getAccountGenerationManager();
    return manager.getAccountManager(generationId).getSuperior(type, group.getId());
  }

  /**
   * 指定種別の上長を取得
   * 
   * 
   * @param groupList
   * @param generationId
   * @param type
   * @return Map<Integer, AccountList>のオブジェクトマップ
   * @throws SanctionException
   */
  protected Map<Integer, AccountList> toAccountList(AccountList groupList, int generationId, Account.SuperiorType type) throws SanctionException {
    // Keyed by group id: an empty groupList gives an empty map, and a group id that appears twice
    // keeps only its last lookup.
    Map<Integer, AccountList> map = new HashMap<>();
    AccountList accounts = null;
    // The generation manager is fetched once, but the account manager for the generation is looked
    // up again for each group.
    AccountGenerationManager manager = Sanction.getInstance().getAccountGenerationManager();
    for (int i=0; i < groupList.size(); i++) {
      Account group = groupList.getAccount(i);
      accounts = manager.getAccountManager(generationId).getSuperior(type, group.getId());
      map.put(group.getId(), accounts);
    }
    return map;
  }
  
  private void makeResult(Account group, CustomFunction.GetSuperior.Result result, Account.SuperiorType type) {
    if (StringUtils.isNotEmpty(result.warning)) {
      String ise = StringFormatter.escapeXml(result.warning);
      String groupName = StringFormatter.escapeXml(group.getName());
      StringBuilder buf = new StringBuilder();
      for (Account a : result.superiors.getObjectList()) {
        if (buf.length() > 0) {
          buf.append(",");
        }
        buf.append(a.getName());
      }
      String superiorNames = StringFormatter.escapeXml(buf.toString());
      String key = "jp.co.fenritia.insuite.common.account.insuite.AccountGroupSuperior.warning";
      if (Account.SuperiorType.PROXY.equals(type)) {
        key = "jp.co.fenritia.insuite.common.account.insuite.AccountGroupSuperiorProxy.warning";
      }
      log.warn(key + "\n" + ise + "groupName:" + groupName + " Superior or SuperiorProxy:" + superiorNames);
    }
  }
}
