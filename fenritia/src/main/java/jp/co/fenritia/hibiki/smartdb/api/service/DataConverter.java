/*
 * Static helpers convert between text dates, numbers, binder and account objects of the API layer
 * and the underlying classes. They also shorten file names to a UTF-8 byte budget. Null input
 * mostly maps to null.
 */
package jp.co.fenritia.hibiki.smartdb.api.service;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIBinder;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class DataConverter {
	/**
	 * Both date methods use GMT with the same pattern, so text written by convertFromDate parses
	 * back to the same instant.
	 */
	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	public static final String DATE_TIME_STRING = "yyyy-MM-dd HH:mm:ss";

	public static Date convertToDate(String str) {
		// Any text containing "null" in any case, or starting with "0000", counts as no date.
		if (StringUtils.isEmpty(str)
				|| StringUtils.lowerCase(str).indexOf("null") >= 0
				|| str.startsWith("0000")) {
			return null;
		}
		
		// A fresh SimpleDateFormat is made per call because its instances hold mutable state and
		// are not meant to be shared between threads. Text that fails to parse returns null after
		// the stack trace is printed.
		DateFormat format = new SimpleDateFormat(DATE_TIME_STRING);
		format.setTimeZone(GMT);
		try {
			return format.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String convertFromDate(Date date) {
		if (date == null) {
			return null;
		}
		DateFormat format = new SimpleDateFormat(DATE_TIME_STRING);
		format.setTimeZone(GMT);
		
		return format.format(date);
	}

	public static BigDecimal convertToBigDecimal(Number number) {
		// Going through toString keeps the decimal form: a Double 0.1 becomes BigDecimal 0.1, not
		// its binary expansion.
		return number == null ? null : NumberUtils.createBigDecimal(number.toString());
	}

	public static Number convertToNumber(String str) {
		// NumberUtils.createNumber picks the type from the text, so "12" gives an Integer.
		return str == null ? null : NumberUtils.createNumber(str);
	}

	/**
	 * インスタンス同士の変換
	 * @param b
	 * @return
	 * @throws BinderException 
	 */
	public static Binder convertFromAPIBinder(APIBinder b) throws BinderException {
		// The binder is looked up again by its id through ServerService rather than unwrapped from
		// b.
		return ServerService.getBinder(b.getId());
	}

	public static List<APIBinder> convertToAPIBinderList(BinderList list) {
		List<APIBinder> result = new ArrayList<APIBinder>();
		for (Binder binder : list.getObjectList()) {
			result.add(new ServerAPIBinder(binder));
		}
		return result;
	}

	public static List<Account> convertToAPIAccountList(AccountList list) {
		if (list == null) {
			return null;
		}
		
		List<Account> result = new ArrayList<Account>();
		// Each id is resolved through SmartdbAPI.getAccount, so the result has one entry per id in
		// list order.
		for (Integer accountId : list.getIdList()) {
			result.add(SmartdbAPI.getAccount(accountId.intValue()));
		}
		return result;
	}
	
	public static AccountList convertToAccountList(List<Account> accounts) {
		if (accounts == null) {
			return null;
		}

		AccountList list = new AccountList();
		for (Account account : accounts) {
			// Null accounts are skipped, so the result may be shorter than the input.
			if (account != null) {
				list.add(account.getId());
			}
		}
		
		return list;
	}
	
	public static jp.co.fenritia.insuite.common.account.Account convertToAccountInstance(Account account) throws SQLException {
		return convertToAccountInstance(account.getId());
	}
	
	public static jp.co.fenritia.insuite.common.account.Account convertToAccountInstance(int accountId) throws SQLException {
		return Application.getHibikiApplication().getAccountManager().getAccountInstance(accountId);
	}

	public static String interceptFileName(String fileName, int maxBytesLen) throws UnsupportedEncodingException {
		
		String result = fileName;
		int idx = fileName.lastIndexOf(".");
		
		// No dot, or a dot only at the start, means there is no extension to keep, so the whole
		// name is bounded to maxBytesLen.
		if (idx <= 0) {
			result = StringUtil.getLongestSubstringBoundToUtf8Length(fileName, maxBytesLen);
		} else {
			String front = fileName.substring(0, idx);
			String end = fileName.substring(idx, StringUtils.length(fileName));
			
			int endLength = StringUtil.getUtf8Length(end);
			// ドットを含んでいるかどうか
			// 開始位置がドットになっていないかどうか
			// 拡張子の長さが32バイト以内かどうか
			// 拡張子以外のファイル名で最低でも1バイトが存在
			if (endLength == 1 
					|| endLength > 32
					|| endLength >= maxBytesLen) {
				result = StringUtil.getLongestSubstringBoundToUtf8Length(fileName, maxBytesLen);
			} else {
				// For "report.pdf" with 8 bytes, ".pdf" uses 4 bytes, so "report" is bounded to 4
				// bytes and ".pdf" is appended unchanged.
				result = StringUtil.getLongestSubstringBoundToUtf8Length(front, maxBytesLen - StringUtil.getUtf8Length(end)) + end;
			}
		}
		return result;
	}
}
