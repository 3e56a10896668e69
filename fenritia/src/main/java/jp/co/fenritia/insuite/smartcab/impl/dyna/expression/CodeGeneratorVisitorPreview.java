/*
 * Renders an expression tree as a readable preview string instead of code. As in the JavaScript
 * visitor, arithmetic is parenthesized and strings are double-quoted, but item references show a
 * form item's pretty handle and lookup calls show as (source -> target). When data is a SmartForm,
 * references that cannot be resolved are marked with (X) instead of failing, because
 * ItemNotFoundException from the helper is caught here. Function names are not checked against any
 * class. Lookup targets are searched only among the items visible to the current request's
 * account.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecordSource;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 式のプレビュー用文字列を生成するビジター
 */
public class CodeGeneratorVisitorPreview implements CodeGeneratorVisitor {

    private static Log log = LogFactory.getLog(CodeGeneratorVisitorPreview.class);

    public CodeGeneratorVisitorPreview() {
    }

    /**
     * 仮：親クラス(SimpleNode)のvisitorメソッド(越されてきたら握りつぶす)
     *
     * @param node visitする対象のノード
     * @param data ポストビジットオブジェクト
     * @return null
     */
    @Override
    public Object visit(SimpleNode node, Object data) {
        return null;
    }

    @Override
    public Object visit(ASTCompile node, Object data) {
        // There is no wrapper function; the preview is just the expression text.
        return CodeGeneratorVisitorHelper.makeObjectData(this, node, data);
    }

    @Override
    public Object visit(ASTExpression node, Object data) {
        return CodeGeneratorVisitorHelper.makeObjectData(this, node, data);
    }

    @Override
    public Object visit(ASTAdditiveExpression node, Object data) {
        CodeGeneratorVisitorHelper.AdditiveData additive = CodeGeneratorVisitorHelper.makeAdditiveData(this, node, data);
        return additive.getCount() == 1 ? additive.toString() : String.format("(%s)", additive.toString());
    }

    @Override
    public Object visit(ASTMultiplicativeExpression node, Object data) {
        CodeGeneratorVisitorHelper.MultiplicativeData multiplicative = CodeGeneratorVisitorHelper.makeMultiplicativeData(this, node, data);
        return multiplicative.getCount() == 1 ? multiplicative.toString() : String.format("(%s)", multiplicative.toString());
    }

    @Override
    public Object visit(ASTUnaryExpression node, Object data) {
        return CodeGeneratorVisitorHelper.makeUnaryData(this, node, data).getObject();
    }

    @Override
    public BigInteger visit(ASTIntegerLiteral node, Object data) {
        return CodeGeneratorVisitorHelper.makeBigInteger(this, node, data);
    }

    @Override
    public BigDecimal visit(ASTNumericLiteral node, Object data) {
        return CodeGeneratorVisitorHelper.makeBigDecimal(this, node, data);
    }

    @Override
    public String visit(ASTStringLiteral node, Object data) {
        String value = CodeGeneratorVisitorHelper.makeString(this, node, data);
        return CodeGeneratorVisitorHelper.enquote(value, '"');
    }

    @Override
    public Object visit(ASTFunction node, Object data) {

        // No functions class is passed, so any function name is accepted.
        CodeGeneratorVisitorHelper.FunctionData function = CodeGeneratorVisitorHelper.makeFunctionData(this, node, data);
        final String functionName = function.getFunctionName();
        final List<Object> params = function.getObjectList();
        // The request account is fetched for every function call but is used only to list lookup's
        // visible items.
        final Account viewer = SessionValidator.getRequestAccount();

        if ("lookup".equals(functionName)) {
            // Fewer than two arguments give an empty preview; arguments after the second are
            // ignored.
            if (params.size() < 2) {
                // パラメータ数が不正
                return "";
            }

            // 変数初期化
            FormItem item = null;
            FormItem targetItem = null;

            // フォームが渡された場合のみ
            if (data != null) {
                // String arguments arrive re-quoted by the string visitor, so dequote recovers the
                // raw id: "orders" becomes orders.
                final String itemId = CodeGeneratorVisitorHelper.dequote(params.get(0).toString());
                final String tgtItemId = CodeGeneratorVisitorHelper.dequote(params.get(1).toString());
                // A non-null data is assumed to be a SmartForm; anything else makes this cast
                // throw ClassCastException.
                item = ((SmartForm) data).findItem(itemId);

                // 参照項目が存在するか
                if (item instanceof DataRecordSource) {
                    DataRecordSource source = (DataRecordSource) item;
                    // Only items visible to the viewer are searched, so a hidden target shows as
                    // unresolved.
                    List<FormItem> visibleItems = source.getDataRecordVisibleItemList(viewer);

                    // ターゲットの項目が存在するか
                    for (FormItem itm : visibleItems) {
                        // A target matches either its handle or the decimal text of its id, and
                        // the first match wins.
                        if (StringUtils.equals(tgtItemId, itm.getHandle())
                                || StringUtils.equals(tgtItemId, String.valueOf(itm.getId()))) {
                            targetItem = itm;
                            break;
                        }
                    }
                }
            }

            // targetItem can be set only after item was found as a DataRecordSource, so item is
            // not null here.
            if (targetItem != null) {
                // 両アイテムが存在する場合
                return String.format("(%s -> %s)", item.getPrettyHandle(), targetItem.getPrettyHandle());
            } else {
                // Unresolved lookups keep the rendered arguments and add a mark: lookup("a",
                // "b")(X).
                return String.format("lookup(%s, %s)(X)", params.get(0), params.get(1));
            }
        }

        // Other functions render as name(arg1, arg2), with a comma and a space between arguments.
        return String.format("%s(%s)", functionName, Joiner.on(", ").join(params));
    }

    @Override
    public String visit(ASTFunctionName node, Object data) {
        return CodeGeneratorVisitorHelper.makeFunctionName(this, node, data);
    }

    /**
     * 項目参照
     *
     * @param node visitする対象のノード
     * @param data ポストビジットオブジェクト
     * @return 項目参照のプレビュー文字列
     */
    @Override
    public Object visit(ASTItemRef node, Object data) {
        String itemId = null;
        // The raw bracketed value is kept for the error text: [price] becomes [price](X).
        String refString = node.jjtGetValue().toString();
        try {
            // The helper throws ItemNotFoundException when data is a SmartForm and the item is
            // missing, is a counter, or is not a DynaChangeableTriggerItem.
            itemId = CodeGeneratorVisitorHelper.makeItemRefData(this, node, data).getItemId();
        } catch (ItemNotFoundException e) {
            return String.format("%s(X)", refString);
        }

        // data が SmartForm の場合はItemの存在をバリデーションする
        if (data instanceof SmartForm) {
            final SmartForm form = (SmartForm) data;
            // The item is looked up again to get its pretty handle for display.
            final FormItem item = form.findItem(itemId);
            if (item instanceof DynaChangeableTriggerItem) {
                return item.getPrettyHandle();
            } else {
                // Itemが存在しないことによって無効になっている式は
                // ハンドル名をXでくくる
                return String.format("[%s](X)", itemId);
            }

        }
        // Without a form, the dequoted id goes back in brackets: ['a b'] becomes [a b].
        return "[" + itemId + "]";
    }

}
