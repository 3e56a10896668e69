/*
 * Builds HTML fragments for accounts as they stood at a given date: icons, escaped names, info
 * links and multi-column tables of accounts. Each lookup goes through getAccountHistoryItem, which
 * merges history records from AccountHistoryDAO and falls back to the current account when there
 * is no date or no usable history. Overloads without a DatabaseSession open one from the
 * application and close it in finally. Overloads taking a date string parse it with DateUtil
 * first. Static helpers drop invalidated accounts from a list, depending on the CAB
 * show-invalid-account setting.
 */
package jp.co.fenritia.hibiki.insuite.history;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.account.synchronize.Acct;
import jp.co.fenritia.hibiki.toolbox.html.BasicTool;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CAB;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

public class AccountHistoryTool extends BasicTool {

	public AccountHistoryTool(Session session) {
		super(session);
    }

    /**
     * Picks the icon image, caption key and CSS class from the item's type and, for most types,
     * its status. For example, a group with STATUS_DISABLED gets ico_fc_organization_rpl with the
     * disableGroup caption. Unknown types get a generic icon and the key ???.
     */
    public String accountIcon(AccountHistoryItem account) {
		// The request context can be null; imageURL is then called with a null User-Agent.
		HttpServletRequest request = SessionValidator.getRequestContext();

		String img;
		String key;
		String imgClass;

		if (account.getType() == Acct.TYPE_USER) {
			if (account.getStatus() == Acct.STATUS_DISABLED) {
				img = "ico_fc_userx";
				key = "account.caption.disableUser";
			} else if (account.getStatus() == Acct.STATUS_RESTRICTED) {
				img = "ico_fc_userfsh";
				key = "account.caption.restrictUser";
			} else {
				img = "ico_fc_user";
				key = "account.caption.normalUser";
			}
			imgClass = "ImgIcoUser";
		} else if (account.getType() == Acct.TYPE_GROUP) {
			if (account.getStatus() == Acct.STATUS_DISABLED) {
				img = "ico_fc_organization_rpl";
				key = "account.caption.disableGroup";
			} else {
				img = "ico_fc_organization";
				key = "account.caption.group";
			}
			imgClass = "ImgIcoOrganization";
		} else if (account.getType() == Acct.TYPE_PROJECT) {
			if (account.getStatus() == Acct.STATUS_DISABLED) {
				img = "ico_fc_work_rpl";
				key = "account.caption.disableProject";
			} else {
				img = "ico_fc_project";
				key = "account.caption.project";
			}
			imgClass = "ImgIcoProject";
		} else if (account.getType() == Acct.TYPE_GRADE) {
			if (account.getStatus() == Acct.STATUS_DISABLED) {
				img = "ico_fc_executive_rpl";
				key = "account.caption.disableRole";
			} else {
				img = "ico_fc_executive";
				key = "account.caption.role";
			}
			imgClass = "ImgIcoExecutive";			
        } else if (account.getType() == Acct.TYPE_INVALIDATE) {
			// Invalidated accounts ignore status entirely and reuse the executive icon class.
			img = "ico_fc_deleted_account";
			key = "account.caption.invalidate";
			imgClass = "ImgIcoExecutive";
		} else {
			img = "object_non_xs";
			key = "???";
			imgClass = "ImgIcoUser";
		}

		String src = ImageUtil.imageURL(img, (request != null) ? request
				.getHeader("User-Agent") : null);
		// Uses the raw key as the title when no localized caption exists, so the title is never
		// null.
		String title = (text.get(key) != null) ? text.get(key) : key;

		String html = String
				.format (
						"<img src=\"%s\" title=\"%s\" class=\"%s\" align=\"absmiddle\"/>",
						src, title, imgClass);

		return html;
	}

	/**
	 * Returns null for a null account. Otherwise returns a span whose id is the account id,
	 * wrapping the icon and the escaped name. The history lookup opens and closes its own database
	 * session.
	 */
	public String accountIconName(Account account, Date date) throws Exception {
		String html = null;
		if (account != null) {
			AccountHistoryItem aItem = getAccountHistoryItem(account, date);
			html = String.format (
					"<span class=\"accountInfo\" id=\"%d\">%s%s</span>",
					 aItem.getId(),
					 accountIcon(aItem),
					 getAccountName(aItem));
		}
		return html;
	}

    public String accountIconName(Account account, String dateStr) throws Exception {
		return accountIconName(account, DateUtil.parseDateString(dateStr));
	}

