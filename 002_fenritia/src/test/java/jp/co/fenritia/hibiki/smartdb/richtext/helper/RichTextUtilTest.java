package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * HTML Tidy writes an entity such as &amp;nbsp; as one byte and typed text as its UTF-8 bytes: both come back as their characters.
 */
public class RichTextUtilTest {

	@Test
	public void entitiesAndTypedTextKeepTheirCharacters() {
		StringBuilder errmsg = new StringBuilder();
		String html = RichTextUtil.tidyHtml("<p>a&nbsp;b caf&eacute; café 日本語</p><table><tr><td>&nbsp;</td></tr></table>", errmsg);
		assertEquals("", errmsg.toString());
		assertEquals("<p>a\u00a0b caf\u00e9 caf\u00e9 日本語</p><table><tr><td>\u00a0</td></tr></table>", html);
	}

	@Test
	public void viewKeepsTheSpanFontSizeAfterAFontInsideIt() {
		Sanitizer sanitizer = new Sanitizer();
		sanitizer.setProperty("mode", "view");
		sanitizer.setProperty("fck", true);
		sanitizer.setProperty("userAgent", "");
		String html = sanitizer.sanitize("<span style=\"font-size: 20pt\"><font color=\"red\">a</font><span style=\"color: blue\">b</span></span>");
		String inner = html.substring(html.lastIndexOf("<span"), html.indexOf(">b<"));
		assertEquals(true, inner.contains("20pt"));
	}
}
