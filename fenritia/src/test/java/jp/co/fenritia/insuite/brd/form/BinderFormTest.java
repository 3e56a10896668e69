package jp.co.fenritia.insuite.brd.form;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.utils.DateSelector;

/**
 * A binder's close date as its edit form posts it, stored, and shown again in the edit form.
 */
public class BinderFormTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	private static HttpServletRequest request(String... params) {
		return (HttpServletRequest) Proxy.newProxyInstance(BinderFormTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					if (m.getName().equals("getParameter")) {
						int i = Arrays.asList(params).indexOf(args[0]);
						return i >= 0 && i % 2 == 0 ? params[i + 1] : null;
					}
					return null;
				});
	}

	@Test
	public void closeDateComesBackAsTheChosenDay() {
		BinderForm form = new BinderForm();
		form.parseHttpParameters(request("validityTermEnd_Y", "2026", "validityTermEnd_M", "12", "validityTermEnd_D", "31"));
		// stored as the binder's close date: the end of the chosen day
		Date closeDate = form.getValidityTermEnd().getSelectedDate();
		// read back as BinderAction.setValidityTerm does, shown as the edit view shows it
		DateSelector shown = new DateSelector();
		shown.setSelectedDate(closeDate);
		shown = shown.getEndDay();
		assertEquals(2026, shown.getSelectedYear());
		assertEquals(12, shown.getSelectedMonth());
		assertEquals(31, shown.getSelectedDayOfMonth());
	}
}
