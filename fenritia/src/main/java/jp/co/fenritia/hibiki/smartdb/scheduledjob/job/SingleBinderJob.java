/*
 * Base for scheduled jobs tied to a single binder: it reads, checks, stores and applies settings
 * for who runs the job and who gets the result mail. parseHttpParameters fills the fields from the
 * edit form, validate checks them, and getProps/setProps write and read the same fields as JSON.
 * The rule for which fields count is the same in every method: the executor id only when
 * executorType is "specifiedExecutor", and recipient data only when sendSuccessMail or
 * sendFailMail (from the superclass) is set. When the job runs, getExecutor and getMailRecipients
 * turn the stored values into accounts, and the binder is loaded lazily through getBinder.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.job;

import com.google.common.base.Joiner;
import com.google.common.collect.Multimap;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.AbstractJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobUtil;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.Recipients;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMessages;

/**
 * ScheduledJobの抽象クラス<br>
 */
@SuppressWarnings("serial")
public abstract class SingleBinderJob extends AbstractJob {
    
    /**
     * BinderId
     */
    private String binderKey;
    
    /**
     * バインダのキャッシュ
     */
    private Binder binder;
    
    /**
     * Looks up the binder by getOwnerObjectId() on the first call and caches it, so later calls
     * return the field without another DAO query; a missing binder raises a RuntimeException.
     */
    public Binder getBinder() {
        if (binderLoadded) return binder;
        
        binderLoadded = true;
        binder = BRD.getBinderDAO().findById(getOwnerObjectId());
        if (binder == null) {
            throw new RuntimeException("Binder is not found.(binderId=" + getOwnerObjectId() +")");
        }
        return binder;
    }

    
    /**
     * パラーメータ
     * => executorType : 実行ユーザーの種類
     * => specifiedExecutorMid : 指定したユーザーのMid
     * => sendSuccessMail : 実行成功のメールを送付するか	
     * => sendFailMail : 実行失敗のメールを送付するか
     * => recipientsTypes : 受信者の種類
     * => specifiedRecipientsMids : 指定された受信ユーザのメンバID
     * => specifiedMailAddressesString[] : 指定された受信ユーザのメール（テーブルエリアで入力する時、くり返すで対応する）
     */

    //パラーメータ（パースする）
    private static final String executorType_updAccount = "updAccount";
    private static final String executorType_specifiedExecutor = "specifiedExecutor";
    /**
     * Defaults to running as the update account; parseHttpParameters and setProps overwrite this
     * with the stored or submitted value.
     */
    private String executorType = executorType_updAccount;
    private int specifiedExecutorMid;
    
    /**
     * Has the same value "updAccount" as executorType_updAccount, but it is matched against
     * recipientsTypes, not executorType.
     */
    private static final String recipients_updAccount = "updAccount";
    private static final String recipientsType_binderAdmin = "binderAdmin";
    private static final String recipientsType_binderDesigner = "binderDesigner";
    private static final String recipientsType_specifiedRecipients = "specifiedRecipients";
    private static final String recipientsType_specifiedMailAddresses = "specifiedMailAddresses";
    /**
     * By default only the update account gets mail. The empty arrays let validate and
     * getMailRecipients read lengths and contents without null checks when a recipient type was
     * never chosen.
     */
    private String[] recipientsTypes = new String[]{recipients_updAccount};
    private int[] specifiedRecipientsMids = {};
    private String[] specifiedMailAddressesStrings = {};
    
    /**
     * Tells getBinder whether the DAO lookup has already been done, so the cache does not depend
     * on binder being non-null.
     */
    private boolean binderLoadded = false;
    

