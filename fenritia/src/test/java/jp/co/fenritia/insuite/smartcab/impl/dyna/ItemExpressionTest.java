/*
 * Starts the framework from the shipped hibiki.xml. Before every test it builds a new form with
 * one block holding the number item price, and evaluates expressions through
 * DynaChangeExpressionHandler against the values map. JUnit makes a new instance for each test,
 * and @Before refills the map, so a value changed by one test, as in the division test, is gone in
 * the next. The tests cover precedence, bracketed item references, zero division, the preview
 * text, the exception for each kind of bad expression, and lookup from two kinds of source.
 */
package jp.co.fenritia.insuite.smartcab.impl.dyna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormFactoryImpl;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormImpl;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ItemNotFoundException;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ParseException;
import jp.co.fenritia.insuite.system.Application;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.EvaluatorException;

/**
 * Calculation expressions of items, parsed by the generated grammar and evaluated by the
 * handler, over a form with a number item "price" whose current value is 1200.
 */
public class ItemExpressionTest {

	/**
	 * The form built before each test; the handler and findItem work on it.
	 */
	private SmartFormImpl form;

	/**
	 * Current value of each item, keyed by the item object and passed to evaluate; after setup,
	 * price maps to 1200.
	 */
	private final Map<FormItem, Object> values = new HashMap<FormItem, Object>();

	@BeforeClass
	public static void start() throws Exception {
		// Stops any framework left running by another class, so init1 starts anew with the
		// configuration path set on the next line.
		Application.terminate();
		System.setProperty("hibiki.conf", new File("src/main/webapp/WEB-INF/conf/hibiki.xml").getAbsolutePath());
		// number values are formatted in the request's locale, which falls back to the system's
		Application.init1();
	}

	@AfterClass
	public static void stop() {
		Application.terminate();
		System.clearProperty("hibiki.conf");
	}

	@Before
	public void form() throws Exception {
		SmartFormFactoryImpl factory = new SmartFormFactoryImpl(null);
		form = new SmartFormImpl(factory);
		SimpleLayoutBlock block = new SimpleLayoutBlock(form);
		form.getBlockList().addBlock(block);
		// createFormItem picks the item class from the type name Number.
		FormItem price = factory.createFormItem(form, block, "Number");
		// Expressions refer to the item by the handle set here, price.
		price.setId(10001);
		price.setHandle("price");
		block.insertItem(0, price, 1, 1);
		values.put(price, new NumberData(new BigDecimal("1200")));
	}

	private Object evaluate(String expression) throws Throwable {
		// Evaluates with a null cabinet, record id 0, two empty maps after values, and a final
		// false, so an expression can reach only what is in values.
		return new DynaChangeExpressionHandler(null, form, expression).evaluate(null, 0L, null, values,
				new HashMap<FormItem, Object>(), new HashMap<FormItem, Object>(), false);
	}

	@Test
	public void formulaIsEvaluated() throws Throwable {
		// * before +, and the function receives the item's value
		assertEquals(2 + 1200 * 3 + 1205, ((Number) evaluate("2 + [price] * 3 + sum([price], 5)")).intValue());
	}

	@Test
	public void quotedItemIdAndDivisionByDecimalZero() throws Throwable {
		// A quoted handle inside the brackets also resolves to price: 1200 + 1 = 1201.
		assertEquals(1201, ((Number) evaluate("['price'] + 1")).intValue());
		// an item value of zero with decimals divides like 0
		values.put(form.findItem("price"), new NumberData(new BigDecimal("0.00")));
		// With price at 0.00, 1 divided by it gives positive infinity and it divided by 0 gives
		// NaN, both double results. assertEquals compares them as Double objects, for which NaN
		// equals NaN.
		assertEquals(Double.POSITIVE_INFINITY, evaluate("1 / [price]"));
		assertEquals(Double.NaN, evaluate("[price] / 0"));
	}

	/**
	 * getPreview needs no evaluation. The brackets show how the expression was grouped, the
	 * unknown item cost is marked (X), and the single-quoted string comes out in double quotes.
	 */
	@Test
	public void previewShowsGroupingAndMissingItems() throws Exception {
		// as counters show their formula; the item shows as "[handle] title" (no title here)
		assertEquals("(2 + ([price] *3) - sum([cost](X), \"a\"))",
				new DynaChangeExpressionHandler(null, form, "2 + [price] * 3 - sum([cost], 'a')").getPreview());
	}

	@Test
	public void badExpressionsFail() throws Throwable {
		// Each case pairs an expression with its exact exception class. A dangling operator fails
		// when parsing, an unknown function fails in the JavaScript evaluator, and an unknown item
		// fails with ItemNotFoundException.
		for (Object[] c : new Object[][] { { "[price] * ", ParseException.class }, { "nosuch([price])", EvaluatorException.class },
				{ "[cost] + 1", ItemNotFoundException.class } }) {
			try {
				evaluate((String) c[0]);
				// If nothing is raised, fail throws an AssertionError; the catch below compares
				// its class with the expected one, so the case still fails.
				fail((String) c[0]);
			} catch (Throwable e) {
				assertEquals((String) c[0], c[1], e.getClass());
			}
		}
	}

	@Test
	public void lookupsThroughTwoSourcesReadEachSource() throws Throwable {
		// Adds a checkbox item colors and an account list item person to price's block, each
		// inserted at position 0.
		SimpleLayoutBlock block = (SimpleLayoutBlock) ((AbstractFormItem) form.findItem("price")).getBlock();
		FormItem colors = form.getFactory().createFormItem(form, block, "CheckBox");
		colors.setId(10002);
		colors.setHandle("colors");
		block.insertItem(0, colors, 1, 1);
		FormItem person = form.getFactory().createFormItem(form, block, "AccountList");
		person.setId(10003);
		person.setHandle("person");
		block.insertItem(0, person, 1, 1);
		// The admin account comes from the account manager, so that login has to exist in the
		// configured database.
		Account admin = Application.getHibikiApplication().getAccountManager().findByLoginId("admin");
		Map<FormItem, Object> lookups = new HashMap<FormItem, Object>();
		// Checkbox data with option 1 checked and labelled red; it is used as the source for
		// lookup('colors', 'name').
		ChoiceData red = (ChoiceData) colors.createNewDataObject(null);
		red.setChecked(1, "red");
		lookups.put(colors, red);
		lookups.put(person, admin);
		// A cabinet proxy that returns the test form for getForm and 1 for getId; every other
		// method returns null.
		SmartCabinet cabinet = (SmartCabinet) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SmartCabinet.class }, (proxy, m, args) -> m.getName().equals("getForm") ? form
						: m.getName().equals("getId") ? 1L : null);
		// The expected person name, read in the system locale.
		String name = admin.getName(Application.getHibikiApplication().getSystemLocale());
		// the person's name, not the value of the choice's name property read from the account
		assertEquals("red/" + name, new DynaChangeExpressionHandler(null, form,
				"lookup('colors', 'name') + '/' + lookup('person', 'name')").evaluate(cabinet, 0L, null, values, lookups,
						new HashMap<FormItem, Object>(), false));
		// the same with the items' values as the sources
		values.put(colors, red);
		// Second pass: the items are now named by bracketed references and their data sits in
		// values, while both of the other maps passed are empty.
		values.put(person, admin);
		assertEquals("red/" + name, new DynaChangeExpressionHandler(null, form,
				"lookup([colors], 'name') + '/' + lookup([person], 'name')").evaluate(cabinet, 0L, null, values,
						new HashMap<FormItem, Object>(), new HashMap<FormItem, Object>(), false));
	}
}
