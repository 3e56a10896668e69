/*
 * Persists four kinds of form item-control definitions (display, must-input, value-check and
 * select) as one-line JSON files, each named by a numeric ID plus a kind suffix, in a cabinet's
 * base directory. Readers list that directory and parse each matching file. They check every
 * stored filter, item, block and option ID against the cabinet's current form and data filters. A
 * definition is marked unavailable when a non-empty reference list loses all its members. The
 * protected getAll methods cache the loaded maps as request attributes, so one HTTP request reads
 * the files only once. Writers take a per-directory lock, stamp the audit fields, and replace each
 * file through .tmp and .bak copies, or remove all three files for a deleted definition.
 */
package jp.co.fenritia.hibiki.smartdb.itemcontrol;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state; every member is static, and data shared between calls lives in request
 * attributes, the definition files and the lock manager's per-directory lock.
 */
public class ItemControlDAO {
	
	/**
	 * Each kind's definition file is named "<id><suffix>", e.g. "10001.display.icd". Loaders pick
	 * files by this ending, so the ".tmp" and ".bak" companions written by the save methods do not
	 * match and are not loaded.
	 */
	public static final String DISPLAY_FILE_SUFFIX = ".display.icd";
	public static final String MUSTINPUT_FILE_SUFFIX = ".mustInput.icd";
	public static final String VALUECHECK_FILE_SUFFIX = ".valueCheck.icd";
	public static final String SELECT_FILE_SUFFIX = ".select.icd";

	/**
	 * Action-type keys accepted by getItemControlDataNextIdFromVar; each one selects an ID base
	 * and a file suffix for one kind of definition.
	 */
	private static final String ACTIONTYPE_DISPLAYCONTROL = "displayControl";
	private static final String ACTIONTYPE_MUSTINPUTCONTROL = "mustInputControl";
	private static final String ACTIONTYPE_VALUECHECKCONTROL = "valueCheckControl";

	private static final String ACTIONTYPE_SELECTCONTROL = "selectControl";

	
	/**
	 * Joins the IDs with commas in array order, e.g. {3, 5, 8} gives "3,5,8". The loop leaves a
	 * trailing comma, which is cut off below. An empty array gives "", which the loaders read back
	 * as an empty ID array.
	 */
	public static String changeToString(int[] Ids){
		String changeToSting = "";
		for(int id : Ids){
			changeToSting += id + ",";
		}
		if(changeToSting.endsWith(",")){
			changeToSting = changeToSting.substring(0, changeToSting.length() - 1);
		}
		return changeToSting;
	}
	

	
	/**
	 * Shared by every method; the load and save timings are written only when trace level is
	 * enabled.
	 */
	private static Log log = LogFactory.getLog(ItemControlDAO.class);
	
	
	/**
	 * ファイル名を生成します．
	 * 
	 * @param id
	 *            ID
	 * @return ファイル名
	 */
	public static String generateDefinitionFilename(int id, String fileSuffix) {
		// Inverse of the suffix stripping in the loaders: (12, SELECT_FILE_SUFFIX) gives
		// "12.select.icd", which scans back to ID 12.
		return String.valueOf(id) + fileSuffix;
	}

	/**
	 * Outside an HTTP request, each call reads the files again. Inside a request, the first call
	 * stores the map under a key of cabinet ID plus method name, and later calls in the same
	 * request get that same map object, so any change a caller makes to it is seen by them. A load
	 * failure is logged and returns null, not an empty map, so callers must check for null.
	 */
	protected static Map<Integer, DisplayControlData> getAllDisplayControlDataMap(SmartCabinet cabinet) {

		HttpServletRequest request = SessionValidator.getRequestContext();
		try {
			if (request == null) {
				// HTTP
				// リクエストのコンテキストの外なので常にファイルから読み込む
				return loadAllDisplayControlDataMap(cabinet);
			} else {
				// The cabinet ID in the key keeps the maps of two cabinets in one request apart,
				// and the method-name part keeps the four kinds apart.
				String cacheKey = cabinet.getId() + "getAllDisplayControlDataMap";
				Map<Integer, DisplayControlData> allDisplayControlDataMap = (Map<Integer, DisplayControlData>) request
						.getAttribute(cacheKey);
				if (allDisplayControlDataMap == null) {
					allDisplayControlDataMap = loadAllDisplayControlDataMap(cabinet);
					request.setAttribute(cacheKey, allDisplayControlDataMap);
				}
				return allDisplayControlDataMap;
			}
		} catch (SmartCabinetException e) {
			log.error("Filed to get DisplayControlData");
			return null;
		}
	}
	
	/**
	 * Same per-request caching and null-on-failure contract as getAllDisplayControlDataMap, for
	 * must-input definitions.
	 */
	protected static Map<Integer, MustInputControlData> getAllMustInputControlDataMap(SmartCabinet cabinet) {

		HttpServletRequest request = SessionValidator.getRequestContext();
		try {
			if (request == null) {
				return loadAllMustInputControlDataMap(cabinet);
			} else {
				String cacheKey = cabinet.getId() + "getAllMustInputControlDataMap";
				Map<Integer, MustInputControlData> allMustInputControlDataMap = (Map<Integer, MustInputControlData>) request
						.getAttribute(cacheKey);
				if (allMustInputControlDataMap == null) {
					allMustInputControlDataMap = loadAllMustInputControlDataMap(cabinet);
					request.setAttribute(cacheKey, allMustInputControlDataMap);
				}
				return allMustInputControlDataMap;
			}
		} catch (SmartCabinetException e) {
			log.error("Filed to get MustInputControlData");
			return null;
		}
	}

	/**
	 * Same per-request caching and null-on-failure contract as getAllDisplayControlDataMap, for
	 * value-check definitions.
	 */
	protected static Map<Integer, ValueCheckControlData> getAllValueCheckControlDataMap(SmartCabinet cabinet) {

		HttpServletRequest request = SessionValidator.getRequestContext();
		try {
			if (request == null) {
				return loadAllValueCheckControlDataMap(cabinet);
			} else {
				String cacheKey = cabinet.getId() + "getAllValueCheckControlDataMap";
				Map<Integer, ValueCheckControlData> allValueCheckControlDataMap = (Map<Integer, ValueCheckControlData>) request
						.getAttribute(cacheKey);
				if (allValueCheckControlDataMap == null) {
					allValueCheckControlDataMap = loadAllValueCheckControlDataMap(cabinet);
					request.setAttribute(cacheKey, allValueCheckControlDataMap);
				}
				return allValueCheckControlDataMap;
			}
		} catch (SmartCabinetException e) {
			log.error("Filed to get ValueCheckControlData");
			return null;
		}
	}

	/**
	 * Same per-request caching and null-on-failure contract as getAllDisplayControlDataMap, for
	 * select definitions.
	 */
	protected static Map<Integer, SelectControlData> getAllSelectControlDataMap(SmartCabinet cabinet) {
		HttpServletRequest request = SessionValidator.getRequestContext();
		try {
			if (request == null) {
				return loadAllSelectControlDataMap(cabinet);
			} else {
				String cacheKey = cabinet.getId() + "getAllSelectControlDataMap";
				Map<Integer, SelectControlData> allSelectControlDataMap = (Map<Integer, SelectControlData>) request
						.getAttribute(cacheKey);
				if (allSelectControlDataMap == null) {
					allSelectControlDataMap = loadAllSelectControlDataMap(cabinet);
					request.setAttribute(cacheKey, allSelectControlDataMap);
				}
				return allSelectControlDataMap;
			}
		} catch (SmartCabinetException e) {
			log.error("Filed to get SelectControlData");
			return null;
		}
	}

