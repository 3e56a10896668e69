/*
 * Converts parse-tree nodes into the intermediate values that the code-generating visitors
 * assemble. Each make* method either turns a literal node's token into a BigInteger, BigDecimal or
 * unquoted String, or builds a small holder that visits the node's children with the same visitor
 * and data and keeps their results. A holder's toString rebuilds text from those child results, so
 * the visitor decides what each child contributes and the holder only joins the pieces with
 * operators, commas or brackets. dequote/unescapeString and enquote convert between quoted source
 * text and plain strings using one shared map of escape letters. The data argument is passed down
 * unchanged, and when it is a SmartForm, ItemRefData checks the referenced item against it during
 * the visit.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna.expression;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AtomicDouble;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * CodeGeneratorVisitorHelper.java
 * CodeGeneratorVisitor 用ヘルパーメソッド集
 */
@SuppressWarnings("unchecked")
public class CodeGeneratorVisitorHelper {

    /**
     * 特殊文字→リテラルへのマップ
     * この逆のマップも取得できる
     */
    private static final ImmutableBiMap<Character, Character> specialCharToLiteralMap = ImmutableBiMap.<Character, Character>builder()
            .put('\b', 'b')
            .put('\t', 't')
            .put('\f', 'f')
            .put('\r', 'r')
            .put('\n', 'n')
            .put('\\', '\\')
            .build();

    /**
     * ASTAdditiveExpression の情報をDTOに詰めて返す
     *
     * @param visitor コールバックのためのビジター
     * @param node    対象のノード
     * @param data    post-visit objject
     * @return ASTAdditiveExpression の情報を含むオブジェクト
     */
    public static AdditiveData makeAdditiveData(CodeGeneratorVisitor visitor, final ASTAdditiveExpression node, final Object data) {
        return new AdditiveData(visitor, node, data);
    }

    /**
     * ASTMultiplicativeExpression の情報をDTOに詰めて返す
     *
     * @param visitor コールバックのためのビジター
     * @param node    対象のノード
     * @param data    post visit object
     * @return ASTMultiplicativeExpression の情報を含むオブジェクト
     */
    public static MultiplicativeData makeMultiplicativeData(CodeGeneratorVisitor visitor, final ASTMultiplicativeExpression node, final Object data) {
        return new MultiplicativeData(visitor, node, data);
    }

    /**
     * ASTUnaryExpression の情報をDTOに詰めて返す
     *
     * @param visitor コールバックのためのビジター
     * @param node    対象のノード
     * @param data    ポストビジットオブジェクト
     * @return ASTUnaryExpression の情報を含むオブジェクト
     */
    public static UnaryData makeUnaryData(CodeGeneratorVisitor visitor, final ASTUnaryExpression node, final Object data) {
        return new UnaryData(visitor, node, data);
    }

    /**
     * ASTIntegerLiteral のBigIntegerインスタンスを取得する
     *
     * @param visitor コールバックのためのビジター
     * @param node    対象のノード
     * @param data    ポストビジットオブジェクト
     * @return ASTIntegerLiteral の BigIntegerインスタンス
     */
    public static BigInteger makeBigInteger(CodeGeneratorVisitor visitor, final ASTIntegerLiteral node, final Object data) {
        // The token text is parsed as it stands, so text that is not a valid integer makes the
        // BigInteger constructor throw NumberFormatException; visitor and data are not used.
        return new BigInteger(node.jjtGetValue().toString());
    }

    /**
     * ASTNumericLiteral の BigDecimalインスタンスを取得する
     *
     * @param visitor コールバックのためのビジター
     * @param node    対象のノード
     * @param data    ポストビジットオブジェクト
     * @return ASTNumericLiteral の BigDecimalインスタンス
     */
    public static BigDecimal makeBigDecimal(CodeGeneratorVisitor visitor, final ASTNumericLiteral node, final Object data) {
        // The token text is parsed as it stands, so the scale is kept: "1.50" becomes a BigDecimal
        // with scale 2, not 1.5.
        return new BigDecimal(node.jjtGetValue().toString());
    }

