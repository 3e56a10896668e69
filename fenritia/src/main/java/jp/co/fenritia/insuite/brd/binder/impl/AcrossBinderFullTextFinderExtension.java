/*
 * Contract for plug-ins that add records to a cross-binder search, given the searcher, keyword,
 * AND flag and the finder's authority checker.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.util.Collection;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * 横断バインダー検索の結果に記事を追加する拡張。
 * {@link jp.co.fenritia.insuite.system.plugin.ExtensionPoints}に登録されたインスタンスが使われる。
 */
public interface AcrossBinderFullTextFinderExtension {
	Collection<AcrossBinderFullTextFinder.DataRecordWithItemsFound> find(Account searchUser,
			String keyword,
			boolean usingAND, AcrossBinderAuthorityChecker checker) throws Exception;

}
