/*
 * Static helpers used by cabinet form and record handling, gathered in one class with no instance
 * state. It picks and lists form items in block layout order, and it loads one item's data from a
 * binder record, including older record versions, container members and file or image entries. It
 * checks whether the requesting account may view or edit an item, validates keys and URLs, inlines
 * bind values into SQL text for display, and manages a chain of profiling nodes tied to the
 * current request. The record readers depend on the request context for the viewing account. A
 * private version builder rebuilds record versions from raw item rows grouped by their update
 * date.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.filter.FilterUtils;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.FormItemAccessControl;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.DhktfConverter;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordVersion;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractBlock;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.ContainerData;
import jp.co.fenritia.insuite.smartcab.impl.ContainerItem;
import jp.co.fenritia.insuite.smartcab.impl.DesignImageItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.ImageData;
import jp.co.fenritia.insuite.smartcab.impl.ImageItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.objectfilter.BeanFilter;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DAProf;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CAB関連の共通メソッド群
 */
public class CABHelper {

	/** ロガー */
	static private Log log = LogFactory.getLog(CABHelper.class);

	/**
	 * Exact, case-sensitive type descriptors accepted by isFilterableItem; any other descriptor,
	 * including null, is rejected.
	 */
	private static final String[] FITERABLE_ITEM_TYPE = { "AccountList", "AccountChoice", "Category", "CheckBox", "Radio", "SelectInput", "Select", "Counter", "Date", "DynaChangeableLabel", "Link", "Number", "Text" };

	/**
	 * 自動計算部品の値を取り出す。
	 * @param item フォーム部品
	 * @param strValue 文字列で指定された値
	 * @param dbValue データレコード
	 * @return 変換された値
	 */
	public static Object getDynaChangeableTriggerItemValue(FormItem item, String strValue, DataRecord dbValue) {
		// For editable auto-calculated items, a non-blank string wins. A string that is empty or
		// only spaces returns null with no fallback to the record. Only a null string reads the
		// stored record data. For other items, any non-null string, even "", is parsed, and only
		// null falls back to the record. Both branches cast item to DynaChangeableTriggerItem, so
		// the caller must pass such an item.
		if (ReferenceUtil.isEditabeAutoCalculateItem(item)) {
			if (StringUtils.isBlank(strValue) == false) {
				return ((DynaChangeableTriggerItem) item).genericValueOf(strValue);
			} else if (strValue == null && dbValue != null) {
				// 値を持つ自動計算部品は、
				// フォームデータ上の値と編集データ上の値の差分とは関係無く、
				// データレコードの自動計算部品データの値をそのまま表示する。
				FormItemData data = (FormItemData) dbValue.getData(item.getId());
				if (data != null) {
					return ((DynaChangeableTriggerItem) item).genericValueOf(data);
				}
			}
		} else {
			if (strValue != null) {
					return ((DynaChangeableTriggerItem) item).genericValueOf(strValue);
			} else if (dbValue != null) {
				FormItemData data = (FormItemData) dbValue.getData(item.getId());
				if (data != null) {
					return ((DynaChangeableTriggerItem) item).genericValueOf(data);
				}
			}
		}
		return null;
	}

	/**
	 * Resolves relative names against the application data directory. For example "a/b.txt"
	 * becomes the data directory plus "/a/b.txt", while "/x/y" or any name that File reports as
	 * absolute is returned unchanged.
	 */
	public static String getAbsoluteDataFilename(String filename){
		String absFilename;
		if (!new File(filename).isAbsolute() && !filename.startsWith("/")) {
			absFilename = Application.getHibikiApplication().getDataDirectory() + "/" + filename;
		} else {
			absFilename = filename;
		}
		return absFilename;
	}

	/** 部品書式の中の申請データ項目 を取得するためのフィルタ */
	public static final ObjectFilterCondition<FormItem, FormItem> allAccountItems = new ObjectFilterCondition.AbstractFilterCondition<FormItem, FormItem>() {
		// Returns the item itself to keep it and null to drop it, so only items whose descriptor
		// is one of the two account types pass.
		public FormItem filter(FormItem in) {
			if (in == null) {
				return null;
			} else if (in.getTypeDescriptor() == "AccountList" || in.getTypeDescriptor() == "AccountChoice") {
				return (FormItem)in;
			}
			return null;
		}
	};

	/** 部品書式の中の文字列データ項目 を取得するためのフィルタ */
	@SuppressWarnings("unchecked")
	public static final ObjectFilterCondition<FormItem, TextItem> allTextItems = (ObjectFilterCondition) BeanFilter.isInstanceOf(TextItem.class);


