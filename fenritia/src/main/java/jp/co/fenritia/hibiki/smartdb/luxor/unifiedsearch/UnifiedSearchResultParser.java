/*
 * Enriches single unified-search hits (JSON objects) in place with what the result list displays:
 * a localized component name, icon and detail URLs, owner or category names, and a "related_infos"
 * array of related entries. Each public parse method handles one kind of hit (binder or cabinet,
 * document or file-folder file, app, process). They share private helpers that build breadcrumb
 * paths from the root binder down to a target. Those helpers replace any entry the viewer may not
 * see with a localized restricted label. Records are loaded through one helper that also
 * bulk-loads the title and read-permission form items. The viewer account and locale come from
 * request attributes first and fall back to the session.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.unifiedsearch;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.imp.IMP;
import jp.co.fenritia.hibiki.imp.app.App;
import jp.co.fenritia.hibiki.imp.category.AppCategory;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorTool;
import jp.co.fenritia.hibiki.smartdb.luxor.tool.IconTool;
import jp.co.fenritia.hibiki.smartdb.subform.SubFormGenLinkDAO;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcess;
import jp.co.fenritia.hibiki.workflow.smartdb.LinkTables;
import jp.co.fenritia.hibiki.workflow.util.ProcessUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.DocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.BinderLocalGroup_FormItemImpl;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.smartcab.impl.RawDataRecord;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.RawDataRecordDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 統合検索・検索結果(JSON)の解析クラス
 */
public class UnifiedSearchResultParser {

	private static final Log log = LogFactory.getLog(UnifiedSearchResultParser.class);

	/**
	 * JSON keys written into each hit and into its related entries; KEY_ID and KEY_RELATED_ID
	 * share the value "id", so both address the same field.
	 */
	public static final String KEY_URL_ICON = "url_icon";
	public static final String KEY_URL_DETAIL = "url_detail";
	public static final String KEY_URL_DOWNLOAD_CHECK = "url_download_check";
	public static final String KEY_URL_INFO = "url_info";
	public static final String KEY_ID = "id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_LABEL = "label";
	public static final String KEY_TITLE = "title";
	/**
	 * Stored as "visible": true when the viewer may see the entry, false when its title was
	 * replaced by the restricted-view label.
	 */
	public static final String KEY_RESTRICT_VISIBLE = "visible";
	public static final String KEY_RELATED_INFOS = "related_infos";
	public static final String KEY_RELATED_PATHS = "paths";
	public static final String KEY_RELATED_ID = "id";
	public static final String KEY_RELATED_OBJECT_TYPE = "object_type";
	public static final String KEY_RELATED_VIEW_STYLE = "view_style";

	/**
	 * search-path marks breadcrumb paths (binder and document locations); search-related-info
	 * marks lists of linked objects (a process's documents, a document's processes).
	 */
	public static final String RELATED_VIEW_STYLE_SEARCH_PATH = "search-path";
	public static final String RELATED_VIEW_STYLE_RELATED_LIST = "search-related-info";

	/**
	 * Looks the binder up directly through the binder DAO; a null result makes every caller log
	 * and return without touching the hit further.
	 */
	public Binder getBinderWithDeleted(long id) {
		return BRD.getBinderDAO().findById(id, null);
	}

	public void parseBinderItem(HttpServletRequest request, JSONObject item) throws Exception {

		// A missing or non-numeric id falls back to 0, which then simply fails the lookup below.
		int id = LuxorTool.toInt(item.optString("id"), Integer.valueOf(0));
		Binder binder = getBinderWithDeleted(id);
		if(binder == null) {
			log.error("Specified binder(binderId=" + String.valueOf(id) + ") is not found.");
			return;
		}
		// Only the cabinet type gets the cabinet label; every other binder type is labelled as a
		// binder.
		if(binder.getType() == Binder.TYPE_CABINET) {
			// キャビネットの場合
			item.put("component_name", getFuncName(request, "cabinet"));
		} else {
			// バインダーの場合
			item.put("component_name", getFuncName(request, "binder"));
		}
		setBinderIcon(binder, item);
		setBinderURL(binder, item);
		JSONArray relatedInfos = new JSONArray();
		item.put(KEY_RELATED_INFOS, relatedInfos);
		// The copy URL is offered only when the viewer has a writable cabinet, and
		// appendRelatedBinderPath further limits it to binders, so cabinets never get one.
		appendRelatedBinderPath(request, relatedInfos, binder, getRequestAccount(request), BinderService.singleton.hasWritableCabinet(getRequestAccount(request)));

		// 作成者名・制限設定に関してセットする
		item.put("owner_name", binder.getOwner().getName());
		item.put("restrict_view", binder.isRestrictView());
		// restrict_view_title is added only for restricted binders; otherwise the key is absent
		// rather than empty.
		if(binder.isRestrictView()) {
			item.put("restrict_view_title", LuxorTool.getString(getLocale(request), "Luxor.UnifiedSearch.Binder.result.restrictView.true", "BRD_Luxor"));
		}
	}

