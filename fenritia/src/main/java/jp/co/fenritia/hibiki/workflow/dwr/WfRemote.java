/*
 * Exposes workflow setting lookups to browser scripts through DWR, bound to the account of the
 * current HTTP session. The constructor validates the session before any method can run. Each
 * form-item method loads the binder, checks the account's authority on it, and then either
 * converts the matching form items into small id/title beans or returns an empty collection. The
 * class also builds a category's parent path for display and forwards absence-proxy mail sending
 * to its manager.
 */
package jp.co.fenritia.hibiki.workflow.dwr;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.workflow.absenceproxy.WfAbsenceProxyDefinitionManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategory;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategoryManager;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.smartcab.impl.Choice;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import uk.ltd.getahead.dwr.WebContextFactory;

public class WfRemote {

	private static final Log log = LogFactory.getLog(WfRemote.class);

	private final Account account;

	/**
	 * verifySession runs before the account is read; if it throws, construction fails and no
	 * method on this instance can be called.
	 */
	public WfRemote() throws Exception {
		HttpServletRequest request = WebContextFactory.get()
				.getHttpServletRequest();
		SessionValidator.verifySession(request);
		this.account = SessionValidator.getAccount(request);
	}

	public Collection<JSFormItem> getItemForProcessTitle(long binderId)
			throws Exception {
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		// Only accounts allowed to edit the binder's setting form get the items; any other account
		// gets an empty list, and the refusal is logged at info level instead of being thrown.
		if (binder.getAuthorityChecker(account).isSettingFormEditable()) {
			return formItemConverter.map(WfProcessDefinitionSmartDB
					.getItemForProcessTitle(binderId));
		} else {
			log.info("Failed to check authority for get process title because user can not edit setting form. Binder:"
					+ binder + ", Account: " + account);
		}
		return new ArrayList<JSFormItem>();
	}

	public Collection<JSFormItem> getItemForProcessComment(long binderId)
			throws Exception {
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		if (binder.getAuthorityChecker(account).isSettingFormEditable()) {
			return formItemConverter.map(WfProcessDefinitionSmartDB
					.getItemForProcessComment(binderId));
		} else {
			log.info("Failed to check authority for get process comment because user can not edit setting form. Binder:"
					+ binder + ", Account: " + account);
		}
		return new ArrayList<JSFormItem>();
	}

	public Collection<JSFormItem> getItemForProcessDateLimit(long binderId)
			throws Exception {
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		if (binder.getAuthorityChecker(account).isSettingFormEditable()) {
			return formItemConverter.map(WfProcessDefinitionSmartDB
					.getItemForProcessDateLimit(binderId));
		} else {
			log.info("Failed to check authority for get process title because user can not edit setting form. Binder:"
					+ binder + ", Account: " + account);
		}
		return new ArrayList<JSFormItem>();
	}

	public Collection<JSFormItem> getItemForProcessPriority(long binderId)
			throws Exception {
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		if (binder.getAuthorityChecker(account).isSettingFormEditable()) {
			return formItemConverter.map(WfProcessDefinitionSmartDB
					.getItemForProcessPriority(binderId));
		} else {
			log.info("Failed to check authority for get process priority because user can not edit setting form. Binder:"
					+ binder + ", Account: " + account);
		}
		return new ArrayList<JSFormItem>();
	}

	public Collection<Choice> getOptionsForProcessPriority(long binderId,
			int itemId) throws Exception {
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		if (binder.getAuthorityChecker(account).isSettingFormEditable()) {
			// Unlike the item methods, the choices are returned exactly as ProcessTool gives them,
			// with no conversion.
			return ProcessTool.getOptionsForProcessPriority(binderId, itemId);
		} else {
			log.info("Failed to check authority for get process priority because user can not edit setting form. Binder:"
					+ binder + ", Account: " + account);
		}
		return new ArrayList<Choice>();
	}

	/**
	 * Adapter used by the getItemFor methods to turn each FormItem into a JSFormItem through the
	 * ObjectFilterCondition map call.
	 */
	private static final ObjectFilterCondition<FormItem, JSFormItem> formItemConverter = new ObjectFilterCondition.AbstractFilterCondition<FormItem, JSFormItem>() {
		@Override
		public JSFormItem filter(FormItem in) {
			return new JSFormItem(in);
		}
	};

	/**
	 * Carries only an item's id and a display title to the browser; the constructor is private, so
	 * instances come only from the two converters in this class.
	 */
	public static class JSFormItem {

		private final int id;
		private String title;
		public int getId() {
			return id;
		}
		public String getTitle() {
			return title;
		}

		private JSFormItem(FormItem source) {
			this.id = source.getId();
			// item 9002 is shown with its localized title, others with their handle
			if (this.id == 9002) {
				this.title = source.getLocalizedTitle();
			} else {
				this.title = source.getPrettyHandle();
			}
		}
	}

	/**
	 * Returns a copy of the stored category with parentPath filled in, leaving the loaded object
	 * untouched. For a chain A > B > C, loading C collects the parent titles B then A, reverses
	 * them to A, B and joins them as "A>> B". The category's own title is not part of the path,
	 * and a root category gets an empty path.
	 */
	public ProcessCategory getProcessCategory(long categoryId) throws Exception {
		ProcessCategory target = ProcessCategoryManager.load(categoryId);
		ProcessCategory bean = new ProcessCategory(target.getId(), target.getTitle(),
				target.getParentId(), target.getSort(), target.getProcessAuth());

		List<String> titles = new ArrayList<String>();
		getCategoryPath(target, titles);
		Collections.reverse(titles);
		String title = StringUtils.join(titles, ">> ");
		bean.setParentPath(title);
		return bean;
	}

	/**
	 * Walks up through getParent, appending each ancestor's title from the nearest one to the
	 * root; the recursion stops at the first category whose parent is null.
	 */
	private void getCategoryPath(ProcessCategory selected, List<String> titles) {
		if (selected.getParent() != null) {
			titles.add(selected.getParent().getTitle());
			getCategoryPath(selected.getParent(), titles);
		}
	}

	/**
	 * Delegates to a new WfAbsenceProxyDefinitionManager and returns its result unchanged; no
	 * authority check is made in this method.
	 */
	public int sendAbsenceProxyMail(int destAccountId, int[] recipients, String mailMessage) throws Exception {
		return new WfAbsenceProxyDefinitionManager().sendAbsenceProxyMail(destAccountId, recipients, mailMessage);
	}

	/**
	 * Performs the same conversion as formItemConverter, but in the Guava Function form that
	 * FluentIterable.transform needs.
	 */
	private static Function<FormItem, JSFormItem> JSFormItemTransformer = new Function<FormItem, JSFormItem>() {
		@Override
		public JSFormItem apply(FormItem input) {
			return new JSFormItem(input);
		}
	};

	public Collection<JSFormItem> getItemsForProcessNotificationAttachment(long binderId) throws Exception {
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		// This check uses notification-setting authority, and a refusal returns an empty list
		// without any logging.
		if (binder.getAuthorityChecker(account).isSettingNotifyEditable()) {
			// Only the file items that CABHelper reports for the binder's form are offered; the
			// result is Guava's immutable list.
			List<FormItem> fileItems = CABHelper.getOuterFileItems(binder.getSmartCabinet().getForm());
			return FluentIterable.from(fileItems).transform(JSFormItemTransformer).toList();
		}
		return new ArrayList<JSFormItem>();
	}

}
