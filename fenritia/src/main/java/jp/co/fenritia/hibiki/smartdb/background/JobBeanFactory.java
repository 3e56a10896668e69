/*
 * Maps a numeric job type to a new empty bean: 1 gives a BulkOperationBean, 2 a CSVExportBean, and
 * any other value null, which callers have to check for.
 */
package jp.co.fenritia.hibiki.smartdb.background;

import jp.co.fenritia.hibiki.smartdb.background.bean.BulkOperationBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.CSVExportBean;
import jp.co.fenritia.hibiki.smartdb.background.bean.JobBean;

public class JobBeanFactory {
	public static JobBean getJobBean(int jobType){
		
		if(jobType == JobManager.JobType.BULK_OPERATION.intValue()){
			return new BulkOperationBean();
		}else if(jobType == JobManager.JobType.CSV_EXPORT.intValue()){
			return new CSVExportBean();
		}else{
			return null;
		}
	}
}
