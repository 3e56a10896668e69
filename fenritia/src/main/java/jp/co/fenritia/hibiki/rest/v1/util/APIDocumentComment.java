package jp.co.fenritia.hibiki.rest.v1.util;

import java.util.Date;

import jp.co.fenritia.hibiki.api.common.account.Account;

/**
 * コメントのAPI表現
 */
public interface APIDocumentComment {
	/**
	 * コメントID
	 */
	public long getCommentId();

	/**
	 * タイトル
	 */
	public String getTitle();
	
	/**
	 * コメント
	 */
	public String getComment();
	
	/**
	 * 作成者
	 */
	public Account getRegAccount();
	
	/**
	 * 作成時点
	 */
	public Date getRegDate();
	
	
}
