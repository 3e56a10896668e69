/*
 * Bulk menu button for restoring deleted binder documents. Users who can manage documents see
 * every candidate, while other users see only records whose DEL_ACCOUNT matches the current
 * request's account. It always offers a button to restore the checked records. When the binder
 * checker reports bulk operation enabled, it adds a restore-all button rendered from its own
 * Velocity template. isRecoverBulkOperation recognizes this button by its fixed id.
 */
package jp.co.fenritia.hibiki.smartdb.operations.bulk;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.operations.struts.DisplayButton;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderAuthorityCheckerImpl;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItemFilterCondition;
import jp.co.fenritia.insuite.smartcab.FormItemFinder;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.RegAccountDataFinder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkRecoverDocumentButton extends BulkOperationButton {

	/** The Constant bundle. */
	private static final String bundle = "BRD_Operations";

	/**
	 * The Constant log.
	 */
	private static final Log log = LogFactory.getLog(BulkRecoverDocumentButton.class);

	/**
	 * The id of this button.
	 */
	public static final String typeDescriptor = "Binder_recover";

	/** The message tool */
	HibikiMessageTool tool = new HibikiMessageTool();

	/** The resource prefix. */
	private static final String resourcePrefix = "bulkOperationButton.";

	/**
	 * The type "Binder" is read back by the id-building constructor, so it must be set first.
	 */
	public BulkRecoverDocumentButton() {
		setType("Binder");
	}

	/**
	 * コンストラクタ
	 * 
	 * @param binderid the binderid
	 */
	public BulkRecoverDocumentButton(long binderid) {
		// The resulting id is "Binder_recover", which is exactly what isRecoverBulkOperation
		// accepts.
		this();
		setId(getType() + "_recover");
		setUrl("BRDBulkOperation.do?func=listDiv&buttonId=" + getId());
	}

	@Override
	public FormItemFilterCondition getBulkOperationFilterCondition(HttpFormParameters params,
		SmartCabinet cabinet) {

		// Returns null, meaning no condition, when binderId is absent or anything throws. Only an
		// info message is logged, not the exception itself.
		try {
			// binderIdがparamsに含まれない場合はnullを返す。
			if (params.getParameter("binderId") == null) {
				return null;
			}

			// 権限があるかどうかをチェックする。
			BinderAuthorityCheckerImpl binderChecker = getBinderAuthorityChecker(params);

			/*
			 * 文書復元権、削除者フィルタ条件
			 */
			FormItemFilterCondition docRecoverCond;
			// Managers get FormItemFilterCondition.TRUE. Everyone else gets a DEL_ACCOUNT account
			// filter whose selected list holds only the request account.
			if (binderChecker.canManageDocument()) {
				// 条件なし
				docRecoverCond = FormItemFilterCondition.TRUE;
			} else {
				RegAccountDataFinder delAccountDataFinder = new RegAccountDataFinder(cabinet, "DEL_ACCOUNT");
				AccountList loginUser = new AccountList();
				loginUser.add(SessionValidator.getRequestAccount());
				delAccountDataFinder.setSelectedAccountList(loginUser);

				docRecoverCond = delAccountDataFinder;
			}

			// 条件を集約
			FormItemFinder itemFinder = cabinet.getManager().getFormItemFinder();

			FormItemFinderCriteria criteria = itemFinder.createCriteria("AND");
			criteria.addCondition(docRecoverCond);

			return criteria;

		} catch (Exception e) {
			log.info("Failed to get BulkOperationFilterCondition for BulkRecoverDocument");
			return null;
		}
	}

	@Override
	public List<BulkOperationExecButton> getBulkOperationExecButtonList(HttpFormParameters params) {
		List<BulkOperationExecButton> buttons = new ArrayList<BulkOperationExecButton>();

		// A null params yields an empty list. Both exec buttons copy their edit flags from this
		// button, and both flags are false.
		if (params != null) {
			BulkOperationExecButton recoverSelectedButton = new BulkOperationExecButton(this);
			recoverSelectedButton.setLabel(tool.get("operation.recover.recoverChecked.button.label", bundle));
			buttons.add(recoverSelectedButton);

			// 削除文書の一括復元の権限
			BinderAuthorityCheckerImpl binderChecker = getBinderAuthorityChecker(params);
			// The restore-all button is added only when bulk operation is enabled, and it carries
			// a template in place of a label.
			if (binderChecker.isBulkOperationEnabled()) {
				// すべて復元ボタン
				BulkOperationExecButton recoverAllButton = new BulkOperationExecButton(this);
				recoverAllButton.setVelocityTemplate("/template/smartdb/operations/bulk/bulkRecoverAllButton.vm");
				buttons.add(recoverAllButton);
			}

		}
		return buttons;
	}

	@Override
	public String getConfirmVelocityTemplateName() {
		return "/template/smartdb/operations/bulk/bulkRecoverConfirm.vm";
	}

	@Override
	public FormItemAccessControl getFormItemAccessControl(Binder binder, Account account) throws BinderException {
		return null;
	}

	@Override
	public boolean isMustEditItems() {
		return false;
	}

	@Override
	public boolean isCanEditItems() {
		return false;
	}

	@Override
	public String getLabel() {
		String resourceKey = resourcePrefix + typeDescriptor;
		return tool.get(resourceKey + ".label", bundle);
	}

	@Override
	public String getBundle() {
		return bundle;
	}

	@Override
	public DisplayButton createBulkMenuButton(HttpServletRequest request) {
		return createBulkMenuButton(typeDescriptor, resourcePrefix + typeDescriptor, request);
	}

	/**
	 * True only for exactly "Binder_recover"; a null id gives false rather than throwing.
	 */
	public static boolean isRecoverBulkOperation(String buttonId) {
		return typeDescriptor.equals(buttonId);
	}

}
