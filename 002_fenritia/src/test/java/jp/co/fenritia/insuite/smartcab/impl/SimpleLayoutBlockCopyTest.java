package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.helper.CABHelper;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TestApplication;
import jp.co.fenritia.insuite.system.TestBinders;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A copy of a block that has a key gets a key made with the copy suffix (Binder.block.copy.suffix), which the
 * form's key rule accepts; the key of a copied view, filter, linkage or job takes Binder.item.copy.suffix alike.
 */
public class SimpleLayoutBlockCopyTest {

	@BeforeClass
	public static void start() throws Exception {
		TestApplication.start(2525);
		Application.init(null);
	}

	@AfterClass
	public static void stop() {
		TestApplication.stop();
	}

	@Test
	public void copiesGetValidKeys() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("copy binder", "subject", "Text");
		try {
			SmartForm form = binder.getSmartCabinet().getForm(false);
			SimpleLayoutBlock block = (SimpleLayoutBlock) ((AbstractFormItem) form.findItem("subject")).getBlock();
			block.setHandle("extra");
			assertEquals("extra_copy1", block.copyLayoutBlock(form).getHandle());

			String suffix = new HibikiMessageTool().getMessageResources("BRD").getMessage(Locale.ENGLISH, "Binder.item.copy.suffix");
			assertEquals("h2sametitle_copy1", CABHelper.checkKey("h2sametitle" + suffix + "1"));
		} finally {
			TestBinders.delete(binder);
		}
	}
}