    /**
     * ASTStringLiteral のString型を取得する
     *
     * @param visitor コールバックのためのビジター
     * @param node    対象のノード
     * @param data    ポストビジットオブジェクト
     * @return ASTStringLiteral の String型
     */
    public static String makeString(CodeGeneratorVisitor visitor, final ASTStringLiteral node, final Object data) {
        // The token still carries its surrounding quotes and escapes, which dequote removes: the
        // source text 'a\'b' becomes a'b.
        return dequote(node.jjtGetValue().toString());
    }

    /**
     * ASTFunction の情報をDTOに詰めて返す
     *
     * @param visitor コールバックのためのビジター
     * @param node    対象のノード
     * @param data    ポストビジットオブジェクト
     * @return ASTFunction の情報を含むオブジェクト
     */
    public static FunctionData makeFunctionData(CodeGeneratorVisitor visitor, final ASTFunction node, final Object data) {
        return new FunctionData(visitor, node, data);
    }

    /**
     * ASTFunction の関数名と引数をDTOに詰めて返す
     *
     * @param visitor    コールバックのためのビジター
     * @param node       ASTFunction ノード
     * @param data       ポストビジットオブジェクト
     * @param namedClass 対象の関数定義群を持つクラス
     * @return ASTFunction の関数名と引数を含むオブジェクト
     */
    public static FunctionData makeFunctionData(CodeGeneratorVisitor visitor, final ASTFunction node, final Object data, final Class<?> namedClass) {
        return new FunctionData(visitor, node, data, namedClass);
    }

    /**
     * ASTFunction の関数名をString 型で取得して返す
     *
     * @param visitor コールバックのためのビジター
     * @param node    関数名ノード
     * @param data    ポストビジットオブジェクト
     * @return ASTFunction の関数名
     */
    public static String makeFunctionName(CodeGeneratorVisitor visitor, final ASTFunctionName node, final Object data) {
        // The value is returned without a type check; FunctionData casts it to String when it
        // visits child 0.
        return node.jjtGetValue().toString();
    }

    /**
     * ASTItemRef の 情報をDTOに詰めて返す
     *
     * @param visitor コールバックのためのビジター
     * @param node    対象のノード
     * @param data    ポストビジットオブジェクト
     * @return ASTItemRef の情報を含むオブジェクト
     */
    public static ItemRefData makeItemRefData(CodeGeneratorVisitor visitor, final ASTItemRef node, final Object data) {
        return new ItemRefData(visitor, node, data);
    }

    /**
     * ノードの最初の子ノードをvisitしたオブジェクトを返す。
     *
     * @param visitor コールバックのためのビジター
     * @param node    対象のノード
     * @param data    ポストビジットオブジェクト
     * @return 子ノードの結果オブジェクト
     */
    public static Object makeObjectData(CodeGeneratorVisitor visitor, final SimpleNode node, final Object data) {
        // Only child 0 is visited and any further children are ignored, which suits wrapper nodes
        // such as compile and expression that hold exactly one subexpression.
        return node.jjtGetChild(0).jjtAccept(visitor, data);
    }

    /**
     * ASTAdditiveExpression を保持するDTO
     */
    @SuppressWarnings("unchecked")
    public static class AdditiveData {
        // ASTAdditiveExpressionノードの子ノードでvisitした結果を保持するリスト
        private final List<Object> objectList = Lists.newArrayList();
        // 加算・減算演算子を記録したリスト
        private final List<String> operatorList;

        /**
         * Children are visited left to right before anything is joined, so nested expressions are
         * already rendered by the visitor when this holder is built.
         */
        public AdditiveData(CodeGeneratorVisitor visitor, final ASTAdditiveExpression node, final Object data) {
            // The node value must be the ordered list of operator tokens; the cast is unchecked,
            // so a value that is not a List fails here with ClassCastException.
            operatorList = (List<String>) node.jjtGetValue();
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                objectList.add(node.jjtGetChild(i).jjtAccept(visitor, data));
            }
            // n operands need exactly n-1 operators, e.g. a + b - c has 3 children and 2
            // operators; checking this up front keeps toString from indexing past the operator
            // list.
            if (operatorList.size() != objectList.size() - 1) {
                throw new IllegalArgumentException("operatorList.size() != objectList.size - 1");
            }
        }

