package jp.co.fenritia.hibiki.smartdb.master;

/**
 * One column of a master's temporary import table: position, name and data type.
 */
public class MasterTempTabelColumns {
	private int columnId;
	private String columnName;
	private String dataType;

	public int getColumnId() {
		return columnId;
	}

	public void setColumnId(int columnId) {
		this.columnId = columnId;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
}
