/*
 * Holds one text decoration as plain bean properties: colours, font size, style and weight, text
 * decoration, plus an id, type, title, key and description. Ordering looks only at the format id,
 * so sorted collections treat two formats with the same id as one element, even if their other
 * fields differ. A fixed serial version lets serialized instances be read back while the fields
 * stay compatible.
 */
package jp.co.fenritia.hibiki.smartdb.itemstyle;

import java.io.Serializable;

/**
 * Text decoration of an item style: a system format (type "system", read from the decoration
 * format file) or a custom one (type "custom"). Sorted by format id.
 */
public class DecorationFormat implements Comparable<DecorationFormat>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the only value that compareTo uses.
	 */
	private int formatId;
	private String type;
	private String title;
	private String key;
	private String color;
	private String bgColor;
	private String description;
	private String fontSize;
	private String fontStyle;
	private String fontWeight;
	private String textDecoration;

	public int getFormatId() {
		return formatId;
	}

	public void setFormatId(int formatId) {
		this.formatId = formatId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getBgColor() {
		return bgColor;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public String getTextDecoration() {
		return textDecoration;
	}

	public void setTextDecoration(String textDecoration) {
		this.textDecoration = textDecoration;
	}

	public int compareTo(DecorationFormat other) {
		// Sorts in ascending order of id, so id 3 comes before id 7. Integer.compare avoids the
		// wraparound that subtracting ids could cause: Integer.MIN_VALUE minus 1 overflows to a
		// positive number and would order the two the wrong way round.
		return Integer.compare(formatId, other.formatId);
	}
}
