package jp.co.fenritia.hibiki.workflow.struts.extension;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;

/**
 * activityインスタンスのセッションストアをリセットしたいケースのために
 * 拡張ポイントを用意する.<br/>
 * インスタンスが生成されたあとに動的にパラメータを追加する場合に用いる.<br/>
 *
 */
public interface ActivityDefinitionActionExtension {

	/**
	 * セッションから取り出した、または新規作成されたアクティビティインスタンスに動的に
	 * パラメータ或いは値を直接セットするような場合に用いる.
	 */
	WfIndividualActivity resetIndividualActivity(WfIndividualActivity individual,HttpServletRequest request);
}