	/** 部品書式の中のファイルデータ項目 を取得するためのフィルタ */
	public static final ObjectFilterCondition<FormItem, FormItem> allFileItems = new ObjectFilterCondition.AbstractFilterCondition<FormItem, FormItem>() {
		// Keeps items whose descriptor is one of the three file-like types; the same set is tested
		// by allFilePredicate below.
		public FormItem filter(FormItem in) {
			if (in == null) {
				return null;
			} else if (in.getTypeDescriptor() == "FileFolder" || in.getTypeDescriptor() == "FileUpload"  || in.getTypeDescriptor() == "Image") {
				return (FormItem)in;
			}
			return null;
		}
	};


	/**
	 * ブロックリスト内での配置順に、フィルタに合う部品を列挙したリストを得る。
	 * コンテナブロックはコンテナ部品のみを対象とする。
	 * @return ブロックリスト内での部品の配置順に列挙した部品リスト
	 */
	public static List<FormItem> getOuterItemList(SmartForm smartForm, ObjectFilterCondition<? super FormItem, ?> itemFilter) {
		// A container block adds only its own container item, tested against the filter, and never
		// its member items. Other blocks add every matching item in block order. Null blocks are
		// skipped, and each block is cast to AbstractBlock.
		List<FormItem> list = new ArrayList<FormItem>();
		for (Iterator<FormBlock> blockit = smartForm.getBlockList().getList().iterator(); blockit.hasNext();) {
			AbstractBlock block = (AbstractBlock) blockit.next();
			if (block != null) {
				if (block instanceof ContainerItem) {
					FormItem item = ((ContainerItem) block).getContainerItem();
					if (itemFilter.matches(item)) {
						list.add(item);
					}
				} else {
					Iterator<FormItem> itemit = block.getFormItems().iterator();
					itemFilter.grepInto(itemit, list);
				}
			}
		}
		return list;
	}

	/**
	 * Matches every item that is not a NullItem, and is the default filter for the one-argument
	 * getOuterItemList.
	 */
	@SuppressWarnings("unchecked")
	public static final ObjectFilterCondition<FormItem, FormItem> allNotNullItems = (ObjectFilterCondition) BeanFilter.not((ObjectFilterCondition) BeanFilter.isInstanceOf(NullItem.class)) ;

	/**
	 * ブロックリスト内での配置順に、NullItem 以外の部品を列挙したリストを得る。
	 * @return ブロックリスト内での部品の配置順に列挙した部品リスト
	 */
	public static List<FormItem> getOuterItemList(SmartForm smartForm) {
		return getOuterItemList(smartForm, allNotNullItems);
	}

