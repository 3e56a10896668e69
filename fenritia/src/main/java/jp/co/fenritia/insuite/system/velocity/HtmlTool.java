package jp.co.fenritia.insuite.system.velocity;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.form.HtmlRadioButtonGroup;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;
import jp.co.fenritia.insuite.system.utils.ImageUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

/**
 * HTML snippets for templates and actions.
 */
public class HtmlTool {

	/** Where the DUI script library lies in the web application. */
	private static final String DUI_BASE = "js/DUI-1.0";

	/** The URL of an image for the current request's browser. */
	public String imageURL(String name) {
		HttpServletRequest request = SessionValidator.getRequestContext();
		return ImageUtil.imageURL(name, request != null ? request.getHeader("User-Agent") : null);
	}

	public String getDuiBase() {
		return DUI_BASE;
	}

	/** Whether scripts run in debug mode (system.debug). */
	public boolean isDebug() {
		return DefaultConfig.isDebug();
	}

	/** A script element that loads the source. */
	public String script(String src) {
		return "<script type=\"text/javascript\" src=\"" + StringFormatter.escapeXml(src) + "\"></script>\n";
	}

	/**
	 * A radio button group whose options have the message keys as values and their messages in
	 * the bundle as labels.
	 */
	public HtmlRadioButtonGroup localizedRadioGroup(String bundle, String name, List<String> keys) {
		HibikiMessageTool text = new HibikiMessageTool();
		HtmlRadioButtonGroup group = new HtmlRadioButtonGroup();
		group.setName(name);
		for (String key : keys) {
			group.addOption(new Object[] {key, text.get(key, bundle)});
		}
		return group;
	}

	/**
	 * A builder of an icon drawn by the style sheet class (e.g. "unifiedObjectIcon-pdf") at a size
	 * in pixels.
	 */
	public static HtmlUnifiedIconBuilder newHtmlUnifiedIconBuilder(String iconClass, int size) {
		return new HtmlUnifiedIconBuilder(iconClass, size);
	}

	public static class HtmlUnifiedIconBuilder {
		private final String iconClass;
		private final int size;
		private String style;
		private String alt;

		HtmlUnifiedIconBuilder(String iconClass, int size) {
			this.iconClass = iconClass;
			this.size = size;
		}

		public HtmlUnifiedIconBuilder style(String style) {
			this.style = style;
			return this;
		}

		/** The text shown on hover and read by screen readers. */
		public HtmlUnifiedIconBuilder alt(String alt) {
			this.alt = alt;
			return this;
		}

		/** E.g. &lt;span class="unifiedIcon unifiedIcon-18 unifiedObjectIcon-pdf" ...&gt;&lt;/span&gt;. */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("<span class=\"unifiedIcon unifiedIcon-").append(size).append(' ')
					.append(StringFormatter.escapeXml(iconClass)).append('"');
			if (style != null) {
				sb.append(" style=\"").append(StringFormatter.escapeXml(style)).append('"');
			}
			if (alt != null) {
				sb.append(" title=\"").append(StringFormatter.escapeXml(alt)).append("\" role=\"img\" aria-label=\"")
						.append(StringFormatter.escapeXml(alt)).append('"');
			}
			return sb.append("></span>").toString();
		}
	}
}
