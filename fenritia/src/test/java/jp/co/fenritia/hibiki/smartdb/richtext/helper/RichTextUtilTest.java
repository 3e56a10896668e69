package jp.co.fenritia.hibiki.smartdb.richtext.helper;

import static org.junit.Assert.assertEquals;

import jp.co.fenritia.hibiki.smartdb.richtext.RichTextItem;

import org.junit.Test;

/**
 * HTML Tidy writes an entity such as &amp;nbsp; as one byte and typed text as its UTF-8 bytes: both come back as their characters.
 * A styled block's style reaches the text inside it, not the text after it.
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

	@Test
	public void itemViewDoesNotCarryAClosedBlocksStyleOn() {
		String html = RichTextItem.createInstance().sanitizeHtmlView(
				"<div style=\"color: red\">a</div><p style=\"text-align: center\">b</p><span style=\"font-weight: bold\">c</span>");
		String after = html.substring(html.lastIndexOf("<span"), html.indexOf(">c<"));
		assertEquals(true, after.contains("bold"));
		assertEquals(false, after.contains("red"));
		assertEquals(false, after.contains("center"));
	}
}
