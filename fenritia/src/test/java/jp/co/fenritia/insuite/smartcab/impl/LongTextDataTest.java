package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A long text value shown with its URLs as links (valueWithEscapeShowLink): a URL in quotes or angle brackets links
 * to the URL only.
 */
public class LongTextDataTest {

    @Test
    public void quotedUrlLinksToTheUrlOnly() throws Exception {
        LongTextData data = new LongTextData();
        data.setValue("See \"http://example.com/a\" or <https://example.com/b?x=1&y=2>.");

        assertEquals("See &quot;<a href=\"http://example.com/a\" target=\"_blank\">http://example.com/a</a>&quot; or "
                + "&lt;<a href=\"https://example.com/b?x=1&amp;y=2\" target=\"_blank\">https://example.com/b?x=1&amp;y=2</a>&gt;.",
                data.toJSONObject().getString("valueWithEscapeShowLink"));
    }
}
