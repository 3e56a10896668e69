package jp.co.fenritia.insuite.brd.form;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.bean.SortBean;

/**
 * バインダ一覧のフォームです。
 *
 */
public class BinderListForm extends _BRDActionForm {

	/**
	 * Fixed serialization ID. Changing it stops instances serialized under this value from being
	 * read back.
	 */
	private static final long serialVersionUID = -7769244190325018622L;

	private Binder binder;

	private BinderFinderCriteria criteria;

	private final SortBean sort = new SortBean();

	private final jp.co.fenritia.insuite.common.form.PageBean<Binder> page = new jp.co.fenritia.insuite.common.form.PageBean<Binder>();

	private String viewId;

	private String defaultViewId;

	private boolean sideMenu = false;

	/**
	 * The sort key and view IDs start as empty strings, not null, so they can be compared without
	 * a null check. The top-page navigation flag is read from BinderService once, at construction.
	 */
	public BinderListForm() {
		sort.setOrder(0);
		sort.setKey("");
		viewId = "";
		defaultViewId = "";

		getParts().setVisible("topPageNavi",
				BinderService.singleton.isShowTopPageNavi());
	}

	/**
	 * バインダIDを取得する。
	 *
	 * @return binderId an ID of Binder
	 */
	public long getBinderId() {
		// Goes through getBinder, so even reading the ID creates the stub binder when none has
		// been set.
		return getBinder().getId();
	}

	/**
	 * バインダIDを設定する。
	 *
	 * @param binderId an ID of Binder
	 */
	public void setBinderId(long binderId) {
		// Also creates the stub first if needed. The ID is then written onto that stub, not onto a
		// loaded binder.
		getBinder().setId(binderId);
	}

	/**
	 * バインダを取得する。<br>
	 * まだ作られていない場合は {@link jp.co.fenritia.insuite.brd.binder.BinderFactory}
	 * を使って作られたBinderのスタブになる。
	 *
	 * @return バインダ（スタブの場合は name=/tmp）
	 */
	public Binder getBinder() {
		// Created on first access and then kept. If creation throws, binder stays null and the
		// next call tries again.
		if (binder == null) {
			try {
				binder = BRD.getBinderFactory().createNewBinder("/tmp", null);
			} catch (Exception e) {
			}
		}
		return binder;
	}

	/**
	 * バインダを設定する。
	 *
	 * @param binder バインダ
	 */
	public void setBinder(Binder binder) {
		this.binder = binder;
	}

	/**
	 * バインダを検索するときに用いる
	 * {@link jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria} を取得する。
	 *
	 * @return {@link jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria}
	 */
	public BinderFinderCriteria getCriteria() {
		return criteria;
	}

	/**
	 * バインダを検索するときに用いる
	 * {@link jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria} を設定する。
	 *
	 * @param criteria {@link jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria}
	 */
	public void setCriteria(BinderFinderCriteria criteria) {
		this.criteria = criteria;
	}

	/**
	 * バインダ検索結果一覧をソートするときに用いる {@link SortBean} を取得する。
	 *
	 * @return {@link SortBean}
	 */
	public SortBean getSort() {
		return sort;
	}

	/**
	 * バインダ検索結果一覧をソートするときに用いる {@link SortBean} に対してキーとオーダーを設定する。
	 *
	 * @param key ソートキー
	 * @param order ソート順
	 */
	public void setSort(String key, int order) {
		sort.setKey(key);
		sort.setOrder(order);
	}

	/**
	 * ページングに利用する {@link jp.co.fenritia.insuite.common.form.PageBean} を取得する。
	 *
	 * @return ページネーション利用のためのBean
	 */
	public jp.co.fenritia.insuite.common.form.PageBean getPage() {
		return page;
	}

	/**
	 * ビューIDを取得する。
	 *
	 * @return viewId
	 */
	public String getViewId() {
		return viewId;
	}

	/**
	 * ビューIDを設定する。
	 *
	 * @param viewId ／でタブを分割したString(ex. "aaa/bbb/ccc")
	 */
	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	/**
	 * デフォルトのビューIDを取得する。
	 *
	 * @return viewId ／でタブを分割したString(ex. "aaa/bbb/ccc")
	 */
	public String getDefaultViewId() {
		return defaultViewId;
	}

	/**
	 * デフォルトのビューIDを設定する。
	 *
	 * @param defaultViewId もともと選択していたビューID
	 */
	public void setDefaultViewId(String defaultViewId) {
		this.defaultViewId = defaultViewId;
	}

	/**
	 * サイドメニューに表示する場合は true. デフォルトは false
	 *
	 * @return sideMenu サイドメニューに表示するか否か
	 */
	public boolean isSideMenu() {
		return sideMenu;
	}

	/**
	 * サイドメニューに表示する場合は true に設定する
	 *
	 * @param sideMenu サイドメニューに表示するか否か
	 */
	public void setSideMenu(boolean sideMenu) {
		this.sideMenu = sideMenu;
	}

}
