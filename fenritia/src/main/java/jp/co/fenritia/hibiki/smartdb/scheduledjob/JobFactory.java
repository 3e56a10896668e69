/*
 * Keeps a registry from each job class's type descriptor to its class, filled when the class loads
 * with six built-in jobs, plus AddonJob when registAddonJob is called. newJob creates a fresh
 * instance for a descriptor. getRegistedJobs and getRegistedJobInstances filter the registered
 * classes by an assignable type, in registration order.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.AddonJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.DocumentDeleteJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.DocumentPurgeJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.DocumentUpdateJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.ProcessRetentionTimeCountJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.WorkflowSummaryNotifyJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.WorkflowSummaryNotifyRecommendJob;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobFactory {
	
	private static final Log log = LogFactory.getLog(JobFactory.class);

	private JobFactory() {
	}

	/**
	 * LinkedHashMap keeps insertion order, so lookups return the built-in jobs in static-block
	 * order, followed by AddonJob if it was registered.
	 */
	private static Map<String, Class<? extends AbstractJob>> jobClassMap = Maps.newLinkedHashMap();

	static {
		// All registrations share one try block. If one throws, the registrations after it are
		// skipped and the error is only logged.
		try {
			registJob(DocumentUpdateJob.class);
			registJob(DocumentDeleteJob.class);
			registJob(DocumentPurgeJob.class);
			registJob(WorkflowSummaryNotifyRecommendJob.class);
			registJob(WorkflowSummaryNotifyJob.class);
			registJob(ProcessRetentionTimeCountJob.class);

		} catch (Exception e) {
			log.error("", e);
		}
	}

	private static void registJob(Class<? extends AbstractJob> jobClass) throws Exception {

		// A throwaway instance is created only to read its descriptor, so every job class needs an
		// accessible no-argument constructor.
		AbstractJob tmpl = jobClass.newInstance();
		// The first registration of a descriptor wins; a duplicate is ignored silently, so calling
		// registAddonJob twice adds nothing.
		if (!jobClassMap.containsKey(tmpl.getTypeDescriptor())) {
			jobClassMap.put(tmpl.getTypeDescriptor(), jobClass);
		}

	}

	/**
	 * アドオンジョブを登録
	 * 
	 */
	public static void registAddonJob() {
		try {
			registJob(AddonJob.class);
		} catch (Exception e) {
			log.error("failed to regist addon job.", e);
		}
	}

	public static AbstractJob newJob(String typeDescriptor) {

		// An unregistered descriptor yields null here, so the next line throws
		// NullPointerException instead of the RuntimeException below.
		Class<? extends AbstractJob> taskClass = jobClassMap.get(typeDescriptor);
		AbstractJob job = null;
		try {
			job = taskClass.newInstance();
			return job;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException("failed to instance " + typeDescriptor, e);
		}

	}

	/**
	 * 指定したクラス以下（指定したクラスが実装しているインターフェースや継承するクラスを含む）の登録されているジョブクラスを取得
	 * 
	 * null指定で全てのジョブクラスを取得する
	 * 
	 * 
	 * @param type
	 * @return
	 */
	public static List<Class<? extends AbstractJob>> getRegistedJobs(Class<?> type) {
		List<Class<? extends AbstractJob>> list = Lists.newArrayList();

		for (Class<? extends AbstractJob> clazz : jobClassMap.values()) {
			// A null type accepts every class. Otherwise isAssignableFrom keeps the type itself,
			// its subclasses and its implementors.
			if (type != null && !type.isAssignableFrom(clazz)) {
				continue;
			}
			list.add(clazz);
		}
		return list;
	}

	/**
	 * 指定したクラス以下（指定したクラスが実装しているインターフェースや継承するクラスを含む）の登録されているジョブのインスタンスを取得
	 * 
	 * null指定で全てのジョブのインスタンスを取得する
	 * 
	 * 
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static List<AbstractJob> getRegistedJobInstances(Class<?> type) throws Exception {
		List<AbstractJob> list = Lists.newArrayList();
		for (Class<? extends AbstractJob> jobClass : getRegistedJobs(type)) {
			// Each call builds new instances; instantiation errors propagate to the caller.
			AbstractJob tmpl = jobClass.newInstance();
			list.add(tmpl);
		}

		return list;
	}

}
