package jp.co.fenritia.insuite.common.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import jp.co.fenritia.insuite.common.form.FileUploadForm;
import jp.co.fenritia.insuite.common.session.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.upload.FormFile;

/**
 * The temporary files of one upload target in the session's temporary directory. File number n of
 * target T is T_n.dat (data), T_n.cfn (client file name, UTF-8), T_n.rid (size and repository id
 * of a stored file registered by reference) and companions T_n.dat.* of the callers. Between
 * open() and close() new files are marked T_n.add and removed ones T_n.rmv: close() makes the
 * changes final, the next open() drops them.
 */
public class UploadUtils {

	private final Session session;
	private final String target;
	private String acceptableExtensions;

	public UploadUtils(Session session, String target) {
		this.session = session;
		this.target = target;
	}

	private File dir() {
		return new File(session.getTemporaryDirname());
	}

	protected String baseFilename(int id) {
		return new File(dir(), target + "_" + id).getPath();
	}

	/**
	 * The file numbers in use, ascending.
	 */
	private List<Integer> getIds() {
		TreeSet<Integer> ids = new TreeSet<Integer>();
		String[] names = dir().list();
		for (String name : names != null ? names : new String[0]) {
			String id = StringUtils.removeEnd(StringUtils.removeStart(name, target + "_"), ".cfn");
			if (name.startsWith(target + "_") && name.endsWith(".cfn") && StringUtils.isNumeric(id) && id.length() > 0) {
				ids.add(Integer.valueOf(id));
			}
		}
		return new ArrayList<Integer>(ids);
	}

	private int getMaxId() {
		List<Integer> ids = getIds();
		return ids.isEmpty() ? -1 : ids.get(ids.size() - 1);
	}

	/**
	 * The number for a new file: always 0 when only one file is allowed.
	 */
	protected int getNextId(Session session, int multiple) {
		return multiple != 0 ? getMaxId() + 1 : 0;
	}

	private boolean isMarked(int id, String mark) {
		return new File(baseFilename(id) + mark).exists();
	}

	protected void _markAs(int id, String mark) throws IOException {
		FileUtils.touch(new File(baseFilename(id) + mark));
	}

	public List<TemporaryFile> getTemporaryFiles() throws IOException {
		return getTemporaryFiles(false, false);
	}

	/**
	 * @param includeRemoved also the files marked as removed
	 * @param dataOnly only the files whose data is in the session directory
	 */
	public List<TemporaryFile> getTemporaryFiles(boolean includeRemoved, boolean dataOnly) throws IOException {
		List<TemporaryFile> files = new ArrayList<TemporaryFile>();
		for (int id : getIds()) {
			if ((includeRemoved || !isMarked(id, ".rmv")) && (!dataOnly || isMarked(id, ".dat"))) {
				files.add(load(id));
			}
		}
		return files;
	}

	public TemporaryFile getTemporaryFile(int id) {
		try {
			return isMarked(id, ".cfn") ? load(id) : null;
		} catch (IOException e) {
			throw new IllegalStateException("failed to read temporary file " + baseFilename(id), e);
		}
	}

	private TemporaryFile load(int id) throws IOException {
		String base = baseFilename(id);
		String clientFilename = FileUtils.readFileToString(new File(base + ".cfn"), StandardCharsets.UTF_8);
		File data = new File(base + ".dat");
		long size = data.length();
		String repositoryFileId = null;
		File rid = new File(base + ".rid");
		if (rid.exists()) {
			String[] lines = FileUtils.readFileToString(rid, StandardCharsets.UTF_8).split("\n", 2);
			repositoryFileId = lines[1];
			if (!data.exists()) {
				size = Long.parseLong(lines[0]);
			}
		}
		return new TemporaryFile(id, data.getPath(), clientFilename, size, repositoryFileId);
	}

	public void setAcceptableExtensions(String acceptableExtensions) {
		this.acceptableExtensions = acceptableExtensions;
	}

	/**
	 * Refuses a file whose extension is not in the acceptable extensions (comma separated, no dot);
	 * with none set every file is accepted.
	 */
	protected void checkAcceptableExtension(String clientFilename) throws InvalidFileException {
		if (StringUtils.isNotBlank(acceptableExtensions)) {
			String ext = FilenameUtils.getExtension(clientFilename);
			for (String e : StringUtils.split(acceptableExtensions, ", ")) {
				if (e.equalsIgnoreCase(ext)) {
					return;
				}
			}
			throw new InvalidFileException("FileUpload.message.unexpectedFileType");
		}
	}

	public int saveToTemporaryFile(Session session, FileUploadForm actionForm)
			throws FileNotFoundException, IOException, SQLException, InterruptedException, InvalidFileException {
		return saveToTemporaryFile(session, actionForm.getUploadFile(), actionForm.getClientFilename(),
				actionForm.getMaxSize(), actionForm.getMultiple());
	}

