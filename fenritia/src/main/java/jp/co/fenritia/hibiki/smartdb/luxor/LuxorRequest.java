/*
 * Builds requests for the Luxor search engine in two ways. An instance keeps an ordered list of
 * name/value pairs, repeated names allowed, which is read back through getParams. The static
 * helpers append field:value query text to a caller's StringBuilder or add values to json-lib
 * JSONObjects. Every stored value passes through valueToString first. The query helpers share one
 * rule, enforced by checkQueryOperators, about which operator may follow the builder's current
 * ending, and queryAddKeyword feeds queryAddValues, which wraps its terms through queryNested.
 */
package jp.co.fenritia.hibiki.smartdb.luxor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * LuxorRequest <br/>
 */
public class LuxorRequest 
{
    
    /**
     * コンポーネント
     */
    private static final Log log = LogFactory.getLog(LuxorRequest.class);
    
    /**
     * ESCAPINGMAP <br/>
     */
    private static final Map<String, String> ESCAPING_MAP = new LinkedHashMap<String, String>();
    
    /** ESCAPING_RESULT_CONTENT_MAP */
    public static final Map<String, String> ESCAPING_RESULT_CONTENT_MAP;
    
    /** 共通利用ソートフィールド */
    public static final List<String> COMMON_SORT_FIELDS;
    
    /**
     * 値を追加用インタフェース <br/>
     */
    public interface NestedInsert
    {
        
        /**
         * 値を追加 <br/>
         */
        public void insert();
    }
    
    /**
     * 利用するオペレータ　
     *
     */
    public enum Operators
    {        
        /** AND */
        AND,
        
        /** OR */
        OR,
        
        /** 何もしない */
        NULL;
    }
    
    /** リクエストデータ */
    private List<NameValuePair> fieldList = new ArrayList<NameValuePair>();
    
    /**
     * Fills the three shared tables once at class load. ESCAPING_MAP is a LinkedHashMap, so
     * escapeKeyword applies its entries in exactly the order they are put here.
     */
    static
    {
        // クエリ用の特殊文字エスケープ（置換順を保持）
        ESCAPING_MAP.put("\\", "\\\\");
        // The backslash entry must stay first, because escapeKeyword replaces in insertion order
        // and the backslashes added by later entries must not be doubled again. Traced: "a+b"
        // becomes "a\+b"; with the backslash entry last it would end as "a\\+b".
        ESCAPING_MAP.put("+", "\\+");
        ESCAPING_MAP.put("-", "\\-");
        // Only the doubled forms are escaped and a lone & or | passes unchanged, so "a&&b" becomes
        // "a\&\&b" while "a&b" stays as it is.
        ESCAPING_MAP.put("&&", "\\&\\&");
        ESCAPING_MAP.put("||", "\\|\\|");
        ESCAPING_MAP.put("!", "\\!");
        ESCAPING_MAP.put("(", "\\(");
        ESCAPING_MAP.put(")", "\\)");
        ESCAPING_MAP.put("{", "\\{");
        ESCAPING_MAP.put("}", "\\}");
        ESCAPING_MAP.put("[", "\\[");
        ESCAPING_MAP.put("]", "\\]");
        ESCAPING_MAP.put("^", "\\^");
        ESCAPING_MAP.put("\"", "\\\"");
        ESCAPING_MAP.put("~", "\\~");
        ESCAPING_MAP.put("*", "\\*");
        ESCAPING_MAP.put("?", "\\?");
        ESCAPING_MAP.put(":", "\\:");
        
        // 検索結果内容の置換
        ESCAPING_RESULT_CONTENT_MAP = new HashMap<String, String>();
        // This is a plain HashMap, so callers that walk it get no fixed replacement order. The
        // first two keys map to angle brackets and both line-break tags map to a single space.
        ESCAPING_RESULT_CONTENT_MAP.put("*[-[+[", "<");
        ESCAPING_RESULT_CONTENT_MAP.put("]+]-]*", ">");
        ESCAPING_RESULT_CONTENT_MAP.put("<br>", " ");
        ESCAPING_RESULT_CONTENT_MAP.put("<br/>", " ");
        
        // Two sort keys, score and upd_date, are exposed as one public list shared by every user
        // of this class.
        COMMON_SORT_FIELDS = new ArrayList<String>();
        COMMON_SORT_FIELDS.add("score");
        COMMON_SORT_FIELDS.add("upd_date");
    }
    
    /**
     * コンストラクタ
     */
    public LuxorRequest()
    {
    }
    