	/**
	 * 選択肢が固定されたフィルタが適用可能な部品種類かどうか。
	 * 選択可能な部品種類
	 * { "AccountList", "AccountChoice", "Category", "CheckBox", "Radio", "SelectInput", "Select", "Counter", "Date", "DynaChangeableLabel", "Link", "Number", "Text" }
	 *
	 * @param itemType 部品種類
	 * @return true 適用可能な部品種類の場合、false それ以外
	 */
	public static boolean isFilterableItem(String itemType) {
		// A linear scan; equals on each constant makes a null itemType return false instead of
		// throwing.
		for (String element : FITERABLE_ITEM_TYPE) {
			if (element.equals(itemType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ブロックリスト内の部品を、部品IDをキーとするマップ形式で返す。
	 * @param smartForm 対象のフォーム
	 * @return 部品IDをキーとする部品のマップ
	 */
	public static Map<Integer,FormItem> getOuterItemMap(SmartForm smartForm) {
		// If two listed items share an id, the later one in layout order replaces the earlier.
		// Member items of container blocks are absent, because the list holds only their container
		// items.
		Map<Integer,FormItem> map = new HashMap<Integer,FormItem>();
		for (Iterator<FormItem> itemit = getOuterItemList(smartForm).iterator(); itemit.hasNext();) {
			FormItem item = (FormItem) itemit.next();
			if (item != null && !(item instanceof NullItem)) {
				map.put(new Integer(item.getId()), item);
			}
		}
		return map;
	}



	/**
	 * URI構文に準拠したURIかどうかの判定
	 * @param url 判定対象URL
	 * @return true URI構文に準拠したURLの場合、false それ以外
	 */
	public static boolean isValidURL(String url){
		// Any single quote is rejected, and so is a javascript: or vbscript: scheme in any letter
		// case. Spaces are turned into %20 before parsing, so "a b" parses as "a%20b". Relative
		// URIs still pass and are only traced. A null url throws before the try block can catch
		// anything.
		try {
			if (url.indexOf("'") >= 0) return false;
			if (url.toLowerCase().startsWith("javascript:") || url.toLowerCase().startsWith("vbscript:")) return false;
			URI u = new URI(url.replaceAll(" ", "%20"));
			if(!u.isAbsolute() && log.isTraceEnabled()) log.trace("Specified URI is not absolute.");
			return true;
		} catch (URISyntaxException err) {
			return false;
		}
	}

	/**
	 * 再利用可能なフォーム部品かの判定を行う。
	 * 固定部品、DynaChangeableLabel 部品、モードが 1 の部品は再利用できない。
	 * @param item フォーム部品
	 * @return true 再利用可能な場合、false それ以外
	 */
	public static boolean isResueableFormItem(FormItem item) {
		// Rejects null, static items, the DynaChangeableLabel type and items whose mode is 1;
		// everything else is reusable.
		if (item == null) return false;
		else if (item.isStaticItem() || "DynaChangeableLabel".equals(item.getTypeDescriptor()) || item.getMode() == 1) return false;
		return true;
	}

	/**
	 * 最後の子供のProf データを取り出す。
	 * @param prof プロファイリングデータ
	 * @return 最後の子供のプロファイリングデータ。子供がない場合は null
	 */
	private static DAProf getLastChildProf(DAProf prof) {
		// Walks the whole child collection and keeps the last element it sees, so the collection's
		// own iteration order decides which child is last.
		if (prof == null || prof.getChildren() == null || prof.getChildren().isEmpty()) {
			return null;
		}
		DAProf last = null;
		for (DAProf child : prof.getChildren()) {
			last = child;
		}
		return last;
	}

	/**
	 * Prof データの末尾にあるProf データを取り出す。
	 * 最後の子供を順にたどる。
	 * @param prof プロファイリングデータ
	 * @return プロファイリングデータの末尾
	 */
	private static DAProf getLastProf(DAProf prof) {
		// Descends through last children until it reaches a node with no children, so a new child
		// is attached to the most recently opened branch. For a root with children A and B, where
		// B has child C, the result is C.
		if (prof == null) return null;
		DAProf last = prof;

		while (last.getChildren() != null && !last.getChildren().isEmpty()) {
			last = getLastChildProf(last);;
		}
		return last;
	}

	/**
	 * 子Profを開始する。
	 * @param request リクエスト。ない場合は null を返す。 */
	public static DAProf startLastProfChild(HttpServletRequest request, String name) {
		// The profile root is looked up under the "StrutsDAProf" request attribute. A missing
		// attribute is resolved again by the DAProf overload below.
		if (request == null) return null;
		DAProf parent = (DAProf)request.getAttribute("StrutsDAProf");
		return startLastProfChild(parent, name);
	}

	/**
	 * リクエストに設定されたProf データを返す。ない場合は新しく作成する。
	 */
	public static DAProf getOrCreateTopProf() {
		// A new root made here is only returned, not stored on the request, so separate calls
		// without the attribute get separate roots.
		DAProf parent = null;
		final HttpServletRequest request = SessionValidator.getRequestContext();
		if (request != null) {
			parent = (DAProf)request.getAttribute("StrutsDAProf");
		}
		if (parent == null) {
			parent = new DAProf("Thread Profing");
		}
		return parent;
	}

	/**
	 * 子Profを開始する。
	 * @param parent Prof データ。ない場合は、HttpServletRequestからとる。 */
	public static DAProf startLastProfChild(DAProf parent, String name) {
		// A null parent is replaced by the request's "StrutsDAProf" node, or failing that by a new
		// root from getOrCreateTopProf. The new child is then started under the deepest last
		// descendant of that parent rather than under the parent itself.
		if (parent == null) {
			final HttpServletRequest request = SessionValidator.getRequestContext();
			if (request != null) {
				parent = (DAProf)request.getAttribute("StrutsDAProf");
			}
			if (parent == null) {
				parent = getOrCreateTopProf();
			}
		}
		return getLastProf(parent).child(name).start();
	}

	/**
	 * 子Profを開始する。
	 * @param prof 親Prof データ。ない場合は null を返す。 */
	public static DAProf startProfChild(DAProf prof, String name) {
		// Unlike startLastProfChild, this attaches directly under the given node and returns null
		// when it is null.
		if (prof == null) {
			return null;
		}
		return prof.child(name).start();
	}


	/**
	 * Accepts null so callers can pass the result of startProfChild or startLastProfChild without
	 * checking.
	 */
	public static void finishProf(DAProf prof) {
		if (prof != null) {
			prof.finish();
		}
	}

	/**
	 * SQL文のプレースホルダにバインド値を埋め込む。
	 *
	 * @param sql プレースホルダで書かれたSQL文
	 * @param binds バインド値
	 * @return 値を埋め込んだSQL文。
	 */
	public static String fillSql(String sql, List<Object> binds) {
		// A null list is passed on as a null array, which leaves every placeholder in place.
		return fillSql(sql, binds != null ? binds.toArray() : null);
	}


	/**
	 * SQL文のプレースホルダにバインド値を埋め込む。
	 *
	 * @param sql プレースホルダで書かれたSQL文
	 * @param binds バインド値
	 * @return 値を埋め込んだSQL文。
	 */
	public static String fillSql(String sql, Object[] binds) {
		// Each '?' is replaced in order by the next bind value. Numbers are inserted bare, null
		// becomes NULL, and any other value goes between single quotes using its toString. For
		// example "a = ? and b = ?" with [5, "x"] gives "a = 5 and b = 'x'". Once the values run
		// out, any further '?' is copied as it is. Every '?' counts, including one inside a string
		// literal.
		if (sql == null) {
			return "";
		}
		StringBuilder s = new StringBuilder();
		int count = 0;
		for (int index = 0; index < sql.length(); index++) {
			final char ch = sql.charAt(index);
			if (ch == '?' && binds != null && count < binds.length) {
				Object obj = binds[count];
				if (obj instanceof Number) {
					s.append(obj);
				} else if (obj instanceof CharSequence) {
					s.append('\'').append(obj).append('\'');
				} else if (obj != null) {
					s.append('\'').append(obj.toString()).append('\'');
				} else {
					s.append("NULL");
				}
				count ++;
			} else {
				s.append(ch);
			}
		}
		return s.toString();
	}


	/**
	 * パラメータの文字列に英字の大文字小文字と数字、間隔を表す "_"と文字列の最初は英字しか使えないチェックを入れる
	 * @param key 対象の文字列
	 * @exception IllegalArgumentException
	 */
	public static String checkKey(String key) throws IllegalArgumentException {
		// Uses a default maximum length of 150 characters.
		return checkKey(key, 150);
	}
	/**
	 * パラメータの文字列に英字の大文字小文字と数字、間隔を表す "_"と文字列の最初は英字しか使えないチェックを入れる
	 * @param key 対象の文字列
	 * @param maxLength 許可する最大文字数
	 * @exception IllegalArgumentException
	 */
	public static String checkKey(String key, int maxLength) throws IllegalArgumentException {

		// The key is first converted to half-width and stripped. A blank or null key returns null
		// without further checks, and the length is measured after this conversion. For example
		// "ab_1" passes, "1ab" fails on its first character and "a-b" fails on '-'. Each failure
		// wraps an ActionErrorException that carries a message key.
		String validFirstChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		String validChars      = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890_";

		key = KanaConverter.hankakuConvert(key);
		key = StringUtils.stripToNull(key);
		if (key != null) {
			if (key.length() > maxLength) {
				throw new IllegalArgumentException("the length of " 
						+ key + " must be limited within " 
						+ maxLength + " characters ", 
						new ActionErrorException("Error.message.overLength", "CAB", maxLength));
			}

			if(validFirstChars.indexOf(key.charAt(0)) < 0) {
				throw new IllegalArgumentException(key + " is not a valid identifier: cannot start with '" + key.charAt(0) + "'",
						new ActionErrorException("Error.message.invalidKeyFirstChars", "CAB"));
			}

			for(int i = 0 ; i < key.length() ; i++) {
				if(validChars.indexOf(key.charAt(i)) < 0) {
					throw new IllegalArgumentException(key + " is not a valid identifier: illegal character '" + key.charAt(i) + "'",
							new ActionErrorException("Error.message.invalidKeyChars", "CAB"));
				}
			}
		}
		return key;
	}


	/**
	 * Matches the same three file-like type descriptors as allFileItems. It dereferences input
	 * without a null check, which the non-null items from getOuterItemList satisfy.
	 */
	private static Predicate<FormItem> allFilePredicate = new Predicate<FormItem>(){
		@Override
		public boolean apply(FormItem input) {
			if (input.getTypeDescriptor() == "FileFolder" || input.getTypeDescriptor() == "FileUpload"  || input.getTypeDescriptor() == "Image") {
				return true;
			}
			return false;
		}
	};
	/**
	 * Guava's toList returns an immutable list, so callers cannot add to or remove from the
	 * result.
	 */
	public static List<FormItem> getOuterFileItems(SmartForm smartForm){
		return FluentIterable
					.from(CABHelper.getOuterItemList(smartForm))
					.filter(allFilePredicate)
					.toList();
	}


	/**
	 * Finds the container block that holds the item with the given id among its members and
	 * returns that block's container item. It returns null when the id is found in no container
	 * block, including when it belongs to an ordinary block.
	 */
	public static FormItem getContainerItem(SmartForm smartForm, int itemId) {

		for (FormBlock block : smartForm.getBlockList().getList()) {
			if (block instanceof ContainerItem){
				for (FormItem item:block.getFormItems()) {
					if (item.getId() == itemId) {
						return ((ContainerItem) block).getContainerItem();
					}
				}

			}
		}
		return null;
	}


	/**
	 * Each missing link in binder, cabinet, database, form or item returns null rather than
	 * throwing. The viewing account is taken from the current request before anything else. The
	 * database session opened below is closed by try-with-resources on every path.
	 */
	public static FormItemData getSingleItemData(long binderId, long recordId, int itemId, long memberId, int ver, long at)
			throws Exception {

		Account viewer = (Account) SessionValidator.getRequestAccount();
		if (binderId <= 0) {
			return null;
		}
		Binder binder = BRD.getBinderDAO().findById(binderId);
		if (binder == null) {
			return null;
		}
		SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			return null;
		}
		SmartDatabase smartDatabase = cabinet.getDatabase();
		if (smartDatabase == null) {
			return null;
		}
		SmartForm form = cabinet.getForm();
		if (form == null) {
			return null;
		}
		FormItem formItem = (FormItem) form.getItemMap().get(Integer.valueOf(itemId));
		if ((formItem == null) || ((formItem instanceof NullItem))) {
			return null;
		}

		try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
			DataRecordVersion version = null;
			// A positive ver selects the first record version whose version for this item equals
			// ver. If none matches, version stays null and the current record is read.
			if (ver > 0) {
				List<DataRecordVersion> versionList = smartDatabase.getVersionMap(recordId);
				for (DataRecordVersion v : versionList) {
					if (v.getItemVersion(formItem) == ver) {
						version = v;
						break;
					}
				}
			}
			DataRecord dataRecord = smartDatabase.get(db, recordId, viewer, null, version);

			if (dataRecord == null) {
				return null;
			}
			// at is a timestamp in milliseconds, cut down to whole seconds before comparing. For
			// example 1234567 becomes 1234000. When the current record's last update differs, the
			// record is looked up again among versions rebuilt by HackDataRecordVersion with an
			// equal update time. Without a match, or if that lookup throws, the method returns
			// null.
			if ((version == null) && (at > 0)) {
				at -= at % 1000L;
				if (dataRecord.getLastUpdDate().getTime() != at) {
					dataRecord = null;
					List<DataRecordVersion> versionList = HackDataRecordVersion.getVersionMap(cabinet, recordId);
					try {
						for (DataRecordVersion v : versionList) {
							Date u = v.getUpdDate();
							if ((u != null) && (u.getTime() == at)) {
								dataRecord = smartDatabase.get(db, recordId, viewer, null, v);
								break;
							}
						}
					} catch (Exception e) {
						// On failure the whole version map is logged to help match the timestamp,
						// and dataRecord stays null, so the method returns null just below.
						log.warn(
								"failed to get download file from history at " + at + " for record " + recordId + " in cabinet " + cabinet.getId(), e);
						for (DataRecordVersion v1 : versionList) {
							log.warn("versionmap " + v1.getRecordVersion() + " " + v1.getUpdDate() + "  " + v1.getItemVersion(formItem));
						}
					}
					if (dataRecord == null) {
						return null;
					}
				}
			}
			FormItem containerItem = null;
			// A positive memberId means the item lives inside a container block. The data is then
			// read from the container item's data at the requested ver rather than from the record
			// directly.
			if (memberId > 0) {
				FormBlock containerBlock = ((AbstractFormItem) formItem).getBlock();
				if (!(containerBlock instanceof ContainerItem)) {
					log.warn("the block is not a container block. (blockId = " + containerBlock.getId() + ")");
					return null;
				}
				containerItem = ((ContainerItem) containerBlock).getContainerItem();
			}
			FormItemData data;
			if (containerItem == null) {
				data = (FormItemData) dataRecord.getData(formItem);
			} else {
				FormItemData containerData = smartDatabase.getItemData(db, recordId, containerItem, ver);
				if (!(containerData instanceof ContainerData)) {
					log.warn("the block is not a container data. (itemId = " + ((AbstractFormItemData) containerData).getItemId() + ")");
					return null;
				}
				// The result is the member row's value for itemId; the dataRecord read above only
				// served to check that the record and version exist.
				data = ((ContainerData) containerData).getMemberData(memberId, itemId);
			}
			return data;
		}
	}

	public static FileFolderData.FileEntry getFileFolderSingleData(long binderId, long recordId, int itemId, long memberId, int indx , int ver, long at)
	throws Exception {
		// Returns null when the item data is missing or is not file-folder data. Otherwise it
		// returns the first entry whose index equals indx, or null when no entry has that index.
		FormItemData formItemData = getSingleItemData(binderId, recordId, itemId, memberId, ver, at);
		if (!(formItemData instanceof FileFolderData)) {
			return null;
		}

		final FileFolderData data = (FileFolderData) formItemData;
		return Iterables.tryFind(data.getFileList(), new Predicate<FileFolderData.FileEntry>() {
				@Override
				public boolean apply(FileFolderData.FileEntry input) {
					return input.getIndex() == indx;

				}
		}).orNull();
	}

	/**
	 * 版数情報
	 */
	private static class HackDataRecordVersion implements DataRecordVersion {
		/**
		 * Rebuilds record versions from raw item rows. Each instance holds only the item versions
		 * first written at its own update time and links to the previous instance, so lookups for
		 * other items fall back down the chain. Equality and hash code depend only on the record
		 * version number.
		 */
		private static Log log = LogFactory.getLog(HackDataRecordVersion.class);

		private int recordVersion = 0;
		private Date updDate = null;
		private int updAccountId = 0;
		private final List<ItemVersion> itemVersionList = new ArrayList<ItemVersion>();
		private final HackDataRecordVersion previousVersion;


		private HackDataRecordVersion(HackDataRecordVersion previousVersion)  {
			this.previousVersion = previousVersion;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof HackDataRecordVersion)) {
				return false;
			}
			HackDataRecordVersion cmp = (HackDataRecordVersion)obj;
			return (cmp.recordVersion == this.recordVersion);
		}

		@Override
		public int hashCode() {
			return new Integer(recordVersion).hashCode();
		}

		@Override
		public int getRecordVersion() {
			return this.recordVersion;
		}

		private void setRecordVersion(int recordVersion) {
			this.recordVersion = recordVersion;
		}

		@Override
		public Date getUpdDate() {
			return this.updDate;
		}

		public void setUpdDate(Date updDate) {
			this.updDate = updDate;
		}


		@Override
		public int getUpdAccountId() {
			return this.updAccountId;
		}

		@Override
		public Account getUpdAccount() {
			try {
				Account updAccount = Application.getHibikiApplication().getAccountManager().getAccountInstance(updAccountId);
				return updAccount;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return null;
			}
		}


		private void setUpdAccountId(int updAccountId) {
			this.updAccountId = updAccountId;
		}

		/**
		 * Searches this version's own entries first and then each earlier version in turn. It
		 * returns -1 when no version in the chain ever recorded the item.
		 */
		private int getVersionNumber(int itemId) {
			for(ItemVersion itemVersion : this.itemVersionList) {
				if (itemVersion == null) continue;
				if (itemId == itemVersion.getItemId()) {
					return itemVersion.getVersion();
				}
			}
			if (this.previousVersion != null) {
				return this.previousVersion.getVersionNumber(itemId);
			}
			return -1;
		}

		@Override
		public int getItemVersion(FormItem formItem) {
			return getVersionNumber(formItem.getId());
		}

		private void setVersionNumber(int itemId, int version) {
			// Appends without replacing, so if the same item is added twice in one version,
			// getVersionNumber returns the first entry.
			this.itemVersionList.add(new ItemVersion(itemId, version));
		}

		@Override
		public String toString() {
			// Each entry is prefixed by its position, giving for example "0[itemId=3,
			// version=2],1[itemId=5, version=1]".
			StringBuilder buf = new StringBuilder();
			int idx = 0;
			for (Iterator<ItemVersion> it = this.itemVersionList.iterator(); it.hasNext();) {
				if (idx > 0)
					buf.append(",");
				buf.append(String.valueOf(idx++));
				buf.append(it.next().toString());
			}
			return buf.toString();
		}

		static class ItemVersion {
			private ItemVersion(int iid, int ver) {
				this.itemId = iid;
				this.version = ver;
			}
			private int itemId = 0;
			private int version = 0;

			public int getItemId() {
				return this.itemId;
			}

			public int getVersion() {
				return this.version;
			}

			@Override
			public String toString() {
				StringBuilder buf = new StringBuilder();
				buf.append("[itemId=");
				buf.append(String.valueOf(this.itemId));
				buf.append(", version=");
				buf.append(String.valueOf(this.version));
				buf.append("]");

				return buf.toString();
			}
		}

		/**
		 * Rows come back ordered by update date string and then item id. Each new date string
		 * opens the next version, numbered from 1 and chained to the one before. Rows with the
		 * same date add item versions to the current one. The session is closed in finally whether
		 * the query succeeds or throws.
		 */
		static List<DataRecordVersion> getVersionMap(SmartCabinet smartCabinet, long recordId) throws Exception {
			long beginTime = 0L;
			if (log.isTraceEnabled()) {
				beginTime = System.currentTimeMillis();
			}
			DatabaseSession dbSession = null;
			try {
				SmartDatabase db = smartCabinet.getDatabase();
				SmartForm smartForm = smartCabinet.getForm();

				dbSession = Application.getHibikiApplication().getDatabaseSession();
				List<DataRecordVersion> result = new ArrayList<DataRecordVersion>();


				Long recId = Long.valueOf(recordId);


				// 部品ごとの版と更新日時・更新者を更新日時順に取得する
				@SuppressWarnings("unchecked")
					List<Object[]> history = (List<Object[]>)(new DatabaseSessionQueryRunner(dbSession)).query(
						"select distinct item_id, ver, upd_date, upd_account from " + db.getTableName() + " where db_id = ? and record_id = ? order by 3, 1 ",
						new ArrayListHandler(), new Object[] {Long.valueOf(db.getId()), recId});

				// Starting value for the date comparison below: a first kept row with any other
				// date opens version 1.
				String previousDate = "0002-01-01 00:00:00";
				HackDataRecordVersion previousVersion = null;
				int recordVersion = 0;

				for (Object[] objects : history) {
					//first field is item_id
					int itemId = ((Number)objects[0]).intValue();

					//second field is ver
					int version = ((Number)objects[1]).intValue();

					// 前の版に含まれない自動計算部品のデータが空の場合は版に加えない
					FormItem item = smartForm.findItem(itemId);
					boolean isNeedAddItem = true;
					// An auto-calculated label item is checked against the version numbered
					// recordVersion-1, or 1 while at most one version is open. For example, with
					// recordVersion 3 it checks version 2. If that version's chain has no entry
					// for the item, the row is dropped when the stored value is null (numeric
					// data) or empty (text data).
					if (item != null && item instanceof DynaChangeableLabelItem) {
						int prevVersion = (recordVersion>1) ? recordVersion-1 : 1;
						for (DataRecordVersion dataRecordVersion : result) {
							if (dataRecordVersion.getRecordVersion() == prevVersion) {
								if (dataRecordVersion.getItemVersion(item) == -1) {

									switch (((DynaChangeableLabelItem)item).getDataType()) {
									case 1: // 数値
										NumberData numberItemData = (NumberData) db.getItemData(dbSession, recordId, item, version);
										if (numberItemData.getValue() == null) {
											isNeedAddItem = false;
										}
										break;

									case 2: // 文字列
										TextData textItemData = (TextData) db.getItemData(dbSession, recordId, item, version);
										if (StringUtils.isEmpty(textItemData.getValue())) {
											isNeedAddItem = false;
										}
										break;
									}
								}
								break;
							}
						}
					}
					if (isNeedAddItem) {
						String updDate = (String) objects[2];
						int mid = ((Number)objects[3]).intValue();

						if (!updDate.equals(previousDate)) {
							recordVersion++;
							previousDate = updDate;
							previousVersion = new HackDataRecordVersion(previousVersion);
							previousVersion.setRecordVersion(recordVersion);
							previousVersion.setUpdAccountId(mid);
							previousVersion.setUpdDate(DateUtil.parseDateString(updDate));
							result.add(previousVersion);
						}
						// The row is recorded on the version that is current after the date check,
						// whether it was just created or opened by an earlier row.
						previousVersion.setVersionNumber(itemId, version);
					}
				}
				return result;
			} finally {
				if (dbSession != null) {
					dbSession.close();
				}
				if (log.isTraceEnabled()) {
					log.trace("#getVersionMap() took " + String.valueOf(System.currentTimeMillis() - beginTime) + "[ms]");
				}
			}
		}

		@Override
		public DataRecordVersion cloneDataRecordVersion() {
			// The copy gets its own list of item versions but shares the same previous-version
			// chain, so lookups that fall through to earlier versions reach the same objects.
			HackDataRecordVersion version = new HackDataRecordVersion(this.previousVersion);
			for (ItemVersion iv : this.itemVersionList) {
				version.itemVersionList.add(new ItemVersion(iv.itemId, iv.version));
			}
			version.recordVersion = this.recordVersion;
			version.updAccountId = this.updAccountId;
			version.updDate = this.updDate;
			return version;
		}

	}