	/**
	 * Saves the posted file as a new temporary file, marked as added.
	 *
	 * @param maxLength the largest size allowed, 0 for any
	 * @param multiple 0 when the target holds a single file, which the new one replaces
	 * @return the number of the new file; 0 also when no file was posted
	 */
	public int saveToTemporaryFile(Session session, FormFile uploadFile, String clientFilename, long maxLength,
			int multiple) throws FileNotFoundException, IOException, SQLException, InterruptedException,
			InvalidFileException {
		if (uploadFile == null || StringUtils.isEmpty(clientFilename) || StringUtils.isBlank(uploadFile.getFileName())) {
			return 0;
		}
		session.lock();
		try {
			checkAcceptableExtension(clientFilename);
			int id = multiple != 0 ? getNextId(session, multiple) : getMaxId() + 1;
			String base = baseFilename(id);
			saveToTemporaryFile(uploadFile, base + ".dat", clientFilename, maxLength);
			FileUtils.writeStringToFile(new File(base + ".cfn"), clientFilename, StandardCharsets.UTF_8);
			new File(base + ".rid").delete();
			new File(base + ".rmv").delete();
			_markAs(id, ".add");
			if (multiple == 0) {
				for (int i : getIds()) {
					if (i != id) {
						markAsRemoved(String.valueOf(i));
					}
				}
			}
			return id;
		} finally {
			uploadFile.destroy();
			session.unlock();
		}
	}

	/**
	 * Copies the posted data to the file.
	 */
	protected void saveToTemporaryFile(FormFile uploadFile, String filename, String clientFilename, long maxLength)
			throws IOException, InvalidFileException {
		if (maxLength > 0 && uploadFile.getFileSize() > maxLength) {
			throw new InvalidFileException("FileUpload.message.maxSize");
		}
		try (InputStream in = uploadFile.getInputStream()) {
			FileUtils.copyInputStreamToFile(in, new File(filename));
		}
	}

	/**
	 * Registers a file: its data (when in is not null) and the repository id it is stored under
	 * (when fileId is not null).
	 *
	 * @param added whether the file counts as added until close()
	 * @return the number of the file
	 */
	public int putTemporaryFile(InputStream in, String fileId, String clientFilename, long fileSize, boolean multiple,
			boolean added) throws IOException {
		int id = getNextId(session, multiple ? 1 : 0);
		String base = baseFilename(id);
		File data = new File(base + ".dat");
		if (in != null) {
			FileUtils.copyInputStreamToFile(in, data);
		} else {
			data.delete();
		}
		File rid = new File(base + ".rid");
		if (fileId != null) {
			FileUtils.writeStringToFile(rid, fileSize + "\n" + fileId, StandardCharsets.UTF_8);
		} else {
			rid.delete();
		}
		FileUtils.writeStringToFile(new File(base + ".cfn"), clientFilename, StandardCharsets.UTF_8);
		new File(base + ".rmv").delete();
		if (added) {
			_markAs(id, ".add");
		} else {
			new File(base + ".add").delete();
		}
		return id;
	}

	/**
	 * Registers a file as above; with a suffix the data is instead stored as a companion of the
	 * last file (the data file name plus the suffix, e.g. ".rsz").
	 */
	public int putTemporaryFile(InputStream in, String fileId, String clientFilename, long fileSize, boolean multiple,
			String suffix) throws IOException {
		if (suffix == null) {
			return putTemporaryFile(in, fileId, clientFilename, fileSize, multiple, false);
		}
		int id = multiple ? getMaxId() : 0;
		FileUtils.copyInputStreamToFile(in, new File(baseFilename(id) + ".dat" + suffix));
		return id;
	}

	public int putTemporaryFile(File file, String clientFilename, boolean multiple, String suffix) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return putTemporaryFile(in, null, clientFilename, file.length(), multiple, suffix);
		}
	}

	/**
	 * Deletes file number id with all its companions.
	 */
	public void removeTemporaryFile(int id) {
		final String prefix = new File(baseFilename(id)).getName() + ".";
		File[] files = dir().listFiles();
		for (File f : files != null ? files : new File[0]) {
			if (f.getName().startsWith(prefix)) {
				f.delete();
			}
		}
	}

	public void markAsRemoved(String id) throws IOException {
		int i = Integer.parseInt(id);
		if (isMarked(i, ".add")) {
			removeTemporaryFile(i);
		} else {
			_markAs(i, ".rmv");
		}
	}

	public void markAsRemoved(FileUploadForm actionForm) throws IOException {
		markAsRemoved(actionForm.getParam());
	}

	/**
	 * Deletes every file of the target and its flags.
	 */
	public void clearTemporaryFiles() {
		for (int id : getIds()) {
			removeTemporaryFile(id);
		}
		for (String flag : Arrays.asList(".upd", ".dirty")) {
			new File(dir(), target + flag).delete();
		}
	}

	/**
	 * Starts an edit: drops the additions and removals that were never closed.
	 */
	public void open() {
		for (int id : getIds()) {
			if (isMarked(id, ".add")) {
				removeTemporaryFile(id);
			} else {
				new File(baseFilename(id) + ".rmv").delete();
			}
		}
	}

	/**
	 * Ends an edit: deletes the removed files and keeps the added ones.
	 *
	 * @return whether anything was added or removed
	 */
	public boolean close() {
		boolean changed = false;
		for (int id : getIds()) {
			if (isMarked(id, ".rmv")) {
				removeTemporaryFile(id);
				changed = true;
			} else if (new File(baseFilename(id) + ".add").delete()) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Marks the target as updated since it was loaded.
	 */
	public void setUpdateFlag() throws IOException {
		FileUtils.touch(new File(dir(), target + ".upd"));
	}

	public boolean getUpdateFlag() {
		return new File(dir(), target + ".upd").exists();
	}

	/**
	 * Marks whether the last edit really changed the files.
	 */
	public void setDirtyFlag(boolean dirty) throws IOException {
		File flag = new File(dir(), target + ".dirty");
		if (dirty) {
			FileUtils.touch(flag);
		} else {
			flag.delete();
		}
	}
}
