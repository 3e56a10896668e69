/*
 * Declares a binder filter whose methods each return a BinderSearchCondition so calls can be
 * chained; multi-value criteria take varargs or a list, and range criteria take boxed Long or Date
 * bounds.
 */
package jp.co.fenritia.hibiki.smartdb.api;

import java.util.Date;
import java.util.List;

/**
 * バインダの検索条件を格納するインターフェース
 *
 */
public interface BinderSearchCondition {

	BinderSearchCondition withParentCabinetId(long parentCabinetId);

	BinderSearchCondition withBinderName(String... binderNameArr);

	BinderSearchCondition withOwnerAccountIds(int... ownerAccountIds);
	
	/**
	 * Bounds are boxed Long, so either end may be passed as null; how an open end is read is left
	 * to the implementation.
	 */
	BinderSearchCondition withBinderIdRange(Long binderIdFrom, Long binderIdTo);

	BinderSearchCondition withRegAccountId(int... regAccountId);

	BinderSearchCondition withLastUpdAccountId(int... lastUpdAccountId);

	BinderSearchCondition withRegDateRange(Date regDateFrom, Date regDateTo);

	BinderSearchCondition withLastUpdDateRange(Date lastUpdDateFrom, Date lastUpdDateTo);

	BinderSearchCondition withTypes(List<Integer> bindertTypes);
	
	BinderSearchCondition withFavorite(boolean favorite);

	BinderSearchCondition withOpen(boolean open);

	BinderSearchCondition withSearchCondition(BinderSearchCondition searchCondition);

	BinderSearchCondition withAccessMode(int accessMode);

}
