/*
 * Runs FileDownloadAction end to end with proxy-backed servlet objects. It checks that an uploaded
 * file named page.html is sent as an octet-stream attachment, not under the MIME type the context
 * reports. The request proxy hands the action its TargetFile through the targetFile attribute. The
 * servlet context reports text/html for any file. The response proxy records headers and discards
 * the body, and the assertions then read the recorded Content-Type and Content-Disposition.
 */
package jp.co.fenritia.insuite.common.action;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.downloader.TargetFile;

import org.apache.struts.action.ActionServlet;
import org.junit.Test;

/**
 * A file that a user uploaded, downloaded from a document without the octet-stream flag (the
 * preview of a file folder item).
 */
public class FileDownloadActionTest {

	@Test
	public void uploadedHtmlFileIsSentAsAnAttachment() throws Exception {
		File file = File.createTempFile("upload", ".dat");
		file.deleteOnExit();
		Files.write(file.toPath(), "<script>alert(1)</script>".getBytes(StandardCharsets.UTF_8));
		TargetFile target = new TargetFile();
		target.setRepositoryFileId(file.getAbsolutePath());
		target.setOriginalFilename("page.html");

		// Only getAttribute("targetFile") answers and every other call returns null, so the action
		// must find the file through that attribute alone.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, m, args) -> m.getName().equals("getAttribute") && "targetFile".equals(args[0]) ? target : null);
		Map<String, String> headers = new HashMap<String, String>();
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
		// setContentType is stored under the key Content-Type so that it and setHeader land in one
		// map. Only getOutputStream returns something; every other method returns null.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, m, args) -> {
					if (m.getName().equals("setHeader")) {
						headers.put((String) args[0], (String) args[1]);
					} else if (m.getName().equals("setContentType")) {
						headers.put("Content-Type", (String) args[0]);
					} else if (m.getName().equals("getOutputStream")) {
						return out;
					}
					return null;
				});
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class },
				(proxy, m, args) -> m.getName().equals("getMimeType") ? "text/html" : null);
		FileDownloadAction action = new FileDownloadAction();
		// The action reaches the servlet context through its servlet, so an anonymous
		// ActionServlet supplies the proxy context.
		action.setServlet(new ActionServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			public ServletContext getServletContext() {
				return context;
			}
		});

		// The mapping and form are null, so the action has to work from the request attribute
		// alone.
		action.execute(null, null, request, response);
		assertEquals("application/octet-stream", headers.get("Content-Type"));
		// Both the plain filename and the UTF-8 encoded filename* parameter are expected. For an
		// ASCII name such as page.html the two carry the same text.
		assertEquals("attachment; filename=\"page.html\"; filename*=UTF-8''page.html", headers.get("Content-Disposition"));
	}
}
