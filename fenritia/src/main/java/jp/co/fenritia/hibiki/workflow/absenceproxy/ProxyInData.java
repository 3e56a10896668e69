/*
 * Builds a display string that lists proxy periods, one entry for each appendInfo call, with
 * entries joined by "<br>". Each entry is either a localized "empty" message or a localized
 * begin/end range, formatted in the request's locale and time zone. The buffer belongs to the
 * instance and is never cleared, so toString returns everything appended so far.
 */
package jp.co.fenritia.hibiki.workflow.absenceproxy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

/**
 * 代理データクラス.
 *
 */
public class ProxyInData {
	/** テキスト情報 */
	private static HibikiMessageTool text = new HibikiMessageTool();

	/** アカウント */
	private Account account;

	/** 情報表示 */
	private StringBuilder info = new StringBuilder();

	/**
	 * コンストラクタ
	 * @param account	アカウント
	 */
	public ProxyInData(Account account){
		this.account = account;
	}

	/**
	 * アカウント取得
	 *
	 * @return	アカウント
	 */
	public Account getAccount() {
		return account;
	}

	/**
	 * アカウント設定
	 *
	 * @param account	アカウント
	 */
	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * Append information.
	 * @param proxyInItem	proxyInItem
	 */
	public void appendInfo(ListItemData proxyInItem) {
		// The separator goes before every entry except the first, so two items give "A<br>B" with
		// no trailing break.
		if(info.length() > 0) {
			info.append("<br>");
		}

		// The empty message is used only when both ends are missing; if just one end is null, the
		// range path runs and that side renders as "".
		if(proxyInItem.getBeginDate() == null && proxyInItem.getEndDate() ==null) {
			// both of BeginDate and endDate are null
	        info.append(text.get(SessionValidator.getRequestLocale(), "AbsenceProxy.proxyIn.info.empty", "Wf"));

		}else{
			String formatString = text.get("AbsenceProxy.period.dateFormat", "Wf");
			// A new formatter is built on each call, so no SimpleDateFormat state is shared
			// between calls or threads.
			SimpleDateFormat formater = new SimpleDateFormat(formatString);
			// Dates are rendered in the request's time zone, so the same instant can show a
			// different day for users in different zones.
			formater.setTimeZone(SessionValidator.getRequestTimeZone());

			Date beginDate = proxyInItem.getBeginDate();
			Date endDate = proxyInItem.getEndDate();

			String from = beginDate == null ? "" : formater.format(beginDate);
			String to = endDate == null ? "" : formater.format(endDate);

			// The two values fill the message's placeholders in order: begin first, then end.
			ArrayList<String> params = new ArrayList<String>();
			params.add(from);
			params.add(to);

			String infoDate = text.get(SessionValidator.getRequestLocale(), "AbsenceProxy.proxyIn.info.dateFormat", "Wf", params.toArray());
			info.append(infoDate);
		}
	}

	@Override
	public String toString(){
		return info.toString();
	}
}