    /**
     * Runs on the caller's session and puts the name in an inner span whose class and color come
     * from the itemStyle keys className and fontColor. With a null itemStyle both attribute values
     * stay empty. Returns an empty string, not null, for a null account.
     */
    public String accountIconName(DatabaseSession dbSession, Account account, Date date,
        Map<String, String> itemStyle) throws Exception {
        StringBuffer buf = new StringBuffer();
        if (account != null) {
            AccountHistoryItem aItem = getAccountHistoryItem(dbSession, account,
                date);
			buf.append("<span class=\"accountInfo\" id=\"");
            buf.append(aItem.getId());
            buf.append("\">");
			buf.append(accountIcon(aItem));
			buf.append("<span class=\"");
            if (null != itemStyle) {
			buf.append(itemStyle.get("className"));
			}
			buf.append("\" style=\"color:");
            if (null != itemStyle) {
			buf.append(itemStyle.get("fontColor"));
			}
			buf.append("\">");
            // getAccountName already escapes the name
            buf.append(getAccountName(aItem));
			buf.append("</span>");
			buf.append("</span>");
        }
        return buf.toString();
    }

    /**
     * Opens a session, delegates, and closes the session in finally, so it is released even when
     * the lookup throws.
     */
    public static AccountHistoryItem getAccountHistoryItem(Account account,
        Date date) throws Exception {
        DatabaseSession dbSession = null;
        AccountHistoryItem result = null;
        try {
            dbSession = Application.getHibikiApplication().getDatabaseSession();
            result = getAccountHistoryItem(dbSession, account, date);
        } catch (SQLException e) {
			throw e;
		} finally {
            if (dbSession != null) {
                dbSession.close();
            }
        }
        return result;
    }

    /**
     * A null account gives null. A null date gives the current account state. Otherwise the
     * account's history records at that date are merged into one item, falling back to the current
     * account when the conversion yields null.
     */
    public static AccountHistoryItem getAccountHistoryItem(DatabaseSession dbSession, Account account,
        Date date) throws Exception {
        if (account == null) {
            return null;
        }
        if (date == null) {
			return new AccountHistoryItem(account);
		}
        List<AccountHistoryRecord> list = AccountHistoryDAO.find(dbSession, account.getId(), date);
		AccountHistoryItem rtnItem = AccountHistoryDAO.convertAccountHistoryRecordListToItem(list);
		if (rtnItem == null) {
			return new AccountHistoryItem(account);
		} else {
			return rtnItem;
		}
	}

	/**
	 * Wraps the session-taking overload with its own session, which is closed in finally.
	 */
	public String accountNameLink(Account account, Date date) throws Exception {
		DatabaseSession dbSession = null;
		String result = null;
		try {
			dbSession = Application.getHibikiApplication().getDatabaseSession();
			result = accountNameLink(dbSession, account, date);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (dbSession != null) {
				dbSession.close();
			}
		}

		return result;
	}

	public String accountNameLink(Account account, String dateStr)
			throws Exception {
		return accountNameLink(account, DateUtil.parseDateString(dateStr));
	}

	public String accountNameLink(DatabaseSession dbSession, Account account,
			Date date) throws Exception {
		String html = null;
		if (account != null) {
			AccountHistoryItem aItem = getAccountHistoryItem(dbSession, account,
					date);
			// Invalidated accounts get only the icon and name. All other types get a link that
			// calls openAccountInfo with the id and type.
			if (aItem.getType() == Acct.TYPE_INVALIDATE) {
				html = String.format("%s%s", accountIcon(aItem), getAccountName(aItem));
			} else {
				html = String.format(
						"%s<a href=\"#\" onclick=\"openAccountInfo(%d, %d); return false;\">%s</a>",
						accountIcon(aItem), aItem.getId(), aItem.getType(),
						getAccountName(aItem));
			}

		}
		return html;
	}

	public String layoutAccountListEdit(AccountList accountList, int columns,
			String name, int type, String dateStr) throws Exception {
		return layoutAccountListEdit(accountList, columns, name, type,
				DateUtil.parseDateString(dateStr));
	}

	/**
	 * Edit layout always renders links, with no item style.
	 */
	public String layoutAccountListEdit(AccountList accountList, int columns,
			String name, int type, Date date) throws Exception {
        return layoutAccountList(accountList, columns, name, type, date, null,
            true);
    }

