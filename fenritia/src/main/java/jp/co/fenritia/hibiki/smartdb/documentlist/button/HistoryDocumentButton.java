/*
 * Describes the update-history action for one document record, opened as a popup. It is shown only
 * when the binder form's meta block enables history display, and its link goes to the history
 * action with the binder and record ids.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.button;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormImpl;

/**
* 文書履歴ボタン
*
*/
public class HistoryDocumentButton extends OperationButton {

	/** タイプを指定するstatic定数 */
	public static final String typeDescriptor = "Document_updatehistory";

	/** リソースバンドルを指定するstatic定数 */
	private static final String bundle = "BRD_DocumentList";

	/** resource指定のbundle処理のstatic定数 */
	private static final String resourceKey = "button.history.";

	/** 表示順の指定 */
	private static final int order = 8;

	/** 操作対象のバインダID */
	private long binderId;

	/** 操作対象のレコードID */
	private long recordId;

    /**
     * Popup is set here without a width or height, so the size is whatever OperationButton holds
     * by default.
     */
    public HistoryDocumentButton() {
        tool = new HibikiMessageTool();
        setType(typeDescriptor);
        setId(getType());
        setPopup(true);
    }

    /**
     * コンストラクタ.
     * OperationButtonをさらに継承した処理に変更
     * @param binder		対象バインダ
     * @param dataRecord	対象のレコード
     */
    public HistoryDocumentButton(Binder binder, DataRecord dataRecord) {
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
    	// Visibility depends only on the binder's form settings, not on the account or the record.
    	// A form that is not a SmartFormImpl makes the cast throw ClassCastException;
    	// getOperationButtonList catches and logs it and leaves the button out.
    	SmartFormImpl form = (SmartFormImpl)binder.getSmartCabinet().getForm();
    	MetaBlock metaBlock = form.findMetaBlock();

    	// ステータスや文書履歴ボタンに対する文書を表示するかの判定処理
    	return MetaBlockUtil.isDisplayHistory(metaBlock);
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
        // BRDDocumentHistory.do?func=history&binderId=12&recordId=34. Unlike the other document
        // buttons, no showListButton or popup parameter is added.
        StringBuilder url = new StringBuilder()
        .append("BRDDocumentHistory.do?func=history")
        .append("&binderId=").append(binderId)
        .append("&recordId=").append(recordId);

       	return url.toString();
    }

}
