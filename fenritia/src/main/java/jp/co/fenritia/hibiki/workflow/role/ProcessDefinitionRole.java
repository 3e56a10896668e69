/*
 * Base for roles resolving to the accounts that hold a given permission on the running process's
 * definition, with one nested subclass per permission constant of the same-named type in the
 * process package. Resolution looks up the latest revision by the definition's number, falls back
 * to the current definition when there is none, and asks that definition's facade for the accounts
 * of the bound permission.
 */
package jp.co.fenritia.hibiki.workflow.role;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * このロールはプロセス定義に対する以下のような宣言ロールの抽象クラスです。
 * <p>
 * {@link STARTER}<br>
 * {@link VIEWER}<br>
 * {@link ADMIN}<br>
 * {@link INSTANCE_ADMIN}<br>
 * {@link INSTANCE_EXTRA_VIEWER}<br>
 */
public abstract class ProcessDefinitionRole implements Role {

    /**
     * Each nested class has a public no-arg constructor, so RoleManager.fromString can rebuild it
     * from its binary name, such as ProcessDefinitionRole$STARTER.
     */
    public static final class STARTER extends ProcessDefinitionRole {
        public STARTER() {
            super(jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole.STARTER);
        }
    }

    public static final class VIEWER extends ProcessDefinitionRole {
        public VIEWER() {
            super(jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole.VIEWER);
        }
    }

    public static final class ADMIN extends ProcessDefinitionRole {
        public ADMIN() {
            super(jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole.ADMIN);
        }
    }

    public static final class INSTANCE_ADMIN extends ProcessDefinitionRole {
        public INSTANCE_ADMIN() {
            super(jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole.INSTANCE_ADMIN);
        }
    }

    public static final class INSTANCE_EXTRA_VIEWER extends ProcessDefinitionRole {
        public INSTANCE_EXTRA_VIEWER() {
            super(jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER);
        }
    }

    /**
     * Fully qualified because its simple name is the same as this class's.
     */
    private final jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole role;

    /**
     * Package-private, so only code in this package can add further permission subclasses.
     */
    ProcessDefinitionRole(jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionRole role) {
        this.role = role;
    }

    @Override
    public AccountList toAccountList(WorkflowContext context) {
        WfProcessDefinition pd = context.getStartedProcess().getProcessDefinition();

        WfProcessDefinitionManager manager = new WfProcessDefinitionManager();

        // 最新リビジョンのプロセス定義の権限を使用し、無ければ現在のプロセス定義を使用します。
        WfProcessDefinition latest = manager.loadLatestRevision(pd.getNumber());
        // Reading the newest revision means an instance started on an older revision follows the
        // current permission settings.
        if (latest == null) {
            latest = pd;
        }
        return manager.loadFacade(latest).getAccountList(role);
    }

    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator,
            String propertyName) {
    }
}