    /**
     * 検索パラメータをもとに、検索リクエストを構築する
     * @param param　検索パラメータ
     */
    public LuxorRequest(FullTextSearchExecutor.SearchParameter param)
    {
        
        // 検索APIの共通キーからセット
        addField(LuxorClient.SearchField.loginId, param.getViewer().getId());
        // start and rows are stored as text. valueToString turns non-string values into their
        // String.valueOf form, so a numeric 20 is sent as "20".
        addField(LuxorClient.SearchField.start, param.getStart());
        addField(LuxorClient.SearchField.rows, param.getRows());
        
        // 担当属性
        addField(LuxorClient.SearchField.role,  param.getViewer().getId());
        
        try
        {
            // The role field repeats. The viewer's own id comes first, then one entry per
            // superordinate account, so a viewer with two such accounts yields three role pairs in
            // that order.
            AccountList accountList = param.getViewer().getSuperordinateAccountList(0);
            
            for (int i = 0; i < accountList.size(); i++)
            {
                Account account = accountList.getAccount(i);
                addField(LuxorClient.SearchField.role, account.getId());
            }
        }
        catch (Exception e)
        {
            // Any failure while listing accounts is only logged, and the request keeps the role
            // pairs already added, at least the viewer's own.
            log.error("Error on get Assigned Account List", e);
        }
        
        try 
        {            
            // componentAdmin carries a small JSON object keyed by the process component and is
            // sent in its string form. The value is true when the viewer is a process
            // administrator or a process proxy, and false otherwise.
            JSONObject processAdmin = new JSONObject();
            if (ProcessAuthorityManager.isProcessAdministrator(param.getViewer())
               || (ProcessAuthorityManager.isProcessProxy(param.getViewer())))
            {
                processAdmin.put(LuxorClient.Component.process.toString(), true);
            }
            else
            {                
                processAdmin.put(LuxorClient.Component.process.toString(), false);
            }
            addField(LuxorClient.SearchField.componentAdmin, processAdmin.toString());
        } 
        catch (RoleException e1) 
        {
            // On a RoleException the componentAdmin field is left out entirely rather than sent as
            // false.
            log.error("Error on get process administrators and proxy. SearchParameter: " + param.toString(), e1);
        }
        
        // システム管理者の取得
        boolean isAdmin = false;
        try 
        {
            // isAdmin stays false when the role lookup fails, so the admin field is always
            // present, as "true" or "false".
            isAdmin = BRD.getSystemAdministrators().isAdministrator(param.getViewer());
        } 
        catch (RoleException e) 
        {
            log.error("Error on get BRD system administrators. SearchParameter: " + param.toString(), e);
        }
        addField(LuxorClient.SearchField.admin, isAdmin);
        
        // 結果の絞込み
        addField(LuxorClient.SearchField.shurink, true);
    }
    
    /**
     * 値を追加 <br/>
     * @param key
     * @param value
     */
    public void addField(LuxorClient.UpdateField key, Object value)
    {
        // All three addField overloads end in the String version; the enum overloads pass the
        // constant's toString as the name.
        addField(key.toString(), value);
    }
    
    /**
     * 値を追加 <br/>
     * @param key
     * @param value
     */
    public void addField(LuxorClient.SearchField key, Object value)
    {
        addField(key.toString(), value);
    }
    
    /**
     * 値を追加 <br/>
     * @param key
     * @param value
     */
    public void addField(String key, Object value)
    {
        // Appends without replacing. Adding the same key twice keeps both pairs in insertion
        // order, and a null value is stored as an empty string.
        fieldList.add(new BasicNameValuePair(key, valueToString(value)));
    }
    
    /**
     * パラメータを追加 <br/>
     * @param obj
     * @param key
     * @param value
     */
    public static void jsonAddField(JSONObject obj, LuxorClient.UpdateField key, Object value)
    {
        jsonAddField(obj, key.toString(), value);
    }
    
    /**
     * パラメータを追加 <br/>
     * @param obj
     * @param key
     * @param value
     */
    public static void jsonAddField(JSONObject obj, LuxorClient.SearchField key, Object value)
    {
        jsonAddField(obj, key.toString(), value);
    }
    
