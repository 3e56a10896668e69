/*
 * Builds the per-record operation buttons for the document list from a fixed table of button
 * classes, each created by reflection through its (Binder, DataRecord) constructor. One path looks
 * up a single button by type. A second returns the buttons visible to an account, with popup and
 * portlet flags applied. A third returns descriptive buttons for a settings screen, using the
 * no-argument constructors and the form's meta block.
 */
package jp.co.fenritia.hibiki.smartdb.documentlist.button;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.button.OperationButton;
import jp.co.fenritia.hibiki.smartdb.button.OperationButtonFactory;
import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ボタン生成処理.
 */
public class DocumentOperationButtonCreator implements OperationButtonFactory {

    private final static Log log = LogFactory.getLog(DocumentOperationButtonCreator.class);

    /**
     * The iteration order of this array is the order of the returned lists, which differs from the
     * values the buttons report through getOrder. Every class listed needs a public (Binder,
     * DataRecord) constructor; otherwise the failure is logged and that class is skipped.
     */
    private final static Class[] documentOpertaionButtonsClasses =
    	{
	    	DetailDocumentButton.class,
	    	EditDocumentButton.class,
	    	PrinterDocumentButton.class,
	    	HistoryDocumentButton.class,
	    	ReuseDocumentButton.class,
	    	InfoDocumentButton.class,
	    	DeleteDocumentButton.class,
	    	EditNotifyDocumentButton.class
    	};

	/**
	 * ボタンIDに対して所定のButtonクラスインスタンスを取得します。
	 * 要求されていないボタンIDの場合はnullを返します.
	 *
	 * @param buttonId ボタンID
	 * @param binder バインダ定義
	 * @param dataRecord レコード
	 * @param account アカウント
	 * @return ボタン生成インスタンス
	 */
	public OperationButton getOperationButton(String buttonId, Binder binder, DataRecord dataRecord, Account account) {
		for (Class<? extends OperationButton> buttonClass : documentOpertaionButtonsClasses) {
			try {
				// Each candidate is fully constructed before its type is compared, so the
				// constructors of non-matching classes also run. A null or unknown buttonId ends
				// in null only after the whole table has been tried.
				Constructor cons = buttonClass.getConstructor(new Class[]{Binder.class, DataRecord.class});
				OperationButton button = (OperationButton)cons.newInstance(new Object[]{binder, dataRecord});
				if (!StringUtils.equals(buttonId, button.getType())) {
					continue;
				} else {
					return button;
				}
			} catch (Exception e) {
				// A failure for one class is logged and the search continues with the next class.
				log.error("Failed to load the button:" + buttonId, e);
			}
		}
		return null;
	}

	/**
	 * OperationButtonを設定
	 * @param binder	対象のバインダ
	 * @param dataRecord	対象のレコード
	 * @param isPopup	ポップアップかの判定
	 * @param isPortlet	ポートレットかの判定
	 * @param account	アカウント情報
	 */
    public List<OperationButton> getOperationButtonList(Binder binder,
			DataRecord dataRecord, Boolean isPopup, Boolean isPortlet,
			Account account) {

		List<OperationButton> btnList = new ArrayList<OperationButton>();

		for (Class<? extends OperationButton> buttonClass : documentOpertaionButtonsClasses) {
			try {
				Constructor cons = buttonClass
						.getConstructor(new Class[] { Binder.class,
								DataRecord.class });
				OperationButton button = (OperationButton) cons
						.newInstance(new Object[] { binder, dataRecord });
				// An exception from isVisible, such as a BinderException or a failed form cast,
				// falls into the catch below. That button is left out while the others are still
				// built.
				if (button.isVisible(binder, dataRecord, account)) {
					btnList.add(button);
				} else {
					continue;
				}

				// The flags are only ever switched on here. A false or null argument keeps
				// whatever the button's constructor set, so a button that makes itself a popup
				// stays one.
				if (isPopup != null && isPopup) {
					button.setPopup(isPopup);
				}

				if (isPortlet != null && isPortlet) {
					button.setPortlet(isPortlet);
				}

			} catch (Exception e) {
				log.error(
						"Failed to get OperationButtonList. binder: " + binder + ", record: " + dataRecord, e);
			}
		}
		return btnList;
	}

    /**
     * 設定用ボタンリストの取得
     */
	public List<OperationButton> getOperationButtonsForSetting(Binder binder) {
		List<OperationButton> btnList = new ArrayList<OperationButton>();

		// These buttons carry zero binder and record ids and are used for their type, label and
		// image rather than their URLs.
		OperationButton detailBtn = new DetailDocumentButton();
		OperationButton updateBtn = new EditDocumentButton();
		OperationButton printerBtn = new PrinterDocumentButton();
		OperationButton historyBtn = new HistoryDocumentButton();
		OperationButton reuseBtn = new ReuseDocumentButton();
		OperationButton infoBtn = new InfoDocumentButton();
		OperationButton deleteBtn = new DeleteDocumentButton();
		OperationButton editnotifyBtn = new EditNotifyDocumentButton();

		btnList.add(detailBtn);
		btnList.add(updateBtn);

		// Reuse, history, printer and info appear only when the form's meta block enables them. If
		// reading the form throws BinderException, all four are left out, but edit-notify and
		// delete are still appended.
		try {
			SmartFormImpl form = (SmartFormImpl)binder.getSmartCabinet().getForm();
			MetaBlock metaBlock = form.findMetaBlock();

			if(MetaBlockUtil.isDisplayReuse(metaBlock)) {
				btnList.add(reuseBtn);
			}
			if(MetaBlockUtil.isDisplayHistory(metaBlock)) {
				btnList.add(historyBtn);
			}
			if(MetaBlockUtil.isDisplayPrinter(metaBlock)) {
				btnList.add(printerBtn);
			}
			if(MetaBlockUtil.isDisplayInfo(metaBlock)) {
				btnList.add(infoBtn);
			}
		} catch (BinderException e) {
			e.printStackTrace();
		}

		btnList.add(editnotifyBtn);
		btnList.add(deleteBtn);

		return btnList;
	}
}