	public void parseDocumentItem(HttpServletRequest request, JSONObject item) throws Exception {

		// binderId とrecordId を取得
		String id = item.optString("id");
		// Hit ids are underscore-joined: "binderId_recordId" for documents,
		// "binderId_recordId_itemId_idx[_memberId]" for files, e.g. "10_3311_5_0" gives binder 10,
		// record 3311. These parses sit outside the try, so a malformed id throws to the caller.
		long binderId = Long.valueOf(id.split("_")[0]);
		long recordId = Long.valueOf(id.split("_")[1]);

		Binder binder = getBinderWithDeleted(binderId);
		if(binder == null) {
			log.error("Specified binder(binderId=" + String.valueOf(binderId) + ") is not found.");
			return;
		}

		Account account = getRequestAccount(request);
		DataRecord record = null;
		try {

			// Deleted records are included here; any load failure is logged and the hit is
			// returned with none of the fields below added.
			record = loadSearchedRecordData(account, recordId, binder, true);

			if(record == null) {
				log.error("UnifiedSearchResultParser:parseDocumentItem() error! (binderId=" + String.valueOf(binderId) + ", recordId=" + recordId + ") is not found.");
				return;
			}

			
		} catch(Exception e) {
			log.error("UnifiedSearchResultParser:parseDocumentItem() error! (binderId=" + String.valueOf(binderId) + ", recordId=" + recordId, e);
			return;
		}

		item.put("component_name", getFuncName(request, LuxorClient.Component.document.toString()));
		JSONArray relatedInfos = new JSONArray();
		item.put(KEY_RELATED_INFOS, relatedInfos);

		// Type 0 marks a file stored in a file-folder item; a missing type reads as -1 and takes
		// the document branch.
		if(item.optInt(KEY_TYPE, -1) == 0) {

			// ファイルフォルダ

			// アイコンのURLをセット
			String icon = LuxorTool.getDownloadFileIconURL(request, item.optString(KEY_TITLE));
			// The same icon is written under both url_icon and url_fileicon.
			item.put(KEY_URL_ICON, icon);
			item.put("url_fileicon", icon);

			// ダウンロードURLをセット
			// URLパラメータを取得
			int formItemId = Integer.valueOf(id.split("_")[2]);
			int idx = Integer.valueOf(id.split("_")[3]);
			FileFolderItem fileItem = FileFolderItem.createInstance();
			// getSmartCabinet() is non-null here, because loadSearchedRecordData returns null (and
			// this method returns) when the binder has no cabinet. Example: "10_3311_5_0_77"
			// yields "...&recordId=3311&itemId=5&defId=<defId>&idx=0&memberId=77".
			String baseRequestParams =  "cabinetId=" + binder.getSmartCabinet().getId() + "&recordId=" + recordId + "&itemId=" + formItemId + "&defId=" + fileItem.getDefId() + "&idx=" + idx;
			if(id.split("_").length > 4) {
				baseRequestParams += "&memberId=" + id.split("_")[4]; 
			}
			String downLoadURL = "BRDLuxorFileFolderDownload.do?" + baseRequestParams;
			// The check URL carries the same parameters as the download URL and differs only by
			// the func=check prefix.
			String downLoadCheckURL = "BRDLuxorFileFolderDownload.do?func=check&" + baseRequestParams;
			item.put(KEY_URL_DETAIL, LuxorTool.url(downLoadURL));
			item.put(KEY_URL_DOWNLOAD_CHECK, LuxorTool.url(downLoadCheckURL));

			// File hits get a single path: the binder breadcrumb with the document appended, keyed
			// by the full hit id including item and index parts.
			appendRelatedDocumentPath(request, relatedInfos, id, binder, record, account);

		} else {

			// ドキュメント

			// タイトルをセット (json-lib's put would add it to the server's title)
			item.remove(KEY_TITLE);
			item.put(KEY_TITLE, getDocTitle(request, binder, record));

			// アイコンのURLをセット
			item.put(KEY_URL_ICON, LuxorTool.url(IconTool.fixImageURL("images/brd/luxor/search_fc_doc", UnifiedSearch.isIE6)));

			// 詳細画面のURLをセット
			String urlDetail = "BRDFrame.do?func=document_detail&binderId=" + binderId + "&recordId=" + recordId;
			item.put(KEY_URL_DETAIL, LuxorTool.url(urlDetail));

			// The order of these calls fixes the order of related_infos: binder path first (no
			// copy URL), then the main document if this is a sub-document, then linked processes.
			// The last two add nothing when there is nothing to show.
			appendRelatedBinderPath(request, relatedInfos, binder, account, false);
			appendRelatedMainDocumentPath(request, relatedInfos, binder, record, account);
			appendRelatedProcessList(request, relatedInfos, binder.getId(), recordId);

		}

	}

