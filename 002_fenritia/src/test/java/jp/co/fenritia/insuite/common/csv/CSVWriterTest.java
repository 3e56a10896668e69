package jp.co.fenritia.insuite.common.csv;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

/**
 * The statistics CSV hands each line over as one list: it must come out as that line's fields.
 */
public class CSVWriterTest {

	@Test
	public void listLineIsWrittenAsItsFields() {
		StringWriter out = new StringWriter();
		CSVWriter csv = new CSVWriter(out);
		csv.writeLine(Arrays.asList("Binder, A", 3, null));
		csv.writeLine("x", "y");
		assertEquals("\"Binder, A\",3,\r\nx,y\r\n", out.toString());
	}
}
