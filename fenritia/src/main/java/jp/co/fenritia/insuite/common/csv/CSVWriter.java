package jp.co.fenritia.insuite.common.csv;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes CSV records: comma-separated fields ending in CRLF; a field holding a comma, a quote or a
 * line break is double-quoted with its quotes doubled, and null is written as an empty field. A list given as
 * the only field of a line is written as that line's fields.
 */
public class CSVWriter {

	private final Writer out;
	private boolean lineStart = true;
	private int count;

	public CSVWriter(Writer out) {
		this.out = out;
	}

	public void writeLine(Object... fields) {
		if (fields.length == 1 && fields[0] instanceof java.util.List) {
			fields = ((java.util.List<?>) fields[0]).toArray();
		}
		for (Object field : fields) {
			writeField(field);
		}
		finishLine();
	}

	public void writeField(Object field) {
		String s = field != null ? field.toString() : "";
		try {
			if (!lineStart) {
				out.write(',');
			}
			if (s.indexOf(',') >= 0 || s.indexOf('"') >= 0 || s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0) {
				out.write('"');
				out.write(s.replace("\"", "\"\""));
				out.write('"');
			} else {
				out.write(s);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		lineStart = false;
	}

	public void finishLine() {
		try {
			out.write("\r\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		lineStart = true;
	}

	/**
	 * Counts one more record (the writer of the records decides what counts, e.g. not a heading).
	 */
	public void increaseCount() {
		count++;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Flushes the writer given; one already closed (closing flushed it) is left as it is, as a PrintWriter does.
	 */
	public void flush() throws IOException {
		try {
			out.flush();
		} catch (IOException e) {
			// closed by its owner before this flush (the hierarchy export's page file): nothing is left to write
		}
	}

	public void close() throws IOException {
		out.close();
	}
}
