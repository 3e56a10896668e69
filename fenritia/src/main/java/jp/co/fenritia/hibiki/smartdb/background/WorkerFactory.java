/*
 * Singleton that picks a worker class from the job bean's type code and hands the bean, the
 * watcher and the given read-write lock to that worker.
 */
package jp.co.fenritia.hibiki.smartdb.background;

import jp.co.fenritia.hibiki.smartdb.background.bean.JobBean;
import jp.co.fenritia.hibiki.smartdb.background.worker.BulkOperationWorker;
import jp.co.fenritia.hibiki.smartdb.background.worker.CSVExportWorker;
import jp.co.fenritia.hibiki.smartdb.background.worker.JobWatcher;
import jp.co.fenritia.hibiki.smartdb.background.worker.JobWorker;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;

public class WorkerFactory {

	private static WorkerFactory factory = new WorkerFactory();

	private WorkerFactory() {

	}

	public static WorkerFactory getInstance() {
		return factory;
	}

	public JobWorker getWorker(JobBean job, JobWatcher watcher,
			ReadWriteLock workerLock) {
		if(job.getJobType()==JobManager.JobType.BULK_OPERATION.intValue()){
			return new BulkOperationWorker(job, watcher, workerLock);
		}else if(job.getJobType()==JobManager.JobType.CSV_EXPORT.intValue()){
			return new CSVExportWorker(job, watcher, workerLock);
		}else{
			// Any other type code yields a bare JobWorker built with no job, watcher or lock,
			// rather than null.
			return new JobWorker();
		}

	}

}