	public static FileFolderData.FileEntry getImageFileEntry(long binderId, long recordId, int itemId, int ver, String target, boolean isThumbnail) throws Exception {
		// Reads the current image data with no container member and no timestamp. The result is a
		// single entry at index 0, and when isThumbnail is set its file id is replaced by the
		// repository's thumbnail id for that file.
		FormItemData formItemData = getSingleItemData(binderId, recordId, itemId, 0, ver, 0);
		if (!(formItemData instanceof ImageData)) {
			return null;
		}
		final ImageData data = (ImageData) formItemData;
		FileFolderData.FileEntry entry = new FileFolderData.FileEntry();
		entry.setOriginalFilename(data.getClientFilename());
		String fileId = data.getRepositoryFileId();
		if (isThumbnail) {
			fileId = FileDAO.getInstance().getThumbnailFileId(fileId);
		}
		entry.setRepositoryFileId(fileId);
		entry.setFileSize(data.getFileSize());
		entry.setIndex(0);

		return entry;
	}


    public static boolean verifyAuthorityAndAdjustFilterRecordData(long binderId, long recordId, int itemId,
    	boolean readOnly, String target) throws Exception {

    	// Each missing binder, cabinet, record or item is logged and raised as an
    	// ActionErrorException with a message key. The record is read as the requesting account
    	// before the authority check below runs on the loaded objects.
    	Account account = (Account)SessionValidator.getRequestAccount();
    	Binder binder = BinderService.singleton.findById(binderId);
    	if (binder == null) {
    		log.warn("対象のバインダ（バインダID:" + binderId + "）が存在しません。");
            throw new ActionErrorException("Document.message.noCabinetnoBinder", "BRD");
    	}

		final SmartCabinet cabinet = binder.getSmartCabinet();
		if (cabinet == null) {
			log.warn("対象のキャビネット（バインダID:" + binderId + "）が存在しません。");
            throw new ActionErrorException("Document.message.noCabinetnoBinder", "BRD");
		}
		final DataRecord record = cabinet.getDatabase().get(recordId, account, null);

    	if (record == null) {
    		log.warn("対象の文書（文書ID:" + recordId + "）が存在しません。");
            throw new ActionErrorException("Document.message.noDocument" , "BRD");
    	}
    	FormItem item = cabinet.getForm().findItem(itemId);
    	if (item == null || item instanceof NullItem) {
    		log.warn("対象の部品（部品ID:" + itemId + "）が存在しません。");
            throw new ActionErrorException("Document.message.noItem" , "BRD");
    	}
    	return verifyAuthorityAndAdjustFilterRecordData(binder, record, item, readOnly, target);
    }

