package jp.co.fenritia.insuite.system.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.hibiki.smartdb.sanction.Sanction;
import jp.co.fenritia.hibiki.workflow.struts.extension.SanctionWfProcDefManagerExtension;
import jp.co.fenritia.hibiki.workflow.struts.extension.WfProcDefManagerExtension;

import org.junit.Test;

/**
 * The sanction module's contribution to the process definition saves counts only once the module
 * has started: the workflow module saves its process template on a new database before.
 */
public class ExtensionPropertyRegistryTest {

	@Test
	public void contributionCountsOnceItsModuleStarted() {
		ExtensionPropertyRegistry registry = new ExtensionPropertyRegistry();
		String point = WfProcDefManagerExtension.class.getName();
		assertTrue(registry.getProperties(point).isEmpty());
		registry.componentStarted(Sanction.class.getName());
		assertEquals(SanctionWfProcDefManagerExtension.class.getName(), registry.getProperties(point).get(0).getValue());
	}
}
