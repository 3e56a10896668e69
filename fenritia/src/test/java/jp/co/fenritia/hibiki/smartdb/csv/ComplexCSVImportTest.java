package jp.co.fenritia.hibiki.smartdb.csv;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The columns of the selected common keys in the title row of a list, subform or hierarchy file
 * of a CSV import.
 */
public class ComplexCSVImportTest {

	@Test
	public void missingKeyColumnKeepsTheOtherKeysInTheirPlaces() {
		String[] titleLine = { "No", "code", "name" };
		int[] index = ComplexCSVImport.getMappingColumnIndex(titleLine, null, null, new String[] { "section", "code" });
		assertArrayEquals(new int[] { -1, 1 }, index);
	}
}
