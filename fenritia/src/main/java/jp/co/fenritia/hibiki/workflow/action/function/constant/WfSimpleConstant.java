/*
 * Provides constants whose value is fixed by their class alone, so they hold no data in memory or
 * in XML. The nested abstract types each pin getType to one value kind (boolean, string, account
 * or number) and tie the class to the matching value interface. TRUE and FALSE are the concrete
 * boolean constants. The base class builds its HTML by passing toLocalizedDefinitionString through
 * WfActionUtil.getWFActionLiteral, skips loading and checking, and writes an element named by
 * getNodeName.
 */
package jp.co.fenritia.hibiki.workflow.action.function.constant;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfAccountValue;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.WfNumberValue;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunction;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;

import org.w3c.dom.Node;

public abstract class WfSimpleConstant extends WfAbstractFunction {

    //
    //---- インナークラス ---------------------------------------------------------------------------
    //

    /*
     * 値の型がbooleanであることを示す抽象クラス
     */
    public abstract static class BooleanType extends WfSimpleConstant implements WfBooleanValue {

        /**
         * Final, so a boolean constant cannot report another type; StringType, AccountType and
         * NumberType follow the same pattern with their own type names.
         */
        @Override
        public final String getType(WorkflowDefinitionContext definitionContext) {
            return "boolean";
        }
    }

    /*
     * 値の型がStringであることを示す抽象クラス
     */
    public abstract static class StringType extends WfSimpleConstant implements WfStringValue {

        @Override
        public final String getType(WorkflowDefinitionContext definitionContext) {
            return "string";
        }
    }

    /*
     * 値の型がAccountListであることを示す抽象クラス
     */
    public abstract static class AccountType extends WfSimpleConstant implements WfAccountValue {

        @Override
        public final String getType(WorkflowDefinitionContext definitionContext) {
            return "account";
        }
    }

    /*
     * 値の型がNumberであることを示す抽象クラス
     */
    public abstract static class NumberType extends WfSimpleConstant implements WfNumberValue {

        @Override
        public final String getType(WorkflowDefinitionContext definitionContext) {
            return "number";
        }
    }

    /*
     * 値がtrueであることを示す定数
     */
    public static class TRUE extends BooleanType {

        @Override
        public String getNodeName() {
            return "true";
        }

        @Override
        public Boolean getValue(WorkflowContext context) {
            // Autoboxed to a Boolean; the context is ignored because the value never varies.
            return true;
        }

        @Override
        protected String toLocalizedDefinitionString() {
            // The display text is the node name itself, so the literal shown is true.
            return getNodeName();
        }

    }

    /*
     * 値がfalseであることを示す定数
     */
    public static class FALSE extends BooleanType {

        @Override
        public String getNodeName() {
            return "false";
        }

        @Override
        public Boolean getValue(WorkflowContext context) {
            return false;
        }

        @Override
        protected String toLocalizedDefinitionString() {
            // As with TRUE, the node name doubles as the display text, giving false.
            return getNodeName();
        }

    }

    //
    //---- パブリックメソッド --------------------------------------------------------------
    //

    @Override
    public abstract String getNodeName();

    /**
     * Nothing to read, because the element name alone decides which constant is built.
     */
    @Override
    public void load(Node node) throws WfActionXmlParsingException {
        // do nothing
    }

    @Override
    public String toLocalizedDefinitionHtml() {
        // Subclasses supply only the plain display text; WfActionUtil turns it into the literal
        // HTML shown for the definition.
        String html = WfActionUtil.getWFActionLiteral(toLocalizedDefinitionString());
        return html;
    }

    /**
     * 画面表示用の名前を取得します。
     * 
     * @return 画面表示用の名前
     */
    protected abstract String toLocalizedDefinitionString();

    /**
     * The constant has no parameters or role, so there is nothing to validate.
     */
    @Override
    public void check(WorkflowDefinitionContext definitionContext) throws ActionErrorException {
        // Do nothing
    }

    @Override
    public void appendChildNode(Node parent) {
        // Element name only, with null as the last argument; this pairs with the empty load.
        WfActionUtil.appendChildNode(parent, this.getNodeName(), null);
    }

}