    @Override
    public void parseHttpParameters(HttpServletRequest req) {
        // The superclass runs first, before this method reads the sendSuccessMail/sendFailMail
        // fields it inherits.
        super.parseHttpParameters(req);
        
        executorType = req.getParameter("job.executorType");
        if (executorType_specifiedExecutor.equals(executorType)) {
            String strMid = req.getParameter("job.specifiedExecutorMid");
            // An empty mid keeps the earlier value (0 by default), which validate reports as a
            // missing executor. A non-numeric value throws NumberFormatException from parseInt.
            if (! StringUtils.isEmpty(strMid)) {
            	specifiedExecutorMid = Integer.parseInt(strMid);
            }
        }
        if (sendSuccessMail || sendFailMail) {
        	// getParameterValues returns null when no type was submitted; validate turns that null
        	// into the "recipients empty" message.
        	recipientsTypes = req.getParameterValues("job.recipientsTypes");
        	if (JobUtil.contains(recipientsTypes, recipientsType_specifiedRecipients)) {
        		String[] strMids = req.getParameterValues("job.specifiedRecipientsMids");
        		// When no mids are posted, the earlier array (empty by default) stays, and
        		// validate flags it as empty.
        		if (strMids != null) {
        			specifiedRecipientsMids = new int[strMids.length];
        			for (int i = 0 ; i < strMids.length ; i++) {
        				specifiedRecipientsMids[i] = Integer.parseInt(strMids[i]);
        			}
        		}
        	}
        	if (JobUtil.contains(recipientsTypes, recipientsType_specifiedMailAddresses)) {
        		specifiedMailAddressesStrings = req.getParameterValues("job.specifiedMailAddressesStrings");
        		// Turned into an empty array so the length check in validate works.
        		if (specifiedMailAddressesStrings == null) {
        			specifiedMailAddressesStrings = new String[0];
        		}
        	}
        }
    }
    @Override
    public final String getEditVm() {
        // Builds the template path from the type descriptor; for a descriptor "foo" the result
        // ends in "edit/foo.vm".
        return "/template/smartdb/scheduledjob/job/edit/" + this.getTypeDescriptor() + ".vm";
    }
    @Override
    public String getResultVm() {
        return null;
    }
	@Override
	public Category getCategory() {
		return Category.BINDER;
	}
	
	@Override
	public ActionMessages validate() throws Exception {
		// Adds to the superclass messages, so errors from both levels come back together.
		ActionMessages messages = super.validate();
		// 実行者を選択している場合、指定ユーザのIDが入っていること	
		if (executorType_specifiedExecutor.equals(executorType)) {
			// 0 stands for "not chosen", because that is the int default and parseHttpParameters
			// leaves it alone on empty input.
			if (specifiedExecutorMid == 0) {
				messages.add("job.specifiedExecutorMid", new HibikiActionMessage("ScheduledJob.job.message.exector.specifiedExecutorMid.empty", "ScheduledJob"));
			}
		}
		
		if (sendSuccessMail || sendFailMail) {
			// 受信者の種類がひとつも選択されていないかをチェックする
			if (recipientsTypes == null || recipientsTypes.length == 0) {
				messages.add("job.recipients", new HibikiActionMessage("ScheduledJob.job.message.sendMail.recipients.empty", "ScheduledJob"));
			} else {
				// 受信者の種類「指定したユーザ」がチェックされている時、受信ユーザが一人も選択されていないかをチェックする
				if (JobUtil.contains(recipientsTypes, recipientsType_specifiedRecipients)) {
					if (specifiedRecipientsMids.length == 0) {
						messages.add("job.specifiedRecipientsMids", new HibikiActionMessage("ScheduledJob.job.message.sendMail.specifiedRecipientsMids.empty", "ScheduledJob"));
					}
				}
				// 受信者の種類「メールアドレス指定」がチェックされている時、以下のチェックを行う
				if (JobUtil.contains(recipientsTypes, recipientsType_specifiedMailAddresses)) {
					String property = "job.specifiedMailAddressesStrings";
					if (specifiedMailAddressesStrings.length == 0) {
						messages.add(property, new HibikiActionMessage("ScheduledJob.job.prop.sendMail.recipients.type.specifiedMailAddresses.empty", "ScheduledJob"));
					} else {
						// Sorts the addresses into the keys "invalid" and "noTrust". A Guava
						// Multimap returns an empty collection, never null, for a key that is
						// absent, so the isEmpty checks below need no null guard.
						Multimap<String, String> map = JobUtil.validateEmails(specifiedMailAddressesStrings);
						Collection<String> invalidMails = map.get("invalid");
						if (! invalidMails.isEmpty()) {
							String msgKey = "ScheduledJob.job.prop.sendMail.recipients.type.specifiedMailAddresses.invalidEmail";
							// All bad addresses go into one message argument, joined with <BR>;
							// two bad entries "a" and "b" become "a<BR>b".
							messages.add(property, new HibikiActionMessage(msgKey, "ScheduledJob", new String[] { Joiner.on("<BR>").join(invalidMails) }));
						}
						Collection<String> noTrustMails = map.get("noTrust");
						if (! noTrustMails.isEmpty()) {
							String msgKey = "ScheduledJob.job.prop.sendMail.recipients.type.specifiedMailAddresses.noTrustEmail";
							messages.add(property, new HibikiActionMessage(msgKey, "ScheduledJob", new String[] { Joiner.on("<BR>").join(noTrustMails) }));
						}
					}
				}
			}
		}
		
		return messages;
	}
	
