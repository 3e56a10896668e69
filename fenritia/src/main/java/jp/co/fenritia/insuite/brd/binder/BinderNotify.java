/*
 * Holds one binder notification definition: its type, delivery message types, title, body,
 * attachments, sender, recipients, data filters, validity period, cron schedule and HTTP call
 * details. Recipients are kept as two Recipients objects inside a RecipientsSet, one variable and
 * one constant. expand resolves each object's roles, form items, account groups and custom
 * addresses into a concrete account list and address strings for a given binder, record and
 * sender. NotifyPropertyDisplayInfo reads messageTypes to decide which fields a display should
 * show.
 */
package jp.co.fenritia.insuite.brd.binder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.helper.CronProperties;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.utils.DateSelector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinderNotify implements Serializable
{
	private static final long	serialVersionUID	= 2649045617096219819L;
	private static Log			log					= LogFactory.getLog(BinderNotify.class);

	// レガシー対応のためにドキュメントの内部的な通知のIDを定義する。
	// 変更のないように注意すること。

	public static final String	TYPE_INSERT			= "insert";
	/**
	 * Together with insert and delete, this is one of the ids that isLegacyFormat treats as a
	 * legacy notification id.
	 */
	public static final String	TYPE_UPDATE			= "update";
	public static final String	TYPE_DELETE			= "delete";

	public static final String	TYPE_CRON			= "cron";

	/**
	 * The FROM_ values are the expected fromType strings, and nothing in this class checks them.
	 */
	public static final String	FROM_USER			= "user";
	public static final String	FROM_TEXT			= "text";
	public static final String	FROM_CUSTOM			= "custom";

	/**
	 * Built lazily from beginDate on the first getValidityTermBegin call; after that, setBeginDate
	 * no longer changes it, so the two can differ.
	 */
	private DateSelector      validityTermBegin = null;
	private DateSelector      validityTermEnd = null;

	// ID
    private String id;
    // 名前
    private String name;
	// 送信タイプ
	private String type;

	/**
	 * Starts from the binder defaults in SmartdbUtil, and NotifyPropertyDisplayInfo derives its
	 * display flags from this set.
	 */
	private Set<MessageType> messageTypes = SmartdbUtil.getBinderDefaultMessageTypes();

	// 送信内容
	private String content;
	// 件名
	private String title;
	/**
	 * Ids of attached file items; setAttachment keeps only positive parsed ids, while
	 * setFileItemId stores values as given.
	 */
	private List<Integer>	attachment			= new ArrayList<Integer>();

	// Fromの方法 (user, text, custom)
	private String				fromType;
	// Fromの内容 (アドレス / フォーム項目ID)
	private String				fromContent;

	// 送信先
	private RecipientsSet		to					= new RecipientsSet();

	// 通知有効
	private boolean				enableNotify		= false;
	// 自動通知有効
	private boolean				enableAuto			= false;
	// 宛先変更許可
	private boolean				enableUserEditRecipients = false;

	// 前のデータを使用
	private boolean				useBefore			= false;
	// 前のデータ抽出条件
	private FilterCondition		beforeFilterCondition = new FilterCondition();
	// データ抽出条件
	private FilterCondition		filterCondition		= new FilterCondition();

    // 有効期限開始日時
	private Date                beginDate;
	// 有効期限終了日時
	private Date                endDate;

	// HttpCall付加情報
	private HttpCallInfo httpCall = new HttpCallInfo();

	/**
	 * 有効期限開始日を取得
	 */
	public DateSelector getValidityTermBegin() {
		// The selector is created once, from whatever beginDate holds at that moment, which may be
		// null.
		if (validityTermBegin == null) {
			DateSelector dateSelector = new DateSelector();
			dateSelector.setSelectedDate(beginDate);
			validityTermBegin = dateSelector;
		}
		return validityTermBegin;
	}

	/**
	 * 有効期限開始日を設定
	 * @param validityTermBegin 有効期限開始日
	 */
	public void setValidityTermBegin(DateSelector validityTermBegin) {
		this.validityTermBegin = validityTermBegin;
	}

	/**
	 * 有効期限終了日を取得
	 */
	public DateSelector getValidityTermEnd() {
		// Same lazy pattern as the begin selector, seeded from endDate on the first call only.
		if (validityTermEnd == null) {
			DateSelector dateSelector = new DateSelector();
			dateSelector.setSelectedDate(endDate);
			validityTermEnd = dateSelector;
		}
		return validityTermEnd;
	}

	/**
	 * 有効期限終了日を設定
	 * @param validityTermEnd 有効期限終了日
	 */
	public void setValidityTermEnd(DateSelector validityTermEnd) {
		this.validityTermEnd = validityTermEnd;
	}

	// Scheduler
	private CronProperties		cronProperties		= new CronProperties(
															"dayOfMonth");

	public CronProperties getCronProperties()
	{
		return cronProperties;
	}

	public void setCronProperties(CronProperties cronProperties)
	{
		this.cronProperties = cronProperties;
	}

	/**
	 * Zero until setUpdAccountId is called, and getUpdAccount resolves it to an Account on every
	 * call.
	 */
	private int updAccountId = 0;

	private Date updDate = null;

	public Date getUpdDate()
	{
	    return updDate;
	}

	public String getFromType() {
	    return this.fromType;
	}
	public void setFromType(String fromType) {
	    this.fromType = fromType;
	}

	public String getFromContent() {
	    return this.fromContent;
	}
	public void setFromContent(String fromContent) {
	    this.fromContent = fromContent;
	}

	public RecipientsSet getTo() {
        return this.to;
    }
    public void setTo(RecipientsSet to) {
        this.to = to;
    }

	public List<Integer> getAttachment()
	{
		// Returns the live list, so a caller's changes alter this notification's attachments.
		return this.attachment;
	}

	public String getAttachmentAsString()
	{
		// Joins the ids with commas, so [3, 7] gives "3,7" and an empty list gives an empty
		// string.
		StringBuffer buf = new StringBuffer();

		if(this.attachment != null)
		{
			for(int i = 0; i < this.attachment.size(); i++)
			{
				if(i > 0)
				{
					buf.append(",");
				}
				buf.append(this.attachment.get(i));
			}
		}

		return buf.toString();
	}

	public void setAttachment(String attachment)
	{
		// Clears the list first, then parses the comma-separated ids: for "3,x,0,7", "x" fails to
		// parse and "0" is not positive, leaving [3, 7]. Integer.parseInt does not trim, so " 5"
		// is skipped too. A null argument just empties the list.
		this.attachment.clear();

		if(attachment != null)
		{
			String[] strIdArray = attachment.split(",");

			if(strIdArray != null)
			{
				for(String strId : strIdArray)
				{
					try
					{
						int fileItemId = Integer.parseInt(strId);

						if(fileItemId > 0)
						{
							this.attachment.add(fileItemId);
						}
					}
					// 不正な文字列はスキップ
					catch(NumberFormatException e)
					{
					}
				}
			}
		}
	}

	public int[] getFileItemId()
    {
	    // Unboxes each stored id into a new array, so changing the array does not touch the list.
	    int[] array = new int[this.attachment.size()];
	    for(int i = 0; i < this.attachment.size(); i++)
	    {
	        array[i] = this.attachment.get(i);
	    }
	    return array;
	}

	public void setFileItemId(int[] fileItemId)
	{
	    // Replaces the list's contents; null leaves it empty, and no positive-value filter is
	    // applied here.
	    this.attachment.clear();
	    if(fileItemId != null)
	    {
	        for(int i : fileItemId)
	        {
	            this.attachment.add(i);
	        }
	    }
	}

	public String getId()
	{
		return this.id;
	}

	public void setId(String id)
	{
		this.id = id;
	}
	/**
	 * @return 名前を取得します。
	 */
	public String getName() {
        return this.name;
    }
	/**
	 * @param name 名前を設定します。
	 */
	public void setName(String name) {
        this.name = name;
    }
	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getContent()
	{
		return this.content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public Account getUpdAccount()
	{
	    try
	    {
	        // Looks the id up through the application's account manager on every call; any
	        // exception yields null and is logged only at trace level.
	        return Application.getHibikiApplication().getAccountManager()
	                .getAccountInstance(this.updAccountId);
	    }
	    catch(Exception e)
	    {
	        if(log.isTraceEnabled())
	        {
	            log.trace(e.getMessage());
	        }
	        return null;
	    }
	}

	public void setUpdAccountId(int updAccountId)
	{
	    this.updAccountId = updAccountId;
	}

	public void setUpdDate(Date updDate)
	{
	    this.updDate  = updDate;
	}

	public boolean isEnableAuto()
	{
		return this.enableAuto;
	}

	public void setEnableAuto(boolean enableAuto)
	{
		this.enableAuto = enableAuto;
	}

	public boolean isEnableNotify()
	{
		return this.enableNotify;
	}

	public void setEnableNotify(boolean enableNotify)
	{
		this.enableNotify = enableNotify;
	}

	public boolean isEnableUserEditRecipients() {
	    return this.enableUserEditRecipients;
	}
	public void setEnableUserEditRecipients(boolean enableUserEditRecipients) {
	    this.enableUserEditRecipients = enableUserEditRecipients;
	}

	/**
	 * @return 前のデータを使用を取得します。
	 */
	public boolean isUseBefore()
	{
		return this.useBefore;
	}

	/**
	 * @param useBefore
	 *            前のデータを使用を設定します。
	 */
	public void setUseBefore(boolean useBefore)
	{
		this.useBefore = useBefore;
	}

	/**
	 * @return 前のデータの抽出条件を取得します。
	 */
	public FilterCondition getBeforeFilterCondition()
	{
		return this.beforeFilterCondition;
	}

	/**
	 * @param beforeFilterCondition
	 *            前のデータの抽出条件を設定します。
	 */
	public void setBeforeFilterCondition(FilterCondition beforeFilterCondition)
	{
		this.beforeFilterCondition = beforeFilterCondition;
	}

	public FilterCondition getFilterCondition()
	{
		return this.filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition)
	{
		this.filterCondition = filterCondition;
	}

	/**
     * @return 有効期限開始日時
     */
    public Date getBeginDate() {
        return this.beginDate;
    }

    /**
     * @param beginDate 有効期限開始日時
     */
    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * @return 有効期限終了日時
     */
    public Date getEndDate() {
        return this.endDate;
    }

    /**
     * @param endDate 有効期限終了日時
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * 有効期間外かどうか
     */
    public boolean isIncapablePeriod() {
        // Both bounds are optional, and a null date means no limit on that side. With beginDate
        // set to tomorrow the result is true. A bound exactly equal to now counts as inside the
        // period, because neither after nor before holds.
        Date now = new Date();

        if((this.beginDate != null) && this.beginDate.after(now)) {
            // 開始日時前
            return true;
        }
        if((this.endDate != null) && this.endDate.before(now)) {
            // 終了日時後
            return true;
        }

        return false;
    }

    /**
     * レガシー形式の通知IDかどうか
     */
    public static boolean isLegacyFormat(String notifyId) {
        // notifyId must not be null, and the comparison is exact and case-sensitive, so "Insert"
        // is not treated as legacy.
        return notifyId.equals(TYPE_INSERT) || notifyId.equals(TYPE_UPDATE) || notifyId.equals(TYPE_DELETE);
    }

    /**
     * Pairs two Recipients objects; BinderNotify.expand expands both in place, so neither may be
     * null at that point.
     */
    public static class RecipientsSet implements Serializable {
        private static final long serialVersionUID = 3996612307803260304L;

        /** 定義位置の定数 */
        public static final String VARIABLE = "variable";
        public static final String CONSTANT = "constant";

        /** CABで定義された送信先（ドキュメント作成時に毎回計算し直す） */
        private Recipients variable = new Recipients();
        /** CABで定義された送信先（ドキュメント作成時に定義されている） */
        private Recipients constant = new Recipients();

        public boolean isEmpty() {
            // The set is empty only when each half is null or reports isEmpty, so one non-empty
            // half is enough to return false.
            boolean exist = false;

            exist |= (this.variable != null) && (!this.variable.isEmpty());
            exist |= (this.constant != null) && (!this.constant.isEmpty());

            return (!exist);
        }

        public boolean isEmptyExpanded() {
            // Checks only the expanded fields of each half, so the result can be true while roles
            // or form items are set but not yet expanded.
            boolean exist = false;

            exist |= (this.variable != null) && (!this.variable.isEmptyExpanded());
            exist |= (this.constant != null) && (!this.constant.isEmptyExpanded());

            return (!exist);
        }

        /**
         * @return 動的なCABで定義された送信先を取得します。
         */
        public Recipients getVariable() {
            return this.variable;
        }

        /**
         * @param variable 動的なCABで定義された送信先を設定します。
         */
        public void setVariable(Recipients variable) {
            this.variable = variable;
        }

        /**
         * @return 固定されたCABで定義された送信先を取得します。
         */
        public Recipients getConstant() {
            return this.constant;
        }

        /**
         * @param constant 固定されたCABで定義された送信先を設定します。
         */
        public void setConstant(Recipients constant) {
            this.constant = constant;
        }
    }

    /**
     * Recipient sources are account groups, role names, form item handles, literal custom strings,
     * and form item handles whose text holds addresses. expand turns these sources into account
     * and customString.
     */
    public static class Recipients implements Serializable {
	private static final long serialVersionUID = -3105425540781931853L;

	/** アカウント **/
	private AccountList			account;

	// Local グループ (Role)
	private String[]			role;

	// Local グループ (FormItem)
	private String[]			formItem;

	// Address
	private String[]			customString;

	// Address Form Item
	private String[]			customFormItem;

	public boolean isEmpty() {
	    // Counts every source, so a single role name or form item handle is enough to make the
	    // recipients non-empty.
	    boolean exist = false;

	    exist |= (this.role != null) && (0 < this.role.length);
	    exist |= (this.formItem != null) && (0 < this.formItem.length);
	    exist |= (this.account != null) && (0 < this.account.size());
	    exist |= (this.customString != null) && (0 < this.customString.length);
	    exist |= (this.customFormItem != null) && (0 < this.customFormItem.length);

	    return (!exist);
	}

	public boolean isEmptyExpanded() {
	    // Looks only at account and customString, the two fields that expand fills.
	    boolean exist = false;

	    exist |= (this.account != null) && (0 < this.account.size());
	    exist |= (this.customString != null) && (0 < this.customString.length);

	    return (!exist);
	}

	/**
	 * 送信先を展開する。
	 *
	 * @param binder
	 * @param record
	 * @param sender
	 */
	public void expand(Binder binder, DataRecord record, Account sender) {
            // 送信先の展開（アカウントリスト）
            this.account = this.getAllAccount(binder, record, sender);
            // 送信先の展開（カスタムの文字列による送信先）
            try {
                // account has already been replaced at this point. getAllCustom reads the current
                // customString and merges it into the result, so customString grows to include
                // form item addresses. If it throws, customString keeps its old value and the
                // error is logged.
                this.customString = this.getAllCustom(binder, record, sender);
            }
            catch(BinderException e) {
                log.error(null, e);
            }

        }

        /**
         * Merges literal customString entries with addresses read from visible text form items
         * through a HashSet, so duplicates disappear and order is not kept. For customString ["p"]
         * and an item text "q, p", split and strip give q and p, and the result holds p and q.
         * With nothing found it returns a zero-length array, never null.
         */
        private String[] getAllCustom(Binder binder, DataRecord record, Account sender) throws BinderException {
	    String[] result = new String[0];
	    Set<String> customRecipients = new HashSet<String>();

	    if(this.customString != null) {
	        customRecipients.addAll(Arrays.asList(this.customString));
	    }
	    {
	        // binder and its cabinet are dereferenced here even when customFormItem is null, so
	        // both must be present.
	        SmartForm smartForm = binder.getSmartCabinet().getForm();
	        if(this.customFormItem != null) {
	            for(String itemHandle : this.customFormItem) {
	                FormItem formItem = smartForm.findItem(itemHandle);
	                // Items missing from the form, a null record, and items the sender cannot
	                // display contribute nothing, and only TextData values are read.
	                if((formItem != null) && (record != null) && formItem.canDisplayIt(sender, binder.getSmartCabinet(), record)) {
	                    Object data = record.getData(formItem.getId());
	                    if(data instanceof TextData) {
	                        TextData _data = (TextData) data;
	                        String address = _data.getValue();
	                        if(address != null) {
	                            customRecipients.addAll(Arrays.asList(StringUtils.stripAll(StringUtils.split(address, ','))));
	                        }
	                    }
	                }
	            }
	        }
	    }

	    if(customRecipients.size() > 0) {
	        result = customRecipients.toArray(new String[customRecipients.size()]);
	    }
            return result;
        }

	/**
	 * Local Group から送信先のアカウントリストを取得する
	 *
	 * @param binder
	 * @param record
	 * @param sender
	 * @return 送信先のアカウントリスト
	 */
	private AccountList getAllAccount(Binder binder, DataRecord record, Account sender)
	{
		// The map is built from the fields as they were before expand assigns the result, so the
		// current account list, roles and form items all feed BinderService's resolution.
		Map<String, BinderLocalGroup> map = getMap();

		BinderService service = BinderService.singleton;
		return service.getAllLocalGroupAccountList(map, binder, record, sender);
	}

	public AccountList getAccount()
	{
		// A null list is replaced by an empty one; otherwise the sorted flag is cleared and the
		// list is re-sorted in place on every call.
		if (this.account == null)
		{
			this.account = new AccountList();
		}
		else
		{
			this.account.setSorted(false);
			AccountList.sort(this.account, true);

		}

		return this.account;
	}

	public void setAccount(AccountList account)
	{
		this.account = account;
	}

	/**
	 * Local Group の項目を取得する
	 *
	 * @return Map
	 */
	public Map<String, BinderLocalGroup> getMap()
	{
		BinderService service = BinderService.singleton;

		// On a shared key the later putAll wins, so role entries override account-list entries and
		// form item entries override both.
		Map<String, BinderLocalGroup> map = new HashMap<String, BinderLocalGroup>();

		// 部署・個人分
		map.putAll(service.getLocalGroupMap_AccountList(this.account));
		// Role
		map.putAll(service.getLocalGroupMap_Role(this.role));
		// FormItem
		map.putAll(service.getLocalGroupMap_FormItem(this.formItem));

		return map;
	}

	public void setMap(Binder binder, Map<String, BinderLocalGroup> map)
	{
		List<String> _role = new ArrayList<String>();
		List<String> _formItem = new ArrayList<String>();

		// Sorts each key into one of three kinds: the account-list type key, keys starting with
		// FORMITEM, and role names, which cover every other key.
		Iterator<String> it = map.keySet().iterator();

		while (it.hasNext())
		{
			String key = it.next();

			// AccountList
			if (key.equals(BinderLocalGroup.TYPE_ACCOUNT_LIST))
			{
				BinderLocalGroup group = map.get(key);
				try
				{
					// Record and sender are null here; on BinderException, account keeps its
					// previous value.
					this.account = group.getMember(binder, null, null);
				}
				catch (BinderException e)
				{
					log.error(null, e);
				}
			}
			// FormItem
			else if (key.startsWith("FORMITEM"))
			{
				// Takes the second colon-separated part, so "FORMITEM:12" gives "12"; such keys
				// must contain a colon, or param[1] throws.
				String[] param = key.split(":");
				_formItem.add(param[1]);
			}
			// Role
			else
			{
				_role.add(key);
			}
		}

		// Roles and form items are always replaced, with zero-length arrays when no key matched,
		// while account changes only when the account-list key is present.
		setRole(_role.toArray(new String[_role.size()]));
		setFormItem(_formItem.toArray(new String[_formItem.size()]));
	}

	public void setRole(String[] builtin)
	{
		this.role = builtin;
	}

	public String[] getRole()
	{
		return this.role;
	}

	/**
	 * @param formItem
	 *            formItemを設定します。
	 */
	public void setFormItem(String[] formItem)
	{
		this.formItem = formItem;
	}

	/**
	 * @return formItemを取得します。
	 */
	public String[] getFormItem()
	{
		return this.formItem;
	}

	public String[] getCustomString() {
            return this.customString;
        }

	public String getCustomStringAsString()
	{
		// Commons-lang join gives "p,q" for ["p", "q"] and null for a null array.
		return StringUtils.join(this.customString, ',');
	}

	public void setCustomString(String[] customString) {
            this.customString = customString;
        }

	public String[] getCustomFormItem() {
	    return this.customFormItem;
	}

	public void setCustomFormItem(String[] customFormItem) {
	    this.customFormItem = customFormItem;
	}

    }

    public void expand(Binder binder, DataRecord record, Account sender) {
        // The variable recipients are expanded before the constant ones, and both halves of to
        // must be non-null.
        this.to.getVariable().expand(binder, record, sender);
        this.to.getConstant().expand(binder, record, sender);

    }

    @Override
    public String toString()
    {
        // defaultString turns a null name into an empty string, while a null type or id prints as
        // "null".
        return String.format("%s [BinderNotify type=%s id=%s]", StringUtils.defaultString(this.name), this.type, this.id); //$NON-NLS-1$
    }

    public Set<MessageType> getMessageTypes() {
        return this.messageTypes;
    }

    public void setMessageTypes(Set<MessageType> messageTypes) {
        this.messageTypes = messageTypes;
    }

    public HttpCallInfo getHttpCall() {
        return this.httpCall;
    }

    public void setHttpCall(HttpCallInfo httpCall) {
        this.httpCall = httpCall;
    }

    /**
     * プロパティ表示情報取得
     */
    public NotifyPropertyDisplayInfo getPropertyDisplayInfo() {
        // Builds a new snapshot on every call, so later changes to messageTypes show up only
        // through a new call.
        return new NotifyPropertyDisplayInfo(this);
    }

    /**
     * プロパティ表示情報
     */
    public static class NotifyPropertyDisplayInfo {

        /** 表示対象項目 */
        private boolean showSender;
        private boolean showCustomSender;
        private boolean showRecipient;
        private boolean showCustomRecipient;
        private boolean showTitle;
        private boolean showBody;
        private boolean showAttaches;
        private boolean showHttpCall;

        /**
         * コンストラクタ
         */
        private NotifyPropertyDisplayInfo(BinderNotify notify) {
            // Flags are only ever set, never cleared, so they add up across types: {MAIL, HTTP}
            // turns on all the mail flags plus showHttpCall, and CHIWAWA alone shows only title,
            // body and recipient. Types matching none of the three set nothing. messageTypes must
            // not be null.
            for(MessageType type : notify.getMessageTypes()) {
                if(MessageType.MAIL.equals(type)) {
                    this.showTitle = true;
                    this.showBody = true;
                    this.showAttaches = true;
                    this.showRecipient = true;
                    this.showCustomRecipient = true;
                    this.showSender = true;
                    this.showCustomSender = true;
                }
                else if(MessageType.CHIWAWA.equals(type)) {
                    this.showTitle = true;
                    this.showBody = true;
                    this.showRecipient = true;
                }
                else if(MessageType.HTTP.equals(type)) {
                    this.showHttpCall = true;
                }
            }
        }

        /**
         * @return the showHttpCall
         */
        public boolean isShowHttpCall() {
            return this.showHttpCall;
        }

        /**
         * @return the showSender
         */
        public boolean isShowSender() {
            return this.showSender;
        }
        /**
         * @return the showCustomSender
         */
        public boolean isShowCustomSender() {
            return this.showCustomSender;
        }
        /**
         * @return the showRecipient
         */
        public boolean isShowRecipient() {
            return this.showRecipient;
        }
        /**
         * @return the showCustomRecipient
         */
        public boolean isShowCustomRecipient() {
            return this.showCustomRecipient;
        }
        /**
         * @return the showTitle
         */
        public boolean isShowTitle() {
            return this.showTitle;
        }
        /**
         * @return the showBody
         */
        public boolean isShowBody() {
            return this.showBody;
        }
        /**
         * @return the showAttaches
         */
        public boolean isShowAttaches() {
            return this.showAttaches;
        }
    }

}
