/*
 * Carries the values of the rich text editor's table dialog as a form bean whose setters receive
 * the entered fields. Every field is a String holding exactly what was entered, with no parsing or
 * checks, so any conversion to numbers happens where the values are read.
 */
package jp.co.fenritia.hibiki.smartdb.richtext.struts;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * Table insert dialog of the rich text editor: size, width and its unit ("percent" or "pixels"),
 * border, cell padding and cell spacing, all as entered.
 */
public class RichTextFlyingTableForm extends HibikiActionForm {

    /**
     * Serialization version of this form, fixed at 1.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Null until set; an empty or non-numeric entry stays as typed, so readers must handle both.
     */
    private String rows;
    private String columns;
    private String width;
    private String widthType;
    private String border;
    private String padding;
    private String spacing;

    public String getRows() {
        return rows;
    }

    public void setRows(String rows) {
        this.rows = rows;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getWidthType() {
        return widthType;
    }

    public void setWidthType(String widthType) {
        this.widthType = widthType;
    }

    public String getBorder() {
        return border;
    }

    public void setBorder(String border) {
        this.border = border;
    }

    public String getPadding() {
        return padding;
    }

    public void setPadding(String padding) {
        this.padding = padding;
    }

    public String getSpacing() {
        return spacing;
    }

    public void setSpacing(String spacing) {
        this.spacing = spacing;
    }
}
