package jp.co.fenritia.hibiki.account.synchronize;

import com.google.common.collect.Range;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Mapping definition for ACCOUNT in HIBIKI.
 */
public interface Acct {

	// #<種別・各種判定>
	
	int TYPE_ABSTRACT = 0;
	/**
	 * CompactAccount keeps the type in 4 bits, so type values must stay within 0..15.
	 */
	int TYPE_USER = 1;
	int TYPE_GROUP = 2;
	int TYPE_PROJECT = 3;
	int TYPE_GRADE = 4;

	int TYPE_ADMIN = 9; // Special type for system.administrator

	int TYPE_INVALIDATE = 7;
	
	/**
	 * FIND_BOTH equals FIND_USER | FIND_GROUP (1 | 2 = 3).
	 */
	int FIND_USER = 1;
	int FIND_GROUP = 2;
	int FIND_BOTH = 3;

	// #<扱い・状態>
	int STATUS_ACTIVE = 0x0;
	/**
	 * CompactAccount keeps the status in 4 bits, so status values must stay within 0..15.
	 */
	int STATUS_RESTRICTED = 0x1;
	int STATUS_SUPERUSER = 0x5;
	int STATUS_DISABLED = 0x8;
	int STATUS_DELETED = 0x9;

	// SORT_ORDERに用いる桁数の都合上12bitで0-4095の範囲が上限
	int SORT_DUMMY = 99;

	// # <公開情報>
	// Conditions for view assigned members
	int PERMIT_OPEN = 0x1; // #open
	int PERMIT_RESTRICTED = 0x2; // #restricted

	// # <Multipurpose WHERE query constant, also export from this interface
	// here>
	int CONDITION_ALL = 1;
	int CONDITION_ABLED = 2;

	// # SYSTEM_ADMINISTRATOR AccountId.
	int INSUITE_SYS_ADMIN_MID = 1_000_000;

	// #予約済みのAccountId(MAX)
	int INSUITE_MAX_RESERVED_MID = 1_000_010;
	
	// # ROOT_ACCOUNTのGroupId
	int INSUITE_ROOT_GID = 2_000_000;

	// # 予約済みのGroupId(MAX)
	int INSUITE_MAX_RESERVED_GID = 2_000_010;

	// # Guava Range for Reserved/InVisible check for Id
	Range<Integer> reservedMidRange = Range.closed(INSUITE_SYS_ADMIN_MID, INSUITE_MAX_RESERVED_MID); // [mid..MAX]
	/**
	 * Open at the lower end: the root group 2000000 is excluded, and only 2000001..2000010 count
	 * as reserved. Member ids 1000000..1000010 are reserved inclusive.
	 */
	Range<Integer> reservedGidRange = Range.openClosed(INSUITE_ROOT_GID, INSUITE_MAX_RESERVED_GID); // (gid..MAX]
	
	int getAccountId();

	/**
	 * Culture Invariant
	 */
	String getName();

	/**
	 * Culture Invariant
	 */
	String getKana();

	/**
	 * with original locale.
	 */
	String getName(Locale locale);

	String getEmail();

	Locale getLocale();

	TimeZone getTimeZone();

	/**
	 * Culture Invariant
	 */
	String getDescription();

	/**
	 * with original locale.
	 */
	String getDescription(Locale locale);

	int getType();

	int getStatus();

	String getLoginId();

	int getSortOrder();

	int getPrimaryParentId();

	boolean isInvisible();
}
