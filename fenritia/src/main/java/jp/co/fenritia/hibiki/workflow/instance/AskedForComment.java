/*
 * Records one request for comments that a principal makes on an activity, with the row number of
 * the item selection and one AskedForCommenter per asked account. Each commenter carries a waiting
 * or finished status, and the list getters filter on it to report who still owes an answer.
 * Lookups and ordering work on a fresh AccountList built from the commenters on each call. toBean
 * and fromBean convert the principal, commenters and row number to and from a plain map for XML
 * storage.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * 依頼コメント保存用クラス
 */
public class AskedForComment implements XMLEncodable, Comparable<AskedForComment> {
	/** シリアル*/
	private static final long serialVersionUID = -542291477365423741L;
	/** アクティビティID */
	public long activityId = 0;
	/** 依頼者 アカウント情報 */
	private Account principal;
	/** アイテム選択保存用 ROW NUMBER*/
	private int rowNumber = 0;
	/** 依頼コメント(複数) */
	private List<AskedForCommenter> commenters =
			new ArrayList<AskedForCommenter>();

	/**
	 * デフォルトコンストラクタ
	 */
	public AskedForComment() {
	}

	/**
	 * 引数付きコンストラクタ
	 *
	 * @param activityId アクティビティID
	 * @param principal 依頼者 アカウント
	 * @param commenters 依頼コメント(複数)
	 */
	public AskedForComment(long activityId, int rowNumber, Account principal,
	                       AccountList commenters, String message) {
		this.activityId = activityId;
		this.rowNumber = rowNumber;
		this.principal = principal;
		// Every account passed in becomes a waiting commenter that shares this request's activity
		// id, principal, row number and message. A null or empty list leaves no commenters.
		if (commenters != null && commenters.size() > 0) {
			for (int i = 0; i < commenters.size(); i++) {
				this.commenters.add(
						new AskedForCommenter(activityId, principal, rowNumber, commenters.getAccount(i),
								AskedForCommenter.COMMENT_STATUS_WAITING, message)
				);
			}
		}
	}

	/**
	 * 依頼コメントの追加
	 * @param commenter 追加コメンター
	 */
	public void addCommenter(AskedForCommenter commenter) {
		// setCommenters may store null, so the list is recreated before adding.
		if (commenters == null) {
			commenters =
					new ArrayList<AskedForCommenter>();
		}
		commenters.add(commenter);
	}

	/**
	 * 依頼コメントアカウント取得
	 * @return 依頼コメントアカウント
	 */
	public AccountList getCommenterList() {
		// A new list is built on every call, so adding to or removing from the returned list
		// leaves the commenters unchanged.
		AccountList lst = new AccountList();
		for (AskedForCommenter commenter : commenters) {
			lst.add(commenter.getCommenter());
		}
		return lst;
	}

	/**
	 * 未回答コメントアカウント取得
	 * @return 未回答コメントアカウント
	 */
	public AccountList getWaitingCommenterList() {
		AccountList lst = new AccountList();
		for (AskedForCommenter commenter : commenters) {
			if (commenter.getCommentStatus().equals(AskedForCommenter.COMMENT_STATUS_WAITING)) {
				lst.add(commenter.getCommenter());
			}
		}
		return lst;
	}

	/**
	 * 回答済コメントアカウント取得
	 * @return 回答済コメントアカウント
	 */
	public AccountList getFinishedCommenterList() {
		AccountList lst = new AccountList();
		for (AskedForCommenter commenter : commenters) {
			if (commenter.getCommentStatus().equals(AskedForCommenter.COMMENT_STATUS_FINISHED)) {
				lst.add(commenter.getCommenter());
			}
		}
		return lst;
	}

	/**
	 * @return activityId
	 */
	public long getActivityId() {
	    return activityId;
	}

	/**
	 * @param activityId セットする activityId
	 */
	public void setActivityId(long activityId) {
	    this.activityId = activityId;
	}

	/**
	 * @return principal
	 */
	public Account getPrincipal() {
	    return principal;
	}

	/**
	 * @param principal セットする principal
	 */
	public void setPrincipal(Account principal) {
	    this.principal = principal;
	}

	/**
	 * @return commenters
	 */
	public List<AskedForCommenter> getCommenters() {
	    return commenters;
	}

	/**
	 * @param commenters セットする commenters
	 */
	public void setCommenters(List<AskedForCommenter> commenters) {
	    this.commenters = commenters;
	}

	/**
	 * @return rowNumber
	 */
	public int getRowNumber() {
		return rowNumber;
	}

