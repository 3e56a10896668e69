/*
 * Declares a memberless marker type that activity classes can implement.
 */
package jp.co.fenritia.hibiki.workflow.activity;

public interface DocumentActivity {
}
