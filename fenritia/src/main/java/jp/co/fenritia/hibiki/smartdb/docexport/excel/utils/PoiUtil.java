package jp.co.fenritia.hibiki.smartdb.docexport.excel.utils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Row and cell copying for the Excel export templates.
 */
public class PoiUtil {

	/**
	 * Copies every cell of sourceRow into targetRow. A null source row copies nothing.
	 */
	public static void copyRow(Row targetRow, Row sourceRow, Workbook targetWork, Workbook sourceWork) {
		if (sourceRow == null) {
			return;
		}
		for (int colNum = 0; colNum < sourceRow.getLastCellNum(); colNum++) {
			copyCell(targetRow, sourceRow, colNum, targetWork, sourceWork);
		}
	}

	/**
	 * Copies the style, comment and value (formulas as formulas) of one cell. A missing source
	 * cell leaves the target untouched. A style of another workbook is cloned into targetWork.
	 */
	public static void copyCell(Row targetRow, Row sourceRow, int colNum, Workbook targetWork, Workbook sourceWork) {
		Cell sourceCell = sourceRow.getCell(colNum);
		if (sourceCell == null) {
			return;
		}
		Cell targetCell = targetRow.getCell(colNum);
		if (targetCell == null) {
			targetCell = targetRow.createCell(colNum);
		}
		if (targetWork == sourceWork) {
			targetCell.setCellStyle(sourceCell.getCellStyle());
		} else {
			CellStyle style = targetWork.createCellStyle();
			style.cloneStyleFrom(sourceCell.getCellStyle());
			targetCell.setCellStyle(style);
		}
		if (sourceCell.getCellComment() != null) {
			targetCell.setCellComment(sourceCell.getCellComment());
		}
		switch (sourceCell.getCellTypeEnum()) {
			case BOOLEAN:
				targetCell.setCellValue(sourceCell.getBooleanCellValue());
				break;
			case FORMULA:
				targetCell.setCellFormula(sourceCell.getCellFormula());
				break;
			case ERROR:
				targetCell.setCellErrorValue(sourceCell.getErrorCellValue());
				break;
			case NUMERIC:
				targetCell.setCellValue(sourceCell.getNumericCellValue());
				break;
			case STRING:
				targetCell.setCellValue(sourceCell.getRichStringCellValue());
				break;
			default:
				targetCell.setCellType(CellType.BLANK);
				break;
		}
	}

	/**
	 * Removes the row at rowIndex and moves the rows below it up by one.
	 */
	public static void removeRow(Sheet sheet, int rowIndex) {
		int lastRowNum = sheet.getLastRowNum();
		Row row = sheet.getRow(rowIndex);
		if (row != null) {
			sheet.removeRow(row);
		}
		if (rowIndex >= 0 && rowIndex < lastRowNum) {
			sheet.shiftRows(rowIndex + 1, lastRowNum, -1);
		}
	}
}