	/**
	 * Writes columns cells per row, and each cell holds one account. A single session, opened
	 * before the loop, serves every row and is closed in finally.
	 */
	public String layoutAccountList(AccountList accountList, int columns,
        String name, int type, Date date, Map<String, String> itemStyle,
        boolean isLink)
			throws Exception {
		StringBuilder sb = new StringBuilder();
		// Integer percentage, so 3 columns give 33 per cell and the cells need not add up to 100.
		int width = 100 / columns;
		sb.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
		int endcol = 0;
		HttpServletRequest request = SessionValidator.getRequestContext();
		String userAgent = (request != null) ? request.getHeader("User-Agent")
				: null;

		DatabaseSession dbSession = null;
		try {
			dbSession = Application.getHibikiApplication().getDatabaseSession();
		for (int i = 0; i < accountList.size(); i++) {
			Account a = accountList.getAccount(i);
			// endcol counts cells written, so a row opens every columns cells; with 3 columns,
			// rows open at cells 0, 3 and 6.
			if (endcol % columns == 0) {
				sb.append("<tr>");
			}
			sb.append("<td width=\"");
			sb.append(String.valueOf(width));
			sb.append("%\" nowrap=\"nowrap\">");

			if (a != null) {
                if (isLink) {
                    sb.append(accountNameLink(dbSession, a, date));
                } else {
                    sb.append(accountIconName(dbSession, a, date, itemStyle));
                }
            } else {
				// A null entry still takes a cell and shows the history.errorMessage.NonUser text,
				// and it never gets buttons.
				sb
						.append(text.get("history.errorMessage.NonUser",
								"BRD_History"));
			}

			// For a non-null entry, type 1 adds the remove button only, and type 2 or higher
			// also adds the primary-account button.
			if (type > 0 && a != null) {
				sb.append("<a href=\"javascript:removeAccount('");
				// The name argument identifies which list the client-side removeAccount and
				// setAccountPrimary handlers act on, together with the account id.
				sb.append(name);
                sb.append("',");
				sb.append(String.valueOf(a.getId()));
                sb.append(")\"><img src=\"").append(
						ImageUtil.imageURL("aqbtn_pcm_close_s", userAgent))
						.append("\" align=\"absmiddle\" title=\"");
				sb.append(text.get("button.delete", "HBK"));
				sb.append("\"/></a>");
			}

			if (type > 1 && a != null) {
				sb.append("<a href=\"javascript:setAccountPrimary('");
				sb.append(name);
                sb.append("',");
				sb.append(String.valueOf(a.getId()));
                sb.append(")\"><img src=\"").append(
						ImageUtil.imageURL("aqbtn_pcm_up", userAgent))
						.append("\" align=\"absmiddle\" title=\"");
				sb.append(text.get("button.toPrimaryAccount", "HBK"));
				sb.append("\"/></a>");
			}

			sb.append("</td>");
			endcol++;
			// Here i + 1 equals endcol, so the row closes after each full set of columns.
			if ((i + 1) % columns == 0) {
				sb.append("</tr>");
			}
		}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (dbSession != null) {
				dbSession.close();
			}
		}

		// Closes a trailing partial row. For example, 5 accounts in 3 columns leave endcol at 5,
		// so the second row is closed here. An empty list writes no rows at all.
		if (endcol % columns != 0) {
			sb.append("</tr>");
		}
		sb.append("</table>");

		return sb.toString();
	}

	// 呼び出し元のデータベースセッションを使用する
	public String layoutAccountListEdit(
			DatabaseSession dbSession,
			AccountList accountList,
				int columns,
			String name,
				int type,
			Date date)
			throws Exception {
		// Produces the same markup as the link-mode layoutAccountList, but on the caller's
		// session, which this method neither opens nor closes.
		StringBuilder sb = new StringBuilder();
		// 表の幅を定義する
		int width = 100 / columns;
		// 表を構築する（開始）
		sb.append("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\">");
		// 列をカウントする
		int endcol = 0;
		HttpServletRequest request = SessionValidator.getRequestContext();
		String userAgent = (request != null) ? request.getHeader("User-Agent")
				: null;

		// アカウント数分繰り返す（表本体読み込み）
		for (int i = 0; i < accountList.size(); i++) {
			// 一人分アカウントを取得する
			Account a = accountList.getAccount(i);
			// 一行表示回数が０の場合、行の開始タグを書き込む
			if (endcol % columns == 0) {
				sb.append("<tr>");
			}
			// セル情報を記述する（開始タグ）
			sb.append("<td width=\"");
			sb.append(String.valueOf(width));
			sb.append("%\" nowrap=\"nowrap\">");

			// アカウント情報が存在した場合
			if (a != null) {
				sb.append(accountNameLink(dbSession, a, date));
			} else {
				// アカウントが存在しなかった場合
				sb
						.append(text.get("history.errorMessage.NonUser",
								"BRD_History"));
			}

			// 削除ボタンを表示する場合、イメージを表示する
			if (type > 0 && a != null) {
				sb.append("<a href=\"javascript:removeAccount('");
				sb.append(name);
                sb.append("',");

				sb.append(String.valueOf(a.getId()));
                sb.append(")\"><img src=\"").append(
						ImageUtil.imageURL("aqbtn_pcm_close_s", userAgent))
						.append("\" align=\"absmiddle\" title=\"");
				sb.append(text.get("button.delete", "HBK"));
				sb.append("\"/></a>");
			}

			// 主アカウントに設定するボタンを表示する場合、イメージを表示する
			if (type > 1 && a != null) {
				sb.append("<a href=\"javascript:setAccountPrimary('");
				sb.append(name);
                sb.append("',");

				sb.append(String.valueOf(a.getId()));
                sb.append(")\"><img src=\"").append(
						ImageUtil.imageURL("aqbtn_pcm_up", userAgent))
						.append("\" align=\"absmiddle\" title=\"");
				sb.append(text.get("button.toPrimaryAccount", "HBK"));
				sb.append("\"/></a>");
			}

			// セルの終了タグを書き込む
			sb.append("</td>");

			// 行のカウンタをインクリメントする
			endcol++;

			// 表示設定された回数だった場合、行の終了タグを書き込む
			if ((i + 1) % columns == 0) {
				sb.append("</tr>");
			}
		}
		// 不完全な行があるときはここで閉じる
		if (endcol % columns != 0) {
			sb.append("</tr>");
		}
		// 表を閉じる
		sb.append("</table>");

		// 表示内容を返す
		return sb.toString();
	}

