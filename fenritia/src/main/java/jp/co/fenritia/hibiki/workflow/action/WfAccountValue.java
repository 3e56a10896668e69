package jp.co.fenritia.hibiki.workflow.action;

import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * WFアクションXML構成要素のうち、AccountList(ユーザ/役職のリスト)に値変換されるものを表すインターフェース
 * 
 *
 */
public interface WfAccountValue
    extends WfValue<AccountList> {
}
