/*
 * Category subclass that also carries the admin authority given at construction, and answers
 * isCreatable from that authority.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import jp.co.fenritia.hibiki.smartdb.hookpoints.CategoryAdminAuthority;

/**
 * {@link Category}の権限付き表示用表示ビーン。
 */
public class CategoryDisplayBean extends Category {
	private static final long serialVersionUID = 1L;
	// 管理者権限情報
	private final CategoryAdminAuthority categoryAuthority;

	/**
	 * コンストラクタ。
	 * @param id
	 * @param categoryAuthority
	 */
	public CategoryDisplayBean(final Long id,
			final CategoryAdminAuthority categoryAuthority) {
		super(id);
		this.categoryAuthority = categoryAuthority;
	}

	/**
	 * カテゴリ権限を設定するためのメソッド。処理は何も行わない。
	 * @param categoryId
	 * @param authority
	 */
	public void setAuthorities(final Integer categoryId, final CategoryAdminAuthority authority) throws Exception {
	}

	public CategoryAdminAuthority getCategoryAuthority() {
		return this.categoryAuthority;
	}

	public boolean isCreatable() {
		// Delegates to the authority, so a bean built with a null authority throws
		// NullPointerException here.
		return this.categoryAuthority.isCreatable();
	}
}