    /**
     * パラメータを追加 <br/>
     * @param obj
     * @param key
     * @param value
     */
    public static void jsonAddField(JSONObject obj, String key, Object value)
    {
        // optJSONArray gives null both when the key is absent and when it holds a non-array value.
        // In either case a new one-element array is put under the key, replacing any such value.
        JSONArray values = obj.optJSONArray(key);
        
        if (values == null)
        {
            values = new JSONArray();
            values.put(valueToString(value));
            // json-lib's put stores a copy of the array: it is put with its first value in it
            obj.put(key, values);
            return;
        }
        
        // The key already holds an array, so the value is appended to it in place. Two calls with
        // "q","a" and "q","b" leave {"q":["a","b"]}.
        values.put(valueToString(value));
    }
    
    /**
     * 値を文字列変換 <br/>
     * @param value
     * @return 変換された文字列
     */
    public static String valueToString(Object value)
    {
        // Null becomes the empty string, which queryAdd and queryAddValues treat as nothing to
        // add. Strings pass through and Dates go through LuxorTool.serializeLuxorDate. Anything
        // else uses String.valueOf, so true becomes "true" and 42 becomes "42".
        String v = "";
        
        if (value == null) 
        {
            v = "";
        }
        else if (value instanceof String) 
        {
            v = (String) value;
        }
        else if (value instanceof Date) 
        {
            v = LuxorTool.serializeLuxorDate((Date) value);
        }
        else
        {
            v = String.valueOf(value);
        }
        
        return v;
    }
    
    /**
     * 添付ファイルデータ追加 <br/>
     * @param absolutePath   絶対パス
     * @param fileName       ファイル名
     */
    public void addAttachFiled(String absolutePath, String fileName)
    {
        addAttachFiled(absolutePath, fileName, null);
    }
    
    /**
     * 添付ファイルデータ追加 <br/>
     * @param absolutePath   絶対パス
     * @param fileName       ファイル名
     * @param id             添付ファイルID
     */
    public void addAttachFiled(String absolutePath, String fileName, String id)
    {
        addField(LuxorClient.UpdateField.attach, createAttachValue(absolutePath, fileName, id));
    }
    
    /**
     * 添付ファイルパラメータ値を作成 <br/>
     * @param absolutePath   絶対パス
     * @param fileName       ファイル名
     * @return String パラメータ値
     */
    public static String createAttachValue(String absolutePath, String fileName)
    {
        return createAttachValue(absolutePath, fileName, null);
    }
    
    /**
     * 添付ファイルパラメータ値を作成 <br/>
     * @param absolutePath   絶対パス
     * @param fileName       ファイル名
     * @param id             添付ファイルID
     * @return String パラメータ値
     */
    public static String createAttachValue(String absolutePath, String fileName, String id)
    {
        // replaceAll takes a regex, so this pattern matches one literal backslash and every
        // backslash becomes a forward slash: C:\docs\a.txt turns into C:/docs/a.txt. A null path
        // throws here.
        absolutePath = absolutePath.replaceAll("\\\\", "/");
        List<String> attach = new ArrayList<String>();
        attach.add(absolutePath);
        attach.add(fileName);
        // The id becomes a third line only when it is non-null and non-empty. The value therefore
        // has two or three CRLF-separated lines (path, file name, optional id), for example
        // "/data/a.txt\r\na.txt".
        if (!StringUtils.isEmpty(id))
        {
            attach.add(id);
        }
        return StringUtils.join(attach, "\r\n");
    }
    
    /**
     * 複合クエリ <br/>
     * @param operators leftSide欄の結果と結合する方法
     * @param qBuilder　検索クエリ格納用変数
     * @param nested    条件
     */
    public static void queryNested(Operators operators, StringBuilder qBuilder, NestedInsert nested)
    {

        // 結合するオペレータが、左右の条件に引っ付いていないかチェックする。
        checkQueryOperators(qBuilder, operators, null, null);
        
        // The check above throws if the builder ends badly for this operator. Once it passes, AND
        // or OR is prefixed to the new group, while NULL adds only a space, so NULL callers must
        // already have written the joining operator or an opening parenthesis.
        if (qBuilder.length() > 0)
        {
            if (Operators.AND.equals(operators))
            {
                qBuilder.append(" AND (");
            }
            else if (Operators.OR.equals(operators))
            {
                qBuilder.append(" OR (");
            }
            else
            {
                qBuilder.append(" (");
            }
        }
        else
        {
            // An empty builder takes no operator, whatever was passed, so the query never starts
            // with AND or OR.
            qBuilder.append("(");
        }
        
        // The callback writes the group's contents straight into the same builder between the
        // parentheses. If it calls query helpers, they see the trailing "(" and pass the operator
        // check.
        nested.insert();
        qBuilder.append(")");
    }

