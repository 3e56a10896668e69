package jp.co.fenritia.hibiki.workflow.process;

import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;

/**
 * 再取得ボタン押下の条件を取得する.
 *
 */
public interface RegainChecker {

	/**
	 * 活動機能メニュー（自分の未着）で、再取得ボタンが表示されるかの制御を行う.
	 * @param startedActivity このユーザのアクティビティ
	 * @return 表示する場合はtrue
	 */
	public boolean canShowRegainButton(WfStartedActivity startedActivity);

}
