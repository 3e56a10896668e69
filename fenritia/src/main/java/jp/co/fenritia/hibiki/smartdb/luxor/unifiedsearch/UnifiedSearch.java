/*
 * Runs one full-text search across the binder, document, imp and process components and returns
 * the outcome as JSON. search takes the servlet request from the parameter's ext map and sets
 * paging on the parameter. processRequest then validates the input and fills a LuxorRequest, and a
 * non-null result from it is an error that ends the call. Otherwise LuxorClient.search sends the
 * request; parseResult checks and sums the per-component status list, and parseItemsResult hands
 * each item to UnifiedSearchResultParser. Most errors come back as JSON with "error" and
 * "error_code" instead of as exceptions. Each parseItemsResult call overwrites the static isIE6
 * flag shared by all instances.
 */
package jp.co.fenritia.hibiki.smartdb.luxor.unifiedsearch;

import java.net.ConnectException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.luxor.LuxorClient;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorConfig;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorException;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorRequest;
import jp.co.fenritia.hibiki.smartdb.luxor.LuxorTool;
import jp.co.fenritia.hibiki.smartdb.luxor.tool.DateSpanTool;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.search.FullTextSearchExecutor;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.helper.HtmlDateSpanPicker;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;

public class UnifiedSearch   {

	private static final Log log = LogFactory.getLog(UnifiedSearch.class);
	/**
	 * Written from the User-Agent on every parseItemsResult call; being static, one value is
	 * shared by every instance and every request.
	 */
	public static Boolean isIE6;

	/**
	 * 統合検索機能
	 * @return JSONObject
	 * @throws Exception
	 */
	public JSONObject search(FullTextSearchExecutor.SearchParameter param)
			throws Exception {
		JSONObject result = null;
		// リクエスト取得
		HttpServletRequest request = (HttpServletRequest) param.getExtParam().get("request");
		// ページ番号
		int pageNum = Math.max(1, LuxorTool.toInt(request.getParameter("pageNum"), 1));
		// 1ページあたりの表示件数
		int numberPerPage = LuxorConfig.getInstance().getListNumberPerPage();
		// 抽出開始位置
		int firstIndex = (pageNum - 1) * numberPerPage;
		param.setStart(firstIndex);
		param.setRows(numberPerPage);

		// Log用クエリ情報
		StringBuilder qBuilder = new StringBuilder();
		// The LuxorRequest is built after start and rows are set on param; processRequest then
		// adds the keyword, component and sort fields to it.
		LuxorRequest req = new LuxorRequest(param);

		// processRequest must run first, because it stores the trimmed keyword on param and the
		// check below reads it.
		result = processRequest(request, req, qBuilder, param);
		if (result != null) {
			return result;
		}

		// When LuxorTool.isAsciiAndExcludeDigitLetter accepts the keyword, no search is sent and
		// an all-zero result is returned.
		if (LuxorTool.isAsciiAndExcludeDigitLetter(param.getKeyword())) {
			return getEmptyResult(request);
		}

		result = new JSONObject();
		JSONArray array = null;
		// Each caught failure maps to a fixed code: 10101 for a refused connection, 10102 for an
		// HTTP protocol error and 100 for a LuxorException; any other exception propagates.
		try {
			array = LuxorClient.search(req);
			return parseResult(request, array, qBuilder.toString());
		} catch (ConnectException e) {
			String msg = LuxorTool.getErrorMessage(10101);
			log.error(msg, e);
			result.put("error", msg);
			result.put("error_code", 10101);
			return result;
		} catch (HttpException e) {
			String msg = LuxorTool.getErrorMessage(10102);
			log.error(msg, e);
			result.put("error", msg);
			result.put("error_code", 10102);
			return result;
		} catch (LuxorException e) {
			String msg = LuxorTool.getErrorMessage(100);
			result.put("error", msg);
			result.put("error_code", 100);
			return result;
		}
	}


