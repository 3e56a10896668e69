/*
 * Manages backup zip files of a binder's definitions kept in a bak folder under the binder's base
 * directory, where the key "now" stands for the current definition. Backups are listed, found by
 * file-name key, deleted, loaded as a SmartForm by unzipping into the session's temporary
 * directory, compared to report added and removed items and list blocks, and restored. Older
 * backups left directly in the base directory are renamed with a timestamp and moved into bak.
 * Unzipping and restoring hold session.lock while they touch files and release it in finally.
 */
package jp.co.fenritia.insuite.brd.service;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.brd.action.ExportDefinitionsAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.BinderDefinitionBackupData;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BinderDefinitionBackupUtil {

	private static Log log = LogFactory.getLog(BinderDefinitionBackupUtil.class);


	public static List<BinderDefinitionBackupData> getAllBackupData(Binder binder) {

		List<BinderDefinitionBackupData> list = new ArrayList<BinderDefinitionBackupData>();

		// A relative base directory is resolved against the application's data directory.
		String absoluteBinderBase = normalizeBaseDirectory(binder.getBaseDirectory());
		File bakFloder = new File(absoluteBinderBase + "/bak");
		if ( bakFloder.exists() && bakFloder.isDirectory() ) {
			File[] files = bakFloder.listFiles();
			for (File file : files) {
				// For binder 12, binder-12-bak-A.zip and binder-12-incompleted-A.zip match, but
				// binder-13-bak-A.zip and binder-12-A.zip do not.
				if ( file.isFile() && file.getName().matches("binder-" + binder.getId() + "-(bak|incompleted)-\\S*\\.zip") ) {
					list.add(new BinderDefinitionBackupData(file));
				}
			}
		}

		// Sorts by BinderDefinitionBackupData's natural order, then inserts the current-definition
		// entry so index 0 is always "now".
		Collections.sort(list);

		list.add(0, BinderDefinitionBackupData.now());

		return list;
	}

	public static BinderDefinitionBackupData getBackupData(Binder binder, String key) {

		if ( "now".equals(key) ) {
			return BinderDefinitionBackupData.now();
		}

		String absoluteBinderBase = normalizeBaseDirectory(binder.getBaseDirectory());

		File bakFile = new File(absoluteBinderBase + "/bak/" + key);
		// The canonical-path test accepts only a key that resolves to a file inside bak, so a key
		// such as ../x.zip gives null.
		if ( isInDirectory(new File(absoluteBinderBase + "/bak"), bakFile) && bakFile.exists() && bakFile.isFile() ) {
			return new BinderDefinitionBackupData(bakFile);
		}
		return null;
	}

	public static BinderDefinitionBackupData deleteBackupData(Binder binder, String key) throws IOException {
		// The key must name an existing backup, since getBackupData returns null otherwise.
		BinderDefinitionBackupData data = getBackupData(binder, key);
		FileUtils.forceDelete(data.getZipFile());
		return data;
	}

	public static SmartForm getHistorySmartForm(Session session, String key, Binder binder) throws Exception {
		BinderDefinitionBackupData data = getBackupData(binder, key);
		if ( data == null ) {
			log.warn("backup data not found: " + key);
			return null;
		}
		File file = data.getZipFile();
		SmartForm result = null;
		// A stored backup is loaded from its unzipped input-layout.xml; "now", or data without a
		// zip file, uses the binder's current form.
		if ( !("now".equals(key)) && file != null ) {
			try {
				session.lock();
				String tmpDir = session.getTemporaryDirname() + "/history-formDesign/";
				File tmpFolder = new File(tmpDir);
				// The folder is emptied and recreated first so files from an earlier unzip cannot
				// mix into this form.
				FileUtils.deleteDirectory(tmpFolder);
				FileUtil.mkdirs(tmpFolder);
				FileUtil.unzip(file, tmpFolder, true);
				result = binder.getSmartCabinet().getManager().getFormFactory().createInstance(tmpDir + "/input-layout.xml", true);
			} catch (Exception e) {
				// Any failure is logged and leaves result null, the same as a missing key.
				log.warn(e);
			} finally {
				session.unlock();
			}
		} else {
			result = binder.getSmartCabinet().getForm();
		}
		return result;
	}

	public static Map<String, List<String>> getItemChangedDiff(Session session, String newFormDesignHistoryKey, String oldFormDesignHistoryKey, Binder binder) throws Exception {
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		SmartForm newForm = getHistorySmartForm(session, newFormDesignHistoryKey, binder);
		SmartForm oldForm = getHistorySmartForm(session, oldFormDesignHistoryKey, binder);
		// If either form is missing, the map comes back empty.
		if ( newForm != null && oldForm != null ) {
			ObjectFilterCondition<FormBlock, FormBlock> listBlockFilter = new ObjectFilterCondition.AbstractFilterCondition<FormBlock, FormBlock>() {
				@Override
				public FormBlock filter(FormBlock in) {
					// Only list-type layout blocks are compared; the filter returns null for every
					// other block.
					if ( "ListTypeLayoutBlock".equals(in.getTypeDescriptor()) ) {
						return in;
					}
					return null;
				}
			};

			List<FormBlock> newListBlocks = listBlockFilter.grep(newForm.getBlockList().getList());
			List<FormBlock> oldListBlocks = listBlockFilter.grep(oldForm.getBlockList().getList());

			List<String> deletedListBlocks = new ArrayList<String>();
			for (FormBlock block : oldListBlocks) {
				// Blocks are matched by ID, so a renamed block with the same ID counts as neither
				// added nor deleted; names come from getPrettyHandle.
				if ( newForm.findBlock(String.valueOf(block.getId())) == null ) {
					deletedListBlocks.add(block.getPrettyHandle());
				}
			}
			// Keys appear only for non-empty lists, so callers test for a missing key rather than
			// an empty list.
			if ( deletedListBlocks.size() > 0 ) {
				result.put("deletedListBlocks", deletedListBlocks);
			}

			List<String> addedListBlocks = new ArrayList<String>();
			for (FormBlock block : newListBlocks) {
				if ( oldForm.findBlock(String.valueOf(block.getId())) == null ) {
					addedListBlocks.add(block.getPrettyHandle());
				}
			}
			if ( addedListBlocks.size() > 0 ) {
				result.put("addedListBlocks", addedListBlocks);
			}

			List<FormItem> newItems = newForm.getItemList();
			List<FormItem> oldItems = oldForm.getItemList();
			
			List<String> deletedItems = new ArrayList<String>();
			for (FormItem item : oldItems) {
				// An item counts as deleted when the new form gives null or a NullItem for its ID.
				if ( newForm.findItem(item.getId()) == null || newForm.findItem(item.getId()) instanceof NullItem ) {
					deletedItems.add(item.getPrettyHandle());
				}
			}
			if ( deletedItems.size() > 0 ) {
				result.put("deletedItems", deletedItems);
			}

			List<String> addedItems = new ArrayList<String>();
			for (FormItem item : newItems) {
				// 既存の項目、ID 9002・9001 の項目、サブフォームは追加扱いにしない
				if ( !( oldForm.findItem(item.getId()) == null || oldForm.findItem(item.getId()) instanceof NullItem )
						|| item.getId() == 9002
						|| item.getId() == 9001
						|| "SubForm".equals(item.getTypeDescriptor()) ) {
					continue;
				}
				addedItems.add(item.getPrettyHandle());
			}
			if ( addedItems.size() > 0 ) {
				result.put("addedItems", addedItems);
			}
		}

		return result;
	}

	public static void moveOldBackupToBakFolder(Binder binder) {
		List<File> backupFiles = new ArrayList<File>();

		String absoluteBinderBase = normalizeBaseDirectory(binder.getBaseDirectory());
		File dir = new File(absoluteBinderBase);
		if ( dir.exists() && dir.isDirectory() ) {
			File[] files = dir.listFiles();
			for (File file : files) {
				// Matches files lying directly in the base directory named
				// binder-<id>-<digits>.zip.
				if ( file.isFile() && file.getName().matches("binder-" + binder.getId() + "-\\d*\\.zip") ) {
					backupFiles.add(file);
				}
			}
		}

		File bakFloder = new File(absoluteBinderBase + "/bak");
		try {
			for (File file : backupFiles) {
				// Each file is renamed in place and then moved into bak, which is created if
				// needed; an IOException stops the loop and leaves later files where they were.
				File destFile = new File(resetOldBackupFileName(file));
				FileUtils.moveFile(file, destFile);
				FileUtils.moveFileToDirectory(destFile, bakFloder, true);
			}
		} catch (IOException e) {
			log.warn(e);
		}
	}

	private static String resetOldBackupFileName(File file) {
		String name = file.getName();
		// Reads the third dash-separated field before the first dot as epoch milliseconds and puts
		// "incompleted-" plus that time as yyyyMMddHHmmss in its place.
		String time = name.split("\\.")[0].split("-")[2];
		Timestamp ts = new Timestamp(Long.valueOf(time));
		String newTime = new SimpleDateFormat("yyyyMMddHHmmss").format(ts);
		return file.getParent() + "/" + name.replace(time, "incompleted-" + newTime);
	}

	private static boolean isInDirectory(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Adding the separator stops a sibling such as bak2 from passing as inside bak.
			return filePath.startsWith(dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private static String normalizeBaseDirectory(String baseDirectory) {
		if (baseDirectory.startsWith("/")) {
			return baseDirectory;
		}
		return Application.getHibikiApplication().getDataDirectory() + "/" + baseDirectory;
	}

	public static boolean revertToSeletedBackup(Session session, BinderDefinitionBackupData selected, Binder binder) throws Exception {
		if ( selected == null ) {
			return false;
		}
		try {
			session.lock();
			// The selected zip is extracted into the binder's definitions first, and backups are
			// deleted only once that succeeds.
			new ExportDefinitionsAction().extractDefinitionsFromAPI(binder, selected.getZipFile(), false);
			List<BinderDefinitionBackupData> all = getAllBackupData(binder);
			List<BinderDefinitionBackupData> deleteTargetList = new ArrayList<BinderDefinitionBackupData>();
			// Collects entries from the list's start up to and including the selected one: with
			// [now, A, B, C] and B selected, now, A and B are collected, and entries without a zip
			// file are skipped when deleting.
			for (BinderDefinitionBackupData data : all) {
				deleteTargetList.add(data);
				if( selected.getKey().equals(data.getKey()) ) {
					break;
				}
			}
			for (BinderDefinitionBackupData target : deleteTargetList) {
				if ( target.getZipFile() != null ) {
					FileUtils.forceDelete(target.getZipFile());
				}
			}
			return true;
		} catch (Exception e) {
			log.warn(e);
		} finally {
			session.unlock();
		}
		return false;
	}
}