	/**
	 * Fills a hit without loading its binder or record, so no authority check is made and
	 * related_infos stays empty. Files get an icon and a "#" detail link; documents keep the
	 * search engine's own title. The id is split the same way as in parseDocumentItem and throws
	 * on the same malformed input.
	 */
	private void setDeletedDoc(HttpServletRequest request, JSONObject item){
		
		String id = item.optString("id");
		long binderId = Long.valueOf(id.split("_")[0]);
		long recordId = Long.valueOf(id.split("_")[1]);
		
		item.put("component_name", getFuncName(request, LuxorClient.Component.document.toString()));
		JSONArray relatedInfos = new JSONArray();
		item.put(KEY_RELATED_INFOS, relatedInfos);
		
		if(item.optInt(KEY_TYPE, -1) == 0) {
			
			// ファイルフォルダ
			
			// アイコンのURLをセット
			String icon = LuxorTool.getDownloadFileIconURL(request, item.optString(KEY_TITLE));
			item.put(KEY_URL_ICON, icon);
			
			// No download-check URL and no url_fileicon are set in this branch, unlike
			// parseDocumentItem.
			String downLoadURL = "#";
			item.put(KEY_URL_DETAIL, LuxorTool.url(downLoadURL));
		} else {
			// ドキュメント
			// タイトルをセット: the hit's own

			// アイコンのURLをセット
			item.put(KEY_URL_ICON, LuxorTool.url(IconTool.fixImageURL("images/brd/luxor/search_fc_doc", UnifiedSearch.isIE6)));

			// 詳細画面のURLをセット
			String urlDetail = "BRDFrame.do?func=document_detail&binderId=" + binderId + "&recordId=" + recordId;
			item.put(KEY_URL_DETAIL, LuxorTool.url(urlDetail));

		}
	}
	
	/**
	 * Asks BinderService for the configured title; only a null title triggers the fallback, so an
	 * empty string is returned as is.
	 */
	private String getDocTitle(HttpServletRequest request, Binder binder, DataRecord record) {
		String docTitle = BinderService.singleton.getDocumentTitle(binder, record);
		if(docTitle == null) {
			// 文書番号(自動採番)を表示
			String strDocNum = LuxorTool.getString(getLocale(request), "DocumentList.Common.recordId.label", "BRD");
			docTitle = strDocNum + ":" + record.getRecordId();
		}
		return docTitle;
	}

	/**
	 * Component name, icon and detail URL are set before the app is loaded, so a hit whose app
	 * cannot be found still carries a link. related_infos is always left empty for apps.
	 */
	public void parseImpItem(HttpServletRequest request, JSONObject item) throws Exception {

		item.put("component_name", getFuncName(request, LuxorClient.Component.imp.toString()));

		int id = LuxorTool.toInt(item.optString("id"), Integer.valueOf(0));

		// アイコンのURLをセット
		item.put(KEY_URL_ICON, LuxorTool.url(IconTool.fixImageURL("images/brd/luxor/search_fc_app", UnifiedSearch.isIE6)));

		// 詳細画面のURLをセット
		String urlDetail = "IMPApp.do?popup=true&id=" + id;
		item.put(KEY_URL_DETAIL, LuxorTool.url(urlDetail));

		JSONArray relatedInfos = new JSONArray();
		item.put(KEY_RELATED_INFOS, relatedInfos);

		// A null from the plain load is retried with load(id, true); if both return null, category
		// and owner are left unset.
		App app = IMP.getInstance().getAppManager().load(id);
		if(app == null) {
			app = IMP.getInstance().getAppManager().load(id, true);
		}
		if(app == null) {
			return;
		}
		// category_name and owner_name are optional keys, added only when the app supplies them.
		AppCategory category = app.getCategory(getLocale(request));
		if(category != null) {
			item.put("category_name", category.getName());
		}
		if(app.getOwner() != null) {
			item.put("owner_name", app.getOwner().getName());
		}
	}

	public void parseProcessItem(HttpServletRequest request, JSONObject item) {

		item.put("component_name", getFuncName(request, LuxorClient.Component.process.toString()));
		item.put(KEY_URL_ICON, LuxorTool.url(IconTool.fixImageURL("images/brd/luxor/search_fc_process", UnifiedSearch.isIE6)));
		// The id passes through optInt (default 0) before widening to long.
		long id = Long.valueOf(item.optInt("id", 0));
		String urlDetail = "WfStartedProcess.do?func=view&popup=true&processId=" + id;
		item.put(KEY_URL_DETAIL, LuxorTool.url(urlDetail));

		JSONArray relatedInfos = new JSONArray();
		item.put(KEY_RELATED_INFOS, relatedInfos);

		Account account = getRequestAccount(request);
		// Linked documents become a related "document" category; nothing is added when the process
		// has no links or none can be shown.
		appendRelatedDocumentPathForProcess(request, relatedInfos, id, account);
	}

