/*
 * Holds the form item definitions for account records as a read-only map, built once when the
 * shared singleton is created at class initialization. The constructor finds an insuite account
 * manager, either directly or inside an aggregate manager, and uses its hidden-info settings to
 * decide whether the description and employee number items appear. It then adds the remaining text
 * items under AccountRecord's ids. entrySet exposes the backing map to AbstractMap, and findItem
 * looks items up by handle or by id.
 */
package jp.co.fenritia.insuite.smartcab.account;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.aggregate.AggregateAccountManager;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.EqualsFilterCondition;

/**
 * アカウントレコードのアイテムのマップ
 */
public class AccountRecordItemMap extends AbstractMap<Integer, FormItem> {
    /**
     * フォームアイテムのエントリー
     */
    private Map<Integer, FormItem> entries;

    /**
     * シングルトン
     */
    public static final AccountRecordItemMap singleton = new AccountRecordItemMap();

    /**
     * コンストラクタ
     */
    private AccountRecordItemMap() {
        entries = new HashMap<Integer, FormItem>(20);

        // When no insuite manager is found, directly or aggregated, iam stays null and both
        // optional items are left out.
        InsuiteAccountManager iam = null;
        AccountManager am = Application.getHibikiApplication().getAccountManager();
        if (am instanceof InsuiteAccountManager) {
            iam = (InsuiteAccountManager)am;
        }
        else if (am instanceof AggregateAccountManager) {
			// The loop does not stop at the first match, so with several insuite managers the last
			// one wins.
			for (Object o : ((AggregateAccountManager)am).getAccountManagers()) {
				if (o instanceof InsuiteAccountManager) {
					iam = (InsuiteAccountManager)o;
				}
			}
        }
        
        if (iam != null) {
            // The hidden-info keys are "note" for the description and lower-case "employeenumber".
            if (!iam.getHiddenUserInfo().contains("note")) {
                makeTextItem(AccountRecord.id_description, "description");
            }
            if (!iam.getHiddenUserInfo().contains("employeenumber")) {
                makeTextItem(AccountRecord.id_employeeNumber, "employeeNumber");
            }
        }
        
        // テキストアイテムを作成する。
        makeTextItem(AccountRecord.id_email, "email");
        makeTextItem(AccountRecord.id_mid, "mid");
        makeTextItem(AccountRecord.id_name, "name");
        makeTextItem(AccountRecord.id_phonetic_name, "phoneticName");
        makeTextItem(AccountRecord.id_primary_assigned_account_id, "primaryAssignedAccountId");
        makeTextItem(AccountRecord.id_primary_assigned_account_name, "primaryAssignedAccountName");
    }

    /**
     * @return  entries
     */
    public Set<Map.Entry<Integer, FormItem>> entrySet() {
        return entries.entrySet();
    }

    /**
     * テキストアイテムを作成する。
     * 
     * @param  id      ID
     * @param  handle  ハンドル
     */
    private void makeTextItem(Integer id, final String handle) {
        // The anonymous subclass keeps the handle in its own field. getPrettyHandle joins the id
        // and localized title, giving for example "[10004] " followed by the email caption.
        TextItem result = new TextItem() {
            private String handle;
            public String getHandle() { return handle; }
			public String getPrettyHandle() { return "[" + getId() + "] " + getLocalizedTitle(); }
            public void setHandle(String handle) { this.handle = handle; }
        };

        // ローカライズタイトルキーを設定する。
        result.setLocalizedTitleKey("account.caption." + handle);
        result.setId(id);
        result.setHandle(handle);

        // Putting the same id again would replace the earlier item.
        entries.put(id, result);
    }

    /**
     * Find form item by handle
     * @param  handle  handle
     * @return         フォームアイテム
     */
    public FormItem findItem(String handle) {
        if (handle == null) {
            return null;
        }
        // Returns the first item whose handle equals the argument, according to
        // EqualsFilterCondition over the map's values.
        return (FormItem) new EqualsFilterCondition(handle)
                .findFirst(entries.values(),
                        AbstractFormItem.getHandle);
    }

    /**
     * Find form item by id
     *
     * @param  iid  iid
     * @return      フォームアイテム
     */
    public FormItem findItem(Integer iid) {
        if (iid == null) {
            return null;
        }
        // AbstractMap.get scans entrySet linearly, which is fine for this handful of items.
        return get(iid);
    }
}