    /**
     * 指定されたオペレータチェックする。 <br/>
     * 文字列の右側に追加した後に、追加するオペレータをチェックする。 不適切な場合、RuntimeExceptionが実行される。 <br/>
     * @param qBuilder 検索クエリ格納用変数
     * @param op       追加するオペレータ
     * @param field    条件のフィールド
     * @param value    条件の値 
     * @throws RuntimeException 追加するオペレータが不適当な場合
     */
    public static void checkQueryOperators(StringBuilder qBuilder, Operators op, String field, String value)
        throws RuntimeException
    {
        // checkStr keeps trailing spaces for the space test. checkUpperCase is trimmed and
        // upper-cased, so the operator and parenthesis tests ignore case and trailing blanks.
        String checkStr = qBuilder.toString();
        String checkUpperCase = qBuilder.toString().trim().toUpperCase();
        // The prefixed space makes the test match whole words only: "x AND" and a builder holding
        // just "and" both count, but "BRAND" does not.
        boolean isOperator = ((" " + checkUpperCase).endsWith(" " + Operators.AND.toString()) || (" " + checkUpperCase).endsWith(" " + Operators.OR.toString()));
        boolean isLeft = checkUpperCase.endsWith("(");
        
        // スペースで終わっているか。
        boolean isEndWithSpace = checkStr.endsWith(" ");

        // An empty builder always passes, whatever the operator.
        if (qBuilder.length() > 0)
        {
            String msg = "";
            // "AND" "OR"　のチェック、入っているときと、開始括弧でないと不正とみなす。
            if (op == Operators.NULL)
            {
                // NULL writes no joiner, so it is accepted only after a trailing operator followed
                // by a space, or after "(". For example, "a:1 AND " passes, but "a:1" and "a:1
                // AND" (no space) throw.
                if ((isOperator && isEndWithSpace) || isLeft)
                {
                    // 問題ないので終了
                    return;
                }
            }
            else
            {
                // AND and OR are accepted unless the builder already ends in AND or OR, which
                // would double the operator, with a trailing "(" always accepted. For example,
                // "a:1" passes while "a:1 OR " throws.
                if (!isOperator || isLeft)
                {
                    // 問題ないので終了
                    return;
                }
            }
            
            msg = "Can't use 'Operators." + op.toString() + ". Must end with 'AND' 'OR' and end with ' '. Operators=[" + op.toString()
                + "]. qBuilder=[" + qBuilder + "].";
            
            // fieldが入っている場合だけメッセージに入れる。
            if (!StringUtils.isEmpty(field))
            {
                // field and value only enrich the message. queryNested and queryAdd pass null for
                // both, so their messages end after qBuilder.
                value = (value == null ? "" : value);
                msg = msg + " field=[" + field + "]. value=[" + value + "]";
            }
            
            // 不適切なので例外を投げる。
            throw new RuntimeException(msg);
        }
    }
    
    /**
     * Query条件を 追加 <br/>
     * @param operators 追加するオペレータ値　左右の結合するため
     * @param qBuilder  Query条件格納
     * @param field     フィールド名
     * @param value     パラメータ
     */
    public static void queryAdd(Operators operators, StringBuilder qBuilder, Object field, Object value)
    {
        queryAdd(operators, qBuilder, field, value, false);
    }

    /**
     * Query条件を 追加 <br/>
     * @param operators  追加するオペレータ値　左右の結合するため
     * @param qBuilder   Query条件格納
     * @param field      フィールド名
     * @param value      パラメータ
     * @param isEscape       エスケープ必要か
     */
    public static void queryAdd(Operators operators, StringBuilder qBuilder, Object field, Object value, boolean isEscape)
    {
        // Null or empty values add nothing at all, not even the operator, and the builder is left
        // exactly as it was.
        String v = valueToString(value);
        if (StringUtils.isEmpty(v)) 
        {
            return;
        }

        // The operator is checked and written only when something precedes it, and NULL writes no
        // joiner. With "a:1" in the builder, queryAdd(AND, qBuilder, "b", 2) gives "a:1 AND b:2".
        if (qBuilder.length() > 0)
        {
        	checkQueryOperators(qBuilder, operators, null, null);
            
            if (Operators.AND.equals(operators))
            {
                qBuilder.append(" AND ");
            }
            else if (Operators.OR.equals(operators))
            {
                qBuilder.append(" OR ");
            }
        }
        
        // The four-argument form leaves escaping off, so the value is written exactly as given.
        if (isEscape)
        {
            v = escapeKeyword(v);
        }
        qBuilder.append(field + ":" + v);
    }
    
