package jp.co.fenritia.insuite.system.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.co.fenritia.hibiki.cloudstorage.AbstractStorageDAO;
import jp.co.fenritia.hibiki.cloudstorage.CloudStorageDAO;
import jp.co.fenritia.hibiki.cloudstorage.CloudStorageManager;
import jp.co.fenritia.insuite.smartcab.impl.dao.ImageDataDAO;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Where the stored files of documents are. A file id is one of:
 * <ul>
 * <li>a path relative to the data directory (files kept beside a binder), or an absolute path;</li>
 * <li>a name in the SmartDB local file store ({@value #STORE_DIR} of the data directory), with no
 * slash;</li>
 * <li>a cloud file id: the SHA-256 of the content in hex, a dot and the extension.</li>
 * </ul>
 * The thumbnail of a file has the file's id followed by {@link ImageDataDAO#THUMBNAIL_EXT}.
 */
public class FileDAO {

	private static final FileDAO singleton = new FileDAO();

	static final String STORE_DIR = "filestore";

	private static final Pattern CLOUD_ID = Pattern.compile("[0-9a-f]{64}\\..+");

	public static FileDAO getInstance() {
		return singleton;
	}

	private static File dataDirectory() {
		return new File(Application.getHibikiApplication().getDataDirectory());
	}

	/**
	 * @return the absolute path of a path relative to the data directory; an absolute path as it
	 *         is
	 */
	public static String absolutizePath(String path) {
		return new File(path).isAbsolute() ? path : new File(dataDirectory(), path).getPath();
	}

	public boolean isCloudFileId(String fileId) {
		return fileId != null && CLOUD_ID.matcher(fileId).matches();
	}

	/**
	 * @return whether every part of the (comma separated) id names a file of the local file store
	 */
	public boolean isSmartDBLocalFileId(String fileId) {
		if (fileId == null || fileId.isEmpty()) {
			return false;
		}
		for (String id : fileId.split(",")) {
			if (id.isEmpty() || id.contains("/") || id.contains("\\") || isCloudFileId(id)) {
				return false;
			}
		}
		return true;
	}

	private File storeFile(String id) {
		return new File(new File(new File(dataDirectory(), STORE_DIR), id.substring(0, 2)), id);
	}

	/**
	 * @return the local file of the id, or null for a cloud file id
	 */
	public Path getRepositoryPath(String fileId) {
		if (isCloudFileId(fileId)) {
			return null;
		}
		return isSmartDBLocalFileId(fileId) ? storeFile(fileId).toPath() : Paths.get(absolutizePath(fileId));
	}

	/**
	 * @return a local file with the content of the id; a cloud file is fetched first
	 */
	public File getRepositoryFile(String fileId) throws IOException {
		if (!isCloudFileId(fileId)) {
			return getRepositoryPath(fileId).toFile();
		}
		CloudStorageDAO dao = CloudStorageManager.getCloudStorageDAO();
		if (dao == null) {
			throw new IOException("cloud storage is not enabled, cannot read " + fileId);
		}
		if (dao instanceof AbstractStorageDAO) {
			return ((AbstractStorageDAO) dao).getPath(fileId).toFile();
		}
		Path tmp = Files.createTempFile("cloud", ".dat");
		try {
			return dao.download(fileId, tmp).toFile();
		} catch (IOException | RuntimeException e) {
			Files.deleteIfExists(tmp);
			throw e;
		}
	}

	private boolean isTemporaryCopy(String fileId) {
		return isCloudFileId(fileId) && !(CloudStorageManager.getCloudStorageDAO() instanceof AbstractStorageDAO);
	}

	public InputStream openInputStream(String fileId) throws FileNotFoundException {
		try {
			File file = getRepositoryFile(fileId);
			if (isTemporaryCopy(fileId)) {
				return Files.newInputStream(file.toPath(), StandardOpenOption.DELETE_ON_CLOSE);
			}
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			FileNotFoundException f = new FileNotFoundException("cannot fetch " + fileId);
			f.initCause(e);
			throw f;
		}
	}

	/**
	 * @return whether the file exists; cloud files exist while cloud storage is enabled
	 */
	public boolean exists(String fileId) {
		if (isCloudFileId(fileId)) {
			return CloudStorageManager.isCloudStorageEnable();
		}
		return fileId != null && Files.isRegularFile(getRepositoryPath(fileId));
	}

	public long getFileSize(String fileId) {
		try {
			File file = getRepositoryFile(fileId);
			try {
				return file.length();
			} finally {
				if (isTemporaryCopy(fileId)) {
					file.delete();
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Date getTimestamp(String fileId) throws IOException {
		File file = getRepositoryFile(fileId);
		try {
			return new Date(file.lastModified());
		} finally {
			if (isTemporaryCopy(fileId)) {
				file.delete();
			}
		}
	}

	public String getThumbnailFileId(String fileId) {
		return (fileId == null) ? null : fileId + ImageDataDAO.THUMBNAIL_EXT;
	}

	/**
	 * @return the cloud file id of the content of the file
	 */
	public String getCloudFileId(Path file) throws IOException {
		try (InputStream in = new DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance("SHA-256"))) {
			IOUtils.copy(in, OutputStream.nullOutputStream());
			String ext = FilenameUtils.getExtension(file.getFileName().toString());
			return Hex.encodeHexString(((DigestInputStream) in).getMessageDigest().digest()) + "."
					+ (ext.isEmpty() ? "dat" : ext);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	public boolean existsSmartDBLocalFile(String fileId) {
		return isSmartDBLocalFileId(fileId) && storeFile(fileId).isFile();
	}

	/**
	 * Stores the content as a new file of the local file store.
	 * 
	 * @return the id of the stored file
	 */
	public String saveSmartDBLocalFile(InputStream in) throws IOException {
		String id = UUID.randomUUID().toString().replace("-", "") + ".dat";
		File file = storeFile(id);
		file.getParentFile().mkdirs();
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return id;
	}

	public String saveSmartDBLocalFile(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return saveSmartDBLocalFile(in);
		}
	}

	/**
	 * Stores a copy of the file of any id in the local file store.
	 */
	public String copySmartDBLocalFile(String fileId) throws IOException {
		try (InputStream in = openInputStream(fileId)) {
			return saveSmartDBLocalFile(in);
		}
	}

	/**
	 * @return the total size of the stored files
	 */
	public long getSmartDBLocalFileSize(String... fileIds) {
		long size = 0;
		for (String id : fileIds) {
			size += storeFile(id).length();
		}
		return size;
	}

	/**
	 * Deletes stored files and their thumbnails.
	 */
	public void deleteSmartDBLocalFile(String[] fileIds) {
		for (String id : fileIds) {
			storeFile(id).delete();
			storeFile(getThumbnailFileId(id)).delete();
		}
	}

	/**
	 * Writes the stored files into a zip, each under its id.
	 */
	public File backupSmartDBLocalToZipFile(String zipPath, String[] fileIds) throws IOException {
		File zip = new File(zipPath);
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			for (String id : fileIds) {
				if (!existsSmartDBLocalFile(id)) {
					continue;
				}
				out.putNextEntry(new ZipEntry(id));
				Files.copy(storeFile(id).toPath(), out);
				out.closeEntry();
			}
		}
		return zip;
	}

	/**
	 * Puts the files of a zip made by {@link #backupSmartDBLocalToZipFile} back into the store.
	 */
	public void restoreFromZipFile(File zip) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				if (e.isDirectory()) {
					continue;
				}
				if (!isSmartDBLocalFileId(e.getName()) || e.getName().contains(",") || e.getName().startsWith(".")) {
					throw new IOException("illegal entry " + e.getName() + " in " + zip);
				}
				File file = storeFile(e.getName());
				file.getParentFile().mkdirs();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
