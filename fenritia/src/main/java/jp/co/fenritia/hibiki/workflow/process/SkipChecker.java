package jp.co.fenritia.hibiki.workflow.process;

import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;

/**
 * スキップボタンの条件を取得する.
 *
 */
public interface SkipChecker {

	/**
	 * 活動機能メニュー（自分の未着）で、スキップボタンが表示されるかの制御を行う.
	 * @param startedProcess 実行中のインスタンス
	 * @param startedActivity このユーザのアクティビティ
	 * @return 表示する場合はtrue
	 */
	public boolean canSkip(WfStartedProcess startedProcess, WfStartedActivity startedActivity);

	/**
	 * スキップダイアログ起動時、メッセージを上部に表示する.
	 * @return messages.propertiesに記載されたメッセージID
	 */
	public String getMessageKey();
}
