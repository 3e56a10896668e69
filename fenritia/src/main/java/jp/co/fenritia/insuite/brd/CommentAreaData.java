/*
 * Holds the comments attached to one record's comment-area item, which are stored as rows of
 * TBL_CAB_COMMENTS. The comment list loads lazily: either _load or the first getCommentList call
 * runs loadComments, which fills commentList newest first. getLastPostDate, getIndexInfo and
 * cloneData then read that cached list. insertComment and deleteComment write straight through the
 * given DatabaseSession and leave the cached list unchanged, and _save writes nothing. The shared
 * static DAO answers only which records have undeleted comments.
 */
package jp.co.fenritia.insuite.brd;

import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.DbString;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The database id, record id and item id come from the AbstractFormItemData base class, and every
 * query here filters on them.
 */
public class CommentAreaData extends AbstractFormItemData implements
		CacheableFormItemData, Indexable {
	private static final long serialVersionUID = 7464007055578176881L;
	private static final Log log = LogFactory.getLog(CommentAreaData.class);

	/**
	 * A row bean for one comment. The underscore setters take any Number so that the row mapper
	 * can fill them from columns such as COMMENT_ID or REG_ACCOUNT, whatever numeric type the
	 * driver returns, and the String date setters parse the stored text form.
	 */
	public static class Comment {
		private long commentId = 0;
		private long dbId = 0;
		private long recordId = 0;
		private int itemId = 0;
		private String title = null;
		private String content = null;
		private int score = 0;
		private int updAccountId = 0;
		private String updAccountName = null;
		private Date updDate = null;
		private int regAccountId = 0;
		private String regAccountName = null;
		private Date regDate = null;

		/**
		 * Fetched once when the class initializes and shared by every Comment; getRegAccount uses
		 * it to look accounts up.
		 */
		private static AccountManager accountManager = Application
				.getHibikiApplication().getAccountManager();

		public long getCommentId() {
			return commentId;
		}

		public void setCommentId(long commentId) {
			this.commentId = commentId;
		}

		/**
		 * A null argument throws NullPointerException, as it does in each of the other Number
		 * setters.
		 */
		public void setComment_id(Number commentId) {
			this.commentId = commentId.longValue();
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public long getDbId() {
			return dbId;
		}

		public void setDbId(long dbId) {
			this.dbId = dbId;
		}

		public void setDb_id(Number db_id) {
			dbId = db_id.longValue();
		}

		public int getItemId() {
			return itemId;
		}

		public void setItemId(int itemId) {
			this.itemId = itemId;
		}

		public void setItem_id(Number itemId) {
			this.itemId = itemId.intValue();
		}

		public long getRecordId() {
			return recordId;
		}

		public void setRecordId(long recordId) {
			this.recordId = recordId;
		}

		public void setRecord_id(Number recordId) {
			this.recordId = recordId.longValue();
		}

		public int getRegAccountId() {
			return regAccountId;
		}

		/**
		 * Any exception thrown by the account lookup is swallowed, and null is returned instead.
		 */
		public Account getRegAccount() {
			try {
				return accountManager.getAccountInstance(getRegAccountId());
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * The name is taken in the current request's locale, and a null account resets the id to 0
		 * and the name to null.
		 */
		public void setRegAccount(Account regAccount) {
			if (regAccount != null) {
				setRegAccountId(regAccount.getId());
				setRegAccountName(regAccount
						.getName(SessionValidator.getRequestLocale()));
			} else {
				setRegAccountId(0);
				setRegAccountName(null);
			}
		}

		public void setRegAccountId(int regAccountId) {
			this.regAccountId = regAccountId;
		}

		public void setReg_account(Number mid) {
			this.regAccountId = mid.intValue();
		}

		public String getRegAccountName() {
			return regAccountName;
		}

		public void setRegAccountName(String regAccountName) {
			this.regAccountName = regAccountName;
		}

		public Date getRegDate() {
			return regDate;
		}

		public void setRegDate(Date regDate) {
			this.regDate = regDate;
		}

		/**
		 * Parses the text that insertComment stores through DateUtil.serializeDate.
		 */
		public void setReg_date(String date) {
			regDate = DateUtil.parseDateString(date);
		}

		public int getScore() {
			return score;
		}

		/**
		 * Accepts any Number; the int value is kept.
		 */
		public void setScore(Number score) {
			this.score = score.intValue();
		}

		/**
		 * Stores the int as given, whereas the Number overload above converts through intValue.
		 */
		public void setScore(int score) {
			this.score = score;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getUpdAccountId() {
			return updAccountId;
		}

		public void setUpd_account(Number mid) {
			this.updAccountId = mid.intValue();
		}

		public void setUpdAccount(Account updAccount) {
			if (updAccount != null) {
				setUpdAccountId(updAccount.getId());
				setUpdAccountName(updAccount
						.getName(SessionValidator.getRequestLocale()));
			} else {
				setUpdAccountId(0);
				setUpdAccountName(null);
			}
		}

		public void setUpdAccountId(int updAccountId) {
			this.updAccountId = updAccountId;
		}

		public String getUpdAccountName() {
			return updAccountName;
		}

		public void setUpdAccountName(String updAccountName) {
			this.updAccountName = updAccountName;
		}

		public Date getUpdDate() {
			return updDate;
		}

		public void setUpd_date(String date) {
			this.updDate = DateUtil.parseDateString(date);
		}

		public void setUpdDate(Date updDate) {
			this.updDate = updDate;
		}

		/**
		 * A field-by-field copy: the Date objects are shared with the original, not duplicated.
		 */
		public Comment cloneComment() {
			Comment comment = new Comment();
			comment.commentId = this.commentId;
			comment.content = this.content;
			comment.dbId = this.dbId;
			comment.itemId = this.itemId;
			comment.recordId = this.recordId;
			comment.regAccountId = this.regAccountId;
			comment.regAccountName = this.regAccountName;
			comment.regDate = this.regDate;
			comment.score = this.score;
			comment.title = this.title;
			comment.updAccountId = this.updAccountId;
			comment.updAccountName = this.updAccountName;
			comment.updDate = this.updDate;
			return comment;
		}
	}

	/**
	 * Null means the list has not been loaded yet, while an empty list means it loaded and found
	 * no comments.
	 */
	private List<Comment> commentList = null;

	/**
	 * The sequence name passed to getNextSequentialNumber when insertComment needs a new comment
	 * id.
	 */
	private static final String SEQ_COMMENT_ID = "cab_comment_id";

	public int getType() {
		return COMMENT;
	}

	protected void _load(DatabaseSession db, SmartDatabaseImpl database,
			FormItem formItem, Account loadAccount) throws Exception {
		loadComments(new DatabaseSessionQueryRunner(db), formItem.getId());
	}

	/**
	 * A record id of 0 skips the query and yields an empty list. Otherwise the rows come back
	 * sorted by REG_DATE descending, so index 0 is the newest comment, which getLastPostDate
	 * relies on. Rows with DEL_FLAG=1, which deleteComment sets, are left out.
	 */
	private void loadComments(QueryRunner q, int itemId) throws SQLException {
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			if (getRecordId() != 0) {
				String sql = "SELECT * FROM TBL_CAB_COMMENTS"
						+ " WHERE DB_ID=? AND RECORD_ID=? AND ITEM_ID=?"
						+ " AND DEL_FLAG=0" + " ORDER BY REG_DATE DESC";
				Object[] args = new Object[] { new Long(getDatabaseId()),
						new Long(getRecordId()), new Integer(itemId) };
				commentList = (List) q.query(sql, new BeanListHandler(
						Comment.class), args);
			} else {
				commentList = new ArrayList<Comment>();
			}
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#load() took "
						+ String.valueOf(System.currentTimeMillis() - beginTime)
						+ "[ms]");
			}
		}
	}

	/**
	 * Reports that nothing was saved, since comment rows are written only by insertComment and
	 * deleteComment.
	 */
	protected boolean _save(DatabaseSession db, SmartDatabaseImpl database,
			FormItem formItem, Account updAccount, Date updDate)
			throws Exception {
		return false;
	}

	public void clear() {
	}

	/**
	 * Synchronized so that concurrent first calls do not both run the query. If the load throws
	 * SQLException, the error is logged and commentList stays null, so this returns null and the
	 * next call tries again.
	 */
	public synchronized List<Comment> getCommentList() {
		if (commentList == null) {
			try {
				loadComments(new DatabaseSessionQueryRunner(), getItemId());
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}
		return commentList;
	}

	/**
	 * Returns the registration date of the first list entry, which is the newest because of the
	 * load order, or null when the list is null or empty.
	 */
	public Date getLastPostDate() {
		List<Comment> l = getCommentList();
		if ((l != null) && (l.size() > 0)) {
			return ((Comment) l.get(0)).getRegDate();
		}
		return null;
	}

	/**
	 * Reads the Binder from the request attribute "binder". The answer is true only when that
	 * binder's authority checker lets the viewer manage documents, and false when no binder is
	 * present.
	 */
	public boolean canDeleteAllComments(HttpServletRequest request,
			Account viewer) {
		Binder binder = (Binder) request.getAttribute("binder");
		if (binder != null) {
			BinderAuthorityChecker bac = binder.getAuthorityChecker(viewer);
			if (bac.canManageDocument()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the row as deleted by setting DEL_FLAG to 1, matching on the comment id alone. Later
	 * loads skip that row, but an already cached commentList still holds it.
	 */
	protected void deleteComment(DatabaseSession db, SmartCabinet cabinet,
			long commentId, Account updator) throws SQLException {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		// Delete a comment record, but not actually delete the record from the
		// database.
		String sql = "UPDATE TBL_CAB_COMMENTS SET DEL_FLAG="
				+ "1" + " WHERE COMMENT_ID=?";
		Object[] args = new Object[] { new Long(commentId) };
		q.update(sql, args);

		if (log.isTraceEnabled())
			log.trace("Delete a comment record, commentId=" + commentId);
	}

	/**
	 * The checks run in order: an empty or null title, then an empty or null content, throws
	 * IllegalArgumentException with no message; after that the limits are counted in UTF-8 bytes.
	 * For example, 700 characters that take 3 bytes each make 2100 bytes, which is over 2000, so
	 * the method throws "Too long content."
	 */
	protected void insertComment(DatabaseSession db, SmartCabinet cabinet,
			Comment comment, Account updator) throws SQLException {
		if ((comment.getTitle() == null) || (comment.getTitle().length() == 0)) {
			throw new IllegalArgumentException();
		} else if ((comment.getContent() == null)
				|| (comment.getContent().length() == 0)) {
			throw new IllegalArgumentException();
		}
		if ((comment.content != null)
				&& (StringUtil.getUtf8Length(comment.content) > 2000)) {
			throw new IllegalArgumentException("Too long content.");
		} else if ((comment.title != null)
				&& (StringUtil.getUtf8Length(comment.title) > 480)) {
			throw new IllegalArgumentException("Too long title.");
		}
		Application app = Application.getHibikiApplication();
		// The id is drawn from the sequence before the insert, so a failed insert leaves that
		// number unused.
		long commentId = app.getNextSequentialNumber(SEQ_COMMENT_ID);
		if (log.isTraceEnabled()) {
			log.trace("Next commentId=" + commentId);
		}
		// The id, the owning database/record/item and the updater fields are overwritten here. The
		// registration fields are stored as the caller set them; if they were never set, the row
		// gets account 0 and whatever DateUtil.serializeDate makes of a null date.
		comment.setCommentId(commentId);
		comment.setDbId(getDatabaseId());
		comment.setRecordId(getRecordId());
		comment.setItemId(getItemId());
		comment.setUpdAccount(updator);
		comment.setUpdDate(new Date());

		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);

		String sql = "INSERT INTO TBL_CAB_COMMENTS"
				+ "(COMMENT_ID,DB_ID,RECORD_ID,ITEM_ID,TITLE,CONTENT,SCORE,UPD_ACCOUNT,UPD_ACCOUNT_NAME,UPD_DATE,REG_ACCOUNT,REG_ACCOUNT_NAME,REG_DATE,DEL_FLAG)"
				+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// The values are in the same order as the column list above, and the trailing 0 is
		// DEL_FLAG, which marks the row as live.
		Object[] args = new Object[] { new Long(comment.commentId),
				new Long(comment.dbId), new Long(comment.recordId),
				new Integer(comment.itemId),
				DbString.convert(comment.title),
				DbString.convert(comment.content), new Integer(comment.score),
				new Integer(comment.updAccountId),
				DbString.convert(comment.updAccountName),
				DateUtil.serializeDate(comment.updDate),
				new Integer(comment.regAccountId),
				DbString.convert(comment.regAccountName),
				DateUtil.serializeDate(comment.regDate), new Integer(0) };
		q.update(sql, args);

		if (log.isTraceEnabled()) {
			log.trace("Insert a new comment record, commentId="
					+ comment.getCommentId());
		}
	}

	public IndexInfo getIndexInfo() throws Exception {
		IndexInfo info = createIndexInfo();
		// Returns null when there are no comments or they cannot be loaded. A record without
		// comments then contributes nothing to the index.
		List<Comment> comments = getCommentList();
		if ((comments == null) || (comments.size() < 1)) {
			return null;
		}
		// Adds the title and then the content of each comment, in newest-first list order.
		for (int i = 0; i < comments.size(); i++) {
			Comment cmt = comments.get(i);
			info.addString(cmt.title);
			info.addString(cmt.content);
		}
		return info;
	}

	@Override
	public FormItemDataDAO getDAO() {
		return dao;
	}

	/**
	 * A single stateless instance, shared by every CommentAreaData.
	 */
	private static final CommentAreaDataDAO dao = new CommentAreaDataDAO();

	/**
	 * Of these operations, only getNotNullRecordIds does any work; load just logs at debug level,
	 * and every other method throws UnsupportedOperationException.
	 */
	private static class CommentAreaDataDAO implements FormItemDataDAO {

		@Override
		public int getType() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Returns each record id that has at least one undeleted comment for this item, listing
		 * each id once because of the distinct clause.
		 */
		@Override
		public Collection<Long> getNotNullRecordIds(QueryRunner q,
				SmartDatabaseImpl db, Integer itemId) throws SQLException {
			return (Collection<Long>) q
					.query("SELECT distinct record_id FROM TBL_CAB_COMMENTS"
							+ " WHERE DB_ID=?"
							+ " AND ITEM_ID=?"
							+ " AND DEL_FLAG=0",
							(ResultSetHandler) ImprovedScalarListHandler.longListHandler,
							new Object[] { Long.valueOf(db.getId()), itemId });
		}

		@Override
		public void load(Collection<? extends DataRecord> records,
				QueryRunner q, FormItem formItem, Account loadAccount) {
			log.debug("Collection-loading not implemented for " + formItem);
		}

		@Override
		public void bulkInsert(AbstractFormItemDataDAO.BulkLoaderCallbacks loader,
				FormItem formItem, Object serializedForm) {
			throw new UnsupportedOperationException(
					"bulk loading for comment area is not supported");
		}

		@Override
		public AbstractFormItemDataDAO.ExtendedBulkLoaderCallbacks getExtendedBulkLoaderCallbacks() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String toString(FormItem formItem, FormItemData data,
				Account account) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void fromString(FormItem formItem, FormItemData data,
				Account account, String value) throws Exception {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Copies the base fields through super.copy and then copies each comment one by one, so that
	 * changing a Comment in the clone leaves this object's comments untouched. A list that was
	 * never loaded stays null in the clone, which then loads its own list on first use.
	 */
	public CommentAreaData cloneData() {
		CommentAreaData obj = new CommentAreaData();
		super.copy(obj);
		if (commentList != null) {
			obj.commentList = Lists.newArrayList();
			for (Comment comment : this.commentList) {
				obj.commentList.add(comment.cloneComment());
			}
		}
		return obj;
	}

	/**
	 * Leaves the table rows unused, so this item's comments cannot be filled from table data.
	 */
	@Override
	public void set(DatabaseSession db, SmartDatabaseImpl database,
			FormItem formItem,
			List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> tableData)
			throws Exception {
	}
}
