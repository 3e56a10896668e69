/*
 * Paging state: current page number, page size, record count and last page number, from which the
 * 1-based first and last record indexes of the current page are computed. Page size starts at 20
 * and can be loaded from the system default configuration through fromConfig. Set the page size
 * before setRecordCount, since maxNumber is computed there from the size at that moment and is not
 * recomputed when the size changes.
 */
package jp.co.fenritia.hibiki.workflow.struts;

import java.io.Serializable;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Pagebar準備のためのBean。
 */
public class PageBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_NUMBER_PER_PAGE = 20;

	/**
	 * Read once when the class loads and shared by every instance.
	 */
	private static Configuration systemDefault = Application
			.getHibikiApplication().getSystemDefault();
	
	private int number = 1;
	private int numberPerPage = DEFAULT_NUMBER_PER_PAGE;
	private int maxNumber = 1;
	private int recordCount = 0;

	/**
	 * 	現在ページ番号を取得します。
	 * @return 現在ページ番号
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * 	現在ページ番号を設定します。
	 * @param i 現在ページ番号
	 */
	public void setNumber(int i) {
		// Values below 1 become 1; there is no upper limit against maxNumber.
		number = Math.max(1, i);
	}
	
	/**
	 * 	検索結果件数を設定します。
	 * 	最大ページ数を取得するために必要です。
	 *	@param i 検索結果件数
	 */
	public void setRecordCount(int i) {
		recordCount = i;
		// 45 records at 20 per page gives ceil(2.25) = 3; 0 records gives 0.
		maxNumber = (int)Math.ceil((double)i / (double)numberPerPage);
	}

	/**
	 * 	検索結果件数を取得します。
	 * @return 検索結果件数
	 */
	public int getRecordCount() {
		return recordCount;
	}
	
	/**
	 * 	最大ページ番号を取得します。
	 * @return 最大ページ番号
	 */
	public int getMaxNumber() {
		return maxNumber;
	}

	/**
	 * 	現在ページの最初のレコードのインデックスを取得します。
	 * @return 現在ページの最初のレコードのインデックス
	 */
	public int getFirstIndex() {
		// Page 3 at 20 per page starts at record 41.
		return (number - 1) * numberPerPage + 1;
	}

	/**
	 * 	現在ページの最後のレコードのインデックスを取得します。
	 * @return 現在ページの最後のレコードのインデックス
	 */
	public int getEndIndex() {
		int i = getFirstIndex() + numberPerPage - 1;
		// Page 3 of 45 records: 41 + 20 - 1 = 60, capped to 45.
		if (i > recordCount) {
			// 最大ページのレコードが満たない場合
			i = recordCount; 
		}
		return i;
	}

	/**
	 * 	1ページあたりの表示数を取得します。
	 * @return 1ページあたりの表示数
	 */
	public int getNumberPerPage() {
		return numberPerPage;
	}

	/**
	 * 	1ページあたりの表示数を設定します。
	 * @param i 1ページあたりの表示数
	 */
	public void setNumberPerPage(int i) {
		numberPerPage = i;
		// Zero or negative sizes fall back to 20.
		if (numberPerPage < 1) {
			numberPerPage = DEFAULT_NUMBER_PER_PAGE;
		}
	}

	/* (非 Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(number).append(
				numberPerPage).toHashCode();
	}
	
	/*
	 * アプリケーションプロパティから対象のプロパティ値を取得し、
	 * 表示数として設定する。
	 */
	public void fromConfig(String configString) {
		// Stays 0 when the lookup or parse fails, since any exception is swallowed, so the page
		// size changes only if a positive number is read.
		int numberPerPage = 0;
		try {
			numberPerPage = Integer.parseInt(systemDefault.getString(configString));
		} catch (NumberFormatException nfe1 ) {
		} catch (Exception e) {
		}
		if (numberPerPage > 0) {
			setNumberPerPage(numberPerPage);
		}
	}
}
