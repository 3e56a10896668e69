/*
 * Holds the value of one document-link form item as a list of binder-ID and record-ID pairs. The
 * list is converted to several forms: the database rows read and written by getArrayData and
 * setArrayData, the comma-joined getValue string, the dash-joined toString form, and JSON. Each
 * DocLink loads its binder on first use through the BRD binder factory and fetches its record
 * through that binder's cabinet database, and getTitle combines the two. Every loader
 * (setArrayData, fromString) clears the list first, so a load replaces the value rather than
 * appending to it.
 */
package jp.co.fenritia.insuite.brd.cab;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.ArrayData;
import jp.co.fenritia.insuite.smartcab.impl.dao.ParamsDataBean;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>ファイル名:</b>
 * DocLinkData.java
 * <br />
 * <b>説明:</b>
 * 書庫アイテム「文書リンク」に対応したデータオブジェクト
 *
 */
public class DocLinkData extends ArrayData<ParamsDataBean> implements CacheableFormItemData, Serializable, Indexable {

	/**
	 * ロガー
	 */
	private static final Log log = LogFactory.getLog(DocLinkData.class);
	
	/**
	 * シリアルバージョン（シリアライズ用）
	 */
	private static final long serialVersionUID = 7755814446667700398L;

	/**
	 * DocLinkのリンク先を保存するクラス。
	 * 「文書リンク」１つに対応する。
	 */
	public static class DocLink implements Serializable, Cloneable {

		private static final long serialVersionUID = 3686723069547752132L;

		/**
		 * リンク先のバインダーID
		 */
		private Long binderId = null;

		/**
		 * バインダー内の文書あるいは中綴じデータのID。
		 * binderIdがバインダーを指している場合、
		 * このパラメータは０となる。
		 */
		private Long recordId = null;

		/**
		 * binderが設定されていない場合に、
		 * loadBinder()で読み込んだバインダー
		 */
		private Binder binder = null;

		/**
		 * recordIdから取得されたDataRecord
		 */
		private DataRecord record = null;

		/**
		 * Either ID may be null here; the binder and record fields stay unloaded until getBinder
		 * or getRecord is called.
		 */
		protected DocLink(Long binderId, Long recordId) {
			this.binderId = binderId;
			this.recordId = recordId;
		}

		protected Object clone() throws CloneNotSupportedException {
			// Only the two IDs are copied, so the clone loads its own binder and record on first
			// use instead of sharing the cached ones.
			return new DocLink(binderId, recordId);
		}

		/**
		 * 指しているバインダーのID
		 * @return
		 */
		public Long getBinderId() {
			return binderId;
		}

		/**
		 * 指しているバインダーのIDをセット
		 * @param binderId
		 */
		public void setBinderId(Long binderId) {
			this.binderId = binderId;
		}

		/**
		 * 指しているレコードのID
		 * @return
		 */
		public Long getRecordId() {
			return recordId;
		}

		/**
		 * 指しているレコードのIDをセット
		 * @param recordId
		 */
		public void setRecordId(Long recordId) {
			this.recordId = recordId;
		}

		/**
		 * 指しているバインダーをロード
		 * @return
		 * @throws BinderException
		 */
		public synchronized Binder getBinder() throws BinderException {
			if (binder == null) {
				// The binder is loaded once and then cached; a null binderId asks the factory for
				// ID 0. setBinderId does not clear this cache.
				binder = BRD.getBinderFactory().loadBinder(binderId != null ? binderId : 0);
			}
			return binder;
		}

		/**
		 * 指しているレコードデータを取得する
		 * @return
		 * @throws 取得できない場合
		 */
		public synchronized DataRecord getRecord() throws Exception {

			// The record is queried again on every call and overwrites the field; when the binder
			// or its cabinet is null the field is returned unchanged.
			Binder b = getBinder();
			if (b != null) {
				SmartCabinet cabinet = b.getSmartCabinet();
				if (cabinet != null) {

					// 書庫からrecordIdを使ってDataRecordを取得する
					SmartDatabase db = cabinet.getDatabase();
					long dataId = recordId != null ? recordId : 0;
					// Both branches load the record for the current request account; a
					// SmartDatabaseImpl uses its lazy-loading lookup instead of the generic get.
					if ( db instanceof SmartDatabaseImpl ){
						record = ((SmartDatabaseImpl) db).getLazyLoadingRecord(dataId, SessionValidator.getRequestAccount(), false);
					} else {
						record = db.get(dataId, SessionValidator.getRequestAccount(), null);
					}
				}
			}

			return record;
		}

		/**
		 * リンク先の文書のタイトル
		 */
		public String getTitle() {
			// Null is returned when the binder, its cabinet or the record is missing, when
			// recordId is 0, or when anything throws, in which case the error is logged.
			try {
				Binder b = getBinder();
				if (b == null || b.getSmartCabinet() == null) {
					return null;
				}

				DataRecord record = getRecord();
				if (record == null) {
					return null;
				}

				// Per the field comment, a recordId of 0 means the link points at the binder
				// itself, so there is no document title.
				if (recordId == 0) {
					log.error("invalid recordId(recordId==0).");
					return null;
				}
				return BinderService.singleton.getDefaultDocumentTitle(b, record);
			}
			catch (Exception e) {
				log.error("Failed to get document's DataRecord.", e);
			}

			return null;
		}
	}

	/**
	 * デフォルトコンストラクタ
	 */
	public DocLinkData() {
	}

	/**
	 * DocLinkの全ての指し先
	 */
	private final List<DocLink> docLinkList = new ArrayList<DocLink>();

