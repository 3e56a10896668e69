/*
 * Builds binder notification events from a notify definition and a document, then delivers them as
 * mail, CHIWAWA messages or HTTP calls. The static sendEvent chain checks the enable flags and the
 * recipient limit, resolves the From identity and runs the beforeSend hook. It then hands a
 * populated instance to BinderEventManager. On that instance, doMessage (the _MQEvent entry point)
 * reloads the binder, fills a Velocity parameter map through setParameter and dispatches each
 * message type. The nested wrappers expose the document, binder and hierarchy to templates, and
 * item visibility is judged against the recipient or sender _Account stored in the current
 * Velocity context.
 */
package jp.co.fenritia.insuite.brd.binder;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.APINotifyContext;
import jp.co.fenritia.hibiki.smartdb.api.APINotifyDefn;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.server.ReadOnlyAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPINotify;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerFactory;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerNotifyContext;
import jp.co.fenritia.hibiki.smartdb.doclink.LinkDocument;
import jp.co.fenritia.hibiki.smartdb.hookpoints.NotifyActionHookPoints;
import jp.co.fenritia.hibiki.smartdb.hookpoints.ReturnType;
import jp.co.fenritia.hibiki.smartdb.lookfeel.HierarchyInfo;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.CommentAreaItem;
import jp.co.fenritia.insuite.brd.action.URL;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderNotifyDAO;
import jp.co.fenritia.insuite.brd.service.BinderNotifyService;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DatabaseEventHandler;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.FileUploadData;
import jp.co.fenritia.insuite.smartcab.impl.ImageData;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiVelocityEngine;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.mail.MailException;
import jp.co.fenritia.insuite.system.mail.MailVelocityContextHandler;
import jp.co.fenritia.insuite.system.mail.impl.MailImpl;
import jp.co.fenritia.insuite.system.mail.impl.MailUtil;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.message.impl.SimpleMessageQueue;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaAttachment;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaConfig;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaMessage;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaMessageUtil;
import jp.co.fenritia.insuite.system.message.impl.http.HttpConfig;
import jp.co.fenritia.insuite.system.message.impl.http.HttpMessage;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Binder event(created,updated...) notification then push it into Message queue.
 */
public class BinderEventNotify implements _MQEvent, MailVelocityContextHandler {

	private static final long serialVersionUID = 836184277321092L;

	private static Log log = LogFactory.getLog(BinderEventNotify.class);

	/**
	 * Notify definition id: used to build the template resource path in doMessage and to look the
	 * definition up again in sendHttpCall and setParameter.
	 */
	private String id;
	/**
	 * Type key of the definition; setParameter appends it to "BinderNotify.prop.type." to get the
	 * localized label.
	 */
	private String type;
	/**
	 * Delivery channels copied from the definition. doMessage loops over them, so an empty set
	 * queues nothing.
	 */
	private Set<MessageType> messageTypes;
	/**
	 * Definition name, exposed to templates as binderNotifyName.
	 */
	private String name;

	private Date timestamp;
	// Binder id
	private long binderId;
	/** Document id */
	private long recordId;
	/** Element ID list of file attachment */
	private String fileAttachment = null;
	// Sender account ID
	private int accountId;


	/** Sender account */
	private _SenderAccount senderAccount;

	/**
	 * Null when the From type is default or From resolution failed. In that case doMessage keeps
	 * the account loaded from accountId.
	 */
	public Account getSenderAccount() {
		return senderAccount;
	}

	public void setSenderAccount(_SenderAccount senderAccount) {
		this.senderAccount = senderAccount;
	}

	/** Recipients Account List */
	private AccountList recipients;

	/** custom recipient */
	private String[] customRecipients;

	/**
	 * Velocity key for an _Account wrapping the current recipient. _Item.canDisplayIt and
	 * _Binder.getAccount read it to decide what a recipient may see.
	 */
	protected static String BRD_PARAM_RECIPIENT = "brd.recipient";
	/**
	 * Velocity key for an _Account wrapping the sender. canDisplayIt falls back to it when
	 * recipient-based checking is off.
	 */
	protected static String BRD_PARAM_SENDER = "brd.sender";

	/**
	 * @return the accountId
	 */
	public int getAccountId() {
		return accountId;
	}

	/**
	 * @param accountId
	 *            the accountId to set
	 */
	public void setAccountId(int accountId) {
		// Holds the id of the account that triggered the send. doMessage also copies it onto any
		// _SenderAccount so that permission checks can reload the real account.
		this.accountId = accountId;
	}

	/**
	 * @return the binderId
	 */
	public long getBinderId() {
		return binderId;
	}

	/**
	 * @param binderId
	 *            the binderId to set
	 */
	public void setBinderId(long binderId) {
		this.binderId = binderId;
	}

	/**
	 * @return the recordId
	 */
	public long getRecordId() {
		return recordId;
	}

	/**
	 * @param recordId
	 *            the recordId to set
	 */
	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	/**
	 * @return the fileAttachment
	 */
	public String getFileAttachment() {
		return fileAttachment;
	}

