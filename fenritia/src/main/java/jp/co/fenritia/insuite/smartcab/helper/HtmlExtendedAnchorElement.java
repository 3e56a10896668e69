/*
 * Builds an HTML anchor tag as a string from values set through chainable setters, together with
 * the id, name, class and style attributes inherited from HtmlAbstractTagElement. toString writes
 * the attributes through appendTagAttribute, escaping href and title according to their literal
 * types, then writes the link body. getHibikiButton is a factory that fills href, onclick, CSS
 * classes and a localized label to produce the standard button form.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

/**
 * Anchor 文を出力します。（拡張版）
 */
public class HtmlExtendedAnchorElement extends HtmlAbstractTagElement {

    /**
     * リンク先を表します。
     */
    private String href;

    /**
     * １）見出し ２）ボタン名
     */
    private Object content;
    
    /**
     * ヒント
     */
    private String title;
    
    /**
     * リンクターゲットを表します。
     */
    private String target;
    
    /**
     * onlcickイベントを表します。
     */
    private String onclick;

    /**
     * 
     * @return リンク先 
     */
    public String getHref() {
        return this.href;
    }

    /**
     * リンク先を表します。
     * @param href リンク先 
     * @return このインスタンス
     */
    public HtmlExtendedAnchorElement setHref(String href) {
        this.href = href;
        return this;
    }

    /**
     * 
     * @return 見出し（ButtonName）
     */
    public Object getContent() {
        return content;
    }
    
    /**
     * 見出し（ButtonName）を設定します。
     * 
     * @param content 見出し（ButtonName）
     * @return このインスタンス
     */
    public HtmlExtendedAnchorElement setContent(Object content) {
        this.content = content;
        return this;
    }

    /**
     * 
     * @return リンクターゲット
     */
    public String getTarget() {
        return target;
    }

    /**
     * リンクターゲットを設定します。
     * 
     * @param target リンクターゲット
     * @return このインスタンス
     */
    public HtmlExtendedAnchorElement setTarget(String target) {
        this.target = target;
        return this;
    }

    /**
     * @return タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * ヒントを設定します。
     * 
     * @param title ヒント
     * @return このインスタンス
     */
    public HtmlExtendedAnchorElement setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * The body is chosen in priority order. Content is appended through its own toString without
     * escaping, so it may carry markup. If content is null, the title is used, XML-escaped. If
     * both are null, the body is the literal "[]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<a");
        appendTagAttribute(sb, "id", this.id);
        appendTagAttribute(sb, "name", this.name);
        appendTagAttribute(sb, "href", this.href, LiteralType.TEXT_OR_SCRIPT);
        appendTagAttribute(sb, "title", this.title, LiteralType.XML);
        appendTagAttribute(sb, "target", this.target);
        appendTagAttribute(sb, "class", getCSSClass());
        appendTagAttribute(sb, "onclick", onclick);
        appendTagAttribute(sb, "style", getStyle());
        sb.append(">");
        if (this.content != null) {
            sb.append(this.content.toString());
        } else if (title != null) {
            sb.append(StringFormatter.escapeXml(this.title));
        } else {
            sb.append("[]");
        }
        sb.append("</a>");

        return sb.toString();
    }

    /**
     * Hibiki標準ボタンを生成します。
     * @param href リンク先
     * @param onclick 動作
     * @param label ラベル名
     * @return 生成ボタン
     */
    public static HtmlExtendedAnchorElement getHibikiButton(String href, String onclick, String label) {
        // A null href becomes "#". The label is a message key that is resolved and padded with a
        // space on each side, and the button gets both CSS classes BtnLinkDetailsSelect and
        // BtnDetailsSelect.
        HibikiMessageTool messages = new HibikiMessageTool();
        HtmlExtendedAnchorElement e = new HtmlExtendedAnchorElement();
        if (href == null) {
            href = "#";
        }
        e.setHref(href);
        e.setOnclick(onclick);
        e.setCSSClass("BtnLinkDetailsSelect " + " BtnDetailsSelect");
        e.setContent(" " + messages.get(label) + " ");
        return e;
    }

    /**
     * 
     * @return 動作
     */
    public String getOnclick() {
        return onclick;
    }

    /**
     * 動作を設定します。
     * 
     * @param onclick 動作
     */
    public void setOnclick(String onclick) {
        this.onclick = onclick;
    }
}
