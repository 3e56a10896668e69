/*
 * Checks how XmlConfiguration reads keys from a default.xml written into a temporary folder.
 * Nested elements and element names containing dots both give dotted keys, and repeated elements
 * give a list. ${...} is replaced with the system property it names. The typed getters treat
 * absent values and malformed values differently.
 */
package jp.co.fenritia.insuite.common.conf.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The key rules of default.xml and hibiki.xml.
 */
public class XmlConfigurationTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void nestedDottedRepeatedAndSubstitutedValues() throws Exception {
		XmlConfiguration c = read("<hibiki><brd><binderPageSize>20</binderPageSize></brd></hibiki>"
				+ "<hibiki.brd.csv-export-page-size>500</hibiki.brd.csv-export-page-size>"
				+ "<host>a</host><host>b</host><dir>${user.home}/data</dir>");
		// The nested hibiki/brd/binderPageSize is reached through the same dotted key form as the
		// element whose name already contains the dots.
		assertEquals(20, c.getInt("hibiki.brd.binderPageSize"));
		assertEquals(500, c.getInt("hibiki.brd.csv-export-page-size"));
		assertEquals(Arrays.asList("a", "b"), c.getList("host"));
		assertEquals(System.getProperty("user.home") + "/data", c.getString("dir"));
	}

	@Test
	public void absentOrMalformedValuesGiveTheDefaultOnlyWhereAsked() throws Exception {
		XmlConfiguration c = read("<size>big</size><flag>on</flag>");
		assertEquals(7, c.getInt("missing", 7));
		// defaultInt falls back to 7 for the unparsable text big, whereas getInt with a default
		// throws for the same value, as the try block below checks.
		assertEquals(7, c.defaultInt("size", 7));
		assertEquals(true, c.getBoolean("flag"));
		try {
			c.getInt("size", 7);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	private XmlConfiguration read(String body) throws Exception {
		// Each test gets a fresh TemporaryFolder, so reusing the fixed name default.xml never
		// clashes.
		File f = dir.newFile("default.xml");
		FileUtils.writeStringToFile(f, "<default>" + body + "</default>", StandardCharsets.UTF_8);
		return new XmlConfiguration(f);
	}
}
