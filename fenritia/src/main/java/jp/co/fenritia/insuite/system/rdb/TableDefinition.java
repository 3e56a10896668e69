package jp.co.fenritia.insuite.system.rdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The columns, primary key and indices of a table, with column types written as in Oracle DDL
 * (VARCHAR2, NUMBER, CLOB, BLOB, DATE). {@link TableUtils} creates the table from it.
 */
public class TableDefinition {

	private String name;
	private final List<Column> columns = new ArrayList<Column>();
	private String[] primaryKey = new String[0];
	private boolean organizationIndex;
	private final List<IndexDefinition> indices = new ArrayList<IndexDefinition>();

	public TableDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addColumn(String name, String type, boolean nullable) {
		columns.add(new Column(name, type, nullable, null, false));
	}

	public void addColumn(String name, String type, boolean nullable, Object defaultValue) {
		columns.add(new Column(name, type, nullable, defaultValue, false));
	}

	/**
	 * @param binary compare and sort the text by its bytes, as Oracle does, not case-insensitively
	 */
	public void addColumn(String name, String type, boolean nullable, boolean binary) {
		columns.add(new Column(name, type, nullable, null, binary));
	}

	/** UPD_ACCOUNT, UPD_DATE, REG_ACCOUNT, REG_DATE and DEL_FLAG (default 0). */
	public void addCommonColumns() {
		addColumn("UPD_ACCOUNT", "NUMBER(10)", false);
		addColumn("UPD_DATE", "VARCHAR2(19)", false);
		addColumn("REG_ACCOUNT", "NUMBER(10)", false);
		addColumn("REG_DATE", "VARCHAR2(19)", false);
		addColumn("DEL_FLAG", "NUMBER(5)", false, 0);
	}

	/** The common columns followed by DEL_ACCOUNT and DEL_DATE. */
	public void addCommonColumns2() {
		addCommonColumns();
		addColumn("DEL_ACCOUNT", "NUMBER(10)", true);
		addColumn("DEL_DATE", "VARCHAR2(19)", true);
	}

	public void setPrimaryKey(String... columns) {
		this.primaryKey = columns;
	}

	public String[] getPrimaryKey() {
		return primaryKey;
	}

	/** An Oracle index-organized table; other databases cluster by the primary key anyway. */
	public void setOrganizationIndex(boolean organizationIndex) {
		this.organizationIndex = organizationIndex;
	}

	public boolean isOrganizationIndex() {
		return organizationIndex;
	}

	public void addIndex(String column, String indexName) {
		addIndex(new String[] { column }, indexName);
	}

	public void addIndex(String[] columns, String indexName) {
		indices.add(new IndexDefinition(indexName, columns, false));
	}

	public List<IndexDefinition> getIndices() {
		return indices;
	}

	List<Column> getColumns() {
		return columns;
	}

	Column getColumn(String name) {
		for (Column c : columns) {
			if (c.name.equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	static class Column {
		final String name;
		final String type;
		final boolean nullable;
		final Object defaultValue;
		final boolean binary;

		Column(String name, String type, boolean nullable, Object defaultValue, boolean binary) {
			this.name = name;
			this.type = type;
			this.nullable = nullable;
			this.defaultValue = defaultValue;
			this.binary = binary;
		}
	}

	/**
	 * An index: its name, its columns in order and whether it is unique. Names and columns
	 * compare without regard to case.
	 */
	public static class IndexDefinition {
		private final String name;
		private final String[] columns;
		private final boolean unique;

		public IndexDefinition(String name, String[] columns, boolean unique) {
			this.name = name;
			this.columns = columns;
			this.unique = unique;
		}

		public String getName() {
			return name;
		}

		public String[] getColumns() {
			return columns;
		}

		public boolean isUnique() {
			return unique;
		}

		private List<String> key() {
			List<String> key = new ArrayList<String>();
			key.add(name.toUpperCase());
			key.add(String.valueOf(unique));
			for (String c : columns) {
				key.add(c.toUpperCase());
			}
			return key;
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof IndexDefinition) && key().equals(((IndexDefinition) o).key());
		}

		@Override
		public int hashCode() {
			return key().hashCode();
		}

		@Override
		public String toString() {
			return name + (unique ? " UNIQUE " : " ") + Arrays.toString(columns);
		}
	}
}
