/*
 * Describes the delete action shown for one document record; the label and image come from the
 * shared message bundle, and the link points the document action at its delete function.
 * Visibility is decided by the document authority checker, which registered workflow extensions
 * may replace before the delete permission is read.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.button;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.WorkflowDocumentAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;

/**
 * 文書削除ボタン
 *
 */
public class DeleteDocumentButton extends OperationButton {

	/** タイプを指定するstatic定数 */
	public static final String typeDescriptor = "Document_delete";

	/** リソースバンドルを指定するstatic定数 */
	private static final String bundle = "BRD_DocumentList";

	/** resource指定のbundle処理のstatic定数 */
	private static final String resourceKey = "button.delete.";

	/** 表示順の指定 */
	private static final int order = 4;

	/** 操作対象のバインダID */
	private long binderId;

	/** 操作対象のレコードID */
	private long recordId;
	
    /**
     * The no-argument form sets type and id to typeDescriptor but leaves binderId and recordId at
     * 0. It is used where only the button's description is needed, such as the settings list.
     */
    public DeleteDocumentButton() {
        tool = new HibikiMessageTool();
        setType(typeDescriptor);
        setId(getType());
    }

    /**
     * コンストラクタ.
     * OperationButtonをさらに継承した処理に変更
     * @param binder		対象バインダ
     * @param dataRecord	対象のレコード
     */
    public DeleteDocumentButton(Binder binder, DataRecord dataRecord) {
    	// The chained call must run first so that the message tool, type and id are set before the
    	// record ids are copied.
    	this();
   		binderId  = binder.getId();
   		recordId  = dataRecord.getRecordId();
    }

	/**
	 * メッセージソースの取り込み先を返す.
	 * @return メッセージバンドル指定
	 */
	public String getBundle() {
		return bundle;
	}

    /**
     * 表示名を返す.
     * @return 表示名
     */
	public String getLabel() {
		return tool.get(resourceKey + "label", bundle);
	}

    /**
     * ボタン表示を行う.
     * @param binder	対象バインダ
     * @param dataRecord	対象のレコード
     * @param account アカウント情報
     * @return 表示するか否か
     */
    public boolean isVisible(Binder binder, DataRecord dataRecord, Account account) throws BinderException {
    	DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(dataRecord);
    	// Each registered workflow checker receives the current checker and may return a
    	// replacement; a null return keeps the current one. With several extensions, the last
    	// non-null replacement decides the result.
    	List<WorkflowDocumentAuthorityChecker> checkers = ExtensionPoints.getExtensionPoints().getInstances(WorkflowDocumentAuthorityChecker.class, null);
    	if (checkers != null && !checkers.isEmpty()) {
    		for (WorkflowDocumentAuthorityChecker c : checkers) {
    			DocumentAuthorityChecker workflowDac = c.getDocumentAuthorityChecker(binder, dataRecord, account, authorityChecker);
    			if (workflowDac != null) {
    				authorityChecker = workflowDac;
    			}
    		}
    	}
    	return authorityChecker.isDeletable();
    }

	/**
	 * 画像名を返す.
	 * @return 画像名
	 */
	public String getImg() {
		return tool.get(resourceKey + "img", bundle);
	}

	/**
	 * 表示順を返す.
	 * @return 表示順の値
	 */
    public int getOrder() {
        return order;
    }

	/**
	 * URLを返す.
	 * @return URL文字列
	 */
    public String getUrl() {
        // For binderId 12 and recordId 34 this gives
        // BRDDocument.do?func=delete&binderId=12&recordId=34&showListButton=true&parts.visible(fromview)=false.
        StringBuilder url = new StringBuilder()
        .append("BRDDocument.do?func=delete")
        .append("&binderId=").append(binderId)
        .append("&recordId=").append(recordId)
        .append("&showListButton=true")
        .append("&parts.visible(fromview)=false");

       	return url.toString();
    }

}
