/*
 * Keeps document export definitions as files in a "doc-export" directory, either under a cabinet's
 * base directory or under the request session's temporary directory: one JSON definition per
 * ".ded" file, uploaded spreadsheet templates as ".dat" files and a comma-separated id order in a
 * ".sort" file. Editing works on session copies. copyAllDefinitionsToSession copies the base files
 * into the session with the binder id prefixed to each name, the save and delete methods change
 * only those copies, and copyAllDefinitionsToBase empties the base directory and copies the
 * session files back with the prefix removed. The listing methods read every ".ded" file in one
 * directory, key the results by id and order them by the sort file. Definition and sort writes are
 * serialized by lock-manager locks keyed on the session's temporary directory.
 */
package jp.co.fenritia.hibiki.smartdb.docexport.definition;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.upload.FormFile;

public class DocExportDefinitionDAO {

	private static Log log = LogFactory.getLog(DocExportDefinitionDAO.class);

	public static final String FILE_SUFFIX = ".ded";
	public static final String TEMPLATE_FILE_TYPE = ".dat";
	public static final String SORT_SUFFIX = ".sort";
	public static final String DOC_EXPORT_DIR = "doc-export";
	public static final String SORT_FILE_NAME = "docExportDef.sort";

	/**
	 * Copies every ".ded", ".dat" and ".sort" file in the cabinet's base doc-export directory into
	 * the session, where each copy gets the binder id as a prefix. If the cabinet cannot be
	 * loaded, it logs the failure and copies nothing.
	 */
	public static void copyAllDefinitionsToSession(Binder binder) {
		SessionValidator.getRequestSession();
		// ベースデータのファイルをセッション下にコピー
		SmartCabinet cabinet = null;
		try {
			cabinet = binder.getSmartCabinet();
		} catch (BinderException e) {
			log.error(String.format("Fail to load cabinet,binderId is %d.", binder.getId()));
			return;
		}
		// Base names carry no binder prefix, so every matching file here belongs to this cabinet.
		String absoluteBinderBase = DocExportDefinitionDAO.normalizeDocExportDirectory(cabinet.getBaseDirectory());

		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					if (files[i].getName().endsWith(FILE_SUFFIX)
							|| files[i].getName().endsWith(TEMPLATE_FILE_TYPE)
							|| files[i].getName().endsWith(SORT_SUFFIX)) {
						String filename = files[i].getName();
						DocExportDefinitionDAO.copyDefinition(binder, filename, true);
					}
				}
			}
		}
	}

	/**
	 * Publishes the session copies back to the cabinet. The base doc-export directory is removed
	 * first, so after a successful run it holds only the files copied back from the session. A
	 * definition deleted in the session therefore also disappears from the base.
	 */
	public static void copyAllDefinitionsToBase(Binder binder) {
		// セッション下のファイルをベースディレクトリにコピー
		SmartCabinet cabinet = null;
		try {
			cabinet = binder.getSmartCabinet();
		} catch (BinderException e) {
			log.error(String.format("Fail to load cabinet,binderId is %d.", binder.getId()));
		}
		String defBaseDir = cabinet.getBaseDirectory();
		String defFileDir = DocExportDefinitionDAO.normalizeDocExportDirectory(defBaseDir);
		File baseDir = new File(defFileDir);
		// If the directory is missing and mkdirs succeeds, the else branch still runs and removes
		// the directory that was just created. A failure to delete is reported through
		// ActionErrorException.fire.
		if (!baseDir.isDirectory() && !baseDir.mkdirs()) {
			log.error("Directory does not exist." + baseDir);
		}else{
			try {
				deleteDirectory(baseDir);
			} catch (IOException e) {
				log.error("Failed to delete file.", e);
				ActionErrorException.fire(e);
			}
		}
		Session session = SessionValidator.getRequestSession();
		String baseDirectory = session.getTemporaryDirname();
		String absoluteBinderBase = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDirectory);

		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				// Session files of all binders share one directory, so only names beginning with
				// this binder's id are copied back.
				if (files[i].isFile() && files[i].getName().startsWith(String.valueOf(binder.getId()))) {
					if (files[i].getName().endsWith(FILE_SUFFIX)
							|| files[i].getName().endsWith(TEMPLATE_FILE_TYPE)
							|| files[i].getName().endsWith(SORT_SUFFIX)) {
						String filename = files[i].getName();
						DocExportDefinitionDAO.copyDefinition(binder, filename, false);
					}
				}
			}
		}
	}

	/**
	 * セッション下にある全てのデータ連携定義の一覧をソート順で返す。
	 * @param binder Smart Cabinet
	 * @return データ連携定義一覧
	 */
	public static List<DocExportDefinition> loadAllDefinitionsFromSession(Binder binder) {
		// Only definitions whose ids appear in the sort file are returned. See
		// sortDefinitionsFromSession.
		HashMap<String, DocExportDefinition> map = _getAllDefinitionsFromSession(binder);
		// ソートの反映
		return sortDefinitionsFromSession(binder, map);

	}

	/**
	 * Returns the ids of all of this binder's session definitions in HashMap iteration order, not
	 * in sort-file order. The result is empty when the session directory has no matching files.
	 */
	public static List<Integer> loadAllDefinitionIdsFromSession(Binder binder) {
		List<Integer> defIds = new ArrayList<Integer>();
		HashMap<String, DocExportDefinition> map = _getAllDefinitionsFromSession(binder);
		for (Object obj : map.keySet()) {
			defIds.add(map.get(obj).getId());
		}
		return defIds;
	}

	/**
	 * ベースディレクトリ直下にある全てのデータ連携定義の一覧を返す。
	 * @param binder Smart Cabinet
	 * @return データ連携定義一覧
	 */
	public static List<DocExportDefinition> loadAllDefinitionsFromBase(Binder binder) {

		// A failed cabinet lookup is logged and yields an empty list instead of an exception.
		SmartCabinet cabinet = null;
		try {
			cabinet = binder.getSmartCabinet();
		} catch (BinderException e1) {
			log.error(String.format("fail to load cabinet,binderId is %d.", binder.getId()));
		}
		if (cabinet == null) {
			return new ArrayList<>();
		}
		HashMap<String, DocExportDefinition> map = new HashMap<String, DocExportDefinition>();

		// ベースディレクトリ直下の定義ファイルをチェック
		String absoluteBinderBase = DocExportDefinitionDAO.normalizeDocExportDirectory(cabinet.getBaseDirectory());

		File dir = new File(absoluteBinderBase);
		DocExportDefinition _docExportDefinition;;
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().endsWith(FILE_SUFFIX)) {
					String filename = files[i].getName();
					try {
						// Files in the base directory are named without a binder prefix, for
						// example "10001.ded", so the bare file name is passed through as it is. A
						// file that fails to parse is logged and skipped, and the rest still load.
						_docExportDefinition = loadDefinitionFromBase(binder, filename);
						if (_docExportDefinition != null) {
							// Keys are ids as strings, matching the string ids read from the sort
							// file. Two files with the same stored id leave only the one read
							// last.
							map.put(_docExportDefinition.getId() + "", _docExportDefinition);
						}
					} catch (SmartCabinetException e) {
						log.error("Failed to load DocExportDefinition.");
					}
				}
			}
		}
		// ソートの反映
		return sortDefinitionsFromBase(binder, map);
	}

	/**
	 * ベースディレクトリ直下にある利用可能なデータ連携定義の一覧を返す。
	 * @param binder Smart Cabinet
	 * @return 利用可能なエクスポート定義一覧
	 */
	public static List<DocExportDefinition> loadAvailableDefinitionsFromBase(Binder binder) {

		SmartCabinet cabinet = null;
		try {
			cabinet = binder.getSmartCabinet();
		} catch (BinderException e1) {
			log.error(String.format("fail to load cabinet,binderId is %d.", binder.getId()));
		}
		if (cabinet == null) {
			return new ArrayList<>();
		}
		// Unlike loadAllDefinitionsFromBase, only definitions whose isAvailable() is true are
		// kept.
		HashMap<String, DocExportDefinition> map = _getAvailableDefinitions(binder, cabinet.getBaseDirectory());

		return sortDefinitionsFromBase(binder, map);
	}

	/**
	 * Ids of zero or below return null without touching the file system. Otherwise the session
	 * name is built with the binder prefix, for example binder 12345 and id 10001 give
	 * "1234510001.ded".
	 */
	public static DocExportDefinition loadDefinitionFromSession(Binder binder, int docExportDefId)
			throws SmartCabinetException {
		if (docExportDefId > 0) {
			return DocExportDefinitionDAO.loadDefinitionFromSession(binder,
					DocExportDefinitionDAO.generateDefinitionFilename(binder.getId(), docExportDefId));
		}
		return null;
	}

	/**
	 * Same as the session variant, but it looks for the unprefixed base name, for example
	 * "10001.ded".
	 */
	public static DocExportDefinition loadDefinitionFromBase(Binder binder, int docExportDefId)
			throws SmartCabinetException {
		if (docExportDefId > 0) {
			return DocExportDefinitionDAO.loadDefinitionFromBase(binder,
					DocExportDefinitionDAO.generateBaseDefinitionFilename(docExportDefId));
		}
		return null;
	}

	/** データ連携定義を保存する
	 * @param definition 保存対象のデータ連携定義
	 * @param binderId 登録先の Binder ID
	 * @param updAccount 操作アカウント
	 * @throws Exception 失敗したときに発生
	 */
	public static void saveDefinitionToSession(DocExportDefinition definition, long binderId, Account updAccount)
			throws Exception {
		// Timing is taken only when trace logging is on, and the finally block reports it even if
		// the save fails.
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			Binder binder = BRD.getBinderFactory().loadBinder(binderId);
			if (binder == null) {
				log.error("Failed to fetch SmartCabinet");
				throw new BinderException("Failed to fetch SmartCabinet", 0);
			}
			Session session = SessionValidator.getRequestSession();
			String baseDirectory = session.getTemporaryDirname();
			File baseDir = new File(session.getTemporaryDirname(), DocExportDefinitionDAO.DOC_EXPORT_DIR);
			// The session doc-export directory is created up front so that the template and
			// definition files can be written into it.
			baseDir.mkdirs();

			Date updDate = new Date();
			// Without an account, the account id 0 is recorded.
			int updAccountId = updAccount != null ? updAccount.getId() : 0;
			definition.setUpdDate(new Date());
			definition.setUpdAccountId(updAccount != null ? updAccount.getId() : 0);
			// 定義ファイルの格納先にロック
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager()
					.getLock("DocExportDefinition-" + baseDirectory);
			try {
				lock.lock();
				// An id of 0 marks a new definition. It gets a fresh id and registration data, and
				// this happens under the lock so that two concurrent saves in the same session
				// cannot scan the directory and pick the same id.
				if (definition.getId() == 0) {
					definition.setId(DocExportDefinitionDAO.generateDataLinkageId(binderId, baseDirectory));
					definition.setRegDate(updDate);
					definition.setRegAccountId(updAccountId);
				}

				// The template is stored before the definition file and is named from the
				// definition id, so a new definition's id must already be assigned at this point.
				// If storing the template fails, the definition file is not written.
				DocExportDefinitionDAO.saveTemporaryFileToSession(binder, definition);
				// 更新情報の反映とファイル保存
				String absoluteFilename = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDirectory)
						+ "/"
						+ DocExportDefinitionDAO.generateDefinitionFilename(binderId, definition.getId());
				DocExportDefinitionDAO.saveDefinition(definition, absoluteFilename, updAccount);
			} finally {
				lock.unlock();
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#saveDocExportDefinition() took "
						+ String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	/**
	 * Appends "/doc-export" to the directory. A path that begins with "/" is treated as absolute
	 * and returned unchanged, for example "/srv/cab" gives "/srv/cab/doc-export". Any other path
	 * is placed under the application data directory, for example "cab/1" gives "<data
	 * dir>/cab/1/doc-export".
	 */
	public static String normalizeDocExportDirectory(String baseDirectory) {
		baseDirectory += "/";
		baseDirectory += DocExportDefinitionDAO.DOC_EXPORT_DIR;
		// ベースディレクトリが絶対パスの場合はそのまま利用。相対パスの場合はデータディレクトリ配下の結合する。
		if (baseDirectory.startsWith("/")) {
			return baseDirectory;
		}
		else {
			return Application.getHibikiApplication().getDataDirectory() + "/" + baseDirectory;
		}
	}

	/**
	 * Stores the order of definition ids for one binder in the session. It uses its own lock key,
	 * separate from the key for definition saves.
	 */
	public static void saveDefinitionsSortToSession(long binderId, List<String> defIds) throws Exception {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			Binder binder = BRD.getBinderFactory().loadBinder(binderId);
			if (binder == null) {
				log.error("Failed to fetch SmartCabinet");
				throw new BinderException("Failed to fetch SmartCabinet", 0);
			}
			Session session = SessionValidator.getRequestSession();
			String baseDirectory = session.getTemporaryDirname();
			// 定義ファイルの格納先にロック
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager()
					.getLock("ExportDefinitionsSort-" + baseDirectory);
			try {
				lock.lock();
				// 更新情報の反映とファイル保存
				String absoluteFilename = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDirectory)
						+ "/"
						+ binderId
						+ DocExportDefinitionDAO.SORT_FILE_NAME;
				DocExportDefinitionDAO.saveExportDefinitionsSort(binderId, defIds, absoluteFilename);
			} finally {
				lock.unlock();
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#saveDocExportDefinition() took "
						+ String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}

	}

	/**
	 * Removes the session definition file and the template file for one id. The sort file is left
	 * unchanged, and the base directory is affected only when copyAllDefinitionsToBase runs later.
	 */
	public static void deleteDefinitionFromSession(long binderId, int docExportDefId) {
		Session session = SessionValidator.getRequestSession();
		String baseDirectory = session.getTemporaryDirname();
		String absoluteBinderBase = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDirectory);

		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					// Exact name comparison is used, so other ids that share the same leading
					// digits are not touched.
					if (DocExportDefinitionDAO.generateDefinitionFilename(binderId, docExportDefId)
							.equals(files[i].getName())
							|| DocExportDefinitionDAO.generateTemplateFilename(binderId, docExportDefId)
									.equals(files[i].getName())) {
						files[i].delete();
					}
				}
			}
		}
	}

	/**
	 * セッションディレクトリ直下に格納されているソート定義ファイルを読み込む
	 * @param binder Smart Cabinet
	 * @return ソート順に並べられたデータ連携IDのリスト
	 */
	public static List<String> loadDefinitionsSortFromSession(Binder binder) {

		// 一時ディレクトリ直下からソート定義を取得
		Session session = SessionValidator.getRequestSession();
		String baseDirectory = session.getTemporaryDirname();
		return _loadDefinitionsSort(binder, baseDirectory, true);
	}

	/**
	 * The session template name joins the binder id and the definition id with no separator, for
	 * example 12345 and 10001 give "1234510001.dat".
	 */
	public static String generateTemplateFilename(long binderId, int defId) {
		return binderId + "" + defId + DocExportDefinitionDAO.TEMPLATE_FILE_TYPE;
	}

	private static String generateDefinitionFilename(long binderId, int defId) {
		return binderId + "" + defId + DocExportDefinitionDAO.FILE_SUFFIX;
	}

	/**
	 * The base template name has no binder prefix, for example 10001 gives "10001.dat".
	 */
	public static String generateBaseTemplateFilename(int defId) {
		return defId + DocExportDefinitionDAO.TEMPLATE_FILE_TYPE;
	}

	private static String generateBaseDefinitionFilename(int defId) {
		return defId + DocExportDefinitionDAO.FILE_SUFFIX;
	}

	/**
	 * Copies one file between the base and session doc-export directories. When toSession is true,
	 * the base name is the file name and the session name is the binder id plus the file name.
	 * When it is false, the session name is the file name and the base name is the file name with
	 * the binder id's digits removed.
	 */
	private static void copyDefinition(Binder binder, String filename, Boolean toSession) {
		SmartCabinet cabinet = null;
		try {
			cabinet = binder.getSmartCabinet();
		} catch (BinderException e1) {
			log.error(String.format("fail to load Binder,binderId is %d .", binder.getId()));
		}
		try {
			if (toSession) {
				String baseDir = cabinet.getBaseDirectory();
				String fDir = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDir) +
						"/" + filename;
				Session session = SessionValidator.getRequestSession();
				String sessionBaseDir = session.getTemporaryDirname();
				String sessionFDir = DocExportDefinitionDAO.normalizeDocExportDirectory(sessionBaseDir) +
						"/" + binder.getId() + filename;
				FileUtil.copyFileIfExists(fDir, sessionFDir);
			} else {
				String baseDir = cabinet.getBaseDirectory();
				String fDir = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDir) +
						"/" + filename.substring(String.valueOf(binder.getId()).length());// trim binderId
				Session session = SessionValidator.getRequestSession();
				String sessionBaseDir = session.getTemporaryDirname();
				String sessionFDir = DocExportDefinitionDAO.normalizeDocExportDirectory(sessionBaseDir) +
						"/" + filename;
				// The copy goes from the session to the base directory. A copy failure is logged
				// and reported through ActionErrorException.fire.
				FileUtil.copyFileIfExists(sessionFDir, fDir);
			}
		} catch (IOException e) {
			log.error("Failed to copy file.", e);
			ActionErrorException.fire(e);
		}

	}

	/**
	 * Deletes a directory with at most three attempts in total.
	 */
	private static void deleteDirectory(File dir) throws IOException {
		deleteDirectory(dir, 3); // 3 - max retry count
	}

	/**
	 * After each failure, retryCount is decremented. With a start of 3, the waits are 1000/2 = 500
	 * ms, then 1000/1 = 1000 ms, and the third failure reaches 0 and rethrows the original
	 * exception.
	 */
	private static void deleteDirectory(File dir, int retryCount) throws IOException {
		try {
			FileUtils.deleteDirectory(dir);
		} catch (IOException e) {
			// ファイルの削除に失敗した場合はリトライ
			dir = FileUtil.getSafeFile(dir);

			// A directory that no longer exists, or that holds only ".nfs" entries, counts as
			// deleted and ends the retries without an error.
			if (!dir.exists()) {
				return;
			}
			if (dir.listFiles(withoutNfs).length == 0) {
				return;
			}
			if (--retryCount <= 0) {
				throw e;
			}

			log.trace("failed to delete " + dir + ", will retry", e);
			try {
				Thread.sleep(1000 / retryCount);
			} catch (InterruptedException e1) {
			}
			deleteDirectory(dir, retryCount);
		}
	}

	/**
	 * Hides NFS placeholder files, whose names start with ".nfs", so that a directory holding only
	 * those entries counts as empty.
	 */
	private static final FilenameFilter withoutNfs = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			if (name.startsWith(".nfs")) {
				return false;
			}
			return true;
		}
	};

	/**
	 * Reads every session ".ded" file whose name starts with this binder's id and maps the stored
	 * id, as a string, to the definition. Files that fail to load are logged and skipped.
	 */
	private static HashMap<String, DocExportDefinition> _getAllDefinitionsFromSession(Binder binder) {
		// セッション用一時ディレクトリを取得
		Session session = SessionValidator.getRequestSession();
		String baseDirectory = session.getTemporaryDirname();
		String absoluteBinderBase = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDirectory);

		HashMap<String, DocExportDefinition> map = new HashMap<String, DocExportDefinition>();

		File dir = new File(absoluteBinderBase);
		DocExportDefinition _docExportDefinition;;
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()
						&& files[i].getName().endsWith(DocExportDefinitionDAO.FILE_SUFFIX)
						&& files[i].getName().startsWith(String.valueOf(binder.getId()))) {
					String filename = files[i].getName();
					try {
						_docExportDefinition = loadDefinitionFromSession(binder, filename);
						if (_docExportDefinition != null) {
							map.put(_docExportDefinition.getId() + "", _docExportDefinition);
						}
					} catch (SmartCabinetException e) {
						log.error("Failed to load DocExportDefinition.");
					}
				}
			}
		}
		return map;
	}

	/**
	 * Same scan as the base listing, but definitions whose isAvailable() is false are dropped.
	 */
	private static HashMap<String, DocExportDefinition> _getAvailableDefinitions(Binder binder, String baseDirectory) {
		String absoluteBinderBase = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDirectory);

		HashMap<String, DocExportDefinition> map = new HashMap<String, DocExportDefinition>();

		File dir = new File(absoluteBinderBase);
		DocExportDefinition _docExportDefinition;;
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().endsWith(DocExportDefinitionDAO.FILE_SUFFIX)) {
					String filename = files[i].getName();
					try {
						_docExportDefinition = loadDefinitionFromBase(binder, filename);
						if (_docExportDefinition != null && _docExportDefinition.isAvailable()) {
							map.put(_docExportDefinition.getId() + "", _docExportDefinition);
						}
					} catch (SmartCabinetException e) {
						log.error("Failed to load DocExportDefinition.");
					}
				}
			}
		}
		return map;
	}

	/**
	 * The name is resolved inside the session's doc-export directory unless it starts with "/".
	 */
	private static DocExportDefinition loadDefinitionFromSession(Binder binder, String defFilename)
			throws SmartCabinetException {
		// セッション下に対象のファイルが存在する場合はそちらを読み込む。
		Session session = SessionValidator.getRequestSession();
		String baseDirectory = session.getTemporaryDirname();
		return _loadDocExportDefinition(binder, defFilename, baseDirectory);
	}

	private static DocExportDefinition loadDefinitionFromBase(Binder binder, String defFilename)
			throws SmartCabinetException {
		SmartCabinet cabinet = null;
		try {
			cabinet = binder.getSmartCabinet();
		} catch (BinderException e1) {
			log.error(String.format("fail to load Binder,binderId is %d .", binder.getId()));
		}
		// If the cabinet lookup failed, cabinet is still null when it is used here.
		String baseDirectory = cabinet.getBaseDirectory();
		return _loadDocExportDefinition(binder, defFilename, baseDirectory);
	}

	/**
	 * Parses one definition file. A missing or empty file does not raise an error; it returns a
	 * freshly constructed definition with no fields set from JSON. Any read or parse error,
	 * including a JSON object without "id", becomes a SmartCabinetException.
	 */
	private static DocExportDefinition _loadDocExportDefinition(Binder binder, String defFilename,
			String baseDirectory) throws SmartCabinetException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			String absoluteFilename = null;
			if (!defFilename.startsWith("/")) {
				absoluteFilename = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDirectory) + "/" + defFilename;
			} else {
				absoluteFilename = defFilename;
			}

			// 定義ファイルの読み込み
			String DocExportDefinitionJsonString = "";
			DocExportDefinition df = new DocExportDefinition();
			try {
				File datFile = new File(absoluteFilename);
				if (datFile.exists()) {
					try (BufferedReader input = new BufferedReader(new FileReader(datFile))) {
						for (;;) {
							String temp = input.readLine();
							if (temp == null) {
								break;
							}
							// Lines are joined without separators, which matches saveDefinition
							// writing the whole JSON object on a single line.
							DocExportDefinitionJsonString += temp;
						}
					}
				}

				if (!DocExportDefinitionJsonString.isEmpty()) {
					JSONObject dfjson = JSONObject.fromString(DocExportDefinitionJsonString);
					// "id" is the only required key. Every other field is set only when its key is
					// present, so absent keys keep the object's default values.
					df.setId(dfjson.getInt("id"));
					if (dfjson.has("exportButtonName"))
						df.setExportButtonName(dfjson.getString("exportButtonName"));
					if (dfjson.has("exportFileName"))
						df.setExportFileName(dfjson.getString("exportFileName"));
					if (dfjson.has("extension"))
						df.setExtension(dfjson.getString("extension"));
					if (dfjson.has("fileEdited"))
						df.setFileEdited(dfjson.getBoolean("fileEdited"));
					if (dfjson.has("excelPassWord"))
						df.setExcelPassWord(dfjson.getString("excelPassWord"));
					if (dfjson.has("showPassWord"))
						df.setShowPassWord(dfjson.getBoolean("showPassWord"));
					if (dfjson.has("available"))
						df.setAvailable(dfjson.getBoolean("available"));
					if (dfjson.has("regAccountId"))
						df.setRegAccountId(dfjson.getInt("regAccountId"));
					if (dfjson.has("regDate"))
						df.setRegDate(DateUtil.parseDateString(dfjson.getString("regDate")));
					if (dfjson.has("updAccountId"))
						df.setUpdAccountId(dfjson.getInt("updAccountId"));
					if (dfjson.has("updDate"))
						df.setUpdDate(DateUtil.parseDateString(dfjson.getString("updDate")));
					if (dfjson.has("templateFilename"))
						df.setTemplateFilename(dfjson.getString("templateFilename"));
					if (dfjson.has("description")) 
						df.setDescription(dfjson.getString("description"));
					if (dfjson.has("restrictDownLoad"))
						df.setRestrictDownLoad(dfjson.getInt("restrictDownLoad"));
					if (dfjson.has("customExportFilename"))
						df.setCustomExportFilename(dfjson.getBoolean("customExportFilename"));
					// The viewer value is a comma-separated list of integers, for example "3,5"
					// gives [3, 5]. A blank value leaves the viewer unset, and a non-numeric entry
					// makes the whole load fail.
					if(dfjson.has("viewer")) {
						List<Integer> list = new ArrayList<Integer>();
						if(StringUtils.trimToNull(dfjson.getString("viewer")) != null) {
							String [] viewer = dfjson.getString("viewer").split(",");
							for (int i = 0; i < viewer.length; i++) {
								list.add(Integer.valueOf(viewer[i]));
							}
							df.setViewer(list);
						}
					}

				}
			} catch (Exception e) {
				log.error("Failed to load doc export definition file: " + absoluteFilename);
				throw new SmartCabinetException("Failed to load doc export definition file: " + absoluteFilename);
			}
			return df;
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#loadDocExportDefinition() took "
						+ String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	/**
	 * Builds the result in sort-file order. Ids in the sort file that have no definition are
	 * skipped, definitions whose ids are not in the sort file are left out, and the result is
	 * empty when no sort file exists.
	 */
	private static List<DocExportDefinition> sortDefinitionsFromBase(Binder binder,
			HashMap<String, DocExportDefinition> map) {
		List<DocExportDefinition> allDefinitions = new ArrayList<DocExportDefinition>();
		SmartCabinet cabinet = null;
		try {
			cabinet = binder.getSmartCabinet();
		} catch (BinderException e1) {
			log.error(String.format("Fail to load Binder,binderId is %d .", binder.getId()));
		}
		String baseDirectory = cabinet.getBaseDirectory();

		// Base mode reads every ".sort" file in the base doc-export directory, whatever its name.
		List<String> exportDefinitionsSort = _loadDefinitionsSort(binder, baseDirectory, false);
		for (String exportDefinitionId : exportDefinitionsSort) {
			if (map.get(exportDefinitionId) != null) {
				allDefinitions.add(map.get(exportDefinitionId));
			}
		}
		return allDefinitions;
	}

	/**
	 * Session counterpart of sortDefinitionsFromBase. It reads only sort files whose names start
	 * with this binder's id.
	 */
	private static List<DocExportDefinition> sortDefinitionsFromSession(Binder binder,
			HashMap<String, DocExportDefinition> map) {
		List<DocExportDefinition> allDefinitions = new ArrayList<DocExportDefinition>();
		Session session = SessionValidator.getRequestSession();
		String baseDirectory = session.getTemporaryDirname();
		List<String> exportDefinitionsSort = _loadDefinitionsSort(binder, baseDirectory, true);
		for (String exportDefinitionId : exportDefinitionsSort) {
			if (map.get(exportDefinitionId) != null) {
				allDefinitions.add(map.get(exportDefinitionId));
			}
		}
		return allDefinitions;
	}

	/**
	 * Write failures are logged and reach the caller as a SmartCabinetException. The file is
	 * overwritten with the definition's JSON.
	 */
	private static void saveDefinition(DocExportDefinition definition, String absoluteFilename,
			Account updAccount) throws SmartCabinetException {
		try {
			// The parent directories of the target file are created first.
			FileUtil.mkdirs(absoluteFilename);
			File f = new File(absoluteFilename);
			if (!f.exists()) {
				if (!f.createNewFile()) {
					throw new ActionErrorException("Document.message.fail to createfile", "BRD");
				}
			}
			// FileWriter truncates the file, so the JSON fully replaces any earlier content.
			BufferedWriter output = new BufferedWriter(new FileWriter(f));
			JSONObject json = definition.toJSONObject();
			output.write(json.toString());

			output.close();
		} catch (Exception e) {
			log.error("failed to write file:" + absoluteFilename);
			throw new SmartCabinetException("failed to write file:" + absoluteFilename);
		}
	}

	/**
	 * Stores an uploaded template in the session as binderId + defId + ".dat". A null upload or an
	 * upload of zero bytes does nothing, so an existing template file stays in place.
	 */
	private static void saveTemporaryFileToSession(Binder binder, DocExportDefinition definition)
			throws BinderException, FileNotFoundException, IOException {
		/* 一時ファイルの保存 */
		FormFile upFile = definition.getUploadFile();
		if (upFile != null && upFile.getFileSize() != 0) {
			// "xlsx" is tested first because any name that contains "xlsx" also contains "xls".
			// For example, "report.xlsx" gives xlsx and "report.xls" gives xls. Any other name
			// leaves the extension unchanged.
			if (upFile.getFileName().contains("xlsx")) {
				definition.setExtension("xlsx");
			} else if (upFile.getFileName().contains("xls")) {
				definition.setExtension("xls");
			}

			Session session = SessionValidator.getRequestSession();
			String baseDirectory = session.getTemporaryDirname();

			try {
				String tmpFilename = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDirectory) + "/"
						+ DocExportDefinitionDAO.generateTemplateFilename(binder.getId(), definition.getId());

				// If nothing was written, the upload is reported through a FileNotFoundException
				// whose text is a message key.
				if (DocExportDefinitionDAO.saveToLocalFile(upFile, tmpFilename) <= 0) {
					log.error("No such file :" + tmpFilename);
					throw new FileNotFoundException("ExportDefinitions.message.noUploadFile");
				}
			} finally {
				// The upload is destroyed whether the write succeeded or not.
				upFile.destroy();
			}
		}
	}

	/**
	 * Copies the upload in 8192-byte chunks, overwrites any existing file and returns the number
	 * of bytes written. Both streams are closed even on failure.
	 */
	private static long saveToLocalFile(FormFile file, String filename) throws FileNotFoundException, IOException {
		long fileSize = 0;
		try (InputStream istream = file.getInputStream();
				FileOutputStream ostream = new FileOutputStream(filename)) {
			int bytesRead = 0;
			byte[] buf = new byte[8192];
			while ((bytesRead = istream.read(buf, 0, buf.length)) != -1) {
				ostream.write(buf, 0, bytesRead);
				fileSize += bytesRead;
			}
		}
		return fileSize;
	}

	/**
	 * Returns one more than the largest numeric id among this binder's session ".ded" files.
	 * Because the maximum starts at 10000, the result is at least 10001. For example, an empty
	 * directory gives 10001, and files ending in ids 10003 and 10007 give 10008.
	 */
	private static int generateDataLinkageId(long binderId, String baseDirectory) throws Exception {
		// 対象バインダーの定義ファイル名のうち最も大きい数字のものを取得し、
		// それに1を加算した数字を返す。
		String docExportDirectory = DocExportDefinitionDAO.normalizeDocExportDirectory(baseDirectory);
		int maxId = 10000;

		File dir = new File(docExportDirectory);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().startsWith(String.valueOf(binderId))
						&& files[i].getName().endsWith(DocExportDefinitionDAO.FILE_SUFFIX)) {
					String name = files[i].getName();
					// The binder id prefix is removed here as well: "1234510007.ded" yields
					// "10007". Names whose remainder is not an integer are skipped.
					name = name.substring(String.valueOf(binderId).length(), name.length() - DocExportDefinitionDAO.FILE_SUFFIX.length());
					try {
						int currentId = Integer.parseInt(name);
						if (currentId > maxId) {
							maxId = currentId;
						}
					} catch (NumberFormatException e) {
						continue;
					}
				}
			}
		}
		return maxId + 1;
	}

	/**
	 * Writes the ids joined by commas, for example ["10003", "10001"] gives "10003,10001". Any
	 * existing content is replaced, and an empty list leaves an empty file.
	 */
	private static void saveExportDefinitionsSort(long binderId, List<String> defIds, String absoluteFilename)
			throws SmartCabinetException {
		try {
			String outputStr = StringUtils.join(defIds, ",");
			FileUtil.mkdirs(absoluteFilename);
			File f = new File(absoluteFilename);
			if (!f.exists()) {
				if (!f.createNewFile()) {
					throw new ActionErrorException("Document.message.fail to createfile", "BRD");
				}
			}
			BufferedWriter output = new BufferedWriter(new FileWriter(f));
			output.write(outputStr);

			output.close();
		} catch (Exception e) {
			log.error("failed to write file:" + absoluteFilename);
			throw new SmartCabinetException("failed to write file:" + absoluteFilename);
		}
	}

	/**
	 * @param binder
	 *            Smart Cabinet
	 * @param baseDirectory
	 *            セッション用一時ディレクトリ、またはベースディレクトリ
	 * @param fromSession
	 *            セッション用一時ディレクトリを参照するか否か
	 * @return ソート順に並べられたデータ連携IDのリスト
	 */
	private static List<String> _loadDefinitionsSort(Binder binder, String baseDirectory, boolean fromSession) {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			String DocExportDefinitionSortString = "";
			List<String> defIds = new ArrayList<String>();
			try {
				File dir = new File(DocExportDefinitionDAO.normalizeDocExportDirectory(baseDirectory));
				if (dir.exists() && dir.isDirectory()) {
					File[] files = dir.listFiles();
					for (int i = 0; i < files.length; i++) {
						if (files[i].isFile() && files[i].getName().endsWith(DocExportDefinitionDAO.SORT_SUFFIX)
								&& (!fromSession || files[i].getName().startsWith(String.valueOf(binder.getId())))) {
							try (BufferedReader input = new BufferedReader(new FileReader(files[i]))) {
								for (;;) {
									String temp = input.readLine();
									if (temp == null) {
										break;
									}
									// Content from every matching file and line is joined into one
									// string before it is split.
									DocExportDefinitionSortString += temp;
								}
							}
						}
					}
				}

				// With no sort file, or an empty one, the list stays empty, so the sort methods
				// then return no definitions.
				if (!DocExportDefinitionSortString.isEmpty()) {
					defIds = new ArrayList<String>(Arrays.asList(DocExportDefinitionSortString.split(",")));
				}
			} catch (Exception e) {// ファイルが存在しない場合があるためログにのみ記録
				log.error("Failed to load doc export definition sort file: ");
			}
			return defIds;
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#loadDocExportDefinitionSort() took "
						+ String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

	/**
	 * Removes every session file whose name begins with this binder's id, including its
	 * definitions, templates and sort file. The base directory is not touched.
	 */
	public static void deleteDefinitionsFromSession(Binder binder) {
		Session session = SessionValidator.getRequestSession();
		String absoluteBinderBase = DocExportDefinitionDAO.normalizeDocExportDirectory(session.getTemporaryDirname());

		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile() && files[i].getName().startsWith(String.valueOf(binder.getId()))) {
					files[i].delete();
				}
			}
		}
	}
}
