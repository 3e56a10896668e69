/*
 * Holds the display decoration of an item style and renders it for a view: a text colour, a
 * background colour, and four class name fragments for size, style, weight and text decoration.
 * getFontStyleClassName joins the fragments after a fixed base class. getItemStyleMap exposes that
 * joined name plus each raw field under fixed keys. The nested enums map option names, matched
 * case-insensitively, to style class names.
 */
package jp.co.fenritia.hibiki.smartdb.itemstyle;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * アイテムスタイルで利用する装飾クラスです<br />
 * 
 */
public class ItemStyleDecoration {

    /**
     * 文字色
     */
    private String fontStyleColor;

    /**
     * 背景色
     */
    private String backgroundColor;

    /**
     * フォントサイズ
     */
    private String fontSize;
    /**
     * 濃さ
     */
    private String fontWeight;
    /**
     * フォントのスタイル
     */
    private String fontStyle;

    private String textDecoration;

    /**
     * Each constant pairs the option name accepted by fromString with the class name returned by
     * getStyle.
     */
    public enum FontStyle {
        Bold("bold" , "fontWeightBlod"),
        Italic("italic" , "fontStyleItalic"),
        Underline("underline", "textDecorationUnderline");

        private String name;
        private String style;

        private FontStyle (String name, String style){
            this.name = name;
            this.style = style;
        }
        
        /**
         * Runs a linear, case-insensitive search over the constants. An unknown or null name gives
         * null rather than an exception, so callers must check the result.
         */
        public static FontStyle fromString(String name){
            for (FontStyle style : values()){
                if (StringUtils.equalsIgnoreCase(name, style.name)){
                    return style;
                }
            }
            return null;
        }
        
        public String getStyle(){
            return style;
        }
    };

    /**
     * The constants run from largest to smallest. Each one pairs a name for fromString with the
     * class name from getStyleName.
     */
    public enum FontSize {
        ExtraHuge("extraHuge", "fontsizeXXlarge") ,Huge("huge","fontsizeXlarge") ,Large("large","fontsizeLarge") ,
        Medium("medium","fontsizeMedium") ,Small("small","fontsizeSmall") ,Tiny("tiny","fontsizeXsmall");

        private String name;
        private String styleName;

        private FontSize (String name , String styleName){
            this.styleName = styleName;
            this.name = name;
        }
        
        /**
         * Works the same way as FontStyle.fromString: the match ignores case, and an unknown or
         * null name gives null.
         */
        public static FontSize fromString(String name){
            for (FontSize style : values()){
                if (StringUtils.equalsIgnoreCase(name, style.name)){
                    return style;
                }
            }
            return null;
        }
        
        public String getStyleName(){
            return styleName;
        }
    };

    /**
     * Always starts with cssset_none and appends the four fragments in a fixed order. A null
     * fragment is written as an empty string, and every fragment except the last is followed by a
     * space. Only the ends are trimmed, so empty middle slots leave runs of spaces. With only
     * fontSize "fontsizeLarge" set, the result is "cssset_none fontsizeLarge". With only
     * textDecoration "x" set, it is "cssset_none    x".
     */
    public String getFontStyleClassName() {
        StringBuilder cssName = new StringBuilder();
        cssName.append("cssset_none ");
        // font-size
        cssName.append((fontSize == null)? "" : fontSize);
        cssName.append(" ");
        // font-style
        cssName.append((fontStyle == null) ? "" : fontStyle);
        cssName.append(" ");
        // font-weight
        cssName.append((fontWeight == null) ? "" : fontWeight);
        cssName.append(" ");
        // text-decoration
        cssName.append((textDecoration == null) ? "" : textDecoration);

        return cssName.toString().trim();
    }

    /**
     * Builds a new map on each call with seven fixed keys. Values other than className can be null
     * because the fields are copied as they are. fontColor carries fontStyleColor.
     */
    public Map<String, String> getItemStyleMap() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("className", this.getFontStyleClassName());
        result.put("fontColor", this.getFontStyleColor());
        result.put("backgroundColor", this.getBackgroundColor());
        result.put("fontSize", this.getFontSize());
        result.put("fontWeight", this.getFontWeight());
        result.put("fontStyle", this.getFontStyle());
        result.put("textDecoration", this.getTextDecoration());
        return result;
    }

    /**
     * @return the fontSize
     */
    public String getFontSize() {
        return fontSize;
    }

    /**
     * @param fontSize
     *            the fontSize to set
     */
    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * @return the fontStyle
     */
    public String getFontStyle() {
        return fontStyle;
    }

    /**
     * @param fontStyle
     *            the fontStyle to set
     */
    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * @return the fontWeight
     */
    public String getFontWeight() {
        return fontWeight;
    }

    /**
     * @param fontWeight
     *            the fontWeight to set
     */
    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    /**
     * @return the fontStyleColor
     */
    public String getFontStyleColor() {
        return fontStyleColor;
    }

    /**
     * @param fontStyleColor
     *            the fontStyleColor to set
     */
    public void setFontStyleColor(String fontStyleColor) {
        this.fontStyleColor = fontStyleColor;
    }

    /**
     * @param backgroundColor
     *            the backgroundColor to set
     */
    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * @return the backgroundColor
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public String toString() {
        return "ItemStyleDecoration:[" + "fontStyleClassName:" + this.getFontStyleClassName() + ". fontStyleColor:"
            + this.fontStyleColor + ". backgroundColor:" + this.backgroundColor + "]";
    }

    /**
     * @param textDecoration the textDecoration to set
     */
    public void setTextDecoration(String textDecoration) {
        this.textDecoration = textDecoration;
    }

    /**
     * @return the textDecoration
     */
    public String getTextDecoration() {
        return textDecoration;
    }

}