	/**
	 * リクエストを処理します。
	 * エラーがあればエラー内容を、なければnullを返します。
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private JSONObject processRequest(HttpServletRequest request, LuxorRequest req,
			StringBuilder qBuilder, FullTextSearchExecutor.SearchParameter param) throws Exception {

		// The checks run in the order keyword, targetFuncs, updateDate, and the first failure
		// returns its error JSON; query building starts only after all of them pass.
		JSONObject result = new JSONObject();

        // retrive search keyword from request
        String keyword = request.getParameter("keyword");
        keyword = StringUtil.wtrim(keyword);
        param.setKeyword(keyword);

		// キーワードチェック
		if (StringUtils.isEmpty(param.getKeyword())) {
			String msg = LuxorTool.getErrorMessage(10201);
			result.put("error" , msg);
			result.put("error_code", 10201);
			return result;
		}

		// 検索対象機能のチェック
		String[] targetFuncs = request.getParameterValues("targetFuncs");
		if (ArrayUtils.isEmpty(targetFuncs)) {
			String msg = LuxorTool.getErrorMessage(10202);
			result.put("error", msg);
			result.put("error_code", 10202);
			return result;
		}

		// fetch update date from request
		String updateDateStart = null;
		String updateDateEnd = null;
		String updateDateStr = request.getParameter("updateDate");
		// An empty value or "none" leaves both bounds null, meaning no date limit; a known span
		// key ends the range at the current time; any other value is read as two picker values
		// separated by "|".
		if (!StringUtils.isEmpty(updateDateStr)
				&& !"none".equalsIgnoreCase(updateDateStr)) {

			DateSpanTool dateSpanTool = new DateSpanTool();
			if (dateSpanTool.getSpanKeys().contains(updateDateStr)) {
				String key = updateDateStr;
				Date endDate = new Date();
				Date startDate = DateSpanTool.getStartDate(key, endDate);

				updateDateStart = LuxorTool.serializeLuxorDate(startDate);
				updateDateEnd = LuxorTool.serializeLuxorDate(endDate);
			} else {
				String[] splits = updateDateStr.split("\\|");
				// check format
				JSONObject errorResult = dateSpanTool.checkDateSpanString(splits, SessionValidator.getRequestLocale());
				// A format error from checkDateSpanString is returned unchanged; only after that
				// check are the first two parts given to the picker.
				if (errorResult != null) {
					return errorResult;
				}

				HtmlDateSpanPicker picker = new HtmlDateSpanPicker("", 2);
				picker.setValues(splits[0], splits[1]);

				updateDateStart = dateSpanTool.getPickerStartDateString(picker, SessionValidator.getRequestTimeZone());
				updateDateEnd = dateSpanTool.getPickerEndDateString(picker, SessionValidator.getRequestTimeZone());
			}
		}

		UnifiedSearchQueryBuilder queryBuilder = new UnifiedSearchQueryBuilder();

		// set updateDate
		queryBuilder.setUpdateDateStart(updateDateStart);
		queryBuilder.setUpdateDateEnd(updateDateEnd);

		StringBuilder keywordBuilder = new StringBuilder();
		queryBuilder.appendKeyword(request, keywordBuilder, param);
		req.addField(LuxorClient.SearchField.keyword, keywordBuilder.toString());

		JSONObject componentQuery = new JSONObject();

		// Each recognised target adds a component field and stores its query under the component's
		// name, for example {"binder":"...","document":"..."}; unrecognised names add nothing, and
		// a repeated name replaces its earlier query.
		for (String func : targetFuncs) {
			LuxorClient.Component component = LuxorClient.Component.toComponent(func);

			if (LuxorClient.Component.binder == component) {
				req.addField(LuxorClient.SearchField.component, LuxorClient.Component.binder);
				// ビンダー
				String q = queryBuilder.getBinderQuery(request, param);
				componentQuery.put(component.toString(), q);
			} else if (LuxorClient.Component.document == component) {
				req.addField(LuxorClient.SearchField.component, LuxorClient.Component.document);
				// ドキュメント
				String q = queryBuilder.getDocumentQuery(request, param);
				componentQuery.put(component.toString(), q);
			} else if (LuxorClient.Component.imp == component) {
				req.addField(LuxorClient.SearchField.component, LuxorClient.Component.imp);
				// 取込口
				String q = queryBuilder.getImpQuery(request,param);
				componentQuery.put(component.toString(), q);
			} else if (LuxorClient.Component.process == component) {
				req.addField(LuxorClient.SearchField.component, LuxorClient.Component.process);
				// ワークフロー
				String q = queryBuilder.getProcessQuery(request, param);
				componentQuery.put(component.toString(), q);
			}
		}

		req.addField(LuxorClient.SearchField.componentQuery, componentQuery.toString());
		qBuilder.append("component.q -> " + componentQuery.toString());

		// 並び順
		String sort = request.getParameter("sort");
		String sortKey;
		if (!StringUtils.isEmpty(sort)) {
			req.addField(LuxorClient.SearchField.sort, sort);
			// Only the text before the first ':' becomes sortKey, so "updateDate:desc" gives
			// "updateDate"; with no sort parameter, no sort field is sent and sortKey is "score".
			sortKey = sort.split(":")[0];
		} else {
			sortKey = "score";
		}
		request.setAttribute("sortKey", sortKey);

		// null tells search that validation passed and req is ready.
		return null;
	}

	/**
	 * 検索結果を解析します。
	 */
	private JSONObject parseResult(HttpServletRequest request,
			JSONArray resultArray, String q) {
		JSONObject result = new JSONObject();

		// 該当機能が結果を返さなかった場合は処理を行わない。
		if (!checkResultStatus(resultArray)) {
			log.error(String.format(
					"doucment luxor-search failed.q:[%s] result:[%s]",
					q, String.valueOf(resultArray)));
			String msg = LuxorTool.getErrorMessage(10103);
			result.put("error", msg);
			result.put("error_code", 10103);
			return result;
		}

		// The response is read as [statusArray, itemsArray], with one status object per component
		// and one flat list of items.
		JSONArray searchStatusArray = resultArray.optJSONArray(0);
		JSONArray searchResultArray = resultArray.optJSONArray(1);

		int limit = 0;
		int time = 0;
		int permit_rows = 0;
		int rows = 0;

		JSONArray limitFuncs = new JSONArray();

		// Counts are summed over all components, and any component whose rows exceed its limit is
		// listed in limitFuncs.
		for (int i = 0; i < searchStatusArray.length(); i++) {
			JSONObject searchStatus = searchStatusArray.optJSONObject(i);
			limit += searchStatus.optInt("limit", 0);
			time += searchStatus.optInt("time", 0);
			permit_rows += searchStatus.optInt("permit_rows", 0);
			rows += searchStatus.optInt("rows", 0);

			if (searchStatus.optInt("rows", 0) >  searchStatus.optInt("limit", 0)) {
				limitFuncs.put(searchStatus.optString("component"));
			}
		}

		result.put("limit", limit);
		result.put("time", time);
		result.put("permit_rows", permit_rows);
		result.put("rows", rows);
		result.put("limitFuncs", limitFuncs);
		result.put("searchStatus", searchStatusArray);
		int pageNum  = Math.max(1, LuxorTool.toInt(request.getParameter("pageNum"), 1));
		int numberPerPage = LuxorConfig.getInstance().getListNumberPerPage();
		// Pages are counted from permit_rows, not rows; 45 permit_rows at 20 per page gives 3
		// pages, and a requested page 5 is lowered to 3. With 0 permit_rows the page becomes 0.
		int pageCount = (int) Math.ceil((double)permit_rows / numberPerPage);
		if (pageNum > pageCount) {
			pageNum = pageCount;
		}

		result.put("page", pageNum);
		result.put("page_count", pageCount);
		result.put("items", parseItemsResult(request, searchResultArray));

		return result;
	}

