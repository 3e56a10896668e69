/*
 * Parses an XML schedule response into a Response object using a Commons Digester set up once per
 * instance. The constructor sets parser options and registers rules. processResponse then pushes a
 * new Response as the root object, so each matched element calls a setter or an add method on it.
 * Status and result elements set single values, while each schedule fetch or pong element becomes
 * one seven-argument call built from its attributes.
 */
package jp.co.fenritia.hibiki.quartz.fetch;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.digester.Digester;
import org.quartz.spi.ClassLoadHelper;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * jobから呼び出される
 *
 */
class DataProcessor extends DefaultHandler {

  /**
   * Created with the instance and reused by each processResponse call; the rules registered in
   * initDigester stay on it.
   */
  private final Digester digester = new Digester();

  private final ClassLoadHelper classLoadHelper;

  // schedueler rules
  private static final String TAG_RESPONSE = "response";

  private static final String TAG_RESULT = "result";

  private static final String TAG_STATUS = "status";

  private static final String TAG_FETCH = "schedule/fetch";

  private static final String TAG_PONG = "schedule/pong";

  DataProcessor(final ClassLoadHelper classLoadHelper, final boolean validateXML) {
    this.classLoadHelper = classLoadHelper;
    initDigester(validateXML);
  }

  /**
   * The pushed Response is the object the rules below invoke their methods on; parse errors
   * propagate as IOException or SAXException.
   */
  Response processResponse(final InputStream stream) throws IOException, SAXException {
    final InputSource is = new InputSource(stream);
    final Response response = new Response();
    digester.push(response);
    digester.parse(is);
    return response;
  }

  protected void initDigester(final boolean validateXMLSchema) {

    digester.setNamespaceAware(true);
    digester.setClassLoader(classLoadHelper.getClassLoader());
    digester.setValidating(validateXMLSchema);
    // With this DefaultHandler as error handler, recoverable validation errors and warnings are
    // ignored and only fatal errors stop the parse.
    digester.setEntityResolver(this);
    digester.setErrorHandler(this);

    // do not resolve external entities in the fetched response
    try {
      digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
      digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (final Exception e) {
      // the parser does not support these features
    }

    addDefaultDigesterRules(digester);
  }

  protected void addDefaultDigesterRules(final Digester digester) {

    // Parameter types for addFetch and addPong: five strings for name or message, group, cron,
    // start and end, then the repeat count and the interval.
    final String[] signature = new String[] { String.class.getName(),
      String.class.getName(),
      String.class.getName(),
      String.class.getName(),
      String.class.getName(),
      Integer.class.getName(),
      Long.class.getName()};

    // response
    digester.addBeanPropertySetter(TAG_RESPONSE + "/" + TAG_RESULT, "result");
    // Passes the element body text to setStatus, so the text must name a Status constant exactly.
    digester.addCallMethod(TAG_RESPONSE + "/" + TAG_STATUS, "setStatus", 1);
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_STATUS, 0);

    // Each attribute feeds the argument at the same index; an absent string attribute leaves its
    // argument null, which makeTrigger treats as unset for cron, start and end.
    digester.addCallMethod(TAG_RESPONSE + "/" + TAG_FETCH, "addFetch", 7, signature);
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_FETCH, 0, "url");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_FETCH, 1, "group");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_FETCH, 2, "cron");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_FETCH, 3, "start");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_FETCH, 4, "end");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_FETCH, 5, "repeat-count");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_FETCH, 6, "repeat-interval");

    digester.addCallMethod(TAG_RESPONSE + "/" + TAG_PONG, "addPong", 7, signature);
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_PONG, 0, "message");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_PONG, 1, "group");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_PONG, 2, "cron");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_PONG, 3, "start");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_PONG, 4, "end");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_PONG, 5, "repeat-count");
    digester.addCallParam(TAG_RESPONSE + "/" + TAG_PONG, 6, "repeat-interval");
  }

}