	@Override
	public JSONObject getProps() {
		// Writes a key only when the condition for that field holds. setProps reads under the same
		// conditions, and json-lib getString/getJSONArray throw on a missing key, so the two
		// methods must stay in step.
		JSONObject props = super.getProps();
		props.put("executorType", executorType);
		if (executorType_specifiedExecutor.equals(executorType)) {
			props.put("specifiedExecutorMid", specifiedExecutorMid);
		}
		if (sendSuccessMail || sendFailMail) {
			props.put("recipientsTypes", JSONArray.fromArray(recipientsTypes));
			if (JobUtil.contains(recipientsTypes, recipientsType_specifiedRecipients)) {
				// JSONArray.fromArray takes objects, so the int[] is first boxed to Integer[].
				props.put("specifiedRecipientsMids", JSONArray.fromArray(JobUtil.toIntegerArray(specifiedRecipientsMids)));
			}
			if (JobUtil.contains(recipientsTypes, recipientsType_specifiedMailAddresses)) {
				props.put("specifiedMailAddressesStrings", JSONArray.fromArray(specifiedMailAddressesStrings));
			}
		}
		return props;
	}
	@Override
	public void setProps(JSONObject props) {
		// The superclass restores sendSuccessMail/sendFailMail first, and the recipient branch
		// below depends on them.
		super.setProps(props);
		executorType = props.getString("executorType");
		if (executorType_specifiedExecutor.equals(executorType)) {
			specifiedExecutorMid = props.getInt("specifiedExecutorMid");
		}
		if (sendSuccessMail || sendFailMail) {
			recipientsTypes = JobUtil.toStringArray(props.getJSONArray("recipientsTypes"));
			if (JobUtil.contains(recipientsTypes, recipientsType_specifiedRecipients)) {
				specifiedRecipientsMids = JobUtil.toIntArray(props.getJSONArray("specifiedRecipientsMids"));
			}
			if (JobUtil.contains(recipientsTypes, recipientsType_specifiedMailAddresses)) {
				specifiedMailAddressesStrings = JobUtil.toStringArray(props.getJSONArray("specifiedMailAddressesStrings"));
			}
		}
	}
	
	@Override
	public Account getExecutor() {
		Account executor = null;
		// Any executorType other than "updAccount", null included, goes to the mid lookup.
		if (executorType_updAccount.equals(executorType)) {
			executor = updAccount;
		} else {
			try {
				// A failed lookup is swallowed, so callers get null, not an exception.
				executor = Application.getHibikiApplication().getAccountManager().getAccountInstance(specifiedExecutorMid);
			} catch (Exception ignore) {
			}
		}
		return executor;
	}
	
	@Override
	public Recipients getMailRecipients() {
		// Adds recipients from each selected type in turn; several types can be selected together.
		Recipients recipients = new Recipients();
		
		if (JobUtil.contains(recipientsTypes, recipients_updAccount)) {
			recipients.add(updAccount);
		}
		if (JobUtil.contains(recipientsTypes, recipientsType_binderAdmin)) {
			// Triggers the lazy binder load, which throws if the binder no longer exists.
			recipients.addAll(getBinder().getAdminList());
		}
		if (JobUtil.contains(recipientsTypes, recipientsType_binderDesigner)) {
			try {
				// A RoleException is ignored, so binder designers are left out and the other
				// recipients are still returned.
				recipients.addAll(getBinder().getFormDesignerList());
			} catch (RoleException ignore) {
			}
		}
		if (JobUtil.contains(recipientsTypes, recipientsType_specifiedRecipients)) {
			recipients.addAll(specifiedRecipientsMids);
		}
		if (JobUtil.contains(recipientsTypes, recipientsType_specifiedMailAddresses)) {
			recipients.addAll(specifiedMailAddressesStrings);
		}
		
		return recipients;
	}
	
	// Property Getter Setter

	public String getExecutorType() {
		return executorType;
	}
	public void setExecutorType(String executorType) {
		this.executorType = executorType;
	}
	public int getSpecifiedExecutorMid() {
		return specifiedExecutorMid;
	}
	public void setSpecifiedExecutorMid(int specifiedExecutorMid) {
		this.specifiedExecutorMid = specifiedExecutorMid;
	}
	public String[] getRecipientsTypes() {
		return recipientsTypes;
	}
	public void setRecipientsTypes(String[] recipientsTypes) {
		this.recipientsTypes = recipientsTypes;
	}
	public int[] getSpecifiedRecipientsMids() {
		return specifiedRecipientsMids;
	}
	public void setSpecifiedRecipientsMids(int[] specifiedRecipientsMids) {
		this.specifiedRecipientsMids = specifiedRecipientsMids;
	}
	public String[] getSpecifiedMailAddressesStrings() {
		return specifiedMailAddressesStrings;
	}
	public void setSpecifiedMailAddressesStrings(
			String[] specifiedMailAddressesStrings) {
		this.specifiedMailAddressesStrings = specifiedMailAddressesStrings;
	}

}