	/**
	 * 空の検索結果を返却します。
	 */
	private JSONObject getEmptyResult(HttpServletRequest request) {
		JSONObject result = new JSONObject();

		int limit = 0;
		int time = 0;
		int permit_rows = 0;
		int rows = 0;
		JSONArray limitFuncs = new JSONArray();

		result.put("limit", limit);
		result.put("time", time);
		result.put("permit_rows", permit_rows);
		result.put("rows", rows);
		result.put("limitFuncs", limitFuncs);
		// permit_rows is 0 here, so pageCount is 0 and the page is always reported as 0.
		int pageNum  = Math.max(1, LuxorTool.toInt(request.getParameter("pageNum"), 1));
		int numberPerPage = LuxorConfig.getInstance().getListNumberPerPage();
		int pageCount = (int) Math.ceil((double)permit_rows / numberPerPage);
		if (pageNum > pageCount) {
			pageNum = pageCount;
		}

		result.put("page", pageNum);
		result.put("page_count", pageCount);

		return result;
	}

	/**
	 * 結果を統一的な形に変換します。
	 */
	public JSONArray parseItemsResult(HttpServletRequest request,
			JSONArray searchResultArray) {
		// IEのバージョンを判定する。
		setIsIE6(request);

		UnifiedSearchResultParser parser = new UnifiedSearchResultParser();
		for (int i = 0; i < searchResultArray.length(); i++) {
			JSONObject item = searchResultArray.optJSONObject(i);

			// Items whose application is not smartdb (case ignored), and items with other
			// components, are left as they are; an exception from one item is printed and the loop
			// moves on to the next.
			if ("smartdb".equalsIgnoreCase(item.optString("application"))) {

				try {
					LuxorClient.Component component = LuxorClient.Component.toComponent(item.optString("component"));
					if (LuxorClient.Component.binder == component) {
						// ビンダー
						parser.parseBinderItem(request, item);
					} else if (LuxorClient.Component.document == component) {
						// ドキュメント
						parser.parseDocumentItem(request, item);
					} else if (LuxorClient.Component.imp == component) {
						// 取込口
						parser.parseImpItem(request, item);
					} else if (LuxorClient.Component.process == component) {
						// ワークフロー
						parser.parseProcessItem(request, item);
					}
				} catch (BinderException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		// The same array instance is returned, carrying whatever the parser methods did to its
		// items.
		return searchResultArray;
	}

	/**
	 * 検索結果がエラーなどの場合にfalseを返却する。
	 */
	private boolean checkResultStatus(JSONArray resultArray) {
		// Only the first status object is checked, and a missing status reads as 0, which counts
		// as success.
		if (resultArray == null || resultArray.length() == 0) {
			return false;
		}
		JSONArray searchStatusArray = resultArray.optJSONArray(0);
		if (searchStatusArray.length() == 0) {
			return false;
		}
		if (searchStatusArray.optJSONObject(0).optInt("status") != 0) {
			return false;
		}

		return true;
	}
	/**
	 * IEのバージョンを判定する。
	 */
	private void setIsIE6(HttpServletRequest request) {
		// StringUtils.contains returns false for a null header, so a null request or a missing
		// User-Agent gives false.
		isIE6 = request != null
		&& StringUtils.contains(request.getHeader("User-Agent"), "MSIE 6");
	}

}
