/*
 * Streams a stored file to the response. The target's id is used as a path: absolute ids are read
 * straight from disk, others through FileDAO. The type the servlet context gives for the file name
 * decides inline or attachment, and markup types are always downloaded. execute returns null
 * because the response is fully written here.
 */
package jp.co.fenritia.insuite.common.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.system.file.FileDAO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Sends the file of the request attribute "targetFile" (a TargetFile): as an attachment when the
 * attribute "isOctetStream" is true or its name gives a markup type, otherwise inline with the
 * type of its name.
 */
public class FileDownloadAction extends Action {

	protected static Log log = LogFactory.getLog(FileDownloadAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		TargetFile targetFile = (TargetFile) request.getAttribute("targetFile");
		// Without a target or id nothing is written and the "error" forward is used.
		if (targetFile == null || targetFile.getRepositoryFileId() == null) {
			log.warn("no file to download");
			return mapping.findForward("error");
		}
		String id = targetFile.getRepositoryFileId();
		File file = new File(id);
		// The name sent to the browser is the original file name when set, else the last part of
		// the id path.
		String filename = targetFile.getOriginalFilename() != null ? targetFile.getOriginalFilename() : file.getName();
		boolean octetStream = Boolean.TRUE.equals(request.getAttribute("isOctetStream"));
		// getMimeType gives null for an unknown extension, which also leads to an attachment.
		String type = octetStream ? null : getServlet().getServletContext().getMimeType(filename);
		// For example "text/html; charset=UTF-8", "application/xhtml+xml" and "image/svg+xml" all
		// match here.
		if (type != null && (type.toLowerCase().startsWith("text/html") || type.toLowerCase().endsWith("xml"))) {
			// markup types are always sent as an attachment
			type = null;
		}
		// try-with-resources closes the input stream even when the copy fails.
		try (InputStream in = file.isAbsolute() ? new FileInputStream(file) : FileDAO.getInstance().openInputStream(id)) {
			if (type == null) {
				setupFileDownloadResponseHeader(request, response, filename);
				response.setContentType("application/octet-stream");
			} else {
				response.setHeader("Content-Disposition", contentDisposition("inline", filename));
				response.setContentType(type);
			}
			IOUtils.copy(in, response.getOutputStream());
			response.getOutputStream().flush();
		}
		// Null tells Struts the response is complete and no forward is needed.
		return null;
	}

	/**
	 * Makes the response a download of the given file name (UTF-8, readable by current browsers).
	 */
	public static void setupFileDownloadResponseHeader(HttpServletRequest request, HttpServletResponse response,
			String filename) {
		response.setHeader("Cache-Control", "private");
		response.setHeader("Pragma", "private");
		response.setHeader("Content-Disposition", contentDisposition("attachment", filename));
	}

	private static String contentDisposition(String type, String filename) {
		// URLEncoder turns spaces into "+", which is not read back as a space in this header, so
		// they become %20: "a b.txt" gives "a%20b.txt". The same encoded value fills both filename
		// and filename*.
		String encoded = URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
		return type + "; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded;
	}
}
