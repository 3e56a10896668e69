/*
 * Resolves bulk-operation buttons for binders. findBulkOperationButton maps a button id string to
 * a fresh button instance, and getBulkOperationButton builds the list offered for a binder. The
 * reindex button joins that list only when the full-text search service is Luxor, but it can be
 * looked up by id either way.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButtonFactory;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;

import org.apache.commons.lang.StringUtils;

public class BinderBulkOperationButtonCreator implements APIBulkOperationButtonFactory {
  
  @Override
  public APIBulkOperationButton findBulkOperationButton(long binderId, String buttonId, Account user) {
    APIBulkOperationButton button = null;
    
    // Only these six ids are recognized; any other id, including null, returns null. binderId and
    // user play no part in the lookup.
    if (StringUtils.equals(buttonId, "Binder_update")) {
      button = new BulkUpdateDocumentButton();
    } else if (StringUtils.equals(buttonId, BulkDeleteDocumentButton.typeDescriptor)) {
      button = new BulkDeleteDocumentButton();
    } else if (StringUtils.equals(buttonId, "Binder_reindex")) {
      button = new BulkReindexDocumentButton();
    } else if (StringUtils.equals(buttonId, "Binder_recover")) {
      button = new BulkRecoverDocumentButton();
    } else if (StringUtils.equals(buttonId, "Binder_recalculate")) {
        button = new BulkRecalculateDocumentButton();
    } else if (StringUtils.equals(buttonId, BulkDocExportDocumentButton.typeDescriptor)) {
        button = new BulkDocExportDocumentButton();
    }
    
    if (button != null) {
      // The no-arg constructors set only the type, so the requested id is stamped on here.
      button.setId(buttonId);
    }
    return button;
  }
  
  @Override
  public List<APIBulkOperationButton> getBulkOperationButton(long binderId, Account user) {
    List<APIBulkOperationButton> btnList = new ArrayList<APIBulkOperationButton>();
    
    // List order is update, delete, recover, recalculate and document export, with reindex
    // appended last when present.
    BulkOperationButton updBtn = new BulkUpdateDocumentButton(binderId);
    btnList.add(updBtn);

    BulkOperationButton delBtn = new BulkDeleteDocumentButton(binderId);
    btnList.add(delBtn);
    
    BulkOperationButton recoverBtn = new BulkRecoverDocumentButton(binderId);
    btnList.add(recoverBtn);

    BulkOperationButton recalculateBtn = new BulkRecalculateDocumentButton(binderId);
    btnList.add(recalculateBtn);

    BulkOperationButton docEBtn = new BulkDocExportDocumentButton(binderId);
    btnList.add(docEBtn);

    // 全文検索サービスがLuxorの場合だけ、一括再登録ボタンを追加する。
    if (FullTextSearchExecutor.getInstance().isLuxorService()) {
      BulkOperationButton reindexBtn = new BulkReindexDocumentButton(binderId);
      btnList.add(reindexBtn);
    }
    
    return btnList;
  }
}