	/**
	 * 「バインダー」大分類のパス階層を追加する。
	 * 
	 * @param relatedInfos 大分類「バインダー」のJSONArrayオブジェクト。この配下にこのメソッドでJSONObjectを追加してJSON形式でパスを表現する。
	 * @param binder バインダーオブジェクト
	 * @param account 閲覧ユーザアカウント
	 * @return 構築したJSONObject
	 */
	private JSONObject appendRelatedBinderPath(HttpServletRequest request, JSONArray relatedInfos, Binder binder, Account account, boolean isAppendCopyURL) {

		// Builds one category object holding a single path, appends it to relatedInfos, and
		// returns it so callers can adjust it.
		JSONObject binderInfo = new JSONObject();
		binderInfo.put(KEY_LABEL, ""); // 「バインダー」ラべルは不要
		binderInfo.put(KEY_RELATED_OBJECT_TYPE, LuxorClient.Component.binder.toString());
		binderInfo.put(KEY_RELATED_VIEW_STYLE, RELATED_VIEW_STYLE_SEARCH_PATH);

		JSONArray paths = new JSONArray();
		binderInfo.put(KEY_RELATED_PATHS, paths);

		// 引数のバインダーのパスを取得
		JSONObject binderPath = _getBinderPath(request, binder, account);
		// Binders link to their detail popup and cabinets to the cabinet detail page; any other
		// type keeps an empty url_info, which is still passed through LuxorTool.url.
		String url_info = "";
		if(binder.getType() == Binder.TYPE_BINDER) {
			url_info = "BRDFrame.do?func=binder_detail&popup=true&binderId=" + binder.getId();
		} else if(binder.getType() == Binder.TYPE_CABINET) {
			url_info = "BRDCabinet.do?func=detail&&binderId=" + binder.getId();
		}
		// url_info and id go on the path object as a whole, not on its individual breadcrumb
		// items.
		binderPath.put(UnifiedSearchResultParser.KEY_URL_INFO, LuxorTool.url(url_info));
		binderPath.put(UnifiedSearchResultParser.KEY_ID, binder.getId());

		// parseDocumentItem passes false here, so document hits never get a copy link;
		// parseBinderItem passes the writable-cabinet result.
		if(isAppendCopyURL && binder.getType() == Binder.TYPE_BINDER) {
			// 右端にコピーURLを追加する
			String url = LuxorTool.url("BRDBinder.do?func=copy&popup=true&binderId=" + binder.getId());
			binderPath.put("url_copy", url);
		}

		paths.put(binderPath);

		relatedInfos.put(binderInfo);
		return binderInfo;
	}

	/**
	 * 指定したBinderオブジェクトのパスの部分のJSONObjectオブジェクトを返す。
	 * 
	 * @param binder Binderクラスのオブジェクト
	 * @param account Accountクラスのオブジェクト
	 * @return JSONObjectオブジェクト
	 */
	private JSONObject _getBinderPath(HttpServletRequest request, Binder binder, Account account) {

		// Returns {"items": [...]} with one entry per level from the root down to the given
		// binder.
		JSONObject path = new JSONObject();

		ArrayList<Binder> parent_list = new ArrayList<Binder>();
		// Walks up the parents, inserting each at the front, until it reaches null or the
		// RootBinder. The root is then prepended explicitly. Example: binder B in cabinet C yields
		// [Root, C, B]; a RootBinder argument yields just [Root].
		Binder p = binder;
		for(;;) {
			if(p == null || p instanceof RootBinder) {
				break;
			}
			parent_list.add(0, p);
			p = p.getParent();
		}
		parent_list.add(0, RootBinder.getInstance());

		JSONArray items = new JSONArray();
		for(Iterator<Binder> itr = parent_list.iterator(); itr.hasNext();) {
			p = itr.next();

			// The root is recognised by id and always shown with its name, whatever its authority
			// checker reports.
			boolean isRoot = (p.getId() == RootBinder.getInstance().getId()) ? true : false;

			JSONObject hierarchyItem = new JSONObject();
			hierarchyItem.put(KEY_ID, p.getId());
			BinderAuthorityChecker checker = p.getAuthorityChecker(account);
			// Hidden levels get the restricted label and an icon but no detail URL, so the client
			// has no link into them.
			if(!isRoot && !checker.isVisible()) {
				hierarchyItem.put(KEY_RESTRICT_VISIBLE, false);
				hierarchyItem.put(UnifiedSearchResultParser.KEY_TITLE, LuxorTool.getString(getLocale(request), "Binder.prop.restrictView.true", "BRD"));
				setBinderIcon(p, hierarchyItem);
			} else {
				hierarchyItem.put(KEY_RESTRICT_VISIBLE, true);
				hierarchyItem.put(UnifiedSearchResultParser.KEY_TITLE, p.getName());
				setBinderIcon(p, hierarchyItem);
				setBinderURL(p, hierarchyItem);
			}
			items.put(hierarchyItem);
		}
		path.put("items", items);

		return path;
	}

