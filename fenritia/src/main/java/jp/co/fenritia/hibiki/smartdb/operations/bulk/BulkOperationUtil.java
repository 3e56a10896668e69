/*
 * Collects bulk-operation buttons and menu groups from plugin extension points, and checks whether
 * bulk operations may run on a binder view. Button lookups ask every registered
 * APIBulkOperationButtonFactory. The label and by-id helpers search the full merged list, while
 * findBulkOperationButton stops at the first factory that answers. Button ids are
 * underscore-separated strings: the first token names the group type, and the last token may be a
 * numeric binder id. All methods are static and no mutable state is kept between calls.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkMenuGroup;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButton;
import jp.co.fenritia.hibiki.smartdb.api.operation.APIBulkOperationButtonFactory;
import jp.co.fenritia.hibiki.smartdb.editview.TableViewImpl;
import jp.co.fenritia.hibiki.smartdb.lookfeel.ViewDisplayTool;
import jp.co.fenritia.hibiki.smartdb.operations.struts.BinderDisplayButtonGroup;
import jp.co.fenritia.hibiki.smartdb.operations.struts.WorkflowDisplayButtonGroup;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.DenyFirstDocumentAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkOperationUtil {

	public static final String OPERATION_LABEL = "operationLabel";

	/**
	 * Gets the bulk operation buttons.
	 * 
	 * @param binder the binder
	 * @param account the account
	 * @return the bulk operation buttons
	 */
	public static List<APIBulkOperationButton> getBulkOperationButtons(Binder binder, Account account) {
		ExtensionPointTool tool = new ExtensionPointTool();
		tool.init(null);

		// Returns null rather than an empty list when the extension point yields no instance list.
		// Otherwise each factory's list is appended in factory order and null lists are skipped,
		// e.g. factories returning [A,B], null and [C] give [A,B,C].
		if (tool.getInstances(APIBulkOperationButtonFactory.class) != null) {

			List<APIBulkOperationButton> buttonList = new ArrayList<APIBulkOperationButton>();

			for (APIBulkOperationButtonFactory buttonFactory : tool
				.getInstances(APIBulkOperationButtonFactory.class)) {

				// Factories receive the binder id and an API-side account fetched by the account's
				// id, not the Binder and Account objects themselves.
				List<APIBulkOperationButton> list = buttonFactory
					.getBulkOperationButton(binder.getId(), SmartdbAPI.getAccount(account.getId()));
				if (list != null) {
					buttonList.addAll(list);
				}
			}

			return buttonList;

		} else {
			return null;
		}
	}

	/**
	 * Returns the first merged button whose id equals buttonId. It returns null when none matches
	 * or no factory exists, since CollectionUtils.find yields null for a null collection.
	 */
	public static APIBulkOperationButton getBulkOperationButton_(String buttonId, Binder binder, Account account) {
		return (APIBulkOperationButton) CollectionUtils.find(BulkOperationUtil.getBulkOperationButtons(
			binder,
			account), new Predicate() {

			public boolean evaluate(Object obj) {
				APIBulkOperationButton button = (APIBulkOperationButton) obj;
				return StringUtils.equals(button.getId(), buttonId);
			}
		});
	}

	/**
	 * Uses the same lookup as getBulkOperationButton_ but returns the label. When nothing matches
	 * it logs a warning and returns an empty string instead of null.
	 */
	public static String getBulkOperationButtonLabel(
		final String buttonId, Binder binder, Account account) {
		APIBulkOperationButton button = (APIBulkOperationButton) CollectionUtils.find(BulkOperationUtil
			.getBulkOperationButtons(binder, account), new Predicate() {

			public boolean evaluate(Object obj) {
				APIBulkOperationButton button = (APIBulkOperationButton) obj;
				return StringUtils.equals(button.getId(), buttonId);
			}
		});

		if (button != null) {
			return button.getLabel();
		} else {
			Log log = LogFactory.getLog(BulkOperationUtil.class);
			log.warn(String.format("Not found Operation button by buttonId:%s", buttonId));
			return "";
		}
	}

	/**
	 * Find bulk operation button.
	 * 
	 * @param binderId the binder id
	 * @param buttonId the button id
	 * @param account the account
	 * @return the api bulk operation button
	 */
	public static APIBulkOperationButton findBulkOperationButton(
		long binderId,
		String buttonId,
		Account account) {

		// Asks each factory in turn and returns the first non-null button, so an earlier factory
		// wins over a later one for the same id. Returns null if none answers.
		ExtensionPointTool tool = new ExtensionPointTool();
		tool.init(null);

		if (tool.getInstances(APIBulkOperationButtonFactory.class) != null) {

			for (APIBulkOperationButtonFactory buttonFactory : tool
				.getInstances(APIBulkOperationButtonFactory.class)) {

				APIBulkOperationButton button = buttonFactory.findBulkOperationButton(
					binderId,
					buttonId,
					SmartdbAPI.getAccount(account.getId()));
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	/**
	 * binder一括操作ボタンの判定<br>
	 * buttonId の先頭が "Binder" でbinder一括操作ボタンと判定
	 * 
	 * @param buttonId
	 * @return　binder一括操作の場合 true
	 */
	public static boolean isBinderBulkOperation(String buttonId) {
		// Only the first token counts: "Binder_recover" gives true, "Workflow_x" false. buttonId
		// needs at least one non-underscore character, because a null, empty or all-underscore id
		// leaves no element to read.
		String[] elms = StringUtils.split(buttonId, '_');
		// 先頭がBinderのものはbinder操作とする
		if (elms[0].equals("Binder")) {
			return true;
		} else {
			return false;
		}
	}

	public static long getBinderId(String buttonId) {
		// Reads the last token as the binder id when it is all digits: "Binder_recalculate_42"
		// gives 42, while "Binder_recalculate" gives 0.
		String[] elms = StringUtils.split(buttonId, '_');
		int len = elms.length;
		if (StringUtils.isNumeric(elms[len - 1])) {
			return Long.valueOf(elms[len - 1]);
		}

		return 0;
	}

	/**
	 * Gets the button display group instance.
	 * 
	 * @param type the type
	 * @return the button display group instance
	 */
	public static APIBulkMenuGroup getButtonDisplayGroupInstance(String type) {
		// "Binder" and "Workflow" map to the built-in groups. Any other type returns the first
		// extension group whose getType matches, or null when none does.
		if (StringUtils.equals(type, "Binder")) {
			return new BinderDisplayButtonGroup();
		} else if (StringUtils.equals(type, "Workflow")) {
			return new WorkflowDisplayButtonGroup();
		} else {
			// 拡張
			ExtensionPointTool tool = new ExtensionPointTool();
			tool.init(null);

			List<APIBulkMenuGroup> list = tool.getInstances(APIBulkMenuGroup.class);
			if (list != null) {
				for (APIBulkMenuGroup group : list) {
					if (StringUtils.equals(group.getType(), type)) {
						return group;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Throws ActionErrorException at the first failed check, in this order: the view id must load
	 * a view, that view must display the bulk-operation control, and no
	 * DenyFirstDocumentAuthorityChecker may deny the binder. The deny check uses the current
	 * request's account.
	 */
	public static void checkBulkOperationAuthority(Binder binder, int viewId) throws Exception {
		SmartCabinet cabinet = binder.getSmartCabinet();
		// 複数件選択一括操作ボタンをブロック
		// 指定ViewのDisplayTool
		TableViewImpl view = (TableViewImpl) cabinet.getManager().getTableViewFactory().load(cabinet, viewId);
		if (view == null) {
			throw new ActionErrorException("smartcab.item.DocLink.error.noView", "BRD");
		}
		ViewDisplayTool dispTool = new ViewDisplayTool(binder, view);

		if (!dispTool.isDisplayBulkOperation()) {
			throw new ActionErrorException("bulkOperation.view.invisibleButton.error", "BRD_Operations");
		}

		// 機能制限のチェック,true : 操作不可
		boolean bulkOperatableDenied = false;
		for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(
			DenyFirstDocumentAuthorityChecker.class,
			null)) {
			bulkOperatableDenied = ext.isBulkOperatableDenied(binder.getId(), SessionValidator.getRequestAccount());
			// One denial is enough; later checkers are not consulted.
			if (bulkOperatableDenied) {
				break;
			}
		}
		if (bulkOperatableDenied) {
			throw new ActionErrorException("Error.message.accessDenied", "BRD");
		}

	}

}
