/*
 * Builds the breadcrumb list of binders from the root down to a target binder as seen by one
 * viewer. The list is computed on the first getAsList call and then cached. The upward walk stops
 * at the first binder the viewer cannot see and puts a placeholder binder in its place, so hidden
 * ancestors and everything above them are left out.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

/**
 * 上位パスをArrayList型で生成、取得するクラス
 */
public class ParentPath {

  /** 上位パス */
  private List<Binder> pathList;
  /** 対象バインダ */
  private Binder binder;
  /** 閲覧ユーザ */
  private Account viewer;

  /**
   * 上位パスをArrayList型で生成、取得
   *
   * @param binder 対象バインダ
   * @param viewer 閲覧ユーザ
   */
  public ParentPath(Binder binder, Account viewer) {
    this.binder = binder;
    this.viewer = viewer;
  }

  private void initPath() throws BinderException {
    pathList = new ArrayList<Binder>();
    Binder p = binder;
    // Each visible binder is prepended while climbing, so the list ends up root first. Example:
    // for C in B in A with all three visible, the result is [Root, A, B, C]. If B is hidden, C is
    // added, B becomes a placeholder and the walk stops, giving [Root, placeholder, C].
    while (p != null && !(p instanceof RootBinder)) {
      BinderAuthorityChecker checker = p.getAuthorityChecker(viewer);
      if (!checker.isVisible()) { // 見えないバインダは架空のバインダに置き換えて打ち切る
        pathList.add(0, new InvisibleBinder());
        break;
      }
      pathList.add(0, p);
      p = getParent(p);
    }
    // The root is added in every case; a null target or the root itself gives just [Root].
    pathList.add(0, RootBinder.singleton);
  }

  /**
   * 親バインダを取得します (サブクラスで上書き可能)
   * @param p バインダ
   * @return バインダの親バインダ
   */
  protected Binder getParent(Binder p) {
    return p.getParent();
  }

  /**
   * 上位パス取得
   *
   * @return 上位パス
   * @throws BinderException 例外
   */
  public List<Binder> getAsList() throws BinderException {
    // Computed once per instance, so later changes to the tree or to the viewer's rights are not
    // reflected.
    if (pathList == null) {
      initPath();
    }
    return pathList;
  }

  /**
   * 本来見えないバインダを保護するための架空のバインダ
   *
   */
  private class InvisibleBinder extends BinderImpl {
    private static final long serialVersionUID = 1L;

    @Override
    public long getId() {
      return -1;
    }

    @Override
    public String getName() {
      // The placeholder shows the BRD restricted-view message as both its name and its phonetic
      // name, reports id -1, and always has the root as its parent.
      return new HibikiMessageTool().get(
          "Binder.prop.restrictView.true",
          "BRD");
    }

    @Override
    public Binder getParent() {
      return RootBinder.singleton;
    }

    @Override
    public long getParentId() {
      return RootBinder.singleton.getId();
    }

    @Override
    public String getPhoneticName() {
      return getName();
    }

    @Override
    public int getType() {
      return TYPE_INVISBLE;
    }

    @Override
    public boolean isRestrictView() {
      return true;
    }
  }
}
