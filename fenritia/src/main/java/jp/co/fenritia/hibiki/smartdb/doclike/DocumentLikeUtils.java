/*
 * Decides whether the like feature is on for a form, reads the like definitions kept as JSON in
 * the form's meta block, and adds per-record state from DocumentLikeDAO. The enabled check (meta
 * block present and like flag set) gates table setup and both definition readers. The record-aware
 * reader sets whether the logon user has added each like and how many times each like has been
 * given. Adding, removing and the paged user listing go straight to the DAO, with ONE_PAGE_NUM as
 * the page size.
 */
package jp.co.fenritia.hibiki.smartdb.doclike;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.lookfeel.MetaBlockUtil;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordImpl;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.TwoScalars;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class DocumentLikeUtils {

	/**
	 * Page size passed to the DAO by getDocumentLikeUser.
	 */
	public static final int ONE_PAGE_NUM = 20;

	/**
	 * 初期化
	 * 
	 * @param binder
	 * @param smartForm
	 * @throws Exception
	 */
	public static void initializeDocumentLike(Binder binder, SmartForm smartForm) throws Exception {
		// The like table for a binder is required only when its form has the feature on; otherwise
		// nothing happens.
		if (isDocumentLikeEnabled(smartForm)) {
			initializeDocumentLike(binder.getId());
		}
	}

	/**
	 * 初期化
	 * 
	 * @param binderId
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static void initializeDocumentLike(long binderId)
			throws SQLException, InterruptedException {
		// Creates or checks the like table for this one binder id.
		DocumentLikeDAO.requireLikeTable(binderId);
	}

	/**
	 * doclike機能が有効であるかを判定
	 * 
	 * @param form
	 * @return
	 */
	public static boolean isDocumentLikeEnabled(SmartForm form) {
		// A null form, or a form without a meta block, counts as disabled.
		if (form == null)
			return false;

		MetaBlock mb = form.findMetaBlock();
		if (mb == null)
			return false;

		return MetaBlockUtil.isEnableLike(mb);
	}

	/**
	 * 有効なdocumentLikeを取得
	 * 
	 * @param binder
	 * @param recordId
	 * @return
	 */
	public static List<DocumentLikeBean> getEnabledDocumentLike(Binder binder, long recordId,
			int logonId) throws Exception {
		// Returns null both when the feature is off and when the meta block holds no like data, so
		// callers must handle null as well as an empty list.
		if (!isDocumentLikeEnabled(binder.getSmartCabinet().getForm()))
			return null;

		MetaBlock meta = BinderService.singleton.requireMetablock(binder
				.getSmartCabinet().getForm());
		String likString = MetaBlockUtil.getLikeData(meta);
        if (likString != null) {
            // The like data is a JSON object whose "data" member holds the array text; only
            // elements with "enable" true become beans, and a missing "enable" counts as false.
            JSONArray array = JSONArray.fromString(new JSONObject(likString)
                    .optString("data"));
            List<DocumentLikeBean> results = new ArrayList<DocumentLikeBean>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				if (json.optBoolean("enable", false)) {
                    results.add(new DocumentLikeBean(json));
				}
			}
            // These DAO calls give the like ids the logon user has added on this record and a
            // count per like id. For example, with liked ids [2] and counts {1:5, 2:3}, bean 1
            // gets count 5 and stays not added, while bean 2 is marked added with count 3.
            List<Integer> likedIdList = DocumentLikeDAO.getLikedIdList(binder.getId(), recordId,
                    logonId);
			Map<Integer, Integer> likeCountMap = DocumentLikeDAO.getLikeCountMap(binder.getId(),
					recordId);
            for (DocumentLikeBean like : results) {
				if (likedIdList.contains(like.getId())) {
					like.setAdded(true);
				}
				// A like with no entry in the count map keeps the count the bean was built with.
				if (likeCountMap.get(like.getId()) != null) {
					like.setCount(likeCountMap.get(like.getId()));
				}
			}
            return results;
		}
		return null;
	}

    /**
     * Same parsing as the record-aware overload, but with no added flags or counts from the
     * database.
     */
    public static List<DocumentLikeBean> getEnabledDocumentLike(SmartForm form) {
        if (!isDocumentLikeEnabled(form))
            return null;

        MetaBlock meta = BinderService.singleton.requireMetablock(form);
        String likString = MetaBlockUtil.getLikeData(meta);
        if (likString != null) {
            JSONArray array = JSONArray.fromString(new JSONObject(likString)
                    .optString("data"));
            List<DocumentLikeBean> results = new ArrayList<DocumentLikeBean>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (json.optBoolean("enable", false)) {
                    results.add(new DocumentLikeBean(json));
                }
            }
            return results;
        }
        return null;
    }

	/**
	 * likeIdからlike設定データを取得
	 * 
	 * @param likeId
	 * @return
	 */
	public static DocumentLikeBean getDocumentLike(SmartForm form, int likeId) {
        // Searches only enabled definitions, so a disabled like id and an unknown one both give
        // null.
        List<DocumentLikeBean> list = getEnabledDocumentLike(form);
		if (list != null) {
            for (DocumentLikeBean like : list) {
				if (like.getId() == likeId)
					return like;
			}
		}
		return null;
	}

	/**
	 * likeデータを追加
	 * 
	 * @param binderId
	 * @param recordId
	 * @param likeId
	 * @return
	 */
	public static int addDocumentLike(long binderId, long recordId, int likeId, int logonId)
			throws Exception {
		return DocumentLikeDAO.insertDocumentLikeData(binderId, recordId, likeId, logonId);
	}

	/**
	 * likeデータを削除
	 * 
	 * @param binderId
	 * @param recordId
	 * @param likeId
	 * @return
	 */
	public static int removeDocumentLike(long binderId, long recordId, int likeId, int logonId)
			throws Exception {
		return DocumentLikeDAO.deleteDocumentLikeData(binderId, recordId, likeId, logonId);
	}

	public static void loadDocumentLikeData(DatabaseSession db, long binderId, int logonId,
			Collection<? extends DataRecord> records, List<DocumentLikeBean> list) throws Exception {
        // Record ids are boxed to Long so they match the keys of the DAO's result map.
        List<Long> recordIds = FluentIterable.from(records).transform(new Function<DataRecord, Long>() {
            @Override
            public Long apply(DataRecord input) {
                return Long.valueOf(input.getRecordId());
            }
        }).toList();
		
		Map<Long, List<DocumentLikeBean>> resultMap = DocumentLikeDAO.getLikeListtMap(db, binderId,
				logonId, recordIds, list);
        // Every record must be a DataRecordImpl or the cast throws; a record with no map entry
        // gets a null like list.
        for (DataRecord recrod : records) {
			((DataRecordImpl) recrod).setDocumentLikeList(resultMap.get(recrod.getRecordId()));
		}
	}

	public static TwoScalars<Integer, List<DocumentLikeUserBean>> getDocumentLikeUser(long binderId,
			long recordId, int likeId, String sortKey, int order, AccountList groups, Integer page)
			throws Exception {
		return DocumentLikeDAO.getDocumentLikeUser(binderId, recordId, likeId, sortKey, order,
				groups, page, ONE_PAGE_NUM);
	}
}