	/**
	 * Scans the base directory for files ending in DISPLAY_FILE_SUFFIX, loads each one, and keys
	 * the result by the loaded ID, which the loader takes from the file name. Definitions flagged
	 * deleted are left out. A null cabinet or a missing directory gives an empty map. One
	 * unreadable file throws SmartCabinetException out of the whole scan, and the caching wrapper
	 * turns that into null.
	 */
	private static Map<Integer, DisplayControlData> loadAllDisplayControlDataMap(SmartCabinet cabinet)
			throws SmartCabinetException {
		Map<Integer, DisplayControlData> allItemControlDatas = new HashMap<Integer, DisplayControlData>();
		if (cabinet == null) {
			return allItemControlDatas;
		}
		String absoluteBinderBase = normalizeBaseDirectory(cabinet.getBaseDirectory());
		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(DISPLAY_FILE_SUFFIX)) {
					String filename = file.getName();
					DisplayControlData _itemControlData = loadDisplayControlData(cabinet, filename);
					if (_itemControlData != null && !_itemControlData.isDeleted()) {
						allItemControlDatas.put(_itemControlData.getId(), _itemControlData);
					}
				}
			}
		}
		return allItemControlDatas;
	}
	
	/**
	 * Same scan as loadAllDisplayControlDataMap for MUSTINPUT_FILE_SUFFIX; keys again come from
	 * the file names.
	 */
	private static Map<Integer, MustInputControlData> loadAllMustInputControlDataMap(SmartCabinet cabinet)
			throws SmartCabinetException {
		Map<Integer, MustInputControlData> allMustInputControlDatas = new HashMap<Integer, MustInputControlData>();
		if (cabinet == null) {
			return allMustInputControlDatas;
		}
		String absoluteBinderBase = normalizeBaseDirectory(cabinet.getBaseDirectory());
		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(MUSTINPUT_FILE_SUFFIX)) {
					String filename = file.getName();
					MustInputControlData _mustInputControlData = loadMustInputControlData(cabinet, filename);
					if (_mustInputControlData != null && ! _mustInputControlData.isDeleted()) {
						allMustInputControlDatas.put(_mustInputControlData.getId(), _mustInputControlData);
					}
				}
			}
		}
		return allMustInputControlDatas;
	}

	/**
	 * Same scan as loadAllDisplayControlDataMap for VALUECHECK_FILE_SUFFIX; keys again come from
	 * the file names.
	 */
	private static Map<Integer, ValueCheckControlData> loadAllValueCheckControlDataMap(SmartCabinet cabinet)
			throws SmartCabinetException {
		Map<Integer, ValueCheckControlData> allValueCheckControlDatas = new HashMap<Integer, ValueCheckControlData>();
		if (cabinet == null) {
			return allValueCheckControlDatas;
		}
		String absoluteBinderBase = normalizeBaseDirectory(cabinet.getBaseDirectory());
		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(VALUECHECK_FILE_SUFFIX)) {
					String filename = file.getName();
					ValueCheckControlData _valueCheckControlData = loadValueCheckControlData(cabinet, filename);
					if (_valueCheckControlData != null && ! _valueCheckControlData.isDeleted()) {
						allValueCheckControlDatas.put(_valueCheckControlData.getId(), _valueCheckControlData);
					}
				}
			}
		}
		return allValueCheckControlDatas;
	}

	/**
	 * Same scan for SELECT_FILE_SUFFIX. Here the key is the 'id' read from the JSON, since
	 * loadSelectControlData does not replace it with the number in the file name.
	 */
	private static Map<Integer, SelectControlData> loadAllSelectControlDataMap(SmartCabinet cabinet)
			throws SmartCabinetException {
		Map<Integer, SelectControlData> allSelectControlDatas = new HashMap<Integer, SelectControlData>();
		if (cabinet == null) {
			return allSelectControlDatas;
		}
		String absoluteBinderBase = normalizeBaseDirectory(cabinet.getBaseDirectory());
		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(SELECT_FILE_SUFFIX)) {
					String filename = file.getName();
					SelectControlData _selectControlData = loadSelectControlData(cabinet, filename);
					if (_selectControlData != null && ! _selectControlData.isDeleted()) {
						allSelectControlDatas.put(_selectControlData.getId(), _selectControlData);
					}
				}
			}
		}
		return allSelectControlDatas;
	}
	
	/**
	 * Collects the IDs of the given filters into a mutable set, used for the membership tests in
	 * getAvailableFilterIds.
	 */
	private static Set<Integer> getFilterIdSet(List<? extends DataFilter> filters) {
		return Sets.newHashSet(FluentIterable.from(filters).transform(new Function<DataFilter, Integer>() {
			@Override
			public Integer apply(DataFilter filter) {
				return filter.getId();
			}
		}).toSet());
	}
	

	
	/**
	 * Returns the numeric prefix of each file name ending in fileSuffix, e.g. "10003.display.icd"
	 * gives 10003, in directory listing order. A name whose prefix is not an integer is logged and
	 * skipped.
	 */
	private static List<Integer> getItemControlDataIdListFromVar(SmartCabinet cabinet, String fileSuffix) {
		String absoluteBinderBase = normalizeBaseDirectory(cabinet.getBaseDirectory());
		List<Integer> result = new ArrayList<Integer>();
		File dir = new File(absoluteBinderBase);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(fileSuffix)) {
					String name = file.getName();
					name = name.substring(0, name.length() - fileSuffix.length());
					try {
						result.add(Integer.parseInt(name));
					} catch (NumberFormatException e) {
						// ログのみ出力
						log.error(e.getMessage(), e);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Next free ID for one kind: the largest existing ID, but not below the kind's base, plus one.
	 * Display files 10003 and 10007 give 10008, and no display files give 10001. An unrecognised
	 * action type leaves base 0 and an empty suffix, which every file name ends with, so every
	 * file is examined and only names that are whole integers count.
	 */
	public static int getItemControlDataNextIdFromVar(SmartCabinet cabinet, String actionType) {
		int maxId = 0;
		String fileSuffix = "";
		if(ACTIONTYPE_DISPLAYCONTROL.equals(actionType)) {
			maxId = 10000;
			fileSuffix = DISPLAY_FILE_SUFFIX;
		} else if (ACTIONTYPE_MUSTINPUTCONTROL.equals(actionType)) {
			maxId = 20000;
			fileSuffix = MUSTINPUT_FILE_SUFFIX;
		} else if (ACTIONTYPE_VALUECHECKCONTROL.equals(actionType)) {
			maxId = 30000;
			fileSuffix = VALUECHECK_FILE_SUFFIX;
		} else if (ACTIONTYPE_SELECTCONTROL.equals(actionType)) {
			maxId = 40000;
			fileSuffix = SELECT_FILE_SUFFIX;
		}
		
		// Only the IDs taken from the file names matter here; file contents are not read.
		List<Integer> idList = getItemControlDataIdListFromVar(cabinet, fileSuffix);
		for (Integer id : idList) {
			if (id > maxId) {
				maxId = id;
			}
		}
		return maxId + 1;
	}

	/**
	 * Reads one display definition. A relative name is resolved in the cabinet's base directory,
	 * and its numeric prefix becomes the ID. An absolute path is used as given and leaves the ID
	 * at 0. A missing or empty file yields a fresh object carrying only that ID and the file name.
	 * Any failure inside, such as a missing JSON key or a non-numeric ID token, is rethrown as
	 * SmartCabinetException.
	 */
	private static DisplayControlData loadDisplayControlData(SmartCabinet cabinet, String defFilename)
			throws SmartCabinetException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			String absoluteFilename = null;

			int id = 0;
			// Example: "10005.display.icd" gives ID 10005 and the path <base>/10005.display.icd.
			// If the prefix is not an integer, the error is logged and the ID stays 0.
			if (!defFilename.startsWith("/")) {
				try {
					id = Integer.parseInt(defFilename.substring(0,
							defFilename.length() - DISPLAY_FILE_SUFFIX.length()));
				} catch (NumberFormatException e) {
					// ログのみ出力
					log.error(e.getMessage(), e);
				}
				absoluteFilename = normalizeBaseDirectory(cabinet.getBaseDirectory()) + "/" + defFilename;
			} else {
				absoluteFilename = defFilename;
			}

			DisplayControlData df = null;
			String itemControlDataString = "";

			try {
				if (df == null) {

					File datFile = new File(absoluteFilename);
					if (datFile.exists()) {
						// Uses the platform default charset, matching the FileWriter in the
						// display writer. Lines are joined without separators; the writer emits
						// its JSON on one line, so its own files lose nothing.
						BufferedReader input = new BufferedReader(new FileReader(datFile));
						try {
							String temp;
							while ((temp = input.readLine()) != null) {
								itemControlDataString += temp;
							}
						} finally {
							input.close();
						}
					}

					df = new DisplayControlData();

					if (!itemControlDataString.isEmpty()) {
						JSONObject itemControlDataJson = JSONObject.fromString(itemControlDataString);
						
						// Starts true and is cleared when a non-empty stored ID list has no member
						// left after checking against the current cabinet. The filter step that
						// follows must run before the item step, because trigger validation reads
						// the filter IDs it sets on df.
						boolean isAvailable = true;
						
						// FilterIdにセット
						isAvailable = setFilterToItemControlDataFromJSON(cabinet, df, itemControlDataJson);
						
						// 制御対象項目IDsにセット
						if (itemControlDataJson.getString("itemIds").isEmpty()) {
							df.setItemIds(new int[0]);
						} else {
							// Display item IDs go through trigger validation: an ID is kept only
							// if the form has it and one of df's surviving filters has a record on
							// it. Example: stored "11,12" with filters that reference only item 11
							// gives {11}. With no surviving filters the result is empty and the
							// definition becomes unavailable.
							int[] itemIds = getAvaliableTriggerItemIds(cabinet, df, itemControlDataJson.getString("itemIds"));
							if (itemIds.length == 0) {
								isAvailable = false;
							}
							df.setItemIds(itemIds);
						}
						
						// 制御対象ブロックIds
						if (itemControlDataJson.getString("blockIds").isEmpty()) {
							df.setBlockIds(new int[0]);
						} else {
							// Block IDs are checked only against the form's blocks, in stored
							// order, with duplicates kept.
							Map<Integer, FormBlock> blockMap = ItemControlUtil.convertTypeBlockMap(cabinet.getForm().getBlockList());
							Set<Integer> blockIdSet = blockMap.keySet();
							int[]blockIds = getAvailableBlockIds(blockIdSet, itemControlDataJson.getString("blockIds"));
							if (blockIds.length == 0) {
								isAvailable = false;
							}
							df.setBlockIds(blockIds);
						}
						
						
						// Example: the file says 'available' true, but its filterIds "4,9" name no
						// current filter. filterIds then comes out empty, so the object loads as
						// unavailable while the file still holds true.
						if (itemControlDataJson.getBoolean("available") && isAvailable) {
							df.setAvailable(true);
						} else {
							df.setAvailable(false);
						}
						
						// DEL_DTの有無
						df.setDeleted(itemControlDataJson.getBoolean("deleted"));
						
						// フィルタ一致条件
						df.setFilterCondition(itemControlDataJson.getInt("filterCondition"));
						
						// ID
						df.setId(itemControlDataJson.getInt("id"));
						
						// 登録アカウントID
						df.setRegAccountId(itemControlDataJson.getInt("regAccountId"));
						
						// 登録日
						df.setRegDate(DateUtil.parseDateString(itemControlDataJson.getString("regDate")));
						
						// 更新アカウントID
						df.setUpdAccountId(itemControlDataJson.getInt("updAccountId"));
						
						// 更新日
						df.setUpdDate(DateUtil.parseDateString(itemControlDataJson.getString("updDate")));
						
						//Clearボタンの使用可否
						df.setClearFlag(itemControlDataJson.optBoolean("clearFlag"));
					}
				}

				// The ID from the file name replaces the JSON 'id' set above, so a file's name,
				// not its content, decides its key in the loaded maps.
				df.setId(id);
				// Kept so a caller can tell which file the object came from; the save methods
				// rebuild this name from the ID.
				df.setDefinitionFileName(defFilename);

				return df;
			} catch (Exception e) {
				// Every exception, including JSON errors and NumberFormatException from stored ID
				// lists, is reduced to a SmartCabinetException carrying the path; the cause is not
				// attached.
				log.error("Failed to load displayControl definition file: " + absoluteFilename);
				throw new SmartCabinetException("Failed to load Filter definition file: " + absoluteFilename);
			}
		} finally {
			// beginTime is set only when trace is enabled and is read only under the same check.
			if (log.isTraceEnabled()) {
				log.trace("#loadDecorationFormatData() took " + String.valueOf(System.currentTimeMillis() - beginTime)
						+ "[ms]");
			}
		}
	}
	
	/**
	 * Same path handling, empty-file and failure rules as loadDisplayControlData. Target item IDs
	 * are checked only against the form's items. Trigger IDs must also appear in a record of one
	 * of the surviving filters, so the filter step runs first.
	 */
	private static MustInputControlData loadMustInputControlData(SmartCabinet cabinet, String defFilename)
			throws SmartCabinetException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			String absoluteFilename = null;

			int id = 0;
			if (!defFilename.startsWith("/")) {
				try {
					id = Integer.parseInt(defFilename.substring(0,
							defFilename.length() - MUSTINPUT_FILE_SUFFIX.length()));
				} catch (NumberFormatException e) {
					// ログのみ出力
					log.error(e.getMessage(), e);
				}
				absoluteFilename = normalizeBaseDirectory(cabinet.getBaseDirectory()) + "/" + defFilename;
			} else {
				absoluteFilename = defFilename;
			}

			MustInputControlData df = null;
			String mustInputControlDataString = "";

			try {
				if (df == null) {

					File datFile = new File(absoluteFilename);
					if (datFile.exists()) {
						// Default charset, matching the FileWriter used by the must-input writer.
						BufferedReader input = new BufferedReader(new FileReader(datFile));
						try {
							String temp;
							while ((temp = input.readLine()) != null) {
								mustInputControlDataString += temp;
							}
						} finally {
							input.close();
						}
					}

					df = new MustInputControlData();

					if (!mustInputControlDataString.isEmpty()) {
						JSONObject mustInputControlDataJson = JSONObject.fromString(mustInputControlDataString);
						
						// Cleared by any non-empty stored list that loses every member; combined
						// with the stored 'available' flag further down.
						boolean isAvailable = true;
						
						// FilterIdにセット
						isAvailable = setFilterToItemControlDataFromJSON(cabinet, df, mustInputControlDataJson);
						
						// targetItemIds
						// 制御対象項目IDがあるかどうかチェック
						if (mustInputControlDataJson.getString("targetItemIds").isEmpty()) {
							df.setTargetItemIds(new int[0]);
						} else {
							// Targets need only exist on the form: stored "5,6,9" with form items
							// {5, 9} gives {5, 9}.
							Map<Integer, FormItem> itemMap = cabinet.getForm().getItemMap();
							Set<Integer> itemIdSet = itemMap.keySet();
							int[] itemIds = getAvailableItemIds(itemIdSet, mustInputControlDataJson.getString("targetItemIds"));
							if (itemIds.length == 0) {
								isAvailable = false;
							}
							df.setTargetItemIds(itemIds);
						}
						
						// triggerItemIds
						if (mustInputControlDataJson.getString("triggerItemIds").isEmpty()) {
							df.setTriggerItemIds(new int[0]);
						} else {
							// Reads df's filter IDs, which setFilterToItemControlDataFromJSON has
							// just set.
							int[] itemIds = getAvaliableTriggerItemIds(cabinet, df, mustInputControlDataJson.getString("triggerItemIds"));
							if (itemIds.length == 0) {
								isAvailable = false;
							}
							df.setTriggerItemIds(itemIds);
						} 
						
						// itemControlActionType
						if (mustInputControlDataJson.getString("itemControlActionType").isEmpty()) {
							df.setItemControlActionType("");
						} else {
							// Stored as given; the value is not checked against any list of action
							// names.
							df.setItemControlActionType(mustInputControlDataJson.getString("itemControlActionType"));
						}
						
						
						// True only when the file says available and no stored reference list came
						// out empty.
						if (mustInputControlDataJson.getBoolean("available") && isAvailable) {
							df.setAvailable(true);
						} else {
							df.setAvailable(false);
						}
						
						// DEL_DTの有無
						df.setDeleted(mustInputControlDataJson.getBoolean("deleted"));
						
						// フィルタ一致条件
						df.setFilterCondition(mustInputControlDataJson.getInt("filterCondition"));
						
						// ID
						df.setId(mustInputControlDataJson.getInt("id"));
						
						// 登録アカウントID
						df.setRegAccountId(mustInputControlDataJson.getInt("regAccountId"));
						
						// 登録日
						df.setRegDate(DateUtil.parseDateString(mustInputControlDataJson.getString("regDate")));
						
						// 更新アカウントID
						df.setUpdAccountId(mustInputControlDataJson.getInt("updAccountId"));
						
						// 更新日
						df.setUpdDate(DateUtil.parseDateString(mustInputControlDataJson.getString("updDate")));
					}
				}

				// As in the display loader, the number in the file name replaces the JSON 'id'.
				df.setId(id);
				df.setDefinitionFileName(defFilename);

				return df;
			} catch (Exception e) {
				log.error("Failed to load mustInputControl definition file: " + absoluteFilename);
				throw new SmartCabinetException("Failed to load mustInputControl definition file: " + absoluteFilename);
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#loadDecorationFormatData() took " + String.valueOf(System.currentTimeMillis() - beginTime)
						+ "[ms]");
			}
		}
	}

	/**
	 * Same path, empty-file and failure rules as loadDisplayControlData. Beyond those rules, it
	 * sets noExecCondition when no filters are stored. It sets noTriggerItem true when no trigger
	 * IDs are stored, and false when stored triggers all fail. It checks valueCheckFilterIds
	 * against the target items, so targets must be set before that step.
	 */
	private static ValueCheckControlData loadValueCheckControlData(SmartCabinet cabinet, String defFilename)
			throws SmartCabinetException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			String absoluteFilename = null;

			int id = 0;
			if (!defFilename.startsWith("/")) {
				try {
					id = Integer.parseInt(defFilename.substring(0,
							defFilename.length() - VALUECHECK_FILE_SUFFIX.length()));
				} catch (NumberFormatException e) {
					// ログのみ出力
					log.error(e.getMessage(), e);
				}
				absoluteFilename = normalizeBaseDirectory(cabinet.getBaseDirectory()) + "/" + defFilename;
			} else {
				absoluteFilename = defFilename;
			}

			ValueCheckControlData df = null;
			String valueCheckControlDataString = "";

			try {
				if (df == null) {

					File datFile = new File(absoluteFilename);
					if (datFile.exists()) {
						// Reads UTF-8, matching the value-check writer; the other three kinds use
						// the platform default on both sides.
						BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(datFile),"UTF8"));
						try {
							String temp;
							while ((temp = input.readLine()) != null) {
								valueCheckControlDataString += temp;
							}
						} finally {
							input.close();
						}
					}

					df = new ValueCheckControlData();

					if (!valueCheckControlDataString.isEmpty()) {
						JSONObject valueCheckControlDataJson = JSONObject.fromString(valueCheckControlDataString);

						boolean isAvailable = true;

						// FilterIdにセット
						// フィルタIDがあるかどうかチェック
						if (valueCheckControlDataJson.getString("filterIds").isEmpty()) {
							// With no stored filters, noExecCondition marks the definition as
							// having no condition. The other branch leaves that flag untouched.
							df.setFilterIds(new int[0]);
							df.setNoExecCondition(true);
						} else {
							// フィルターを取得
							int[] filterIds = getAvailableFilterIds(getFilterIdSet(getAvaliableFilters(cabinet)), valueCheckControlDataJson.getString("filterIds"));
							if (filterIds.length == 0) {
								isAvailable = false;
							}
							df.setFilterIds(filterIds);
						}

						// targetItemIds
						// 制御対象項目IDがあるかどうかチェック
						if (valueCheckControlDataJson.getString("targetItemIds").isEmpty()) {
							df.setTargetItemIds(new int[0]);
						} else {
							// Targets need only exist on the form; the value-check filter step
							// below depends on this result.
							Map<Integer, FormItem> itemMap = cabinet.getForm().getItemMap();
							Set<Integer> itemIdSet = itemMap.keySet();
							int[] itemIds = getAvailableItemIds(itemIdSet, valueCheckControlDataJson.getString("targetItemIds"));
							if (itemIds.length == 0) {
								isAvailable = false;
							}
							df.setTargetItemIds(itemIds);
						}

						// triggerItemIds
						// トリガー項目IDがあるかどうかチェック
						if (valueCheckControlDataJson.getString("triggerItemIds").isEmpty()) {
							df.setTriggerItemIds(new int[0]);
							// No stored triggers: noTriggerItem is set true.
							df.setNoTriggerItem(true);
						} else {
							int[] itemIds = getAvaliableTriggerItemIds(cabinet, df, valueCheckControlDataJson.getString("triggerItemIds"));
							if (itemIds.length == 0) {
								isAvailable = false;
								// Reached only when triggers were stored but none survive. When
								// some survive, noTriggerItem is not set on this path.
								df.setNoTriggerItem(false);
							}
							df.setTriggerItemIds(itemIds);
						}

						//  promptMessage
						if (valueCheckControlDataJson.getString("promptMessage").isEmpty()) {
							// An empty message is kept as an empty string, but the key must be
							// present because getString is used.
							df.setPromptMessage("");
						} else {
							df.setPromptMessage(valueCheckControlDataJson.getString("promptMessage"));
						}

						//  errorMessage
						if (valueCheckControlDataJson.getString("errorMessage").isEmpty()) {
							df.setErrorMessage("");
						} else {
							df.setErrorMessage(valueCheckControlDataJson.getString("errorMessage"));
						}

						//  valueCheckFilterIds
						if (valueCheckControlDataJson.getString("valueCheckFilterIds").isEmpty()) {
							df.setValueCheckFilterIds(new int[0]);
						} else {
							// Passes the whole JSON because the helper reads 'valueCheckFilterIds'
							// itself. The helper also reads df's target items set above, so moving
							// this step before the target step would drop every filter.
							int[] filterIds = getAvaliableValueCheckFilterIds(cabinet, df, valueCheckControlDataJson);
							if (filterIds.length == 0) {
								isAvailable = false;
							}
							df.setValueCheckFilterIds(filterIds);
						}

						// itemControlActionType
						if (valueCheckControlDataJson.getString("itemControlActionType").isEmpty()) {
							df.setItemControlActionType("");
						} else {
							df.setItemControlActionType(valueCheckControlDataJson.getString("itemControlActionType"));
						}
						
						// True only when the file says available and every non-empty stored list
						// kept at least one member.
						if (valueCheckControlDataJson.getBoolean("available") && isAvailable) {
							df.setAvailable(true);
						} else {
							df.setAvailable(false);
						}

						// DEL_DTの有無
						df.setDeleted(valueCheckControlDataJson.getBoolean("deleted"));

						// フィルタ一致条件
						df.setFilterCondition(valueCheckControlDataJson.getInt("filterCondition"));

						// 値チェックフィルタ一致条件
						df.setValueCheckFilterCondition(valueCheckControlDataJson.getInt("valueCheckFilterCondition"));

						// ID
						df.setId(valueCheckControlDataJson.getInt("id"));

						// 登録アカウントID
						df.setRegAccountId(valueCheckControlDataJson.getInt("regAccountId"));

						// 登録日
						df.setRegDate(DateUtil.parseDateString(valueCheckControlDataJson.getString("regDate")));

						// 更新アカウントID
						df.setUpdAccountId(valueCheckControlDataJson.getInt("updAccountId"));

						// 更新日
						df.setUpdDate(DateUtil.parseDateString(valueCheckControlDataJson.getString("updDate")));
					}
				}

				// As in the display loader, the ID from the file name replaces the JSON 'id'.
				df.setId(id);
				df.setDefinitionFileName(defFilename);

				return df;
			} catch (Exception e) {
				log.error("Failed to load valueCheck definition file: " + absoluteFilename);
				throw new SmartCabinetException("Failed to load valueCheck definition file: " + absoluteFilename);
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#loadDecorationFormatData() took " + String.valueOf(System.currentTimeMillis() - beginTime)
						+ "[ms]");
			}
		}
	}
	
	
	/**
	 * Keeps each filter, in the cabinet's filter-list order, whose ID is in the stored comma list
	 * and which has at least one record on one of df's target items. Example: stored "2,5", where
	 * filter 2 has a record on target item 11 and filter 5 only on item 12, gives {2}. IDs are
	 * compared as strings here, so a non-numeric stored token simply matches nothing.
	 */
	private static int[] getAvaliableValueCheckFilterIds(SmartCabinet cabinet, final ValueCheckControlData df, JSONObject valueCheckControlDataJson)
			throws SmartCabinetException {
		List<? extends DataFilter> filters = getAvaliableFilters(cabinet);
		final String[] valueCheckFilterIdsString = StringUtils.split(valueCheckControlDataJson.getString("valueCheckFilterIds"), ",");
		return Ints.toArray(FluentIterable.from(filters).filter(new Predicate<DataFilter>()
				{
					@Override
					public boolean apply(DataFilter filter) {
						// Records with no form item are skipped; a single record on a target item
						// is enough.
						boolean isContainedTargetItemId = false;
						List<DataFilterRecord> recordList = filter.getFilterRecordList();
						if(!recordList.isEmpty()) {
								for (DataFilterRecord record : recordList)
								{
									if(record.getFormItem() != null){
										if (ArrayUtils.contains(df.getTargetItemIds(), record.getFormItem().getId())) {
											isContainedTargetItemId = true;
										}
									}
								}
						}
						return ArrayUtils.contains(valueCheckFilterIdsString, String.valueOf(filter.getId())) && isContainedTargetItemId;
					}
				}).transform(new Function<DataFilter, Integer>()
				{
					@Override
					public Integer apply(DataFilter input) {
						return input.getId();
					}
				}).toList());
	}
	
	
	/**
	 * Same path, empty-file and failure rules as the other loaders, except that the ID comes from
	 * the JSON 'id' field. Both option lists are checked against the first target item only, so
	 * targets must be set first. When no target survives, any stored option list comes out empty
	 * and the definition becomes unavailable.
	 */
	private static SelectControlData loadSelectControlData(SmartCabinet cabinet, String defFilename)
			throws SmartCabinetException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			String absoluteFilename = null;

			int id = 0;
			if (!defFilename.startsWith("/")) {
				try {
					id = Integer.parseInt(defFilename.substring(0,
							defFilename.length() - SELECT_FILE_SUFFIX.length()));
				} catch (NumberFormatException e) {
					// ログのみ出力
					log.error(e.getMessage(), e);
				}
				absoluteFilename = normalizeBaseDirectory(cabinet.getBaseDirectory()) + "/" + defFilename;
			} else {
				absoluteFilename = defFilename;
			}

			SelectControlData df = null;
			String selectControlDataString = "";

			try {
				if (df == null) {

					File selectControlFile = new File(absoluteFilename);
					if (selectControlFile.exists()) {
						// Default charset, matching the FileWriter used by the select writer.
						BufferedReader reader = new BufferedReader(new FileReader(selectControlFile));
						try {
							String temp;
							while ((temp = reader.readLine()) != null) {
								selectControlDataString += temp;
							}
						} finally {
							reader.close();
						}
					}

					df = new SelectControlData();

					if (!selectControlDataString.isEmpty()) {
						JSONObject selectControlDataJson = JSONObject.fromString(selectControlDataString);
						
						boolean isAvailable = true;
						// フィルタIDにセット
						isAvailable = setFilterToItemControlDataFromJSON(cabinet, df, selectControlDataJson);
						
						// targetItemIds
						// 制御対象項目IDがあるかどうかチェック
						if (selectControlDataJson.getString("targetItemIds").isEmpty()) {
							df.setTargetItemIds(new int[0]);
						} else {
							Map<Integer, FormItem> itemMap = cabinet.getForm().getItemMap();
							Set<Integer> itemIdSet = itemMap.keySet();
							// Targets need only exist on the form; the option steps below use the
							// first of them.
							int[] itemIds = getAvailableItemIds(itemIdSet, selectControlDataJson.getString("targetItemIds"));
							if (itemIds.length == 0) {
								isAvailable = false;
							}
							df.setTargetItemIds(itemIds);
						}
						
						// triggerItemIds
						// トリガー項目IDがあるかどうかチェック
						if (selectControlDataJson.getString("triggerItemIds").isEmpty()) {
							df.setTriggerItemIds(new int[0]);
						} else {
							// Reads df's filter IDs, which the filter step above has just set.
							int[] itemIds = getAvaliableTriggerItemIds(cabinet, df, selectControlDataJson.getString("triggerItemIds"));
							if (itemIds.length == 0) {
								isAvailable = false;
							}
							df.setTriggerItemIds(itemIds);
						}
						
						// selectOptionIds
						// 制御対象選択肢のOPTION_IDがあるか
						if (selectControlDataJson.getString("selectOptionIds").isEmpty()) {
							df.setSelectOptionIds(new int[0]);
						} else {
							int[] optionIds = null;
							if(df.getTargetItemIds().length > 0){
								// Only the first target item's options are consulted, and the
								// result follows that item's option order rather than the stored
								// order.
								optionIds = getAvailableOptionIds(String.valueOf(df.getTargetItemIds()[0]), selectControlDataJson.getString("selectOptionIds"), cabinet);
							} else {
								optionIds = new int[0];
							}
							// A result of just {0}, the blank option alone, counts as no usable
							// option here; the default-option check below accepts it.
							if (optionIds.length == 0 || ((optionIds.length == 1) && (optionIds[0] == 0))) {
								isAvailable = false;
							}
							
							df.setSelectOptionIds(optionIds);
						}
						
						// defaultOptionIds
						// 初期選択肢のOPTION_IDがあるか
						if (selectControlDataJson.getString("defaultOptionIds").isEmpty()) {
							df.setDefaultOptionIds(new int[0]);
						} else {
							int[] optionIds = null;
							if(df.getTargetItemIds().length > 0){
								optionIds = getAvailableOptionIds(String.valueOf(df.getTargetItemIds()[0]), selectControlDataJson.getString("defaultOptionIds"), cabinet);
							} else {
								optionIds = new int[0];
							}
							// Unlike the selectOptionIds check, a lone 0 passes here.
							if (optionIds.length == 0) {
								isAvailable = false;
							}
							
							df.setDefaultOptionIds(optionIds);
						}
						
						// itemControlActionType
						if (selectControlDataJson.getString("itemControlActionType").isEmpty()) {
							df.setItemControlActionType("");
						} else {
							df.setItemControlActionType(selectControlDataJson.getString("itemControlActionType"));
						}
						
						// targetItemType
						if (selectControlDataJson.getString("targetItemType").isEmpty()) {
							df.setTargetItemType("");
						} else {
							// Stored as given, like the action type.
							df.setTargetItemType(selectControlDataJson.getString("targetItemType"));
						}

						if (selectControlDataJson.getBoolean("available") && isAvailable) {
							df.setAvailable(true);
						} else {
							df.setAvailable(false);
						}
						
						// DEL_DTの有無
						df.setDeleted(selectControlDataJson.getBoolean("deleted"));
						
						// フィルタ一致条件
						df.setFilterCondition(selectControlDataJson.getInt("filterCondition"));
						
						// ID
						df.setId(selectControlDataJson.getInt("id"));
						
						// 登録アカウントID
						df.setRegAccountId(selectControlDataJson.getInt("regAccountId"));
						
						// 登録日
						df.setRegDate(DateUtil.parseDateString(selectControlDataJson.getString("regDate")));
						
						// 更新アカウントID
						df.setUpdAccountId(selectControlDataJson.getInt("updAccountId"));
						
						// 更新日
						df.setUpdDate(DateUtil.parseDateString(selectControlDataJson.getString("updDate")));
					}
				}

				// Only the file name is set here; the ID read from the JSON is kept.
				df.setDefinitionFileName(defFilename);

				return df;
			} catch (Exception e) {
				log.error("Failed to load selectControl definition file: " + absoluteFilename);
				throw new SmartCabinetException("Failed to load selectControl definition file: " + absoluteFilename);
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#loadDecorationFormatData() took " + String.valueOf(System.currentTimeMillis() - beginTime)
						+ "[ms]");
			}
		}
	}
	
	
	/**
	 * Checks the stored 'filterIds' against the cabinet's current filters and writes the survivors
	 * to itemControlData. Returns false only when IDs were stored but none remain: stored "3,4"
	 * with only filter 7 present gives filterIds {} and false. An empty string gives {} and true.
	 * Callers run this before trigger validation, which reads these filter IDs.
	 */
	private static boolean setFilterToItemControlDataFromJSON(SmartCabinet cabinet,
			AbstractItemControlData itemControlData, JSONObject itemControlDefJSONObject) throws SmartCabinetException {
		boolean isAvailable = true;
		String selectedFilterIdsString = itemControlDefJSONObject.getString("filterIds");
		if(StringUtils.isEmpty(selectedFilterIdsString)){
			itemControlData.setFilterIds(new int[0]);
		} else {
			int[] filterIds = getAvailableFilterIds(getFilterIdSet(getAvaliableFilters(cabinet)), selectedFilterIdsString);
			if (filterIds.length == 0) {
				isAvailable = false;
			} 
			itemControlData.setFilterIds(filterIds);
		}
		return isAvailable;
	}
	
	/**
	 * Gathers the form's item IDs and the cabinet filters that itemControlData keeps, then defers
	 * to getAvailableTriggerItemIds. If its filter IDs are empty, every trigger is dropped.
	 */
	private static int[] getAvaliableTriggerItemIds(SmartCabinet cabinet, AbstractItemControlData itemControlData,
			String triggerItemIds) throws SmartCabinetException {
		Map<Integer, FormItem> itemMap = cabinet.getForm().getItemMap();
		Set<Integer> itemIdSet = itemMap.keySet();
		List<? extends DataFilter> selectedFilters = getSelectedFilters(getAvaliableFilters(cabinet), itemControlData.getFilterIds());
		return getAvailableTriggerItemIds(itemIdSet, triggerItemIds, cabinet, selectedFilters);
	}

	/**
	 * All filter-based checks in this class draw on this list from the cabinet's data filter
	 * factory, fetched anew on each call.
	 */
	private static List<? extends DataFilter> getAvaliableFilters(SmartCabinet cabinet) throws SmartCabinetException {
		return cabinet.getManager().getDataFilterFactory().getFiltersWithoutDelTypeRecord(cabinet);
	}
	
	/**
	 * Filters whose ID is in filterIds, in the input list's order; an empty filterIds array gives
	 * an empty list.
	 */
	private static List<? extends DataFilter> getSelectedFilters(List<? extends DataFilter> filters, final int[] filterIds){
		return  Lists.newArrayList(Iterables.filter(filters, new Predicate<DataFilter>()
				{
					@Override
					public boolean apply(DataFilter filter) {
						return Ints.contains(filterIds, filter.getId());
					}
				}));
	}
	
	/**
	 * Uses the first comma-separated ID in targetItemIds. For an account-choice item, it keeps 0
	 * and each stored account ID the item can currently select, in stored order. For other choice
	 * items, it walks the item's selectable options in sorted order, with 0 prepended for a Select
	 * that has a blank option, and keeps each one that was stored. Null or empty inputs give an
	 * empty array.
	 */
	private static int[] getAvailableOptionIds(String targetItemIds, String selectOptionIds, SmartCabinet cabinet) {
		List<Integer> result = new ArrayList<Integer>();
		List<Integer> sortedOptionIds = null;
		if(selectOptionIds != null && selectOptionIds.length() > 0 && targetItemIds != null && targetItemIds.length() > 0){
			int targetItemId = Integer.valueOf(targetItemIds.split(",")[0]);
			String itemType = cabinet.getForm().findItem(targetItemId).getTypeDescriptor();
			if("AccountChoice".equals(itemType)){
				AccountChoiceItem accountChoiceItem = (AccountChoiceItem) cabinet.getForm().findItem(targetItemId);
				if(accountChoiceItem != null){
					AccountList accountList = accountChoiceItem.getExtractedSelectableAccounts();
					if(accountList != null && accountList.getIdList() != null){
						for(String accountId: selectOptionIds.split(",")) {
							if("0".equals(accountId)){
								// 0 is kept for account choices without a lookup in the selectable
								// list.
								result.add(Integer.valueOf(accountId));	
							}else if (accountList.getIdList().contains(Integer.valueOf(accountId))){
								// アカウント選択の場合idを持って置けばいい
								result.add(Integer.valueOf(accountId));
							}
						}
					}
				}
			} else {
				// 実際に選択肢操作の対象になる項目のインスタンスをフォームから取得します。
				ChoiceItem choiceItem = (ChoiceItem) cabinet.getForm().findItem(targetItemId);
				if(choiceItem != null) {
					sortedOptionIds = choiceItem.getSelectableSortedOptionIdList();
					if("Select".equals(choiceItem.getTypeDescriptor()) && sortedOptionIds != null){
						SelectItem selectItem = (SelectItem) choiceItem;
						if(selectItem.isHaveBlankOption()) {
							// 0 stands for the blank option in stored IDs. Inserting it first puts
							// it ahead of every real option in the result.
							sortedOptionIds.add(0, 0);
						}
					}
				}
				List<Integer> selectedOptionIdList = new ArrayList<Integer>();
				for(String optionId: selectOptionIds.split(",")) {
					selectedOptionIdList.add(Integer.valueOf(optionId));
				}
				// Example: sorted options [3, 5, 7] and stored "7,3" give {3, 7}; stored IDs the
				// item no longer offers are dropped.
				if(sortedOptionIds != null){
					for(Integer optionId: sortedOptionIds) {
						if(selectedOptionIdList.contains(optionId)) {
							result.add(Integer.valueOf(optionId));
						}
					}
				}
			}
		} 
		
		// Copies the boxed list into the int array the data objects take.
		int[] ids = new int[result.size()];
		int idx = 0;
		for (Integer id : result) {
			ids[idx++] = id;
		}
		return ids;
		
	}

	/**
	 * Keeps each stored token whose integer value is in filterIdSet, in stored order and with
	 * duplicates, e.g. "4,7,4" with {4} gives {4, 4}. A non-integer token throws
	 * NumberFormatException, which the loaders turn into SmartCabinetException.
	 */
	private static int[] getAvailableFilterIds(Set<Integer> filterIdSet, String filterIds) throws SmartCabinetException {
		List<Integer> result = new ArrayList<Integer>();
		String[] filterIdsFormString = filterIds.split(",");
		for (String element : filterIdsFormString) {
			if(filterIdSet.contains(Integer.valueOf(element))) {
				result.add(Integer.valueOf(element));
			}
		}
		
		int[] ids = new int[result.size()];
		int idx = 0;
		for (Integer id : result) {
			ids[idx++] = id;
		}
		return ids;
	}
	
	/**
	 * Same rule as getAvailableFilterIds against the form's item IDs: "5,6,9" with {5, 9} gives
	 * {5, 9}, and a non-integer token throws.
	 */
	private static int[] getAvailableItemIds(Set<Integer> itemIdSet, String itemControlDataItemIds) {
		List<Integer> result = new ArrayList<Integer>();
		String[] itemControlDataItemIdsFromString = itemControlDataItemIds.split(",");
		for (String element : itemControlDataItemIdsFromString) {
			if(itemIdSet.contains(Integer.valueOf(element))) {
				result.add(Integer.valueOf(element));
			}
		}
		
		int[] itemIds = new int[result.size()];
		int idx = 0;
		for (int id : result) {
			itemIds[idx++] = id;
		}
		
		return itemIds;
	}

	/**
	 * A stored trigger is kept only if the form has the item and a record of one of the selected
	 * filters refers to it. Example: stored "11,12,13", form items {11, 12, 13}, and filter
	 * records on items 11 and 13 give {11, 13}. The result is empty when nothing was stored or no
	 * filter is selected.
	 */
	private static int[] getAvailableTriggerItemIds(Set<Integer> itemIdSet, String itemControlDataItemIds,
			SmartCabinet cabinet, List<? extends DataFilter> selectedFilters) throws SmartCabinetException {
		List<Integer> result = new ArrayList<Integer>();
		
		// トリガーアイテムが設定されていない場合
		if(StringUtils.isEmpty(itemControlDataItemIds)) {
			// Zero-length array, since result is still empty at this point.
			return new int[result.size()];
		} else {
			
			// フィルターが使用可能である場合
			if(selectedFilters != null && !selectedFilters.isEmpty()) {
				
				// フィルターに含むアイテムIDだけ取出し
				List<Integer> itemIdIncludedInFilter = Lists.newArrayList();
				// Collects every form item referenced by any record of the selected filters.
				// Duplicates do no harm, since the list is used only for contains checks.
				for (DataFilter filter: selectedFilters) {
					for(DataFilterRecord record : filter.getFilterRecordList()) {
						FormItem item = record.getFormItem();
						if(item != null) {
							itemIdIncludedInFilter.add(item.getId());
						}
						
					}
				}
				
				// 選択FilterIdsに含むFormItem項目だけつづけてる操作を行う。
				String[] itemControlDataItemIdsFormString = itemControlDataItemIds.split(",");
				for (String triggrtItemId : itemControlDataItemIdsFormString) {
					// Both tests must pass; being on the form alone is not enough for a trigger.
					if(itemIdSet.contains(Integer.valueOf(triggrtItemId)) && itemIdIncludedInFilter.contains(Integer.valueOf(triggrtItemId))) {
						// 使用可能な項目だけ、処理続ける。
						result.add(Integer.valueOf(triggrtItemId));
					}
				}
						
				int[] itemIds = new int[result.size()];
				int idx = 0;
				for (int id : result) {
					itemIds[idx++] = id;
				}
				
				return itemIds;
			} else {
				// With no selected filters no trigger can qualify, so a non-empty stored trigger
				// list makes the definition unavailable.
				return new int[result.size()];
			}
		}
	}

	/**
	 * Same rule as getAvailableItemIds against the form's block IDs, in stored order with
	 * duplicates; a non-integer token throws.
	 */
	private static int[] getAvailableBlockIds(Set<Integer> blockIdSet, String itemControlDataBlockIds) {
		List<Integer> result = new ArrayList<Integer>();
		String[] itemControlDataBlockIdsFromString = itemControlDataBlockIds.split(",");
		for (String element : itemControlDataBlockIdsFromString) {
			if(blockIdSet.contains(Integer.valueOf(element))) {
				result.add(Integer.valueOf(element));
			}
		}
		
		int[] blockIds = new int[result.size()];
		int idx = 0;
		for (int id : result) {
			blockIds[idx++] = id;
		}
		
		return blockIds;
	}
	
	/**
	 * An absolute base is used as given; a relative one such as "cab1" becomes
	 * <dataDirectory>/cab1. Every path in this class is built through here, so loads and saves
	 * agree on the directory.
	 */
	private static String normalizeBaseDirectory(String baseDirectory) {
		// baseDirectoryが"/"から始まっているか調べる。
		if (baseDirectory.startsWith("/")) {
			// 絶対パスの場合、そのまま利用する。
			return baseDirectory;
		} else {
			// 相対パスの場合、baseDirectoryをdataDirectoryの後ろに付け加える。
			return Application.getHibikiApplication().getDataDirectory() + "/" + baseDirectory;
		}
	}
	

	/**
	 * Derives the file name from the definition's ID, stamps the audit fields, then either
	 * replaces the file on disk or deletes it. Called under the lock taken by
	 * saveDisplayControlDataMap.
	 */
	private static void saveDisplayControlData(DisplayControlData itemControlData, SmartCabinet cabinet, Date updDate, Account updAccount) throws Exception {
		String baseDirectory = cabinet.getBaseDirectory();
		
		itemControlData.setDefinitionFileName(generateDefinitionFilename(itemControlData.getId(), DISPLAY_FILE_SUFFIX));
		
		String binderBaseDirectory = normalizeBaseDirectory(baseDirectory);
	
		String absoluteFilename = binderBaseDirectory + "/" + itemControlData.getDefinitionFileName();
		
		// Update stamps go only on objects marked edited, and the mark is cleared so a second save
		// does not stamp them again.
		if (itemControlData.isEdited()) {
			itemControlData.setUpdDate(updDate);
			itemControlData.setUpdAccountId(updAccount.getId());
			itemControlData.setEdited(false);
		}

		// First save of a new definition: the registration stamps use the same date and account as
		// the update.
		if (itemControlData.getRegDate() == null) {
			itemControlData.setRegDate(updDate);
			itemControlData.setRegAccountId(updAccount.getId());
		}
		
		
		if (!itemControlData.isDeleted()) {
			// Writing to .tmp first means a failed serialization throws before the live file or
			// its backup is touched.
			saveDisplayControlData(itemControlData, absoluteFilename + ".tmp", updAccount);
			File bak = new File(absoluteFilename + ".bak");
			// .bakファイルがあれば削除
			if (bak.exists()) {
				// Only one generation of backup is kept.
				bak.delete();
			}
			File f = new File(absoluteFilename);
			if (f.exists()) {
				// 既存ファイルを.bakとする
				FileUtil.copyFile(absoluteFilename, absoluteFilename + ".bak");
				// From here until the copy below, the live file is absent, and the .bak copy holds
				// its previous content.
				f.delete();
			}
			// tmpファイルを適用ファイルとする
			FileUtil.copyFile(absoluteFilename + ".tmp", absoluteFilename);
			// The .tmp copy is removed only after the live file has been rebuilt from it.
			new File(absoluteFilename + ".tmp").delete();
		} else {
			// A deleted definition has its live, .bak and .tmp files removed, so later scans do
			// not see it; on this path the deleted flag itself is not written to disk.
			File f = new File(absoluteFilename);
			if (f.exists()) {
				f.delete();
			}
			File bak = new File(absoluteFilename + ".bak");
			if (bak.exists()) {
				bak.delete();
			}
			File tmp = new File(absoluteFilename + ".tmp");
			if (tmp.exists()) {
				tmp.delete();
			}
		}
		
	}
	
	/**
	 * Same audit stamping and .tmp/.bak replacement, or removal of all three files when deleted,
	 * as saveDisplayControlData, for must-input definitions.
	 */
	private static void saveMustInputControlData(MustInputControlData mustInputControlData, SmartCabinet cabinet, Date updDate, Account updAccount) throws Exception {
		String baseDirectory = cabinet.getBaseDirectory();
		
		mustInputControlData.setDefinitionFileName(generateDefinitionFilename(mustInputControlData.getId(), MUSTINPUT_FILE_SUFFIX));
		
		String binderBaseDirectory = normalizeBaseDirectory(baseDirectory);
	
		String absoluteFilename = binderBaseDirectory + "/" + mustInputControlData.getDefinitionFileName();
		
		if (mustInputControlData.isEdited()) {
			mustInputControlData.setUpdDate(updDate);
			mustInputControlData.setUpdAccountId(updAccount.getId());
			mustInputControlData.setEdited(false);
		}

		if (mustInputControlData.getRegDate() == null) {
			mustInputControlData.setRegDate(updDate);
			mustInputControlData.setRegAccountId(updAccount.getId());
		}
		
		
		if (!mustInputControlData.isDeleted()) {
			saveMustInputControlData(mustInputControlData, absoluteFilename + ".tmp", updAccount);
			File bak = new File(absoluteFilename + ".bak");
			// .bakファイルがあれば削除
			if (bak.exists()) {
				bak.delete();
			}
			File f = new File(absoluteFilename);
			if (f.exists()) {
				// 既存ファイルを.bakとする
				FileUtil.copyFile(absoluteFilename, absoluteFilename + ".bak");
				f.delete();
			}
			// tmpファイルを適用ファイルとする
			FileUtil.copyFile(absoluteFilename + ".tmp", absoluteFilename);
			new File(absoluteFilename + ".tmp").delete();
		} else {
			File f = new File(absoluteFilename);
			if (f.exists()) {
				f.delete();
			}
			File bak = new File(absoluteFilename + ".bak");
			if (bak.exists()) {
				bak.delete();
			}
			File tmp = new File(absoluteFilename + ".tmp");
			if (tmp.exists()) {
				tmp.delete();
			}
		}
		
	}
	
	/**
	 * Same audit stamping and .tmp/.bak replacement, or removal of all three files when deleted,
	 * as saveDisplayControlData, for value-check definitions.
	 */
	private static void saveValueCheckControlData(ValueCheckControlData valueCheckControlData, SmartCabinet cabinet, Date updDate, Account updAccount) throws Exception {
		String baseDirectory = cabinet.getBaseDirectory();
		
		valueCheckControlData.setDefinitionFileName(generateDefinitionFilename(valueCheckControlData.getId(), VALUECHECK_FILE_SUFFIX));
		
		String binderBaseDirectory = normalizeBaseDirectory(baseDirectory);
	
		String absoluteFilename = binderBaseDirectory + "/" + valueCheckControlData.getDefinitionFileName();
		
		if (valueCheckControlData.isEdited()) {
			valueCheckControlData.setUpdDate(updDate);
			valueCheckControlData.setUpdAccountId(updAccount.getId());
			valueCheckControlData.setEdited(false);
		}

		if (valueCheckControlData.getRegDate() == null) {
			valueCheckControlData.setRegDate(updDate);
			valueCheckControlData.setRegAccountId(updAccount.getId());
		}
		
		
		if (!valueCheckControlData.isDeleted()) {
			saveValueCheckControlData(valueCheckControlData, absoluteFilename + ".tmp", updAccount);
			File bak = new File(absoluteFilename + ".bak");
			// .bakファイルがあれば削除
			if (bak.exists()) {
				bak.delete();
			}
			File f = new File(absoluteFilename);
			if (f.exists()) {
				// 既存ファイルを.bakとする
				FileUtil.copyFile(absoluteFilename, absoluteFilename + ".bak");
				f.delete();
			}
			// tmpファイルを適用ファイルとする
			FileUtil.copyFile(absoluteFilename + ".tmp", absoluteFilename);
			new File(absoluteFilename + ".tmp").delete();
		} else {
			File f = new File(absoluteFilename);
			if (f.exists()) {
				f.delete();
			}
			File bak = new File(absoluteFilename + ".bak");
			if (bak.exists()) {
				bak.delete();
			}
			File tmp = new File(absoluteFilename + ".tmp");
			if (tmp.exists()) {
				tmp.delete();
			}
		}
	}
	
	/**
	 * Same audit stamping and .tmp/.bak replacement as saveDisplayControlData, for select
	 * definitions; it declares IOException to match its writer.
	 */
	private static void saveSelectControlData(SelectControlData selectControlData, SmartCabinet cabinet, Date updDate, Account updAccount) throws IOException {
		String baseDirectory = cabinet.getBaseDirectory();
		
		selectControlData.setDefinitionFileName(generateDefinitionFilename(selectControlData.getId(), SELECT_FILE_SUFFIX));
		
		String binderBaseDirectory = normalizeBaseDirectory(baseDirectory);
	
		String absoluteFilename = binderBaseDirectory + "/" + selectControlData.getDefinitionFileName();
		
		if (selectControlData.isEdited()) {
			selectControlData.setUpdDate(updDate);
			selectControlData.setUpdAccountId(updAccount.getId());
			selectControlData.setEdited(false);
		}

		if (selectControlData.getRegDate() == null) {
			selectControlData.setRegDate(updDate);
			selectControlData.setRegAccountId(updAccount.getId());
		}
		
		
		if (!selectControlData.isDeleted()) {
			saveSelectControlData(selectControlData, absoluteFilename + ".tmp", updAccount);
			File bak = new File(absoluteFilename + ".bak");
			// .bakファイルがあれば削除
			if (bak.exists()) {
				bak.delete();
			}
			File f = new File(absoluteFilename);
			if (f.exists()) {
				// 既存ファイルを.bakとする
				FileUtil.copyFile(absoluteFilename, absoluteFilename + ".bak");
				f.delete();
			}
			// tmpファイルを適用ファイルとする
			FileUtil.copyFile(absoluteFilename + ".tmp", absoluteFilename);
			new File(absoluteFilename + ".tmp").delete();
		} else {
			File f = new File(absoluteFilename);
			if (f.exists()) {
				f.delete();
			}
			File bak = new File(absoluteFilename + ".bak");
			if (bak.exists()) {
				bak.delete();
			}
			File tmp = new File(absoluteFilename + ".tmp");
			if (tmp.exists()) {
				tmp.delete();
			}
		}
	}
	
	/**
	 * Serializes one display definition to the given path as single-line JSON. ID arrays are
	 * joined by changeToString and dates go through DateUtil.serializeDate, so the loader's comma
	 * splitting and parseDateString read them back. The file is created if absent. A creation
	 * failure or any write error is logged and rethrown as a SmartCabinetException carrying only
	 * the message.
	 */
	private static void saveDisplayControlData(DisplayControlData itemControlData, String absoluteFilename, Account updAccount) throws SmartCabinetException {
		try{
			BufferedWriter output = null;
			File f = new File(absoluteFilename);
			if(!f.exists()){
				if(!f.createNewFile()){
					throw new ActionErrorException("Document.message.fail to createfile", "BRD");
				}
			}
			
		    // FileWriter truncates any existing content and uses the platform default charset, as
		    // the display loader's FileReader does.
		    output = new BufferedWriter(new FileWriter(f));
		    try {
		    DisplayControlDataForJSON displayControlDataForJSON = new DisplayControlDataForJSON();
		    
		    displayControlDataForJSON.setAvailable(itemControlData.isAvailable());
		    displayControlDataForJSON.setBlockIds(changeToString(itemControlData.getBlockIds()));
		    displayControlDataForJSON.setFilterIds(changeToString(itemControlData.getFilterIds()));
		    displayControlDataForJSON.setItemIds(changeToString(itemControlData.getItemIds()));
		    displayControlDataForJSON.setFilterCondition(itemControlData.getFilterCondition());
		    displayControlDataForJSON.setId(itemControlData.getId());
		    displayControlDataForJSON.setDeleted(itemControlData.isDeleted());
		    
		    displayControlDataForJSON.setRegAccountId(itemControlData.getRegAccountId());
		    displayControlDataForJSON.setRegDate(DateUtil.serializeDate(itemControlData.getRegDate()));
		    displayControlDataForJSON.setUpdAccountId(itemControlData.getUpdAccountId()); 
		    displayControlDataForJSON.setUpdDate(DateUtil.serializeDate(itemControlData.getUpdDate()));
			
		    // Written so the loader's optBoolean on 'clearFlag' finds it; files without the key
		    // load as false.
		    displayControlDataForJSON.setClearFlag(itemControlData.isClearFlag());
		    
		    
		    // The loader reads every other field with get methods, so a property dropped from this
		    // bean would make such files fail to load.
		    JSONObject json = JSONObject.fromObject(displayControlDataForJSON);
		    output.write(json.toString());
		    } finally {
		    output.close();
		    }
		}catch(Exception e){
			log.error(e.getMessage(),e);
			throw new SmartCabinetException(e.getMessage());
		}
	}
	
	/**
	 * Same creation, serialization and error rules as the display writer. Target, filter and
	 * trigger IDs are joined by changeToString, and the action type is written as it stands.
	 */
	private static void saveMustInputControlData(MustInputControlData mustInputControlData, String absoluteFilename, Account updAccount) throws SmartCabinetException {
		try{
			BufferedWriter output = null;
			File f = new File(absoluteFilename);
			if(!f.exists()){
				if(!f.createNewFile()){
					throw new ActionErrorException("Document.message.fail to createfile", "BRD");
				}
			}
			
		    // Default charset, matching the must-input loader's FileReader.
		    output = new BufferedWriter(new FileWriter(f));
		    try {
		    MustInputControlDataForJSON mustInputControlDataForJSON = new MustInputControlDataForJSON();
		    
		    mustInputControlDataForJSON.setAvailable(mustInputControlData.isAvailable());
		    mustInputControlDataForJSON.setTargetItemIds(changeToString(mustInputControlData.getTargetItemIds()));
		    mustInputControlDataForJSON.setFilterIds(changeToString(mustInputControlData.getFilterIds()));
		    mustInputControlDataForJSON.setTriggerItemIds(changeToString(mustInputControlData.getTriggerItemIds()));
		    mustInputControlDataForJSON.setItemControlActionType(mustInputControlData.getItemControlActionType());
		    mustInputControlDataForJSON.setFilterCondition(mustInputControlData.getFilterCondition());
		    mustInputControlDataForJSON.setId(mustInputControlData.getId());
		    mustInputControlDataForJSON.setDeleted(mustInputControlData.isDeleted());
		    
		    mustInputControlDataForJSON.setRegAccountId(mustInputControlData.getRegAccountId());
		    mustInputControlDataForJSON.setRegDate(DateUtil.serializeDate(mustInputControlData.getRegDate()));
		    mustInputControlDataForJSON.setUpdAccountId(mustInputControlData.getUpdAccountId()); 
		    mustInputControlDataForJSON.setUpdDate(DateUtil.serializeDate(mustInputControlData.getUpdDate()));
		    
		    JSONObject json = JSONObject.fromObject(mustInputControlDataForJSON);
		    output.write(json.toString());
		    } finally {
		    output.close();
		    }
		}catch(Exception e){
			log.error(e.getMessage(),e);
			throw new SmartCabinetException(e.getMessage());
		}
	}
	
	/**
	 * Same rules as the display writer, but encoded in UTF-8 to match the value-check loader. It
	 * also writes the prompt and error messages and the value-check filter list and condition.
	 */
	private static void saveValueCheckControlData(ValueCheckControlData valueCheckControlData, String absoluteFilename, Account updAccount) throws SmartCabinetException {
		try{
			BufferedWriter output = null;
			File f = new File(absoluteFilename);
			if(!f.exists()){
				if(!f.createNewFile()){
					throw new ActionErrorException("Document.message.fail to createfile", "BRD");
				}
			}
			
		    // A change of charset here must also be made in loadValueCheckControlData, or stored
		    // non-ASCII text will be read wrongly.
		    output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"UTF8"));
		    try {
		    ValueCheckControlDataForJSON valueCheckControlDataForJSON = new ValueCheckControlDataForJSON();
		    
		    valueCheckControlDataForJSON.setAvailable(valueCheckControlData.isAvailable());
		    valueCheckControlDataForJSON.setTargetItemIds(changeToString(valueCheckControlData.getTargetItemIds()));
		    valueCheckControlDataForJSON.setFilterIds(changeToString(valueCheckControlData.getFilterIds()));
		    valueCheckControlDataForJSON.setTriggerItemIds(changeToString(valueCheckControlData.getTriggerItemIds()));
		    valueCheckControlDataForJSON.setItemControlActionType(valueCheckControlData.getItemControlActionType());
		    valueCheckControlDataForJSON.setFilterCondition(valueCheckControlData.getFilterCondition());
		    valueCheckControlDataForJSON.setId(valueCheckControlData.getId());
		    valueCheckControlDataForJSON.setPromptMessage(valueCheckControlData.getPromptMessage());

		    valueCheckControlDataForJSON.setErrorMessage(valueCheckControlData.getErrorMessage());
		    valueCheckControlDataForJSON.setValueCheckFilterIds(changeToString(valueCheckControlData.getValueCheckFilterIds()));
		    valueCheckControlDataForJSON.setValueCheckFilterCondition(valueCheckControlData.getValueCheckFilterCondition());
		    valueCheckControlDataForJSON.setDeleted(valueCheckControlData.isDeleted());

		    valueCheckControlDataForJSON.setRegAccountId(valueCheckControlData.getRegAccountId());
		    valueCheckControlDataForJSON.setRegDate(DateUtil.serializeDate(valueCheckControlData.getRegDate()));
		    valueCheckControlDataForJSON.setUpdAccountId(valueCheckControlData.getUpdAccountId());
		    valueCheckControlDataForJSON.setUpdDate(DateUtil.serializeDate(valueCheckControlData.getUpdDate()));

		    JSONObject json = JSONObject.fromObject(valueCheckControlDataForJSON);
		    output.write(json.toString());
		    } finally {
		    output.close();
		    }
		}catch(Exception e){
			log.error(e.getMessage(), e);
			throw new SmartCabinetException(e.getMessage());
		}
	}
	
	/**
	 * Same creation and serialization rules as the display writer, but failures are rethrown as
	 * IOException with the cause attached. The select loader reads each of these keys with get
	 * methods, so each must stay on the bean.
	 */
	private static void saveSelectControlData(SelectControlData selectControlData, String absoluteFilename, Account updAccount) throws IOException {
		try{
			BufferedWriter output = null;
			File f = new File(absoluteFilename);
			if(!f.exists()){
				if(!f.createNewFile()){
					throw new ActionErrorException("Document.message.fail to createfile", "BRD");
				}
			}
			
		    output = new BufferedWriter(new FileWriter(f));
		    try {
		    SelectControlDataForJSON selectControlDataForJSON = new SelectControlDataForJSON();
		    
		    selectControlDataForJSON.setId(selectControlData.getId());
		    selectControlDataForJSON.setAvailable(selectControlData.isAvailable());
		    selectControlDataForJSON.setDeleted(selectControlData.isDeleted());
		    selectControlDataForJSON.setTargetItemIds(changeToString(selectControlData.getTargetItemIds()));
		    selectControlDataForJSON.setFilterIds(changeToString(selectControlData.getFilterIds()));
		    selectControlDataForJSON.setFilterCondition(selectControlData.getFilterCondition());
		    selectControlDataForJSON.setTriggerItemIds(changeToString(selectControlData.getTriggerItemIds()));
		    selectControlDataForJSON.setSelectOptionIds(changeToString(selectControlData.getSelectOptionIds()));
		    selectControlDataForJSON.setItemControlActionType(selectControlData.getItemControlActionType());
		    selectControlDataForJSON.setRegAccountId(selectControlData.getRegAccountId());
		    selectControlDataForJSON.setRegDate(DateUtil.serializeDate(selectControlData.getRegDate()));
		    selectControlDataForJSON.setUpdAccountId(selectControlData.getUpdAccountId());
		    selectControlDataForJSON.setUpdDate(DateUtil.serializeDate(selectControlData.getUpdDate()));
		    
		    // Both are read back by the select loader; the default options are joined like the
		    // other ID lists.
		    selectControlDataForJSON.setDefaultOptionIds(changeToString(selectControlData.getDefaultOptionIds()));
		    selectControlDataForJSON.setTargetItemType(selectControlData.getTargetItemType());
		    
		    
		    JSONObject json = JSONObject.fromObject(selectControlDataForJSON);
		    output.write(json.toString());
		    } finally {
		    output.close();
		    }
		}catch(Exception e){
			log.error(e.getMessage(),e);
			throw new IOException(e.getMessage(), e);
		}
	}

	
	/**
	 * 項目制御データを保存します．
	 * ファイルロックがかかっている箇所はファイルI/Oを行う部分だけです．
	 * 
	 * @param itemControlDataMap
	 * @param cabinet
	 * @param updAccount
	 * @throws Exception
	 */
	public static void saveDisplayControlDataMap(Map<Integer, DisplayControlData> itemControlDataMap, SmartCabinet cabinet, Account updAccount) throws Exception {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			String baseDirectory = cabinet.getBaseDirectory();
			// One timestamp for the whole batch, so every definition edited in this call gets the
			// same update date.
			Date updDate = new Date();
			// The lock key depends only on the base directory string, so all four kinds of save
			// for one directory exclude each other.
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock("ItemControlDAO-" + baseDirectory);
			try {
				lock.lock();
				// An exception from one entry ends the loop. Entries already processed stay
				// written, later ones are untouched, and the lock is still released.
				for (Map.Entry<Integer, DisplayControlData> entry : itemControlDataMap.entrySet()) {
					saveDisplayControlData(entry.getValue(), cabinet, updDate, updAccount);
				}			
			} finally {
				lock.unlock();
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#saveDataFilter() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}
	
	/**
	 * Same batch locking and timestamp rules as saveDisplayControlDataMap, for must-input
	 * definitions, under the same per-directory lock.
	 */
	public static void saveMustInputControlDataMap(Map<Integer, MustInputControlData> mustInputControlDataMap, SmartCabinet cabinet, Account updAccount) throws Exception {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			String baseDirectory = cabinet.getBaseDirectory();
			Date updDate = new Date();
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock("ItemControlDAO-" + baseDirectory);
			try {
				lock.lock();
				for (Map.Entry<Integer, MustInputControlData> entry : mustInputControlDataMap.entrySet()) {
					saveMustInputControlData(entry.getValue(), cabinet, updDate, updAccount);
				}			
			} finally {
				lock.unlock();
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#saveDataFilter() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}
	
	/**
	 * Same batch locking and timestamp rules as saveDisplayControlDataMap, for value-check
	 * definitions, under the same per-directory lock.
	 */
	public static void saveValueCheckControlDataMap(Map<Integer, ValueCheckControlData> valueCheckControlDataMap, SmartCabinet cabinet, Account updAccount) throws Exception {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			String baseDirectory = cabinet.getBaseDirectory();
			Date updDate = new Date();
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock("ItemControlDAO-" + baseDirectory);
			try {
				lock.lock();
				for (Map.Entry<Integer, ValueCheckControlData> entry : valueCheckControlDataMap.entrySet()) {
					saveValueCheckControlData(entry.getValue(), cabinet, updDate, updAccount);
				}			
			} finally {
				lock.unlock();
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#saveDataFilter() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}
	
	/**
	 * Takes the cabinet first, unlike the other three map savers, and declares
	 * InterruptedException and IOException rather than Exception; locking and timestamps follow
	 * saveDisplayControlDataMap.
	 */
	public static void saveSelectControlDataMap(SmartCabinet cabinet, Map<Integer, SelectControlData> selectControlDataMap, Account updAccount) throws InterruptedException, IOException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			String baseDirectory = cabinet.getBaseDirectory();
			Date updDate = new Date();
			ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock("ItemControlDAO-" + baseDirectory);
			try {
				lock.lock();
				for (Map.Entry<Integer, SelectControlData> entry : selectControlDataMap.entrySet()) {
					saveSelectControlData(entry.getValue(), cabinet, updDate, updAccount);
				}			
			} finally {
				lock.unlock();
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#saveDataFilter() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}

}
