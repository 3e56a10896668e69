package jp.co.fenritia.insuite.system.conf;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.LocaleUtils;

/**
 * The <code>system</code> part of hibiki.xml.
 */
public class SystemConfig {

	private final HibikiConfig conf;

	SystemConfig(HibikiConfig conf) {
		this.conf = conf;
	}

	/**
	 * @return the URL of the web application as users reach it, always ending with "/"
	 */
	public String getContextUrl() {
		String url = conf.getString("system.contextUrl", "http://localhost:8080/hibiki/");
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * Only the hosts listed as <code>system/webServiceHost</code> (by default the local host) may
	 * call the server-to-server web services.
	 */
	public boolean isWebServiceHost(HttpServletRequest request) {
		String addr = request.getRemoteAddr();
		if (conf.getList("system.webServiceHost").isEmpty()) {
			return "127.0.0.1".equals(addr) || "0:0:0:0:0:0:0:1".equals(addr) || "::1".equals(addr);
		}
		for (String host : conf.getList("system.webServiceHost")) {
			if (host.equals(addr) || resolvesTo(host, addr)) {
				return true;
			}
		}
		return false;
	}

	private static boolean resolvesTo(String host, String addr) {
		try {
			InetAddress remote = InetAddress.getByName(addr);
			for (InetAddress a : InetAddress.getAllByName(host)) {
				if (a.equals(remote)) {
					return true;
				}
			}
		} catch (UnknownHostException e) {
			// the host name does not resolve
		}
		return false;
	}

	/**
	 * @return the data directory: <code>system/dataDirectory</code>, by default
	 *         <code>${java.io.tmpdir}/hibiki-data</code>
	 */
	public File getDataDirectory() {
		String dir = conf.getString("system.dataDirectory");
		return dir == null || dir.length() == 0 ? new File(System.getProperty("java.io.tmpdir"), "hibiki-data") : new File(dir);
	}

	public TimeZone getTimeZone() {
		String tz = conf.getString("system.timeZone");
		return tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
	}

	/**
	 * @return the system property hibiki.system.locale or system.locale (xx_XX), else
	 *         <code>system/locale</code>, else the JVM default
	 */
	public Locale getLocale() {
		String l = System.getProperty("hibiki.system.locale", System.getProperty("system.locale", conf.getString("system.locale")));
		return l == null ? Locale.getDefault() : LocaleUtils.toLocale(l);
	}
}
