/*
 * Describes the view-details action for one document record. The button is always visible, is
 * marked as the default button, and its link depends on whether it is rendered inside a portlet
 * frame.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.button;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;

/**
 * 文書詳細閲覧ボタン.
 *
 */
public class DetailDocumentButton extends OperationButton {

	/** タイプを指定するstatic定数 */
	public static final String typeDescriptor = "Document_detail";

	/** リソースバンドルを指定するstatic定数 */
	private static final String bundle = "BRD_DocumentList";

	/** resource指定のbundle処理のstatic定数 */
	private static final String resourceKey = "button.detail.";

	/** 表示順の指定 */
	private static final int order = 1;

	/** 操作対象のバインダID */
	private long binderId;

	/** 操作対象のレコードID */
	private long recordId;

	/**
	 * コンストラクタ.
	 */
	public DetailDocumentButton() {

		tool = new HibikiMessageTool();

		setType(typeDescriptor);

		setId(getType());

		// Among the document buttons here, only this one calls setDefault(true).
		setDefault(true);

	}

	/**
	 * コンストラクタ.
	 * OperationButtonをさらに継承した処理に変更
	 * @param binder		対象バインダ
	 * @param dataRecord	対象のレコード
	 */
	public DetailDocumentButton(Binder binder, DataRecord dataRecord) {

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
	public boolean isVisible(Binder binder, DataRecord dataRecord, Account account) {
		// No permission is checked; the button is shown for any binder, record and account.
		return true;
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
	 * @return 表示順
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * URLを返す.
	 * @return URL文字列
	 */
	public String getUrl() {

		String baseURL = null;

		// The frame URL is used only when the button is both a portlet and a frame. Every other
		// case, including a frame outside a portlet, gets the plain view URL. For binderId 12 and
		// recordId 34 that is
		// BRDDocument.do?func=view&binderId=12&recordId=34&showListButton=true, or
		// BRDFrame.do?func=document_detail with the same parameters in a portlet frame.
		if(isPortlet()) {
			if (!isFrame()){
				baseURL = (new StringBuilder()
								.append("BRDDocument.do?func=view")
								.append("&binderId=").append(binderId)
								.append("&recordId=").append(recordId)
								.append("&showListButton=true")).toString();
			} else {
				baseURL = (new StringBuilder()
								.append("BRDFrame.do?func=document_detail")
								.append("&binderId=").append(binderId)
								.append("&recordId=").append(recordId)
								.append("&showListButton=true")).toString();
			}
		}else{
			baseURL = (new StringBuilder()
			.append("BRDDocument.do?func=view")
			.append("&binderId=").append(binderId)
			.append("&recordId=").append(recordId)
			.append("&showListButton=true")).toString();
		}

		return baseURL;
	}

}
