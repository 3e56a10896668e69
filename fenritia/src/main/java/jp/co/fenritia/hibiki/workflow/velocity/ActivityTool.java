/*
 * Builds display strings for workflow activity definitions and transition arrows in templates:
 * titles, icon paths, names, arrow labels and keys, and process-variable names. Fixed wording
 * comes from the inherited text source with the "Wf" bundle, and user-entered strings are passed
 * through escapeXml. A null activity or arrow gives an empty string, except activityIcon, which
 * returns the null icon path.
 */
package jp.co.fenritia.hibiki.workflow.velocity;

import jp.co.fenritia.hibiki.toolbox.html.BasicTool;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_End;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_Start;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityUtil;
import jp.co.fenritia.hibiki.workflow.process.WfTransitionArrow;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;

public class ActivityTool extends BasicTool {
	/**
	 * コンストラクタ
	 * @param session Session
	 */
	public ActivityTool(Session session) {
		super(session);
	}

	/**
	 * コンストラクタ
	 */
	public ActivityTool() {
		// Binds to the session that SessionValidator gives for the current request.
		super(SessionValidator.getRequestSession());
	}
	
	/**
	 * タイトルを生成
	 * @param activity アクティビティ
	 * @return タイトル
	 */
	public String activityTitle (WfActivityDefinition activity) {
		StringBuilder sb = new StringBuilder();
		if (activity != null) {
			// Start and end are checked before the title, so they always show their fixed
			// localized labels even when a title is set.
			if (activity.isStartActivity()) {
				sb.append(text.get("process.startProcess", "Wf"));
			}
			else if (activity.isEndActivity()) {
				sb.append(text.get("process.endProcess", "Wf"));
			}
			else if (StringUtils.isEmpty(activity.getTitle())) {
				sb.append(text.get("activity.defaultNewTitle", "Wf"));
			}
			else {
				// Only the user-entered title is escaped; localized labels are appended as they
				// are.
				sb.append(StringFormatter.escapeXml(activity.getTitle()));
			}
		}
		return sb.toString();
	}
	
	/**
	 * アイコン画像のファイル名を生成
	 * @param activity アクティビティ
	 * @return アイコン画像のファイル名
	 */
	public String activityIcon (WfActivityDefinition activity) {
		String icon;
		if (activity != null) {
			if (activity.isStartActivity()) {
				icon = "ico_act_start";
			}
			else if (activity.isEndActivity()) {
				icon = "ico_act_end";
			}
			else {
				WfIndividualActivity individual = activity.getIndividualActivity();
				if (individual != null) {
					// Matching uses substrings of the simple class name, so any class whose name
					// contains one of these markers gets that icon.
					String name = individual.getClass().getSimpleName();
					if (name.indexOf("WfActivity_SimpleTask") >= 0) {
						icon = "ico_act_simtask";
					}
					else if (name.indexOf("WfActivity_SimpleRobot") >= 0) {
						icon = "ico_act_simrobot";
					}
					else if (name.indexOf("WfActivity_DocumentTask") >= 0) {
						icon = "ico_act_doctask";
					}
					else if (name.indexOf("WfActivity_CreateDocumentRobot") >= 0) {
						icon = "ico_act_docrobot";
					}
					else if (name.indexOf("WfActivity_DocumentApprovalTask") >= 0) {
						icon = "ico_act_apptask";
					}
					else if (name.indexOf("WfActivity_SanctionRoute") >= 0) {
						// Sanction routes share the approval task icon.
						icon = "ico_act_apptask";
					}
					else {
						icon = "ico_act_othtask";
					}
				}
				else {
					icon = "ico_act_null";
				}
			}
		}
		else {
			icon = "ico_act_null";
		}
		// For example, a start activity gives "workflow/ico_act_start".
		return "workflow/" + icon;
	}

	/**
	 * 名前を生成
	 * @param activity アクティビティ
	 * @return 名前
	 */
	public String activityName (WfActivityDefinition activity) {
		StringBuilder sb = new StringBuilder();
		if (activity != null) {
			WfIndividualActivity individual = activity.getIndividualActivity();
			// The bracketed type prefix is added only for ordinary activities with an individual
			// activity; its text is looked up by the individual's full class name.
			if (activity.isStartActivity() == false && activity.isEndActivity() == false && individual != null) {
				sb.append(text.get("format.brackets", "Wf"
						, text.get(individual.getClass().getName(), "Wf")));
			}
			sb.append(activityTitle(activity));
		}
		return sb.toString();
	}

	/**
	 * ラベルを生成
	 * @param arrow アクティビティ間の接続線
	 * @return ラベル
	 */
	public String arrowLabel (WfTransitionArrow arrow) {
		StringBuilder sb = new StringBuilder();
		if (arrow != null) {
			// An empty or null label falls back to the localized default label.
			if (StringUtils.isEmpty(arrow.getLabel())) {
				sb.append(text.get("arrow.defaultLabel", "Wf"));
			}
			else {
				sb.append(StringFormatter.escapeXml(arrow.getLabel()));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Arrow.getKey()の値を括弧で囲んで生成
	 * @param arrow アクティビティ間の接続線
	 * @return Arrow.getKey()の値を括弧で囲んだ文字列
	 */
	public String arrowKey (WfTransitionArrow arrow) {
		StringBuilder sb = new StringBuilder();
		if (arrow != null) {
			if (StringUtils.isNotEmpty(arrow.getKey())) {
				// An empty key gives an empty string; for example, key "A" gives "[A]".
				sb.append('[').append(StringFormatter.escapeXml(arrow.getKey())).append(']');
			}
		}
		return sb.toString();
	}
	
	/**
	 * Activity定義が開始・終了アクティビティか判定
	 * @param def Activity定義
	 * @return 開始・終了アクティビティならtrue
	 */
	public boolean isStartOrEndActivity (WfActivityDefinition def) {
		// Decides by the individual activity's type through WfIndividualActivityUtil, not by the
		// isStartActivity/isEndActivity flags.
		return WfIndividualActivityUtil.isType(def, WfActivity_Start.class)
				||
			WfIndividualActivityUtil.isType(def, WfActivity_End.class);
	}

	public String targetPVarDisplayName (String pvarName) {
		String displayName;
		if (StringUtils.isNotEmpty(pvarName)) {
			displayName = pvarName;
		}
		else {
			// An empty or null name falls back to the localized no-selection text.
			displayName = text.get("activity.definition.selectDocument.noSelection", "Wf");
		}
		// Both the name and the fallback text are escaped.
		return StringFormatter.escapeXml(displayName);
	}
	
}
