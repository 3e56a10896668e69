/*
 * Builds an HTML table as text, placing cells left to right in a fixed number of equal-width
 * columns. Calls must run startTable, then startCell, append and endCell (or appendCell) for each
 * cell, then endTable; the counter enforces this order and throws IllegalStateException when it is
 * broken.
 */
package jp.co.fenritia.hibiki.toolbox.html;

public class TableBuilder {

  private StringBuilder sb = new StringBuilder(1000);
  private int columns;
  private String width;
  private boolean noWrap;
  // -1: テーブル未開始。偶数: セル外、奇数: セル内（counter / 2 が終了済みセル数）
  private int counter = -1;

  public TableBuilder(boolean noWrap, int columns) {
    this.columns = columns;
    // Each cell gets a whole percent of the row, so 3 columns give 33%; a columns value of zero
    // throws ArithmeticException here.
    this.width = String.valueOf(100 / columns) + "%";
    this.noWrap = noWrap;
  }

  public void startTable(String attributes) {
    if (counter != -1) {
      throw new IllegalStateException("table already started: " + sb.toString());
    }
    counter = 0;
    sb.append("<table ");
    if (attributes != null) {
      sb.append(attributes);
    }
    sb.append(">");
  }

  public void endTable() {
    // Closes any open cell, then ends a partly filled row: with 2 columns and 3 cells the counter
    // is 6, and 3 % 2 is 1, so </tr> is added.
    if (counter % 2 == 1) {
      endCell();
    }
    if ((counter / 2) % columns != 0) {
      sb.append("</tr>");
    }
    sb.append("</table>");
    counter = -1;
  }

  public void startCell() {
    if (counter == -1) {
      throw new IllegalStateException("table not started yet");
    }
    if (counter % 2 == 1) {
      throw new IllegalStateException("previous cell not finished yet");
    }
    if ((counter / 2) % columns == 0) {
      sb.append("<tr>");
    }
    counter++;
    sb.append("<td width='");
    sb.append(width);
    sb.append("'");
    if (noWrap) {
      sb.append(" nowrap='nowrap'");
    }
    sb.append(">");
  }

  public void append(String html) {
    sb.append(html);
  }

  public void endCell() {
    if (counter == -1) {
      throw new IllegalStateException("table not started yet");
    }
    if (counter % 2 == 0) {
      throw new IllegalStateException("cell not started yet");
    }
    counter++;
    sb.append("</td>");
    if ((counter / 2) % columns == 0) {
      sb.append("</tr>");
    }
  }

  public void appendCell(String cellHtml) {
    startCell();
    append(cellHtml);
    endCell();
  }

  @Override
  public String toString() {
    return sb.toString();
  }
}
