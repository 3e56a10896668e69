package jp.co.fenritia.insuite.common.csv;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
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

	/**
	 * The background hierarchy export closes its page file and then flushes its CSV writer.
	 */
	@Test
	public void flushAfterTheWriterIsClosed() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Writer out = new OutputStreamWriter(bytes, "UTF-8");
		CSVWriter csv = new CSVWriter(out);
		csv.writeLine("a", "b");
		out.close();
		csv.flush();
		assertEquals("a,b\r\n", bytes.toString("UTF-8"));
	}
}
