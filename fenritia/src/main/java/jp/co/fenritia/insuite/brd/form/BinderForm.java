package jp.co.fenritia.insuite.brd.form;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.selector.SelectorBean;
import jp.co.fenritia.insuite.system.utils.DateSelector;

/**
 * バインダの編集フォームです。
 *
 */
public class BinderForm extends _BRDActionForm {

	/**
	 * Fixed serialization ID. Changing it stops instances serialized under this value from being
	 * read back.
	 */
	private static final long serialVersionUID = -819846831339566159L;

	// 定義
	private Long binderId = null;

	private Binder binder = null;

	private int type = 1;

	private String name = null;

	private String phoneticName = null;

	private String description = null;

	private long parentId = 0;

	private boolean restrictView = false;

	private boolean restrictViewBasic = false;

	private DateSelector validityTermBegin = null;

	private DateSelector validityTermEnd = null;

	// 一覧化
	private SelectorBean selector = new SelectorBean();

	/**
	 * Final, so the sort and paging state can be changed through the getters but never replaced.
	 */
	private final SortBean sort = new SortBean();

	private final jp.co.fenritia.insuite.common.form.PageBean<Binder> page = new jp.co.fenritia.insuite.common.form.PageBean<Binder>();

	// アクセス権
	private String[] permitCreate;

	private String[] permitRead;

	private String[] permitUpdate;

	private String[] permitDelete;

	private String[] permitBulkOperation;

	// 排他制御用
	private String lastUpdDate;
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	private String key;

	private String transactionId = "";

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * バインダの種類を取得する。
	 *
	 * @return バインダの種類
	 */
	public int getType() {
		return type;
	}

	/**
	 * バインダの種類を設定する。
	 *
	 * @param type バインダの種類
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * バインダの説明を取得する。
	 *
	 * @return 説明
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * バインダの説明を設定する。
	 *
	 * @param description 説明
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * バインダの名前を取得する。
	 *
	 * @return 名前
	 */
	public String getName() {
		return name;
	}

	/**
	 * バインダの名前を設定する。
	 *
	 * @param name 名前
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 親のバインダIDを取得する。
	 *
	 * @return 親のバインダID
	 */
	public long getParentId() {
		return parentId;
	}

	/**
	 * 親のバインダIDを設定する。
	 *
	 * @param parentId 親のバインダID
	 */
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	/**
	 * バインダの読み方を取得する。
	 *
	 * @return バインダの読み方
	 */
	public String getPhoneticName() {
		return phoneticName;
	}

