package jp.co.fenritia.hibiki.workflow.instance;

/**
 * 処理したプロセスの一覧の1行：プロセスと、その現在のアクティビティ。
 */
public class WfFinishedProcessAndActivity extends WfStartedProcessAndActivity {
}
