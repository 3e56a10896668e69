package jp.co.fenritia.insuite.system.rdb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.handlers.ArrayListHandler;

/**
 * A whole hierarchy read from one table in one query: each row links its id to its parent id.
 * Subclasses name the table, the two id columns, extra columns to read and the bean made from
 * each row.
 */
public abstract class FullHier {

	private final Map<Long, IdNode> nodes = new HashMap<Long, IdNode>();

	protected abstract String tableName();

	protected abstract String childIdField();

	protected abstract String parentIdField();

	/** Further columns read for each row and passed to {@link #createBean}. */
	protected abstract String[] otherFields();

	/** Conditions joined with AND that every row read must meet. */
	protected abstract String[] sqlConditions();

	/** The bean of a row; may be null. */
	protected abstract Object createBean(long id, Object[] others);

	/**
	 * Reads the table and links every row under its parent.
	 */
	public void build() throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT ").append(childIdField()).append(',').append(parentIdField());
		for (String f : otherFields()) {
			sql.append(',').append(f);
		}
		sql.append(" FROM ").append(tableName());
		String[] conditions = sqlConditions();
		for (int i = 0; i < conditions.length; i++) {
			sql.append(i == 0 ? " WHERE " : " AND ").append(conditions[i]);
		}
		List<Object[]> rows = new DatabaseSessionQueryRunner().query(sql.toString(), new ArrayListHandler());
		nodes.clear();
		for (Object[] row : rows) {
			long id = ((Number) row[0]).longValue();
			Object[] others = new Object[row.length - 2];
			System.arraycopy(row, 2, others, 0, others.length);
			node(id).bean = createBean(id, others);
		}
		for (Object[] row : rows) {
			long id = ((Number) row[0]).longValue();
			long parent = ((Number) row[1]).longValue();
			if (parent != id) {
				node(parent).children.add(nodes.get(id));
			}
		}
	}

	private IdNode node(long id) {
		IdNode n = nodes.get(id);
		if (n == null) {
			n = new IdNode(id);
			nodes.put(id, n);
		}
		return n;
	}

	/**
	 * @return the node of id with its subtree, or null when id is not in the hierarchy
	 */
	public IdNode getTreeFrom(long id) {
		return nodes.get(id);
	}

	public static class IdNode {
		private final long id;
		private Object bean;
		private final List<IdNode> children = new ArrayList<IdNode>();

		IdNode(long id) {
			this.id = id;
		}

		public long getId() {
			return id;
		}

		@SuppressWarnings("unchecked")
		public <T> T bean() {
			return (T) bean;
		}

		public List<IdNode> children() {
			return children;
		}

		/**
		 * @return this node and all nodes below it, parents before their children
		 */
		public List<IdNode> flatten() {
			List<IdNode> all = new ArrayList<IdNode>();
			all.add(this);
			for (IdNode c : children) {
				all.addAll(c.flatten());
			}
			return all;
		}
	}
}