	/**
	 * バインダの読み方を設定する。
	 *
	 * @param phoneticName バインダの読み方
	 */
	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}

	/**
	 * 制限付き公開かどうかを表すフラグを取得する。
	 * <p>
	 * 制限付き公開の場合は、アクセス権の設定で登録された人だけ閲覧可能。
	 * </p>
	 *
	 * @return 制限付き公開の場合はtrue
	 */
	public boolean isRestrictView() {
		return restrictView;
	}

	/**
	 * 制限付き公開かどうかを表すフラグを設定する。
	 * <p>
	 * 制限付き公開の場合は、アクセス権の設定で登録された人だけ閲覧可能。
	 * </p>
	 *
	 * @param restrictView 制限付き公開の場合はtrue
	 */
	public void setRestrictView(boolean restrictView) {
		this.restrictView = restrictView;
	}

	/**
	 * 制限付き公開で公開範囲を（企業の所属員）に変更するためのチェックボックスの状態を取得する。
	 *
	 * @return 制限付き公開で公開範囲を（企業の所属員）にするためのチェックボックスにチェックが入っているかどうか
	 */
	public boolean isRestrictViewBasic() {
		return restrictViewBasic;
	}

	/**
	 * 制限付き公開で公開範囲を（企業の所属員）に変更するためのチェックボックスの状態を設定する。
	 *
	 * @param restrictViewBasic 制限付き公開で公開範囲を（企業の所属員）にするためのチェックボックスにチェックが入っているかどうか
	 */
	public void setRestrictViewBasic(boolean restrictViewBasic) {
		this.restrictViewBasic = restrictViewBasic;
	}

	/**
	 * バインダIDを取得する。
	 *
	 * @return binderId バインダID
	 */
	public long getBinderId() {
		// An ID that was never set reads as 0, the same as an explicit 0.
		return binderId != null ? binderId.longValue() : 0;
	}

	/**
	 * バインダIDを設定する。
	 *
	 * @param binderId バインダID
	 */
	public synchronized void setBinderId(long binderId) {
		// Only positive IDs load a binder. For 0 or a negative ID the binder field keeps whatever
		// it held before, while binderId is still overwritten below.
		if (binderId > 0) {
			try {
				this.binder = BRD.getBinderFactory().loadBinder(binderId);
			} catch (BinderException e) {
				this.binder = null;
			}
		}
		this.binderId = new Long(binderId);
	}

	/**
	 * Shares the lock of setBinderId, so a reader waits until a running load has finished.
	 */
	public synchronized Binder getBinder() {
		return binder;
	}

	public void setBinder(Binder binder) {
		this.binder = binder;
	}

	/**
	 * 一覧化で用いる{@link SelectorBean}を取得する。
	 *
	 * @return {@link SelectorBean}
	 */
	@Override
	public SelectorBean getSelector() {
		return selector;
	}

	/**
	 * 一覧化で用いる{@link SelectorBean}を設定する。
	 *
	 * @param selector {@link SelectorBean}
	 */
	@Override
	public void setSelector(SelectorBean selector) {
		this.selector = selector;
	}

	/**
	 * ソート用の{@link SortBean}を取得する。
	 *
	 * @return {@link SortBean}
	 */
	public SortBean getSort() {
		return sort;
	}

	/**
	 * ページング用の{@link jp.co.fenritia.insuite.common.form.PageBean}を取得する。
	 *
	 * @return {@link jp.co.fenritia.insuite.common.form.PageBean}
	 */
	public jp.co.fenritia.insuite.common.form.PageBean<Binder> getPage() {
		return page;
	}

	/**
	 * バインダの有効期限の指定に使う日付を取得する。
	 *
	 * @return 日付指定を管理する {@link DateSelector}
	 */
	public DateSelector getValidityTermBegin() {
		return validityTermBegin;
	}

	/**
	 * バインダの有効期限の指定に使う日付を設定する。
	 *
	 * @param validityTermBegin 日付指定を管理する {@link DateSelector}
	 */
	public void setValidityTermBegin(DateSelector validityTermBegin) {
		this.validityTermBegin = validityTermBegin;
	}

	/**
	 * バインダの有効期限の指定に使う日付の2つ目を取得する。
	 *
	 * @return 日付指定を管理する {@link DateSelector}
	 */
	public DateSelector getValidityTermEnd() {
		return validityTermEnd;
	}

	/**
	 * バインダの有効期限の指定に使う日付の2つ目を設定する。
	 *
	 * @param validityTermEnd 日付指定を管理する {@link DateSelector}
	 */
	public void setValidityTermEnd(DateSelector validityTermEnd) {
		this.validityTermEnd = validityTermEnd;
	}

	/**
	 * バインダの文書作成権限を管理する汎用グループを返します。
	 *
	 * @return groupIdの配列
	 */
	public String[] getPermitCreate() {
		return permitCreate;
	}

	/**
	 * バインダの文書作成権限を管理する汎用グループを設定します。
	 *
	 * @param permitCreate groupIdの配列
	 */
	public void setPermitCreate(String[] permitCreate) {
		this.permitCreate = permitCreate;
	}

	/**
	 * バインダの文書削除権限を管理する汎用グループを返します。
	 *
	 * @return groupIdの配列
	 */
	public String[] getPermitDelete() {
		return permitDelete;
	}

	/**
	 * バインダの文書削除権限を管理する汎用グループを設定します。
	 *
	 * @param permitDelete groupIdの配列
	 */
	public void setPermitDelete(String[] permitDelete) {
		this.permitDelete = permitDelete;
	}

	/**
	 * バインダの文書閲覧権限を管理する汎用グループを返します。
	 *
	 * @return groupIdの配列
	 */
	public String[] getPermitRead() {
		return permitRead;
	}

	/**
	 * バインダの文書閲覧権限を管理する汎用グループを設定します。
	 *
	 * @param permitRead groupIdの配列
	 */
	public void setPermitRead(String[] permitRead) {
		this.permitRead = permitRead;
	}

	/**
	 * バインダの文書更新権限を管理する汎用グループを返します。
	 *
	 * @return groupIdの配列
	 */
	public String[] getPermitUpdate() {
		return permitUpdate;
	}

	/**
	 * バインダの文書更新権限を管理する汎用グループを設定します。
	 *
	 * @param permitUpdate groupIdの配列
	 */
	public void setPermitUpdate(String[] permitUpdate) {
		this.permitUpdate = permitUpdate;
	}

	/**
	 * バインダの一括処理を複数実行する権限を管理する汎用グループを返します。
	 *
	 * @return groupIdの配列
	 */
	public String[] getPermitBulkOperation() {
		return permitBulkOperation;
	}

	/**
	 * バインダの一括処理を複数実行する権限を管理する汎用グループを設定します。
	 *
	 * @param permitBulkOperation groupIdの配列
	 */
	public void setPermitBulkOperation(String[] permitBulkOperation) {
		this.permitBulkOperation = permitBulkOperation;
	}

	/**
	 * HttpServletRequestから設定したい値を取り出すためのメソッド
	 *
	 * @param request {@link HttpServletRequest}
	 */
	public void parseHttpParameters(HttpServletRequest request) {
		this.validityTermBegin = DateSelector.parseHttpParameters(request,
				"validityTermBegin", 0, false);
		this.validityTermEnd = DateSelector.parseHttpParameters(request,
				"validityTermEnd", 1, false);
		// Applies only to an end date with a year after 1900 that is valid but has a negative
		// hour. Such an end is moved forward by one day, e.g. 00:00 on the 10th becomes 00:00 on
		// the 11th, so a midnight date then covers the whole selected day.
		if (this.validityTermEnd != null
				&& this.validityTermEnd.getSelectedYear() > 1900
				&& this.validityTermEnd.isValid()
				&& this.validityTermEnd.getSelectedHour() < 0
				&& this.validityTermEnd.getSelectedDate() != null) {
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range, so the int product does
			// not overflow before it is added to the long time. It is a fixed 24 hours, not a
			// calendar day, so across a daylight-saving change the result lands an hour away from
			// midnight.
			this.validityTermEnd.setSelectedDate(new Date(this.validityTermEnd
					.getSelectedDate().getTime() + 24 * 60 * 60 * 1000));
		}
	}

	public String getLastUpdDate() {
		return lastUpdDate;
	}

	public void setLastUpdDate(String lastUpdDate) {
		this.lastUpdDate = lastUpdDate;
	}
}