    public static boolean verifyAuthorityAndAdjustFilterRecordData(Binder binder, DataRecord record, FormItem item,
        	boolean readOnly, String target) throws Exception {

        // The transaction id is the text after the last "_" in target. For example "view_abc_123"
        // gives "123", and a target without "_" is used whole. Filter record data is adjusted only
        // for a saved record, meaning one with a positive id.
        if (record != null && record.getRecordId() > 0 && StringUtils.isNotEmpty(target)) {
            String transactionId = target.substring(target.lastIndexOf("_") + 1);
            Session session = SessionValidator.getRequestSession();
            FilterUtils.adjustFilterRecordData(session, transactionId, record);
        }
        Account account = (Account)SessionValidator.getRequestAccount();
        BinderAuthorityChecker binderAuthChecker = binder.getAuthorityChecker(account);
    	FormItemAccessControl itemAccessCtrl = binderAuthChecker.getFormItemAccessControl();
        try {
        	DocumentAuthorityChecker dac = binderAuthChecker.getDocumentAuthorityChecker(record);
        	boolean allowed;
        	if(readOnly){
        		// When the binder supplies item access control, that decides alone. Otherwise both
        		// the document-level permission and the item's own display or edit check must
        		// allow it.
        		allowed = (itemAccessCtrl != null) ? itemAccessCtrl.canDisplayItem(item, record) :
        			(dac.isViewable() && item.canDisplayIt(account, binder.getSmartCabinet(), record));
        	} else {
        		allowed = (itemAccessCtrl != null) ? itemAccessCtrl.canEditItem(item, record) :
            		(dac.isEditable() && item.canEditIt(account, binder.getSmartCabinet(), record));
        	}
        	//adjustFilterRecordDataにより表示されている場合に権限チェックでNGの場合にOKとする
         	if(allowed == false && (item instanceof ImageItem || item instanceof DesignImageItem)) {
        		Session session = SessionValidator.getRequestSession();
        		@SuppressWarnings("unchecked")
				List<Integer> displayImageItemIds = (List<Integer>)session.getAttribute("displayImageItemIds" + binder.getId() + record.getRecordId());
        		if(displayImageItemIds != null && displayImageItemIds.contains(item.getId())){
        			allowed = true;
        		}
        	}
        	return allowed;
        } finally {
        	// The access control comes from the binder checker and is closed here whether or not
        	// the checks throw.
        	if (itemAccessCtrl != null) {
        		itemAccessCtrl.close();
        	}
        }
    }

