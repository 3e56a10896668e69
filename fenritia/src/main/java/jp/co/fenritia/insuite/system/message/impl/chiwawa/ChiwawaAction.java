/*
 * Holds the settings of one Chiwawa message button as set-only fields. Its nested enums list the
 * allowed action types, auth types, display places, icons and styles.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.util.Map;

/**
 * Chiwawa メッセージのボタン。
 */
public class ChiwawaAction {

	public enum ChiwawaActionType {
		post, inAppBrowser
	}

	public enum ChiwawaAuthType {
		sdb
	}

	public enum ChiwawaDisplaysIn {
		timeline, detail, both
	}

	public enum ChiwawaIcon {
		check, xmark, ribbon, comment, down, back, star, other
	}

	public enum ChiwawaStyle {
		link, largeLink
	}

	private String actionClass;
	private ChiwawaActionType actionType;
	private String actionUrl;
	private ChiwawaAuthType authType;
	private String buttonTitle;
	private ChiwawaDisplaysIn displaysIn;
	private ChiwawaIcon icon;
	/**
	 * The key/value body for a post action; the map is kept by reference, not copied.
	 */
	private Map<String, Object> postBody;
	private ChiwawaStyle style;

	public void setActionClass(String actionClass) {
		this.actionClass = actionClass;
	}

	public void setActionType(ChiwawaActionType actionType) {
		this.actionType = actionType;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public void setAuthType(ChiwawaAuthType authType) {
		this.authType = authType;
	}

	public void setButtonTitle(String buttonTitle) {
		this.buttonTitle = buttonTitle;
	}

	public void setDisplaysIn(ChiwawaDisplaysIn displaysIn) {
		this.displaysIn = displaysIn;
	}

	public void setIcon(ChiwawaIcon icon) {
		this.icon = icon;
	}

	public void setPostBody(Map<String, Object> postBody) {
		this.postBody = postBody;
	}

	public void setStyle(ChiwawaStyle style) {
		this.style = style;
	}
}
