/*
 * Models one node of a join tree: the joined (right) table, the pair of columns linking it to its
 * parent, and an alias stored later through setAlias. A ColumnEdge gets its equality, hash and
 * ordering from the toString text of its two columns, so two distinct edge objects whose columns
 * print the same count as equal. toJSON starts from the table's own JSON and adds display labels
 * for the parent key, the child key and the master key. A root node has no edge, so its key labels
 * come out empty.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.collect.ComparisonChain;

import java.util.Objects;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * データベースの結合情報をあらわします。
 */
public class MasterTableJoinInfo {
	/**
	 * 右テーブル
	 */
	private final MasterTable table;
	
	/**
	 * カラム
	 */
	private final ColumnEdge columnEdge;
	
	/**
	 * テーブルエイリアス
	 */
	private String alias;
	
	/**
	 * 左テーブルと右テーブルのカラムエッジ
	 */
	static class ColumnEdge implements Comparable<ColumnEdge> {
		private final MasterTableColumn leftColumn;
		private final MasterTableColumn joinColumn;
		
		public ColumnEdge(MasterTableColumn leftColumn, MasterTableColumn joinColumn) {
			this.leftColumn = leftColumn;
			this.joinColumn = joinColumn;
		}
		
		public MasterTableColumn getLeftColumn() {
			return leftColumn;
		}
		
		public MasterTableColumn getJoinColumn() {
			return joinColumn;
		}
		
		/**
		 * カラム名を文字列にする。
		 */
		@Override
		public String toString() {
			// Both columns must be non-null, because equals, hashCode and compareTo all build on
			// this text or on the columns' toString.
			return String.format("%s-%s", leftColumn.toString(), joinColumn.toString());
		}
		
		/**
		 * ハッシュ値を算出する。
		 */
		@Override
		public int hashCode() {
			return Objects.hash(leftColumn.toString(), joinColumn.toString());
		}
		
		/**
		 * 等値比較
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ColumnEdge) {
				return StringUtils.equals(this.toString(), 
						((ColumnEdge) obj).toString());
			} else {
				return false;
			}
		}
		
		// カラム名で順序づけする
		public int compareTo(ColumnEdge o) {
			// Orders by the left column text first and then by the join column text. For example,
			// with a left "a" on both sides and joins "b" and "c", the left comparison ties and b
			// before c gives a negative result.
			return equals(o) ? 0 :
				ComparisonChain.start()
					.compare(this.getLeftColumn().toString(), o.getLeftColumn().toString())
					.compare(this.getJoinColumn().toString(), o.getJoinColumn().toString())
					.result();
		}
		
		/**
		 * 親子関係を反転する。子供が親になる。
		 */
		public ColumnEdge reverse() {
			// The reversed edge is equal to the original only when both column texts are
			// identical.
			return new ColumnEdge(this.joinColumn, this.leftColumn);
		}
	}
	
	public MasterTableJoinInfo(MasterTable table, ColumnEdge columnEdge) {
		this.table = table;
		this.columnEdge = columnEdge;
	}
	
	/**
	 * ルートノード用のコンストラクタ
	 * @param table マスターテーブル情報
	 */
	public MasterTableJoinInfo(MasterTable table) {
		// With a null edge, toJSON leaves parentFK and childKey as empty strings.
		this(table, null);
	}
	
	/**
	 * エイリアス名を取得する
	 * @return エイリアス名
	 */
	public String getAlias() {
		return alias;
	}
	
	/**
	 * エイリアス名を設定する
	 * @param alias エイリアス名
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	/**
	 * テーブル情報を取得する
	 * @return テーブル情報
	 */
	public MasterTable getTable() {
		return table;
	}
	
	/**
	 * 結合カラム情報を取得する
	 * @return 結合カラム情報
	 */
	public ColumnEdge getColumnEdge() {
		return columnEdge;
	}
	
	/**
	 * JSON（JavaScript Object）に変換する
	 * @return JSONデータ
	 */
	
	public JSONObject toJSON() {
		JSONObject json = getTable().toJSON();
		
		String parentFK = "";
		// The label is the title followed by the column name in parentheses, or just the name when
		// there is no title. For example, title "Customer" and name "CUST_ID" give "Customer
		// (CUST_ID)".
		if (getColumnEdge() != null && getColumnEdge().getLeftColumn() != null) {
			if (getColumnEdge().getLeftColumn().getColumnTitle() != null) {
				parentFK = getColumnEdge().getLeftColumn().getColumnTitle();
				parentFK += " (" + getColumnEdge().getLeftColumn().getColumnName() + ")"; 
			} else {
				parentFK = getColumnEdge().getLeftColumn().getColumnName();
			}
		}
		String childKey = "";
		if (getColumnEdge() != null && getColumnEdge().getJoinColumn() != null) {
			if (getColumnEdge().getJoinColumn().getColumnTitle() != null) {
				childKey = getColumnEdge().getJoinColumn().getColumnTitle();
				childKey += " (" + getColumnEdge().getJoinColumn().getColumnName() + ")"; 
			} else {
				childKey = getColumnEdge().getJoinColumn().getColumnName();
			}
		}

		String mkLabel = null;
		if (getTable().getMasterTitle() != null) {
			// Both branches end mkLabel with a trailing space.
			mkLabel = getTable().getMasterTitle() + " (" + getTable().getMasterKey() + ") ";
		} else {
			mkLabel = getTable().getMasterKey() + " ";
		}

		// Any label coming from the table's JSON is overwritten with an empty string, and id and
		// alias hold whatever setAlias last stored.
		json.put("label", "");
		json.put("id", getAlias());
		json.put("alias", getAlias());
		json.put("parentFK", parentFK);
		json.put("mkLabel", mkLabel);
		json.put("childKey", childKey);
		
		return json;
	}
}
