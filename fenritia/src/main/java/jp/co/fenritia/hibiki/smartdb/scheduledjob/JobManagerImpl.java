/*
 * Carries out binder-level job operations by delegating to JobDAO, always scoped to
 * Category.BINDER with the binder id as owner. Saving replaces a binder's jobs: they are deleted,
 * then each JSON entry is rebuilt through JobFactory and inserted as new. Copying reloads the
 * template binder's jobs and reinserts them under the copied binder with fresh ids and keys.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.common.account.Account;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public class JobManagerImpl implements JobManager {

	@Override
	public List<JSONObject> getJobJsonList(Binder binder) {

		// Loads only BINDER-category jobs whose owner is this binder, then converts each one with
		// toJson.
		List<AbstractJob> jobs = JobDAO.loadJobs(AbstractJob.Category.BINDER, binder.getId());

		return FluentIterable.from(jobs).transform(new Function<AbstractJob, JSONObject>() {
			@Override
			public JSONObject apply(AbstractJob input) {
				return input.toJson();
			}
		}).toList();
	}

	@Override
	public void saveJobs(List<JSONObject> jobJsonList, Binder binder,
			Account updAccount) {

		// Existing jobs are deleted before any insert, so jobs missing from the list are dropped.
		// If a later save fails, the earlier deletion has already happened.
		JobDAO.deleteJobs(AbstractJob.Category.BINDER, binder.getId(),updAccount);

		for(JSONObject json: jobJsonList){
			
			// The JSON must name a registered typeDescriptor. ownerObjectId is put into the JSON
			// before fromJson, so it overrides any owner in the incoming data, and the caller's
			// JSON objects are modified in place.
			AbstractJob job = JobFactory.newJob(json.getString("typeDescriptor"));

			// 所有者ID
			json.put("ownerObjectId", binder.getId());
			// propertiesの設定を行う。
			job.fromJson(json);
			// 新規なのでID0
			job.setId(0);
			// キーが存在していたら存在していたキーからキーの付け直す
			if (!StringUtils.isEmpty(job.getKey()) && JobDAO.isKeyExist(job.getKey())) {
				// キーコピー
				job.setKey(JobUtil.copyKey(job.getKey()));
			}

			// With id 0 the job is stored as a new row, and a key already in use has been replaced
			// by a copy beforehand.
			JobDAO.saveJob(job, updAccount);

		}
	}

	@Override
	public void preparePrint(HttpServletRequest request, Binder binder) {
		List<AbstractJob> jobs = JobDAO.loadJobs(AbstractJob.Category.BINDER, binder.getId());
		StringBuffer jobIdsStr = new StringBuffer();
		for (AbstractJob job : jobs) {
			jobIdsStr.append(job.getId()).append(",");
		}

		// The print view receives the binder's jobs, a JobUtil helper and flags marking a
		// non-admin print rendering.
		request.setAttribute("jobs", jobs);
		// ジョブ別HTML解析用Tool
		request.setAttribute("jobUtil", new JobUtil());
		request.setAttribute("isAdmin", false);
		request.setAttribute("isPrint", true);
	}

	
	@Override
	public void copyJobs(Binder.CopiedBinder copiedBinder, Binder templateBinder,
			Account regAccount) {
		// The loaded jobs are changed in place and saved as copies; the template's stored rows are
		// not touched.
		List<AbstractJob> jobs = JobDAO.loadJobs(AbstractJob.Category.BINDER, templateBinder.getId());
		for (AbstractJob job : jobs) {
			// Resetting the id and owner makes each save insert a new job. Unlike saveJobs, any
			// non-empty key is always copied, not only when it already exists.
			job.setId(0);
			// 新しい所有者ID
			job.setOwnerObjectId(copiedBinder.getId());
			if (!StringUtils.isEmpty(job.getKey())) {
				job.setKey(JobUtil.copyKey(job.getKey()));
			}

			JobDAO.saveJob(job, regAccount);

		}
	}
	
	@Override
	public void deleteJobs(Binder binder, Account updAccount) {

		// Removes every BINDER-category job owned by the binder.
		JobDAO.deleteJobs(AbstractJob.Category.BINDER, binder.getId(),updAccount);

	}
	
	@Override
	public void restoreJobs(List<JSONObject> jobJsonList) {
		
		for(JSONObject jobJson: jobJsonList){
			// Each entry is restored on its own by the DAO, in list order.
			JobDAO.restoreBinderJobFormJson(jobJson);
		}
		
		
	}

}
