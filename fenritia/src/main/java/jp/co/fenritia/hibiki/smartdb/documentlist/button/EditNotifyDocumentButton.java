/*
 * Describes the send-update-notification action for one document record, opened as a 665 by 300
 * popup. Visibility combines two checks. A system setting can demand edit permission, and the
 * notify service decides whether manual notification is available for the binder, record and
 * account.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.button;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

 /**
 * 文書編集ボタン(編集通知)
 *
 */
public class EditNotifyDocumentButton extends OperationButton {
	/** タイプを指定するstatic定数 */
	public static final String typeDescriptor = "Document_editnotify";

	/** リソースバンドルを指定するstatic定数 */
	private static final String bundle = "BRD_DocumentList";

	/** resource指定のbundle処理のstatic定数 */
	private static final String resourceKey = "button.editnotify.";

	/** 表示順の指定 */
	private static final int order = 5;

	/** 操作対象のバインダID */
	private long binderId;

	/** 操作対象のレコードID */
	private long recordId;

	/** ログファイル用のLog変数 */
	private final static Log log = LogFactory.getLog(EditNotifyDocumentButton.class);

    /**
     * Popup, width and height are set in the constructor, so every instance, including those in
     * the settings list, opens in a popup of this size. getOperationButtonList never turns popup
     * off.
     */
    public EditNotifyDocumentButton() {
        tool = new HibikiMessageTool();
        setType(typeDescriptor);
        setId(getType());
        setPopup(true);
        setWidth(665);
        setHeight(300);
    }

    /**
     * コンストラクタ.
     * OperationButtonをさらに継承した処理に変更
     * @param binder		対象バインダ
     * @param dataRecord	対象のレコード
     */
    public EditNotifyDocumentButton(Binder binder, DataRecord dataRecord) {
    	// The ids are copied after chaining, so the popup size set above is kept.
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
     * 更新・編集通知ボタンの表示可否を返却する.
     * @param binder 対象となるバインダ
     * @param dataRecord 対象となるレコード
     * @param account アカウント情報
     * @return 表示するか否か
     */
    public boolean isVisible(Binder binder, DataRecord dataRecord, Account account) throws BinderException {

		BinderNotifyService notifyService = BinderNotifyService.getInstance();

		DocumentAuthorityChecker authorityChecker = binder.getAuthorityChecker(account).getDocumentAuthorityChecker(dataRecord);
		// 設定が有効な場合、編集権限が無いと更新通知できない
		final String BRD_DOC_VIEW_NOTIFY_BUTTON_PERMIT_UPDATE = "brd.doc-view.notify-button.require-update-authority";
		// The setting defaults to true when absent, so by default an account without edit
		// permission does not see this button. Setting it to false leaves the decision wholly to
		// the notify service.
		Configuration systemDefault = Application.getHibikiApplication().getSystemDefault();
	    if (systemDefault.defaultBoolean(BRD_DOC_VIEW_NOTIFY_BUTTON_PERMIT_UPDATE, Boolean.TRUE)) {
	    	if (authorityChecker.isEditable() == false) {
	    		return false;
	    	}
	    }

    	// This is reached either when the setting is off or when the record is editable.
    	return notifyService.isAvailableManualNotify(binder, dataRecord, account);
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

        // For binderId 12 and recordId 34:
        // BRDFrame.do?func=notify_send&notifyType=update&binderId=12&recordId=34&popup=true.
        StringBuilder url = new StringBuilder()
        .append("BRDFrame.do?func=notify_send")
        .append("&notifyType=update")
        .append("&binderId=").append(binderId)
        .append("&recordId=").append(recordId)
        .append("&popup=true");

       	return url.toString();
    }

}