    public static char[] extractDehenkenText(String targetFilePath) throws BinderException, Exception {
        // A path containing a slash is handed to the converter directly. Otherwise it must be four
        // or five "_"-separated numbers: binder, record, item, file index and an optional member
        // id. For example "10_20_3_1" reads index 1 of item 3 in record 20 of binder 10 with
        // member 0.
        if(StringUtil.isContainSlash(targetFilePath)) {
            return DhktfConverter.getInstance().getDehenkenChars(targetFilePath);
        }
        String[] arr = StringUtils.split(targetFilePath, "_");
        // Any other number of parts returns null, and a non-numeric part throws
        // NumberFormatException. StringUtils.split treats adjacent separators as one, so empty
        // parts are not counted.
        if (arr.length != 4 && arr.length != 5) return null;
        long binderId = Long.parseLong(arr[0]);
        long recordId = Long.parseLong(arr[1]);
        int itemId = Integer.parseInt(arr[2]);
        int indx = Integer.parseInt(arr[3]);
        long memberId = (arr.length == 5) ? Long.parseLong(arr[4]) : 0;
        FileFolderData.FileEntry fileEntry = CABHelper.getFileFolderSingleData(binderId, recordId, itemId, memberId, indx, 0, 0);
        if(fileEntry == null) return null;
        
        // The whole stored file is read into memory before conversion, and the stream is closed by
        // try-with-resources.
        try(InputStream input = FileDAO.getInstance().openInputStream(fileEntry.getRepositoryFileId())){
            byte[] wholeBytes = IOUtils.toByteArray(input);
            return DhktfConverter.getInstance().getDehenkenChars(wholeBytes, targetFilePath);
        }
    }
}