	/**
	 * 「ドキュメント」大分類のパス階層を追加する。
	 * 
	 * @param request HttpServletRequestオブジェクト
	 * @param relatedInfo 大分類「ドキュメント」のJSONArrayオブジェクト。この配下にこのメソッドでJSONObjectを追加してJSON形式でパスを表現する。
	 * @param key ドキュメント検索結果のキー
	 * @param binder バインダーオブジェクト
	 * @param record DataRecordオブジェクト
	 * @param account 閲覧ユーザオブジェクト
	 */
	private JSONObject appendRelatedDocumentPath(HttpServletRequest request, JSONArray relatedInfo, String key, Binder binder, DataRecord record, Account account) {

		// Unlike the binder category, no label is set here; appendRelatedMainDocumentPath adds one
		// afterwards on the returned object.
		JSONObject documentInfo = new JSONObject();
		documentInfo.put(KEY_RELATED_OBJECT_TYPE, LuxorClient.Component.document.toString());
		documentInfo.put(KEY_RELATED_VIEW_STYLE, RELATED_VIEW_STYLE_SEARCH_PATH);

		JSONArray paths = new JSONArray();
		documentInfo.put(KEY_RELATED_PATHS, paths);

		// 引数のドキュメントのパスを取得
		JSONObject documentPath = _getDocumentPath(request, key, binder, record, account);
		paths.put(documentPath);

		relatedInfo.put(documentInfo);
		return documentInfo;
	}

	/**
	 * 指定したDataRecordオブジェクトのパスの部分のJSONObjectオブジェクトを返す。
	 * 
	 * @param request HttpServletRequestオブジェクト
	 * @param key ドキュメント検索結果のキー
	 * @param binder バインダーオブジェクト
	 * @param record DataRecordオブジェクト
	 * @param account 閲覧ユーザアカウント
	 * @return JSONObjectオブジェクト
	 */
	private JSONObject _getDocumentPath(HttpServletRequest request, String key, Binder binder, DataRecord record, Account account) {

		Locale locale = getLocale(request);

		// Starts from the binder breadcrumb and appends the document as the last item, e.g. [Root,
		// C, B, doc].
		JSONObject documentPath = _getBinderPath(request, binder, account);

		// 作成したpath階層に「ドキュメント」の階層も追加する
		JSONArray items = documentPath.optJSONArray("items");

		boolean visible;
		String title;
		DocumentAuthorityChecker authorityChecker = null;
		try {
			// Authority is checked for the request's viewer rather than the account argument;
			// every shown caller passes that same request account. A BinderException leaves the
			// checker null, which is treated as not viewable.
			authorityChecker = binder.getAuthorityChecker(getRequestAccount(request)).getDocumentAuthorityChecker(record);
		} catch(BinderException e) {
			// なにもしない
		}
		// Only the title depends on viewability: id, icon and detail URL are set for hidden
		// documents too.
		if(authorityChecker != null && authorityChecker.isViewable()) {
			// 閲覧権限がある場合
			visible = true;
			title = getDocTitle(request, binder, record);
		} else {
			// 閲覧権限がない場合
			visible = false;
			title = LuxorTool.getString(locale, "Binder.prop.restrictView.true", "BRD");
		}
		JSONObject docItem = new JSONObject();
		docItem.put(KEY_ID, key);
		docItem.put(KEY_TITLE, title);
		docItem.put(KEY_RESTRICT_VISIBLE, visible);

		// ドキュメントのアイコンのURLをセット
		docItem.put(KEY_URL_ICON, LuxorTool.url(IconTool.fixImageURL("images/brd/luxor/search_fc_doc", UnifiedSearch.isIE6)));

		// ドキュメント詳細画面のURLをセット
		String urlDetail = "BRDFrame.do?func=document_detail&binderId=" + binder.getId() + "&recordId=" + record.getRecordId();
		docItem.put(KEY_URL_DETAIL, LuxorTool.url(urlDetail));

		items.put(docItem);

		return documentPath;
	}

	/**
	 * Lists documents linked to a process, one path per document. It returns null on an SQL error
	 * or when there are no links. Otherwise it returns the category object, which is appended to
	 * relatedInfos only if at least one path was built; the caller ignores the return value.
	 */
	private JSONObject appendRelatedDocumentPathForProcess(HttpServletRequest request, JSONArray relatedInfos, long iProcId, Account account) {

		List<String> idsList;
		try {
			idsList = LinkTables.getLinkedBinderAndDocIds(iProcId);
		} catch(SQLException e) {
			log.error("UnifiedSearchResultParser:appendRelatedDocumentPathForProcess() error. iProc_id=" + iProcId, e);
			return null;
		}
		if(CollectionUtils.isEmpty(idsList)) {
			return null;
		}

		JSONObject documentInfo = new JSONObject();

		// 大分類「ドキュメント」のラベルを設定
		Locale locale = getLocale(request);
		String label = LuxorTool.getString(locale, "Luxor.UnifiedSearch.result.label.document", "BRD_Luxor");
		documentInfo.put(KEY_LABEL, label);

		documentInfo.put(KEY_RELATED_OBJECT_TYPE, LuxorClient.Component.document.toString());
		documentInfo.put(KEY_RELATED_VIEW_STYLE, RELATED_VIEW_STYLE_RELATED_LIST);

		JSONArray paths = new JSONArray();
		documentInfo.put(KEY_RELATED_PATHS, paths);

		for(String strIds : idsList) {

			// binderIdとridを取得。例："10 331169600000"
			String[] ids = strIds.split(" ");
			// Each link is "binderId recordId" separated by a space, e.g. "10 331169600000";
			// entries with fewer than two parts are skipped.
			if(ids.length < 2) {
				continue;
			}

			long binderId = LuxorTool.toLong(ids[0]);
			long recordId = LuxorTool.toLong(ids[1]);

			try {
				// idからDataRecordを取得
				Binder binder = BRD.getBinderFactory().loadBinder(binderId);
				// Binders come from the binder factory and records exclude deleted ones, so links
				// to missing or deleted items are skipped silently.
				if(binder == null) {
					continue;
				}
				DataRecord record = loadSearchedRecordData(account, recordId, binder, false);
				if(record == null) {
					continue;
				}

				String key = binderId + "_" + recordId;
				JSONObject documentPath = _getDocumentPath(request, key, binder, record, account);
				paths.put(documentPath);
			} catch(Exception e) {
				// A failure on one link is logged and skipped, so the remaining links still
				// produce paths.
				log.error("UnifiedSearchResultParser:appendRelatedDocumentPathForProcess() error. binderId=" + binderId + " recordId=" + recordId ,e);
				continue;
			}
		}

		// An empty category is not shown; if every link was skipped, relatedInfos is left
		// unchanged.
		if(paths.length() > 0) {
			relatedInfos.put(documentInfo);
		}

		return documentInfo;
	}

