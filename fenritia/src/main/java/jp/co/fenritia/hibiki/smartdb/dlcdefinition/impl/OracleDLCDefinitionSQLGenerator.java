/*
 * Builds Oracle SQL and PL/SQL script text, without running it, for a per-binder document list
 * table TBL_BRD_DOC_<binderId>. Each ACNS or OPTS column also gets a combination table
 * TBL_BRD_DOC_<binderId>_<itemId>. generateTableSQL picks one private builder by mode, and each
 * builder maps every column name to a type and item id through DocumentListCache. The two
 * data-filling modes emit an anonymous block that walks TBL_BRD_DATA_<binderId>_R with a cursor.
 * For each record it computes a hash per combination column with GET_HASH_CODE, copies that
 * record's values into the combination table, then runs a dynamic INSERT or UPDATE whose bind
 * values come from a USING list. Statements end with ";" and blocks with a "/" line.
 */
package jp.co.fenritia.hibiki.smartdb.dlcdefinition.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import jp.co.fenritia.hibiki.smartcab.doclistcache.DocTable.ColumnType;
import jp.co.fenritia.hibiki.smartcab.doclistcache.DocumentListCache;
import jp.co.fenritia.hibiki.smartdb.dlcdefinition.DLCDefinitionSQLGenerator.TableExecuteMode;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.smartcab.SmartForm;

/**
 * DLCDefinitionSQLGeneratorのOracle実装クラス.
 */
