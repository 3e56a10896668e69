/*
 * Turns rows from the existing InSuite database into InsuiteAcct entities. generateSelectMemberSql
 * and generateSelectGroupSql build queries that join optional per-language tables. The matching
 * createInsuiteAcctFor method then reads one row of that query's ResultSet, so each builder must
 * be paired with its reader. Source codes for type, status and permission are translated into the
 * entity's code sets, and localized names are applied after the base columns.
 */
package jp.co.fenritia.hibiki.account.synchronize;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.TableUtils;

import org.apache.commons.lang.StringUtils;

/**
 *
 * InSuite、既存データベースから取得したデータをエンティティと関連付ける。
 */
public class InsuiteAcctDAO {

	/**
	 * Base columns of IS_MEMBER; createInsuiteAcctForUser reads each of these by name, so the two
	 * lists must stay in step.
	 */
	private final ImmutableList<String> insuiteMemberColumns = ImmutableList.of("MID", "TYPE", "SORT_LEVEL", "USER_ID",
			"PASS", "NAME", "KANA", "ALPHA", "NOTE", "EMAIL", "PRIMARY_GID", "USER_LANG", "TIMEZONE");

	private final ImmutableList<String> insuiteGroupColumns = ImmutableList.of("GID", "PARENT", "TYPE", "PERMIT",
			"GRADE", "NAME", "KANA", "SORT_LEVEL", "ALPHA", "ORG_TYPE");

	private String getTable_IS_GROUP() { return "IS_GROUP"; }
	public String getTable_IS_GROUP(Locale locale) {
		// For example, Locale.US gives "IS_GROUP_EN" and a null locale gives "IS_GROUP_JA".
		return "IS_GROUP" + "_" + getLocaleLang(locale).toUpperCase();
	}

	private String getTable_IS_MEMBER() { return "IS_MEMBER"; }
	public String getTable_IS_MEMBER(Locale locale) {
		return "IS_MEMBER" + "_" + getLocaleLang(locale).toUpperCase();
	}

	private String getLocaleLang(Locale locale) {
		return (locale != null)? locale.getLanguage().toLowerCase() : "ja";	// primary language.
	}

