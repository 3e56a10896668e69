/*
 * Round-trips a default link item through XML: marshalizeItem writes it into a fresh DOM document,
 * and createInstance reads the element back.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Item settings as the form design writes them to input-layout.xml and reads them back.
 */
public class FormItemDefinitionTest {

	@Test
	public void linkWithoutDefaultTitleOrStyleStaysEmpty() throws Exception {
		Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		LinkItem read = LinkItem.createInstance(null, null, LinkItem.createInstance().marshalizeItem(dom));
		// Each assertion's message is the returned text itself, so a failure shows what came back
		// instead of empty.
		assertTrue(read.getLinkTitle(), StringUtils.isEmpty(read.getLinkTitle()));
		assertTrue(read.getLinkStyle(), StringUtils.isEmpty(read.getLinkStyle()));
	}
}
