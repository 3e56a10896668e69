package jp.co.fenritia.insuite.common.account;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 世代別のアカウントを扱うAccountList
 */
public class GenerationalAccountList extends AccountList {
  private static final long serialVersionUID = 2386656946438299156L;
  private static Log log = LogFactory.getLog(GenerationalAccountList.class);

  /**
   * The generation this list belongs to. getAccountManager resolves accounts through this
   * generation's manager.
   */
  protected int generationId = 0;

  /**
   * <p>指定する世代に対応する空のリストを作る。</p>
   *
   * @param generationId は世代ID
   */
  public GenerationalAccountList(int generationId) {
    this.generationId = generationId;
  }

  /**
   * <p>指定する世代に対応する、IDを含む文字列から作られたアカウントのリストを作る。</p>
   *
   * @param strIdList はアカウントIDを含む文字列
   * @param checkMid は、strIdListにメールグループのIDが含まれているかどうか。
   * @param generationId は世代ID。
   */
  public GenerationalAccountList(String strIdList, boolean checkMid, int generationId) {
    super( strIdList, checkMid );
    this.generationId = generationId;
  }

  /**
   * <p>指定する世代に対応する、IDを含む文字列から作られたアカウントのリストを作る。</p>
   *
   * @param strIdList はアカウントIDを含む文字列
   * @param generationId は世代ID
   */
  public GenerationalAccountList(String strIdList, int generationId) {
    // checkMid defaults to false, so the string is not checked for mail-group IDs.
    this( strIdList, false, generationId );
  }

  /**
   * <p>指定する世代に対応する、IDの配列から作られたアカウントのリストを作る。</p>
   *
   * @param idList はアカウントIDの配列
   * @param generationId は世代ID
   */
  public GenerationalAccountList(int[] idList, int generationId) {
    // checkMid defaults to false, so the array is not checked for mail-group IDs.
    this( idList, false, generationId );
  }

  /**
   * <p>指定する世代に対応する、IDの配列から作られたアカウントのリストを作る。</p>
   *
   * @param idList はアカウントIDの配列
   * @param checkMid は、idList にメールグループを含むかどうか
   * @param generationId は世代ID
   */
  public GenerationalAccountList(int[] idList, boolean checkMid, int generationId) {
    super( idList, checkMid );
    this.generationId = generationId;
  }

  /**
   * <p>指定する世代に対応する、DBから読み込んだアカウントのリストを作る。</p>
   *
   * @param db はDBセッション
   * @param tableName はアカウント情報を読み込むテーブル
   * @param ownerId はデータを持つオーナーのID
   * @param generationId は世代ID
   * @exception DAOException はテーブルの読み出しにエラーが発生した場合の例外である
   */
  public GenerationalAccountList(DatabaseSession db, String tableName, long ownerId, int generationId) throws DAOException {
    super (db, tableName, ownerId);
    this.generationId = generationId;
  }

  /**
   * <p>指定する世代に対応する、引数で渡されたリストから作られたアカウントのリストを作る。</p>
   *
   * @param l はリスト
   * @param generationId は世代ID
   */
  public GenerationalAccountList(List<?> l, int generationId) {
    super(l);
    this.generationId = generationId;
  }

  public int getGenerationId() {
    return generationId;
  }

  @Override
  protected InsuiteAccountManager getAccountManager() {
    // Account lookups for this list go to the manager of its own generation, not the default one.
    return Sanction.getAccountManager(generationId);
  }
}
