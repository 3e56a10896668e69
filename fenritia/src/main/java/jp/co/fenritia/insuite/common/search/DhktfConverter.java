package jp.co.fenritia.insuite.common.search;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

import jp.co.fenritia.insuite.system.file.FileDAO;

import org.apache.commons.io.IOUtils;
import org.apache.poi.POITextExtractor;
import org.apache.poi.extractor.ExtractorFactory;

/**
 * Converts stored documents to the plain text that the full-text index takes: the text of Office
 * documents (Word, Excel, PowerPoint, old and new formats) and of text files (UTF-8, else
 * Windows-31J), in NFKC form (half-width kana made full-width, full-width ASCII made half-width).
 * Other files give null.
 */
public class DhktfConverter {

	private static final DhktfConverter instance = new DhktfConverter();

	private static final Charset WINDOWS_31J = Charset.forName("Windows-31J");

	public static DhktfConverter getInstance() {
		return instance;
	}

	/**
	 * @param filePath an absolute path, or a file id of the repository
	 */
	public char[] getDehenkenChars(String filePath) throws Exception {
		File file = new File(filePath);
		try (InputStream in = file.isAbsolute() ? new FileInputStream(file) : FileDAO.getInstance().openInputStream(filePath)) {
			return getDehenkenChars(IOUtils.toByteArray(in), filePath);
		}
	}

	/**
	 * @param filePath the name of the file, for messages only (the type is read from the content)
	 */
	public char[] getDehenkenChars(byte[] bytes, String filePath) throws Exception {
		String text;
		try (POITextExtractor extractor = ExtractorFactory.createExtractor(new ByteArrayInputStream(bytes))) {
			text = extractor.getText();
		} catch (Exception notOffice) {
			text = isText(bytes) ? decode(bytes) : null;
		}
		return text != null ? Normalizer.normalize(text, Normalizer.Form.NFKC).toCharArray() : null;
	}

	private static boolean isText(byte[] bytes) {
		for (int i = 0; i < Math.min(bytes.length, 8000); i++) {
			if (bytes[i] == 0) {
				return false;
			}
		}
		return true;
	}

	private static String decode(byte[] bytes) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, WINDOWS_31J);
		}
	}
}
