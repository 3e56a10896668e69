package jp.co.fenritia.insuite.common.csv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads CSV records: fields split by the separator (a comma unless set otherwise), double-quoted
 * fields may hold separators, line breaks and doubled quotes. As a Reader it passes the
 * characters not yet read on unchanged.
 */
public class CSVReader extends Reader {

	private final PushbackReader in;
	private Pattern separator = Pattern.compile(",");
	private String originalLine;

	public CSVReader(Reader in) {
		this.in = new PushbackReader(in, 1);
	}

	public CSVReader(File file, String charset) throws IOException {
		this(new InputStreamReader(new FileInputStream(file), charset));
	}

	/**
	 * Reads the records of a CSV text.
	 */
	public CSVReader(String text) {
		this(new StringReader(text));
	}

	/**
	 * Sets the separator: a regular expression that one character must match, e.g. "\t" or "\\s".
	 */
	public CSVReader setSeparator(String separator) {
		this.separator = Pattern.compile(separator);
		return this;
	}

	/**
	 * The fields of the next record, or null at the end of the input.
	 */
	public String[] readLine() throws IOException {
		int c = in.read();
		if (c < 0) {
			originalLine = null;
			return null;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		StringBuilder original = new StringBuilder();
		boolean quoted = false;
		boolean fieldStart = true;
		for (; c >= 0; c = in.read()) {
			char ch = (char) c;
			if (quoted) {
				original.append(ch);
				if (ch != '"') {
					field.append(ch);
				} else {
					int next = in.read();
					if (next == '"') {
						original.append('"');
						field.append('"');
					} else {
						quoted = false;
						if (next >= 0) {
							in.unread(next);
						}
					}
				}
			} else if (ch == '\r' || ch == '\n') {
				if (ch == '\r') {
					int next = in.read();
					if (next >= 0 && next != '\n') {
						in.unread(next);
					}
				}
				break;
			} else {
				original.append(ch);
				if (separator.matcher(String.valueOf(ch)).matches()) {
					fields.add(field.toString());
					field.setLength(0);
					fieldStart = true;
					continue;
				} else if (ch == '"' && fieldStart) {
					quoted = true;
				} else {
					field.append(ch);
				}
			}
			fieldStart = false;
		}
		fields.add(field.toString());
		originalLine = original.toString();
		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * The text of the record last read, without its line break.
	 */
	public String getOriginalLine() {
		return originalLine;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return in.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
