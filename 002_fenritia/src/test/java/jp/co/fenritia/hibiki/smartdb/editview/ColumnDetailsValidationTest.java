package jp.co.fenritia.hibiki.smartdb.editview;

import static org.junit.Assert.assertTrue;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.editview.validation.EditViewValidator;
import jp.co.fenritia.hibiki.smartdb.editview.validation.OperationButtonValidator;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.plugin.ExtensionPropertyRegistry;

import org.junit.Test;

/**
 * The Columns page refuses an operation menu without a button through the check that the extension points name for the
 * operation column: a missing or mistyped class there would drop the check silently (EditViewValidator.getInstance
 * only logs).
 */
public class ColumnDetailsValidationTest {

	@Test
	public void operationColumnIsChecked() {
		List<ExtensionProperty> checks = new ExtensionPropertyRegistry()
				.getProperties("smartdb.editview.validation.columnDetails.operation");
		boolean found = false;
		for (ExtensionProperty p : checks) {
			found |= EditViewValidator.getInstance(p.getValue()) instanceof OperationButtonValidator;
		}
		assertTrue(found);
	}
}
