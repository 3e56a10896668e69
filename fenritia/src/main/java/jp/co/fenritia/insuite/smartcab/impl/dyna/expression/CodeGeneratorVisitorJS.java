/*
 * Renders an expression tree as the JavaScript source of a calculate(items) function. Number
 * literals come back as their BigInteger or BigDecimal text, strings are double-quoted, item
 * references become items['...'] lookups, and function calls become calls on a functions object
 * that take items as their first argument. Function names are checked against the functions class
 * during the visit, so an unknown name stops generation with FunctionNotFoundException. data is
 * passed through to the helpers, where a SmartForm triggers item validation.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableItemFunctions;

import org.apache.commons.lang.StringUtils;

/**
 * CodeGeneratorVisitorJS.java
 * 動的変更可能アイテムの「現在の値を計算」用ビジター
 */
public class CodeGeneratorVisitorJS implements CodeGeneratorVisitor {

    /**
     * 関数定義群を持つクラス
     */
    private Class<?> functions = DynaChangeableItemFunctions.class;

    /**
     * Must be set before visiting. It affects only the name check; the emitted script still
     * constructs DynaChangeableItemFunctions.
     */
    public void setFunctions(final Class<?> functions) {
        this.functions = functions;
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
        // A node with no specific overload renders as null, which a StringBuilder or a
        // String.format join turns into the text "null".
        return null;
    }

    @Override
    public Object visit(ASTCompile node, Object data) {
        // The child's result is appended through its string form, so a lone literal such as 3
        // appears as its BigInteger text.
        Object compile = CodeGeneratorVisitorHelper.makeObjectData(this, node, data);

        StringBuilder buf = new StringBuilder();
        buf.append("function calculate(items) {\n");
        buf.append("  var functions = new DynaChangeableItemFunctions();\n");
        // An expression of 1 + [a] becomes (1 + items['a']) from the additive visit, giving the
        // line "return ((1 + items['a']));".
        buf.append("  return (");
        buf.append(compile);
        buf.append(");\n");
        buf.append("}\n");
        return buf.toString();
    }

    @Override
    public Object visit(ASTExpression node, Object data) {
        return CodeGeneratorVisitorHelper.makeObjectData(this, node, data);
    }

    @Override
    public Object visit(ASTAdditiveExpression node, Object data) {
        CodeGeneratorVisitorHelper.AdditiveData additive = CodeGeneratorVisitorHelper.makeAdditiveData(this, node, data);
        // A single operand needs no grouping; two or more are wrapped so that the generated
        // JavaScript keeps the tree's precedence.
        return additive.getCount() == 1 ? additive.toString() : String.format("(%s)", additive.toString());
    }

    @Override
    public Object visit(ASTMultiplicativeExpression node, Object data) {
        CodeGeneratorVisitorHelper.MultiplicativeData multiplicative = CodeGeneratorVisitorHelper.makeMultiplicativeData(this, node, data);
        return multiplicative.getCount() == 1 ? multiplicative.toString() : String.format("(%s)", multiplicative.toString());
    }

    @Override
    public Object visit(ASTUnaryExpression node, Object data) {
        // For a Number child the negated value is returned, so -3 renders as -3; any other result
        // is returned unchanged.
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
        // Re-quoted with double quotes to form a JavaScript string literal: the source text 'a"b'
        // becomes "a\"b".
        return CodeGeneratorVisitorHelper.enquote(value, '"');
    }

    @Override
    public Object visit(ASTFunction node, Object data) {
        // Passing functions makes FunctionData reject names that have no jsFunction_ method.
        CodeGeneratorVisitorHelper.FunctionData function = CodeGeneratorVisitorHelper.makeFunctionData(this, node, data, functions);

        List<String> params = Lists.newArrayList();
        // items always comes first, and null arguments are written as null: sum([a], 2) becomes
        // functions.sum(items,items['a'],2).
        params.add("items");
        for (Object param : function.getObjectList()) {
            params.add(param != null ? param.toString() : "null");
        }
        return String.format("functions.%s(%s)", function.getFunctionName(), StringUtils.join(params, ','));
    }

    @Override
    public Object visit(ASTFunctionName node, Object data) {
        return CodeGeneratorVisitorHelper.makeFunctionName(this, node, data);
    }

    /**
     * 項目参照
     *
     * @param node visitする対象のノード
     * @param data ポストビジットオブジェクト
     * @return 項目値を参照するJS式
     */
    @Override
    public Object visit(ASTItemRef node, Object data) {
        CodeGeneratorVisitorHelper.ItemRefData itemRef = CodeGeneratorVisitorHelper.makeItemRefData(this, node, data);
        // The handle is dequoted and then re-quoted with single quotes: [price] becomes
        // items['price'].
        return "items[" + CodeGeneratorVisitorHelper.enquote(itemRef.getItemId(), '\'') + "]";
    }

}