	/**
	 * DocLinkの全ての指し先
	 * @return
	 */
	public List<DocLink> getDocLinkList() {
		// The live list is returned, so adding to it changes this value directly;
		// DocLinkItem.parseHttpFormParameters fills it this way.
		return this.docLinkList;
	}

	/**
	 * 値をクリアする
	 */
	public void clear() {
		docLinkList.clear();
	}

	/**
	 * フォームアイテムデータオブジェクトをクローンする。
	 */
	public FormItemData cloneData() {
		DocLinkData obj = new DocLinkData();
		copy(obj);
		for(int i = 0; i < this.docLinkList.size(); i++) {
			try {
				// Each link is cloned so the copy's IDs are independent of this object's and carry
				// no cached binder or record.
				obj.docLinkList.add((DocLink) this.docLinkList.get(i).clone());
			}
			catch (CloneNotSupportedException e) {
				log.fatal(e.getMessage(), e);
			}
		}
		return obj;
	}

	/**
	 * インデックス情報を取得する
	 * 
	 * @return インデックス情報
	 * @throws 取得できない場合
	 */
	public IndexInfo getIndexInfo() throws Exception {

		// 文字列項目として扱わないのでnullを返す
		return null;
	}

	/**
	 * データベースで保存される形式の値に変換して返す
	 */
	protected List<ParamsDataBean> getArrayData(FormItem formItem) {
		ArrayList<ParamsDataBean> data = new ArrayList<ParamsDataBean>(getDocLinkList().size());
		for (DocLink link : docLinkList) {

			Long recordId  = link.getRecordId();
			Long binderId  = link.getBinderId();

			String strRecordId = recordId != null ? recordId.toString() : null;
			String strBinderId = binderId != null ? binderId.toString() : null;

			// Example: binder 5, record 12 becomes ("12", "5", 5): record text, binder text and
			// binder number. A null binder becomes null text and the number 0.
			data.add(new ParamsDataBean(strRecordId, strBinderId, new BigDecimal(binderId != null ? binderId.longValue() : 0)));
		}
		return data;
	}

	/**
	 * データベースから読み出された形式の値からオブジェクトに設定
	 */
	protected void setArrayData(ArrayList<ParamsDataBean> data, FormItem formItem) {
		clear();
		for (ParamsDataBean params : data) {
			// The record ID is read from the param1 text and the binder ID from the param3 number;
			// param2 is not read back.
			Long recordId = params.getParam1() != null ? new Long(params.getParam1()) : null;
			Long binderId = params.getParam3() != null ? new Long(params.getParam3().longValue()) : null;
			getDocLinkList().add(new DocLink(binderId, recordId));
		}
	}

	/**
	 * データベースとのインターフェイス用
	 */
	public String getValue() {
		// Example: the links (5,12) and (7,0) give "5,12,7,0". A null ID appears as the text
		// "null". DocLinkItem parses this same format.
		StringBuilder buf = new StringBuilder();
		for (DocLink link : docLinkList) {
			if (buf.length() > 0) buf.append(",");
			buf.append(link.getBinderId());
			buf.append(",");
			buf.append(link.getRecordId());
		}
		return buf.toString();
	}

	protected String toString(FormItem item, Account account) {
		return this.toString();
	}

	/**
	 * The same pairs as getValue, but with a dash inside each pair, e.g. "5-12,7-0".
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (DocLink link : docLinkList) {
			if (buf.length() > 0) buf.append(",");
			buf.append(link.getBinderId());
			buf.append("-");
			buf.append(link.getRecordId());
		}
		return buf.toString();
	}

	public static DocLinkData fromString(DocLinkItem item, String string) {
		DocLinkData result = new DocLinkData();
		// Any parse failure is logged and an empty DocLinkData is returned instead of being
		// thrown.
		try {
			result.fromString(item, null, string);
		}
		catch (Exception e) {
			log.error("failed to parse string into DocLinkData: " + string, e);
			return new DocLinkData();
		}
		return result;
	}

	protected void fromString(FormItem formItem, Account account, String string) {
		clear();
		// Splitting on both ',' and '-' accepts the getValue and toString forms alike; "5-12,7-0"
		// becomes [5,12,7,0], read pairwise.
		String[] ids = StringUtils.split(string, ",-");
		if (ids == null || ids.length == 1) {
			return;
		}
		for (int i = 0; i < ids.length; i += 2) {
			Long binderId  = Long.valueOf(ids[i]);
			Long docId = Long.valueOf(ids[i + 1]);
			addDocLink(binderId, docId);
		}
	}

	public void addDocLink(long binderId, long recordId) {
		// The primitive parameters are boxed, so links added this way never hold null IDs.
		docLinkList.add(new DocLink(binderId, recordId));
	}

	public JSONObject toJSONObject() {

		List<JSONObject> docLinkList = new ArrayList<JSONObject>();
		// Each entry's title comes from getTitle, so building the JSON loads a binder and a record
		// for every link.
		for (DocLink docLink : getDocLinkList()) {
			//bid, did
			docLinkList.add(new JSONObject().put("binderId", docLink.getBinderId()).put("recordId", docLink.getRecordId()).put("title", docLink.getTitle()));
		}

		return super.toJSONObject().put("value", getValue()).put("docLinkList", docLinkList);
	}

	@Override
	public boolean isNull() {
		// Blank only when there are no links, because each link adds at least its two ID texts to
		// getValue.
		return StringUtils.isBlank(getValue());
	}

	@Override
	public boolean isEmpty() {
		if ( this.getDocLinkList().size() == 0 ) {
			return true;
		}
		return false;
	}
}
