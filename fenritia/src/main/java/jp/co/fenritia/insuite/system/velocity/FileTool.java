package jp.co.fenritia.insuite.system.velocity;

import org.apache.velocity.tools.view.tools.ViewTool;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * File type icons by file extension.
 */
public class FileTool implements ViewTool {

	/** Short icon names and the extensions they stand for. */
	private static final String[][] TYPES = {
		{"csv", "csv"},
		{"doc", "doc", "docx", "docm", "dot", "dotx", "rtf"},
		{"xls", "xls", "xlsx", "xlsm", "xlsb", "xlt", "xltx"},
		{"ppt", "ppt", "pptx", "pptm", "pps", "ppsx", "pot", "potx"},
		{"pdf", "pdf"},
		{"txt", "txt", "text", "log"},
		{"zip", "zip", "lzh", "gz", "tgz", "tar", "rar"},
		{"img", "gif", "jpg", "jpeg", "png", "bmp", "tif", "tiff"},
	};

	/** The short name of files of unknown type. */
	private static final String NONE = "non";

	private final Map<String, String> shortNames = new TreeMap<>();

	/** Velocity tool initialisation; the context is not used. */
	public void init(Object context) {
		for (String[] t : TYPES) {
			for (int i = 1; i < t.length; i++) {
				shortNames.put(t[i], t[0]);
			}
		}
	}

	/** The known extensions, in lower case and sorted. */
	public Set<String> getExtensions() {
		return shortNames.keySet();
	}

	/** The icon's short name, e.g. "doc" for "DOCX"; "non" for an unknown type. */
	public String getShortIconName(String extension) {
		String s = extension != null ? shortNames.get(extension.toLowerCase()) : null;
		return s != null ? s : NONE;
	}

	/** The icon image name for {@code ImageUtil.imageURL}, e.g. "ico_object_doc". */
	public String getIconName(String extension) {
		return "ico_object_" + getShortIconName(extension);
	}

	/** The type name for the message key "AttachedDocument.FileType.&lt;type&gt;". */
	public String getIconType(String extension) {
		return getShortIconName(extension);
	}
}
