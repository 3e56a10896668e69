/*
 * Holds the settings for marking documents as read: an on/off switch, automatic or manual marking
 * with an optional delay, a validity period, whether documents become unread again on update, and
 * two display flags for reader information. The two display getters combine the switch, the flags
 * and an optional viewer account list. The account-taking variants grant access when the account
 * is a listed viewer or one of a listed viewer's subordinates. Turning the switch off also resets
 * both display flags and empties the viewer list, so re-enabling needs them set again.
 */
package jp.co.fenritia.hibiki.smartdb.docread;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.utils.DAMessageTool;

import org.apache.commons.lang.StringUtils;
import org.jfree.util.Log;

public class DocumentReadDefinition {
	public static final boolean DEFAULT_READING_ENABLED = false;
	private boolean enable;
	private boolean autoRead = true;		/* 自動既読 */
	private String validDays;
	private String autoReadSeconds;

	private boolean readerSumDisplayInDoc = false;	/* 既読一覧に全ユーザの人数のみ表示 */
	private boolean readerInfoShow = false;	/* 既読情報の詳細を表示 */
	private boolean unreadWhenDocUpdate=true;

	/**
	 * Null or empty means no viewers beyond what the readerInfoShow flag grants to everyone.
	 */
	private AccountList viewerList = null;

	public boolean isReaderInfoShow() {
		if(!isEnable()) {
			return false;
		}

		return readerInfoShow;
	}

	/**
	 * Detailed reader info goes to every account when readerInfoShow is set; otherwise only to a
	 * listed viewer or a subordinate of one, matched by id.
	 */
	public boolean isReaderInfoShow(Binder binder,Account account) {
		if(!isEnable()) {
			return false;
		}

		if(readerInfoShow == true) {
			return true;
		} else {
			if(viewerList == null)
				return false;
			Account info = null;
			AccountList userlist=null;
			for (int i = 0; i < viewerList.size(); i++) {
				info = viewerList.getAccount(i);
				userlist = null;
				try {
					if(info.getId()==account.getId()) {
						return true;
					}
					userlist = info.getSubordinateUserAccountList(0);
					if(userlist.contains(account.getId()))
						return true;
				} catch (Exception e) {
					Log.error("get subordinate user error! account id:" + info.getId(), e);
				}
			}

			return false;
		}
	}
	
	public void setReaderInfoShow(boolean readerInfoShow) {
		this.readerInfoShow = readerInfoShow;
	}

	/**
	 * Narrows the general answer to one account: with readerInfoShow on, the count is shown to
	 * all; with it off, only to viewers and their subordinates. Example: list [A], B is A's
	 * subordinate, so B gets true and an unrelated C gets false.
	 */
	public boolean isReaderSumDisplayInDoc(Account account) {
		boolean ret = isReaderSumDisplayInDoc();
		if (ret == true) {
			AccountList list = getViewerList();
			if (readerInfoShow == false && list != null) {
				ret = false;
				Account info = null;
				AccountList userlist=null;
				for (int i = 0; i < viewerList.size(); i++) {
					info = viewerList.getAccount(i);
					userlist = null;
					try {
						if(info.getId()==account.getId()) {
							ret = true;
							break;
						}
						userlist = info.getSubordinateUserAccountList(0);
						if(userlist.contains(account.getId())) {
							ret = true;
							break;
						}
					} catch (Exception e) {
						Log.error("get subordinate user error! account id:" + info.getId(), e);
					}
				}
			}
		}
		return ret;
	}
	
	public boolean isReaderSumDisplayInDoc() {
		if(!isEnable()) {
			return false;
		}
		// With detailed info off and no viewers listed, nobody could be granted the count, so the
		// summary is off whatever its own flag says.
		if(readerInfoShow == false && 
				(getViewerList() == null ||
				getViewerList().size() == 0))
			return false;
		return readerSumDisplayInDoc;
	}

	public void setReaderSumDisplayInDoc(boolean readerSumDisplayInDoc) {
		this.readerSumDisplayInDoc = readerSumDisplayInDoc;
	}
	
	public boolean isEnable() {
		return enable;
	}
	
	public void setEnable(boolean enable) {
		this.enable = enable;
		if(!this.enable) {
			this.readerSumDisplayInDoc = false; 
			this.readerInfoShow = false;
			if(this.viewerList != null) {
				this.viewerList.clear();
			}
		} 
	}
	
	public String getValidDays() {
		return validDays;
	}
	public void setValidDays(String validDays) {
		this.validDays = validDays;
	}
	
	public boolean isAutoRead() {
		return autoRead;
	}
	
	public void setAutoRead(boolean autoRead) {
		this.autoRead = autoRead;
	}
	
	public String getAutoReadSeconds() {
		return autoReadSeconds;
	}
	
	public void setAutoReadSeconds(String autoReadSeconds) {
		this.autoReadSeconds = autoReadSeconds;
	}
	
	/**
	 * Picks the message key by mode: manual, auto with no seconds set for immediate marking, or
	 * auto with the seconds string passed as the message argument. Keys are looked up in the "BRD"
	 * message group.
	 */
	public String renderAutoReadLiteral(DAMessageTool messageTool) {
		String msg;
		if (isAutoRead()) {
			if (StringUtils.isEmpty(getAutoReadSeconds())) {
				msg = messageTool.get("LookFeel.binderAttribute.docread.auto.immediate", "BRD");
			} else {
				Object[] args = new Object[] { getAutoReadSeconds() };
				msg = messageTool.get("LookFeel.binderAttribute.docread.auto.delay", "BRD", args);
			}
		} else {
			msg = messageTool.get("LookFeel.binderAttribute.docread.manual", "BRD");
		}
		
		return msg;
	}

	public AccountList getViewerList() {
		return viewerList;
	}

	public void setViewerList(AccountList viewerList) {
		this.viewerList = viewerList;
	}
	
	public boolean isUnreadWhenDocUpdate() {
		return unreadWhenDocUpdate;
	}
	public void setUnreadWhenDocUpdate(boolean unreadWhenDocUpdate) {
		this.unreadWhenDocUpdate = unreadWhenDocUpdate;
	}
}
