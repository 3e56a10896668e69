/*
 * Searches records whose text item matches keywords, combining a keyword string, a joining method
 * (AND, OR or TOKEN) and searchType bit flags. Until a sort order is set, find delegates to a
 * finder built by TextDataDAO. After setSortOrder has been called, find builds its own SQL
 * condition on PARAM1 and runs it through simpleFind. matches applies the same keywords to one
 * loaded record in memory, and setQueryCondition maps method and searchType to a MatchMode for a
 * document query.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.SQLException;
import java.util.ArrayList;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.dao.TextDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;

public class TextDataFinder extends FormItemFinderWorkerImpl {

	private String keyword = "";
	public static final String METHOD_AND = "AND";
	public static final String METHOD_OR = "OR";
	public static final String METHOD_TOKEN = "TOKEN";
	private String method = METHOD_AND;

	/**
	 * Bit flags: STARTS_WITH=1, ENDS_WITH=2, CASE_INSENSITIVE=4, so the default of 7 is a
	 * case-insensitive substring search, and 0 means exact, case-sensitive.
	 */
	protected int searchType = STARTS_WITH | ENDS_WITH | CASE_INSENSITIVE;
	
	public static final int EXACT_SEARCH = 0;
	
	public static final int STARTS_WITH = 1 << 0;
	public static final int ENDS_WITH   = 1 << 1;
	public static final int SUBSTRING_SEARCH = STARTS_WITH | ENDS_WITH;
	
	public static final int CASE_INSENSITIVE = 1 << 2;
	

	public void setKeyword(String value) {
		keyword = value;
	}

	public void setMethod(String value) {
		method = value;
	}
	
	/**
	 * 文字列検索条件設定
	 * 完全一致か、前方一致か、後方一致か、部分一致か、検索する文字列の大文字/小文字の区別があるかを示すフラグを指定します。
	 */
	public void setSearchType(int type) {
		searchType = type;
	}
	
	/**
	 * Null means unsorted; it decides which of the two query paths find takes.
	 */
	protected Boolean order = null;

	public FormItemFinderResult find(Account account, DatabaseSession db, Long fromRecId, Long toRecId, DelFlag delFlag)
			throws SmartCabinetException {
		String[] keys = getKeywordTokens();

		if (order == null)
			return TextDataDAO.singletonText.createFormItemFinder(
					getItemId(),
					getDefId(),
					getSmartCabinet(),
					keys,
					method,
					locale,
					searchType,
					delFlag).find(account,
											db,
											fromRecId,
											toRecId,
											delFlag);
		QueryRunner q;
		try {
			q = (db != null) ? new DatabaseSessionQueryRunner(db)
					: new DatabaseSessionQueryRunner();

			ArrayList<Object> binds = new ArrayList<Object>();
			StringBuilder sqlbuf = new StringBuilder();

			// Example: keys "ab" and "cd", method OR, searchType 7 give " AND ((col LIKE ? ESCAPE
			// '$') OR (col LIKE ? ESCAPE '$'))" with binds "%ab%" and "%cd%", where each key is
			// first normalized by the DAO.
			if (0 < keys.length) {
				int p = sqlbuf.length();
				sqlbuf.append(" AND (");
				for (String key2 : keys) {
					String key = TextDataDAO.getKeywordForSql(key2, searchType, locale);
					if (StringUtils.isNotBlank(key)) {
						// The joining word is inserted only between bound keys, so blank keys add
						// no dangling AND/OR.
						if (binds.size() > 0) {
							if (METHOD_OR.equalsIgnoreCase(method))
								sqlbuf.append(" OR ");
							else
								sqlbuf.append(" AND ");
						}

						sqlbuf.append("(");
						sqlbuf.append(TextDataDAO.getColumnForSql("PARAM1", searchType));
						// Without either position flag, the key must equal the column value
						// exactly.
						if ((searchType & SUBSTRING_SEARCH) == 0) {
							sqlbuf.append("=?");
							binds.add(key);
						} else {
							sqlbuf.append(" LIKE ? ESCAPE '$'");
							StringBuilder val = new StringBuilder();
							// ENDS_WITH puts the wildcard in front (the value must end with the
							// key) and STARTS_WITH puts it after; STARTS_WITH alone gives "key%".
							if ((searchType & ENDS_WITH) != 0) {
								val.append("%");
							}
							val.append(SqlUtil.escapeSqlConditionalString(key));
							if ((searchType & STARTS_WITH) != 0) {
								val.append("%");
							}
							binds.add(val.toString());
						}
						sqlbuf.append(")");
					}
				}
				// If every key normalized to blank, the opening " AND (" is cut off again so no
				// empty group is emitted.
				if (binds.isEmpty())
					sqlbuf.setLength(p);
				else
					sqlbuf.append(")");
			}
			sqlbuf.append(" AND PARAM3 > 0 ");
			if (order != null) {
				// false sorts PARAM1 ascending and true descending, with the newest UPD_DATE first
				// in both cases.
				if (!order.booleanValue())
					sqlbuf.append(" ORDER BY PARAM1, UPD_DATE DESC");
				else
					sqlbuf.append(" ORDER BY PARAM1 DESC, UPD_DATE DESC");
			}

			return simpleFind(q, 2, sqlbuf.toString(), binds, fromRecId, toRecId, delFlag);

		} catch (SQLException e) {
			throw new SmartCabinetException(e);
		}
	}

	/**
	 * Once called, find stops delegating to the DAO finder.
	 */
	public void setSortOrder(boolean order) {
		this.order = new Boolean(order);
	}

	/**
	 * Tests by plain containment after the DAO normalizes each key, with the value upper-cased
	 * when CASE_INSENSITIVE is set. A missing value, non-text data or an empty key list all give
	 * false.
	 */
	public boolean matches(DatabaseSession db, DataRecord record, Account account)
			throws SmartCabinetException {
		FormItemData data = record.getData(getItemId());
		if (data instanceof TextData) {
			String[] keys = getKeywordTokens();
			for (int i = 0; i < keys.length; ++i)
				keys[i] = TextDataDAO.getKeywordForSql(keys[i], searchType, locale);
			String value = ((TextData)data).getValue();
			if (value == null)
				return false;
			if ((searchType & CASE_INSENSITIVE) != 0)
			{
				value = value.toUpperCase();
			}

			if (0 < keys.length) {
				// OR succeeds on the first key found, while AND or TOKEN fails on the first key
				// missing.
				if (METHOD_OR.equalsIgnoreCase(method)) {
					for (String key2 : keys)
						if (value.indexOf(key2) > -1)
							return true;
					return false;
				} else {
					for (String key2 : keys)
						if (value.indexOf(key2) == -1)
							return false;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * TOKEN keeps the whole keyword as one token; otherwise the trimmed keyword is split on
	 * whitespace, so a null or blank keyword yields no tokens.
	 */
	protected String[] getKeywordTokens() {
		if (METHOD_TOKEN.equalsIgnoreCase(method))
			return new String[]{keyword};
		else
			return StringUtils.split((keyword != null) ? keyword.trim() : "");
	}

	/**
	 * OR maps to ONE and AND to ALL. TOKEN maps via the position flags: searchType 5 (STARTS_WITH
	 * and CASE_INSENSITIVE) masks to 1, giving PREFIX, and 4 masks to 0, giving EXACT.
	 */
	private MatchMode getMatchMode()
	{
		if (METHOD_OR.equalsIgnoreCase(method))
			return MatchMode.ONE;
		if (METHOD_AND.equalsIgnoreCase(method))
		{
			return MatchMode.ALL;
		}
		if (METHOD_TOKEN.equalsIgnoreCase(method))
		{
			final MatchMode searchTypeFlag;
			if (searchType == EXACT_SEARCH)
			{
				return MatchMode.EXACT;
			}
			else
			{
				// Apart from searchType 0, TOKEN requires the case-insensitive flag.
				if ((searchType & CASE_INSENSITIVE) == 0)
					throw new UnsupportedOperationException("case sensitive search only supported for MatchMode.EXACT");
				switch (searchType & SUBSTRING_SEARCH)
				{
						case EXACT_SEARCH:
							searchTypeFlag = MatchMode.EXACT;
							break;
						case STARTS_WITH:
							searchTypeFlag = MatchMode.PREFIX;
							break;
						case ENDS_WITH:
							searchTypeFlag = MatchMode.SUFFIX;
							break;
						case SUBSTRING_SEARCH:
							searchTypeFlag = MatchMode.SUBSTRING;
							break;
						default:
							throw new UnsupportedOperationException(method+" "+searchType);
				}
				return searchTypeFlag;
			}
		}
		throw new UnsupportedOperationException(method+" "+searchType);
	}
	
	protected String getMethod()
	{
		return method;
	}

	/**
	 * Passes the untokenized keyword, keyed by the item id as a string; an unsupported
	 * method/searchType combination throws here.
	 */
	public void setQueryCondition(DocumentQueryCondition cond) {
		final MatchMode mode = getMatchMode();
		cond.withText(String.valueOf(this.getItemId()), mode, keyword);

	}
	
	
}
