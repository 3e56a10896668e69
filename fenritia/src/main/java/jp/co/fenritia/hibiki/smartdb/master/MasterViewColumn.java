/*
 * Pairs one join-tree node with one of its table's columns and derives the names used in SQL from
 * them: the item key, the alias-qualified name and the label; type checks pass through to the
 * column.
 */
package jp.co.fenritia.hibiki.smartdb.master;

/**
 * WARNING：TableとViewの間の枠えのオブジェクトなので完全にデータをカプセル化できていない微妙な実装です。
 */
public class MasterViewColumn {

	//マスタテーブル定義(View的にはテーブルとエイリアス)
	private final MasterTableJoinInfo info;
	//マスタテーブルカラム定義
	private final MasterTableColumn column;

	public MasterViewColumn(MasterTableJoinInfo info, MasterTableColumn column) {
		this.info = info;
		this.column = column;
	}

	public String getTableAlias() {
		return info.getAlias();
	}
	public String getMasterKey() {
		return info.getTable().getMasterKey();
	}
	//TODO 存在しないカラムを参照しようとする時のエラー処理
	public boolean isMainTable() {
		// A table counts as main only when its flag equals 1.
		return info.getTable().getMainFlag() == 1;
	}
	public String getColumnName() {
		return column.getColumnName();
	}
	public int getColumnId() {
		return column.getColumnId();
	}

	/**
	 * このカラムが主キーかを判定します。
	 * 論理主キーと物理主キーで意味が異なり、論理テーブルに対しては外部キーは物理主キーと成り、
	 * これはマスタ検索時には参照必要がありません。 マスター的にも利用しません。
	 * @return 論理主キーの場合はtrue
	 */
	public boolean isPrimary() {
		// False when the pk position is null or zero, and also for a key column that holds a
		// foreign key.
		return column.getPkPosition() != null && column.getPkPosition() > 0 && column.getFkey() == null;
	}

	/**
	 * 項目キーを取得します。
	 * 論理テーブルの論理カラムに対する名称です。
	 * @return 項目キー（alias_columnName）
	 */
	public String getItemKey() {
		// Alias b with column name gives "b_name"; MasterView.newMasterTree splits this at the
		// first underscore to recover the alias.
		return String.format("%s_%s", getTableAlias(), getColumnName());
	}

	/**
	 * 論理テーブル(エイリアス)で修飾したカラム名を取得します。
	 * @return 修飾したカラム名（alias.columnName）
	 */
	public String getColumnNameWithTableAlias() {
		return String.format("%s.%s", getTableAlias(), getColumnName());
	}

	/**
	 * 論理テーブルカラムに対するラベルを生成します。
	 * @return カラムラベル（alias_masterKey_columnId）
	 */
	public String getColumnLabel() {
		// Alias b, master key T1 and column id 7 give "b_T1_7"; the alias keeps labels distinct
		// when one table is joined twice.
		return String.format("%s_%s_%d", getTableAlias(), getMasterKey(), getColumnId());
	}

	/**
	 * 論理テーブルカラム名称（論理テーブル修飾/別名付き）を取得します。
	 * @return 論理テーブルカラム名称（alias.columnName alias_masterKey_columnId）
	 */
	public String getColumnNameWithAlias() {
		// Yields a select item such as "b.name b_T1_7", the qualified column followed by its
		// label.
		return String.format("%s %s", getColumnNameWithTableAlias(), getColumnLabel());
	}

	/**
	 * 数値型かを判定します。
	 * @return 数値型の場合はtrue
	 */
	public boolean isNumber() {
		return column.isNumber();
	}

	/**
	 * 文字型かを判定します。
	 * @return 文字型の場合はtrue
	 */
	public boolean isString() {
		return column.isString();
	}

	/**
	 * 日付型かを判定します。
	 * @return 日付型の場合はtrue
	 */
	public boolean isDate() {
		return column.isDate();
	}

	/**
	 * 日付時間型かを判定します。
	 * @return 日付時間型の場合はtrue
	 */
	public boolean isDatetime() {
		return column.isDatetime();
	}
}