	/**
	 * Cabinets open their binder list and every other type opens its document list, both as
	 * popups.
	 */
	private void setBinderURL(Binder binder, JSONObject hierarchyItem) {
		if(binder.getType() == Binder.TYPE_CABINET) {
			// キャビネットの場合
			String urlDetail = "BRDBinderList.do?func=list&viewId=normal&popup=true&binderId=" + binder.getId();
			hierarchyItem.put(KEY_URL_DETAIL, LuxorTool.url(urlDetail));
		} else {
			// バインダーの場合
			String urlDetail = "BRDFrame.do?func=document_list&popup=true&binderId=" + binder.getId();
			hierarchyItem.put(KEY_URL_DETAIL, LuxorTool.url(urlDetail));
		}
	}

	/**
	 * Picks the cabinet or binder icon by the same type test as setBinderURL.
	 */
	private void setBinderIcon(Binder binder, JSONObject hierarchyItem) {
		if(binder.getType() == Binder.TYPE_CABINET) {
			// キャビネットの場合
			hierarchyItem.put(KEY_URL_ICON, LuxorTool.url(IconTool.fixImageURL("images/brd/luxor/search_fc_cabinet", UnifiedSearch.isIE6)));
		} else {
			// バインダーの場合
			hierarchyItem.put(KEY_URL_ICON, LuxorTool.url(IconTool.fixImageURL("images/brd/luxor/search_fc_binder", UnifiedSearch.isIE6)));
		}
	}

	/**
	 * ドキュメントが関連付くプロセスを検索して、関連プロセス階層をJSONObjectに追加する。
	 * 
	 * @param request
	 * @param relatedInfo 関連情報のJSONArray。プロセスの場合、この配下にさらに関連プロセス階層のJSONObjectが追加される。
	 * @param binderId ドキュメントのバインダーID
	 * @param recordId ドキュメントのレコードID
	 * @return 構築したJSONObject、もし構築できなかった場合null。
	 */
	private JSONObject appendRelatedProcessList(HttpServletRequest request, JSONArray relatedInfo, long binderId, long recordId) {

		// Adds a "process" category listing processes linked to the document. It returns null,
		// adding nothing, on an SQL error or when no ids are linked. Otherwise the category is
		// appended even if every process is then skipped, leaving its paths empty.
		List<Long> processIds;
		try {
			// プロセスのIDを取得
			processIds = LinkTables.getLinkedProcessIds(binderId, recordId);
		} catch (SQLException e) {
			log.error("UnifiedSearchResultParser:getRelatedProcessPathForDocument() error! binderId=" + binderId + "; recordId=" + recordId, e);
			return null;
		}
		if(CollectionUtils.isEmpty(processIds)) {
			return null;
		}

		JSONObject processInfo = new JSONObject();
		Account account = getRequestAccount(request);

		// 大分類「プロセス」のラベルを設定
		Locale locale = getLocale(request);
		String label = LuxorTool.getString(locale, "Luxor.UnifiedSearch.result.label.process", "BRD_Luxor");
		processInfo.put(UnifiedSearchResultParser.KEY_LABEL, label);

		processInfo.put(UnifiedSearchResultParser.KEY_RELATED_OBJECT_TYPE, LuxorClient.Component.process.toString());
		processInfo.put(UnifiedSearchResultParser.KEY_RELATED_VIEW_STYLE, UnifiedSearchResultParser.RELATED_VIEW_STYLE_RELATED_LIST);

		JSONArray paths = new JSONArray();
		processInfo.put(KEY_RELATED_PATHS, paths);

		for(Long processId : processIds) {

			// Each process forms its own one-item path, so the client renders them as separate
			// rows rather than one breadcrumb.
			JSONArray items = new JSONArray();

			// Processes that cannot be loaded are skipped without logging.
			WfStartedProcess process = ProcessUtil.getStartedProcessInfo(processId);
			if(process == null) {
				continue;
			}

			// visible: 閲覧ユーザがプロセスを閲覧できる場合のみtrue
			boolean isVisible;
			// title: visibleがtrueの場合のみプロセスタイトル、falseの場合は「非公開」表示。
			String title;
			try {
				// A RoleException while checking view rights drops this process only; the loop
				// continues with the next id.
				if(!ProcessAuthorityManager.canViewInstance(process, account)) {
					isVisible = false;
					title = LuxorTool.getString(locale, "Binder.prop.restrictView.true", "BRD");
				} else {
					isVisible = true;
					title = process.getTitle();
				}
			} catch(RoleException e) {
				log.error("UnifiedSearchResultParser:getRelatedProcessPathForDocument() error! binderId=" + binderId + "; recordId=" + recordId, e);
				continue;
			}

			// プロセスの階層を追加する
			JSONObject pathItem = new JSONObject();
			// As with documents, the detail URL and icon are set even when the title is masked.
			pathItem.put(UnifiedSearchResultParser.KEY_ID, process.getId());
			pathItem.put(KEY_RESTRICT_VISIBLE, isVisible);
			pathItem.put(UnifiedSearchResultParser.KEY_TITLE, title);

			// プロセスのアイコンのURLをセット
			pathItem.put(KEY_URL_ICON, LuxorTool.url(IconTool.fixImageURL("images/brd/luxor/search_fc_process", UnifiedSearch.isIE6)));

			// プロセスの詳細画面のURLをセット
			String processUrl = "WfStartedProcess.do?func=view&popup=true&processId=" + process.getId();
			pathItem.put(KEY_URL_DETAIL, LuxorTool.url(processUrl));

			items.put(pathItem);

			JSONObject path = new JSONObject();
			path.put("items", items);
			paths.put(path);

		}

		relatedInfo.put(processInfo);

		return processInfo;
	}