	/**
	 * 指定したテーブルが存在すれば true を返す.
	 *
	 */
	public Boolean insuiteTableExists(String table) {
		try {
			// Checks against the "isdb" data source. A SQLException returns null, which the SQL
			// builders treat the same as a missing table.
			boolean result = TableUtils.tableExistsInDataSource(table, "isdb");
			return Boolean.valueOf(result);
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * ユーザーの基本情報及び多言語情報を取得するSQL文を作成する。
	 */
	public String generateSelectMemberSql() {
		// for Members
		StringBuilder tables = new StringBuilder("IS_MEMBER ma");	// alias: All Languages
		List<String> columns = Lists.newArrayList();
		Iterator<String> iterator = insuiteMemberColumns.iterator();
		while(iterator.hasNext()) {
			String column = iterator.next();
			columns.add("ma." + column);
		}

		// A language table is joined only if it exists; otherwise literal null columns keep the
		// same aliases, so the reader can always ask for NAME_JA, NOTE_JA and the rest.
		final Boolean existJaTable = insuiteTableExists(getTable_IS_MEMBER(Locale.JAPAN));
		if(existJaTable != null && existJaTable) {
			// The left outer join keeps members that have no translated row; their NAME_xx and
			// NOTE_xx come back null.
			tables.append(String.format(" left outer join %s ja on ma.mid = ja.mid", getTable_IS_MEMBER(Locale.JAPAN)));
			columns.add("ja.NAME as NAME_JA");
			columns.add("ja.NOTE as NOTE_JA");
		} else {
			columns.add("null as NAME_JA");
			columns.add("null as NOTE_JA");
		}
		final Boolean existEnTable = insuiteTableExists(getTable_IS_MEMBER(Locale.US));
		if(existEnTable != null && existEnTable) {
			tables.append(String.format(" left outer join %s en on ma.mid = en.mid", getTable_IS_MEMBER(Locale.US)));
			columns.add("en.NAME as NAME_EN");
			columns.add("en.NOTE as NOTE_EN");
		} else {
			columns.add("null as NAME_EN");
			columns.add("null as NOTE_EN");
		}
		final Boolean existZhTable = insuiteTableExists(getTable_IS_MEMBER(Locale.CHINA));
		if(existZhTable != null && existZhTable) {
			tables.append(String.format(" left outer join %s zh on ma.mid = zh.mid", getTable_IS_MEMBER(Locale.CHINA)));
			columns.add("zh.NAME as NAME_ZH");
			columns.add("zh.NOTE as NOTE_ZH");
		} else {
			columns.add("null as NAME_ZH");
			columns.add("null as NOTE_ZH");
		}

		// With all three tables present this yields, for example, "select ma.MID,...,ja.NAME as
		// NAME_JA,... from IS_MEMBER ma left outer join IS_MEMBER_JA ja on ma.mid = ja.mid left
		// outer join IS_MEMBER_EN en ...".
		return String.format("select %s from %s", Joiner.on(',').join(columns), tables);
	}
	/**
	 * グループの基本情報及び多言語情報を取得するSQL文を作成する。
	 */
	public String generateSelectGroupSql() {
		// for All Groups
		StringBuilder tables = new StringBuilder("IS_GROUP ga");	// alias: All Languages
		List<String> columns = Lists.newArrayList();
		Iterator<String> iterator = insuiteGroupColumns.iterator();
		while(iterator.hasNext()) {
			String column = iterator.next();
			columns.add("ga." + column);
		}

		// Groups carry translated names only, not notes, so each language adds a single column.
		final Boolean existJaTable = insuiteTableExists(getTable_IS_GROUP(Locale.JAPAN));
		if(existJaTable != null && existJaTable) {
			tables.append(String.format(" left outer join %s ja on ga.gid = ja.gid", getTable_IS_GROUP(Locale.JAPAN)));
			columns.add("ja.NAME as NAME_JA");
		} else {
			columns.add("null as NAME_JA");
		}
		final Boolean existEnTable = insuiteTableExists(getTable_IS_GROUP(Locale.US));
		if(existEnTable != null && existEnTable) {
			tables.append(String.format(" left outer join %s en on ga.gid = en.gid", getTable_IS_GROUP(Locale.US)));
			columns.add("en.NAME as NAME_EN");
		} else {
			columns.add("null as NAME_EN");
		}
		final Boolean existZhTable = insuiteTableExists(getTable_IS_GROUP(Locale.CHINA));
		if(existZhTable != null && existZhTable) {
			tables.append(String.format(" left outer join %s zh on ga.gid = zh.gid", getTable_IS_GROUP(Locale.CHINA)));
			columns.add("zh.NAME as NAME_ZH");
		} else {
			columns.add("null as NAME_ZH");
		}

		return String.format("select %s from %s", Joiner.on(',').join(columns), tables);
	}

	/**
	 * ユーザー情報を生成する。
	 */
	public InsuiteAcct createInsuiteAcctForUser(ResultSet rset) throws SQLException {
		InsuiteAcct user = new InsuiteAcct();
		user.setAccountId(rset.getInt("MID"));
		// Every member row becomes a type-1 account; the source TYPE column sets the status
		// instead.
		user.setType(1);

		int status;
		int type = rset.getInt("TYPE");
		// Maps source TYPE to entity status: 1 gives 0, 3 gives 1, 5 gives 5, and 4 or any other
		// value gives 8. All of these codes are accepted by setStatus.
		switch(type) {
		case 1: status = 0; break;
		case 3: status = 1; break;
		case 5: status = 5; break;
		case 4: status = 8; break;
		default: status = 8; break;
		}
		user.setStatus(status);
		user.setSortOrder(rset.getInt("SORT_LEVEL"));
		user.setLoginId(rset.getString("USER_ID"));
		// Blank or whitespace-only passwords are stored as null.
		user.setPassword(StringUtils.trimToNull(rset.getString("PASS")));
		user.setName(rset.getString("NAME"));
		user.setKana(rset.getString("KANA"));
		// ALPHA seeds the "en" name first, so a non-empty NAME_EN read later overwrites it. A
		// blank ALPHA is ignored by setName.
		user.setName(Locale.US, rset.getString("ALPHA"));	// English translation.
		user.setDescription(rset.getString("NOTE"));
		user.setEmail(rset.getString("EMAIL"));
		user.setPrimaryAssignedAccount(rset.getInt("PRIMARY_GID"));
		String userLang = rset.getString("USER_LANG");
		// Non-empty codes go through the string parser; otherwise the system locale is stored
		// explicitly instead of leaving the field null.
		if(StringUtils.isNotEmpty(userLang)) {
			user.setLocale(userLang);
		} else {
			user.setLocale(Application.getHibikiApplication().getSystemLocale());
		}
		String strTz = rset.getString("TIMEZONE");
		// A null column gives the system zone, and an empty string also ends at the system zone
		// inside setTimeZone(String).
		if(strTz != null) {
			user.setTimeZone(strTz);
		} else {
			user.setTimeZone(Application.getHibikiApplication().getSystemTimeZone());
		}

		// Japanese translation.
		Locale locale = Locale.JAPAN;
		final String name_ja = rset.getString("NAME_JA");
		// Only non-empty translations are applied, so rows missing from the outer join leave the
		// earlier values in place.
		if(StringUtils.isNotEmpty(name_ja)) {
			user.setName(locale, name_ja);
		}
		final String note_ja = rset.getString("NOTE_JA");
		if(StringUtils.isNotEmpty(note_ja)) {
			user.setDescription(locale, note_ja);
		}

		// English translation.
		locale = Locale.US;
		final String name_en = rset.getString("NAME_EN");
		if(StringUtils.isNotEmpty(name_en)) {
			user.setName(locale, name_en);
		}
		final String note_en = rset.getString("NOTE_EN");
		if(StringUtils.isNotEmpty(note_en)) {
			user.setDescription(locale, note_en);
		}

		// Chinese translation.
		locale = Locale.CHINA;
		final String name_zh = rset.getString("NAME_ZH");
		if(StringUtils.isNotEmpty(name_zh)) {
			user.setName(locale, name_zh);
		}
		final String note_zh = rset.getString("NOTE_ZH");
		if(StringUtils.isNotEmpty(note_zh)) {
			user.setDescription(locale, note_zh);
		}
		return user;
	}
	/**
	 * グループ情報を生成する。
	 */
	public InsuiteAcct createInsuiteAcctForGroup(ResultSet rset) throws SQLException {
		InsuiteAcct group = new InsuiteAcct();
		group.setAccountId(rset.getInt("GID"));
		// Status starts at 0 and changes to 8 only for TYPE 4 and for unknown types.
		group.setStatus(0);	// Default
		group.setSortOrder(rset.getInt("SORT_LEVEL"));

		int type = rset.getInt("TYPE");
		int orgType = rset.getInt("ORG_TYPE");
		// Maps source TYPE to entity type: 1 gives 2, 2 gives 3, 3 gives 4 with GRADE as the sort
		// order, 4 takes its type from ORG_TYPE and sets status 8, 9 stays 9, and anything else
		// gives type 0 with status 8.
		switch(type) {
		case 1: group.setType(2);
			break;
		case 2: group.setType(3);
			break;
		case 3: group.setType(4);
				// Replaces the SORT_LEVEL value set above, so GRADE decides ordering for this
				// type; a negative GRADE becomes 0.
				group.setSortOrder(rset.getInt("GRADE"));
			break;
		case 4: group.setStatus(8);
			group.setType(getGroupOrgType(orgType));
			break;
		case 9: group.setType(9);
			break;
		default: group.setType(0);
			group.setStatus(8);
			break;
		}
		group.setName(rset.getString("NAME"));
		group.setKana(rset.getString("KANA"));
		group.setName(Locale.US, rset.getString("ALPHA"));	// English name.
		group.setPrimaryAssignedAccount(rset.getInt("PARENT"));
		final int permitFlag = rset.getInt("PERMIT");
		// Only permit codes 1 and 2 are stored; any other value leaves the flag at 0.
		switch (permitFlag) {
		case 1:
		case 2:
			group.setPermitFlag(permitFlag);
			break;
		default:
			break;
		}

		// Japanese translation.
		Locale locale = Locale.JAPAN;
		final String name_ja = rset.getString("NAME_JA");
		if(StringUtils.isNotEmpty(name_ja)) {
			group.setName(locale, name_ja);
		}

		// English translation.
		locale = Locale.US;
		final String name_en = rset.getString("NAME_EN");
		if(StringUtils.isNotEmpty(name_en)) {
			group.setName(locale, name_en);
		}

		// Chinese translation.
		locale = Locale.CHINA;
		final String name_zh = rset.getString("NAME_ZH");
		if(StringUtils.isNotEmpty(name_zh)) {
			group.setName(locale, name_zh);
		}

		return group;
	}

	/**
	 * int型(ORG_TYPE)をエンティティに合わせる。
	 */
	private int getGroupOrgType(int orgType) {
		// ORG_TYPE values 1, 2 and 3 map to types 2, 3 and 4. Anything else gives 0, including the
		// 0 that getInt returns for SQL NULL.
		int type;
		switch (orgType) {
		case 1:
			type = 2;
			break;
		case 2:
			type = 3;
			break;
		case 3:
			type = 4;
			break;
		default:
			type = 0;
			break;
		}
		return type;
	}

}
