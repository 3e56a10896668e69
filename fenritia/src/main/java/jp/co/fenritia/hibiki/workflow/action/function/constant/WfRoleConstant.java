/*
 * Supplies the workflow action constants that stand for a role, such as the process starter, a
 * superior or a document manager. Each one is a nested subclass that fixes an element name and
 * wraps one Role instance. The base class stores that role and routes everything through it.
 * getValue asks the role for its AccountList in the running WorkflowContext,
 * toLocalizedDefinitionHtml asks RoleManager for a link naming the role, and check validates the
 * role against the definition. Only the element name is serialized, so load reads nothing. Some
 * subclasses add placement checks on top of, or instead of, the role validation.
 */
package jp.co.fenritia.hibiki.workflow.action.function.constant;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfAccountValue;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunction;
import jp.co.fenritia.hibiki.workflow.role.AssignedPrincipal;
import jp.co.fenritia.hibiki.workflow.role.AssignedPrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.role.AssignedProxy;
import jp.co.fenritia.hibiki.workflow.role.CurrentExecutor;
import jp.co.fenritia.hibiki.workflow.role.ExecutedPrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.role.PreviousTaskExecutor;
import jp.co.fenritia.hibiki.workflow.role.ProcessDefinitionRole;
import jp.co.fenritia.hibiki.workflow.role.ProcessStarter;
import jp.co.fenritia.hibiki.workflow.role.Role;
import jp.co.fenritia.hibiki.workflow.role.RoleManager;
import jp.co.fenritia.hibiki.workflow.role.SanctionStepPrincipal;
import jp.co.fenritia.hibiki.workflow.role.SanctionStepProxy;
import jp.co.fenritia.hibiki.workflow.role.StarterSuperior;
import jp.co.fenritia.hibiki.workflow.role.StarterSuperiorProxy;
import jp.co.fenritia.hibiki.workflow.role.Superior;
import jp.co.fenritia.hibiki.workflow.role.SuperiorProxy;
import jp.co.fenritia.hibiki.workflow.role.WaitingPrincipalAndProxy;
import jp.co.fenritia.hibiki.workflow.smartdb.TargetDocumentRole;
import jp.co.fenritia.hibiki.workflow.util.InvalidParameterException;
import jp.co.fenritia.hibiki.workflow.util.InvalidParametersException;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

/**
 * Every value it yields is an account list, matching WfAccountValue, so a concrete subclass only
 * has to supply getNodeName and a role.
 */
public abstract class WfRoleConstant extends WfAbstractFunction implements WfAccountValue {

    //
    //---- インナークラス -----------------------------------------------------------------
    //

    /**
     * 値が担当者であることを示す定数
     */
    public static class ASSIGNED_PRINCIPAL extends WfRoleConstant {

        @Override
        public String getNodeName() {
            // The returned name becomes the child element's name in appendChildNode, so changing
            // it changes the element that stored definitions contain.
            return "担当者";
        }

        public ASSIGNED_PRINCIPAL() {
            // A new role object is created for each constant instance, so no two instances share
            // role state.
            super(new AssignedPrincipal());
        }
    }