	/**
	 * @param fileAttachment
	 *            the fileAttachment to set
	 */
	public void setFileAttachment(String fileAttachment) {
		this.fileAttachment = fileAttachment;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the recipients
	 */
	public AccountList getRecipients() {
		return recipients;
	}

	/**
	 * @param recipients
	 *            the recipients to set
	 */
	public void setRecipients(AccountList recipients) {
		this.recipients = recipients;
	}

	/**
	 * @param customRecipients
	 *            the customRecipients to set
	 */
	public void setCustomRecipients(String[] customRecipients) {
		this.customRecipients = customRecipients;
	}

	/**
	 * @return the customRecpients
	 */
	public String[] getCustomRecipients() {
		return customRecipients;
	}

	/**
	 * Send notification defined by the given notify id.
	 *
	 * @param id
	 *            Notify id
	 * @param binder
	 *            Binder object
	 * @param record
	 *            Smartcabinet document
	 * @param sender
	 *            Sender account information
	 * @param force
	 *            send even if "auto fire" is disabled
	 * @return notify definition, or null if not found
	 */
	public static BinderNotify sendEvent(String id, Binder binder, DataRecord record, Account sender, boolean force) {
		// Looks the definition up by id and returns null without sending when none exists. Any
		// exception from the lookup, the expansion or the send is logged and rethrown wrapped in a
		// RuntimeException.
		try {
			BinderNotifyDAO dao = new BinderNotifyDAO();
			// Get notification setting from binder administration
			BinderNotify notify = dao.find(binder, id);
			if (notify != null) {
				// 本文の展開
				notify.expand(binder, record, sender);
				BinderEventNotify.sendEvent(notify, binder, record, sender, force);
			}
			// The definition comes back even when sending was skipped because notification or auto
			// fire is disabled, so a non-null result does not mean a message was queued.
			return notify;
		} catch (Exception e) {
			log.error("failed to send event", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Send notification according to the given notify definition.
	 *
	 * @param notify
	 *            Notify definition
	 * @param binder
	 *            Binder object
	 * @param record
	 *            Smartcabinet document
	 * @param sender
	 *            Sender account information
	 * @param force
	 *            send even if "auto fire" is disabled
	 */
	public static void sendEvent(BinderNotify notify, Binder binder, DataRecord record, Account sender, boolean force) {
		// binder and record must be non-null, because this line dereferences both before any
		// check.
		log.debug(String.format("1.begin sendEvent, binderId:%d, recordId:%d.", binder.getId(), record.getRecordId()));
		if (notify == null) {
			return;
		}
		// default disable
		if (!notify.isEnableNotify()) {
			return;
		}
		// 自動の場合、利用設定を確認する
		if (!force && !notify.isEnableAuto()) {
			return;
		}

		// The To list joins the constant and variable account sets. Custom address strings from
		// both sets go into a HashSet, so an address named in both is counted once. For example,
		// constant {"a@x"} plus variable {"a@x","b@x"} gives two entries, in no fixed order.
		AccountList recipients = new AccountList();
		BinderNotify.RecipientsSet to = notify.getTo();
		recipients.addAll(to.getConstant().getAccount());
		recipients.addAll(to.getVariable().getAccount());
		Set<String> customRecipients = new HashSet<String>();
		if (to.getConstant().getCustomString() != null) {
			customRecipients.addAll(Arrays.asList(to.getConstant().getCustomString()));
		}
		if (to.getVariable().getCustomString() != null) {
			customRecipients.addAll(Arrays.asList(to.getVariable().getCustomString()));
		}
		String[] customRecipientsArray = customRecipients.toArray(new String[0]);
		log.debug(String.format("2.begin recipient check."));
		// The comparison is strict, so a count equal to the configured maximum still sends. With a
		// maximum of 100, 100 recipients pass and 101 trip the check.
		if (MailUtil.getRecipientCount(sender, true, recipients, customRecipientsArray) >
				MailUtil.getMaximimumRecipientCountSetting()) {
			// 送信元がシステム管理者の場合は、制限をかけない。
			boolean isAdmin = false;
			// When the admin lookup throws, the sender is treated as a non-admin, so the
			// over-limit send is blocked rather than allowed.
			try {
				//システム管理者か
				if (sender.isSystemAdministrator() ||
						// BRDのシステム管理者か
						BRD.getSystemAdministrators().isAdministrator(sender)) {
					isAdmin = true;
				}
			} catch (Exception e) {
				log.warn("failed to check admin status for " + sender, e);
				isAdmin = false;
			}

			// Non-admins over the limit get an error mail in their own locale, and nothing is
			// handed to BinderEventManager.
			if (!isAdmin) {
			// 送信先数上限超過！
			sendErrorMail_TooManyRecipients(binder, notify, record, sender, sender.getLocale());
			// 中断
			return;
			}
		}
		log.debug(String.format("3.end recipient check."));
		// Only the record id travels on from here; doMessage reloads the record when the message
		// is processed.
		sendEvent(notify, binder, record.getRecordId(), recipients, customRecipientsArray, sender);
	}

	/**
	 * 受信者が上限を超えている場合
	 * @param binder
	 * @param notify
	 * @param record
	 * @param sender
	 * @param senderLocale
	 */
	private static void sendErrorMail_TooManyRecipients(Binder binder, BinderNotify notify,
			DataRecord record,
			Account sender, Locale senderLocale) {
		// メールメッセージを送信する
		AccountList senderList = new AccountList();
		// The error mail goes to the sender alone, never to the intended recipients.
		senderList.add(sender);
		log.warn("will not send mail message because there are too many recipients");
		try {
			// Subject and body are passed as fixed text under noVelocity keys. The body is first
			// rendered from the localized message template with the context built below. Any
			// failure is only logged, so the caller still returns normally.
			Mail mail = Application.getHibikiApplication().getMailManager();
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			parameterMap.put("noVelocity.fixedMailSubject",
					new HibikiMessageTool(senderLocale).get("BinderNotify.failedToSendNotification.tooManyRecipients.subject", "BRD"));
			// 本文はVelocityTemplateなので、特殊なﾒｯｾｰｼﾞ置換を行う
			Map<String, Object> ctx = BinderEventNotify.makeErrorMail_TooManyRecipients_VelocityContext(
					binder, notify, record, sender);
			parameterMap.put("noVelocity.fixedMailBody",
					MailUtil.getTemplatedMessageFromString(
							new HibikiMessageTool(senderLocale).get("BinderNotify.failedToSendNotification.tooManyRecipients.body", "BRD"),
							ctx));
			// The resource name combines binder and notify ids. For example, binder 12 and notify
			// "n3" give "binderNotify_error_tooManyRecipients_12_n3".
			mail.sendMessage("binderNotify_error_tooManyRecipients_" + binder.getId()
					+ "_" + notify.getId(), parameterMap, null, senderList,
					null, sender, true, null, null);
		} catch (Exception e) {
			log.error("failed to send error mail message", e);
		}
	}

	/**
	 * Gives the error template the limit, a binder wrapper, the notify name (empty when null), the
	 * localized type label, a read-only API document seen as the given account, and the absolute
	 * document URL. Exceptions go back to sendErrorMail_TooManyRecipients, which logs them.
	 */
	private static Map<String, Object> makeErrorMail_TooManyRecipients_VelocityContext(Binder binder,
			BinderNotify notify, DataRecord record, Account account)
			throws BinderException, Exception {
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("max", MailUtil.getMaximimumRecipientCountSetting());
		parameter.put("binder", new _Binder(binder));
		parameter.put("binderNotifyName", StringUtils.defaultString(notify.getName()));
		HibikiMessageTool tool = new HibikiMessageTool(account.getLocale());
		parameter.put("binderNotifyType", tool.get("BinderNotify.prop.type."
				+ notify.getType(), "BRD"));
		SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(account.getId()));
		APIDocument apiDocument = new ServerAPIDocument(api.getDocumentManager(), binder.getId(), record);
		parameter.put("document", new ReadOnlyAPIDocument(apiDocument));
		parameter.put("url", new URL(binder.getId(), record.getRecordId(), contextUrl));
		return parameter;
	}

	public static class EventHandler implements DatabaseEventHandler {

		@Override
		public void fireEvent(String eventId, FormItem item, FormItemData data) throws Exception {
		}
	}

	/**
	 * Build the notification event and hand it over to {@link BinderEventManager}.
	 *
	 * @param notify
	 *            Notify definition
	 * @param binder
	 *            Binder object
	 * @param recordId
	 *            DataRecordId
	 * @param recipients
	 *            AccountList(To)
	 * @param customRecpients
	 *            CustomRecpients(To)
	 * @param sender
	 *            Sender account information
	 */
	private static void sendEvent(BinderNotify notify, Binder binder, long recordId,
			AccountList recipients, String[] customRecpients, Account sender) {
		// Copies ids, recipients and strings onto a fresh event instead of keeping the binder or
		// record, so the queued event stays small. doMessage later reloads whatever it needs.
		log.debug(String.format("4.begin make BinderEventNotifyObject."));
		BinderEventNotify event = new BinderEventNotify();
		event.setBinderId(binder.getId());
		// 送信先予め設定
		event.setRecipients(recipients);
		// Set sender's account ID
		event.setAccountId(sender.getId());

		// fromType chooses how the From identity is found. "default" or empty leaves it unset.
		// "user" parses fromContent as an account id, and "text" reads the text item numbered
		// fromContent. "custom" uses fromContent verbatim, and a role name picks from a role
		// group. Any other value is parsed as the id of an account-list item, so fromType "105"
		// reads item 105.
		String fromType = notify.getFromType();
		String fromContent = notify.getFromContent();
		// Any failure below is only logged. The event still goes out with no sender account, and
		// doMessage then uses the account for accountId.
		try {
			//差出人なし
			if ("default".equals(fromType) || StringUtils.isEmpty(fromType)) {
				// do not modify
				// default behaviour is to set sender account
			} else if ("user".equals(fromType)) {
				// ユーザ
				// -> 選択ユーザ
				Account accountSender = Application.getHibikiApplication().getAccountManager()
					.getAccountInstance(Integer.parseInt(fromContent)
				);
				// Only name, email and locale are copied. The id stays 0 until doMessage sets it.
				_SenderAccount senderAccount = new _SenderAccount(accountSender.getName(),
						accountSender.getEmail(), accountSender.getLocale());
				event.setSenderAccount(senderAccount);
			} else if ("text".equals(fromType)) {
				// ユーザ
				// -> テキスト型アイテム
				SmartCabinet cabinet = binder.getSmartCabinet();
				// The item numbered fromContent is cast to TextData, so a non-text item throws
				// ClassCastException, which is logged by the catch below.
				DataRecord dataRecord = cabinet.getDatabase().getDeletedRecord(recordId, sender);
				TextData textData = (TextData)dataRecord.getData(Integer.parseInt(fromContent));
				String addr = textData.getValue();
				// An empty item value leaves the From identity unset.
				if (StringUtils.isEmpty(addr)) {
					log.info("notify's addressor is invalid.");
				} else {
					try {
						// AddressException means a malformed address, and the sender then stays
						// unset. A valid address becomes both name and email, with a fixed
						// Japanese locale.
						MailUtil.validateMailAddress(addr);
						_SenderAccount senderAccount = new _SenderAccount(addr, addr, Locale.JAPAN);
						event.setSenderAccount(senderAccount);
					} catch (AddressException e) {
						// 無効な場合は送信者なしとする
						log.warn("notify's addressor is invalid.");
					}
				}
			} else if ("custom".equals(fromType)) {
				// カスタム文字列
				_SenderAccount senderAccount =  new _SenderAccount(fromContent, fromContent, Locale.JAPAN);
				// The custom string is used as both display name and address without validation.
				event.setSenderAccount(senderAccount);
			} else if ("BinderAdmin".equals(fromType) || "FormDesigner".equals(fromType)
					|| "DocManager".equals(fromType) || "DocRegAccount".equals(fromType)
					|| "DocUpdAccount".equals(fromType)) {
				// 特殊ロール
				// -> バインダ管理者or文書管理者or登録者or更新者
				BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
				// The role group is evaluated against this binder and record to get its members,
				// such as the binder administrators or the document's registrant.
				BinderLocalGroup group = factory.createNewGroup_Role(fromType);
				SmartCabinet cabinet = binder.getSmartCabinet();
				DataRecord dataRecord = cabinet.getDatabase().getDeletedRecord(recordId, sender);
				AccountList accountList = group.getMember(binder, dataRecord, null);
				// The first member whose type is Acct.TYPE_USER becomes the sender. A list holding
				// only groups sets no sender and logs nothing.
				if (accountList.size() > 0) {
					// 最初のユーザを差出人とする
					for (int i = 0; i < accountList.size(); i++) {
						Account account = accountList.getAccount(i);
						// user account
						if (account.getType() == Acct.TYPE_USER) {
							_SenderAccount senderAccount = new _SenderAccount(
									account.getName(), account.getEmail(), account.getLocale());
							event.setSenderAccount(senderAccount);
							break;
						}
					}
				} else {
					// 無効な場合は送信者なしとする
					log.info("notify's addressor is invalid.");
				}
			} else {
				// ユーザ
				// ->アカウントアイテム
				SmartCabinet cabinet = binder.getSmartCabinet();
				DataRecord dataRecord = cabinet.getDatabase().getDeletedRecord(recordId, sender);
				// fromType itself is the item id here. A non-numeric value throws
				// NumberFormatException, and a non-account item throws ClassCastException; both
				// are logged below.
				AccountListData accountListData = (AccountListData)dataRecord.getData(Integer.parseInt(fromType));
				AccountList accountList = accountListData.getAccountDataList();
				if (accountList.size() > 0) {
					// 最初のユーザを差出人とする
					for (int i = 0; i < accountList.size(); i++) {
						Account account = accountList.getAccount(i);
						// user account
						if (account.getType() == Acct.TYPE_USER) {
							_SenderAccount senderAccount = new _SenderAccount(
									account.getName(), account.getEmail(), account.getLocale());
							event.setSenderAccount(senderAccount);
							break;
						}
					}
				} else {
					// 無効な場合は送信者なしとする
					log.info("notify's addressor is invalid.");
				}

			}
		} catch (BinderException e) {
			// Both catch blocks only log, so the event is still built and queued without a sender
			// account.
			log.error(null, e);
		} catch (Exception e) {
			log.error(null, e);
		}


		// ファイル添付処理：Notificatonに設定のファイルを添付ファイル
		event.setRecordId(recordId);
		// The attachment item ids travel as one comma-separated string, which getFileAttachment
		// parses at mail time.
		event.setFileAttachment(notify.getAttachmentAsString());
		// 外部宛先アドレス
		event.setCustomRecipients(customRecpients);
		// id
		event.id = notify.getId();
		// name
		event.name = notify.getName();
		// type
		event.type = notify.getType();
		// notify.getMessageTypes() must be non-null, because the debug line below calls toString
		// on it.
		event.messageTypes = notify.getMessageTypes();

		log.debug(String.format("5.end make BinderEventNotifyObject. binderId:%d, recordId:%d, notifyId:%s, name:%s, messageTypes:%s", binder.getId(), recordId, notify.getId(), notify.getName(), notify.getMessageTypes().toString()));

		log.debug(String.format("6.begin NotifyActionHookPoints."));
		// hook point
		NotifyActionHookPoints hp = BRD.getInstance().getNotifyHookPoints(binder, sender);
		// Without hook points the event always goes ahead. A beforeSend result of ESCAPE drops it
		// before it reaches BinderEventManager.
		if (hp != null) {
			APINotifyDefn apiNotify = new ServerAPINotify(event, notify);
			ReturnType returnType = hp.beforeSend(apiNotify);
			// 処理中断の場合
			if (returnType.equals(ReturnType.ESCAPE)) {
				return;
			}
		}
		log.debug(String.format("7.end NotifyActionHookPoints."));

		// Delivery is deferred: from here on, everything happens in doMessage on this event
		// object.
		BinderEventManager.getInstance().send(event);
		log.debug(String.format("8.end sendEvent."));
	}

	/**
	 * Deliver the notification prepared by sendEvent for each message type.
	 */
	@Override
	public void doMessage() throws Exception {

		// ﾒｯｾｰｼﾞ処理時点での binder 状態に基づくテンプレートを利用するための処理
		Binder binder = BRD.getBinderFactory().loadBinder(binderId);
		// The binder is loaded at processing time so that the current template is used. The
		// resource is the binder base directory plus "/notify/" plus the notify id, for example
		// "<base>/notify/n3".
		String resource = binder.getBaseDirectory() + "/notify/" + id;

		log.debug(String.format(
				"begin doMessage. binderId:%d, notifyId:%s, recordId:%d, messageTypes:%s.",
				binderId, id, recordId, messageTypes.toString() ));

		// Load sender account
		Account account = this.loadAccount(this.getAccountId());
		// The real account is loaded first, and a resolved _SenderAccount replaces it as From. The
		// _SenderAccount is stamped with accountId so that SmartdbAPI lookups and
		// _Item.canDisplayIt can map it back to a real account. This must happen before
		// setParameter.
		if(this.getSenderAccount() != null)
		{
			account = this.getSenderAccount();

			((_SenderAccount)account).setId(this.getAccountId());
		}

		// The same recipient list, fixed at send time, is shared by every channel.
		AccountList recipients = this.getRecipients();
		// Parameters
		Map<String, Object> parameter = new HashMap<String, Object>();
		// setParameter fills the template map and runs the beforeDoSend hook. ESCAPE stops all
		// channels at once.
		ReturnType returnType = this.setParameter(parameter, binder, account, recipients);
		//処理中断の場合
		if (returnType.equals(ReturnType.ESCAPE)) {
			return;
		}


		//ﾒｯｾｰｼﾞﾀｲﾌﾟがﾒｲﾙの場合：ﾒｲﾙ配信
		//ﾒｯｾｰｼﾞﾀｲﾌﾟがちわの場合：ﾁﾜﾜ配信
		//→binderで配信種別に応じて分岐

		for (MessageType messageType: messageTypes) {
			// Each channel has its own try, so a failure in one is logged and the rest still run.
			// sendChiwawa and sendHttpCall add sender and recipient keys to the shared map, so a
			// channel that runs later sees them.
			try {
			// ﾒｯｾｰｼﾞﾀｲﾌﾟがﾒｲﾙの場合
			if (MessageType.MAIL.equals(messageType)) {
				// ﾒｰﾙ配信
				this.sendMail(resource, account, recipients, parameter);
				log.debug(String.format("end doMessage. sendMail. binderId:%d, notifyId:%s, recordId:%d, messageType:%s.", binderId, id, recordId, messageType.toString()));
			// ﾒｯｾｰｼﾞﾀｲﾌﾟがちわの場合
			} else if (MessageType.CHIWAWA.equals(messageType)) {
				// ﾁﾜﾜ配信
				// ﾁﾜﾜﾒｯｾｰｼﾞのEventID、AttachmentIDとして使用
				String attachmentId = String.format("Document_%s_%d_%d", this.id, this.binderId, this.recordId );
				this.sendChiwawa(attachmentId, resource, account, recipients, parameter);
				log.debug(String.format("end doMessage. sendChiwawa. binderId:%d, notifyId:%s, recordId:%d, messageType:%s.", binderId, id, recordId, messageType.toString()));
			} else if (MessageType.HTTP.equals(messageType)) {
				// http-call
				this.sendHttpCall(binder, parameter, account);
				log.debug(String.format("end doMessage. sendHttpCall. binderId:%d, notifyId:%s, recordId:%d, messageType:%s.", binderId, id, recordId, messageType.toString()));
			}
			} catch (Exception e) {
				log.error("", e);
			}
		}

	}

	/**
	 * Does nothing when no mail manager is available. The customRecipients field supplies extra
	 * addresses alongside the account list.
	 */
	private void sendMail(String resource, Account sender, AccountList recipients, Map<String, Object> parameter) throws MailException
	{
		Mail post = Application.getHibikiApplication().getMailManager();
		if (post != null) {
			// Passing this as the context handler makes the mail thread call preMerge, which adds
			// recipient wrappers and permission-checked attachments.
			post.sendMessage(resource, parameter, null, recipients, customRecipients, sender, true, null,this);
		}

	}

	private void sendChiwawa(String attachmentId, String resource, Account sender, AccountList recipients, Map<String, Object> parameters) throws Exception
	{
		// Two switches must both be on: the global CHIWAWA configuration and the binder's list of
		// valid message types.
		if (!ChiwawaConfig.isChiwawaEnabled()) {
			log.warn("Chiwawa is not enabled. Skip.");
			return;
		}
		if (!SmartdbUtil.getBinderValidMessageTypes().contains(MessageType.CHIWAWA)) {
			log.warn("Chiwawa is not enabled in binder notify. Skip.");
			return;
		}

		// With group breakdown on, the recipient list is replaced by the result of
		// getDirectorySubAccount(null) before external keys are looked up.
		if (ChiwawaConfig.isBreakdownGroup()) {
			recipients = recipients.getDirectorySubAccount(null);
		}

		if (recipients.isEmpty()) {
			log.info("No recipients. Skip.");
			return;
		}
		//差出人の追加
		parameters.put("sender", sender);
		//差出人の追加
		parameters.put(BRD_PARAM_SENDER, new _Account(sender));
		//url
		URL url = (URL) parameters.get("url");

		// Get external keys
		Map<Integer, String> externalKeyMap = ChiwawaMessageUtil.getExternalKeyMap(recipients);
		// External keys are fetched once for all recipients, keyed by account id. A recipient
		// whose key is missing or blank is skipped.
		for (Account recipient: recipients.getObjectList()) {
			String externalKey = StringUtils.trimToNull(externalKeyMap.get(recipient.getId()));
			if (externalKey == null) {
				//ﾁﾜﾜIDが存在しない場合、ﾁﾜﾜ配信しない
				log.warn("External key is not found for " + recipient.toString());
				continue;
			}

			ChiwawaAttachment attachment = new ChiwawaAttachment()
				.setAttachmentId(attachmentId);
			//宛先を渡す
			parameters.put("recipient", recipient);
			// The recipient keys are overwritten on each pass before rendering, so the subject,
			// text and item permission checks all use the current recipient. The "url" entry put
			// by setParameter must be present for the action link.
			parameters.put(BRD_PARAM_RECIPIENT, new _Account(recipient));
			// Subject and text are rendered per recipient from the "subject" and "msg" parts of
			// the notify resource.
			attachment.setTitle(ChiwawaMessageUtil.getMessageText(recipient, resource, "subject", parameters));
			attachment.setText(ChiwawaMessageUtil.getMessageText(recipient, resource, "msg", parameters));
			attachment.addAction(ChiwawaMessageUtil.createOpenUrlAction(recipient, url.getDocumentView(), "workflow.message.chiwawa.urlTitle.execute", "Wf"));

			// One message is enqueued for each recipient that has an external key.
			ChiwawaMessage message = new ChiwawaMessage();
			message.setEventId(attachmentId);
			message.addAttachment(attachment);

	        // user account
	        if (recipient.getType() == Acct.TYPE_USER) {
	        	// User accounts are addressed as users; any other account type is addressed as a
	        	// group with the same key.
	        	message.setUsers(Sets.newHashSet(externalKey));
	        } else {
	        	message.setGroups(Sets.newHashSet(externalKey));
	        }

	        // Chiwawa通知のタスクフォルダアクセス許可変更
	        // 既読判定の制御のため。
	        // 既読未読の概念がないため、常にfalse
	        message.setToTaskList(false);

	        // Enqueue ChiwawaMessage
	    	SimpleMessageQueue.instance.enqueue(message);
		}
	}

	/**
	 * Uses the same two enable checks as sendChiwawa. The sender is stored under both the sender
	 * and recipient keys, so item visibility in the HTTP templates is judged against the sender
	 * even in recipient-based mode.
	 */
	private void sendHttpCall(Binder binder, Map<String, Object> parameter, Account sender) throws Exception {
		if (!HttpConfig.isHttpMessageEnabled()) {
			log.warn("Http message is not enabled. Skip.");
			return;
		}
		if (!SmartdbUtil.getBinderValidMessageTypes().contains(MessageType.HTTP)) {
			log.warn("Http-call is not enabled in binder notify. Skip.");
			return;
		}

		//差出人の追加
		parameter.put(BRD_PARAM_SENDER, new _Account(sender));
		parameter.put(BRD_PARAM_RECIPIENT, new _Account(sender));
		//差出人の追加
		parameter.put("sender", sender);

		// Create http body by velocity merge
		BinderNotify notify = BinderNotifyService.getInstance().find(binder, this.id);
		// The definition is read again when the message is processed, so the HTTP settings are the
		// current ones; a missing definition skips the call.
		if (notify == null) {
			log.warn("Binder notify definition is not found. Skip.");
			return;
		}
		HttpCallInfo httpCallInfo = notify.getHttpCall();
		// The URL is itself a template, rendered with the same parameters as the body.
		String url = MailUtil.getTemplatedMessageFromString(httpCallInfo.getUrl(), parameter);

		HttpMessage httpMessage = new HttpMessage(url);
		// An unknown method name makes valueOf throw IllegalArgumentException, which doMessage
		// logs before moving on to the next channel.
		httpMessage.setMethod(HttpMessage.Method.valueOf(httpCallInfo.getMethod()));
		//httpHeader
		if (StringUtils.isNotEmpty(httpCallInfo.getHeader())) {
			// Each non-blank header line must be name=value and is split at the first '='.
			// "X-Token = a=b" gives key "X-Token" and value "a=b". Lines with no '=' or an empty
			// name are logged and skipped, and header values are not templated.
			Map<String, String> headerMap = Maps.newHashMap();
			List<String> lines = IOUtils.readLines(new StringReader(httpCallInfo.getHeader()));
			for (String line: lines) {
				line = line.trim();
				if (StringUtils.isNotEmpty(line)) {
					boolean setted = false;
					if (line.contains("=")) {
						String[] parts = line.split("=", 2);
						if (parts.length > 1 && StringUtils.isNotEmpty(parts[0])) {
							headerMap.put(parts[0].trim(), parts[1].trim());
							setted = true;
						}
					}

					if (!setted) {
						log.warn(String.format("Invalid http header: %s. (binderId:%d, notifyId:%s) Skip.", line, binder.getId(), this.id));
					}
				}
			}
			httpMessage.setHeader(headerMap);
		}

		//contentType
		httpMessage.setContentType(httpCallInfo.getContentType());

		//httpBody
		String body = httpCallInfo.getBody();
		if (StringUtils.isNotEmpty(body)) {
			// An empty or null body is passed through without rendering.
			body = MailUtil.getTemplatedMessageFromString(body, parameter);
		}
		httpMessage.setBody(body);

		//basicAuth
		httpMessage.setBasicAuth(httpCallInfo.isBasicAuth());
		// The credentials are copied unchanged, whether or not basic auth is switched on.
		httpMessage.setUsername(httpCallInfo.getUsername());
		httpMessage.setPassword(httpCallInfo.getPassword());

		SimpleMessageQueue.instance.enqueue(httpMessage);
	}

	/**
	 * 添付ファイル設定を作成する。
	 * @param binder バインダー
	 * @param contentsMap 文書アイテムMap
	 * @param ctx アクセス権確認に使うコンテキスト
	 * @return 添付ファイル
	 */
	private Mail.FileAttachment[] getFileAttachment(Binder binder, _ContentsMap contentsMap, VelocityContext ctx)
	{
		// Returns null when no attachment items are configured or none survive the checks, never
		// an empty array.
		if (this.fileAttachment == null) {
			return null;
		}

		List<Mail.FileAttachment> list = new ArrayList<Mail.FileAttachment>();
		// Tokens that fail integer parsing, including ones with spaces such as " 5", become key 0
		// and are then skipped unless an item with id 0 exists. "3,5,x" looks up items 3, 5 and 0.
		String[] strFileItemIdArray = this.fileAttachment.split(",");
		for (String strItemId : strFileItemIdArray) {
			int itemId = 0;
			try {
				itemId = Integer.parseInt(strItemId);
			} catch (NumberFormatException ignore) {}

			// Missing items and items the context's recipient or sender may not see are left out,
			// so attachments follow the same rules as the displayed items.
			_Item _item = contentsMap.get(new Integer(itemId));

			// アクセス権確認
			if (_item == null || !_item.canDisplayIt(ctx)) {
				continue;
			}

			// Folders attach every file they hold, uploads attach only the current version, and
			// images attach only when they have a repository file id. Other data types contribute
			// nothing.
			FormItemData data = _item.getItemData();
			if (data instanceof FileFolderData) {
				FileFolderData folder = (FileFolderData)data;
				for (FileFolderData.FileEntry entry : folder.getFileList()) {
					list.add(new Mail.FileAttachment(entry.getRepositoryFileId(), entry.getOriginalFilename()));
				}
			} else if (data instanceof FileUploadData) {
				FileUploadData.Version version = ((FileUploadData)data).getCurrentVersion();
				if (version != null) {
					list.add(new Mail.FileAttachment(version.getStoreFileId(), version.getOriginalFilename()));
				}
			} else if (data instanceof ImageData) {
				ImageData image = (ImageData) data;
				if(StringUtils.isNotBlank(image.getRepositoryFileId()))
				{
					list.add(new Mail.FileAttachment(image.getRepositoryFileId(), image.getClientFilename()));
				}
			}
		}

		if (list.size() > 0) {
			Mail.FileAttachment[] result = new Mail.FileAttachment[list.size()];
			for (int i = 0; i < list.size(); i++) {
				result[i] = list.get(i);
			}
			return result;
		}

		return null;
	}


	/**
	 * Throws whatever the account manager throws for an unknown id, which aborts doMessage.
	 */
	private Account loadAccount(int id) throws Exception {
		AccountManager accountManager = Application.getHibikiApplication().getAccountManager();
		return accountManager.getAccountInstance(id);
	}

	/**
	 * Read once when the class initializes. It prefixes every absolute document URL built here.
	 */
	private static final String contextUrl = Application.getHibikiApplication().getConfigurations()
			.getSystemConfig().getContextUrl();

	/**
	 * Builds the template map for doMessage. The record is loaded and the API document opened as
	 * the given account, whose id for a _SenderAccount is the accountId set in doMessage. Both
	 * "url" (absolute) and "relUrl" (relative) are provided, and the map is returned with the
	 * hook's verdict.
	 */
	private ReturnType setParameter(Map<String, Object> parameter, Binder binder, Account account, AccountList recipients) throws Exception {

		SmartCabinet cabinet = binder.getSmartCabinet();
		SmartForm smartForm = cabinet.getForm();
		// The recipients are exposed as _Account wrappers so that templates read names and emails
		// as empty strings rather than nulls.
		parameter.put("recipients", _Account.convert(recipients));
		parameter.put("binder", new _Binder(binder));
		// URL
		parameter.put("url", new URL(binder.getId(), recordId, contextUrl));
		// 相対URL
		parameter.put("relUrl", new URL(binder.getId(), recordId));
		// Get smartcabinet record
		DataRecord record = binder.getSmartCabinet().getDatabase().getDeletedRecord(this.recordId, account);
		// The API document is built for the given account's id, so the document view follows that
		// account's rights.
		SmartdbAPI api = new SmartdbAPI(new ServerFactory(), SmartdbAPI.getAccount(account.getId()));
		APIDocument document = new ServerAPIDocument(api.getDocumentManager(), binderId, record);
		parameter.put("document", new ReadOnlyAPIDocument(document));
		// notify name
		HibikiMessageTool tool = new HibikiMessageTool(account.getLocale());
		parameter.put("binderNotifyName", name);
		// notify type
		parameter.put("binderNotifyType", tool.get("BinderNotify.prop.type." + type, "BRD"));
		// 階層情報
		HierarchyInfo hInfo = BinderService.singleton.loadHierarchyInfo(smartForm);
		// When no hierarchy settings are loaded, an empty HierarchyInfo is used so that _Hierarchy
		// always has an object to consult.
		if (hInfo == null) {
			hInfo = new HierarchyInfo();
		}
		parameter.put("hierarchy", new _Hierarchy(hInfo, document, contextUrl));
		//文書コンテンツ
		_ContentsMap map = new _ContentsMap(binder, cabinet, record);
		// A single contents map is built per doMessage. Each _Item checks permission when
		// rendered, against whichever context is current at that moment.
		parameter.put( "contents", map );
		//テンプレートのロケールをシステムロケールに固定する
		parameter.put("forceTemplateLocale",	 Application.getHibikiApplication().getSystemLocale());
		parameter.put("invalidRecipientNotificationMail",
			tool.get("BinderNotify.failedToSendNotification.body", "BRD"));

		//title
		FormItem titleItem = BinderService.singleton.getTitleItem(smartForm);
		// The title is a lazy object: its toString reads the title item from the contents map when
		// a template prints it, so the same permission check applies as for any item. A form with
		// no title item yields "".
		if (titleItem != null) {
			final Integer titleItemId = titleItem.getId();
			parameter.put("title", new Object() {
				@Override
				public String toString() {
					return ObjectUtils.toString(map.get(titleItemId));
				}
			});
		} else {
			parameter.put("title", "");
		}

		// HookPoint
		BinderNotify notify = BinderNotifyService.getInstance().find(binder, this.id);
		NotifyActionHookPoints hp = BRD.getInstance().getNotifyHookPoints(binder, account);
		if (hp != null) {
			APINotifyContext notifyContext = new ServerNotifyContext(parameter, this, notify);
			// The hook's result is returned unchanged. Without hooks the result is OK, so
			// doMessage continues.
			return hp.beforeDoSend(notifyContext, document);
		}

		return ReturnType.OK;
	}

	/**
	 *
	 * ユーザに許可するコンテントアイテムのタイプ.
	 * <dl><dt>0</dt><dd>送信者の実アクセス権の範囲</dd>
	 * <dt>1</dt><dd>送信先の実アクセス権の範囲</dd>
	 * <dt>2</dt><dd>フォームのアクセス権</dd></dl>
	 */
	private static Integer availableItemType = null;
	/**
	 * ユーザに許可するコンテントアイテムのタイプを返す.
	 * @return コンテントアイテムのタイプ
	 */
	private static int getAvailableItemType() {
		// Reads "brd.binder.notify.available-items", default 0. On success the configured value is
		// returned directly. Only a failure stores 0 in availableItemType, after which later calls
		// return 0 without reading the configuration.
		if (availableItemType == null) {
			synchronized (BinderEventNotify.class) {
				if (availableItemType == null) {
					try {
						final Configuration config =  Application.getHibikiApplication().getSystemDefault();
						return config.getInt("brd.binder.notify.available-items", 0);
					} catch (Exception e) {
						log.error(null, e);
						availableItemType = 0;
					}
				}
			}
		}
		return availableItemType;
	}

	/**
	 * メール送信スレッド初期化後にコンテキストの再マージ処理を行う
	 * @param sendMsgThread
	 * @param ctx
	 */
	public void preMerge(MailImpl.SendTemplateMessageThread sendMsgThread,
			VelocityContext ctx) {
		// Runs per message in the mail thread. Account senders and recipients are wrapped under
		// the brd keys that permission checks read. String recipients (custom addresses) get no
		// recipient wrapper, so in recipient-based mode they see no items and no attachments.
		Object recipient = ctx.get("recipient");
		Object sender = ctx.get("sender");
		if(sender instanceof Account) {
			ctx.put(BRD_PARAM_SENDER, new _Account((Account) sender));
		}
		if (recipient instanceof Account) {
			ctx.put(BRD_PARAM_RECIPIENT, new _Account((Account) recipient));
		} else if (recipient instanceof String) {
			// TODO: 実アクセス権が有効かつ宛先がcustomRecipientsに入っている場合は
			// BinderServiceを利用して、正しいアクセス権のユーザかを判定する
		}

		try {
			// Attachments are resolved only after the wrappers are in the context, because
			// getFileAttachment checks each item against this context. Any error is logged and
			// leaves the thread's attachment setting untouched.
			Binder binder = BRD.getBinderFactory().loadBinder(this.getBinderId());
			_ContentsMap contentsMap = (_ContentsMap) ctx.get("contents");

			// アクセス権チェック後に添付ファイルを設定する
			Mail.FileAttachment[] attachment = getFileAttachment(binder, contentsMap, ctx);

			sendMsgThread.setFileAttachment(attachment);
		} catch (Exception e) {
			log.error(null, e);
		}
	}

	/**
	 * Maps form item id to an _Item for templates, using $contents.get(...) or the whole map as
	 * text. Items whose data cannot be read are logged and left out of the map.
	 */
	public static class _ContentsMap extends HashMap<Integer, _Item> {

		private static final long serialVersionUID = 4848867187290702441L;

		Binder binder;
		DataRecord record;
		SmartCabinet cabinet;
		HashMap<Integer, DocumentAuthorityChecker> checker_cache = new HashMap<Integer, DocumentAuthorityChecker>();
		_Item null_item = new _Item(this, null, null);
		/**
		 * When turned off, canDisplayIt shows every item that has a form item, skipping the
		 * account, document and item checks.
		 */
		private boolean checkPermissions = true;

		public _ContentsMap(Binder binder, SmartCabinet cabinet, DataRecord record) {
			this.binder = binder;
			this.cabinet = cabinet;
			this.record = record;

			SmartForm smartForm = cabinet.getForm();
			for (FormItem formItem : smartForm.getItemList()) {
				try {
					FormItemData formItemData = record.getData( formItem.getId() );
					_Item item = new _Item(this, formItem, formItemData);
					this.put( formItem.getId(), item );
				} catch( Exception e ) {
					log.warn("An error at FormItem: " + (formItem != null ? String.valueOf(formItem.getId()) : "null"), e);
				}
			}
		}

		public void setCheckPermissions(boolean onOff) {
			checkPermissions = onOff;
		}

		public _Item get(Integer key) {
			return super.get(key);
		}

		/**
		 * Get an item by its handle.
		 * A handle starting with a digit is an item-id, anything else is a handle.
		 * @param handle
		 * @return
		 */
		public _Item get(String handle) {
			// A handle starting with a digit is read as an item id, so "12" finds item 12 and "1a"
			// returns null. Anything else is looked up as an item handle. The handle must be
			// non-empty, because charAt(0) is read first.
			if (Character.isDigit(handle.charAt(0))) {
				try {
					return super.get(Integer.valueOf(handle));
				} catch (NumberFormatException e) {
					return null;
				}
			}
			FormItem f = cabinet.getForm().findItem(handle);
			if (f != null) {
				return super.get(f.getId());
			}
			return null;
		}

		@Override
		public String toString()
		{
			// Renders each visible item as a "title: value" line between two separator lines, in
			// HashMap order, using the thread's current Velocity context. Null items, comment
			// areas and empty dynamic labels are skipped. An item whose rendering throws adds
			// nothing further.
			VelocityContext ctx = HibikiVelocityEngine.getContext();
			StringBuffer result = new StringBuffer();
			result.append("====================\n");
			for (Map.Entry<Integer, _Item> element : entrySet()) {
				_Item item = element.getValue();
				// スキップ
				if (null == item.item || item.item instanceof NullItem) continue;
				if (!item.canDisplayIt(ctx)) continue;

				try {
					// スキップ
					if (item.getFormItem() instanceof CommentAreaItem) continue;
					// スキップ（空の動的ラベル）
					if(item.getFormItem() instanceof DynaChangeableLabelItem && item.getValue().equals("")) continue;

					result.append(item.getTitle());
					result.append(": ");
					result.append(item.getValue());
					result.append("\n");
				} catch( Exception e ) {
				}
			}
			result.append("====================\n");
			return result.toString();
		}
	}

	public static class _Item {

		_ContentsMap parent;
		FormItem item;
		FormItemData data;
		/**
		 * The fallback template path is built from the item's type descriptor; a descriptor "text"
		 * gives "/template/smartcab/View/items/text_text.vm".
		 */
		private static final String __template = "/template/smartcab/View/items/%TYPE%_text.vm";
		private final String template;

		_Item(_ContentsMap parent, FormItem item, FormItemData data) {
			this.parent = parent;
			this.item = item;
			this.data = data;

			// A form item that names its own "text" template wins over the fallback. With no form
			// item, the template is "".
			if (item instanceof AbstractFormItem
					 && ((AbstractFormItem)item).getVelocityTemplateName("text") != null) {
				template = ((AbstractFormItem)this.item).getVelocityTemplateName("text");
			} else {
				// fallback
				template = (item != null) ? __template.replaceFirst("%TYPE%", item.getTypeDescriptor()) : "";
			}
		}

		public FormItem getFormItem() {
			return this.item;
		}

		public FormItemData getItemData() {
			return this.data;
		}

		/**
		 * Returns "" when item or data is missing or the item is hidden, and falls back to the
		 * localized type name when the item has no title.
		 */
		public String getTitle() throws Exception{
			if (item == null || data == null) return "";

			final VelocityContext ctx = HibikiVelocityEngine.getContext();
			if (!canDisplayIt(ctx)) {
				return "";
			}
			return item.getTitle() == null ?item.getLocalizedTypeDescriptor() : item.getTitle();
		}

		/**
		 * Returns "" when item or data is missing, the item is hidden or the template does not
		 * exist. Otherwise the item's template is parsed in the shared thread context.
		 */
		public String getValue() throws Exception{
			if (item == null || data == null) return "";

			final VelocityContext ctx = HibikiVelocityEngine.getContext();
			if (!canDisplayIt(ctx)) {
				return "";
			}

			// These puts overwrite any "data" and "item" already in the shared thread context,
			// which the item template then reads.
			ctx.put("data",	data);
			ctx.put("item",	item);
			if (Velocity.resourceExists(template)) {
				return HibikiVelocityEngine.eval(ctx, "#parse(\"" + template + "\")\n");
			} else {
				log.warn("missing item template " + template);
				return "";
			}
		}

		/**
		 * Decides whether an item may be shown. Bit 0x001 of the available-items setting chooses
		 * the recipient over the sender as the account to check, and bit 0x002 passes the record
		 * to the item-level check. A setting of 3 checks the recipient with the record; 0 checks
		 * the sender without it. The document must also be viewable by that account.
		 */
		private boolean canDisplayIt(VelocityContext ctx) {
			if (item == null) {
				return false;
			}
			if (!parent.checkPermissions) {
				// 常に可視とする指定。
				return true;
			}
			Account checkTarget =null;

			int availableItemType  = BinderEventNotify.getAvailableItemType();
			if ((availableItemType & 0x001) != 0) {
				// Expects the Velocity context to hold an _Account under this key. preMerge and
				// sendChiwawa put one there for account recipients; without one nothing is shown.
				Object recipientWrapper = ctx.get(BRD_PARAM_RECIPIENT);
				if (!(recipientWrapper instanceof _Account)) {
					return false;
				}
				checkTarget = ((_Account)recipientWrapper).account;
			} else {
				// Relies on preMerge, sendChiwawa or sendHttpCall having put an _Account under the
				// sender key in this context.
				checkTarget = ((_Account)ctx.get(BRD_PARAM_SENDER)).account;
			}

			// A _SenderAccount is swapped for the real account with the same id, which is the
			// accountId set in doMessage. If that lookup fails, the check goes on with the
			// _SenderAccount itself.
			if(checkTarget instanceof _SenderAccount){
				try {
					checkTarget = Application.getHibikiApplication().getAccountManager().getAccountInstance(checkTarget.getId());
				} catch (Exception e) {
					log.error("cann't get Account by id:"+checkTarget.getId(),e );
				}
			}
			try {
				// A BinderException here is only logged, and the decision falls through to the
				// item-level check.
				boolean visible = parent.binder.getAuthorityChecker(checkTarget).getDocumentAuthorityChecker(parent.record).isViewable();
				if (!visible) {
					return false;
				}
			} catch (BinderException e) {
				log.error(null, e);
			}

			if ((availableItemType & 0x002) != 0) {
				return item.canDisplayIt(checkTarget, parent.cabinet, parent.record);
			} else {
				return item.canDisplayIt(checkTarget, parent.cabinet, null);
			}
		}

		@Override
		public String toString() {
			// Templates print the item through toString, so a rendering failure shows as "?".
			try {
				return getValue();
			} catch (Exception e) {
				log.error("getValue() failed", e);
				return "?";
			}
		}
	}

	/** MailVelocityContentに登録するためのAccountラッパー */
	public static class _Account {
		/** ラップするAccount */
		Account account;
		/**
		 * コンストラクタ.<br>
		 * @param account ラップするAccount
		 */
		_Account(Account account) {
			this.account = account;
		}
		/**
		 * Accountの名前を返す。
		 *
		 * @return 名前(String)
		 */
		public String getName() {
			// Null accounts and null names both render as "", which keeps template output free of
			// nulls.
			return account != null
					 && account.getName() != null ? account.getName() : "";
		}
		/**
		 * Accountのメールアドレスを返す。
		 *
		 * @return メールアドレス(String)
		 */
		public String getEmail() {
			return account != null
					&& account.getEmail() != null ? account.getEmail() : "";
		}
		/**
		 * AccountListを_Accountのリストに変換する。
		 *
		 * @param list 変換するAccountList
		 * @return AccountListを変換して作られたリスト
		 */
		private static List<_Account> convert(AccountList list) {
			// Keeps the list order. Group accounts are wrapped like users.
			List<_Account> result = new ArrayList<_Account>();
			for (Account account : list.getObjectList()) {
				result.add(new _Account(account));
			}
			return result;
		}
		/**
		 * アカウントのラップ名を返す。
		 *
		 * @return ラップ名(String)
		 */
		@Override
		public String toString() {
			// Printing the wrapper directly in a template shows the account name.
			return getName();
		}
	}

	/**
	 * Template view of a binder. Names fall back to "", and parent navigation is limited by the
	 * recipient's rights.
	 */
	public static class _Binder {

		private final Binder binder;

		public _Binder(Binder binder) {
			this.binder = binder;
		}

		public String getName() {
			// Binderがnullや親Binderがnullの場合考慮
			return binder != null && binder.getName() != null
					? binder.getName() : "";
		}

		/**
		 * Always returns a wrapper, never null, so templates can chain parent calls. A parent the
		 * current recipient cannot see becomes an empty wrapper whose name is "".
		 */
		public _Binder getParent() {
			// Binderがnullや親Binderがnullの場合考慮
			if (binder == null) {
				return new _Binder(null);
			} else {
				Binder parent = binder.getParent();
				if (parent == null) {
					return new _Binder(null);
				} else {
					// ユーザに参照権限がある場合のみ親Binderを返す
					BinderAuthorityChecker bac
							= parent.getAuthorityChecker(getAccount());
					return new _Binder(bac.isVisible() ? parent : null);
				}
			}
		}

		/**
		 * Reads the recipient from the thread's Velocity context. With no recipient wrapper
		 * present, it returns null and the authority check runs for a null account.
		 */
		private Account getAccount() {
			// 通知宛先ユーザを取得
			VelocityContext ctx = HibikiVelocityEngine.getContext();
			Object object = ctx.get(BRD_PARAM_RECIPIENT);
			if (object instanceof _Account) {
				return ((_Account) object).account;
			}
			// 取得できなかった場合にはnullを返す
			return null;
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	public static class _Hierarchy {
		private final APIDocument doc;
		private final String contextUrl;
		private final HierarchyInfo hInfo;

		public _Hierarchy(HierarchyInfo hInfo, APIDocument doc, String contextUrl) {
			this.hInfo = hInfo;
			this.doc = doc;
			this.contextUrl = contextUrl;
		}

		public String getUrl(long binderId, long recordId) {
			// The context URL and the query are joined with no separator added. Binder 12 and
			// record 45 give contextUrl +
			// "BRDFrame.do?func=document_detail&binderId=12&recordId=45".
			String context = "BRDFrame.do";
			final String url = contextUrl + context + "?func=document_detail&binderId=" + binderId + "&recordId=" + recordId;
			return url;
		}

		public String getParent() {
			try{
				// Returns "" when the hierarchy is disabled or missing, when the parent is a link
				// document, and on any exception, including the one raised when there is no
				// parent.
				if(null == hInfo || !hInfo.isEnable()){
					return "";
				}

				APIDocument parent = BinderService.singleton.getParent(doc);
				if(parent instanceof LinkDocument ){
					return "";
				}

				// A null display string is replaced by the localized record-id label. When the
				// node-name item is "9002", the label is also replaced if the binder has no title
				// item or cannot be found. The result is "label(url)".
				String label = parent.getItemDataDisplayString(hInfo.getNodeNameItem());
				//対象となるコンテントアイテムが選出できないときはIDを表示する
				if(null == label){
					label =  new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.Hierarchy.recordId.title", "BRD",parent.getRecordId());
				}
				//対象となるコンテントアイテムがタイトルのとき、親文書にタイトルがない場合はIDを表示する
				else if(String.valueOf(9002).equals(hInfo.getNodeNameItem())){
					Binder binder = BinderService.singleton.findById(doc.getBinderId());
						if(binder != null){
							if(BinderService.singleton.getTitleItem(binder) == null){
								label =  new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.Hierarchy.recordId.title", "BRD",parent.getRecordId());
							}
						}else{
							label =  new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.Hierarchy.recordId.title", "BRD",parent.getRecordId());
						}
				}
				return label+"("+getUrl(parent.getBinderId(), parent.getRecordId())+")";
			}catch (Exception ex){
				return "";
			}
		}

		/**
		 * Produces one "label(url)" line per child, skipping link documents, with the same label
		 * fallbacks as getParent. Returns "" when hierarchy is off, when there are no children, or
		 * on any exception.
		 */
		public String getChildren() {
			try{
				if(null == hInfo || !hInfo.isEnable()){
					return "";
				}

				StringBuilder content = new StringBuilder();
				List<APIDocument> children = BinderService.singleton.getChildren(doc);

				if(children == null || children.isEmpty()){
					return content.toString();
				}

				// The binder is looked up lazily, at most once per call, and only when a label
				// needs the title check.
				Binder binder = null;
				for(APIDocument child : children){
					if(child instanceof LinkDocument ){
						continue;
					}
					String label = child.getItemDataDisplayString(hInfo.getNodeNameItem());
					//対象となるコンテントアイテムが選出できないときはIDを表示する
					if(null == label){
						label = new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.Hierarchy.recordId.title", "BRD",child.getRecordId());
					}
					//対象となるコンテントアイテムがタイトルのとき、子文書にタイトルがない場合はIDを表示する
					else if(String.valueOf(9002).equals(hInfo.getNodeNameItem())){
						if(binder == null){
							binder = BinderService.singleton.findById(doc.getBinderId());
						}
						if(binder != null){
							if(BinderService.singleton.getTitleItem(binder) == null){
								label = new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.Hierarchy.recordId.title", "BRD",child.getRecordId());
							}
						}else{
							label = new HibikiMessageTool(SessionValidator.getRequestLocale()).get("Document.Hierarchy.recordId.title", "BRD",child.getRecordId());
						}
					}
					content.append(label+"("+getUrl(child.getBinderId(), child.getRecordId()) + ")" + "\n");
				}
				return content.toString();
			}catch (Exception ex){
				return "";
			}
		}
	}

	/**
	 * A minimal Account used as the From identity. Name, email and locale are fixed at
	 * construction, and the id is settable. Most queries return empty lists, null, false or 0, and
	 * the time zone is the system's.
	 */
	public static class _SenderAccount implements Account, Serializable{

		private final String name;
		private final String email;
		private final Locale locale;

		private int accountId = 0;

		public _SenderAccount(final InternetAddress internetAddress, final Locale locale) {
			this.email = internetAddress.getAddress();
			// The display name is the personal part of the address, falling back to the bare
			// address when that part is blank.
			this.name = StringUtil.defaultIfBlank(internetAddress.getPersonal(), this.email);
			this.locale = locale;
		}

		public _SenderAccount(final String name, final String email, final Locale locale) {
			this.name = name;
			this.email = email;
			this.locale = locale;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getEmail() {
			return email;
		}

		@Override
		public Locale getLocale() {
			return locale;
		}

		@Override
		public int getId() {
			// Stays 0 until doMessage sets it to the triggering account's id, which canDisplayIt
			// then uses to load the real account.
			return accountId;
		}

		public void setId(int accountId) {
			this.accountId = accountId;
		}

		public boolean canChangePassword() {
			return false;
		}

		@Override
		public boolean canSeeSubordinate(Account user) throws Exception {
			return false;
		}

		public void expireCachedbject() {

		}

		public AccountList getAdministratableAccountList() throws Exception {
			return new AccountList();
		}

		public AccountList getAllSubordinateUserAccountList() throws Exception {
			return new AccountList();
		}

		@Override
		public AccountList getAssignedAccountList() throws Exception {
			return new AccountList();
		}

		public AccountList getAssignedAccountListWithDisabledAccount() throws Exception {
			return new AccountList();
		}

		@Override
		public Object getAttribute(String name) throws Exception {
			return null;
		}

		public String getBaseDirectory() {
			return null;
		}

		@Override
		public Configuration getConfiguration() throws Exception {
			return null;
		}

		public String getDescription() {
			return null;
		}

		@Override
		public String getDescription(Locale locale) {
			return null;
		}

		@Override
		public String getLoginId() {
			return null;
		}

		public AccountList getMyAdministrators() throws Exception {
			return new AccountList();
		}

		@Override
		public String getName(Locale locale) {
			return name;
		}

		public String getPhoneticName() {
			return name;
		}

		@Override
		public String getPhoneticName(Locale locale) {
			return name;
		}

		@Override
		public int getPrimaryAssignedAccount() throws Exception {
			return 0;
		}

		@Override
		public int getRootAccount() throws Exception {
			return 0;
		}

		public int getSortOrder() {
			return 0;
		}

		@Override
		public int getStatus() {
			return 8;
		}

		@Override
		public AccountList getSubordinateAccountList(int depth) throws Exception {
			return new AccountList();
		}

		public Set<Integer> getSubordinateAccounts(int depth) throws Exception {
			return new AccountList().getIdSet();
		}

		@Override
		public AccountList getSubordinateGroupAccountList(int depth) throws Exception {
			return new AccountList();
		}

		@Override
		public Set<Integer> getSubordinateGroupAccounts(int depth) throws Exception {
			return new AccountList().getIdSet();
		}

		@Override
		public AccountList getSubordinateUserAccountList(int depth) throws Exception {
			return new AccountList();
		}

		public Set<Integer> getSubordinateUserAccounts(int depth) throws Exception {
			return new AccountList().getIdSet();
		}

		@Override
		public AccountList getSuperordinateAccountList(int depth) throws Exception {
			return new AccountList();
		}

		public AccountList getSuperordinateAccountListWithDisabledAccount(
				int depth) throws Exception {
			return new AccountList();
		}

		@Override
		public Set<Integer> getSuperordinateAccounts(int depth) throws Exception {
			return new AccountList().getIdSet();
		}

		@Override
		public TimeZone getTimeZone() {
			// Uses the system time zone, since this account has no settings of its own.
			return Application.getHibikiApplication().getSystemTimeZone();
		}

		@Override
		public int getType() {
			return 7;
		}

		public boolean hasSubordinateGroupAccount() throws Exception {
			return false;
		}

		@Override
		public boolean isInvisible() {
			return false;
		}

		@Override
		public boolean isSystemAdministrator() throws Exception {
			return false;
		}

		public void lock() throws Exception {

		}

		public void preloadCachedObject() {

		}

		public void removeAllAttributes() throws Exception {

		}

		public void removeAttribute(String name) throws Exception {

		}

		public void setAttribute(String name, Object o) throws Exception {

		}

		public void unlock() throws Exception {

		}

		public boolean verifyPassword(String password) {
			return false;
		}

		@Override
		public int compareTo(Object o) {
			// Every instance compares equal to any object.
			return 0;
		}

		public AccountList getAssignedProject() throws Exception {
			return new AccountList();
		}

		public AccountList getSuperior(Account.SuperiorType type) {
			return new AccountList();
		}

		public AccountList getSuperior() {
			return new AccountList();
		}

	}
}
