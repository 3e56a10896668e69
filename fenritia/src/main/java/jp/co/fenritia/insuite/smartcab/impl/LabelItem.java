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
 * ビジネス情報（項目データ作成）（ラベル項目）
 * 
 */
public class LabelItem extends AbstractFormItem {
    
    /** ラベル項目のタイプディスクリプタ */
    public static final String TYPE_DESCRIPTOR = "Label";

    /**
     * コンストラクタ
     */
    protected LabelItem() {
    }

    /**
     * 静的項目かどうかを返す。 ラベル項目は静的項目なのでtrueを返す。
     * 
     * @return 常にtrue
     */
    @Override
    public boolean isStaticItem() {
        // A label holds no input value, so it is always treated as a static item.
        return true;
    }
    
    /**
     * 項目のタイトルと項目入力説明を隠すかどうかを返す。ラベル項目の場合はtrueを返す。
     * 
     * @return ラベル項目の場合はtrue
     */
    @Override
    public boolean hideTitleAndDescription() {
    	// The label text is the whole display, so the usual title and input description are always
    	// hidden.
    	return true;
    }
    
    /**
     * テーブル構造を踏襲しないフルワイドで項目表示させるかどうかを返す。
     * 
     * @return trueの場合フルワイドで項目表示する
     */
    @Override
    public boolean isFullWidthHtml() {
    	// Labels are always drawn across the full width instead of inside the table layout.
    	return true;
    }
    
    /**
     * Returns an instance of LabelItem.
     * 
     * @return LabelItemのインスタンス。
     * 
     */
    public static LabelItem createInstance() {
        return new LabelItem();
    }
    
    /**
     * Returns an instance of LabelItem.
     * 
     * @param form このフォーム項目を保有するフォーム。
     * @param block このフォーム項目を保有するフォームブロック。
     * @param itemElement 項目要素のDomNode。
     * @return LabelItemのインスタンス。
     * 
     */
    public static LabelItem createInstance(SmartForm form,FormBlock block,Element itemElement) {
        // The constructor is protected, so instances come from these factories; this one also
        // fills the shared properties from the item element.
        LabelItem _item = new LabelItem();
        _item.setCommonProperties(form,block,itemElement);
        return _item;
    }

    /**
     * データベース部品用の新しい空のFormItemDataオブジェクトを生成する。
     *  
     * @param database 項目データから情報を取得するデータベース部品
     * @return 新しい空のFormItemDataオブジェクト
     */
    public AbstractFormItemData createNewDataObject(SmartDatabase database) {
        LabelData data = new LabelData();
        // A null database gives database id 0L. The record id comes from the new LabelData's own
        // default, since no record exists yet.
        data.setSignature(database != null ? database.getId() : 0L,data.getRecordId(),getId(),getDefId());
        return data;
    }

    /**
     * 継承されたサブクラスを意味する項目タイプディスクープタを返却するためのメソッド。 <br>
     * Returns itemDescriptor.
     * 
     * @return Returns the itemDescriptor.
     */
    public String getTypeDescriptor() {
        return TYPE_DESCRIPTOR;
    }

    /**
     * 項目要素を作成し、それを返す。
     * 
     * @param dom Domインスタンス。
     * @return ラベル項目要素
     * @throws Exception dom系例外
     *             
     */
    protected Element marshalizeItem(Document dom) throws Exception {
        // Only the shared item element is produced; a label writes no type-specific child
        // elements.
        Element itemElement = super.createItemElement(dom);

        return itemElement;
    }

    /**
     * このフォーム項目定義に適合するフォーム項目データを作成し、それを返す。
     * ラベル項目では入力データを読み取らず、空のデータを返す。
     * 
     * @param param ブラウザから送信される入力データ読み取り 用クラス。
     * @param database このフォームを収容していたデータ レコード群
     * @param isFirstTime 本項目では使用しない
     * @return フォーム項目データ
     * @throws Exception
     *             
     */
    public AbstractFormItemData parseHttpFormParameters( HttpFormParameters param, SmartDatabase database, boolean isFirstTime) throws Exception {

        // The parameters, database and isFirstTime are ignored. Unlike createNewDataObject, no
        // signature is set on this data.
        LabelData labelData = new LabelData();

        return labelData;
    }

    /**
     * このフォーム項目定義にHTTPパラメータに適合したプロパティを設定する。
     * ラベル項目では何も行わない。
     * 
     * @param param ブラウザから送信される入力データ読み取り 用クラス。
     * @param form このフォーム項目を掌握するフォーム。
     * @param isFirstTime 本項目では使用しない
     */
    public void setProperties(HttpFormParameters param,SmartForm form,boolean isFirstTime) {
    }

    /**
     * 設定された値が有効かどうかを判定する。
     * 
     * @param messages ActionMessages
     * @return ターゲットとなる設定値が有効な場合にtrue、 無効の場合falseを返す。
     */
    public boolean isValid(ActionMessages messages) {
        return true;
    }

    /**
     * ソーティング可能かどうかを返す。
     * 
     * @return ソーティング可能な場合にtrue、 不可能の場合falseを返す。
     */
    public boolean isSortable() {
        return false;
    }

    /**
     * 項目が検索可能かどうかを返す。
     * 
     * @return 本項目が検索可能な場合にtrue、 不可能の場合falseを返す。
     */
    public boolean isSearchable() {
        return false;
    }

    /**
     * フォーム項目ファインダ worker のクラスを返却する。
     * 本項目ではnullを返す。
     * 
     * @return フォーム項目ファインダ worker の クラス。
     */
    protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
        // No finder worker exists for labels, which fits isSearchable returning false.
        return null;
    }

	@Override
	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block,
			int newItemId) {
		
        // newItemId is not used here. The copy comes from the shared createFormItem for the given
        // form and block.
        return (AbstractFormItem)super.createFormItem(form,block);
	}

    /**
     * 項目の内容をインサートするためのデータ構造をブラウザから送信される入力データから取得し、
     * フォーム項目 (FormItemData)内へ格納した後、 その結果を返す。
     * 
     * @param param ブラウザから送信される入力データ読み取り 用クラス。
     * @param database インサートの対象となるデータベース部品
     * @return 入力された項目をフォーム項目（FormItemData）のデータ型へ変換させたインスタンス。
     * 
     */
    public FormItemData parseHttpFormParametersForInsert(HttpFormParameters param, SmartDatabase database) throws Exception {

        // Insert parsing passes isFirstTime as false, so it gives the same empty LabelData as
        // ordinary parsing.
        return parseHttpFormParameters(param,database,false);
    }
}
