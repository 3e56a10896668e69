/*
 * Carries one delegation: group, delegate account, level, optional start and end date strings, a
 * valid flag and detail rows. Setting either date string also updates the matching DateSelector,
 * parsing the date part in the request session's time zone. isValid checks the inherited
 * SanctionData rules, id ranges that depend on the update flag, and that the start does not come
 * after the end.
 */
package jp.co.fenritia.hibiki.smartdb.sanction.data;

import java.io.Serializable;
import java.util.List;
import java.util.TimeZone;

import jp.co.fenritia.hibiki.smartdb.sanction.common.SanctionData;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.DateSelector;

public class SanctionDelegation extends SanctionData implements Serializable
{
	private static final long serialVersionUID = 1L;
	private long keyId = 0;
	private long delegId = 0;
	private Account group = null;
	private Account delegAccount = null;
	private long levelId = 0;
	private String delegStart = null;
	private String delegEnd = null;
	/**
	 * The selectors are created here and changed in place by the date setters, never replaced.
	 */
	private DateSelector delegStartSelector = new DateSelector();
	private DateSelector delegEndSelector = new DateSelector();
	private int validFlg = 0;
	private List<SanctionDelegDetail> details = null;
	
	
	public long getKeyId()
	{
		return keyId;
	}
	public void setKeyId(long keyId)
	{
		this.keyId = keyId;
	}
	public long getDelegId()
	{
		return delegId;
	}
	public void setDelegId(long delegId)
	{
		this.delegId = delegId;
	}
	public Account getGroup()
	{
		return group;
	}
	public void setGroup(Account group)
	{
		this.group = group;
	}
	public Account getDelegAccount()
	{
		return delegAccount;
	}
	public void setDelegAccount(Account delegAccount)
	{
		this.delegAccount = delegAccount;
	}
	public long getLevelId()
	{
		return levelId;
	}
	public void setLevelId(long levelId)
	{
		this.levelId = levelId;
	}

	public int getValidFlg()
	{
		return validFlg;
	}
	public void setValidFlg(int validFlg)
	{
		this.validFlg = validFlg;
	}
	public List<SanctionDelegDetail> getDetails()
	{
		return details;
	}
	public void setDetails(List<SanctionDelegDetail> details)
	{
		this.details = details;
	}
	
	public boolean isValid()
	{
		if(!super.isValid())
			return false;
		
		if(getUpdateFlg() != 1)
			//更新フラグが1の場合は、委任IDのチェックを行わない
			if(delegId < 1 ||
			   delegId > 999999999999999999L)
				return false;
		
		if(group == null)
			return false;
		
		// The delegate account may be missing only when the update flag is 2.
		if(delegAccount == null)
			if(getUpdateFlg() != 2)
				return false;
		
		// levelId is always required, between 1 and 9999999999, whatever the update flag.
		if(levelId < 1 ||
		   levelId > 9999999999L)
			return false;
	
		// Only 0 and 1 are accepted.
		if(validFlg != 0 &&
		   validFlg != 1)
			return false;		
		
		// The dates are compared as strings, so this orders them by time only when both share one
		// fixed-width year-month-day layout. The check is skipped if either date is missing.
		if(delegStart!=null && delegEnd!=null)
			if(delegStart.compareTo(delegEnd)>0)
				return false;
		
		return true;
	}
	
	public String getDelegStart()
	{
		return delegStart;
	}
	public void setDelegStart(String delegStart)
	{
		this.delegStart = delegStart;
		setSelectedDate(this.delegStartSelector, delegStart);
	}
	public String getDelegEnd()
	{
		return delegEnd;
	}
	public void setDelegEnd(String delegEnd)
	{
		this.delegEnd = delegEnd;
		setSelectedDate(this.delegEndSelector, delegEnd);
	}
	public DateSelector getDelegStartSelector()
	{
		return delegStartSelector;
	}
	public DateSelector getDelegEndSelector()
	{
		return delegEndSelector;
	}
	/**
	 * Null or "-" clears the selector. Any other value is cut at its first space and split on "-"
	 * into year, month and day, so it must begin with three numeric parts or the parsing throws.
	 */
	private void setSelectedDate(DateSelector selector, String strDate)
	{
		if(strDate == null || "-".equals(strDate))
			selector.setSelectedDate(null);
		else
		{
			Session session = SessionValidator.getRequestSession();
			// The request session's time zone is used when there is one; otherwise the
			// application's system time zone is used.
			TimeZone tz = session != null ? session.getTimeZone() : Application.getHibikiApplication().getSystemTimeZone();
			String[] ss = strDate.split(" ")[0].split("-");
			selector.setSelectedDate(tz, Integer.parseInt(ss[0]), 
					Integer.parseInt(ss[1]), Integer.parseInt(ss[2]), -1, -1, -1, false);
		}
	}
}
