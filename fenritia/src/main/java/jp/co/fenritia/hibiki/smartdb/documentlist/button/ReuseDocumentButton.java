/*
 * A document-list button for copying one record. The two-argument constructor stores the binder
 * and record ids, which getUrl puts into a buttonReuse request with showListButton=true. isVisible
 * applies two checks in order, first the form's meta block setting for the reuse button and then
 * the account's document creation authority, and shows the button only when both pass. Label and
 * image keys share the button.reuse. prefix in the BRD_DocumentList bundle.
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
 * 複写を表す文書一覧上のボタン。
 */
public class ReuseDocumentButton extends OperationButton {

	public static final String typeDescriptor = "Document_reuse";

	private static final String bundle = "BRD_DocumentList";
	private static final String resourceKey = "button.reuse.";
	/**
	 * Returned by getOrder, as the print button returns 7.
	 */
	private static final int order = 3;
	
	private long binderId;
	private long recordId;

	public ReuseDocumentButton() {
		tool = new HibikiMessageTool();
		setType(typeDescriptor);
		setId(this.getType());
	}

	public ReuseDocumentButton(Binder binder, DataRecord record) {
		this();
		binderId = binder.getId();
		recordId = record.getRecordId();
	}

	@Override
	public String getBundle() {
		return bundle;
	}

	// ラベルは文言リソースから取得する
	@Override
	public String getLabel() {
		return tool.get(resourceKey + "label", bundle);
	}

	@Override
	public boolean isVisible(Binder binder, DataRecord record, Account account) throws BinderException {
		// 「複写」はメタブロックの「複写ボタンの表示」に応じて表示する
		SmartFormImpl form = (SmartFormImpl) binder.getSmartCabinet().getForm();
		MetaBlock metaBlock = form.findMetaBlock();
		// The meta block check comes first, so the authority checker is not fetched when the
		// setting already hides the button.
		if (!MetaBlockUtil.isDisplayReuse(metaBlock)) {
			return false;
		}
		// 文書の作成権限がある場合のみ表示する
		return binder.getAuthorityChecker(account).isDocumentCreatable();
	}

	// 画像リソースは文言リソースから取得する
	@Override
	public String getImg() {
		return tool.get(resourceKey + "img", bundle);
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public String getUrl() {
		return "BRDButtonReuse.do?func=buttonReuse&binderId=" +
				binderId + "&recordId=" + recordId + "&showListButton=true";
	}
}
