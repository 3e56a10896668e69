/*
 * Holds one master table's definition (key, title, physical table name, flags, audit fields and a
 * column list) and converts it to and from JSON. fromJSON reads masterKey before the columns and
 * stamps every column with it, renumbering column ids 1..n by array position. The key-column
 * queries build on each other: physical keys have a positive pkPosition, logical keys are the
 * physical keys with an empty fkey, and the primary key is the first logical key whose fkey is
 * null. Equality, hashing and toString depend only on masterKey.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class MasterTable {

	private String masterKey;
	private String masterTitle;
	private String tableName;
	private String tableComment;
	private int mainFlag;
	/**
	 * isMulti treats only the value 1 as multiple; any other value counts as single.
	 */
	private int multiFlag;
	/**
	 * Neither toJSON nor fromJSON carries this flag or the update and registration fields below,
	 * so they survive only through their setters.
	 */
	private int persisted;
	private int updAccount;
	private Date updDate;
	private int regAccount;
	private Date regDate;
	/**
	 * Null means the column list is unknown; the key and lookup methods then return null, or an
	 * empty list for the fkey queries.
	 */
	private List<MasterTableColumn> columns;

	public String getMasterKey() {
		return masterKey;
	}

	public void setMasterKey(String masterKey) {
		this.masterKey = masterKey;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getMasterTitle() {
		return masterTitle;
	}

	public void setMasterTitle(String masterTitle) {
		this.masterTitle = masterTitle;
	}

	public String getTableComment() {
		return tableComment;
	}

	public void setTableComment(String tableComment) {
		this.tableComment = tableComment;
	}

	public int getMainFlag() {
		return mainFlag;
	}

	public void setMainFlag(int mainFlag) {
		this.mainFlag = mainFlag;
	}

	public int getMultiFlag() {
		return multiFlag;
	}

	public void setMultiFlag(int multiFlag) {
		this.multiFlag = multiFlag;
	}

	public int getPersisted() {
		return persisted;
	}

	public void setPersisted(int persisted) {
		this.persisted = persisted;
	}

	public List<MasterTableColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<MasterTableColumn> columns) {
		this.columns = columns;
	}

	public int getUpdAccount() {
		return updAccount;
	}

	public void setUpdAccount(int updAccount) {
		this.updAccount = updAccount;
	}

	public Date getUpdDate() {
		return updDate;
	}

	public void setUpdDate(Date updDate) {
		this.updDate = updDate;
	}

	public int getRegAccount() {
		return regAccount;
	}

	public void setRegAccount(int regAccount) {
		this.regAccount = regAccount;
	}

	public Date getRegDate() {
		return regDate;
	}

	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("masterKey", getMasterKey());
		json.put("tableName", getTableName());
		json.put("masterTitle", getMasterTitle());
		json.put("tableComment", getTableComment());
		json.put("mainFlag", getMainFlag());
		json.put("multiFlag", getMultiFlag());

		List<MasterTableColumn> columns = getColumns();
		// The "columns" entry is written only for a non-null list, so a null list comes back from
		// fromJSON as null and an empty list as empty.
		if (columns != null) {
			JSONArray columnsInJson = new JSONArray();
			for (MasterTableColumn column : columns) {
				columnsInJson.put(column.toJSONObject());
			}
			json.put("columns", columnsInJson);
		}
		return json;
	}

	/**
	 * Keys missing from the JSON leave their fields at the defaults of null or 0.
	 */
	public static MasterTable fromJSON(JSONObject json) {
		MasterTable master = new MasterTable();
		if (json.has("masterKey")) {
			master.setMasterKey(json.getString("masterKey"));
		}
		if (json.has("tableName")) {
			master.setTableName(json.getString("tableName"));
		}
		if (json.has("masterTitle")) {
			master.setMasterTitle(json.getString("masterTitle"));
		}
		if (json.has("tableComment")) {
			master.setTableComment(json.getString("tableComment"));
		}
		if (json.has("mainFlag")) {
			master.setMainFlag(json.getInt("mainFlag"));
		}
		if (json.has("multiFlag")) {
			master.setMultiFlag(json.getInt("multiFlag"));
		}
		if (json.has("columns")) {
			JSONArray array = json.getJSONArray("columns");
			List<MasterTableColumn> result = Lists.newArrayList();
			for (int index = 0; index < array.length(); index++) {
				JSONObject obj = array.getJSONObject(index);
				MasterTableColumn column = MasterTableColumn.fromJSON(obj);
				// Every column takes the master key read above (null if the JSON had none) and an
				// id from its array position, e.g. the third element gets 3, regardless of the
				// column's own JSON.
				column.setMasterKey(master.getMasterKey());
				column.setColumnId(index + 1);
				result.add(column);
			}
			master.setColumns(result);
		}
		return master;
	}

	public MasterTableColumn getPrimaryKeyColumn() {
		if (columns == null) {
			return null;
		}
		// Logical keys already have a null or empty fkey; this further drops the empty-string ones
		// and returns the first remaining column in list order, or null.
		return Iterables.tryFind(getLogicalPrimaryKeyColumns(), new Predicate<MasterTableColumn>() {
			@Override
			public boolean apply(MasterTableColumn input) {
				return input.getFkey() == null;
			}
		}).orNull();
	}

    public List<MasterTableColumn> getPhysicalPrimaryKeyColumns() {
        if (columns == null) {
            return null;
        }
        // Keeps the columns with a pkPosition above 0 in list order, not sorted by position;
        // Guava's toList returns an immutable list.
        return FluentIterable
        		.from(columns)
        		.filter(new Predicate<MasterTableColumn>() {
					@Override
					public boolean apply(MasterTableColumn input) {
						return input.getPkPosition() != null && input.getPkPosition() > 0;
					}
        		})
        		.toList();
    }

	public List<MasterTableColumn> getLogicalPrimaryKeyColumns() {
		if (columns == null) {
			return null;
		}
		return FluentIterable
				.from(getPhysicalPrimaryKeyColumns())
				.filter(new Predicate<MasterTableColumn>() {
					@Override
					public boolean apply(MasterTableColumn input) {
						// StringUtils.isEmpty treats both null and "" as no foreign key.
						return StringUtils.isEmpty(input.getFkey());
					}
				})
				.toList();
	}

	public String getPrimaryKey() {
		MasterTableColumn pkColumn = getPrimaryKeyColumn();
		return pkColumn != null ? pkColumn.getColumnName() : null;
	}

	public MasterTableColumn getColumn(String columnName) {
		if (columns == null) {
			return null;
		}
		// Returns the first column whose name matches exactly (case-sensitive), or null if none
		// matches or the list is null.
		for (MasterTableColumn column : columns) {
			if (column.getColumnName().equals(columnName)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * 外部キーが指定された値となるカラムを返す。
	 *
	 * @param masterKey 外部キーとする masterKey
	 * @return
	 */
	public List<MasterTableColumn> getColumnsByFkey(String masterKey) {
		List<MasterTableColumn> result = Lists.newArrayList();
		// A null key or null column list yields an empty list, never null.
		if (masterKey != null && columns != null) {
			for (MasterTableColumn column : columns) {
				if (column.getFkey() != null && StringUtils.equals(masterKey, column.getFkey())) {
					result.add(column);
				}
			}
		}
		return result;
	}

	/**
	 * 外部キーのカラムを返す。
	 * @return
	 */
	public List<MasterTableColumn> getFkeyColumns() {
		List<MasterTableColumn> fkeyColumns = Lists.newArrayList();
		if (columns == null) {
			return fkeyColumns;
		}
		for (MasterTableColumn column : columns) {
			// Only null counts as no foreign key here, so a column whose fkey is "" is included,
			// unlike in getLogicalPrimaryKeyColumns.
			if (column.getFkey() != null) {
				fkeyColumns.add(column);
			}
		}
		return fkeyColumns;
	}

	/**
	 * 指定されたキーが外部キーかどうかを返す。
	 * @param fkey 外部キー
	 * @return
	 */
	public boolean isFkey(String fkey) {
		List<MasterTableColumn> columns = getColumnsByFkey(fkey);
		// True when at least one column's fkey equals the given key; a null key always gives
		// false.
		return !columns.isEmpty();
	}

	/**
	 * 複数項目かどうか
	 * @return
	 */
	public boolean isMulti() {
		return getMultiFlag() == 1;
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares only masterKey, so two tables with the same key are equal
		// whatever their columns.
		return Objects.hashCode(getMasterKey());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MasterTable
				? getMasterKey().equals(((MasterTable)obj).getMasterKey())
				: false;
	}

	@Override
	public String toString() {
		// Returns the master key as is, null if it was never set.
		return getMasterKey();
	}

}
