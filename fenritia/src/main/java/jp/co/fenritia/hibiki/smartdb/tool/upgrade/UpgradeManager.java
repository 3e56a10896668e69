package jp.co.fenritia.hibiki.smartdb.tool.upgrade;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.tool.Console;

/**
 * アップグレード処理の実行振り分けManager
 *
 * 各アップグレード処理はこのインターフェースを実装する必要がある。
 *
 */
public interface UpgradeManager {

	/**
	 * チェック実行
	 *
	 * <pre>
	 *   ユーザー入力値に従い処理する想定
	 *   原則{@link #getCandidateList()}で定義する{@link String}配列の先頭２項目を除いた引数を対象
	 * </pre>
	 *
	 * @param console	入力内容
	 * @param args		実行引数（本メソッド呼び出し時点で"upgrade"と判明済のもの）
	 */
	public void check(Console console, String[] args);

	/**
	 * 実行
	 *
	 * <pre>
	 *   ユーザー入力値に従い処理する想定
	 *   原則{@link #check(Console, String[])}と同一の引数
	 * </pre>
	 *
	 * @param console	入力内容
	 * @param args		実行引数（本メソッド呼び出し時点で"upgrade"と判明済のもの）
	 */
	public void exec(Console console, String[] args);

	/**
	 * 対象すべての処理に関するチェック実行
	 *
	 * <pre>
	 *   ユーザー入力を仲介せず、当該処理に関する対象すべてを処理する想定である
	 * </pre>
	 *
	 * @param console	入力内容
	 */
	public void checkAll(Console console);

	/**
	 * 対象すべての処理に関する実行
	 *
	 * <pre>
	 *   ユーザー入力を仲介せず、当該処理に関する対象すべてを処理する想定である
	 * </pre>
	 *
	 * @param console	入力内容
	 */
	public void execAll(Console console);

	/**
	 * 本処理に関するチェック用コマンドUsage情報を返却する。
	 *
	 * @return				コマンドUsage情報
	 * @throws Exception	MessageTool周り
	 */
	public List<String> getCheckUsages() throws Exception;

	/**
	 * 本処理に関する実行用コマンドUsage情報を返却する。
	 *
	 * @return				コマンドUsage情報
	 * @throws Exception	MessageTool周り
	 */
	public List<String> getExecUsages() throws Exception;

	/**
	 * 本処理に関するユーザー入力（文字列）の定義セットを返す。
	 *
	 * <pre>
	 *   [String第一引数] [String第二引数] [...残りの引数...]
	 * </pre>
	 *
	 * @return ユーザー入力の定義セット
	 */
	public List<String> getCandidateList();

	/**
	 * 指定された引数で担当処理か否かを判定する。
	 *
	 * @param args		引数群
	* @return 自身の引数であればtrue
	 */
	public boolean isMyCommand(String[] args);

	/**
	 * 現在最新を向いているか否かを判定する。
	 *
	 * <pre>
	 *   原則、対象自体を検索するだけだが、その入手方法に依存する。
	 * </pre>
	 *
	 * @return 最新状態を向いている場合true
	 * @throws Exception
	 */
	public boolean isUpToDate() throws Exception;

	/**
	 * 当処理管轄範囲内の更新対象がすべて向いている版に対して
	 * 無処理であることを伝える
	 *
	 * <pre>
	 *   対象自体を検索するだけだが、その入手方法に依存する。
	 * </pre>
	 *
	 * @param console	入力内容
	 */
	public void printEverythingUpToDateMessage(Console console);
}
