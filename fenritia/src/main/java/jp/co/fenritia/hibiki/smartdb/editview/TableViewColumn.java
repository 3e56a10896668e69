/*
 * Adds two things to the cabinet column interface: a category check, and a row number for columns
 * shown full width on a line of their own. It also holds the string keys used to read and save a
 * document's lock status, lock account and lock date.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

/**
 * リストビューのカラム情報を定義するためのインターフェイス
 */
public interface TableViewColumn extends jp.co.fenritia.insuite.smartcab.TableViewColumn{

	/** 文章保護ステータス取り出し/保存キー*/
	public static final String COMMON_INFO_KEY_DOCUMENT_LOCK = "lock";
	public static final String DOCUMENT_LOCK_STATUS = "lockStatus";
	public static final String DOCUMENT_LOCK_ACCOUNT = "lockAccount";
	public static final String DOCUMENT_LOCK_DATE = "lockDate";

	/** このカラムがカテゴリ設定によるものかを判定する@return カテゴリに設定されたアイテムであればtrue。それ以外ならfalse */
	public boolean isCategory();

	/** このカラムで、その行を1行全幅で表示する場合の行番号を取得する@return 1行全幅での表示の場合のみに設定された行番号を返却*/
	public int getDisplayedRowNum();

	/** このカラムで、その行を1行全幅で表示する場合の行番号を設定する@param displayedRowNum 1行全幅での表示位置を行番号で設定する(上を0に)*/
	public void setDisplayedRowNum(int displayedRowNum);
}
