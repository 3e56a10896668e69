/*
 * Reads and writes the comments attached to a SmartDB document record. getComments takes the
 * comment-area data stored under item id 9001 in the record and wraps each entry as an
 * APIDocumentComment. saveComment writes a new entry under the same item id and queues it for
 * indexing. deleteComment removes an entry only when the requesting account registered it. Both
 * write paths go through AccessibleWrapper, a CommentAreaData subclass, and each opens its own
 * database session and closes it in a finally block.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.api.common.account.HbkAccountCache;
import jp.co.fenritia.hibiki.smartdb.api.APIDocument;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIDocument;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.CommentAreaData;
import jp.co.fenritia.insuite.brd.CommentAreaItem;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.search.IndexWatcher;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;

import org.apache.commons.dbutils.ResultSetHandler;

/**
 * APIDocumentに対する拡張機能の呼び出しサポートクラス
 */
public class APIDocument_CommentSupport {
	
	/**
	 * コメント取得
	 * @param doc
	 * @return
	 */
	public static List<APIDocumentComment> getComments(APIDocument doc) {
		// The cast assumes a ServerAPIDocument; any other APIDocument implementation throws
		// ClassCastException here.
		ServerAPIDocument d = (ServerAPIDocument)doc;
		DataRecord rec = d.getDataRecord();
		// Item 9001 is the same id that saveComment writes under. A record without that item gives
		// an empty list, not null.
		CommentAreaData cd = (CommentAreaData)rec.getData(9001);
		if (cd == null) {
			return Collections.emptyList();
		}
		
		List<CommentAreaData.Comment> comments = cd.getCommentList();
		if (comments == null || comments.isEmpty()) {
			return Collections.emptyList();
		}
		
		// All wrappers share one account cache. Account lookup is deferred until getRegAccount is
		// called and is not done while the list is built.
		HbkAccountCache accounts = HbkAccountCache.getCache();
		List<APIDocumentComment> result = new ArrayList<APIDocumentComment>(comments.size());
		for (CommentAreaData.Comment comment : comments) {
			result.add(new Comment(accounts, comment));
		}
		return result;
	}
	
	/**
	 * API表現でのコメント。
	 * 既に無効になっている場合の振る舞いは保証しない
	 */
	static class Comment implements APIDocumentComment {
		private final CommentAreaData.Comment comment;
		private final HbkAccountCache accounts;
		Comment(HbkAccountCache accounts, CommentAreaData.Comment comment) {
			this.comment = comment;
			this.accounts = accounts;
		}

		@Override
		public String getComment() {
			return comment.getContent();
		}
		@Override
		public jp.co.fenritia.hibiki.api.common.account.Account getRegAccount() {
			// Resolves the stored registrant id through the cache at call time, so the Account
			// comes from the cache's current state.
			return accounts.getAccount(comment.getRegAccountId());
		}
		@Override
		public Date getRegDate() {
			return comment.getRegDate();
		}

		@Override
		public String getTitle() {
			return comment.getTitle();
		}
		@Override
		public String toString() {
			return getRegDate() + " " + getRegAccount().getName() + " " + getTitle() + "\n" + getComment();
		}
		@Override
		public long getCommentId() {
			return comment.getCommentId();
		}
	}
	
	/**
	 * {@link CommentAreaData}のコメント登録・削除処理を呼び出すためのラッパー
	 * 
	 */
	static class AccessibleWrapper extends CommentAreaData {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Both helpers forward to CommentAreaData with null in the slots the REST layer does not
		 * fill. deleteComment also passes null for the updating account.
		 */
		void insertComment(DatabaseSession db, CommentAreaData.Comment comment, Account updator) throws SQLException {
			super.insertComment(db, null, comment, updator);
		}

		void deleteComment(DatabaseSession db, long commentId) throws SQLException {
			super.deleteComment(db, null, commentId, null);
		}
	}
	
	/**
	 * コメント投稿
	 * @return コメントID
	 */
	public static long saveComment(APIDocument doc, String title,  String comment) {
		long recordId = doc.getRecordId();
		long binderId = doc.getBinderId();
		CommentAreaItem item = CommentAreaItem.createInstance();
		// Item id 9001 and def id 0 must match what getComments reads back; otherwise the new
		// comment is stored under a different item.
		item.setId(9001);
		item.setDefId(0);
		Account account = SessionValidator.getRequestAccount();
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			SmartDatabase database = ServerService.getDatabase(binderId);
			AccessibleWrapper commentData = new AccessibleWrapper();
			// The signature binds the wrapper to database, record and item, and it has to be set
			// before insertComment runs.
			commentData.setSignature(database.getId(), recordId, item.getId(), item.getDefId());
			
			CommentAreaData.Comment bean = new CommentAreaData.Comment();
			bean.setRegAccount(account);
			bean.setRegDate(new Date());
			bean.setContent(comment);
			bean.setTitle(title);
			commentData.insertComment(db, bean, account);

			// Indexing is queued after the insert, through a runner on the same session.
			IndexWatcher.addToQueue(new DatabaseSessionQueryRunner(db), commentData);
			
			// Returns the comment id that the bean holds after insertComment has run.
			return bean.getCommentId();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			db.close();
		}
	}
	
	/**
	 * コメント削除
	 * @param commentId
	 */
	public static void deleteComment(long commentId) {
		DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
		try {
			// 検証用
			Integer mid = new DatabaseSessionQueryRunner(db).query("SELECT REG_ACCOUNT FROM TBL_CAB_COMMENTS WHERE COMMENT_ID = ? AND DEL_FLAG=0" , ImprovedScalarHandler.integerHandler, commentId);
			if (mid == null) {
				return;
			}
			// Only the registering account may delete. The SecurityException is caught below and
			// reaches the caller wrapped in a RuntimeException.
			if (mid.intValue() != SessionValidator.getRequestAccount().getId()) {
				throw new SecurityException("cannot delete other people's comments");
			}
			
			AccessibleWrapper commentData = new AccessibleWrapper();
			commentData.deleteComment(db, commentId);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			db.close();
		}
	}
}
