/*
 * Column that stores a full-width row number, Integer.MAX_VALUE until set. It counts as a category
 * when its form item is a CategoryItem. toString gives the key for common-info columns and the
 * item's pretty handle for all others.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import jp.co.fenritia.hibiki.smartdb.category.CategoryItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;

/**
 * リストビューのカラム情報を保持するためのクラス
 */
public class TableViewColumnImpl extends jp.co.fenritia.insuite.smartcab.impl.tview.TableViewColumnImpl implements TableViewColumn{

	/** 親クラスのコンストラクタを呼び出す。
	 * @param cabinet　キャビネット
	 */
	public TableViewColumnImpl(SmartCabinet cabinet) {
		super(cabinet);
	}

	/** カラムが1行全幅表示の場合に表示する行No.(上から0,1,...) */
	private int displayedRowNum = Integer.MAX_VALUE;

	/** 1行全幅表示を行う場合の行No.(上から0,1,...)を取得 @return 設定された行番号を返却([0-max]) */
	@Override
	public int getDisplayedRowNum() {
		// Returns Integer.MAX_VALUE when setDisplayedRowNum has never been called.
		return displayedRowNum;
	}

	/** 1行全幅表示を行う場合の行No.(上から0,1,...)を設定 @param displayedRowNum 設定したい行番号(0-)*/
	@Override
	public void setDisplayedRowNum(int displayedRowNum) {
		this.displayedRowNum = displayedRowNum;
	}

	/** このカラムがカテゴリ項目による設定かどうか */
	@Override
	public boolean isCategory()
	{
		// Returns false when the form item is null, because instanceof is false for null.
		return this.getFormItem() instanceof CategoryItem;
	}

	/**
	 * 表示文字列を種別0ならキー、それ以外はカラムに対応したアイテムの名前にする
	 */
	@Override
	public String toString(){
		// Every type other than COMMON_INFO needs a form item; a null item would throw
		// NullPointerException here.
		if(this.getType() == TableViewColumn.COMMON_INFO)
			return this.getKey();
		else
			return this.getFormItem().getPrettyHandle();
	}

}
