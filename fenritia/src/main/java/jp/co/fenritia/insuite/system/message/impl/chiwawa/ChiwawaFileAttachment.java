/*
 * A file attached to a Chiwawa message, written to JSON by field like the other message classes.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;

/**
 * 添付ファイル。内容は Base64 で送る。
 */
public class ChiwawaFileAttachment {

	public enum ChiwawaErrorKey {
		/**
		 * The constants are lowercase because the JSON carries each constant's name as written.
		 * Renaming one changes the value that is sent.
		 */
		file_size_exceeded, too_many_files
	}

	private final String fileId;
	private final String name;
	private ChiwawaErrorKey errorKey;
	private String content;

	public ChiwawaFileAttachment(String fileId, String name) {
		this.fileId = fileId;
		this.name = name;
	}

	public void setErrorKey(ChiwawaErrorKey errorKey) {
		this.errorKey = errorKey;
	}

	public void setFile(File file) throws IOException {
		// Reads the whole file into memory; the Base64 text is about 4/3 the file's size. On an
		// IOException, content keeps its old value.
		this.content = Base64.encodeBase64String(FileUtils.readFileToByteArray(file));
	}
}
