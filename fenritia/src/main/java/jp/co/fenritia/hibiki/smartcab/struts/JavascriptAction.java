/*
 * Serves one or more named JavaScript bundles, given as repeated "s" parameters, concatenated into
 * a single UTF-8 response. Each bundle is built from the extensions "cab.js-bundle.<name>". DWR
 * interface scripts are pulled in through the request dispatcher, and other scripts are read from
 * the web application and minified with the Closure Compiler when hibiki.javascript.compress is
 * on. Built bundles and their MD5 hashes are cached per action instance. The ETag joins the
 * per-bundle hashes, and a matching If-None-Match gets a 304.
 */
package jp.co.fenritia.hibiki.smartcab.struts;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.SourceFile;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.LoggingExceptionHandler;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class JavascriptAction extends Action {

	/**
	 * Keyed by bundle name. Entries are only ever added in this class, and only for bundles that
	 * have extensions.
	 */
	private final ConcurrentHashMap<String, byte[]> outputCache = new ConcurrentHashMap<String, byte[]>();
	/**
	 * The MD5 hex of each cached bundle, stored next to outputCache.
	 */
	private final ConcurrentHashMap<String, String> etags = new ConcurrentHashMap<String, String>();
	private static Log log = LogFactory.getLog(JavascriptAction.class);

	@Override
	public ActionForward execute(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {

		final String[] scripts = request.getParameterValues("s");
		// A request without any "s" parameter gets 204 and an empty body.
		if ((scripts == null) || (scripts.length == 0)) {
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			return null;
		}

		boolean cache = true;

		try {
			// hibiki.debug.js-cache defaults to true and stays true if it cannot be read. It
			// controls only the Cache-Control header.
			cache = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.debug.js-cache", true);
		} catch (final Exception ignored) {
		}

		final StringBuilder etag = new StringBuilder(scripts.length * 32);
		final List<byte[]> outputs = new ArrayList<byte[]>(scripts.length);
		int length = 0;
		for (final String s : scripts) {
			final byte[] data = makeOutput(s, request, response);
			final String tag = etags.get(s);
			// For an unknown bundle no tag is stored, so its hash is computed again from the error
			// script on every request. Two bundles give a 64-character ETag.
			etag.append(tag != null ? tag : DigestUtils.md5Hex(data));
			outputs.add(data);
			length += data.length;
		}

		response.setContentType("text/javascript; charset=utf-8");
		response.setHeader("ETag", etag.toString());

		final String clientEtag = request.getHeader("If-None-Match");

		// This is an exact string match, and every bundle has already been built before it.
		if (StringUtils.equals(clientEtag, etag.toString())) {
			response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return null;
		}

		// The length is the sum of the byte arrays and is set before any bytes are written.
		response.setContentLength(length);
		if (cache) {
			response.setHeader("Cache-Control", "public, max-age=3600"); // 1時間キャッシュ
		}

		try {
			for (final byte[] data : outputs) {
				response.getOutputStream().write(data);
			}
		} catch (final Exception ex) {
			// A client abort is only traced; any other write error is logged and rethrown.
			if (!LoggingExceptionHandler.CLIENT_ABORT_EXCEPTION.equals(ex.getClass().getName())) {
				log.warn("unexpected error while downloading javascript files");
				throw ex;
			}
			if (log.isTraceEnabled()) {
				log.trace("failed to download javascript files", ex);
			}
		}

		return null;
	}

	/**
	 * Synchronized, so each instance builds one bundle at a time; a repeated name returns the
	 * cached bytes. hibiki.javascript.compress defaults to false.
	 */
	private synchronized byte[] makeOutput(final String s, final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException, IOException {
		byte[] data = outputCache.get(s);
		if (data != null) {
			return data;
		}

		boolean compress = false;
		try {
			compress = Application.getHibikiApplication().getSystemDefault().getBoolean("hibiki.javascript.compress",
					false);
		} catch (final Exception ignored) {
		}

		final ExtensionPoints ext = ExtensionPoints.getExtensionPoints();
		final ServletContext context = getServlet().getServletContext();

		final ByteArrayOutputStream baos = new ByteArrayOutputStream(300000);
		// The DWR include below writes through this same writer via the wrapper's getWriter, so
		// its output goes into the same buffer.
		final PrintWriter w = new PrintWriter(new OutputStreamWriter(baos, "UTF-8"));

		com.google.javascript.jscomp.Compiler.setLoggingLevel(Level.SEVERE);
		final CompilerOptions options = new CompilerOptions();
		// One set of SIMPLE_OPTIMIZATIONS options is reused for every file in the bundle.
		CompilationLevel.SIMPLE_OPTIMIZATIONS.setOptionsForCompilationLevel(options);

		final List<ExtensionProperty> e = ext.getExtensions("cab.js-bundle." + s);
		if (e.isEmpty()) {
			// An unknown bundle produces a script that logs its escaped name to the console. This
			// result is returned but not cached.
			w.format("console.error('could not find bundle %s');", StringEscapeUtils.escapeJavaScript(s));
		} else {
			for (final ExtensionProperty p : e) {
				final String scriptName = p.getValue();

				if (scriptName.startsWith("dwr/interface/")) {
					// DWRのインターフェイススクリプトはDWRサーブレットの出力をそのまま取り込む
					request.getRequestDispatcher(scriptName).include(new HttpServletRequestWrapper(request) {
						@Override
						public String getPathInfo() {
							// For example, "dwr/interface/Foo.js" gives the path info
							// "/interface/Foo.js" under the servlet path "/dwr".
							return StringUtils.substringAfter(scriptName, "dwr");
						}

						@Override
						public String getServletPath() {
							return "/dwr";
						}
					}, new HttpServletResponseWrapper(response) {
						@Override
						public PrintWriter getWriter() throws IOException {
							return w;
						}
					});
				} else {
					String _scriptName = scriptName;
					// Relative names get a leading slash so that getRealPath resolves them from
					// the context root.
					if (!_scriptName.startsWith("/")) {
						_scriptName = "/" + _scriptName;
					}

					// The stream is also opened when compressing, so that the raw file can be
					// copied if compilation throws.
					final InputStream in = new FileInputStream(context.getRealPath(_scriptName));
					try {
						if (compress) {
							// minifyする
							try {
								final com.google.javascript.jscomp.Compiler comp = new com.google.javascript.jscomp.Compiler();

								final SourceFile input = SourceFile.fromFile(context.getRealPath(_scriptName),
										Charsets.UTF_8);
								// It compiles without externs, and each minified file is written
								// on its own line.
								comp.compile(new ArrayList<SourceFile>(), Lists.newArrayList(input), options);
								w.println(comp.toSource());
							} catch (final Exception ex) {
								log.warn("Error when compress javascript file:" + _scriptName, ex);
								IOUtils.copy(in, w, "UTF-8");
							}
						} else {
							IOUtils.copy(in, w, "UTF-8");
						}
					} finally {
						in.close(); // 開いたファイルを閉じる
					}
				}
			}
		}

		// Closing flushes the writer into baos before the bytes are taken.
		w.close();

		data = baos.toByteArray();
		// Only bundles that were found are cached and tagged.
		if (!e.isEmpty()) {
			outputCache.put(s, data);

			etags.put(s, DigestUtils.md5Hex(data));
		}

		return data;
	}
}