	/**
	 * Read-only table: type 0 adds no buttons, so the empty name is never written.
	 */
	public String layoutAccountList(AccountList accountList, int columns,
			Date date) throws Exception {
		return layoutAccountListEdit(accountList, columns, "", 0, date);
	}

	public String layoutAccountList(AccountList accountList, int columns,
			String dateStr) throws Exception {
		return layoutAccountList(accountList, columns, DateUtil
				.parseDateString(dateStr));
	}

	/**
	 * Wraps the session-taking overload with its own session, which is closed in finally.
	 */
	public String accountName(Account account, Date date) throws Exception {
		DatabaseSession dbSession = null;
		String result = null;
		try {
			dbSession = Application.getHibikiApplication().getDatabaseSession();
			result = accountName(dbSession, account, date);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (dbSession != null) {
				dbSession.close();
			}
		}

		return result;
	}

    /**
     * Renders icons and styled names without links or buttons, through the shared layout.
     */
    public String layoutAccountListWithoutLink(AccountList accountList,
        int columns, Date date, Map<String, String> itemStyle) throws Exception {
        return layoutAccountList(accountList, columns, "", 0, date, itemStyle,
            false);
	}

	public String layoutAccountListWithoutLink(AccountList accountList,
        int columns, String dateStr, Map<String, String> itemStyle) throws Exception {
		return layoutAccountListWithoutLink(accountList, columns, DateUtil
            .parseDateString(dateStr), itemStyle);
	}

	public String accountName(Account account, String dateStr) throws Exception {
		return accountName(account, DateUtil.parseDateString(dateStr));
	}

	/**
	 * Returns only the escaped name, or null for a null account.
	 */
	public String accountName(DatabaseSession dbSession, Account account,
			Date date) throws Exception {
		String html = null;
		if (account != null) {
			AccountHistoryItem aItem = getAccountHistoryItem(dbSession, account,
					date);
			html = getAccountName(aItem);
		}
		return html;
	}

	private String getAccountName(AccountHistoryItem aItem) {
		String html = null;
		if (aItem != null) {
			// Uses the session locale when a session exists, otherwise the item's default name.
			// Escaping XML lets the result be placed directly into the HTML built above.
			String name = (session != null) ? aItem.getName(session.getLocale()) : aItem.getName();
			html = StringFormatter.escapeXml(name);
		}
		return html;
	}

    public static void adjustInvalidateAccount(AccountList acList) {
        if (acList == null) {
            return;
        }
        // Only the settings none and definition trigger the purge; any other value leaves the list
        // unchanged.
        if (CAB.getInstance().getShowInvalidAccount().equals("none") ||
            CAB.getInstance().getShowInvalidAccount().equals(
                "definition")) {
            purgeInvalidateAccountWhenNoHistory(acList);
        }

    }

    public static void purgeInvalidateAccountWhenNoHistory(AccountList acList) {
		if (acList == null) {
			return;
		}
		try {
			// Iterating a clone lets acList shrink during the loop without disturbing the
			// iteration.
			AccountList listClone = acList.clone();
			for (Account a : listClone.getObjectList()) {
				if (a == null) {
					continue;
				}
				// Removes invalidated accounts whose primary assigned account is 0. If an
				// exception occurs, the purge stops and removals already made are kept.
				if ((a.getType() == Acct.TYPE_INVALIDATE) &&
						(a.getPrimaryAssignedAccount() == 0)
					) {
					acList.removeId(a.getId());
				}
			}
        } catch (Exception e) {
        }
	}
}
