/*
 * Static helpers that turn raw request values into typed values for document queries. toLong and
 * toInt accept boxed numbers or numeric text, and toDate and toDateString go between dates and
 * their text form through DateUtil. escapeSqlText escapes text and adds % wildcards according to
 * the match mode. The ID helpers map a null input to null and an empty input to a new empty
 * collection or array, and convert every other element.
 */
package jp.co.fenritia.hibiki.smartdb.docsearch;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

public class DocumentQueryConverter {

	/** 提供された生値を Long 値として解決します。 */
	public static long toLong(Object value) {
		Preconditions.checkNotNull(value);
		if (value instanceof Long) {
			return (Long) value;
		} else if (value instanceof String) {
			// Long.valueOf throws NumberFormatException for non-numeric text such as "12a".
			return Long.valueOf((String) value);
		} else if (value instanceof Number) {
			// Other Number types are narrowed, so a Double 3.9 yields 3.
			return ((Number) value).longValue();
		} else {
			throw new IllegalArgumentException("Incompatible object to Long: " + value);
		}
	}
	
	/** 提供された生値を Integer 値として解決します。 */
	public static int toInt(Object value) {
		Preconditions.checkNotNull(value);
		if (value instanceof Integer) {
			return (Integer) value;
		} else if (value instanceof String) {
			return Integer.valueOf((String) value);
		} else if (value instanceof Number) {
			// intValue keeps only the low 32 bits, so a Long 4294967297 yields 1.
			return ((Number) value).intValue();
		} else {
			throw new IllegalArgumentException("Incompatible object to Integer: " + value);
		}
	}

	/** 日付文字列を {@link Date} として解決します。 */
	public static Date toDate(String value) {
		return DateUtil.parseDateString(value);
	}
	
	/** {@link Date} を {@link String} として解決します。 */
	public static String toDateString(Date value) {
		Preconditions.checkNotNull(value);
		return DateUtil.serializeDate(value);
	}

	/** テキストをSQL条件用にエスケープし、提供された一致モードに応じてワイルドカードを付加します。 */
	public static String escapeSqlText(String value, MatchMode matchMode) {
		Preconditions.checkNotNull(value);
		StringBuilder sb = new StringBuilder();
		// A leading % lets the value match at the end of the column, so SUFFIX turns "abc" into
		// "%abc".
		if (matchMode == MatchMode.SUFFIX || matchMode == MatchMode.SUBSTRING || matchMode == MatchMode.ALL || matchMode == MatchMode.ONE) {
			sb.append('%');
		}
		// The value is escaped on its own, so the % characters added around it stay unescaped.
		sb.append(SqlUtil.escapeSqlConditionalString(value));
		// A trailing % matches any continuation, so PREFIX turns "abc" into "abc%" and SUBSTRING
		// gives "%abc%".
		if (matchMode == MatchMode.PREFIX || matchMode == MatchMode.SUBSTRING || matchMode == MatchMode.ALL || matchMode == MatchMode.ONE) {
			sb.append('%');
		}
		return sb.toString();
	}
	
	/** 提供された Long IDのリストを {@link Integer} IDのリストに変換します。 */
	public static Collection<Integer> longToInt(Collection<Long> longIds) {
		if (longIds == null) {
			return null;
		}
		if (longIds.size() == 0) {
			return Lists.newArrayList();
		}
		// Collections2.transform returns a lazy view that converts each element on every access.
		return Collections2.transform(longIds, new Function<Long, Integer>() {
			@Override
			public Integer apply(Long input) {
				return input.intValue();
			}
		});
	}
	
	/** 提供された文字列のID配列を int 配列に変換します。 */
	public static int[] strToInt(String[] strs) {
		if (strs == null) {
			return null;
		}
		if (strs.length == 0) {
			return new int[0];
		}
		Collection<Integer> ids = Collections2.transform(Arrays.asList(strs), new Function<String, Integer>() {
			@Override
			public Integer apply(String input) {
				return Integer.valueOf(input);
			}
		});
		// Ints.toArray iterates the lazy views into a new array, so a NumberFormatException from
		// bad text is thrown here.
		return Ints.toArray(Collections2.filter(ids, Predicates.notNull()));
	}

	/** 提供された文字列のIDのリストを {@link Integer} IDのリストに変換します。 */
	public static Collection<Integer> strToInt(Collection<String> strs) {
		if (strs == null) {
			return null;
		}
		if (strs.size() == 0) {
			return Lists.newArrayList();
		}
		// This view is lazy, so bad text fails only when the result is iterated.
		return Collections2.transform(strs, new Function<String, Integer>() {
			@Override
			public Integer apply(String input) {
				return Integer.valueOf(input);
			}
		});
	}
}