	/**
	 * サブドキュメントのメインドキュメントが存在する場合、そのパスを追加する。
	 * 
	 * @param relatedInfo 大分類「ドキュメント」のJSONArrayオブジェクト。この配下にこのメソッドでJSONObjectを追加してJSON形式でパスを表現する。
	 * @param subBinder サブドキュメントのバインダーオブジェクト
	 * @param subRecord サブドキュメントのDataRecordオブジェクト
	 * @param account 閲覧ユーザオブジェクト
	 */
	private void appendRelatedMainDocumentPath(HttpServletRequest request, JSONArray relatedInfo, Binder subBinder, DataRecord subRecord, Account account) {

		// All failures, including lookups of the main document, its binder or its record, are
		// logged and swallowed so the rest of the document hit is still built. A sub-document
		// without a main document adds nothing.
		try {
			// メインドキュメント取得
			APIDocument main = getMainDocument(subBinder, subRecord);
			if(main == null) {
				// 存在しない場合何もしない
				return;
			}
			// メインドキュメントをDataRecordとして取得
			long binderId = main.getBinderId();
			long recordId = main.getRecordId();
			Binder binder = BRD.getBinderFactory().loadBinder(binderId);
			if(binder == null) {
				return;
			}
			// The main document is loaded without deleted records, so a deleted main document adds
			// no entry.
			DataRecord record = loadSearchedRecordData(account, recordId, binder, false);
			if(record == null) {
				return;
			}

			// 大分類「ドキュメント」のJSONオブジェクトを追加
			String key = binder.getId() + "_" + record.getRecordId();
			// The returned object is the category wrapper, not the path, so the label set below
			// heads the whole category.
			JSONObject documentPath = appendRelatedDocumentPath(request, relatedInfo, key, binder, record, account);

			// ラベル補正
			Locale locale = getLocale(request);
			String label = LuxorTool.getString(locale, "Luxor.UnifiedSearch.result.label.mainDocument", "BRD_Luxor");
			documentPath.put(KEY_LABEL, label);

		} catch(Exception e) {
			log.error("UnifiedSearchResultParser:appendRelatedMainDocumentPath() error", e);
		}
	}

	/**
	 * Prefers the account stored under the request attribute "viwer", falling back to the
	 * session's account when that attribute is absent.
	 */
	private Account getRequestAccount(HttpServletRequest request) {
		Account account = (Account)request.getAttribute("viwer");
		if(account != null) { return account; }
		return SessionValidator.getRequestAccount();
	}

	/**
	 * Same precedence as getRequestAccount: the "locale" request attribute wins over the session
	 * locale.
	 */
	private Locale getLocale(HttpServletRequest request) {
		Locale locale = (Locale)request.getAttribute("locale");
		if(locale != null) { return locale; }
		return SessionValidator.getRequestLocale();
	}

	/**
	 * Resolves a component key such as "binder" or "process" to its display name in the viewer's
	 * locale.
	 */
	private String getFuncName(HttpServletRequest request, String func) {
		Locale locale = getLocale(request);
		return LuxorTool.getFuncName(func, locale);
	}

