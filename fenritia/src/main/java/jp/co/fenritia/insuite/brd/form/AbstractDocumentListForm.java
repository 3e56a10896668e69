package jp.co.fenritia.insuite.brd.form;

import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.smartcab.DataRecord;

/**
 * 文書一覧用のフォームの抽象基底クラスです。
 */
public abstract class AbstractDocumentListForm extends _BRDActionForm {

	/**
	 * Fixed serialization ID. Changing it stops instances serialized under this value from being
	 * read back.
	 */
	private static final long serialVersionUID = 1L;

	private long binderId = 0;

	private int viewId = 0;

	private int postViewId = 0;

	/**
	 * Sort and paging beans start non-null, so views can read them before anything is bound. The
	 * setters below accept null and lose that guarantee.
	 */
	private SortBean sort = new SortBean();

	private PageBean<DataRecord> page = new PageBean<DataRecord>();

	/**
	 * Defaults to true, so a form whose frame flag is never set is treated as already shown inside
	 * a frame.
	 */
	private boolean frame = true;
	
	public boolean deletedDocumentGroupView = false;

	/**
	 * バインダIDを返します。
	 *
	 * @return バインダID
	 */
	public long getBinderId() {
		return binderId;
	}

	/**
	 * バインダIDを設定します。
	 *
	 * @param binderId バインダID
	 */
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	/**
	 * ビューIDを返します。
	 *
	 * @return ID
	 */
	public int getViewId() {
		return viewId;
	}

	/**
	 * ビュー一覧から選択されたviewIdの値を設定します。
	 *
	 * @param viewId ビューID
	 */
	public void setViewId(int viewId) {
		this.viewId = viewId;
	}

	/**
	 * ページング用のbeanを返します。
	 *
	 * @return ページング用のBean
	 */
	public PageBean<DataRecord> getPage() {
		return page;
	}

	/**
	 * ページング用のbeanを設定します。
	 *
	 * @param page ページングBean
	 */
	public void setPage(PageBean<DataRecord> page) {
		this.page = page;
	}

	/**
	 * ソート用のbeanを返します。
	 *
	 * @return ソート用のBean
	 */
	public SortBean getSort() {
		return sort;
	}

	/**
	 * ソート用のbeanを設定します。
	 *
	 * @param sort ソート用のBean
	 */
	public void setSort(SortBean sort) {
		this.sort = sort;
	}

	/**
	 * 選択ビューIDを返します。
	 *
	 * @return 選択したビューID
	 */
	public int getPostViewId() {
		return postViewId;
	}

	/**
	 * 選択ビューIDを設定します。
	 *
	 * @param postViewId 選択したビューID
	 */
	public void setPostViewId(int postViewId) {
		this.postViewId = postViewId;
	}

	/**
	 * すでにフレームの中に表示されているかどうかを判別します。
	 *
	 * @return フレームの中に表示されている場合 true
	 */
	public boolean isFrame() {
		return frame;
	}

	/**
	 * フレームの中に表示するかどうかを設定します。
	 *
	 * @param frame フレームの中に表示する場合 true
	 */
	public void setFrame(boolean frame) {
		this.frame = frame;
	}

	public boolean isDeletedDocumentGroupView() {
		return deletedDocumentGroupView;
	}

	public void setDeletedDocumentGroupView(boolean deletedDocumentGroupView) {
		this.deletedDocumentGroupView = deletedDocumentGroupView;
	}
}
