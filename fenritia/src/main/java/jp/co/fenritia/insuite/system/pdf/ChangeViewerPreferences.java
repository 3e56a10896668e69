package jp.co.fenritia.insuite.system.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fenritia.insuite.system.file.FileDAO;

import org.apache.commons.io.IOUtils;

/**
 * A stored PDF file with the viewer's toolbar hidden: an incremental update is appended that
 * rewrites the document catalog with /ViewerPreferences &lt;&lt; /HideToolbar true &gt;&gt;. A
 * file that cannot be updated so (encrypted, or its catalog in an object stream) is written
 * unchanged.
 */
public class ChangeViewerPreferences {

	private static final String PREFERENCES = "/ViewerPreferences << /HideToolbar true >>";

	private final String repositoryFileId;

	public ChangeViewerPreferences(String repositoryFileId) {
		this.repositoryFileId = repositoryFileId;
	}

	public void write(OutputStream out) throws IOException {
		byte[] pdf;
		try (InputStream in = FileDAO.getInstance().openInputStream(repositoryFileId)) {
			pdf = IOUtils.toByteArray(in);
		}
		out.write(pdf);
		byte[] update = update(new String(pdf, StandardCharsets.ISO_8859_1));
		if (update != null) {
			out.write(update);
		}
	}

	/** The incremental update for the file, or null when none can be made. */
	private static byte[] update(String pdf) {
		Matcher sx = Pattern.compile("startxref\\s+(\\d+)").matcher(pdf);
		String prev = null;
		while (sx.find()) {
			prev = sx.group(1);
		}
		if (prev == null || Integer.parseInt(prev) >= pdf.length()) {
			return null;
		}
		String trailer = pdf.substring(Integer.parseInt(prev));
		Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+(\\d+)\\s+R").matcher(trailer);
		Matcher size = Pattern.compile("/Size\\s+(\\d+)").matcher(trailer);
		if (trailer.contains("/Encrypt") || !root.find() || !size.find()) {
			return null;
		}
		Matcher obj = Pattern.compile("(?s)(?<![0-9])" + root.group(1) + "\\s+" + root.group(2) + "\\s+obj\\s*(<<.*?>>)\\s*endobj").matcher(pdf);
		String catalog = null;
		while (obj.find()) {
			catalog = obj.group(1);
		}
		if (catalog == null) {
			return null;
		}
		catalog = catalog.substring(0, catalog.length() - 2) + " " + PREFERENCES + " >>";
		int offset = pdf.length() + 1;
		String body = "\n" + root.group(1) + " " + root.group(2) + " obj\n" + catalog + "\nendobj\n";
		int xref = offset - 1 + body.length();
		String tail = "xref\n" + root.group(1) + " 1\n" + String.format("%010d %05d n \n", offset, Integer.parseInt(root.group(2)))
				+ "trailer\n<< /Size " + size.group(1) + " /Root " + root.group(1) + " " + root.group(2) + " R /Prev " + prev
				+ " >>\nstartxref\n" + xref + "\n%%EOF\n";
		return (body + tail).getBytes(StandardCharsets.ISO_8859_1);
	}
}
