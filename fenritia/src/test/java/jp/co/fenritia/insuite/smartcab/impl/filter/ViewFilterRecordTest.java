/*
 * Starts the framework from the shipped configuration. Each test feeds filter conditions through a
 * fake request to parseHttpParameters, and the round-trip tests write them with marshalize into a
 * new DOM document and read them into a fresh object with parseRecordElement. After the class, the
 * API time zone set on the thread is cleared, along with the framework and the configuration
 * property.
 */
package jp.co.fenritia.insuite.smartcab.impl.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.system.Application;

import org.apache.struts.action.ActionMessages;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Conditions of a view filter as the filter screen posts them, saved to the filter definition
 * and read back.
 */
public class ViewFilterRecordTest {

	@BeforeClass
	public static void start() throws Exception {
		Application.terminate();
		System.setProperty("hibiki.conf", new File("src/main/webapp/WEB-INF/conf/hibiki.xml").getAbsolutePath());
		Application.init1();
	}

	@AfterClass
	public static void stop() {
		// The first test stores the time zone for this thread; clearing it keeps it from reaching
		// later classes run on the same thread.
		SessionValidator.clearThreadLocalValues();
		Application.terminate();
		System.clearProperty("hibiki.conf");
	}

	/**
	 * Uses the same name/value convention as the other tests: only names at even positions are
	 * found, and every other request method answers null.
	 */
	private static HttpFormParameters params(String... params) {
		return HttpFormParameters.create((HttpServletRequest) Proxy.newProxyInstance(ViewFilterRecordTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					if (m.getName().equals("getParameter")) {
						int i = Arrays.asList(params).indexOf(args[0]);
						return i >= 0 && i % 2 == 0 ? params[i + 1] : null;
					}
					return null;
				}), (jp.co.fenritia.insuite.common.account.Account) null);
	}

	/**
	 * Anonymous date condition with display mode 4 and key regDate; the posts in this test carry
	 * only hours and minutes.
	 */
	private static AbstractFilterRecordDate timeOnly() {
		return new AbstractFilterRecordDate(null) {
			@Override
			public int getDisplayMode() {
				return 4;
			}

			@Override
			public String getKey() {
				return "regDate";
			}
		};
	}

	@Test
	public void timeSpanComesBackAsEnteredInAHalfHourZone() throws Exception {
		// The zone's offset is five and a half hours, so the minutes come back as entered only if
		// saving and reading apply the full offset.
		SessionValidator.setApiTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
		AbstractFilterRecordDate entered = timeOnly();
		assertTrue(entered.parseHttpParameters(params("0_startHour", "10", "0_startMinute", "00", "0_endHour", "17", "0_endMinute", "40"),
				new ActionMessages(), true));
		Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		AbstractFilterRecordDate saved = timeOnly();
		saved.parseRecordElement(entered.marshalize(dom), null);
		// Hours and minutes come back as numbers, so 00 shows as 0 in the expected text.
		assertEquals("10:0-17:40", saved.getStartHour() + ":" + saved.getStartMinute() + "-" + saved.getEndHour() + ":" + saved.getEndMinute());
	}

	@Test
	public void recordIdRangeIsChecked() {
		// One condition object is reused for all three posts, so each parse has to replace what
		// the previous post left.
		CommonFilterRecordRecordId range = new CommonFilterRecordRecordId(null);
		// one bound only is an open range
		assertTrue(range.parseHttpParameters(params("0_maxValue", "5"), new ActionMessages(), true));
		// A non-numeric lower bound is refused.
		assertFalse(range.parseHttpParameters(params("0_minValue", "a", "0_maxValue", "5"), new ActionMessages(), true));
		// a reversed range after a mistyped one is still refused
		assertFalse(range.parseHttpParameters(params("0_minValue", "9", "0_maxValue", "5"), new ActionMessages(), true));
	}

	@Test
	public void recordSelectorWithoutRecordsIsSaved() throws Exception {
		// An empty post is accepted here, with the last argument false.
		DataFilterRecordDataRecordSelector selector = new DataFilterRecordDataRecordSelector(null);
		assertTrue(selector.parseHttpParameters(params(), new ActionMessages(), false));
		Element saved = selector.marshalize(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
		DataFilterRecordDataRecordSelector read = new DataFilterRecordDataRecordSelector(null);
		read.parseRecordElement(saved, null);
		// After the round trip, the selector with no records returns null for its finder workers
		// when called with null arguments.
		assertEquals(null, read.getFormItemFinderWorkers(null, null, null));
	}
}
