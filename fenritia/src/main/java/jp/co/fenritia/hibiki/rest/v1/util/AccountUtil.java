/*
 * Looks up accounts for the REST layer and converts them into the REST Account bean. Single
 * lookups and filtered searches go through the application's account manager. Name searches run
 * one findByName per requested type and join the results. The full listing reads the database
 * directly, using either the IS_MEMBER tables or SYN_HBK_ACCOUNT depending on whether Alice is
 * enabled in the InsuiteAccountManager. Bad input surfaces as a RestErrorException with status
 * 400, and an unknown id as 404.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.rest.system.RestErrorException;
import jp.co.fenritia.hibiki.rest.v1.bean.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.insuite.AliceDAO;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplicationImpl;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class AccountUtil {
	/**
	 * Used by the filtered selectAccounts when the caller passes a limit of 0.
	 */
	private static int DEFAULT_LIMIT = 100;
	
	
	public static List<Account> selectAccounts() throws Exception {
		// Passing null to find lists every account instead of filtering by one id.
		return find(null);
	}
	
	public static Account selectAccount(Integer mid) throws Exception {
		// An unknown id becomes a 404 RestErrorException rather than a null result.
		if (Application.getHibikiApplication().getAccountManager().getAccountInstance(mid) != null) {
			return new Account(Application.getHibikiApplication().getAccountManager().getAccountInstance(mid.intValue()));
		} else {
			throw new RestErrorException(404, "Not found account id " + mid);
		}
	}
	
	/**
	 * アカウント、所属を検索する
	 * @param parentId 検索対象の親グループ(フォルダ）、検索対象範囲
	 * @param keyword
	 * @param matchMode
	 * @param status
	 * @param types
	 * @param offset
	 * @param limit
	 * @return
	 * @throws Exception
	 */
	public static List<Account> selectAccounts(int parentId, String keyword,String matchMode, List<Integer> status,
			List<Integer> types, int offset, int limit) throws Exception {
		// Null or empty filters fall back to status 0 and 1 and to types 4, 2, 1 and 3, so a call
		// with no filters still searches those values.
		if (CollectionUtils.isEmpty(status)) {
			status = Lists.newArrayList();
			status.add(0);
			status.add(1);
		}
		if (CollectionUtils.isEmpty(types)) {
		    types = Lists.newArrayList();
		    types.add(4);
		    types.add(2);
		    types.add(1);
            types.add(3);
        }
		// Only 0 is replaced; a negative limit is passed through unchanged.
		if (limit == 0) {
			limit = DEFAULT_LIMIT;
		}
		// The keyword is split on single spaces, so "a  b" yields an empty middle token. A blank
		// keyword sends no keywords at all.
		String[] keywords = StringUtils.isBlank(keyword) ? new String[0] : keyword.split(" ");
		// A matchMode of "PREFIX" maps to 1; every other value, null included, maps to 2.
		AccountList accounts =  Application.getHibikiApplication().getAccountManager().find(parentId,keywords, 1, "PREFIX".equals(matchMode) ? 1 : 2, status, types, offset, limit);
	    List<Account> result = Lists.newArrayList();
		if (accounts != null && accounts.size()>0) {
		    for (int i = 0; i < accounts.size(); i++) {
		        result.add(new Account(accounts.getAccount(i)));
			}
		}
		
		return result;
	}

	
	public static List<Account> searchAccountsByName(String name,String[] sTypes,String matchMode,String[] status) throws Exception {
		List<Integer> typeList = new ArrayList<Integer>();
		// A name that is null or only whitespace is rejected with 400 before anything else. After
		// that, a null type array defaults to type 1 only.
		if(name == null || name.trim().getBytes().length == 0){
			throw new RestErrorException(400,"Bad request name is blank！");
		}else{
			
			if(sTypes == null){
				sTypes = new String[1];
				sTypes[0]=String.valueOf(1);
			}
		}

		// Mode 2 is the default, so a null or unrecognised matchMode behaves the same as
		// "SUBSTRING".
		int matchModeId = 2;
		if ("PREFIX".equals(matchMode)) {
			matchModeId = 1;
        } else if ("SUBSTRING".equals(matchMode)) {
            matchModeId = 2;
        }
		
		// Each type must be a non-empty digit string from 1 to 4, and anything else aborts with
		// 400. Duplicates are dropped, so {"2","1","2"} searches type 2 and then type 1.
		for (String sType : sTypes) {
			if(StringUtils.isEmpty(sType) || !StringUtils.isNumeric(sType)){
				throw new RestErrorException(400,"Bad request type "+sType);
			}
			switch (Integer.valueOf(sType)) {
			case 1: case 2: case 3: case 4:
				if(!typeList.contains(Integer.valueOf(sType))){
					typeList.add(Integer.valueOf(sType));
				}
				break;
			default:
				throw new RestErrorException(400,"Bad request type "+sType);
			}
		}

		// Results are joined per type in the order the types were first seen, with no
		// de-duplication across types.
		List<Account> result = new ArrayList<Account>();
		for(int type : typeList){
			List<Account> accounts = searchAccountsByName(name, type,
					matchModeId, status);
			result.addAll(accounts);
		}
		
		if(result.size() ==0){
		}
		
		return result;
	}

	private static List<Account> searchAccountsByName(String name, int type,
			int matchMode, String[] status) throws Exception {
		List<Account> result = new ArrayList<Account>();
		// The second argument to findByName is fixed at 0. Status filtering happens afterwards, in
		// Java.
		AccountList accounts = Application.getHibikiApplication()
				.getAccountManager()
				.findByName(new String[] { name }, 0, type, matchMode);
		if (accounts != null && accounts.size() > 0) {
			for (int i = 0; i < accounts.size(); i++) {
				// Status is compared as text: with status {"0"}, an account whose getStatus() is 0
				// is kept. A null array keeps every account.
				if (status == null
						|| ArrayUtils.contains(status,
								String.valueOf(accounts.getAccount(i)
										.getStatus()))) {
					result.add(new Account(accounts.getAccount(i)));
				}
		    }
		}
		return result;
	}
	
	private static List<Account> find(Integer mid) throws SQLException {
		// The Alice flag picks the data source. Without Alice, the isdb session is queried
		// directly; with Alice, the SYN_HBK_ACCOUNT table is read.
		InsuiteAccountManager iam = ((HibikiApplicationImpl) Application.getHibikiApplication()).findInsuiteAccountManager();
		if (!iam.isAliceEnabled()) {
			DatabaseSession db = null;
			try {
				db = Application.getHibikiApplication().getDatabaseSession("isdb");
				StringBuilder sql = new StringBuilder();
				// BeanListHandler maps the aliased columns onto Account properties. The join keeps
				// only group-member rows with ATTR=1 and type=1.
				sql.append("SELECT M.MID AS ID, M.TYPE, M.USER_ID AS _KEY, M.NAME, M.EMAIL, GM.gid AS _PRIMARY ");
				sql.append("FROM IS_MEMBER M JOIN IS_GROUP_MEMBER GM ON M.MID=GM.MID AND GM.ATTR=1 AND GM.type=1 ");
				sql.append("WHERE 1=1 ");
				DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
				List<Object> params = new ArrayList<>();
				// With a null mid no condition is added, and WHERE 1=1 returns every joined row.
				if (mid != null) {
					sql.append("AND M.MID=? ");
					params.add(mid);
				}
				@SuppressWarnings("unchecked")
				List<Account> list = (List<Account>) q.query(sql.toString(), new BeanListHandler(Account.class), params.toArray());
				return list;
			} finally {
				// The isdb session is closed in finally, so it is released even when the query
				// throws.
				if (db != null) {
					db.close();
				}
			}
		} else {
			if (mid == null) {
				// Both Alice queries bind TYPE to 1 and select the columns of
				// AliceDAO.HBK_ACCOUNT_COLUMNS joined with commas. Each row is built by
				// createInsuiteAccountInstance.
				String sql = String.format(
							"select %s from SYN_HBK_ACCOUNT where TYPE=?",
							Joiner.on(',').join(AliceDAO.HBK_ACCOUNT_COLUMNS)
							);
				return new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<List<Account>>() {
					@Override
					public List<Account> handle(ResultSet rs) throws SQLException {
						List<Account> results = Lists.newArrayList();
						while (rs.next()) {
							results.add(new Account(AliceDAO.createInsuiteAccountInstance(rs, iam)));
						}
						return results;
					}
				}, 1);
				
			} else {
				String sql = String.format(
							"select %s from SYN_HBK_ACCOUNT where ACCOUNT_ID=? and TYPE=?",
							Joiner.on(',').join(AliceDAO.HBK_ACCOUNT_COLUMNS)
							);
				// Parameters are bound in placeholder order: mid for ACCOUNT_ID, then 1 for TYPE.
				return new DatabaseSessionQueryRunner().query(sql, new ResultSetHandler<List<Account>>() {
					@Override
					public List<Account> handle(ResultSet rs) throws SQLException {
						List<Account> results = Lists.newArrayList();
						while (rs.next()) {
							results.add(new Account(AliceDAO.createInsuiteAccountInstance(rs, iam)));
						}
						return results;
					}
				}, mid, 1);
				
			}
		}
	}
	
	private static List<Account> getAccountList(String key) throws SQLException {
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession("isdb");
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT M.MID AS ID,M.TYPE , M.NAME　 ");
			sql.append("FROM IS_MEMBER M ");
			// The key is wrapped as %key% for a substring match, and rownum<=10 limits the result
			// to ten rows.
			sql.append("WHERE M.NAME LIKE ? and rownum<=10");
			DatabaseSessionQueryRunner account_sql = new DatabaseSessionQueryRunner(db);
			List<Object> account = new ArrayList<>();
			account.add("%" + key + "%");
			@SuppressWarnings("unchecked")
			List<Account> list = (List<Account>) account_sql.query(sql.toString(), new BeanListHandler(Account.class), account.toArray());
			return list;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
}
