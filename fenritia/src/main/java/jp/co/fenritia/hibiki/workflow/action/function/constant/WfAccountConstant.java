/*
 * Holds a fixed list of accounts as a workflow value. The base class loads it from the element
 * text through deserializeValue, writes it back through serializeValue and renders it through
 * toLocalizedDefinitionHtmlOfValue; at run time getValue(context) returns the stored list whatever
 * the context.
 */
package jp.co.fenritia.hibiki.workflow.action.function.constant;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfAccountValue;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfBaseConstant;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

import org.apache.commons.lang.StringUtils;

/**
 * A constant list of accounts, written as their ids separated by commas.
 */
public class WfAccountConstant extends WfBaseConstant<AccountList> implements WfAccountValue {

    @Override
    public final String getType(WorkflowDefinitionContext definitionContext) {
        return "account";
    }

    @Override
    public String getNodeName() {
        return "アカウント";
    }

    /**
     * Starts with an empty list, so a constant that is never loaded still returns a list rather
     * than null.
     */
    public WfAccountConstant() {
        super(new AccountList());
    }

    public WfAccountConstant(AccountList value) {
        super(value);
    }

    @Override
    protected AccountList deserializeValue(String value) {
        // Parsing is left to the AccountList string constructor and writing to its toString, so
        // the two must stay inverses for a load and save to keep the same accounts.
        return new AccountList(value);
    }

    @Override
    protected String serializeValue(AccountList value) {
        return value.toString();
    }

    /**
     * The names of the accounts, e.g. "Sato, Sales".
     */
    @Override
    protected String toLocalizedDefinitionHtmlOfValue(AccountList value) {
        List<String> names = new ArrayList<String>();
        // Null entries are skipped, so they add neither a name nor an extra separator.
        for (Account account : value.getObjectList()) {
            if (account != null) {
                names.add(account.getName());
            }
        }
        // Names "A" and "B" join into "A, B", which is then wrapped as one literal.
        return WfActionUtil.getWFActionLiteral(StringUtils.join(names, ", "));
    }

    @Override
    public AccountList getValue(WorkflowContext context) {
        return getValue();
    }

    @Override
    public Class<? extends WfValue<?>> getReturnClass() {
        return WfAccountValue.class;
    }
}