public class OracleDLCDefinitionSQLGenerator extends
		AbstractDLCDefinitionSQLGenerator {

	/**
	 * Matches the mode by identity and returns only text. A mode not listed here, or a null mode,
	 * gives the literal "error" instead of an exception. For example, binder id 42 with
	 * CREATE_TABLE yields a script starting "CREATE TABLE TBL_BRD_DOC_42 (".
	 */
	@Override
	public String generateTableSQL(final Binder binder,
			final TableExecuteMode tableExecuteMode, final String columnName[])
			throws Exception {
		// Combination table names elsewhere are built as this same prefix plus "_" and the item
		// id. The two naming schemes must stay in step, or DROP and DELETE statements will miss
		// the combination tables.
		String tableName = "TBL_BRD_DOC_" + binder.getId();
		if (tableExecuteMode == TableExecuteMode.CREATE_TABLE) {
			return generateCreatTableSQL(binder, tableName, columnName);
		} else if (tableExecuteMode == TableExecuteMode.DELETE_TABLE) {
			return generateDeleteTableSQL(binder, tableName, columnName);
		} else if (tableExecuteMode == TableExecuteMode.DELETE_DATA_ALL) {
			return generateDeleteDataAllSQL(binder, tableName, columnName);
		} else if (tableExecuteMode == TableExecuteMode.DELETE_DATA_COLUMN) {
			return generateDeleteDataColumnSQL(binder, tableName, columnName);
		} else if (tableExecuteMode == TableExecuteMode.CREATE_COLUMN) {
			return generateCreateColumnSQL(binder, tableName, columnName);
		} else if (tableExecuteMode == TableExecuteMode.DELETE_COLUMN) {
			return generateDeleteColumnSQL(binder, tableName, columnName);
		} else if (tableExecuteMode == TableExecuteMode.CREATE_DATA_ALL) {
			return generateCreateDataAllSQL(binder, tableName, columnName);
		} else if (tableExecuteMode == TableExecuteMode.CREATE_DATA_COLUMN) {
			return generateCreateDataColumnSQL(binder, tableName, columnName);
		}
		return "error";
	}

	/**
	 * 項目列データの生成SQLを生成
	 * 
	 * @param binder
	 * @param tableName
	 * @param columnNames
	 * @return
	 * @throws Exception
	 */
	private String generateCreateDataColumnSQL(final Binder binder,
			final String tableName, final String columnNames[]) throws Exception {
		// Refreshes only the listed columns of rows already in the document table, one UPDATE per
		// record in the record table.
		long binderId = binder.getId();
		String dataTable = "TBL_BRD_DATA_" + binderId;
		String recordTable = dataTable + "_R";
		StringBuilder sql = new StringBuilder();

		// 外部パラメータのインデックス
		int paramIndx = 1;

		// 外部パラメータ
		StringBuilder sqlUsing = new StringBuilder();
		// paramIndx numbers the placeholders in the order combination columns appear, with one
		// more placeholder last for RECORD_ID. sqlUsing lists the matching variables in that same
		// order, so positions line up. Example: A (ACNS, item 5), B (TXT), C (OPTS, item 7) give
		// "SET A = :1, B=(subquery), C = :2 WHERE R.RECORD_ID = :3" with "USING
		// HASH_CODE_5,HASH_CODE_7,RECORD_ID".
		sqlUsing.append("   USING ");

		// DECLARE句用のSQL
		sql.append("DECLARE\n");
		sql.append(" TYPE MYCUR IS REF CURSOR;\n");
		sql.append(" CUR MYCUR;\n");
		sql.append(" RECORD_ID NUMBER(18);\n");
		// One IS_REUSED variable is shared by every column in the block. It is passed as the last
		// GET_HASH_CODE argument and then tested by the IF that guards each combination insert.
		sql.append(" IS_REUSED BOOLEAN := FALSE;\n");

		// カーソル区間内に記述するSQL
		StringBuilder subSql_1 = new StringBuilder();
		// 項目列データ挿入に使用するSQL
		StringBuilder subSql_2 = new StringBuilder();

		// With a null or empty array the loop is skipped and all three buffers stay as
		// initialised.
		if (columnNames != null && columnNames.length > 0) {
			boolean isFirst = true;
			for (String columnName : columnNames) {
				ColumnType columnType = DocumentListCache
						.getColumnType(columnName);
				String itemId = DocumentListCache.getItemId(columnName);

				// The first SET entry gets only indentation and later ones get a leading comma, so
				// the list has no stray separator.
				if (!isFirst) {
					subSql_2.append(",\n    ");
				} else {
					subSql_2.append("    ");
					isFirst = false;
				}

				// The BEGIN is appended only after this loop, so these HASH_CODE_<itemId>
				// declarations still land in the DECLARE section.
				if (hasCombinationTable(columnType)) {
					sql.append(" HASH_CODE_");
					sql.append(itemId);
					sql.append(" NUMBER(18);\n");

					subSql_1.append("   HASH_CODE_");
					subSql_1.append(itemId);
					subSql_1.append(" := GET_HASH_CODE(");
					subSql_1.append(binderId);
					subSql_1.append(", RECORD_ID ,");
					subSql_1.append(itemId);

					// The extra argument names the source column, PARAM3 for ACNS and INDX for
					// OPTS. This is the same column that getInsertCombinationSQL copies into the
					// VALUE position.
					if (columnType == ColumnType.ACNS) {
						subSql_1.append(", 'PARAM3'");
					} else if (columnType == ColumnType.OPTS) {
						subSql_1.append(", 'INDX'");
					}

					subSql_1.append(",IS_REUSED);\n");

					String combinationTableName = "TBL_BRD_DOC_" + binderId
							+ "_" + itemId;
					// The combination insert follows the hash assignment directly, so inside the
					// loop it runs once per record with that record's hash.
					subSql_1.append(getInsertCombinationSQL(binder,
							combinationTableName, dataTable, columnName));

					// A combination column stores the hash code itself, supplied through a
					// positional bind.
					subSql_2.append(columnName);
					subSql_2.append(" = :");
					subSql_2.append(paramIndx++);

					sqlUsing.append("HASH_CODE_");
					sqlUsing.append(itemId);
					sqlUsing.append(",");
				} else {
					// A plain column is set from a correlated subquery on R.RECORD_ID, so it needs
					// no bind and does not advance paramIndx.
					subSql_2.append(columnName);
					subSql_2.append("=");
					subSql_2.append(getItemColumnDataSQL(dataTable, columnName));
				}
			}
		}

		sql.append("BEGIN\n");
		// The cursor walks record ids in ascending order, and each fetch drives one pass of hash
		// computation, combination insert and UPDATE.
		sql.append(" OPEN CUR FOR 'SELECT RECORD_ID FROM ");
		sql.append(recordTable);
		sql.append(" ORDER BY RECORD_ID';\n");
		sql.append("  LOOP\n");
		sql.append("   FETCH CUR INTO RECORD_ID;\n");
		sql.append("   EXIT WHEN CUR%NOTFOUND;\n\n");

		// カーソル内で処理する SQL
		sql.append(subSql_1);

		sql.append("   EXECUTE IMMEDIATE\n");
		sql.append("    'UPDATE ");
		sql.append(tableName);
		sql.append(" R\n");
		sql.append("    SET\n");
		sql.append(subSql_2);
		// RECORD_ID takes the last index so that it matches the last entry appended to sqlUsing.
		sql.append("\n    WHERE R.RECORD_ID = :");
		sql.append(paramIndx++);
		sql.append("'\n");

		sqlUsing.append("RECORD_ID;\n\n");
		sql.append(sqlUsing);

		sql.append("  END LOOP;\n");
		sql.append(" CLOSE CUR;\n");
		sql.append("END;\n");
		// A lone "/" line ends the PL/SQL block, as script runners like SQL*Plus expect.
		sql.append("/\n");

		return sql.toString();
	}

	/**
	 * 組み合わせテーブルを持つCOLUMNTYPE判定。
	 * 
	 * @param columnType
	 *            カラムタイプ
	 */
	private boolean hasCombinationTable(final ColumnType columnType) {
		// Only ACNS and OPTS have combination tables. Every builder uses this test to decide
		// whether to create, fill, empty or drop one.
		return columnType == ColumnType.ACNS || columnType == ColumnType.OPTS;
	}

	/**
	 * 全項目データの生成SQLを生成
	 * 
	 * @param binder
	 * @param tableName
	 * @param columnNames
	 * @return
	 * @throws Exception
	 */
	private String generateCreateDataAllSQL(final Binder binder,
			final String tableName, final String columnNames[]) throws Exception {
		// Same cursor layout as generateCreateDataColumnSQL, but builds a complete new row per
		// record with INSERT ... SELECT instead of UPDATE.
		long binderId = binder.getId();
		String dataTable = "TBL_BRD_DATA_" + binderId;
		String recordTable = dataTable + "_R";
		StringBuilder sql = new StringBuilder();

		// 外部パラメータのインデックス
		int paramIndx = 1;

		// 外部パラメータ
		StringBuilder sqlUsing = new StringBuilder();
		sqlUsing.append("   USING ");

		sql.append("DECLARE\n");
		sql.append(" TYPE MYCUR IS REF CURSOR;\n");
		sql.append(" CUR MYCUR;\n");
		sql.append(" RECORD_ID NUMBER(18);\n");
		sql.append(" IS_REUSED BOOLEAN := FALSE;\n");

		// カーソル区間内に記述するSQL
		StringBuilder subSql_1 = new StringBuilder();
		// Insert句に使用するSQL
		StringBuilder subSql_2 = new StringBuilder();

		if (columnNames != null && columnNames.length > 0) {
			for (String columnName : columnNames) {
				ColumnType columnType = DocumentListCache
						.getColumnType(columnName);
				String itemId = DocumentListCache.getItemId(columnName);

				// Every column is prefixed with a comma because it always follows the fixed
				// DEL_FLAG entry, so no first-item flag is needed.
				subSql_2.append(" ,\n    ");

				if (hasCombinationTable(columnType)) {
					sql.append(" HASH_CODE_");
					sql.append(itemId);
					sql.append(" NUMBER(18);\n");

					subSql_1.append("   HASH_CODE_");
					subSql_1.append(itemId);
					subSql_1.append(" := GET_HASH_CODE(");
					subSql_1.append(binderId);
					subSql_1.append(", RECORD_ID ,");
					subSql_1.append(itemId);

					if (columnType == ColumnType.ACNS) {
						subSql_1.append(", 'PARAM3'");
					} else if (columnType == ColumnType.OPTS) {
						subSql_1.append(", 'INDX'");
					}

					subSql_1.append(",IS_REUSED);\n");

					String combinationTableName = "TBL_BRD_DOC_" + binderId
							+ "_" + DocumentListCache.getItemId(columnName);
					subSql_1.append(getInsertCombinationSQL(binder,
							combinationTableName, dataTable, columnName));

					// The placeholder is followed by the column name as an alias. The numbering
					// and USING order follow the same scheme as the UPDATE variant.
					subSql_2.append(":");
					subSql_2.append(paramIndx++);
					subSql_2.append(" ");
					subSql_2.append(columnName);

					sqlUsing.append("HASH_CODE_");
					sqlUsing.append(itemId);
					sqlUsing.append(",");
				} else {
					// The column name becomes the subquery's alias; the trailing space in the
					// subquery keeps the two apart.
					subSql_2.append(getItemColumnDataSQL(dataTable, columnName));
					subSql_2.append(columnName);
				}
			}
		}

		sql.append("BEGIN\n");
		sql.append(" OPEN CUR FOR 'SELECT RECORD_ID FROM ");
		sql.append(recordTable);
		sql.append(" ORDER BY RECORD_ID';\n");
		sql.append("  LOOP\n");
		sql.append("   FETCH CUR INTO RECORD_ID;\n");
		sql.append("   EXIT WHEN CUR%NOTFOUND;\n\n");

		// カーソル内で処理する SQL
		sql.append(subSql_1);

		// IMMEDIATE句内で使用するSQL
		sql.append("   EXECUTE IMMEDIATE\n");
		// The INSERT has no column list, so the select list must follow the table's physical
		// order. That order is the nine fixed columns of generateCreatTableSQL, then the listed
		// columns in array order. Passing the array in a different order than at creation would
		// fill the wrong columns.
		sql.append("    'INSERT INTO ");
		sql.append(tableName);
		sql.append("\n");
		sql.append("    SELECT R.RECORD_ID,\n");
		// TITLE comes from PARAM1 of the document-title item for the current version (VER = 0),
		// and only where PARAM3 > 0.
		sql.append("    (SELECT PARAM1 FROM ");
		sql.append(dataTable);
		sql.append(" WHERE RECORD_ID = R.RECORD_ID AND ITEM_ID = ");
		sql.append(Binder.DOCUMENT_TITLE_ITEM_ID);
		sql.append(" AND PARAM3 > 0 AND VER = 0) TITLE,\n");
		sql.append("    R.UPD_ACCOUNT,\n");
		sql.append("    R.UPD_DATE,\n");
		sql.append("    R.REG_ACCOUNT,\n");
		sql.append("    R.REG_DATE,\n");
		sql.append("    L.ACCOUNT,\n");
		sql.append("    L.LOCK_DATE,\n");
		sql.append("    R.DEL_FLAG");
		sql.append(subSql_2);
		sql.append("\n    FROM " + recordTable + " R\n");
		// The LEFT JOIN keeps records that have no lock row; their LOCK_ACCOUNT and LOCK_DATE come
		// out null.
		sql.append("    LEFT JOIN TBL_BRD_LOCK L ON (R.DB_ID = L.DB_ID AND R.RECORD_ID = L.RECORD_ID)\n");

		sql.append("    WHERE R.RECORD_ID = :");
		sql.append(paramIndx++);
		sql.append("'\n");

		sqlUsing.append("RECORD_ID;\n\n");
		sql.append(sqlUsing);

		sql.append("  END LOOP;\n");
		sql.append(" CLOSE CUR;\n");
		sql.append("END;\n");
		sql.append("/\n");

		return sql.toString();
	}

	/**
	 * 項目の組み合わせテーブル挿入文の生成
	 * 
	 * @param binder
	 * @param combinationTableName
	 * @param dataTable
	 * @param columnName
	 * @return
	 */
	private String getInsertCombinationSQL(final Binder binder,
			final String combinationTableName, final String dataTable,
			final String columnName) {
		// Emits an IF block that copies every current-version value of the item for the current
		// record into the combination table. The hash goes into the first column (LIST_ID) and
		// PARAM3 or INDX into VALUE. It runs only when the hash is not null and IS_REUSED is
		// FALSE.
		ColumnType columnType = DocumentListCache.getColumnType(columnName);
		String itemId = DocumentListCache.getItemId(columnName);
		StringBuilder sql = new StringBuilder();

		// ハッシュコード
		String hashCodeName = "HASH_CODE_" + itemId;

		/*
		 * 外部パラメータの数は組み合わせテーブルを挿入するための :1, :2の2つである
		 */

		sql.append("   IF ");
		sql.append(hashCodeName);
		sql.append(" IS NOT NULL AND IS_REUSED = FALSE THEN\n");
		sql.append("    EXECUTE IMMEDIATE\n");
		sql.append("     'INSERT INTO ");
		sql.append(combinationTableName);
		sql.append("\n");
		// The hint names the data table. The second select column is written only for ACNS or
		// OPTS, which are the only types that reach this method.
		sql.append("     SELECT /*+ index(" + dataTable + ") */ :1");

		if (columnType == ColumnType.ACNS) {
			sql.append(", PARAM3\n");
		} else if (columnType == ColumnType.OPTS) {
			sql.append(", INDX\n");
		}
		sql.append("     FROM ");
		sql.append(dataTable);
		sql.append("\n     WHERE VER = 0 AND ");
		sql.append("ITEM_ID = ");
		sql.append(itemId);
		// :1 and :2 belong to this inner dynamic statement and are separate from the outer
		// paramIndx numbering.
		sql.append(" AND RECORD_ID = :2'\n");

		sql.append("    USING ");
		sql.append(hashCodeName);
		sql.append(",RECORD_ID;\n");

		sql.append("   END IF;\n\n");
		return sql.toString();
	}

	/**
	 * データテーブルの各項目取得SQLを生成
	 * 
	 * @param dataTable
	 * @param columnName
	 * @return
	 */
	private String getItemColumnDataSQL(final String dataTable,
			final String columnName) {
		// Returns a scalar subquery correlated on R.RECORD_ID and limited to VER = 0. Quotes are
		// doubled (''NULL'') because the text is placed inside a single-quoted EXECUTE IMMEDIATE
		// string.
		ColumnType columnType = DocumentListCache.getColumnType(columnName);
		String itemId = DocumentListCache.getItemId(columnName);
		StringBuilder result = new StringBuilder();

		switch (columnType) {
		// Text-like types read PARAM1 where PARAM2 holds the literal string NULL or null and
		// PARAM3 > 0.
		case CNT:
		case TXT:
		case DTXT:
			result.append("(SELECT PARAM1 FROM ");
			result.append(dataTable);
			result.append(" WHERE RECORD_ID = R.RECORD_ID AND VER = 0 AND PARAM3 > 0 ");
			result.append("AND (PARAM2 = ''NULL'' OR PARAM2 = ''null'') AND ITEM_ID = ");
			result.append(itemId);
			result.append(") ");
			break;
		// Dates read PARAM1, skipping rows whose PARAM1 is the literal string NULL or null.
		case DATE:
			result.append("(SELECT PARAM1 FROM ");
			result.append(dataTable);
			result.append(" WHERE RECORD_ID = R.RECORD_ID AND VER = 0 AND PARAM1 != ''NULL'' AND PARAM1 != ''null'' AND ITEM_ID = ");
			result.append(itemId);
			result.append(") ");
			break;
		// Numbers read PARAM3 but filter on PARAM1 not being the literal NULL or null string.
		case NUM:
		case DNUM:
			result.append("(SELECT PARAM3 FROM ");
			result.append(dataTable);
			result.append(" WHERE RECORD_ID = R.RECORD_ID AND VER = 0 AND PARAM1 != ''NULL'' AND PARAM1 != ''null'' AND ITEM_ID = ");
			result.append(itemId);
			result.append(") ");
			break;
		// These types read PARAM3 with no extra filter; for ACNS this is the same column the
		// combination table receives.
		case CAT:
		case ACN:
		case ACNS:
			result.append("(SELECT PARAM3 FROM ");
			result.append(dataTable);
			result.append(" WHERE RECORD_ID = R.RECORD_ID AND VER = 0 AND ITEM_ID = ");
			result.append(itemId);
			result.append(") ");
			break;
		// Option types read INDX and skip rows whose INDX is -1.
		case OPT:
		case OPTS:
			result.append("(SELECT INDX FROM ");
			result.append(dataTable);
			result.append(" WHERE RECORD_ID = R.RECORD_ID AND VER = 0 ");
			result.append("AND INDX != -1 AND ITEM_ID = ");
			result.append(itemId);
			result.append(") ");
			break;
		}
		return result.toString();
	}

	/**
	 * 項目追加の生成SQLを生成
	 * 
	 * @param binder
	 * @param tableName
	 * @param columnNames
	 * @return
	 * @throws Exception
	 */
	private String generateCreateColumnSQL(final Binder binder,
			final String tableName, final String columnNames[]) throws Exception {
		// Creates the combination tables first, then adds all listed columns in one ALTER TABLE.
		// Example: ["C1","C2"] on binder 42 gives "ALTER TABLE TBL_BRD_DOC_42 ADD (\nC1 <type>
		// ,\nC2 <type>\n);\n". New columns start empty; CREATE_DATA_COLUMN fills them. An empty or
		// null array returns "".
		StringBuilder sql = new StringBuilder();

		if (columnNames != null && columnNames.length > 0) {
			SmartForm form = binder.getSmartCabinet().getForm();
			sql.append(generateCombinationTableDDL(form, tableName, columnNames));

			List<String> parts = Lists.newArrayList();
			for (String columnName : columnNames) {
				ColumnType columnType = DocumentListCache
						.getColumnType(columnName);
				parts.add(String.format("%s %s", columnName,
						DocumentListCache.getColumnDataType(columnType, true)));
			}

			String subSql = String.format(
					"ALTER TABLE %s ADD (\n%s\n);\n", tableName, Joiner.on(" ,\n").join(parts));
			sql.append(subSql);
		}

		return sql.toString();
	}

	/**
	 * 項目削除の生成SQLを生成
	 * 
	 * @param binder
	 * @param tableName
	 * @param columnNames
	 * @return
	 * @throws Exception
	 */
	private String generateDeleteColumnSQL(final Binder binder,
			final String tableName, final String columnNames[]) throws Exception {
		// Drops each combination table before the column drop, and removes every listed column in
		// one ALTER TABLE ... DROP. Returns "" for an empty or null array.
		StringBuilder sql = new StringBuilder();

		if (columnNames != null && columnNames.length > 0) {
			StringBuilder subSql = new StringBuilder();
			subSql.append("ALTER TABLE ");
			subSql.append(tableName);
			subSql.append(" DROP (\n");
			boolean isFirst = true;

			for (String columnName : columnNames) {
				ColumnType columnType = DocumentListCache
						.getColumnType(columnName);

				if (hasCombinationTable(columnType)) {
					String combinationTableName = "TBL_BRD_DOC_"
							+ binder.getId()
							+ "_"
							+ DocumentListCache.getItemId(columnName);
					sql.append("DROP TABLE ");
					sql.append(combinationTableName);
					sql.append(";\n\n");
				}

				if (!isFirst) {
					subSql.append(" ,\n");
				} else {
					isFirst = false;
				}
				subSql.append(columnName);
			}

			subSql.append("\n);\n");
			sql.append(subSql);
		}

		return sql.toString();
	}

	/**
	 * 項目データ削除の生成SQLを生成
	 * 
	 * @param binder
	 * @param tableName
	 * @param columnNames
	 * @return
	 * @throws Exception
	 */
	private String generateDeleteDataColumnSQL(final Binder binder,
			final String tableName, final String columnNames[]) throws Exception {
		// Empties the combination tables, then nulls the listed columns in every row with a single
		// UPDATE that has no WHERE clause.
		StringBuilder sql = new StringBuilder();

		if (columnNames != null && columnNames.length > 0) {
			StringBuilder subSql = new StringBuilder();
			subSql.append("UPDATE ");
			subSql.append(tableName);
			subSql.append(" SET ");
			boolean isFirst = true;

			for (String columnName : columnNames) {
				ColumnType columnType = DocumentListCache
						.getColumnType(columnName);

				if (hasCombinationTable(columnType)) {
					String combinationTableName = "TBL_BRD_DOC_"
							+ binder.getId()
							+ "_"
							+ DocumentListCache.getItemId(columnName);
					sql.append("DELETE FROM ");
					sql.append(combinationTableName);
					sql.append(";\n\n");
				}

				if (!isFirst) {
					subSql.append(" ,\n");
				} else {
					isFirst = false;
				}
				subSql.append(columnName);
				subSql.append(" = NULL");
			}

			subSql.append(";\n");

			sql.append(subSql);
		}

		return sql.toString();
	}

	/**
	 * 全項目データ削除の生成SQLを生成
	 * 
	 * @param binder
	 * @param tableName
	 * @param columnNames
	 * @return
	 * @throws Exception
	 */
	private String generateDeleteDataAllSQL(final Binder binder,
			final String tableName, final String columnNames[]) throws Exception {
		// The main table is always emptied, even with a null or empty array. Only combination
		// tables of the listed columns are cleared.
		StringBuilder sql = new StringBuilder();

		if (columnNames != null && columnNames.length > 0) {
			for (String columnName : columnNames) {
				ColumnType columnType = DocumentListCache
						.getColumnType(columnName);

				if (hasCombinationTable(columnType)) {
					String combinationTableName = "TBL_BRD_DOC_"
							+ binder.getId()
							+ "_"
							+ DocumentListCache.getItemId(columnName);
					sql.append("DELETE FROM ");
					sql.append(combinationTableName);
					sql.append(";\n\n");
				}
			}
		}

		sql.append("DELETE FROM ");
		sql.append(tableName);
		sql.append(";\n");
		return sql.toString();
	}

	/**
	 * テーブル削除の生成SQLを取得
	 * 
	 * @param binder
	 * @param tableName
	 * @param columnNames
	 * @return
	 * @throws Exception
	 */
	private String generateDeleteTableSQL(final Binder binder,
			final String tableName, final String columnNames[]) throws Exception {
		// DROP TABLE for the main table is always emitted; combination tables are dropped only for
		// listed ACNS or OPTS columns.
		StringBuilder sql = new StringBuilder();

		if (columnNames != null && columnNames.length > 0) {
			for (String columnName : columnNames) {
				ColumnType columnType = DocumentListCache
						.getColumnType(columnName);

				if (hasCombinationTable(columnType)) {
					String combinationTableName = "TBL_BRD_DOC_"
							+ binder.getId()
							+ "_"
							+ DocumentListCache.getItemId(columnName);
					sql.append("DROP TABLE ");
					sql.append(combinationTableName);
					sql.append(";\n\n");
				}
			}
		}

		sql.append("DROP TABLE ");
		sql.append(tableName);
		sql.append(";\n");
		return sql.toString();
	}

	/**
	 * テーブルの生成SQLを取得
	 * 
	 * @param binder
	 * @param tableName
	 * @param columnNames
	 * @return
	 * @throws Exception
	 */
	private String generateCreatTableSQL(final Binder binder,
			final String tableName, final String columnNames[]) throws Exception {
		// Combination tables are written before the main table. The primary key name replaces the
		// first "TBL_", so TBL_BRD_DOC_42 gets PK_BRD_DOC_42.
		StringBuilder sql = new StringBuilder();

		if (columnNames != null && columnNames.length > 0) {
			SmartForm form = binder.getSmartCabinet().getForm();
			sql.append(generateCombinationTableDDL(form, tableName, columnNames));
		}

		sql.append("CREATE TABLE ");
		sql.append(tableName);
		sql.append(" (\n");
		sql.append(" RECORD_ID");
		sql.append(" NUMBER(18) constraint ");
		sql.append(tableName.replaceFirst("TBL_", "PK_"));
		sql.append(" PRIMARY KEY NOT NULL,\n");
		sql.append(" TITLE");
		sql.append(" VARCHAR2(");
		// 32 * 15 makes TITLE VARCHAR2(480).
		sql.append(32 * 15);
		sql.append("),\n");
		sql.append(" UPD_ACCOUNT");
		sql.append(" NUMBER(10)");
		sql.append(" NOT NULL,\n");
		sql.append(" UPD_DATE");
		sql.append(" VARCHAR2(19)");
		sql.append(" NOT NULL,\n");
		sql.append(" REG_ACCOUNT");
		sql.append(" NUMBER(10)");
		sql.append(" NOT NULL,\n");
		sql.append(" REG_DATE");
		sql.append(" VARCHAR2(19)");
		sql.append(" NOT NULL,\n");
		sql.append(" LOCK_ACCOUNT");
		sql.append(" NUMBER(10),\n");
		sql.append(" LOCK_DATE");
		sql.append(" VARCHAR2(19),\n");
		sql.append(" DEL_FLAG");
		sql.append(" NUMBER(5)");
		sql.append(" DEFAULT 0");
		sql.append(" NOT NULL");

		// Listed columns follow DEL_FLAG in array order, and generateCreateDataAllSQL relies on
		// that order.
		if (columnNames != null && columnNames.length > 0) {
			for (String columnName : columnNames) {
				sql.append(",\n");
				sql.append(" ");
				sql.append(columnName);
				sql.append(" ");
				ColumnType columnType = DocumentListCache
						.getColumnType(columnName);
				sql.append(DocumentListCache.getColumnDataType(columnType, true));
			}

			sql.append("\n);\n");
		} else {
			sql.append("\n);\n");
		}

		return sql.toString();
	}

	/**
	 * 組み合わせテーブル(OPTS/ACNS)の生成SQL生成.
	 */
	private String generateCombinationTableDDL(final SmartForm form,
			final String tableName, final String columnNames[]) {
		// Each table is index-organized with a composite primary key (LIST_ID, VALUE), so
		// inserting the same pair twice fails. Example: tableName TBL_BRD_DOC_42 and item 5 give
		// TBL_BRD_DOC_42_5 with key PK_BRD_DOC_42_5.
		StringBuilder sql = new StringBuilder();
		for (String columnName : columnNames) {
			ColumnType columnType = DocumentListCache.getColumnType(columnName);

			if (hasCombinationTable(columnType)) {
				String combinationTableName = tableName + "_"
						+ DocumentListCache.getItemId(columnName);
				sql.append("CREATE TABLE ");
				sql.append(combinationTableName);
				sql.append(" (\n");
				sql.append(" LIST_ID");
				sql.append(" NUMBER(10) NOT NULL,\n");
				sql.append(" VALUE");
				sql.append(" NUMBER(18) NOT NULL,\n");
				sql.append(" constraint ");
				sql.append(combinationTableName.replaceFirst("TBL_", "PK_"));
				sql.append(" primary key(list_id, value)");
				sql.append("\n) organization index;\n\n");
			}
		}
		return sql.toString();
	}
}
