/*
 * Wraps a stored record so that its item data comes from the current HTTP form submission instead
 * of the database. The constructor registers the original record's metadata through the cabinet's
 * form. The first getDataMap call parses the request into a fresh record and keeps that record's
 * map for later calls.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;

/**
 * 動的項目用Proxy<br>
 * HttpServletRequestからFormItemDataを動的に再計算して取得する
 */
public class DataRecordHttpRequestBackedProxy extends DataRecordImpl {

    private final SmartCabinet cabinet;

    /** Http Request */
    private final HttpServletRequest request;

    /** アカウント */
    private final Account account;

    /** HttpServletRequestから再計算された項目データのMap */
    private Map<Integer, AbstractFormItemData> lazyDataMap;

    /**
     * コンストラクタ
     * @param request ServletRequest
     * @param cabinet SmartCabinet
     * @param record 元のDataRecord
     * @param account 操作ユーザアカウント
     */
    public DataRecordHttpRequestBackedProxy(HttpServletRequest request, SmartCabinet cabinet, DataRecordImpl record, Account account) {
        super((SmartDatabaseImpl) cabinet.getDatabase(), record.getRecordId());

        ((SmartFormImpl) cabinet.getForm()).setRecordMetaData(this, record);

        this.request = request;
        this.cabinet = cabinet;
        this.account = account;
    }

    /**
     * Http Request からFormItemDataを再計算して取得する
     * @return 項目IDとFormItemDataのMap
     */
    @Override
    Map<Integer, AbstractFormItemData> getDataMap() {
        // The parse runs only once per proxy. If it throws, lazyDataMap stays null and the next
        // call tries again. Base-class readers such as getData and getItemIdList go through this
        // override, so they see the request values.
        if (null == lazyDataMap) {
            HttpFormParameters param = HttpFormParameters.create(request);

            try {
                // Both thread-level flags are set just before the parse so that it runs in
                // dynamic-refresh, forced-recalculation mode. The finally block clears them even
                // when parsing fails, so they never leak into later work on the same thread.
                ReferenceUtil.setAjaxDynaRefresh();

                ReferenceUtil.setNeedForceRecalItems();

                DataRecordImpl dr = (DataRecordImpl) cabinet.getForm().parseHttpFormParameters(account, param, cabinet, getRecordId(),
                        Integer.MAX_VALUE, false, true);

                lazyDataMap = dr.getDataMap();
                
            } finally {
                ReferenceUtil.clearAjaxDynaRefresh();

                ReferenceUtil.clearNeedForceRecalItems();
            }
        }
        return lazyDataMap;
    }
}
