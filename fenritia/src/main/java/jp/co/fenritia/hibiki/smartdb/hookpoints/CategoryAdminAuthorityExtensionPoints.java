/*
 * Base extension point that lets a subclass adjust authority settings per category.
 * modifyCategoryAuthority is an empty no-op, so an override changes the given map in place, keyed
 * by category rid according to its Javadoc, and returns nothing.
 */
package jp.co.fenritia.hibiki.smartdb.hookpoints;

import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CategoryAdminAuthorityExtensionPoints {
  protected final static Log log = LogFactory
      .getLog(CategoryAdminAuthorityExtensionPoints.class);

  /**
   * Final and set once by the constructor; subclasses reach it through getAPI.
   */
  private final SmartdbAPI api;

  public CategoryAdminAuthorityExtensionPoints(SmartdbAPI api) {
    this.api = api;
  }

  public final SmartdbAPI getAPI() {
    return api;
  }

  /**
   * カテゴリメンテナンス画面でカテゴリの権利の変更によって、下位のカテゴリの権限も変更されますかを修正します。
   * 
   * <pre>
   * 1.プラグインが宣言されていますと、カテゴリメンテナンス画面にカテゴリ権限設定ボタンが表示します。
   * 2.カテゴリ権限設定ボタンをクリックしますと、カテゴリ権限設定画面に遷移します。この画面での入力項目として、権限別、カテゴリ、権限設定があります。
   * </pre>
   * 
   * @param authMap
   *          カテゴリ権限のマップ。修正のし、返却不要。<BR/>
   *          キー：カテゴリのrid。
   *          値：カテゴリ別の権限クラス。<BR/>
   */
  public void modifyCategoryAuthority(
      Map<Long, CategoryAdminAuthority> authMap) {

  }
}
