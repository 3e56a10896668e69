/*
 * A document-list operation button for printing one record. The no-argument constructor fixes the
 * type, id, message tool and popup flag. The two-argument constructor also captures the binder and
 * record ids, which getUrl joins into a print-view request with doPrint=true. Label and image come
 * from the BRD_DocumentList bundle under the button.printer. prefix. Visibility depends only on
 * the binder's display setting, never on the record or account.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.button;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.lookfeel.DocumentDisplayTool;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;

/**
 * 印刷を表す文書一覧上のボタン。
 */
public class PrinterDocumentButton extends OperationButton {

	public static final String typeDescriptor = "Document_printer";

	private static final String bundle = "BRD_DocumentList";
	private static final String resourceKey = "button.printer.";
	private static final int order = 7;
	
	/**
	 * Both ids stay 0 when only the no-argument constructor is used, so getUrl would then send
	 * binderId=0 and recordId=0.
	 */
	private long binderId;
	private long recordId;
	
	public PrinterDocumentButton() {
		tool = new HibikiMessageTool();
		setType(typeDescriptor);
		setId(this.getType());
		// Only the print button sets the popup flag; the reuse button leaves it unset.
		setPopup(true);
	}
	
	public PrinterDocumentButton(Binder binder, DataRecord record) {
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

	/**
	 * 帳票レイアウトで印刷アイコンを表示する設定の場合に表示。
	 */
	@Override
	public boolean isVisible(Binder binder, DataRecord record, Account account)
			throws BinderException {
		DocumentDisplayTool tool = new DocumentDisplayTool(binder);
		return tool.isDisplayPrinterIcon();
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
		return "BRDDocument.do?func=printView&doPrint=true&binderId=" + binderId + "&recordId=" + recordId;
	}
}