        public List<Object> getObjectList() {
            return objectList;
        }

        public List<String> getOperatorList() {
            return operatorList;
        }

        public int getCount() {
            return objectList.size();
        }

        /**
         * Operator i-1 goes between operands i-1 and i, with spaces around it: objects [1, x, 2]
         * and operators [+, -] give "1 + x - 2", and a single operand renders alone.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int index = 0; index < objectList.size(); index++) {
                if (index > 0) {
                    sb.append(' ').append(operatorList.get(index - 1)).append(' ');
                }
                sb.append(objectList.get(index));
            }
            return sb.toString();
        }

    }

    /**
     * ASTMultiplicativeExpression を保持するDTO
     */
    public static class MultiplicativeData {
        // ASTMultiplicativeExpressionノードの子ノードでvisitした結果を保持するリスト
        private final List<Object> objectList = Lists.newArrayList();
        // 乗算・除算演算子を記録したリスト
        private final List<String> operatorList;

        public MultiplicativeData(CodeGeneratorVisitor visitor, final ASTMultiplicativeExpression node, final Object data) {
            operatorList = (List<String>) node.jjtGetValue();
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                objectList.add(node.jjtGetChild(i).jjtAccept(visitor, data));
            }
        }

        public List<Object> getObjectList() {
            return objectList;
        }

        public List<String> getOperatorList() {
            return operatorList;
        }

        public int getCount() {
            return objectList.size();
        }

        /**
         * Operators are joined without spaces: objects [a, 2] and operators [*] give "a*2".
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int index = 0; index < objectList.size(); index++) {
                if (index > 0) {
                    sb.append(operatorList.get(index - 1));
                }
                sb.append(objectList.get(index));
            }
            return sb.toString();
        }

    }

    /**
     * {@link ASTUnaryExpression} の情報を持つDTOオブジェクト。
     * <p/>
     * 数値つきUnaryExpressionに負号がついていた場合は数値自身を反転させる。
     */
    public static class UnaryData {
        /**
         * Holds either the child's result unchanged or, for a negated number, the negated copy.
         */
        private final Object object;

        /**
         * Only child 0 is visited, and the sign is applied only when that result is a Number; any
         * other result is stored as it is.
         */
        public UnaryData(final CodeGeneratorVisitor visitor, final ASTUnaryExpression node, final Object data) {
            final Object obj = node.jjtGetChild(0).jjtAccept(visitor, data);
            if (obj instanceof Number) {
                // StringUtils.equals handles null, so a node with no value counts as positive.
                boolean negative = StringUtils.equals((String) node.jjtGetValue(), "-");
                this.object = negative ? negate((Number) obj) : obj;
            } else {
                this.object = obj;
            }
        }

        /**
         * Negates by runtime type so that the result stays numeric. Short and Byte are promoted to
         * int by unary minus, so they come back as Integer. Integer and Long keep Java's overflow
         * rule: MIN_VALUE negates to itself. Atomic types get new instances, so the input object
         * is not changed.
         */
        private Number negate(final Number obj) {
            Number o;
            if (obj instanceof Integer) {
                o = -(Integer) obj;
            } else if (obj instanceof Long) {
                o = -(Long) obj;
            } else if (obj instanceof Float) {
                o = -(Float) obj;
            } else if (obj instanceof Double) {
                o = -(Double) obj;
            } else if (obj instanceof Short) {
                o = -(Short) obj;
            } else if (obj instanceof Byte) {
                o = -(Byte) obj;
            } else if (obj instanceof BigInteger) {
                o = ((BigInteger) obj).negate();
            } else if (obj instanceof BigDecimal) {
                o = ((BigDecimal) obj).negate();
            } else if (obj instanceof AtomicInteger) {
                o = new AtomicInteger(-((AtomicInteger) obj).get());
            } else if (obj instanceof AtomicLong) {
                o = new AtomicLong(-((AtomicLong) obj).get());
            } else if (obj instanceof AtomicDouble) {
                o = new AtomicDouble(-((AtomicDouble) obj).get());
            } else {
                // Any other Number subclass is rejected instead of being negated through a lossy
                // conversion.
                throw new IllegalArgumentException("Found an unknown typed Number object: " + obj.getClass());
            }
            return o;
        }

