/*
 * Defines a rich-text form item. It reads its editor height, default value, anchor-stripping and
 * word-wrapping settings from an XML element, writes them back under the same element names, takes
 * them and the entered HTML from HTTP form parameters, and checks the height range. Posted rich
 * text is stored with its line breaks removed outside pre blocks, and plain text is stored
 * XML-escaped. For output, sanitizeHtml first passes the HTML through an htmlparser visitor that
 * rewrites or drops tags and attributes and folds inherited styles into each span, p and div.
 * JTidy then cleans the visitor's result, and its body replaces that result only when it reports
 * no parse errors. The item's stripAnchorTag setting is handed to each new visitor, so changing it
 * affects later sanitizing calls.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordRichText;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.mobile.MobileUserAgent;
import jp.co.fenritia.insuite.system.mobile.MobileUserAgentManager;
import jp.co.fenritia.insuite.system.mobile.impl.InternetExplorer;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringBuilderWriter;
import jp.co.fenritia.insuite.system.utils.StringFormatter;
import jp.co.fenritia.insuite.system.utils.StringInputStream;
import jp.co.fenritia.insuite.system.utils.StringOutputStream;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.htmlparser.Attribute;
import org.htmlparser.Parser;
import org.htmlparser.Remark;
import org.htmlparser.Tag;
import org.htmlparser.Text;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.util.ParserException;
import org.htmlparser.visitors.NodeVisitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class RichTextItem
        extends AbstractFormItem
{
    private static Log log = LogFactory.getLog(RichTextItem.class);

    public static final String TYPE_DESCRIPTOR = "RichText";

    /**
     * createInstance reads these element names and marshalizeItem writes them, so a marshalled
     * item reads back with the same settings. ELM_HEIGHT also serves as the HTTP parameter name in
     * setProperties and as the message key in isValid.
     */
    protected static final String ELM_HEIGHT = "height";

    protected static final String ELM_DEFAULT = "default";

    protected static final String ELM_STRIP_ANCHOR_TAG = "strip-anchor-tag";

    protected static final String ELM_WORD_WRAPPING = "word-wrapping";

    /**
     * Parsed editor height. strHeight keeps the text it came from, and isValid checks that text
     * rather than this number.
     */
    private int height = 240;

    private String strHeight = String.valueOf(height);

    private static final int MIN_HEIGHT = 60;

    private static final int MAX_HEIGHT = 1000;

    /**
     * setProperties sets this when the posted height text fails to parse and clears it when the
     * text parses. isValid reports an out-of-range message whenever it is non-null.
     */
    private Exception invalidHeightException = null;

    private String defaultValue = null;

    /**
     * When true, the visitor drops a tags but keeps their inner text. It stays true when no
     * strip-anchor-tag element is read.
     */
    private boolean stripAnchorTag = true;

    private boolean enableWordWrapping = true;

    public static RichTextItem createInstance()
    {
        return new RichTextItem();
    }

    /**
     * Builds an item from a stored XML definition: common properties first, then each child
     * element matched by name. Unknown elements are ignored, and a later duplicate overrides an
     * earlier one. A null element yields an item with the field defaults, such as height 240.
     */
    public static RichTextItem createInstance(
            SmartForm form,
            FormBlock block,
            Element elm)
    {
        RichTextItem _item = new RichTextItem();
        _item.setCommonProperties(form,
                                  block,
                                  elm);
        if (elm == null) return _item;

        NodeList elements = elm.getChildNodes();
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                if (ELM_HEIGHT.equals(nodeName)) {
                    // Height and its text form are set together, so isValid later parses a string
                    // that matches height.
                    int intValue = XmlTools.getIntValue(node);
                    _item.setHeight(intValue);
                    _item.setStrHeight(String.valueOf(intValue));
                }
                if (ELM_DEFAULT.equals(nodeName)) {
                    _item.setDefaultValue(XmlTools.getTextContent(node));
                }
                if (ELM_STRIP_ANCHOR_TAG.equals(nodeName)) {
                    _item.setStripAnchorTag(XmlTools.getBooleanValue(node,
                            false));
                }
                if (ELM_WORD_WRAPPING.equals(nodeName)) {
                    _item.setWordWrapping(XmlTools.getBooleanValue(node,
                            true));
                }
            }
        }
        return _item;
    }

    /**
     * The new data object carries the default value, which parseHttpFormParameters keeps on first
     * display. A null database gives database id 0 in the signature.
     */
    public AbstractFormItemData createNewDataObject(SmartDatabase database)
    {
        RichTextData data = new RichTextData();
        data.setSignature(database != null ? database.getId() : 0,
                0,
                getId(),
                getDefId());
        data.setValue(getDefaultValue());
        return data;
    }

    public String getTypeDescriptor()
    {
        return TYPE_DESCRIPTOR;
    }

    protected Element marshalizeItem(Document dom)
            throws Exception
    {
        // Height and both flags are written for every item, but the default only when it is
        // non-empty. An empty default therefore reads back as null through createInstance.
        Element itemElement = super.createItemElement(dom);
        Element heightElement = dom.createElement(ELM_HEIGHT);
        XmlTools.setTextContent(heightElement, String.valueOf(getHeight()));
        itemElement.appendChild(heightElement);
        if (getDefaultValue() != null && getDefaultValue().length() > 0) {
            Element defaultElement = dom.createElement(ELM_DEFAULT);
            XmlTools.setTextContent(defaultElement, getDefaultValue());
            itemElement.appendChild(defaultElement);
        }

        Element stripAnchorElement = dom.createElement(ELM_STRIP_ANCHOR_TAG);
        // Flags are written as the strings true or false, for createInstance to read back.
        XmlTools.setTextContent(stripAnchorElement, isStripAnchorTag() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        itemElement.appendChild(stripAnchorElement);

        Element wordWrappingElement = dom.createElement(ELM_WORD_WRAPPING);
        XmlTools.setTextContent(wordWrappingElement, isWordWrapping() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        itemElement.appendChild(wordWrappingElement);

        return itemElement;
    }

    public void setProperties(HttpFormParameters param,
                              SmartForm form,
                              boolean isFirstTime)
    {
        // On first display nothing is read, so the settings from the stored definition stay in
        // place.
        if (!isFirstTime) {
            // エディタの高さ
            strHeight = StringUtil.wtrim(param.getParameter(ELM_HEIGHT));
            if (strHeight != null) {
                strHeight = KanaConverter.hankakuConvert(strHeight);
            }
            // If strHeight is null, Integer.parseInt throws NumberFormatException, so a missing
            // height is recorded as invalid rather than ignored.
            try {
                setHeight(Integer.parseInt(strHeight));
                invalidHeightException = null;
            } catch (NumberFormatException e) {
                invalidHeightException = e;
            }

            // <a> タグの自動削除
            String strStripAnchorTag = param.getParameter("stripAnchorTag");
            // Only the value 1 turns the flag on. Any other value, or an absent parameter, turns
            // it off.
            if ("1".equals(strStripAnchorTag)) {
                setStripAnchorTag(true);
            } else {
                setStripAnchorTag(false);
            }

            String strWordWrapping = param.getParameter("wordWrapping");
            if ("1".equals(strWordWrapping)) {
                setWordWrapping(true);
            } else {
                setWordWrapping(false);
            }
        }
    }

    /**
     * Returns this item's data from a submitted form. On first display the posted value is
     * ignored, so the data keeps the default from createNewDataObject with its errors cleared. On
     * later calls a missing parameter returns null; otherwise the data is cleared and refilled
     * from the posted text.
     */
    public AbstractFormItemData parseHttpFormParameters(HttpFormParameters param,
                                                        SmartDatabase database,
                                                        boolean isFirstTime)
            throws Exception
    {
        long dbid = database != null ? database.getId() : 0;
        String strValue = param.getParameter(getHtmlFormName(dbid));
        // A companion parameter named after the field plus _isNotRichText marks the input as plain
        // text. Plain text is XML-escaped instead of having its line breaks removed.
        boolean isNotRichText = "true".equals(param.getParameter(getHtmlFormName(dbid) + "_isNotRichText"));
        RichTextData data = (RichTextData) createNewDataObject(database);
        if (isFirstTime) {
            strValue = null;
            data.errorMessageClear();
        } else if (strValue == null) {
            return null;
        } else {
            data.clear();
        }
        if (strValue != null) {
            if (!isNotRichText) {
                strValue = strValue.trim();
                // Splits the trimmed text into pre blocks and the runs between them. Only the runs
                // lose their CR and LF characters, so preformatted line breaks survive; for
                // example a\r\nb<pre>x\ny</pre>\nc becomes ab<pre>x\ny</pre>c. DOTALL lets a block
                // span lines, and the reluctant match ends each block at its first </pre>.
                Pattern p = Pattern.compile("<pre.*?</pre>", Pattern.DOTALL);
                Matcher m = p.matcher(strValue);
                int start = 0;
                List<String> result = new ArrayList<String>();
                while (m.find()) {
                    int end = m.start();
                    if (end > start) {
                        // replaceChars with a null replacement deletes every CR and LF rather than
                        // substituting anything.
                        result.add(StringUtils.replaceChars(strValue.substring(start, end), "\r\n", null));
                    }
                    result.add(m.group());
                    start = m.end();
                }
                // Adds the tail after the last pre block, or the whole text when there is no pre
                // block.
                if (start < strValue.length()) {
                    result.add(StringUtils.replaceChars(strValue.substring(start, strValue.length()), "\r\n", null));
                }
                strValue = StringUtils.join(result, "");
            } else {
                strValue = StringFormatter.escapeXml(strValue);
            }

        }
        // An empty result counts as no input. Only then, on a commit with the must-input flag
        // equal to 1, is the missing-input error raised.
        if (strValue != null && strValue.length() > 0) {
            try {
                data.setValue(strValue);
            } catch (Exception e) {
                // A failing setValue is only logged, and the data object is still returned.
                log.error(e.getMessage(), e);
            }
        } else if (isCommitTime(param) && getMustInputFlag() == 1) {
            data.checkMustInputError();
        }
        return data;
    }

    /**
     * No finder worker is supplied, in line with isSearchable returning false.
     */
    protected Class<? extends FormItemFinderWorker> getFinderWorkerClass()
    {
        return null;
    }

    /**
     * Accepts heights from 60 to 1000 inclusive and re-parses strHeight, the text the user typed.
     * For example, 1200 parses but is out of range and adds the message under the height key. Text
     * such as abc already failed in setProperties and takes the else branch.
     */
    public boolean isValid(ActionMessages messages)
    {
        boolean valid = true;
        if (invalidHeightException == null) {
            int intHeight = Integer.parseInt(strHeight);
            if (intHeight < MIN_HEIGHT || intHeight > MAX_HEIGHT) {
                messages.add(ELM_HEIGHT, getOutOfHeightRange());
                valid = false;
            }
        } else {
            messages.add(ELM_HEIGHT, getOutOfHeightRange());
            valid = false;
        }
        return valid;
    }

    /**
     * The message arguments are the range bounds, 60 and 1000.
     */
    private ActionMessage getOutOfHeightRange()
    {
        return new ActionMessage(
                "smartcab.item.RichText.message.outOfHeightRange",
                new Integer(MIN_HEIGHT),
                new Integer(MAX_HEIGHT));
    }

    public boolean isSortable()
    {
        return false;
    }

    public boolean isSearchable()
    {
        return false;
    }

    public boolean isFullWidthHtml()
    {
        return true;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    /**
     * Takes the request from SessionValidator.getRequestContext and sanitizes for normal output,
     * with neither PDF nor view mode.
     */
    public String sanitizeHtml(String html)
    {
        return sanitizeHtml(SessionValidator.getRequestContext(), html);
    }

    public String sanitizeHtml(HttpServletRequest request, String html)
    {
        return sanitizeHtml(request, html, false, false);
    }

    /**
     * Same as sanitizeHtml but in view mode, where text nodes containing a colon are passed
     * through StringFormatter.showLink.
     */
    public String sanitizeHtmlView(String html)
    {
        return sanitizeHtmlView(SessionValidator.getRequestContext(), html);
    }

    private String sanitizeHtmlView(HttpServletRequest request, String html)
    {
        return sanitizeHtml(request, html, false, true);
    }

    /**
     * Works in two passes: the visitor rebuilds the HTML, then JTidy tidies that result. A null
     * input or a parser failure in the first pass returns null. Any trouble in the Tidy pass keeps
     * the visitor output, so callers get the visitor's rewrite whenever parsing succeeds.
     */
    protected String sanitizeHtml(HttpServletRequest request, String html, boolean isPdf, boolean isViewMode)
    {
        if (html == null) {
            return null;
        }

        String sanitized = null;
        try {
            // Only Internet Explorer gets the MSIE marker, which selects the smaller font-size
            // scale for font size attributes.
            MobileUserAgent ua = MobileUserAgentManager.getMobileUserAgent(request);
            String userAgent = "";
            if (ua != null && ua instanceof InternetExplorer) {
                userAgent = "MSIE";
            }
            // Only the exact uppercase <HR> is rewritten as self-closing before parsing. Other
            // spellings pass through as written.
            html = html.replaceAll("<HR>", "<hr/>");

            HtmlNodeVisitorImpl visitor = new HtmlNodeVisitorImpl();
            visitor.setUserAgent(userAgent);
            visitor.setPdf(isPdf);
            visitor.setStripAnchorTag(isStripAnchorTag());
            visitor.setViewMode(isViewMode);
            Parser htmlParser = new Parser(new Lexer(html));
            // The visitor receives nodes in document order, so its stacks follow the nesting of
            // the input.
            htmlParser.visitAllNodesWith(visitor);
            sanitized = visitor.toString();

        } catch (ParserException e) {
            log.error(e.getMessage(), e);
            return null;
        }

        try {
            Tidy tidy = new Tidy();
            // Tidy is set to no line wrapping and Word 2000 cleanup, with warnings and progress
            // messages off. Its error report goes to errbuf so it can be trimmed and logged.
            tidy.setWraplen(0);
            tidy.setCharEncoding(0);
            tidy.setWord2000(true);
            InputStream in = new StringInputStream(sanitized, false);
            StringBuilderWriter w = new StringBuilderWriter();
            OutputStream out = new StringOutputStream(w);
            tidy.setShowWarnings(false);
            tidy.setQuiet(true);
            StringBuilderWriter errbuf = new StringBuilderWriter();
            tidy.setErrout(new PrintWriter(errbuf));
            tidy.parse(in, out);
            int numOfErrors = tidy.getParseErrors();
            // Tidy output is used only when it reports zero parse errors. Otherwise the visitor
            // output stands unchanged.
            if (numOfErrors == 0) {
                sanitized = w.toString();
                // Tidy wraps the fragment in a whole document, so only the body content is kept.
                // Adding 6 skips the length of <body>, and cutting at the last </body> drops the
                // closing markup.
                int idx = sanitized.indexOf("<body>");
                if (idx >= 0) {
                    sanitized = sanitized.substring(idx + 6);
                }
                idx = sanitized.lastIndexOf("</body>");
                if (idx >= 0) {
                    sanitized = sanitized.substring(0, idx);
                }
                // Every CR and LF is removed here, including those inside pre blocks, which
                // parseHttpFormParameters keeps.
                sanitized = StringUtils.replaceChars(sanitized, "\r\n", null);
            } else {
                StringBuilder b = errbuf.getBuffer();
                // The logged error text is cut at the summary that starts with This document has.
                int i = b.indexOf("This document has");
                if (i > -1) {
                    b.delete(i, b.length());
                }
                log.info("HTML Tidy errors " + errbuf);
            }
        } catch (Exception e) {
            log.warn("error in HTML Tidy step", e);
        }

        return sanitized;
    }

    /**
     * PDF mode makes the visitor map font faces to its two PDF font names.
     */
    public String sanitizeHtmlForPDF(HttpServletRequest request, String html)
    {
        return sanitizeHtml(request, html, true, false);
    }

    /**
     * An htmlparser visitor that writes a rewritten copy of the input into buf. Script content,
     * embedded objects, form controls and link, meta and base tags are left out, event attributes
     * and script-scheme values are removed, and font becomes span. Each span, p and div carries
     * the merged style of every enclosing styled element. Its buffer and stacks are never reset,
     * so each instance handles a single document.
     */
    private class HtmlNodeVisitorImpl
            extends NodeVisitor
    {
        /**
         * Replacement font-family values used in PDF mode: serif-like faces map to the first and
         * sans-like faces to the second.
         */
        private static final String PDF_FONT_MINCHO = "MS-Mincho";
        private static final String PDF_FONT_GOTHIC = "MS-Gothic";

        StringBuilder buf = new StringBuilder(4096);

        private String userAgent = "";

        private boolean stripAnchorTag = false;

        /**
         * Always true, so every branch guarded by it drops scripts and conditional comments.
         */
        private final boolean stripScripts = true;

        private boolean pdf = false;

        /**
         * Style maps of the open span, p and div elements, with the default font-size small at the
         * bottom. Each new styled element merges all of them.
         */
        private LinkedList<Map<String, String>> styleStack = null;

        /**
         * Non-empty while inside a script element, which suppresses text output.
         */
        private LinkedList<String> scriptStack = null;

        /**
         * Collects the plain text of each open p element, innermost last.
         */
        private final LinkedList<StringBuilder> paragraphStack = new LinkedList<StringBuilder>();

        public void setUserAgent(String _userAgent)
        {
            userAgent = _userAgent;
        }

        private boolean viewMode = false;

        public HtmlNodeVisitorImpl()
        {
            super();
            styleStack = new LinkedList<Map<String, String>>();
            scriptStack = new LinkedList<String>();
            Map<String, String> defaultStyle = new HashMap<String, String>();
            defaultStyle.put("font-size", "small");
            styleStack.add(defaultStyle);
        }

        /**
         * Closing tags update the stacks before the code decides whether to write anything.
         */
        public void visitEndTag(Tag tag)
        {
            String name = tag.getTagName();
            // An end p with no open paragraph returns before any output. A stray closing p is
            // therefore removed and pops no style.
            if ("p".equalsIgnoreCase(name)) {
                if (paragraphStack.isEmpty()) {
                    return;
                }
                paragraphStack.removeLast();
            }
            // Closing a script pops the script stack and writes nothing. If no script is open, it
            // falls through to the script branch below, which also writes nothing.
            if ("script".equalsIgnoreCase(name)) {
                if (!scriptStack.isEmpty()) {
                    scriptStack.removeLast();
                    return;
                }
            }
            // Closing font pops a style like span and is written as </span>, matching the span
            // that visitTag emitted for the opening font.
            if ("font".equalsIgnoreCase(name)) {
                name = "span";
            }
            if ("span".equalsIgnoreCase(name) || "p".equalsIgnoreCase(name) || "div".equalsIgnoreCase(name)) {
                if (!styleStack.isEmpty()) {
                    styleStack.removeLast();
                }
            }

            // Each empty branch suppresses the closing tag of an element whose opening tag is
            // dropped. Closing a tags are dropped only when anchors are stripped.
            if (stripScripts && "script".equalsIgnoreCase(name)) {

            } else if ("object".equalsIgnoreCase(name)) {

            } else if (isEmbeddedContentTag(name)) {

            } else if ("form".equalsIgnoreCase(name)) {

            } else if ("input".equalsIgnoreCase(name)) {

            } else if ("select".equalsIgnoreCase(name)) {

            } else if ("textarea".equalsIgnoreCase(name)) {

            } else if (stripAnchorTag && "a".equalsIgnoreCase(name)) {

            } else {
                // Names are lowercased, so </B> becomes </b>.
                buf.append("</");
                buf.append(name.toLowerCase());
                buf.append(">");
            }
        }

        /**
         * Remarks are copied unless their trimmed text starts with [if in any letter case, as
         * conditional comments do. Those are dropped.
         */
        public void visitRemarkNode(Remark remark)
        {
            if (!stripScripts || !StringUtils.stripToEmpty(remark.getText()).toLowerCase().startsWith("[if")) {
                buf.append(remark.toHtml());
            }
        }

        /**
         * Text goes into the innermost paragraph buffer even inside a script, but into the output
         * only when no script is open.
         */
        public void visitStringNode(Text string)
        {
            if (!paragraphStack.isEmpty()) {
                paragraphStack.getLast().append(string.toPlainTextString());
            }
            if (scriptStack.isEmpty()) {
                // In view mode only text containing a colon goes to StringFormatter.showLink. All
                // other text is copied as it is.
                if (isViewMode()) {
                    if (string.toPlainTextString().contains(":")) {
                        StringFormatter sf = new StringFormatter();
                        buf.append(sf.showLink(string.toPlainTextString()));
                    } else {
                        buf.append(string.toPlainTextString());
                    }
                } else {
                    buf.append(string.toPlainTextString());
                }
            }
        }

        /**
         * Attribute filtering applies to every opening tag except script, and then the tag is
         * rewritten according to its name.
         */
        public void visitTag(Tag tag)
        {
            String name = tag.getTagName();
            // An opening script tag only pushes onto scriptStack and writes nothing. Its text is
            // skipped until the matching end tag pops it.
            if ("script".equalsIgnoreCase(name)) {
                scriptStack.add("script");
                return;
            }

            // Removes any attribute whose name starts with ON in any case, and any whose
            // normalized value starts with JAVASCRIPT: or VBSCRIPT:. A style attribute is also
            // removed when isUnsafeStyle flags its normalized value.
            for (Iterator<Attribute> attr = tag.getAttributesEx().iterator(); attr.hasNext();) {
                Attribute a = attr.next();
                String an = a.getName();
                if (an != null && an.toUpperCase().startsWith("ON")) {
                    attr.remove();
                } else if (an != null) {
                    String av = normalizeUrl(a.getValue());
                    if (av.startsWith("JAVASCRIPT:") || av.startsWith("VBSCRIPT:")) {
                        attr.remove();
                    } else if ("style".equalsIgnoreCase(an) && isUnsafeStyle(av)) {
                        attr.remove();
                    }
                }
            }

            // normalizeUrl turns a missing href into an empty string, so none of these prefix
            // tests match it. The VBSCRIPT test has no colon and also matches any longer word with
            // that start.
            if ("a".equalsIgnoreCase(name)) {
                String href = normalizeUrl(tag.getAttribute("href"));
                if (href.startsWith("JAVASCRIPT:") || href.startsWith("VBSCRIPT") || href.startsWith("DATA:")) {
                    tag.removeAttribute("href");
                }
            }
            String style = null;
            // font is rewritten as span, with size, face and color turned into style declarations.
            // The tag's own style is appended last, so its declarations override the converted
            // ones, since parseStyle lets later keys overwrite earlier ones.
            if ("font".equalsIgnoreCase(name)) {
                try {
                    name = "span";
                    style = "";
                    String fontSize = tag.getAttribute("size");
                    if (fontSize != null) {
                        // size maps to a CSS keyword, on a smaller scale for MSIE: size 5 becomes
                        // large for MSIE and x-large otherwise. Values outside 1 to 7 become
                        // medium.
                        if (userAgent.equalsIgnoreCase("MSIE")) {
                            switch (Integer.parseInt(tag.getAttribute("size"))) {
                                case 1:
                                    fontSize = "xx-small";
                                    break;
                                case 2:
                                    fontSize = "x-small";
                                    break;
                                case 3:
                                    fontSize = "small";
                                    break;
                                case 4:
                                    fontSize = "small";
                                    break;
                                case 5:
                                    fontSize = "large";
                                    break;
                                case 6:
                                    fontSize = "x-large";
                                    break;
                                case 7:
                                    fontSize = "x-large";
                                    break;
                                default:
                                    fontSize = "medium";
                                    break;
                            }
                        } else {
                            switch (Integer.parseInt(tag.getAttribute("size"))) {
                                case 1:
                                    fontSize = "x-small";
                                    break;
                                case 2:
                                    fontSize = "small";
                                    break;
                                case 3:
                                    fontSize = "medium";
                                    break;
                                case 4:
                                    fontSize = "medium";
                                    break;
                                case 5:
                                    fontSize = "x-large";
                                    break;
                                case 6:
                                    fontSize = "xx-large";
                                    break;
                                case 7:
                                    fontSize = "xx-large";
                                    break;
                                default:
                                    fontSize = "medium";
                                    break;
                            }
                        }
                        style += "font-size: " + fontSize + ";";
                        tag.removeAttribute("size");
                    }
                    String fontFace = tag.getAttribute("face");
                    if (fontFace != null) {
                        if (isPdf()) {
                            // In PDF mode a face containing imes, incho or erif becomes the Mincho
                            // name. One containing elvetica, rial, sans or othic becomes the
                            // Gothic name. The match is case-sensitive and searches the whole face
                            // string; any other face is kept.
                            if (fontFace.matches(".*(imes|incho|erif).*")) {
                                fontFace = PDF_FONT_MINCHO;
                            } else if (fontFace.matches(".*(elvetica|rial|sans|othic).*")) {
                                fontFace = PDF_FONT_GOTHIC;
                            }
                        }
                        style += "font-family: " + fontFace + ";";
                        tag.removeAttribute("face");
                    }
                    String color = tag.getAttribute("color");
                    if (color != null) {
                        style += "color: " + color + ";";
                        tag.removeAttribute("color");
                    }
                    String orgStyle = tag.getAttribute("style");
                    if (orgStyle != null) {
                        style += orgStyle;
                    }
                } catch (NumberFormatException e) { // if 'size' attribute is not number, then ignore and copy.
                    // The partly built style is discarded, so the span below uses only the tag's
                    // style attribute. Face and color are written out as plain attributes too.
                    name = "span";
                    style = null;
                }
            }

            // Merges styles from the bottom to the top of styleStack, so inner values override
            // outer ones, and then adds this tag's own declarations. For example, a span with
            // style font-size: large inside a span with color: red gets both font-size large and
            // color red. The merged map is pushed so descendants inherit it.
            if ("span".equalsIgnoreCase(name)) {
                if (style == null) {
                    style = tag.getAttribute("style");
                }
                Map<String, String> styleMap = new HashMap<String, String>();
                for (Iterator<Map<String, String>> it = styleStack.iterator(); it.hasNext();) {
                    styleMap.putAll(it.next());
                }

                styleMap.putAll(parseStyle(style));
                // The style value is XML-escaped because it sits inside a double-quoted attribute.
                // All other attributes follow through writeTagAttributesExcept.
                buf.append("<span style=\"" + StringFormatter.escapeXml(serializeStyleMap(styleMap)) + "\"");
                writeTagAttributesExcept(tag, "style");
                buf.append(">");
                styleStack.addLast(styleMap);
            } else if ("p".equalsIgnoreCase(name)) {
                // A paragraph buffer is opened for every p, matching the removal in visitEndTag.
                paragraphStack.add(new StringBuilder());
                if (style == null) {
                    style = tag.getAttribute("style");
                }
                Map<String, String> styleMap = new HashMap<String, String>();
                for (Iterator<Map<String, String>> it = styleStack.iterator(); it.hasNext();) {
                    styleMap.putAll(it.next());
                }
                if (style != null) {
                    styleMap.putAll(parseStyle(style));
                }
                // Margin and padding are set to 0px after the tag's own style, so they override
                // any values given on the p.
                style = "margin: 0px; padding: 0px;";
                styleMap.putAll(parseStyle(style));
                buf.append("<p style=\"" + StringFormatter.escapeXml(serializeStyleMap(styleMap)) + "\"");
                writeTagAttributesExcept(tag, "style");
                buf.append(">");
                styleStack.addLast(styleMap);
            } else if ("div".equalsIgnoreCase(name)) {
                if (style == null) {
                    style = tag.getAttribute("style");
                }
                Map<String, String> styleMap = new HashMap<String, String>();
                for (Iterator<Map<String, String>> it = styleStack.iterator(); it.hasNext();) {
                    styleMap.putAll(it.next());
                }
                styleMap.putAll(parseStyle(style));
                buf.append("<div style=\"" + StringFormatter.escapeXml(serializeStyleMap(styleMap)) + "\"");
                writeTagAttributesExcept(tag, "style");
                buf.append(">");
                styleStack.addLast(styleMap);
            } else if (stripScripts && "script".equalsIgnoreCase(name)) {

            } else if ("object".equalsIgnoreCase(name)) {

            } else if (isEmbeddedContentTag(name)) {

            } else if ("form".equalsIgnoreCase(name)) {

            } else if ("input".equalsIgnoreCase(name)) {

            } else if ("select".equalsIgnoreCase(name)) {

            } else if ("textarea".equalsIgnoreCase(name)) {

            } else if ("a".equalsIgnoreCase(name)) {
                // Anchors keep their remaining attributes, and any target is replaced by
                // target="_blank". When stripping, only the tag is dropped and its text remains.
                if (!stripAnchorTag) {
                    buf.append("<");
                    buf.append(name.toLowerCase());
                    writeTagAttributesExcept(tag, "target");
                    buf.append(" target=\"_blank\"");
                    buf.append(">");
                }
            } else if ("link".equalsIgnoreCase(name) || "meta".equalsIgnoreCase(name) || "base".equalsIgnoreCase(name)) {

            } else {
                // link, meta and base were dropped above. Any other tag is re-emitted from
                // tag.getText(), which keeps the name in its original case, unlike end tags, which
                // are lowercased.
                buf.append("<");
                buf.append(tag.getText());
                buf.append(">");
            }
        }

        /**
         * Embedded-content tags are checked in both visitTag and visitEndTag, so both their
         * opening and closing tags are dropped.
         */
        private boolean isEmbeddedContentTag(String name)
        {
            return "embed".equalsIgnoreCase(name)
                    || "applet".equalsIgnoreCase(name)
                    || "iframe".equalsIgnoreCase(name)
                    || "frame".equalsIgnoreCase(name)
                    || "frameset".equalsIgnoreCase(name);
        }

        /**
         * Expects input already passed through normalizeUrl, which has removed whitespace and
         * uppercased it. CSS comments and backslashes are removed next, so a value with comments
         * or backslashes between its letters is compared without them. The comment pattern needs
         * no DOTALL because line breaks are already gone.
         */
        private boolean isUnsafeStyle(String normalized)
        {
            String s = normalized.replaceAll("/\\*.*?\\*/", "").replace("\\", "");
            return s.contains("EXPRESSION(") || s.contains("JAVASCRIPT:") || s.contains("VBSCRIPT:");
        }

        /**
         * Decodes HTML entities, drops every character at or below the space character, and
         * uppercases, so the prefix tests compare a single form. For example, ' Java script:x'
         * gives JAVASCRIPT:X, and a null value gives an empty string.
         */
        private String normalizeUrl(String value)
        {
            String decoded = StringEscapeUtils.unescapeHtml(StringUtils.defaultString(value));
            StringBuilder b = new StringBuilder(decoded.length());
            for (int i = 0; i < decoded.length(); i++) {
                char c = decoded.charAt(i);
                if (c > ' ') {
                    b.append(c);
                }
            }
            return b.toString().toUpperCase();
        }

        /**
         * Writes the tag's attributes from index 1, since htmlparser keeps the tag name as the
         * first entry. Entries with a null name, a lone /, and the excepted name compared without
         * case are skipped.
         */
        private void writeTagAttributesExcept(Tag tag,
                                              String exceptAttrName)
        {
            Vector<Attribute> attrs = tag.getAttributesEx();
            if (attrs.size() > 1) {
                for (int i = 1; i < attrs.size(); i++) {
                    Attribute attr = attrs.get(i);
                    String attrName = attr.getName();
                    if (attrName == null || attrName.equals("/"))
                        continue;
                    if (exceptAttrName != null && StringUtils.equalsIgnoreCase(attrName, exceptAttrName))
                        continue;
                    String value = StringUtils.defaultString(attr.getValue());
                    // A quoted attribute keeps its quote and its value as written. An unquoted
                    // value gets double quotes unless it contains one, and single quotes unless it
                    // contains one of those. With both present, it is HTML-escaped inside double
                    // quotes.
                    char quote = attr.getQuote();
                    if (quote == 0) {
                        if (!value.contains("\"")) {
                            quote = '"';
                        } else if (!value.contains("'")) {
                            quote = '\'';
                        } else {
                            quote = '"';
                            value = StringEscapeUtils.escapeHtml(value);
                        }
                    }

                    buf.append(String.format(" %s=%s%s%s", attrName, quote, value, quote));
                }
            }
        }

        /**
         * Splits on semicolons, then each part at its first colon into a trimmed, lowercased name
         * and a trimmed value. Parts with no colon, or with one at the start, are skipped, and
         * later duplicates win. For example, color: Red; FONT-SIZE:12px gives color=Red and
         * font-size=12px. &apos; and &quot; are decoded first, so a semicolon inside a quoted
         * value still splits it.
         */
        private Map<String, String> parseStyle(String style)
        {
            Map<String, String> m = new HashMap<String, String>();
            if (style == null) {
                return m;
            }
            String decode = style.replaceAll("\\&apos;", "'");
            decode = decode.replaceAll("&quot;", "\"");
            String[] toks = decode.split(";");
            for (int i = 0; i < toks.length; i++) {
                int idx = toks[i].indexOf(':');
                if (idx > 0) {
                    String key = toks[i].substring(0, idx).trim().toLowerCase();
                    String val = toks[i].substring(idx + 1).trim();
                    m.put(key, val);
                }
            }
            return m;
        }

        /**
         * Writes each entry as name:value; in HashMap iteration order, which is unspecified, so
         * declarations may come out in a different order from the input.
         */
        private String serializeStyleMap(Map<String, String> styleMap)
        {
            StringBuilder buf = new StringBuilder();
            for (Iterator<Map.Entry<String, String>> it = styleMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, String> entry = it.next();
                buf.append(entry.getKey());
                buf.append(":");
                buf.append(entry.getValue());
                buf.append(";");
            }
            return buf.toString();
        }

        /**
         * Returns the rewritten HTML, which sanitizeHtml reads after the whole tree has been
         * visited.
         */
        public String toString()
        {
            return buf.toString();
        }

        public boolean isPdf()
        {
            return pdf;
        }

        public void setPdf(boolean pdf)
        {
            this.pdf = pdf;
        }

        public void setStripAnchorTag(boolean stripAnchorTag)
        {
            this.stripAnchorTag = stripAnchorTag;
        }

        public boolean isViewMode()
        {
            return viewMode;
        }

        public void setViewMode(boolean viewMode)
        {
            this.viewMode = viewMode;
        }
    }

    /**
     * Copies this item's settings, including the raw height text, onto the item made by
     * createFormItem. The cast throws ClassCastException unless that item is a RichTextItem.
     */
    public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int newItemId)
    {
        FormItem _item = super.createFormItem(form, block);
        RichTextItem item = (RichTextItem) _item;
        item.defaultValue = this.defaultValue;
        item.height = this.height;
        item.strHeight = this.strHeight;
        item.stripAnchorTag = this.stripAnchorTag;
        item.enableWordWrapping = this.enableWordWrapping;
        return item;
    }

    public String getStrHeight()
    {
        return strHeight;
    }

    public void setStrHeight(String strHeight)
    {
        this.strHeight = strHeight;
    }

    public boolean isStripAnchorTag()
    {
        return stripAnchorTag;
    }

    public void setStripAnchorTag(boolean stripAnchorTag)
    {
        this.stripAnchorTag = stripAnchorTag;
    }

    public boolean isWordWrapping()
    {
        return enableWordWrapping;
    }

    public void setWordWrapping(boolean enableWordWrapping)
    {
        this.enableWordWrapping = enableWordWrapping;
    }

    /**
     * Replaces empty paragraphs written exactly as <p></p> or <P></P> with one holding a
     * non-breaking space. Mixed-case pairs, and paragraphs with attributes or whitespace inside,
     * are left alone.
     */
    public String convertNullParagraph(String html)
    {
        if (html == null) {
            return null;
        }

        String p = "<p>&nbsp;</p>";
        String tmp = html.replaceAll("<p></p>", p);
        tmp = tmp.replaceAll("<P></P>", p);
        return tmp;
    }

    public boolean isCSVExportable()
    {
        return _isCSVExportable();
    }

    public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet)
    {
        return new LinkageRecordRichText(cabinet);
    }
}
