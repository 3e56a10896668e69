/*
 * Sample add-on job that simulates a long-running task. It reads optional parameters executeTime
 * (minutes, default 2), progressUpdateInterval (seconds, default 10) and forceFail. It then sleeps
 * in interval steps and reports progress until the time has elapsed. It returns false on an
 * invalid parameter, on forceFail or when the stop flag is set, and returns true otherwise.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.job;

import java.util.concurrent.TimeUnit;

import jp.co.fenritia.hibiki.smartdb.api.job.Job;
import jp.co.fenritia.hibiki.smartdb.api.job.JobExecutionContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * 外部プラグイン用サンプル
 */
public class AddonSampleJob implements Job 
{

	@Override
	public boolean execute(JobExecutionContext context) 
	{
		final Log log = context.getLog();
		
		// パラメータからjobの実行時間（分）を取得
		int executeTime = 2;
		String executeTimeStr = context.getParameter("executeTime");
		// A missing or empty value keeps the default. A non-integer value or one below 1 fails the
		// job before any work starts.
		if (!StringUtils.isEmpty(executeTimeStr))
		{
			try 
			{
				executeTime = Integer.parseInt(executeTimeStr);
			}
			catch (NumberFormatException e) 
			{
				log.error("Parameter 'executeTime' is not correct.", e);
				return false;
			}
			if (executeTime < 1) 
			{
				log.error("Parameter 'executeTime' is too small.");
				return false;
			}
		}

		// パラメータから進捗の途中更新間隔（秒）を取得
		int progressUpdateInterval = 10;
		String progressUpdateIntervalStr = context.getParameter("progressUpdateInterval");
		if (!StringUtils.isEmpty(progressUpdateIntervalStr))
		{
			try 
			{
				progressUpdateInterval = Integer.parseInt(progressUpdateIntervalStr);
			}
			catch (NumberFormatException e) 
			{
				log.error("Parameter 'progressUpdateInterval' is not correct.", e);
				return false;
			}
			if (progressUpdateInterval < 1) 
			{
				log.error("Parameter 'progressUpdateInterval' is too small.");
				return false;
			}
		}
		
		// 強制失敗する時true
		boolean forceFail = false;
		String forceFailStr = context.getParameter("forceFail");
		if (!StringUtils.isEmpty(forceFailStr))
		{
			// Boolean.parseBoolean yields true only for "true" in any letter case; any other text
			// leaves forceFail false.
			forceFail = Boolean.parseBoolean(forceFailStr);
		}
		
		log.info("AddonSampleJob started.");
		log.info("BINDER_ID = " + context.getParameter("BINDER_ID"));
		log.info("executeTime = " + executeTime + " m");
		log.info("progressUpdateInterval = " + progressUpdateInterval + " s");
		log.info("forceFail = " + forceFail);
		log.info("-------------------->");
		
		// 強制失敗する場合
		if (forceFail)
		{
			log.info("Parameter 'forceFail' is true.Return.");
			return false;
		}
		
		// 開始時間
		long startTime = System.currentTimeMillis();
		
		// ループの変数
		int n = 0;
		
		// 更新間隔毎に進捗%を更新して、ログを出力する
		// 指定した時間が過ぎてから、ループを抜ける
		boolean doContinue = true;
		// 進捗の途中更新数値
		int progressValue = 0;
		int progressMax = 0;
		while (doContinue)
		{
			// 更新間隔だけ待って、次の処理に入ります
			try 
			{
				// An interrupt is swallowed, so the loop simply continues with the next step.
				Thread.sleep(TimeUnit.SECONDS.toMillis(progressUpdateInterval));
			} 
			catch (final InterruptedException ex) 
			{
			}
			
			n++;
			
			// 処理結果
			progressValue = progressUpdateInterval * n;
			// With the defaults the maximum is 2*60=120. Step n=1 gives 10/120, which floors to
			// 8%, and n=12 gives 120/120=100%. Any later step exceeds the maximum and reports
			// 100/100.
			progressMax = executeTime * 60;
			if (progressValue <= progressMax) 
			{
				// 進捗を更新
				context.setProgress(progressValue, progressMax);
				log.info("progress : " + Math.round(Math.floor(progressValue * 1.0 / progressMax * 100)) + "%");
			}
			else 
			{
				// 100%
				// 進捗を更新
				context.setProgress(100, 100);
				log.info("progress : 100%");
			}
			
			// ユーザが停止フラグを設置した場合、中断する
			boolean stopFlag = context.getStopFlag();
			// The stop flag is checked only after each sleep, so a stop request can take up to one
			// interval to take effect.
			if (stopFlag) 
			{
				log.info("StopFlag is true.Return.");
				return false;
			}
			
			// 処理時間をチェック
			doContinue = System.currentTimeMillis() - startTime <= TimeUnit.MINUTES.toMillis(executeTime);
		}
		
		// 終了、%を100%に更新
		if (progressValue < progressMax)
		{
			// 100%
			// 進捗を更新
			context.setProgress(100, 100);
			log.info("progress : 100%");
		}
		// The loop ends on elapsed wall-clock time rather than on step count, so time can run out
		// while progressValue is still below progressMax. The check before this line therefore
		// forces 100% on completion.
		return true;
	}

}
