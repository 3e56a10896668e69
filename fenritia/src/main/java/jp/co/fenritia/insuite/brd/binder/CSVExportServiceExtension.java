package jp.co.fenritia.insuite.brd.binder;

import java.sql.SQLException;
import java.util.List;

/**
 * CSV出力サービス拡張インターフェース
 * 
 */
public interface CSVExportServiceExtension {

	/**
	 * 達成条件明細の完了状態を完了状態にする。
	 * 
	 * @param binderId
	 * @param completedDetailIds
	 * @throws SQLException
	 */
	void updateCompletedDetails(long binderId, List<Long> completedDetailIds)
			throws SQLException;

	/**
	 * 最大達成条件明細順
	 * 
	 * @param binderId
	 * @return
	 * @throws SQLException
	 */
	long getMaxCompletedDetailOrdering(long binderId) throws SQLException;

	/**
	 * 1ファイルあたりの最大行数を返す。
	 * 
	 * @return 1ファイルあたりの最大行数
	 */
	int getPartitionDocNum();
}
