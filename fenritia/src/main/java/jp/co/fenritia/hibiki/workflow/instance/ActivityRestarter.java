/*
 * Finds workflow activity instances still in RUNNABLE status that started more than ten minutes
 * ago and restarts each by handing a new WfStartEvent to an ActivityRunner. Each restart is
 * wrapped in SessionClearRunnable and run in place; a failure for one id is logged and the loop
 * moves on, while a failure in the query ends the run after logging.
 */
package jp.co.fenritia.hibiki.workflow.instance;

import java.util.Date;
import java.util.List;

import jp.co.fenritia.hibiki.platform.entity.SessionClearRunnable;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 長時間終了しないアクティビティの再スケジュール
 */
public class ActivityRestarter implements Runnable {
	private static final Log log = LogFactory.getLog(ActivityRestarter.class);

	/** タイムアウト時間 [分] */
	private final int timeOutMinutes = 10;


	/**
	 * Restarts activities still RUNNABLE after timeOutMinutes by sending each one a new
	 * WfStartEvent.
	 */
	@Override
	public void run() {
		try {
			// 再スケジュール対象のアクティビティを抽出
			String cutOff = DateUtil.serializeDate(new Date(System.currentTimeMillis() - timeOutMinutes*60*1000));
			// The cutoff is the current time minus 10*60*1000 = 600000 ms, serialized by DateUtil
			// and bound as the only parameter; the table and status name are formatted into the
			// SQL text.
			List<Long> oldActivities = (List) new DatabaseSessionQueryRunner().query(String.format(
					"select iactv_id from %s where iactv_status = '%s' and iactv_start_date < ?",
					"TBL_WF_IACTV", WfStartedActivity.StartedActivityStatus.RUNNABLE.name()),
					(ResultSetHandler) ImprovedScalarListHandler.longListHandler, new Object[]{cutOff});

			for (final Long act : oldActivities) {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						new ActivityRunner(act).handle(new WfStartEvent());
					}
				};
				// Each restart runs synchronously on this thread, in query order.
				try {
					SessionClearRunnable.wrap(runnable).run();
				} catch (Exception ex) {
					log.warn("exception when restarting activity " + act, ex);
				}
			}
		} catch (Exception e) {
			// 今のところエラーログを出力するだけ
			log.warn("exception when collecting abandoned activities", e);
		}
	}

}
