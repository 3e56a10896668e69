/*
 * Filters the rows a TreeDAO reads down to binders whose documents the searcher may see. For each
 * row id, createBean checks the owner and binder type from the extra columns, loads the binder,
 * and returns it only if the searcher's authority checker allows visible documents. Any other row
 * becomes null. The owner filter is fixed at construction and applies to every row.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.TreeDAO;
import jp.co.fenritia.insuite.common.account.Account;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 検索者が書類を閲覧できるバインダを読み込むTreeDAOの実装
 * @see jp.co.fenritia.insuite.brd.binder.Binder
 * @see jp.co.fenritia.insuite.brd.binder.BinderFactory
 */
public class BinderTree extends TreeDAO {
    private static final Log log = LogFactory.getLog(BinderTree.class);
    /**
     * Positions in the others array, matching the order of the names returned by otherFields.
     */
    private static final int ARRAY_INDEX_OWNER = 1;
    private static final int ARRAY_INDEX_TYPE = 2;
    private final Account searcher;
    private final Account ownerAccount;

    /**
     * コンストラクタ
     * @param searcher このユーザーが持つ権限に応じてバインダを作成します
     * @param forOwner 所有者 (nullの場合は所有者を問わない)
     */
    public BinderTree(Account searcher, Account forOwner) {
        this.searcher = searcher;
        this.ownerAccount = forOwner;
    }

    @Override
    protected String[] otherFields() {
        return new String[] { "cabinet_id", "owner", "binder_type" };
    }

    @Override
    protected Object createBean(long id, Object[] others) {
        // Rows with fewer than three extra values, or with a non-matching owner, are dropped
        // before any binder is loaded.
        if (others == null || others.length <= ARRAY_INDEX_TYPE || !checkOwner(others[ARRAY_INDEX_OWNER])) {
            return null;
        }
        // バインダ種別 1 のみ対象
        if (new Integer(others[ARRAY_INDEX_TYPE].toString())
                != 1) {
            return null;
        }
        try {
            Binder b = BRD.getBinderFactory().loadBinder(id);
            if (!b.getAuthorityChecker(searcher).canHaveVisibleDocuments()) {
                return null; // 検索者がバインダの書類を閲覧できないなら非表示
            }
            return b;
        } catch (Exception e) {
            log.error("Failed to load Binder id:" + id, e);
            return null;
        }
    }

    private boolean checkOwner(Object o) {
        // With no owner filter every row passes; otherwise the owner column is parsed as an
        // integer and compared with the owner account's id.
        if (ownerAccount == null) {
            return true;
        }
        return (new Integer(o.toString()) == ownerAccount.getId());
    }
}
