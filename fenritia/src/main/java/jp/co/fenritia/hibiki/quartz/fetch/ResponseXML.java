/*
 * Serializes a Response to indented UTF-8 XML through a SAX TransformerHandler, using the element
 * and attribute names DataProcessor reads. writeXML emits the response root with the status and
 * optional result elements. Inside a schedule element it then writes one empty fetch element per
 * fetch trigger, followed by one pong element per pong trigger.
 */
package jp.co.fenritia.hibiki.quartz.fetch;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ResponseXML {

  /**
   * Writes an element whose only content is text; content must not be null.
   */
  private static void writeElement(final TransformerHandler handler, final String name,
      final String content) throws SAXException {
    handler.startElement("", "", name, new AttributesImpl());
    handler.characters(content.toCharArray(), 0, content.length());
    handler.endElement("", "", name);
  }

  /**
   * Writes an empty element that carries only attributes.
   */
  private static void writeElement(final TransformerHandler handler, final String name,
      final Attributes atts) throws SAXException {
    handler.startElement("", "", name, atts);
    handler.endElement("", "", name);
  }

  /**
   * Adds each optional attribute only when it has a value: cron for cron triggers, start and end
   * when set, and repeat settings of simple triggers when nonzero. The trigger name is written as
   * the url attribute for every trigger.
   */
  private static Attributes getTriggerAttributes(final Trigger trigger) {
    AttributesImpl atts = new AttributesImpl();
    atts.addAttribute("", "", "url", "CDATA", trigger.getKey().getName());
    atts.addAttribute("", "", "group", "CDATA", trigger.getKey().getGroup());
    if (trigger instanceof CronTrigger) {
      atts.addAttribute("", "", "cron", "CDATA", ((CronTrigger) trigger).getCronExpression());
    }
    if (trigger.getStartTime() != null) {
      // Date.toString output matches the pattern Response uses to parse start and end.
      atts.addAttribute("", "", "start", "CDATA", trigger.getStartTime().toString());
    }
    if (trigger.getEndTime() != null) {
      atts.addAttribute("", "", "end", "CDATA", trigger.getEndTime().toString());
    }
    if (trigger instanceof SimpleTrigger) {
      SimpleTrigger simpleTrigger = (SimpleTrigger) trigger;
      if (simpleTrigger.getRepeatCount() != 0) {
        atts.addAttribute("", "", "repeat-count", "CDATA", String.valueOf(simpleTrigger
            .getRepeatCount()));
      }
      if (simpleTrigger.getRepeatInterval() != 0) {
        atts.addAttribute("", "", "repeat-interval", "CDATA", String.valueOf(simpleTrigger
            .getRepeatInterval()));
      }
    }

    return atts;
  }

  public static void writeXML(final Response response, final Writer out)
      throws TransformerException, SAXException {

    final StreamResult streamResult = new StreamResult(out);
    final SAXTransformerFactory transformerFactory = (SAXTransformerFactory) SAXTransformerFactory
        .newInstance();
    final TransformerHandler handler = transformerFactory.newTransformerHandler();
    final Transformer serializer = handler.getTransformer();
    // Encoding and indentation are set before the result is attached and the document begins.
    serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    serializer.setOutputProperty(OutputKeys.INDENT, "yes");

    handler.setResult(streamResult);
    handler.startDocument();
    handler.startElement("", "", "response", new AttributesImpl());

    // Status must be set, as its toString is called without a null check; result is left out when
    // null.
    writeElement(handler, "status", response.getStatus().toString());
    if (response.getResult() != null) {
      writeElement(handler, "result", response.getResult());
    }

    handler.startElement("", "", "schedule", new AttributesImpl());
    for (Trigger trigger : response.getScheduledFetches()) {
      writeElement(handler, "fetch", getTriggerAttributes(trigger));
    }

    for (Trigger trigger : response.getScheduledPongs()) {
      writeElement(handler, "pong", getTriggerAttributes(trigger));
    }
    handler.endElement("", "", "schedule");

    handler.endElement("", "", "response");
    handler.endDocument();
  }
}
