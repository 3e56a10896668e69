/*
 * Job bean for CSV export: the constructor sets the job type to CSV_EXPORT. getDirectory builds
 * CSV_DIRECTORY plus the job id and a slash on its first call and keeps that value.
 */
package jp.co.fenritia.hibiki.smartdb.background.bean;

import jp.co.fenritia.hibiki.smartdb.background.JobManager;
import jp.co.fenritia.hibiki.smartdb.background.service.CSVExportService;

public class CSVExportBean extends JobBean {
	private String directory;

	public CSVExportBean(){
		setJobType(JobManager.JobType.CSV_EXPORT.intValue());
	}

	public String getDirectory() {
		if(directory == null){
			directory = CSVExportService.CSV_DIRECTORY + getJobId() + "/";
		}
		return directory;
	}
}
