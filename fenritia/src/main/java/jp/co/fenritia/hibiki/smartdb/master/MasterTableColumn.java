/*
 * Holds the metadata of one master-table column and converts it to and from JSON.
 * MasterTable.fromJSON builds each column through fromJSON here, then fills in masterKey and
 * columnId, so a column read from JSON is complete only after that call. The type checks compare
 * dataType with fixed type names. Identity is the "masterKey.columnName" string, shared by equals,
 * hashCode and toString.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.base.Objects;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * マスタテーブルのカラム情報
 */
public class MasterTableColumn {

	/**
	 * Identity is masterKey plus columnName; columnId does not take part in equals or hashCode.
	 */
	private String masterKey;
	private String columnName;
	private String columnTitle;
	private String columnComment;
	/**
	 * Stays 0 until setColumnId is called; MasterTable.fromJSON numbers columns from 1, so 0 marks
	 * a column that was never numbered.
	 */
	private int columnId;
	private String dataType;
	private String dataSize;
	/** 主キー時の順番 (NULL: 主キーではない) */
	private Integer pkPosition;
	/** Nullが許可されているかどうか */
	private int nullable = 1;
	/** 外部キー */
	private String fkey;

	public String getMasterKey() {
		return masterKey;
	}

	public void setMasterKey(String masterKey) {
		this.masterKey = masterKey;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnTitle() {
		return columnTitle;
	}

	public void setColumnTitle(String columnTitle) {
		this.columnTitle = columnTitle;
	}

	public String getColumnComment() {
		return columnComment;
	}

	public void setColumnComment(String columnComment) {
		this.columnComment = columnComment;
	}

	public int getColumnId() {
		return columnId;
	}

	public void setColumnId(int columnId) {
		this.columnId = columnId;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataSize() {
		return dataSize;
	}

	public void setDataSize(String dataSize) {
		this.dataSize = dataSize;
	}

	public Integer getPkPosition() {
		return pkPosition;
	}

	public void setPkPosition(Integer pkPosition) {
		this.pkPosition = pkPosition;
	}

	public String getFkey() {
		return fkey;
	}

	public void setFkey(String fkey) {
		this.fkey = fkey;
	}

	/**
	 * ユニークな識別子を返す
	 * @return
	 */
	private String getUniqueIdentifier() {
		// For example, master "M1" and column "CODE" give "M1.CODE". A null part is rendered as
		// "null".
		return String.format("%s.%s", getMasterKey(), getColumnName());
	}

	/** 数値カラムかどうか */
	public boolean isNumber() {
		// Exact, case-sensitive comparison with the stored type name.
		return dataType.equals("NUMBER");
	}

	/** 文字カラムかどうか */
	public boolean isString() {
		// Like the other type checks, this calls equals on dataType, so dataType must be set
		// first; fromJSON leaves it null when the key is absent, and a null dataType throws
		// NullPointerException.
		return dataType.equals("VARCHAR2");
	}

	/** 日付カラムかどうか */
	public boolean isDate() {
		return dataType.equals("DATE");
	}

	/** 日時カラムかどうか */
	public boolean isDatetime() {
		return dataType.equals("DATETIME");
	}

	/**
	 * columnId and masterKey are not read here; MasterTable.fromJSON assigns them.
	 */
	public static MasterTableColumn fromJSON(JSONObject obj) {
		MasterTableColumn column = new MasterTableColumn();
		if (obj.has("columnName")) {
			column.setColumnName(obj.getString("columnName"));
		}
		if (obj.has("columnTitle")) {
			column.setColumnTitle(obj.getString("columnTitle"));
		}
		if (obj.has("columnComment")) {
			column.setColumnComment(obj.getString("columnComment"));
		}
		if (obj.has("dataType")) {
			column.setDataType(obj.getString("dataType"));
		}
		if (obj.has("dataSize")) {
			column.setDataSize(obj.getString("dataSize"));
		}
		if (obj.has("fkey")) {
			column.setFkey(obj.getString("fkey"));
		}
		if (obj.has("pkPosition")) {
			// Reading the value as a string first lets both a JSON number 2 and the string "2"
			// pass the digit check before getInt parses it.
			String o = obj.getString("pkPosition");
			// Only digit strings are accepted, so "-1" or "1.5" leave pkPosition null.
			if (StringUtils.isNotEmpty(o) && StringUtils.isNumeric(o)) {
				column.setPkPosition(obj.getInt("pkPosition"));
			}
		}
        if (obj.has("nullable")) {
            String o = obj.getString("nullable");
            // A non-digit value leaves nullable at its default of 1.
            if (StringUtils.isNumeric(o)) {
                // The value has passed the digit check, so getInt reads a non-negative whole
                // number, for example 0 for a column that may not be null.
                column.setNullable(obj.getInt("nullable"));
            }
        }
		return column;
	}

	/**
	 * columnId and nullable are always written; other fields only when non-null.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		// Written even when it is still 0, so an unnumbered column appears with columnId 0.
		json.put("columnId", columnId);
		if (columnName != null) {
			json.put("columnName", columnName);
		}
		if (columnTitle != null) {
			json.put("columnTitle", columnTitle);
		}
		if (columnComment != null) {
			json.put("columnComment", columnComment);
		}
		if (dataSize != null) {
			json.put("dataSize", dataSize);
		}
		if (dataType != null) {
			json.put("dataType", dataType);
		}
		if (fkey != null) {
			json.put("fkey", fkey);
		}
		// masterKey is written here, but fromJSON does not read it back, so after a round trip it
		// is taken from the owning table instead.
		if (masterKey != null) {
			json.put("masterKey", masterKey);
		}
		if (pkPosition != null) {
			json.put("pkPosition", pkPosition);
		}
        json.put("nullable", nullable);
		return json;
	}

	@Override
	public int hashCode() {
		// Hashing the same identifier string that equals compares keeps the two consistent, so
		// columns work as keys in hash-based sets and maps.
		return Objects.hashCode(getUniqueIdentifier());
	}

	@Override
	public boolean equals(Object obj) {
		// Two columns whose masterKey and columnName are both null each give "null.null" and
		// therefore compare equal.
		return obj instanceof MasterTableColumn
				? getUniqueIdentifier().equals(((MasterTableColumn)obj).getUniqueIdentifier())
				: false;
	}

	@Override
	public String toString() {
		// For example "M1.CODE[3]".
		return String.format("%s[%d]", getUniqueIdentifier(), getColumnId());
	}

    /**
     * An int flag rather than a boolean; it starts at 1 and fromJSON changes it only when the JSON
     * value is a digit string.
     */
    public int getNullable() {
        return nullable;
    }

    public void setNullable(int nullable) {
        this.nullable = nullable;
    }

}
