/*
 * An ordered list of parsed workflow statements that forms the block an event handler runs. check
 * validates each statement against a definition context, handle runs the statements in list order,
 * and toLocalizedDefinitionHtml renders them as a numbered HTML table.
 */
package jp.co.fenritia.hibiki.workflow.action;

import java.util.ArrayList;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.statement.WfAbstractStatement;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

/**
 * ステートメントリスト
 */
public class WfStatementList
    extends ArrayList<WfAbstractStatement>
    implements WfLocalizedDefinitionHtml {

    /**
     * @see java.util.ArrayList#ArrayList()
     */
    public WfStatementList() {
        super();
    }

    private static final long serialVersionUID = 1L;

    /**
     * ステートメントを実行する
     * 
     * @throws AbortProcessException 処理の異常終了時
     */
    public void handle(WorkflowContext context) {

        for (final WfAbstractStatement statement : this) {
            // The process lock is refreshed before every statement. An exception from any
            // statement, such as AbortProcessException, stops the loop and skips the statements
            // after it.
            context.updateProcessLock();
            statement.handle(context);
        }
    }

    /**
     * 定義と実態が整合しているかチェック
     * 
     * @param context
     * @throws ActionErrorException
     */
    public void check(WorkflowDefinitionContext context)
        throws ActionErrorException {
        // The first statement that throws ActionErrorException ends the check, so only the first
        // error is reported.
        for (final WfAbstractStatement statement : this) {
            statement.check(context);
        }
    }

    @Override
    public String toLocalizedDefinitionHtml() {
        final StringBuffer buf = new StringBuffer();
        buf.append("<!-- StatementList BEGIN -->");
        buf.append("<table border=0 cellspacing=0 cellpadding=2>\n");
        // Rows are numbered from 1, so three statements give "1.", "2." and "3."; an empty list
        // still produces an empty table.
        int i = 1;
        for (final WfAbstractStatement statement : this) {
            buf.append("<!-- Statement BEGIN -->");
            buf.append("<tr valign=\"top\"><td>" + i + ".</td><td>\n");
            buf.append(statement.toLocalizedDefinitionHtml());
            buf.append("</td></tr>");
            buf.append("<!-- Statement END -->\n");
            i++;
        }
        buf.append("</table>");
        buf.append("<!-- StatementList END -->\n");
        return buf.toString();
    }
}