    /**
     * 指定されたフィールドに対して検索単語をクエリ条件に追加する(キーワードはスペースで分割される) <br/>
     * @param operators　追加するオペレータ値　左右の結合するため
     * @param qBuilder   Query条件格納
     * @param field      フィールド名
     * @param keyword    パラメータ
     * @param usingAND   ＡＮＤ検索かオア検索か。
     */
    public static void queryAddKeyword(Operators operators, StringBuilder qBuilder, String field, String keyword, boolean usingAND)
    {
        // Null or empty keywords add nothing.
        if (StringUtils.isEmpty(keyword))
        {
            return;
        }
        
        // 左空白などの余計なものを最初に取り除く。 
        keyword = StringUtil.wtrim(keyword);
        
        // キーワードを小文字に直す。
        keyword = StringUtils.lowerCase(keyword);

        // StringUtils.split with no separator splits on whitespace and drops empty pieces. After
        // lower-casing, "Foo  Bar" yields foo and bar, and with field title, usingAND true and an
        // empty builder the result is "(title:foo AND title:bar)".
        String[] keywords = StringUtils.split(keyword);
        List<String> values = Arrays.asList(keywords);
        
        // フィールド内容にエスケープの必要あり
        boolean isEscape = true;
        // Keywords are always escaped, so c++ is searched as c\+\+.
        queryAddValues(operators, qBuilder, field, values, usingAND, isEscape);
    }
    
    /**
     * 複数の条件を使ってクエリ条件を追加する。各条件はisANDに応じてAND検索またはOR検索を行う。 <br/>
     * 結果のクエリ文字列は「(field:value1 AND field:value2 AND ... )」となる   <br/>
     * @param operators 追加するオペレータ値　左右の結合するため
     * @param qBuilder  Query条件格納
     * @param field     フィールド名
     * @param values    検索値の集合
     * @param isAND     各条件をAND検索にするか（falseならOR検索）
     */
    public static void queryAddValues(Operators operators, StringBuilder qBuilder, String field, Collection values, boolean isAND)
    {
        queryAddValues(operators, qBuilder, field, values, isAND, false);
    }
    
    /**
     * 複数の条件を使ってクエリ条件を追加する。各条件はisANDに応じてAND検索またはOR検索を行う。 <br/>
     * 結果のクエリ文字列は「(field:value1 AND field:value2 AND ... )」となる   <br/>
     * @param operators 追加するオペレータ値　左右の結合するため
     * @param qBuilder  Query条件格納
     * @param field     フィールド名
     * @param values    検索値の集合
     * @param isAND     各条件をAND検索にするか（falseならOR検索）
     * @param isEscape      エスケープの必要
     */
    public static void queryAddValues(Operators operators, StringBuilder qBuilder, String field, Collection values, boolean isAND, boolean isEscape)
    {
        // 作成した条件を反映するクエリ
    	final StringBuilder temp = new StringBuilder();
        
    	// Null and empty elements are skipped before any joiner is written, so [a, null, b] with
    	// isAND false gives "field:a OR field:b".
    	Iterator iterator = values.iterator();
    	while(iterator.hasNext())
        {
            Object data = iterator.next();
            
            String v = valueToString(data);
            
            if (!StringUtils.isEmpty(v))
            {
                // Joiners go only between terms, never before the first term in temp.
                if (temp.length() != 0)
                {
                    if (isAND)
                    {
                        temp.append(" AND ");
                    }
                    else
                    {
                        temp.append(" OR ");
                    }
                }
                
                if (isEscape)
                {
                    v = escapeKeyword(v);
                }

                temp.append(field + ":" + v);
            }
        }
        
        // If every value was empty, nothing is written, not even the operator. Otherwise the terms
        // go in as one parenthesized group through queryNested, which also runs the operator check
        // on qBuilder.
        if (temp.length() > 0)
        {
            LuxorRequest.queryNested(operators, qBuilder, new LuxorRequest.NestedInsert()
            {
                @Override
                public void insert()
                {
                    qBuilder.append(temp.toString());
                }
            });
        }
    }
  
