package jp.co.fenritia.insuite.common.account.insuite;

import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * INSUITE20CのAccountGroupのProxyの上長情報を利用するクラス
 * 
 */
public class AccountGroupSuperiorProxy extends AccountGroupSuperior {

  /**
   * Proxyの上長を取得
   * 
   * 
   * @param group
   * @param generationId
   * @return AccountList
   * @throws SanctionException
   */
  @Override
  public AccountList toAccountList(Account group, int generationId) throws SanctionException {
    // Same lookup as the parent, but with the PROXY superior type.
    return toAccountList(group, generationId, Account.SuperiorType.PROXY);
  }

  /**
   * Proxyの上長を取得
   * 
   * 
   * @param groupList
   * @param generationId
   * @return Map<Integer, AccountList>のオブジェクトマップ
   * @throws SanctionException
   */
  @Override
  public Map<Integer, AccountList> toAccountList(AccountList groupList, int generationId) throws SanctionException {
    // Map form of the proxy lookup. Keys are group IDs, values that group's proxy superiors.
    return toAccountList(groupList, generationId, Account.SuperiorType.PROXY);
  }
}
