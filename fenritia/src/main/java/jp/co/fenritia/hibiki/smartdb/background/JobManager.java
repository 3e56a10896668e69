/*
 * Starts and stops the background job machinery. init calls init on every JobService extension,
 * and only if at least one returns true does it run a plain JobService init, schedule deletion of
 * past job data and start the JobWatcher on its own thread. terminate passes the stop on to that
 * watcher. The class also holds shared defaults and the numeric codes for job status and type.
 */
package jp.co.fenritia.hibiki.smartdb.background;

import java.util.List;

import jp.co.fenritia.hibiki.smartdb.background.quartz.InitDeletePastJobDataSchedule;
import jp.co.fenritia.hibiki.smartdb.background.service.JobService;
import jp.co.fenritia.hibiki.smartdb.background.worker.JobWatcher;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.velocity.ExtensionPointTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobManager {
	
	public static final String BASE_DIRECTORY = Application.getHibikiApplication().getDataDirectory();

	/**
	 * Declaration order is not value order, since PRE_PREPARING is 9, so compare by intValue and
	 * not by ordinal().
	 */
	public enum OperationStatus {
		PRE_PREPARING(9), PREPARING(0), RUNNING(1), COMPLETED(2), FAILURE(3);

		private final Integer value;

		OperationStatus(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}
	}

	public enum JobType {
		BULK_OPERATION(1), CSV_EXPORT(2);

		private final Integer value;

		JobType(int value) {
			this.value = value;
		}

		public int intValue() {
			return value;
		}
	}

	public static final int FINISHED_JOB_KEEP_DAYS_DEFAULT = 30;

	public static final boolean NOTIFICATION_MAIL_DEFAULT = false;

	public static final boolean NOTIFICATION_POPUP_DEFAULT = true;

	public static final boolean AUTO_RETRY_DEFAULT = true;
	public static final int RETRY_MAX_DEFAULT = 1;
	public static final int THREAD_NUM_DEFAULT = 1;

	public static final int THREAD_WAIT_SEC = 60;

	public static final int LOCK_TIMEOUT_DEFAULT = 180;

	public static final String UNKNOWN_HOSTNAME = "%%Unknown_Hostname%%";

	public static final int MSG_MAX_LENGTH = 150;

	public static final String BRD_Background = "BRD_Background";

	public static final int NOTIFICATION_TIME_INTERVAL_DEFAULT = 60;

	public static final String CONTEXT_URL = Application
			.getHibikiApplication().getConfigurations().getSystemConfig()
			.getContextUrl();

	private static final Log log = LogFactory.getLog(JobManager.class);

	private JobWatcher watcher;

	public void init(boolean isStandalone) throws Exception {
		// Standalone mode starts nothing and leaves watcher null, so terminate then does nothing.
		if (isStandalone) {
			return;
		}
		
		try {
			log.info("JobManager initializing start.");
	
			ExtensionPointTool exTool = new ExtensionPointTool();
			exTool.init(ExtensionPoints.getExtensionPoints());
	
			List<JobService> services = exTool
					.getInstances(JobService.class);
	
			// 結局何か実装ががあった場合、バックグラウンド機能が有効
			boolean isBackground = false;
	
			if (services != null) {
				// The loop uses |= rather than ||, so every service's init still runs after one
				// has returned true.
				for (JobService service : services) {
					// 利用可能な実装が一つでもあった場合、true
					isBackground |= service.init();
				}
			}

			if (!isBackground) {
				log.info("The background function is disabled.");
				log.info("JobManager initializing end");
				return;
			}
	
			// 残存するJOB情報の処理
			JobService service = new JobService();
			// The result of this init is ignored, because whether the background function is on
			// was already decided by the extensions.
			service.init();
	
			// JOBの定期削除エージェントを設定
			InitDeletePastJobDataSchedule.configDeletePastJobData();
	
			// Worker起動
			watcher = JobWatcher.getInstance();
			// The thread takes the watcher's runtime simple class name, and only the watcher is
			// kept, so shutdown goes through watcher.terminate.
			Thread th = new Thread(watcher, watcher.getClass().getSimpleName());
			th.start();
			log.info("JobManager initialized");
		} catch (Exception e) {
			// Nothing is undone before rethrowing, so steps already done, such as the schedule or
			// a started thread, stay in place.
			log.error("Fail to initialize JobManager.", e);
			throw e;
		}
	}

	public void terminate() {

		if (watcher != null) {
			watcher.terminate();
		}
	}
}