	/**
	 * @param rowNumber セットする rowNumber
	 */
	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	/**
	 * 引数のAccountが、コメンター配列に存在するかを返す
	 * @param users 要素数分のコメンター
	 * @param user 存在チェック対象のアカウント
	 * @return true:存在する false:存在しない
	 */
	public static boolean contains(AskedForComment[] users, Account user) {
		// A null array or account gives false. Otherwise the result is true as soon as any request
		// in the array lists the account as a commenter.
		if (users == null || user == null) {
			return false;
		}
		for (AskedForComment com : users) {
			if (com.getCommenterList().contains(user)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Commenterを削除する
	 * @param accountId アカウントID
	 */
	public void removeCommenter(int accountId, int rowNumber) {
		// Only the first commenter matching both the account id and the row number is removed. The
		// break stops the search, so any duplicates remain.
		for (int i =0; i < commenters.size(); i++) {
			if (commenters.get(i).getCommenterId() == accountId
					&& commenters.get(i).getRowNumber() == rowNumber) {
				commenters.remove(i);
				break;
			}
		}
	}

	/**
	 * 引数のアカウントを、自身のコメンター配列に持っているかどうかを返す
	 * @param user 存在チェック対象のアカウント
	 * @return true:存在する false:存在しない
	 */
	public boolean contains(Account user) {
		if (user == null) {
			return false;
		}
		if (getCommenterList().contains(user)) {
			return true;
		}
		return false;
	}

	/**
	 * 引数のユーザIDを、自身のコメンター配列に持っているかどうかを返す
	 * @param userId 存在チェック対象のユーザID
	 * @return true:存在する false:存在しない
	 */
	public boolean contains(int userId) {
		if (getCommenterList().contains(userId)) {
			return true;
		}
		return false;
	}

	/* ______________ Comparable interface ______________ */
	/**
	 * 比較メソッド
	 * @param o 比較対象のオブジェクト
	 * @return 比較結果
	 */
	@Override
	public int compareTo(AskedForComment o) {
		// A null argument sorts before this one; otherwise the two commenter account lists are
		// compared.
		if (o == null) {
			return 1;
		}
		return getCommenterList().compareTo(o.getCommenterList());
	}

	/* ______________ XMLEncodable interface ______________ */
	/* (非 Javadoc)
	 * toBeanのオーバーライド
	 * @see jp.co.fenritia.hibiki.workflow.util.XMLEncodable#toBean()
	 */
	@Override
	public Map<String, Object> toBean() {
		Map<String, Object> m =
				new HashMap<String, Object>();
		// The principal is stored as its id and name in string form. The activity id is not
		// written, so a round trip keeps whatever activity id the receiving object already holds.
		if (principal != null) {
			m.put("principal", String.valueOf(principal.getId()));
			m.put("principalName", String.valueOf(principal.getName()));
		}
		List<Object> commentersList =
				new ArrayList<Object>();
		if (commenters != null) {
			for (AskedForCommenter commenter : commenters) {
				commentersList.add(commenter.toBean());
			}
			m.put("commenters", commentersList);
		}
		m.put("rowNumber", rowNumber);
		return m;
	}

	/* (非 Javadoc)
	 * fromBeanのオーバーライド
	 * @see jp.co.fenritia.hibiki.workflow.util.XMLEncodable#fromBean(java.util.Map)
	 */
	@Override
	public void fromBean(Map<String, Object> bean) {
		// The stored id string is turned back into an account through AccountList, taking its
		// first entry. An empty result leaves the current principal unchanged.
		if (bean.get("principal") != null) {
			AccountList principalAccounts =
					new AccountList((String)bean.get("principal"));
			if (principalAccounts != null && principalAccounts.size() > 0) {
				principal =
						principalAccounts.getAccount(0);
			}
		}
		// Commenters are replaced only when the key is present, each entry restored through
		// AskedForCommenter.fromBean; when a key is absent, the existing value is kept.
		if (bean.get("commenters") != null) {
			commenters =
					new ArrayList<AskedForCommenter>();
			if (bean.get("commenters") != null) {
				for (Map<String, Object> data : (List<Map<String, Object>>)bean.get("commenters")) {
					AskedForCommenter commenter =
							new AskedForCommenter();
					commenter.fromBean(data);
					commenters.add(commenter);
				}
			}
		}
		if (bean.get("rowNumber") != null) {
			// Expects the value as an Integer, which is the form toBean writes.
			rowNumber = (Integer)bean.get("rowNumber");
		}
	}

}
