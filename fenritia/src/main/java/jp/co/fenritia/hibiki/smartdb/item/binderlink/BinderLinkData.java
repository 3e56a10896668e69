/*
 * Holds the binder links of one form item value as a list of BinderLink objects, each wrapping a
 * binder ID. It converts that list to and from the forms the framework uses: a comma-separated ID
 * string, ParamsDataBean rows, search index text, display text and JSON. fromString and
 * setArrayData clear the list first, so each replaces the whole value. The display, index and JSON
 * outputs resolve each ID through BinderLink.getBinder, which loads the binder on every call, and
 * treat a link that cannot be resolved as missing rather than failing.
 */
package jp.co.fenritia.hibiki.smartdb.item.binderlink;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.dao.ArrayData;
import jp.co.fenritia.insuite.smartcab.impl.dao.ParamsDataBean;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 関帳リンク用フォームアイテムデータ.<br>
 * 
 * 
 */
public class BinderLinkData extends ArrayData<ParamsDataBean> implements CacheableFormItemData, Serializable, Indexable {
	/**
	 * ログ
	 */
	private static final Log log = LogFactory.getLog(BinderLinkData.class);

	/**
	 * シリアル ID.
	 */
	private static final long serialVersionUID = -4727276654889426205L;

	/**
	 * 関帳とのリンク.<br>
	 * 
	 */
	public static class BinderLink implements Serializable, Cloneable {

		/**
		 * シリアル ID.
		 */
		private static final long serialVersionUID = -2675945786657984498L;

		/**
		 * 関帳のID
		 */
		private Long binderId = null;

		/**
		 * コンストラクタ.<br>
		 * 
		 * @param binderId 関帳のID
		 */
		protected BinderLink(Long binderId) {
			this.binderId = binderId;
		}

		/**
		 * 関帳のIDを返します.<br>
		 * 
		 * @return 関帳のID
		 */
		public Long getBinderId() {
			return this.binderId;
		}

		/**
		 * 関帳のIDを設定します.<br>
		 * 
		 * @param binderId 関帳のID
		 */
		public void setBinderId(Long binderId) {
			this.binderId = binderId;
		}

		/**
		 * 関帳を取得します.<br>
		 * タイプ1以外の関帳の場合は null を返します.
		 * 
		 * @return 関帳
		 */
		public synchronized Binder getBinder() throws BinderException {
			// A null ID is passed to the loader as 0. A loaded binder whose type is not
			// TYPE_BINDER is turned into null, so callers handle it the same way as a binder that
			// does not exist.
			Binder binder = BRD.getBinderFactory().loadBinder(binderId != null ? binderId.longValue() : 0);
			if (binder != null && binder.getType() != Binder.TYPE_BINDER) {
				return null;
			}
			return binder;
		}

		/**
		 * データをコピーした新しいオブジェクトを生成して返します.<br>
		 * 
		 * @return 複製
		 * @throws CloneNotSupportedException オブジェクトの生成に失敗
		 */
		protected Object clone() throws CloneNotSupportedException {
			// Only the ID is copied, and Long is immutable, so the copy shares no mutable state
			// with this link.
			BinderLink obj = new BinderLink(binderId);
			return obj;
		}

	}

	/**
	 * 関帳へのリンク.<br>
	 * 
	 */
	private final List<BinderLink> binderLinkList = new ArrayList<BinderLink>();

	/**
	 * デフォルトコンストラクタ.<br>
	 * 
	 * <p> 自クラスのインスタンスを生成します. <p>
	 */
	public BinderLinkData() {
	}

	/**
	 * 関帳リンクリストを取得します.<br>
	 * 
	 * @return 関帳リンクリスト
	 */
	public List<BinderLink> getBinderLinkList() {
		// The live list is returned, so changes made through it alter this value directly.
		return this.binderLinkList;
	}

	/**
	 * 関帳リンクを追加します.
	 * 
	 * @param binderId 関帳ID
	 */
	public void addBinderLink(long binderId) {
		this.binderLinkList.add(new BinderLink(binderId));
	}

