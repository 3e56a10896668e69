/*
 * Loads a Job implementation by class name at run time and runs it for one binder, handing it
 * key=value parameters. The class name and parameter text are set by parseHttpParameters or
 * setProps and saved by getProps. validate checks that the name resolves to a Job that can be
 * instantiated and that the text is at most 4000 characters. execute creates the class, replaces
 * the context parameters with those parsed from the text plus BINDER_ID, then delegates to the
 * created job and returns its result.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.job;

import com.google.common.collect.Maps;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.smartdb.api.job.Job;
import jp.co.fenritia.hibiki.smartdb.api.job.JobExecutionContext;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.execute.JobExecutionContextImpl;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.struts.action.ActionMessages;

/**
 * 外部プラグイン経由で呼び出されるJobの実装
 */
public class AddonJob extends SingleBinderJob
{
	/** プラグインクラスの名前 */
	private String addonClassName;

	/** 任意入力のパラメータ */
	private String paramText;

	/** 固定のパラメータのキー名称：BINDER ID */
	private static final String FIXED_PARAM_BINDER_ID = "BINDER_ID";


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean execute(JobExecutionContext context)
	{
		Log log = context.getLog();

		Job job = null;
		// インスタンス化
		try 
		{
			// The class is loaded uninitialised through AddonJob's class loader, and asSubclass
			// throws ClassCastException if it is not a Job. Any failure here is logged and stored
			// as the result exception, and the job returns false without running anything.
			job = Class.forName(this.addonClassName, false, AddonJob.class.getClassLoader())
					.asSubclass(Job.class).newInstance();
		}
		catch(Exception e)
		{
			log.error("failed to instance the class:" + this.addonClassName, e);
			context.setResultException(e);
			return false;
		}
		
		// The cast expects the concrete JobExecutionContextImpl, because only it offers
		// setParameters; any other context type throws ClassCastException outside both try blocks.
		JobExecutionContextImpl contextImpl = (JobExecutionContextImpl) context;
		// A parse failure from loadParams, such as a malformed escape in the text, stops the job
		// the same way as a class-loading failure.
		try
		{
			// パラメータ準備
			contextImpl.setParameters(loadParams());
		} 
		catch (Exception e)
		{
			log.error("failed to load params.", e);
			context.setResultException(e);
			return false;
		} 
		
		// 実行
		return job.execute(context);
	}
	
	/**
	 * このジョブのパラメータを取得する
	 * @return パラメータ
	 * @throws Exception パラメータ取得に失敗した場合
	 */
	private Map<String, String> loadParams() throws Exception 
	{
		// パラメータ準備
		Map<String, String> params = Maps.newHashMap();

		// 下記の情報からロード
		// １．このジョブのそのものの設定情報
		// ２．このジョブが属するBINDER ID
		// 用意されたパラメータ の仕様：KEY=VALUE
		Properties properties = new Properties();
		// ロード
		properties.load(new StringReader(this.paramText));

		// コンバート
		for (Object key : properties.keySet())
		{
			// Properties.load reads the text as lines of key=value or key:value, and a repeated
			// key keeps its last value. For example "executeTime=3\nforceFail=true" becomes
			// {executeTime=3, forceFail=true}, and BINDER_ID is added below.
			params.put(key.toString(), properties.getProperty(key.toString()));
		}
		
		// binder id を設定, このIDは固定なので上書きする
		params.put(FIXED_PARAM_BINDER_ID, "" + getBinder().getId());
		
		// BINDER_ID is put after the user entries, so a BINDER_ID line in paramText is always
		// replaced by the real binder id.
		return params;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void parseHttpParameters(HttpServletRequest request)
	{
		super.parseHttpParameters(request);
		// StringUtils.trim returns null for a missing request parameter, so both fields can be
		// null after this.
		this.addonClassName = StringUtils.trim(request.getParameter("AddonJob.addonClassName"));
		this.paramText = StringUtils.trim(request.getParameter("AddonJob.paramText"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ActionMessages validate() throws Exception
	{
		// 親の入力検証
		ActionMessages messages = super.validate();
		
		final String propertyName = "AddonJob.addonClassName";
		// プラグインクラスの名前の検証
		if (StringUtils.isEmpty(this.addonClassName))
		{
			messages.add(propertyName, new HibikiActionMessage(
					"ScheduledJob.job.AddonJob.prop.addonClassName.message.empty", "ScheduledJob"));
		}
		else 
		{
			try
			{
				// このクラスが存在するか、Jobの実装か
				Class<?> clazz = Class.forName(this.addonClassName, false, AddonJob.class.getClassLoader());
	
				if (!Job.class.isAssignableFrom(clazz)) 
				{
					messages.add(propertyName, new HibikiActionMessage(
							"ScheduledJob.job.AddonJob.prop.addonClassName.message.notJob",
							"ScheduledJob"));
				}
				else
				{
					// The instance is created only to prove that a public no-argument constructor
					// exists, and it is then discarded. Any other exception thrown by the
					// constructor propagates out of validate.
					clazz.newInstance();
				}
			}
			catch (ClassNotFoundException e)
			{
				messages.add(propertyName, new HibikiActionMessage(
						"ScheduledJob.job.AddonJob.prop.addonClassName.message.notFound",
						"ScheduledJob"));
			} 
			catch (InstantiationException | IllegalAccessException e)
			{
				messages.add(propertyName, new HibikiActionMessage(
						"ScheduledJob.job.AddonJob.prop.addonClassName.message.failToNewInstance",
						"ScheduledJob"));
			} 
		}
		
		// 任意入力のパラメータの長さの検証
		final int max = 4000;
		// A null text skips the length check. The limit counts Java chars, and is passed as the
		// message argument.
		if (this.paramText != null)
		{
			if (this.paramText.length() > max)
			{
				messages.add("AddonJob.paramText", new HibikiActionMessage(
						"ScheduledJob.job.AddonJob.prop.addonClassName.message.tooLong",
						"ScheduledJob", new Object[] { max }));
			}
		}

		return messages;
	}

	/**
	 * プラグインクラスの名前を取得する
	 * 
	 * @return プラグインクラスの名前
	 */
	public String getAddonClassName()
	{
		return this.addonClassName;
	}

	/**
	 * プラグインクラスの名前を設定する
	 * 
	 * @param addonClassName プラグインクラスの名前
	 */
	public void setAddonClassName(String addonClassName)
	{
		this.addonClassName = addonClassName;
	}

	/**
	 * 任意入力のパラメータを取得する
	 * 
	 * @return 任意入力のパラメータ
	 */
	public String getParamText()
	{
		return this.paramText;
	}

	/**
	 * 任意入力のパラメータを設定する
	 * 
	 * @param paramText 任意入力のパラメータ
	 */
	public void setParamText(String paramText)
	{
		this.paramText = paramText;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void prepareEdit() throws Exception 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject getProps() 
	{
		JSONObject props = super.getProps();
		
		// プラグインクラスの名前
		props.put("addonClassName", this.addonClassName);
		// 任意入力のパラメータ
		props.put("paramText", this.paramText);

		return props;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProps(JSONObject props) 
	{
		// Both keys are read back with getString, so stored props must contain the two entries
		// that getProps writes.
		super.setProps(props);
		
		// プラグインクラスの名前
		this.addonClassName = props.getString("addonClassName");
		// 任意入力のパラメータ
		this.paramText = props.getString("paramText");
	}
	
}
