package jp.co.fenritia.insuite.smartcab.helper;

/**
 * IMAGE 要素出力のためのクラスです。
 */
public class HtmlImageElement extends HtmlAbstractTagElement {

    /**
     * イメージファイルのパス
     */
    private String src;
    
    /**
     * 画像タイトル
     */
    private String title;
    
    /**
     * 画像のCSSクラス
     */
    private String css_class;
    
    /**
     * 位置指定
     */
    private String alignment;
    
    /**
     * onClick アクション
     */
    private String onclick;
    
    /**
     * 画像のスタイルシート（内部スタイルシート）
     */
    private String style;
    
    /**
     * イメージファイルのパスを取得します。
     *
     * @return イメージファイルのパス
     */
    public String getSrc() {
        return src;
    }

    /**
     * イメージファイルのパスを設定します。
     *
     * @param src イメージファイルのパス
     * @return このインスタンス
     */
    public HtmlImageElement setSrc(String src) {
        // Setters return this so calls can be chained.
        this.src = src;
        return this;
    }

    /**
     * 画像タイトルを取得します。
     *
     * @return 画像タイトル
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * 画像タイトルを設定します。
     * 
     * @param title 画像タイトル
     * @return このインスタンス
     */
    public HtmlImageElement setTitle(String title) {
        this.title = title;
        return this;
    }
    
    /**
     * スタイルシートを取得します。
     * @return スタイルシート
     */
    @Override
    public String getStyle() {
        // style and css_class are fields of this class, and the overridden accessors read and
        // write them, so toString and callers always see the same value.
        return this.style;
    }
    
    /**
     * スタイルシートを設定します。
     * @param style スタイルシート
     * @return このインスタンス
     */
    @Override
    public HtmlImageElement setStyle(String style) {
        this.style = style;
        return this;
    }

    /**
     * The tag is self-closing. title and src are written as XML literals, class and align as text,
     * and onclick as script.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<img");
        appendTagAttribute(sb, "id", getId());
        appendTagAttribute(sb, "name", getName());
        appendTagAttribute(sb, "title", title, LiteralType.XML);
        appendTagAttribute(sb, "src", this.src, LiteralType.XML);
        appendTagAttribute(sb, "class", this.css_class, LiteralType.TEXT);
        appendTagAttribute(sb, "align", this.alignment, LiteralType.TEXT);
        appendTagAttribute(sb, "onclick", this.onclick, LiteralType.SCRIPT);
        appendTagAttribute(sb, "style", this.style);
        sb.append("/>");
        
        return sb.toString();
    }

    /**
     * CSS クラスを取得します。
     * 
     * @return CSS クラス
     */
    @Override
    public String getCSSClass() {
        // As with style, the CSS class is kept in this class's own field.
        return this.css_class;
    }

    /**
     * CSS クラスを設定します。
     * 
     * @param css_class  CSS クラス
     * @return このインスタンス
     */
    @Override
    public HtmlImageElement setCSSClass(String css_class) {
        this.css_class = css_class;
        return this;
    }

    /**
     * onClick アクションを取得します。
     * 
     * @return onClick アクション
     */
    public String getOnclick() {
        return this.onclick;
    }

    /**
     * onClick アクションを設定します。
     *
     * @param onclick  onClick アクション
     * @return このインスタンス
     */
    public HtmlImageElement setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /**
     * 位置指定を取得します。
     * 
     * @return 位置指定
     */
    public String getAlignment() {
        return this.alignment;
    }

    /**
     * 位置指定を設定します。
     *
     * @param alignment 位置指定
     * @return このインスタンス
     */
    public HtmlImageElement setAlignment(String alignment) {
        this.alignment = alignment;
        return this;
    }
    
}