	/**
	 * 文字列からデータをセットします.<br>
	 * 
	 * @param formItem フォームアイテム
	 * @param account アカウント
	 * @param value 値
	 * @throws Exception 設定失敗
	 */
	protected void fromString(FormItem formItem, Account account, String value) throws Exception {
		clear();

		// StringUtils.split returns null for a null value and drops empty tokens, so null leaves
		// the list empty and "5,,7" yields links 5 and 7; a token such as "x" makes Long.valueOf
		// throw NumberFormatException, leaving only the links added before it.
		String[] ids = StringUtils.split(value, ",");
		if (ids == null) {
			return;
		}
		for (String id : ids) {
			Long binderId = Long.valueOf(id);
			addBinderLink(binderId);
		}
	}

	/**
	 * 値を配列に変換 する.<br>
	 * 
	 * @return 値の配列
	 */
	protected List<ParamsDataBean> getArrayData(FormItem formItem) {
		// Each link becomes one row with the ID string as the first two arguments and the ID as a
		// BigDecimal; link 42 gives ("42", "42", 42), and a null ID gives null, null and 0.
		ArrayList<ParamsDataBean> data = new ArrayList<ParamsDataBean>(this.binderLinkList.size());
		for (BinderLink link : this.binderLinkList) {
			Long binderId = link.getBinderId();
			String strBinderId = (binderId != null) ? binderId.toString() : null;
			data.add(new ParamsDataBean(strBinderId, strBinderId, new BigDecimal(binderId != null ? binderId.longValue() : 0)));
		}
		return data;
	}

	/**
	 * 配列からデータをセットします.<br>
	 * 
	 * @param data 配列
	 */
	protected void setArrayData(java.util.ArrayList<ParamsDataBean> data, FormItem formItem) {
		clear();
		for (ParamsDataBean params : data) {
			// Only param1 is read back; a null param1 restores a link with a null ID, and a
			// non-numeric one makes new Long throw NumberFormatException after the list was
			// already cleared.
			Long binderId = (params.getParam1() != null) ? new Long(params.getParam1()) : null;
			this.binderLinkList.add(new BinderLink(binderId));
		}
	}

	/**
	 * 値を CSV 用に文字列化 する.<br>
	 * 
	 * @return 文字列
	 */
	protected String toString(FormItem item, Account account) {
		return toString();
	}