    /**
     * 値が担当者や代行者であることを示す定数
     */
    public static class ASSIGNED_PRINCIPAL_OR_PROXY extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "担当者や代行者";
        }

        public ASSIGNED_PRINCIPAL_OR_PROXY() {
            super(new AssignedPrincipalAndProxy());
        }
    }

    /**
     * 値が代行者であることを示す定数
     */
    public static class ASSIGNED_PROXY extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "代行者";
        }

        public ASSIGNED_PROXY() {
            super(new AssignedProxy());
        }

        @Override
        public void check(WorkflowDefinitionContext definitionContext) throws ActionErrorException {
            // Keeps the role's own validation and then also refuses this constant inside a robot
            // activity.
            super.check(definitionContext);
            WfActionUtil.checkNotToUseInRobotActivity(definitionContext, this);
        }
    }

    /**
     * 値が未実行の担当者や代行者であることを示す定数
     */
    public static class WAITING_PRINCIPAL_OR_PROXY extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "未実行の担当者や代行者";
        }

        public WAITING_PRINCIPAL_OR_PROXY() {
            super(new WaitingPrincipalAndProxy());
        }

        @Override
        public void check(WorkflowDefinitionContext definitionContext) throws ActionErrorException {
            // Overrides the base check without calling it, so the role is not validated here;
            // instead the constant is refused in a robot activity and in the onStart event
            // handler.
            WfActionUtil.checkNotToUseInRobotActivity(definitionContext, this);
            WfActionUtil.checkNotToUseInSpecifiedEventHandler(definitionContext, this, "onStart");
        }
    }

    /**
     * 値が実行済みの担当者や代行者であることを示す定数
     */
    public static class EXECUTED_PRINCIPAL_OR_PROXY extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "実行済みの担当者や代行者";
        }

        public EXECUTED_PRINCIPAL_OR_PROXY() {
            super(new ExecutedPrincipalAndProxy());
        }

        @Override
        public void check(WorkflowDefinitionContext definitionContext) throws ActionErrorException {
            // Same rules as the waiting variant: no role validation, and the constant is refused
            // in a robot activity and in the onStart handler.
            WfActionUtil.checkNotToUseInRobotActivity(definitionContext, this);
            WfActionUtil.checkNotToUseInSpecifiedEventHandler(definitionContext, this, "onStart");
        }
    }

    /**
     * 値が直前アクティビティの実施者の上長であることを示す定数
     */
    public static class SUPERIOR extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "直前アクティビティ実施者の上長";
        }

        public SUPERIOR() {
            super(new Superior());
        }
    }

    /**
     * 値が直前アクティビティの実施者の上長の代行であることを示す定数
     */
    public static class SUPERIOR_PROXY extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "直前アクティビティ実施者の上長代行";
        }

        public SUPERIOR_PROXY() {
            super(new SuperiorProxy());
        }

    }

    /**
     * 値が業務開始者の上長であることを示す定数
     */
    public static class STARTER_SUPERIOR extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "業務開始者の上長";
        }

        public STARTER_SUPERIOR() {
            super(new StarterSuperior());
        }
    }

    /**
     * 値が業務開始者の上長代行であることを示す定数
     */
    public static class STARTER_SUPERIOR_PROXY extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "業務開始者の上長代行";
        }

        public STARTER_SUPERIOR_PROXY() {
            super(new StarterSuperiorProxy());
        }
    }

    /**
     * 値が業務開始者であることを示す定数
     */
    public static class PROCESS_STARTER extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "業務開始者";
        }

        public PROCESS_STARTER() {
            super(new ProcessStarter());
        }
    }

    /**
     * 値が直前のアクティビティの実施者であることを示す定数
     */
    public static class PREVIOUS_TASK_EXECUTOR extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "直前アクティビティ実施者";
        }

        public PREVIOUS_TASK_EXECUTOR() {
            super(new PreviousTaskExecutor());
        }
    }

    /**
     * 値が現在のアクティビティの実施者であることを示す定数
     */
    public static class CURRENT_EXECUTOR extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "実施者";
        }

        public CURRENT_EXECUTOR() {
            super(new CurrentExecutor());
        }

        @Override
        public void check(WorkflowDefinitionContext definitionContext) throws ActionErrorException {
            // Like the waiting and executed variants, this skips role validation and only rejects
            // robot activities and the onStart handler.
            WfActionUtil.checkNotToUseInRobotActivity(definitionContext, this);
            WfActionUtil.checkNotToUseInSpecifiedEventHandler(definitionContext, this, "onStart");
        }
    }

    /**
     * 値がプロセス開始可能者であることを示す定数
     */
    public static class PDEF_STARTER extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "プロセス開始可能者";
        }

        public PDEF_STARTER() {
            // Wraps the nested STARTER role of ProcessDefinitionRole; the next four constants
            // follow the same pattern with other nested roles of that class.
            super(new ProcessDefinitionRole.STARTER());
        }
    }

    /**
     * 値がプロセス定義閲覧可能者であることを示す定数
     */
    public static class PDEF_VIEWER extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "プロセス定義閲覧可能者";
        }

        public PDEF_VIEWER() {
            super(new ProcessDefinitionRole.VIEWER());
        }
    }

    /**
     * 値がプロセス定義更新可能者であることを示す定数
     */
    public static class PDEF_ADMIN extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "プロセス定義更新可能者";
        }

        public PDEF_ADMIN() {
            super(new ProcessDefinitionRole.ADMIN());
        }
    }

    /**
     * 値が進行管理者であることを示す定数
     */
    public static class INSTANCE_ADMIN extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "進行管理者";
        }

        public INSTANCE_ADMIN() {
            super(new ProcessDefinitionRole.INSTANCE_ADMIN());
        }
    }

    /**
     * 値が履歴追加公開先であることを示す定数
     */
    public static class INSTANCE_EXTRA_VIEWER extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "履歴追加公開先";
        }

        public INSTANCE_EXTRA_VIEWER() {
            super(new ProcessDefinitionRole.INSTANCE_EXTRA_VIEWER());
        }
    }

    /**
     * 値がバインダ管理者であることを示す定数
     */
    public static class BINDER_ADMIN extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "バインダ管理者";
        }

        public BINDER_ADMIN() {
            // This constant and the five that follow wrap nested roles of TargetDocumentRole
            // instead of ProcessDefinitionRole.
            super(new TargetDocumentRole.BINDER_ADMIN());
        }
    }

    /**
     * 値が文書管理者であることを示す定数
     */
    public static class DOCUMENT_MANAGER extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "文書管理者";
        }

        public DOCUMENT_MANAGER() {
            super(new TargetDocumentRole.DOCUMENT_MANAGER());
        }
    }

    /**
     * 値がバインダ設計者であることを示す定数
     */
    public static class FORM_DESIGNER extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "バインダ設計者";
        }

        public FORM_DESIGNER() {
            super(new TargetDocumentRole.FORM_DESIGNER());
        }
    }

    /**
     * 値が文書登録者であることを示す定数
     */
    public static class REG_ACCOUNT extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "文書登録者";
        }

        public REG_ACCOUNT() {
            super(new TargetDocumentRole.REG_ACCOUNT());
        }
    }

    /**
     * 値が開始文書登録者であることを示す定数
     */
    public static class START_REG_ACCOUNT extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "開始文書登録者";
        }

        public START_REG_ACCOUNT() {
            super(new TargetDocumentRole.START_REG_ACCOUNT());
        }
    }

    /**
     * 値が開始バインダ管理者であることを示す定数
     */
    public static class START_BINDER_ADMIN extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "開始バインダ管理者";
        }

        public START_BINDER_ADMIN() {
            super(new TargetDocumentRole.START_BINDER_ADMIN());
        }
    }

    /**
     * 値がステップ代行者であることを示す定数
     */
    public static class SANCTION_STEP_PROXY extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "ステップ代行者";
        }

        public SANCTION_STEP_PROXY() {
            super(new SanctionStepProxy());
        }

        @Override
        public void check(WorkflowDefinitionContext definitionContext) throws ActionErrorException {
            // Runs the role validation first, then refuses the constant outside a sanction
            // activity.
            super.check(definitionContext);
            WfActionUtil.checkOnlyToUseInSanctionActivity(definitionContext, this);
        }
    }

    /**
     * 値がステップ担当者であることを示す定数
     */
    public static class SANCTION_STEP_PRINCIPAL extends WfRoleConstant {

        @Override
        public String getNodeName() {
            return "ステップ担当者";
        }

        public SANCTION_STEP_PRINCIPAL() {
            super(new SanctionStepPrincipal());
        }

        @Override
        public void check(WorkflowDefinitionContext definitionContext) throws ActionErrorException {
            // Same two-step check as SANCTION_STEP_PROXY: role validation, then a check that the
            // constant is used only in a sanction activity.
            super.check(definitionContext);
            WfActionUtil.checkOnlyToUseInSanctionActivity(definitionContext, this);
        }
    }

    //
    //---- フィールド --------------------------------------------------------------------
    //

    /*
     * 自身が保持する役割
     */
    private Role role = null;

    //
    //---- パブリックメソッド -------------------------------------------------------------
    //

    @Override
    public abstract String getNodeName();

    /**
     * Leaves role null; every subclass here uses the one-argument constructor, because getValue
     * and check call methods on the role directly.
     */
    public WfRoleConstant() {
        this(null);
    }

    /**
     * Stores the role as given; all behaviour that depends on the constant's meaning comes from
     * this role.
     */
    public WfRoleConstant(Role role) {
        this.role = role;
    }

    @Override
    public final String getType(WorkflowDefinitionContext definitionContext) {
        // Fixed to account for every subclass, matching WfAccountValue; final, so no subclass can
        // report another type.
        return "account";
    }

    /**
     * Nothing to read, because the subclass constructor chooses the role and the element name
     * alone identifies the constant.
     */
    @Override
    public void load(Node node) throws WfActionXmlParsingException {
        // Do nothing
    }

    @Override
    public String toLocalizedDefinitionHtml() {
        // The displayed text comes from RoleManager for the stored role, not from getNodeName.
        String html = new RoleManager().roleNameLink(role);
        return html;
    }

    @Override
    public AccountList getValue(WorkflowContext context) {
        // Resolved at run time against the given context, so the same constant can yield different
        // accounts in different workflow contexts.
        return role.toAccountList(context);
    }

    @Override
    public void check(WorkflowDefinitionContext definitionContext) throws ActionErrorException {
        // A fresh validator for each call collects the role's errors under the parameter name
        // role.
        Validator validator = new Validator();
        role.validate(definitionContext, validator, "role");
        // Only an InvalidParametersException is thrown, and then only its first entry; any other
        // result returns normally. Example: if validation recorded two invalid parameters, the one
        // at index 0 is thrown and the second is dropped.
        ActionErrorException ex = validator.getActionErrorException();
        // 複数のエラーがある場合は最初の一件のみを送出する
        if (ex instanceof InvalidParametersException) {
            throw ((InvalidParametersException)ex).getInvalidParameters().get(0);
        }
    }

    @Override
    public void appendChildNode(Node parent) {
        // Writes an element named by getNodeName with null as the last argument; nothing about the
        // role is written, which is why load can stay empty.
        WfActionUtil.appendChildNode(parent, this.getNodeName(), null);
    }

}
