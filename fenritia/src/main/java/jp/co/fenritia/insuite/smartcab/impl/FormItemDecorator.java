/*
 * Holds the text style of a form item as plain strings: font family, size, style, weight,
 * decoration, alignment and color. It moves that style between XML attributes, a JSON object and
 * copies. A style counts as set only when its string is non-null and non-empty, and isEmpty,
 * toString, equals and hashCode all follow that rule. Colors pass through setColor. In strict
 * mode, the default used by fromXML and fromJSON, setColor keeps only values RGB can parse, stored
 * in RGB's own text form.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.Serializable;

import jp.co.fenritia.insuite.system.utils.ColorCodeUtil;
import jp.co.fenritia.insuite.system.utils.RGB;

import net.sf.json.JSONObject;

import org.w3c.dom.Element;

public class FormItemDecorator implements Serializable, Cloneable {
	private static final long serialVersionUID = 5946194322177132131L;
	
	private String fontFamily = null;
	private String fontSize = null;
	private String fontStyle = null;
	private String fontWeight = null;
	private String textDecoration = null;
	private String textAlign = null;
	private String color = null;
	/**
	 * Raw text given to setColorString; it is kept even when it does not yield a color.
	 */
	private String colorString = null;
	/**
	 * When false, setColor stores any string unchanged.
	 */
	private final boolean strict;

	public FormItemDecorator(boolean strict) {
		this.strict = strict;
	}

	public FormItemDecorator() {
		this(true);
	}

	/**
	 * Copies the seven style fields into a new strict decorator; colorString is not part of the
	 * copy. Fields are assigned directly, so the color is copied as-is without passing through
	 * setColor.
	 */
	public Object clone() {
		FormItemDecorator c = new FormItemDecorator();
		c.fontFamily = fontFamily;
		c.fontSize = fontSize;
		c.fontStyle = fontStyle;
		c.fontWeight = fontWeight;
		c.textDecoration = textDecoration;
		c.textAlign = textAlign;
		c.color = color;
		return c;
	}

	/**
	 * colorString is not checked, so a decorator whose only input was an unparsable colorString
	 * counts as empty.
	 */
	public boolean isEmpty() {
		if (fontFamily != null && fontFamily.length() > 0)
			return false;
		if (fontSize != null && fontSize.length() > 0)
			return false;
		if (fontStyle != null && fontStyle.length() > 0)
			return false;
		if (fontWeight != null && fontWeight.length() > 0)
			return false;
		if (textDecoration != null && textDecoration.length() > 0)
			return false;
		if (textAlign != null && textAlign.length() > 0)
			return false;
		if (color != null && color.length() > 0)
			return false;
		return true;
	}

	/**
	 * Equality and hashCode both use toString, so they stay consistent with each other, and null
	 * and empty fields both contribute nothing.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof FormItemDecorator) {
			FormItemDecorator cmp = (FormItemDecorator) obj;
			return toString().equals(cmp.toString());
		}
		return false;
	}

	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Joins the set values in fixed order, each followed by a space; for example, size 12px and
	 * color #FF0000 give "12px #FF0000 ", and a decorator with nothing set gives an empty string.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		if (fontFamily != null && fontFamily.length() > 0) {
			buf.append(fontFamily);
			buf.append(" ");
		}
		if (fontSize != null && fontSize.length() > 0) {
			buf.append(fontSize);
			buf.append(" ");
		}
		if (fontStyle != null && fontStyle.length() > 0) {
			buf.append(fontStyle);
			buf.append(" ");
		}
		if (fontWeight != null && fontWeight.length() > 0) {
			buf.append(fontWeight);
			buf.append(" ");
		}
		if (textDecoration != null && textDecoration.length() > 0) {
			buf.append(textDecoration);
			buf.append(" ");
		}
		if (textAlign != null && textAlign.length() > 0) {
			buf.append(textAlign);
			buf.append(" ");
		}
		if (color != null && color.length() > 0) {
			buf.append(color);
			buf.append(" ");
		}
		return buf.toString();
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}

	public String getFontWeight() {
		return fontWeight;
	}

	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}

	public String getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	public String getTextDecoration() {
		return textDecoration;
	}

	public void setTextDecoration(String textDecoration) {
		this.textDecoration = textDecoration;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		if (!strict) {
			this.color = color;
			return;
		}

		// in strict mode only colors RGB can parse are kept
		if (color == null) {
			this.color = null;
		} else {
			// A rejected string clears any previous color rather than leaving it in place.
			try {
				RGB rgb = new RGB(color);
				this.color = (rgb != null) ? rgb.toString() : null;
			} catch (Exception e) {
				this.color = null;
			}
		}
	}
	
	public String getColorString() {
		return colorString;
	}
	
	/**
	 * The raw string is always kept; only a string ColorCodeUtil accepts is normalized and passed
	 * to setColor, so an invalid one leaves the current color unchanged.
	 */
	public void setColorString(String colorString) {
		this.colorString = colorString;
		if (ColorCodeUtil.isValidRGBString(colorString)) {
			setColor(ColorCodeUtil.normalizeRGBString(colorString));
		}
	}

	/**
	 * Reads only attributes present on the element; missing ones stay null, and the color goes
	 * through strict parsing.
	 */
	public static FormItemDecorator fromXML(Element elm) {
		FormItemDecorator fIDecorator = new FormItemDecorator();

		if (elm.hasAttribute("fontFamily")) {
			fIDecorator.setFontFamily(elm.getAttribute("fontFamily"));
		}
		if (elm.hasAttribute("fontSize")) {
			fIDecorator.setFontSize(elm.getAttribute("fontSize"));
		}
		if (elm.hasAttribute("fontStyle")) {
			fIDecorator.setFontStyle(elm.getAttribute("fontStyle"));
		}
		if (elm.hasAttribute("fontWeight")) {
			fIDecorator.setFontWeight(elm.getAttribute("fontWeight"));
		}
		if (elm.hasAttribute("textAlign")) {
			fIDecorator.setTextAlign(elm.getAttribute("textAlign"));
		}
		if (elm.hasAttribute("textDecoration")) {
			fIDecorator.setTextDecoration(elm.getAttribute("textDecoration"));
		}
		if (elm.hasAttribute("color")) {
			fIDecorator.setColor(elm.getAttribute("color"));
		}

		return fIDecorator;
	}
	
	/**
	 * Writes each non-null field as an attribute, empty strings included, so fromXML reads back
	 * the same values apart from color normalization.
	 */
	public void setToXML(Element element) {
		if (getFontFamily() != null) {
			element.setAttribute("fontFamily", getFontFamily());
		}
		if (getFontSize() != null) {
			element.setAttribute("fontSize", getFontSize());
		}
		if (getFontStyle() != null) {
			element.setAttribute("fontStyle", getFontStyle());
		}
		if (getFontWeight() != null) {
			element.setAttribute("fontWeight", getFontWeight());
		}
		if (getTextAlign() != null) {
			element.setAttribute("textAlign", getTextAlign());
		}
		if (getTextDecoration() != null) {
			element.setAttribute("textDecoration", getTextDecoration());
		}
		if (getColor() != null) {
			element.setAttribute("color", getColor());
		}

	}
	
	/**
	 * Puts one entry per style field under the same keys that fromJSON reads back.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();

		json.put("color", getColor());
		json.put("fontFamily", getFontFamily());
		json.put("fontSize", getFontSize());
		json.put("fontStyle", getFontStyle());
		json.put("fontWeight", getFontWeight());
		json.put("textAlign", getTextAlign());
		json.put("textDecoration", getTextDecoration());

		return json;
	}

	/**
	 * Keys absent from the object leave the field null, and the color goes through strict parsing.
	 */
	public static FormItemDecorator fromJSON(JSONObject json) {
		FormItemDecorator deco = new FormItemDecorator();
		
		if (json.has("color")) {
			deco.setColor(json.getString("color"));
		}
		if (json.has("fontFamily")) {
			deco.setFontFamily(json.getString("fontFamily"));
		}
		if (json.has("fontSize")) {
			deco.setFontSize(json.getString("fontSize"));
		}
		if (json.has("fontStyle")) {
			deco.setFontStyle(json.getString("fontStyle"));
		}
		if (json.has("fontWeight")) {
			deco.setFontWeight(json.getString("fontWeight"));
		}
		if (json.has("textAlign")) {
			deco.setTextAlign(json.getString("textAlign"));
		}
		if (json.has("textDecoration")) {
			deco.setTextDecoration(json.getString("textDecoration"));
		}
		
		return deco;
	}


}