        public Object getObject() {
            return object;
        }

        public String toString() {
            // A null object gives null, not the text "null".
            return object != null ? object.toString() : null;
        }

    }

    /**
     * 関数名と引数を保持するオブジェクト
     */
    public static class FunctionData {
        private final String functionName;
        private final List<Object> objectList;

        public FunctionData(CodeGeneratorVisitor visitor, final ASTFunction node, final Object data) {
            this(visitor, node, data, null);
        }

        /**
         * Child 0 is the function name and the remaining children are the arguments, all visited
         * with the same visitor and data.
         */
        public FunctionData(CodeGeneratorVisitor visitor, final ASTFunction node, final Object data, final Class<?> namedClass) {
            // functionName
            this.functionName = (String) node.jjtGetChild(0).jjtAccept(visitor, data);

            // functionParamList
            objectList = Lists.newArrayList();
            // Arguments start at index 1, so a call with only a name child gets an empty list and
            // toString gives "name()".
            for (int i = 1; i < node.jjtGetNumChildren(); i++) {
                objectList.add(node.jjtGetChild(i).jjtAccept(visitor, data));
            }

            // 渡された namedClass に jsFunction_${functionName} という名前のメソッドが
            // 存在するかチェックする
            if (namedClass != null) {
                // Only the existence of a public method named jsFunction_<name> with the (Context,
                // Scriptable, Object[], Function) parameter list is checked; getMethod also finds
                // inherited public methods. Arguments are visited first, so errors inside them
                // surface before a bad name does.
                try {
                    namedClass.getMethod("jsFunction_" + functionName, Context.class, Scriptable.class, Object[].class, Function.class);
                } catch (NoSuchMethodException e) {
                    // The reflection exception is replaced so callers receive the missing
                    // function's name.
                    throw new FunctionNotFoundException(functionName);
                }
            }
        }

        public String getFunctionName() {
            return functionName;
        }

        public List<Object> getObjectList() {
            return objectList;
        }

        public String toString() {
            return String.format("%s(%s)", functionName, Joiner.on(", ").join(objectList));
        }
    }

    /**
     * Item参照オブジェクト
     */
    public static class ItemRefData {
        // 角括弧を取り除いたItemのHandle
        private final String itemId;

        public ItemRefData(CodeGeneratorVisitor visitor, final ASTItemRef node, final Object data) {
            // The node value is expected to be a bracketed handle: "[price]" gives price, and text
            // without a [ ] pair gives null.
            String strItemId = (String) node.jjtGetValue();
            this.itemId = strItemId == null ? null : StringUtils.substringBetween(strItemId, "[", "]");

            // data が SmartForm の場合、参照先のItemが存在するかどうかを
            // Visitor の実行時点で確定させる
            if (data instanceof SmartForm) {
                // With any other data, including null, the reference is not validated.
                final SmartForm form = (SmartForm) data;
                // The id is looked up through getItemId, so "['a b']" is searched as a b, while
                // toString keeps the quoted form.
                final FormItem item = form.findItem(getItemId());
                if (item == null) {
                    // Itemが見つからない場合はエキセプションをスロー
                    throw new ItemNotFoundException(itemId);
                }
                // Counter items are rejected even when they implement DynaChangeableTriggerItem,
                // and they fail with the same exception as a missing item.
                if (item instanceof CounterItem || !(item instanceof DynaChangeableTriggerItem)) {
                    // 動的変更可能TriggerItemでないアイテムをRef. している場合はエキセプションをスロー
                    throw new ItemNotFoundException(itemId);
                }
            }
        }

