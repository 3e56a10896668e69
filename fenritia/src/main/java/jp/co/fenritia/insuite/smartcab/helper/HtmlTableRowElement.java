/*
 * Renders only the opening tr tag with its id, name, class and style attributes; it produces no
 * cells and no closing tag.
 */
package jp.co.fenritia.insuite.smartcab.helper;

/**
 * テーブルの行を出力します。
 */
public class HtmlTableRowElement extends HtmlAbstractTagElement {
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<tr");
        appendTagAttribute(sb, "id", this.id);
        appendTagAttribute(sb, "name", this.name);
        appendTagAttribute(sb, "class", getCSSClass());
        appendTagAttribute(sb, "style", getStyle());
        sb.append(">");
        
        return sb.toString();
    }
}
