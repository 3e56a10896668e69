/*
 * Base checked exception for parse failures in workflow action XML. Its text is a
 * Validator.Message, built from a resource bundle key, a bundle name and arguments, rather than a
 * plain string. Subclasses fill the message through setMessageInfo, which XML-escapes each
 * argument and fixes the bundle to "Wf"; the varargs constructor takes its bundle and arguments as
 * given. getMessage and getLocalizedMessage both resolve that message, and the static helpers turn
 * DOM nodes and expected classes into display text for subclass arguments.
 */
package jp.co.fenritia.hibiki.workflow.action;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.w3c.dom.Node;

/**
 * WfActionXmlLoadableのパース中に起きた例外の親クラス
 */
public class WfActionXmlParsingException
    extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     */
    public WfActionXmlParsingException() {
        super();
    }

    /**
     * コンストラクタ
     * 
     * @param m 説明メッセージのメッセージのリソースバンドルキー
     * @param b せつめいメッセージのメッセージのリソースバンドル名
     * @param args 説明メッセージのメッセージに例外毎に固有の、可変の情報
     */
    public WfActionXmlParsingException(String m, String b, Object... args) {
        super();
        this.message = new Validator.Message(m, b, args);
    }

    /**
     * コンストラクタ
     * 
     * @param cause 説明
     */
    public WfActionXmlParsingException(Throwable cause) {
        super(cause);
    }

    /**
     * Null until the varargs constructor or setMessageInfo sets it; while it is null,
     * getMessageInfo builds a generic message on each call.
     */
    @SuppressWarnings("rawtypes")
    private Validator.Message message = null;

    /**
     * メッセージインフォを返す
     * 
     * @return
     */
    @SuppressWarnings({
        "rawtypes", "unchecked"
    })
    public Validator.Message getMessageInfo() {
        // Fallback for the no-argument and cause constructors. super.getMessage() is Throwable's
        // own text (for the cause constructor, the cause's toString), which avoids recursing into
        // the overridden getMessage that itself ends here.
        if (this.message == null) {
            return new Validator.Message("WfActionXmlParsingException", "Wf", new Object[] {
                super.getMessage()
            });
        }
        return this.message;
    }

    @SuppressWarnings({
        "rawtypes", "serial"
    })
    protected void setMessageInfo(String m, String... args) {

        // Escaping is done into a new array, so the caller's array is left untouched.
        Object[] _args = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            _args[i] = StringFormatter.escapeXml(args[i]);
        }

        this.message = new Validator.Message(m, "Wf", _args);
    }

    /**
     * ロカライズされたメッセージを返す
     * 
     * @return ロカライズされたメッセージ
     */
    @Override
    public String getLocalizedMessage() {
        return getMessageInfo().getLocalizedMessage();
    }

    /**
     * メッセージを返す
     * 
     * @return メッセージ
     */
    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    /**
     * ロカライズされたタグ名を取得する
     * 
     * @param n
     *        ノード。nullまたはDOCUMENT(ルート)の場合はDOCロカライズ文字列
     * @return
     */
    public static String getLocalizedTagName(Node n) {
        // A node with no parent, or one whose parent is the Document, is labelled with the DOCROOT
        // message instead of a tag name.
        if (n == null || n.getNodeType() == Node.DOCUMENT_NODE) {
            // 当該要素のさらに上位がドキュメントルートである場合
            final String key = "WfActionXmlParsingException.tagName.DOCROOT";
            return Workflow.MESSAGE_TOOL.get(key, "Wf");
        }

        final String key = "WfActionXmlParsingException.tagName.TAGNAME";
        return Workflow.MESSAGE_TOOL.get(key, "Wf", n.getNodeName());
    }

    /**
     * 当該ノードの表示用の名前を取得する
     * 
     * @param n
     * @return
     */
    protected static String getNodeName(Node n) {
        // Elements show as "<name>", text nodes as their raw text, and every other node type as
        // null.
        String s = null;
        switch (n.getNodeType()) {
            case Node.ELEMENT_NODE:
                s = "<" + n.getNodeName() + ">";
                break;
            case Node.TEXT_NODE:
                s = n.getNodeValue();
                break;
            default:
                s = null;
        }
        return s;
    }

    /**
     * 期待されるアクションクラスのタグ要素カテゴリ名を取得する
     * 
     * @param expectedClass
     * @return
     */
    protected static String getExpectedTagCategoryName(final Class<?> expectedClass) {
        return WfActionUtil.getTagCategoryName(expectedClass);
    }
}
