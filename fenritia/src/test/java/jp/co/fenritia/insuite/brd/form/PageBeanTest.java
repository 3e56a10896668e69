package jp.co.fenritia.insuite.brd.form;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The page a document list shows once its rows are known.
 */
public class PageBeanTest {

	@Test
	public void emptyListStaysOnPageOne() {
		PageBean<Long> page = new PageBean<Long>();
		page.setNumber(3);
		page.setCollection(new ArrayList<Long>());
		assertEquals(1, page.getNumber());
		assertEquals(1, page.getFirstIndex());
	}
}
