package jp.co.fenritia.hibiki.smartdb.button.layoutblock;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.FormBlock;

/**
 * レイアウトブロックの編集画面に表示するレイアウトブロック操作ボタンを操作するEPインターフェースです。
 *
 */
public interface LayoutBlockOperationButtonFactory {
	/**
	 * レイアウトブロック編集画面に表示する操作ボタンのリストを返します。
	 * @param binder レイアウトバインダ
	 * @param block 編集対象のレイアウトブロック
	 * @return 操作ボタンのリスト
	 */
	public List<OperationButton> getOperationButtonList(Binder binder, FormBlock block);

	/**
	 * レイアウトブロック編集画面に埋め込むベロシティテンプレートを追加で返します。
	 * @param binder レイアウトバインダ
	 * @return テンプレートHTML
	 */
	public String getExtraVelocityTemplates(Binder binder);
}