    /**
     * エスケープ <br/>
     * @param text 変換対象テキスト
     * @return 変換後文字列
     */
    private static String escapeKeyword(String text)
    {
        // Null and empty input both return the empty string.
        if (StringUtils.isEmpty(text))
        {
            return "";
        }
        // The contains test only skips needless replace calls; StringUtils.replace swaps every
        // occurrence of the key.
        for (String key : ESCAPING_MAP.keySet()) 
        {
            if (text.contains(key))
            {
                text = StringUtils.replace(text, key, ESCAPING_MAP.get(key));
            }
        }
        return text;
    }

    /**
     * 設定したパラメータの取得用エントリ <br/>
     * @return List<NameValuePair> パラメータエントリ
     */
    public List<NameValuePair> getParams()
    {
        // Returns the live list rather than a copy, so removeAllField and any caller changes alter
        // this request's fields.
        return fieldList;
    }
    
    /**
     * 最初のフィールドセット <br/>
     * @param key   キー
     * @param value 値
     */
    public void setFirstField(String key, String value)
    {
        // Adds the pair only when the key is absent, so an existing value is never overwritten.
        // The value is stored as given, without valueToString.
        NameValuePair pair = getFirstField(key);
        if (pair == null)
        {
            fieldList.add(new BasicNameValuePair(key, value));
        }
    }
    
    /**
     * 最初のフィールド取得 <br/>
     * @param key   キー
     * @return 最初のパラメータ
     */
    public NameValuePair getFirstField(String key)
    {
        NameValuePair pair = null;
        // Scans in insertion order. The earliest pair with the key wins, and null comes back when
        // none matches.
        for (NameValuePair p : fieldList)
        {
            if (p.getName().equals(key))
            {
                pair = p;
                break;
            }
        }
        return pair;
    }
    
    /**
     * 最初のフィールド内容取得 <br/>
     * @param key   フィールド名
     * @return フィールド内容
     */
    public Object getFirstFieldValue(String key)
    {
        for (NameValuePair p : fieldList)
        {
            if (p.getName().equals(key))
            {
                return p.getValue();
            }
        }
        return null;
    }
    
    /**
     * 最初のフィールドのLong値取得 <br/>
     * @param key          フィールド名
     * @param defaultValue 変換できないときの初期値
     * @return フィールド内容
     */
    public long getFirstFieldLongValue(String key, Long defaultValue)
    {
        Object value = getFirstFieldValue(key);
        // The stored value is the pair's String (or null when the key is missing), so the cast
        // holds; conversion and the fall-back to defaultValue are left to LuxorTool.toLong.
        return LuxorTool.toLong((String) value, defaultValue);
    }
    
    /**
     * 最初のフィールドのboolean値取得 <br/>
     * @param key          フィールド名
     * @return フィールド内容
     */
    public boolean getFirstFieldBooleanValue(String key)
    {
        Object value = getFirstFieldValue(key);
        // Boolean.parseBoolean gives true only for "true" in any letter case. A missing key (null)
        // or any other text gives false.
        return Boolean.parseBoolean((String) value);
    }
    
    /**
     * 最初のフィールドのInt値取得 <br/>
     * @param key          フィールド名
     * @param defaultValue 変換できないときの初期値
     * @return フィールド内容
     */
    public int getFirstFieldIntValue(String key, Integer defaultValue)
    {
        Object value = getFirstFieldValue(key);
        return LuxorTool.toInt((String) value, defaultValue);
    }

    /**
     * 最初のフィールドの文字値取得
     * @param key フィールド名
     * @return フィールド内容
     */
    public String getFirstFieldStringValue(String key)
    {
        Object value = getFirstFieldValue(key);
        return (String) value;
    }

    /**
     * 同一フィールドのパラメータ取得 <br/>
     * @param key フィールド名
     * @return 同一フィールド名を持つパラメータリスト
     */
    public List<NameValuePair> getFieldList(String key)
    {
        // Returns a new list of the matching pairs in insertion order, so changing it does not
        // change the request.
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (NameValuePair p : fieldList)
        {
            if (p.getName().equals(key))
            {
                list.add(p);
            }
        }
        
        return list;
    }  

    /**
     * 指定フィールドを全て削除 <br/>
     * @param key フィールド名
     */
    public void removeAllField(String key)
    {
        // Walks from the end so that each removal does not shift the indices still to be visited.
        // A forward loop would skip the pair right after each removed one.
        for (int i = fieldList.size() - 1; i >= 0; i--)
        {
            NameValuePair p = fieldList.get(i);
            if (p.getName().equals(key))
            {
                getParams().remove(i);
            }
        }
    }
}
