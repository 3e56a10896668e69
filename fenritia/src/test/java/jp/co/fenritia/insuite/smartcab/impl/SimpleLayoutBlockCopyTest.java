/*
 * Each test signs in as admin, creates a binder with one item, and reads the form with
 * getForm(false). It then works on the simple layout block that holds the item. The binder is
 * deleted in a finally block, so a failing assertion still removes it. The test application is
 * started once for the class and stopped after all tests.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Locale;

import jp.co.fenritia.hibiki.smartdb.item.template.TemplateItem;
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
 * A copy keeps its own column widths and its items' settings, and a copied template item its own linkages.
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
			// The handle set here is the base of the copy's key: extra plus the copy suffix and
			// the number 1 gives extra_copy1.
			block.setHandle("extra");
			assertEquals("extra_copy1", block.copyLayoutBlock(form).getHandle());

			// The suffix is read from the BRD message resources in English rather than written
			// out. checkKey must return the joined key as h2sametitle_copy1, which matches only
			// when that English suffix is _copy.
			String suffix = new HibikiMessageTool().getMessageResources("BRD").getMessage(Locale.ENGLISH, "Binder.item.copy.suffix");
			assertEquals("h2sametitle_copy1", CABHelper.checkKey("h2sametitle" + suffix + "1"));
		} finally {
			TestBinders.delete(binder);
		}
	}

	@Test
	public void copyHasItsOwnColumnWidthsAndKeepsWordWrapOff() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("copy binder", "memo", "RichText");
		try {
			SmartForm form = binder.getSmartCabinet().getForm(false);
			RichTextItem memo = (RichTextItem) form.findItem("memo");
			memo.setWordWrapping(false);
			SimpleLayoutBlock block = (SimpleLayoutBlock) memo.getBlock();
			// Widths are set on the source before copying, so the copy starts with 200 in column
			// 1. Setting the copy to 300 must leave the source at 200; both asserts pass only if
			// each block holds its own widths.
			block.setBlockWidth(600);
			block.setColumnWidth(1, 200);

			SimpleLayoutBlock copy = (SimpleLayoutBlock) block.copyLayoutBlock(form);
			copy.setColumnWidth(1, 300);

			assertEquals(200, block.getColumnWidth(1));
			assertEquals(300, copy.getColumnWidth(1));
			// The first cell of the copied block holds the copied rich text item. It must keep
			// word wrapping off, as it was set on the original.
			assertFalse(((RichTextItem) copy.getItemCellList().get(0).getFormItem()).isWordWrapping());
		} finally {
			TestBinders.delete(binder);
		}
	}

	@Test
	public void copiedTemplateItemKeepsItsOwnLinkages() throws Exception {
		TestBinders.signIn("admin");
		Binder binder = TestBinders.create("copy binder", "button", "Template");
		try {
			SmartForm form = binder.getSmartCabinet().getForm(false);
			TemplateItem button = (TemplateItem) form.findItem("button");
			// Adds one linkage record to the list that getAllLinkageRecords returns. After the
			// copy's records are cleared, the original must still report exactly that one record.
			button.getAllLinkageRecords().add(button.new LinkageRecord("linkage1", true, "Open", "button"));

			SimpleLayoutBlock copy = (SimpleLayoutBlock) ((SimpleLayoutBlock) button.getBlock()).copyLayoutBlock(form);
			((TemplateItem) copy.getItemCellList().get(0).getFormItem()).allLinkageRecordsClear();

			assertEquals(1, button.getAllLinkageRecords().size());
		} finally {
			TestBinders.delete(binder);
		}
	}
}
