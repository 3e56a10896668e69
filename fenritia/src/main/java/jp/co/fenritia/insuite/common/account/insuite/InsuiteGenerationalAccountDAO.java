/*
 * Gives one account generation its own set of tables. Each overridden table getter, including the
 * locale variants where they are overridden, takes the parent DAO's name and appends "_G" plus the
 * generation id. For generation 2, for example, each name gains "_G2".
 */
package jp.co.fenritia.insuite.common.account.insuite;

import java.util.Locale;

/**
 * INSUITE世代アカウントのテーブル名の一覧
 *
 */
public class InsuiteGenerationalAccountDAO extends InsuiteAccountDAO {
  
  protected final int generationId;

  public InsuiteGenerationalAccountDAO(InsuiteAccountManager accountManager, int generationId) {
    super(accountManager);
    this.generationId = generationId;
  }
  
  public int getGenerationId() {
    return generationId;
  }
  
  /**
   * There is no special case here: generation 0 yields "_G0".
   */
  protected String getGenerationPostfix() {
    return "_G" + getGenerationId(); 
  }
  
  /**
   * メンバーテーブル(IS_MEMBER)
   */
  @Override
  protected String getTable_IS_MEMBER() {
    return super.getTable_IS_MEMBER() + getGenerationPostfix();
  }
  
  @Override
  public String getTable_IS_MEMBER(Locale locale) {
    // The suffix goes after whatever locale-dependent name the parent returns, so the generation
    // marker always ends the name.
    return super.getTable_IS_MEMBER(locale) + getGenerationPostfix();
  }
  
  /**
   * メンバー情報テーブル(IS_MEMBER_INFO)
   */
  @Override
  protected String getTable_IS_MEMBER_INFO() {
    return super.getTable_IS_MEMBER_INFO() + getGenerationPostfix();
  }
  
  @Override
  protected String getTable_IS_MEMBER_INFO(Locale locale) {
    return super.getTable_IS_MEMBER_INFO(locale) + getGenerationPostfix();
  }
  
  /**
   * グループテーブル(IS_GROUP)
   */
  @Override
  protected String getTable_IS_GROUP() {
    return super.getTable_IS_GROUP() + getGenerationPostfix();
  }
  @Override
  public String getTable_IS_GROUP(Locale locale) {
    return super.getTable_IS_GROUP(locale) + getGenerationPostfix();
  }
  
  /**
   * グループ情報テーブル(IS_GROUP_EXT)
   */
  @Override
  protected String getTable_IS_GROUP_EXT() {
    return super.getTable_IS_GROUP_EXT() + getGenerationPostfix();
  }
  @Override
  protected String getTable_IS_GROUP_EXT(Locale locale) {
    return super.getTable_IS_GROUP_EXT(locale) + getGenerationPostfix();
  }
  
  /**
   * グループとメンバー紐付けテーブル(IS_GROUP_MEMBER)
   */
  @Override
  public String getTable_IS_GROUP_MEMBER() {
    // IS_GROUP_MEMBER and IS_GROUP_PATH are overridden only in their no-argument form here.
    return super.getTable_IS_GROUP_MEMBER() + getGenerationPostfix();
  }
  
  /**
   * グループ階層テーブル(IS_GROUP_PATH)
   */
  @Override
  protected String getTable_IS_GROUP_PATH() {
    return super.getTable_IS_GROUP_PATH() + getGenerationPostfix();
  }
}
