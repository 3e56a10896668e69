package jp.co.fenritia.insuite.smartcab.impl;

import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;

import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 何も操作を行わないNullアイテムを提供します。
 * Nullアイテムはデータを持ちません。また、コントロールに関わる値を持ちません。
 *
 */
public class NullItem extends AbstractFormItem {
	/**
	 * タイプディスクリプタ
	 */
	public static final String TYPE_DESCRIPTOR = "Null";

	public AbstractFormItemData createNewDataObject(SmartDatabase database) {
		// The data object is a LabelData. When there is no database, the database id in the
		// signature is 0.
		AbstractFormItemData data = new LabelData();
		data.setSignature(database != null ? database.getId() : 0L,
				data.getRecordId(),
				this.getId(),
				this.getDefId());

		return data;
	}

	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	@Override
	protected Element marshalizeItem(Document dom) throws Exception {
		// Only the common item attributes are written, because this item has no settings of its
		// own.
		Element itemElement = super.createItemElement(dom);
		return itemElement;
	}

	/**
	 * ブロックの可変プロパティを、htmlリクエストに記録されている値で更新します。
	 * このアイテムに対しては、すべてのHttpFormParametersに対して何もしません。
	 *
	 * @param param HTMLリクエストを表すオブジェクト
	 * @param form 親であるフォーム
	 * @param isFirstTime 画面表示開始時に呼び出されたかどうか。
	 */
	@Override
	public void setProperties(HttpFormParameters param, SmartForm form, boolean isFirstTime) {
		// 何もしない。
	}

	/**
	 * このオブジェクトを生成したSmartFormFactoryから共通のフォームから値の自動変換が可能な
	 * HTTPリクエストパラメータを検索して、FormItemDataを生成します。
	 * このクラスのデータは常に初期化/検索時の値を持ち続けていることを保証されますので、パラメータ
	 * 解析等を行いません。
	 *
	 * @param param HTTPリクエストパラメータを取り出すためのクラス
	 * @return 作成されたFormItemData
	 * @throws Exception SmartFormException なんらかのエラーが発生した場合
	 */
	@Override
	public AbstractFormItemData parseHttpFormParameters(HttpFormParameters param,
			SmartDatabase database, boolean isFirstTime) throws Exception {
		// The parameters are ignored, and a fresh LabelData with no signature is always returned.
		LabelData labelData = new LabelData();
		return labelData;
	}


	/**
	 * このアイテムにデータがすべて入力済みかどうかを調べます。
	 * 通常、このメソッドがtrueを返した場合は、このコントロールはユーザ入力が必要とされていないことに
	 * なります。
	 * このアイテムに対しては何もしません。
	 *
	 * @param messages 表示ユーザへの表示メッセージ
	 * @return 正当な値と認められてればtrue。
	 */
	public boolean isValid(ActionMessages messages) {
		// Always valid, and no messages are added.
		return true;
	}

	/**
	 * プライベートコンストラクタ。
	 */
	private NullItem() {
	}

	/**
	 * Elementオブジェクトから、NullItemクラスのインスタンスを生成します。
	 *
	 * @param form 所属フォーム。
	 * @param block このコントロールが属すブロック。
	 * @param itemElement このコントロールに関するItem要素。
	 * @return 生成されたインスタンス。
	 */
	public static NullItem createInstance(SmartForm form, FormBlock block, Element itemElement) {
		// The common properties are applied to an instance that starts empty.
		NullItem _item = createInstance();
		_item.setCommonProperties(form, block, itemElement);
		return _item;
	}

	/**
	 * 空のNullItemクラスのインスタンスを生成します。
	 *
	 * @return 生成されたインスタンス。
	 */
	public static NullItem createInstance() {
		return new NullItem();
	}

	@Override
	public boolean isSortable() {
		// Not sortable, which matches the null finder worker class below.
		return false;
	}

	/**
	 * FormItemFinderWorkerの派生クラスを返します。
	 * このクラスがisSortable/isSearchableではない場合、nullを返します。
	 * @return 本コントロールのデータを処理するFormItemFinderWorkerの派生クラス
	 */
	@Override
	protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
		// Null means no finder worker, so this item takes no part in search or sort.
		return null;
	}

	/**
	 * 指定されたフォーム、ブロックに自分自身のコピーを作成します。
	 * このメソッドの呼び出しでは、アイテムの設定内容はコピーされません。
	 *
	 * @param newForm  新しく所属するフォーム。
	 * @param newBlock 新しく所属するブロック。
	 * @param newItemId 設定するアイテムID。
	 * @return 生成されたインスタンス。
	 */
	@Override
	public AbstractFormItem cloneFormItem(SmartForm newForm, FormBlock newBlock, int newItemId) {
		// The item has no settings of its own, so the base copy is returned unchanged.
		AbstractFormItem item = (AbstractFormItem)super.createFormItem(newForm, newBlock);

		return item;
	}

	/*
	 * (非 Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem#parseHttpFormParametersForInsert(jp.co.fenritia.insuite.smartcab.HttpFormParameters, jp.co.fenritia.insuite.smartcab.SmartDatabase)
	 */
	@Override
	public FormItemData parseHttpFormParametersForInsert(
			HttpFormParameters param, SmartDatabase database)
	throws Exception {
		// Insert parsing is the same as normal parsing with isFirstTime false.
		return parseHttpFormParameters(param, database, false);
	}

}
