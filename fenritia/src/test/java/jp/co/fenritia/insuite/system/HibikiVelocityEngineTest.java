/*
 * Writes a customized mail template into the data directory, then renders it in two passes.
 * getMessageTemplate merges it with the first context, and evaluate runs the result again with a
 * second context. The checked output covers the text tool, the html tool and the url that is
 * filled in last.
 */
package jp.co.fenritia.insuite.system;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.velocity.HtmlTool;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HibikiVelocityEngineTest {

	private static Application app;

	@BeforeClass
	public static void start() throws Exception {
		app = TestApplication.start(25);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	/** The preview of a customized mail template, rendered the way BulkOperationAction does it. */
	@Test
	public void rendersACustomizedMessageTemplateWithTheTools() throws Exception {
		// The file lies under custom-templates/mail in the data directory, where the test expects
		// getMessageTemplate to find the BulkOperationSuccessNotice override.
		FileUtils.writeStringToFile(new File(app.getDataDirectory(), "custom-templates/mail/BulkOperationSuccessNotice.msg"),
				"$text.get(\"MessageType.mail\", \"HBK\") $html.script(\"a.js?x=1&y=2\") ${url}", StandardCharsets.UTF_8);
		HibikiVelocityEngine engine = app.getVelocityEngine();
		Map<String, Object> tools = new HashMap<String, Object>();
		tools.put("text", new HibikiMessageTool(Locale.ENGLISH));
		tools.put("html", new HtmlTool());
		// In the first context, url maps to the literal text ${url}, so the first merge leaves
		// that reference in place and only the second pass fills in the real url.
		Map<String, Object> first = new HashMap<String, Object>(tools);
		first.put("url", "${url}");
		tools.put("url", "http://localhost/jobs");

		StringWriter template = new StringWriter();
		engine.getMessageTemplate(MessageType.MAIL, "BulkOperationSuccessNotice").merge(engine.getContext(first), template);
		StringWriter out = new StringWriter();
		engine.evaluate(engine.getContext(tools), out, template.toString());
		// Expected output: the text tool gives Mail, the html tool writes & in the script src as
		// &amp;, and a newline follows the script tag before the space and the url.
		assertEquals("Mail <script type=\"text/javascript\" src=\"a.js?x=1&amp;y=2\"></script>\n http://localhost/jobs", out.toString());
	}
}