        public String getItemId() {
            // Dequoted on each call; a null itemId returns null.
            return dequote(itemId);
        }

        @Override
        public String toString() {
            // Rebuilt from the raw stored id, quotes included: itemId price gives "[price]".
            return String.format("[%s]", itemId);
        }
    }

    /**
     * 引用符を取り除く。
     * 許可される引用符は、ダブルクォーテーションもしくはシングルクォーテーション
     *
     * @param quoted クォートされた文字列
     * @return 引用符を取り除かれた文字列(もとの文字列が nullの場合は null、長さが0の文字列の場合は長さ0の文字列を含む)
     */
    public static String dequote(String quoted) {
        // isNotEmpty guards charAt, so null and "" are returned unchanged.
        if (StringUtils.isNotEmpty(quoted)) {
            final char q = quoted.charAt(0);
            if (q == '"' || q == '\'') {
                String quote = quoted.substring(0, 1);
                // The opening character is the quote, so only the last character decides; mixed
                // quotes such as 'a" are returned unchanged.
                if (quoted.startsWith(quote) && quoted.endsWith(quote)) {
                    String unquoted = quoted.substring(1, quoted.length() - 1);
                    // Escapes are resolved only after the outer quotes are removed: "a\tb" becomes
                    // a, a tab, then b.
                    return unescapeString(unquoted, q);
                }
            }
        }
        return quoted;
    }

    /**
     * 文字列をUNESCAPEする。
     * ' と " はクォート文字に関わらずUNESCAPEする。
     *
     * @param str   UNESCAPE元文字列
     * @param quote メソッド呼び出し元文字列のクォート文字
     * @return UNESCAPEした文字列
     */
    public static String unescapeString(String str, char quote) {
        final StringBuilder sb = new StringBuilder();

        // A backslash sets the escape state and is dropped; the next character is then read as the
        // escape.
        boolean inEscapeState = false;
        for (char ch : str.toCharArray()) {
            if (inEscapeState) {
                // Both quote kinds are unescaped whatever the enclosing quote was.
                if (ch == '\'' || ch == '"') {
                    sb.append(ch);
                } else if (specialCharToLiteralMap.containsValue(ch)) {
                    // Escape letters map back to control characters: \n becomes a newline and \\
                    // becomes one backslash.
                    Character special = specialCharToLiteralMap.inverse().get(ch);
                    sb.append(special);
                } else {
                    // Unknown escapes keep just the character: \q becomes q.
                    sb.append(ch);
                }
                // Each escape covers exactly one character. A lone trailing backslash sets the
                // state but adds nothing, so it disappears.
                inEscapeState = false;
            } else {
                if (ch == '\\') {
                    inEscapeState = true;
                } else {
                    sb.append(ch);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 文字列のクオート
     *
     * @param unquoted 引用符をつけたい文字列
     * @param quote    付ける引用符文字
     * @return 引用符を付けた文字列
     */
    public static String enquote(String unquoted, char quote) {
        // Only the chosen quote and the map's control characters are escaped, so dequote turns the
        // result back into the input: enquote("it's\n", '\'') gives 'it\'s\n'. The other quote
        // kind is left bare.
        StringBuilder sb = new StringBuilder();
        if (unquoted != null) {
            for (char ch : unquoted.toCharArray()) {
                if (ch == quote) {
                    sb.append('\\').append(quote);
                } else if (specialCharToLiteralMap.containsKey(ch)) {
                    sb.append('\\').append(specialCharToLiteralMap.get(ch));
                } else {
                    sb.append(ch);
                }
            }
        }
        // A null input yields just the two quote characters, the same as for "".
        return String.format("%c%s%c", quote, sb.toString(), quote);
    }

}
