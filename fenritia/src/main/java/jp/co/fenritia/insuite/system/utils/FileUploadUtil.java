package jp.co.fenritia.insuite.system.utils;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.struts.Globals;
import org.apache.struts.config.ControllerConfig;
import org.apache.struts.config.ModuleConfig;

/**
 * The upload limit that the Struts controller enforces on multipart requests.
 */
public class FileUploadUtil {

	private FileUploadUtil() {
	}

	/**
	 * The controller's maxFileSize as configured, e.g. "250M", from the current request's module,
	 * or Struts' default outside a request.
	 */
	public static String getWellFormedMaxFileSize() {
		HttpServletRequest request = SessionValidator.getRequestContext();
		ModuleConfig module = request != null ? (ModuleConfig) request.getAttribute(Globals.MODULE_KEY) : null;
		return module != null ? module.getControllerConfig().getMaxFileSize() : new ControllerConfig().getMaxFileSize();
	}

	/** The same limit in bytes; a number without unit is bytes, as for Struts. */
	public static long getSystemMaxFileSize() {
		return StringUtil.parseHumanReadableCapacity(getWellFormedMaxFileSize(), 'B');
	}
}