	/**
	 * 文字列化 する.<br>
	 * 
	 * @return 文字列
	 */
	public String toString() {
		// Example: links 5, null and 7 give "5,null,7", because appending a null Long writes the
		// text null; an empty list gives an empty string.
		StringBuilder buf = new StringBuilder();
		for (BinderLink link : this.binderLinkList) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append(link.getBinderId());
		}
		return buf.toString();
	}

	public String binderNameToString() {
		HibikiMessageTool tool = new HibikiMessageTool();

		StringBuilder buf = new StringBuilder();
		for (BinderLink link : this.binderLinkList) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			Binder binder = null;
			try {
				// A BinderException is only logged, so the link falls through to the placeholder
				// text exactly like a missing binder.
				binder = link.getBinder();
			} catch (BinderException e) {
				log.error("Failed get binder from binderlink." + e);
			}
			if (binder != null) {
				buf.append(binder.getName());
			} else {
				// Unresolved links still take a slot with the message text, so the output has one
				// entry per link in list order.
				buf.append(tool.get("smartcab.item.BinderLink.text.noBinder", "BRD"));
			}

		}
		return buf.toString();
	}

	/**
	 * データをクリアします.
	 */
	public void clear() {
		binderLinkList.clear();
	}

	/**
	 * オブジェクトの複製を返します.
	 *
	 * @return オブジェクトの複製
	 */
	public FormItemData cloneData() {
		BinderLinkData obj = new BinderLinkData();
		// Each link is cloned so later changes to the copy's list or IDs do not reach this object.
		super.copy(obj);
		for (int i = 0; i < binderLinkList.size(); i++) {
			try {
				obj.binderLinkList.add((BinderLink) binderLinkList.get(i).clone());
			} catch (CloneNotSupportedException e) {
				log.fatal(e.getMessage(), e);
			}
		}
		return obj;
	}

	/**
	 * 索引情報を返します.<br>
	 *
	 * @return 索引情報
	 * @throws Exception 取得失敗
	 */
	public IndexInfo getIndexInfo() throws Exception {
		IndexInfo indexInfo = createIndexInfo();
		for (BinderLink link : this.binderLinkList) {
			Binder binder = null;
			try {
				binder = link.getBinder();
			} catch (BinderException e) {
				log.error("Failed get binder from binderlink." + e);
			}
			// Unresolved links add nothing; a resolved binder adds its name and its phonetic name
			// as two separate index strings.
			if (binder != null) {
				indexInfo.addString(binder.getName());
				indexInfo.addString(binder.getPhoneticName());
			}
		}
		return indexInfo;
	}

	/**
	 * 関帳のパンくずリストを取得します. 複数の関帳は半角スペースでつなげます.
	 * @param type 表示形式
	 * @return パンくずリスト<br>
	 * 1: フル階層<br>
	 * 2: 親の関帳と関帳<br>
	 * それ以外: 関帳のみ<br>
	 */
	public String getBreadcrumbList(int type) {
		HibikiMessageTool tool = new HibikiMessageTool();

		StringBuffer path = new StringBuffer();
		List<BinderLink> binders = this.getBinderLinkList();
		
		for(BinderLink link : binders) {
			
			if(path.length() > 0) {
				path.append(" ");
			}
			
			Binder binder = null;
			try {
				binder = link.getBinder();
			} catch (BinderException e) {
				log.error("Failed get binder from binderlink." + e);
			}
			if (binder != null) {

				// Example for binder C under B under A: type 1 gives "A>>B>>C", type 2 gives
				// "B>>C", and any other type gives "C"; a binder with no parent gives just its
				// name for every type.
				if(1==type) {
					path.append(findParent(binder));
				} else if(2==type) {
					path.append((binder.getParent()!=null)?binder.getParent().getName() + ">>":"");
					path.append(binder.getName());
				} else {
					path.append(binder.getName());
				}
			} else {
				path.append(tool.get("smartcab.item.BinderLink.text.noBinder", "BRD"));
			}

		}
		return path.toString();
	}

	private String findParent(Binder binder) {
		// Recurses up the parent chain first, so the root name comes first and the binder's own
		// name last.
		return (binder.getParent() != null) ? findParent(binder.getParent()) + ">>" + binder.getName() : binder.getName();
	}

	public JSONObject toJSONObject(Binder binder) {
		// 不可視なら見れないように
		Account account = SessionValidator.getRequestAccount();
		boolean isVisible = true;
		// With no request account the binder is reported visible; otherwise the binder's authority
		// checker decides for that account.
		if (account != null) {
			isVisible = binder.getAuthorityChecker(account).isVisible();
		}
		JSONObject jsonObj = new JSONObject().put("id", binder.getId()).put("name", binder.getName()).put("type", binder.getType()).put("visible", isVisible);
		Binder parent = binder.getParent();
		if (parent != null) {
			// Each ancestor is serialized recursively with its own visibility flag, giving nested
			// parent objects up to the root.
			jsonObj.put("parent", toJSONObject(parent));
		}
		return jsonObj;
	}

	/* (non-Javadoc)
	 * @see jp.co.fenritia.insuite.smartcab.impl.dao.ArrayData#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		List<JSONObject> binderLinkList = new ArrayList<JSONObject>();
		for (BinderLink binderLink : getBinderLinkList()) {
			try {
				Binder b = binderLink.getBinder();
				// Only links whose binder resolves are emitted; adding the object before putting
				// "binder" into it still works because the list holds the same object.
				if (b != null) {
					JSONObject jsonObj = new JSONObject().put("binderId", binderLink.getBinderId());
					binderLinkList.add(jsonObj);
					jsonObj.put("binder", toJSONObject(b));
				}
			} catch (BinderException e) {
				log.error("Failed get binder from binderlink." + e);
			}
		}

		return super.toJSONObject().put("binderLinkList", binderLinkList);
	}

	@Override
	public boolean isEmpty() {
		// Only an empty list counts as empty; links whose binders no longer exist still count as
		// content.
		if (getBinderLinkList().size() == 0) {
			return true;
		}
		return false;
	}

}
