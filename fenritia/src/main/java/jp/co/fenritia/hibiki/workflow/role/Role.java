package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * 指定されたワークフローコンテキストに相対する{@link AccountList}を返します。
 * ロールを指定出来るプロパティで、特殊ロールが必要な場合にはこのインターフェイスを実装します。
 */
public interface Role {

    /**
     * 指定されたワークフローコンテキストに相対する{@link AccountList}を返します。
     *
     * @param context ワークフローコンテキスト
     * @return ワークフローコンテキストに相対する{@link AccountList}
     */
    public AccountList toAccountList(WorkflowContext context);

    /**
     * プロセス定義に設定されたこのロールの設定を検証します。
     *
     * @param defContext プロセス定義コンテキスト
     * @param validator バリデータ
     * @param propertyName プロパティ名
     */
    public void validate(WorkflowDefinitionContext defContext,
            Validator validator, String propertyName);
}