	/**
	 * ドキュメント情報の取得
	 *
	 * @param account アカウント
	 * @param recordId ID
	 * @param binder バインダー
	 * @param includeDeleted trueの場合削除済みのドキュメントも取得対象とする。
	 * @return ドキュメント情報
	 * @throws Exception エラー発生時
	 */
	private DataRecord loadSearchedRecordData(Account account, long recordId, Binder binder, boolean includeDeleted) throws Exception {
		// Returns null when the binder has no smart cabinet or the database returns no record for
		// this account. Otherwise the record comes back with its title and read-permission items
		// bulk-loaded.
		DataRecordImpl record = null;
		DatabaseSession db = null;
		Set<Integer> itemIds = null;
		SmartCabinet cab = binder.getSmartCabinet();
		if (cab == null) {
			return record;
		}
		try {
			// The session is opened here and closed in the finally block on every path, including
			// the early null return and exceptions.
			db = Application.getHibikiApplication().getDatabaseSession();
			// The casts require the cabinet's database and the returned record to be the Impl
			// classes used by bulkLoadItemData.
			record = (DataRecordImpl) ((SmartDatabaseImpl)cab.getDatabase()).get(db, recordId, account, null, null, includeDeleted, false);
			if (record == null) {
				return record;
			}
			itemIds = getItemIdsForLoad(binder);
			// An empty id set means no title item and no form-item read groups, so the bulk load
			// is skipped.
			if (itemIds != null && itemIds.isEmpty() == false) {
				bulkLoadItemData(db, account, record, itemIds);
			}
		} finally {
			if (db != null) {
				db.close();
				db = null;
			}
		}
		return record;
	}

	/**
	 * ドキュメントレコードの指定された項目に対して一括ロードを行う。
	 * 
	 * @param db データベースコネクション
	 * @param account アカウント
	 * @param record ドキュメントレコード
	 * @param itemIds ロード対象項目ＩＤ
	 */
	private void bulkLoadItemData(DatabaseSession db, Account account, DataRecordImpl record, Set<Integer> itemIds) throws Exception {
		// items and itemList stay parallel: each id enters both only once, paired with its form
		// item. An id whose form item lookup throws is logged and left out of both, so the rest
		// still load.
		List<Integer> items = new ArrayList<Integer>();
		List<FormItem> itemList = new ArrayList<FormItem>();
		SmartDatabaseImpl database = record.getDatabase();
		for (Integer itemId : itemIds) {
			try {
				FormItem item = record.getFormItem(itemId.intValue());
				if (items.contains(itemId) == false) {
					items.add(itemId);
					itemList.add(item);
				}
			} catch (Exception e) {
				log.error("failed to preload data, itemId is [ " + itemId + "]", e);
			}
		}
		RawDataRecordDAO dao = new RawDataRecordDAO(database);
		// Raw values for the chosen items are read in one DAO call, using the record's own deleted
		// flag, then merged into the record.
		RawDataRecord rawData = dao.load(db, record.getRecordId(), items, record.isDeleted());
		database.setRawDataRecordToDataRecord(db, record, rawData, itemList, false, account);
	}

	/**
	 * バインダーのタイトル項目とアクセス権限に設定されているフォーム項目を重複しないように一括ロード対象ＩＤとして取得する。
	 * 
	 * @param binder バインダー
	 * @return タイトル項目とアクセス権限フォーム項目のID一覧
	 */
	private Set<Integer> getItemIdsForLoad(Binder binder) {
		// Collects the ids to preload: the binder's title item when it has a positive id, plus
		// each read-permission group backed by a form item. The HashSet drops duplicates, e.g.
		// when the title item also grants read access.
		Set<Integer> itemIds = new HashSet<Integer>();
		FormItem item = BinderService.singleton.getTitleItem(binder);
		if (item != null && item.getId() > 0) {
			itemIds.add(item.getId());
		}
		Map<String, BinderLocalGroup> map = binder.getPermitRead();
		if (map.isEmpty() == false) {
			for (BinderLocalGroup group : map.values()) {
				if (group instanceof BinderLocalGroup_FormItemImpl) {
					String itemId = ((BinderLocalGroup_FormItemImpl)group).getId();
					if (StringUtils.isNotBlank(itemId)) {
						// A non-blank id that is not numeric throws NumberFormatException out of
						// this method and up through loadSearchedRecordData.
						itemIds.add(Integer.parseInt(itemId));
					}
				}
			}
		}
		return itemIds;
	}

	/**
	 * メインドキュメントを取得する。
	 * 
	 * @param subBinder サブドキュメントのバインダーオブジェクト
	 * @param subRecord サブドキュメントのDataRecordオブジェクト
	 */
	private APIDocument getMainDocument(Binder subBinder, DataRecord subRecord) throws Exception {

		// Opens its own database session and always closes it. The caller treats a null result as
		// "this record has no main document".
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			// メインドキュメント取得
			APIDocument main = SubFormGenLinkDAO.getMainDocument(db, subBinder.getId(), subRecord.getRecordId());
			return main;
		} finally {
			if(db != null) {
				db.close();
			}
		}
	}

}
