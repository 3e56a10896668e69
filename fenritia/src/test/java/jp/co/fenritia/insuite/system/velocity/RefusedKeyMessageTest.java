package jp.co.fenritia.insuite.system.velocity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ResourceBundle;

import jp.co.fenritia.insuite.smartcab.helper.CABHelper;

import org.junit.Test;

/**
 * A key that the filter, view, linkage or binder editor refuses comes as an IllegalArgumentException
 * whose cause names the message (CABHelper.checkKey); the message of the exception is that one, read
 * from its bundle (the editors showed an empty line for it).
 */
public class RefusedKeyMessageTest {

	@Test
	public void aRefusedKeyIsShownWithItsBundleMessage() {
		ResourceBundle cab = ResourceBundle.getBundle("jp.co.fenritia.insuite.resources.CAB_Resources");
		String[][] cases = { { "big-1", "Error.message.invalidKeyChars" }, { "1big", "Error.message.invalidKeyFirstChars" } };
		for (String[] c : cases) {
			try {
				CABHelper.checkKey(c[0]);
				fail(c[0] + " was accepted");
			} catch (IllegalArgumentException e) {
				HibikiActionMessage m = new HibikiActionMessage(e);
				assertTrue(c[0], m.isResource());
				assertEquals(c[1], m.getKey());
				assertEquals("CAB", m.getBundle());
				assertTrue(cab.getString(m.getKey()), cab.getString(m.getKey()).startsWith("A key "));
			}
		}
	}
}
