/*
 * Wraps a SAXException from XML parsing so it can travel as a WfActionXmlParsingException. Its
 * message comes only from the cause: getMessageInfo is rebuilt on each call and ignores any
 * message stored by the base class.
 */
package jp.co.fenritia.hibiki.workflow.action;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * WfActionXmlLoadableのパース中におきたSAX例外
 */
public class WfActionXmlParsingSaxException
    extends WfActionXmlParsingException {

    private static final long serialVersionUID = 1L;

    /**
     * コンストラクタ
     * 
     * @param cause 例外
     */
    public WfActionXmlParsingSaxException(SAXException cause) {
        super(cause);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Validator.Message getMessageInfo() {

        String key = null;

        final List<Object> args = new ArrayList<Object>();
        final Throwable t = getCause();
        // Parse errors also report a position: the line as given and the column as the parser's
        // number plus one, so column 7 is shown as 8. Any other SAXException gets the DEFAULT key
        // with only its text.
        if (t instanceof SAXParseException) {
            SAXParseException e = (SAXParseException)t;

            key = "WfActionXmlParsingSaxException.SAX_PARSE_EXCEPTION";
            args.add(StringFormatter.escapeXml(t.getMessage()));
            args.add(Integer.valueOf(e.getLineNumber()));
            args.add(Integer.valueOf(e.getColumnNumber() + 1));

        } else {

            key = "WfActionXmlParsingSaxException.DEFAULT";
            args.add(StringFormatter.escapeXml(t.getMessage()));
        }

        return new Validator.Message(key, "Wf", args.toArray());
    }
}
