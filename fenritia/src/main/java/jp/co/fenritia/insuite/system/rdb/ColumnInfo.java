package jp.co.fenritia.insuite.system.rdb;

/**
 * One column of a table as the JDBC metadata describes it.
 */
public class ColumnInfo {

	public String columnName;
	public String typeName;
	public int columnSize;
	public int decimalDigits;
	public String remarks;
}
