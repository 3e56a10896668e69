/*
 * Holds the state of one scheduled job execution: the executor account checked at construction,
 * the parameters, the result data, exception and code, and the progress published to a shared
 * cache keyed by the execution record id. The Log handed to the job is a dynamic proxy that
 * forwards every call to a real logger. It also captures info, warn, error and fatal messages into
 * an in-memory buffer capped at a configured length, which getLogString returns. The threshold
 * checks compare elapsed wall-clock time against minute values from the job, using start, stop and
 * last-progress timestamps. The stop and timing fields are volatile, so writes made on one thread
 * are seen by another thread that polls the checks.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob.execute;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.job.JobExecutionContext;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.AbstractJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobExecuteRecord;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.JobUtil;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.system.Application;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 调度Job执行类 */
@SuppressWarnings("unchecked")
public class JobExecutionContextImpl implements JobExecutionContext {

    /** 执行记录的ID */
    private long executeRecordId;

    /** Job */
    private AbstractJob job;

    /**
     * 进度缓存map。
     * map必须为线程安全。
     */
    private Map<Long, Progress> progressCache;

    /** 运行结果 */
    private JobExecuteRecord.ExecuteResult resultCode;

    /** 开始执行时间 */
    private long startTime = System.currentTimeMillis();

    /** 停止标志 */
    private volatile boolean stopFlag;

    /** 停止时间 */
    private volatile long stopTime;

    /** 最后更新进度时间 */
    private volatile long lastProgressUpdateTime = System.currentTimeMillis();

    /** 该Job的执行Log */
    private Log log;

    /** LogProxy */
    private LogProxy logProxy;

    /** 执行者 */
    private Account executor;

    /** 执行Job的参数 */
    private Map<String, String> parameters = Maps.newHashMap();

    /** Job执行结果数据 */
    private JSONObject resultData;

    /** 执行过程中产生的异常 */
    private Exception resultException;

    /** 进度 */
    private Progress progress;

    /** auditLog请求的类型参数 */
    private String auditLogTarget;

    /** 构造方法 */
    public JobExecutionContextImpl(long executeRecordId, AbstractJob job, Map<Long, Progress> progressCache) throws Exception {
        this.executeRecordId = executeRecordId;
        this.job = job;
        this.progressCache = progressCache;

        // The account is fetched afresh by id, and construction fails unless its status is ACTIVE
        // or SUPERUSER.
        executor = SmartdbAPI.getAccount(job.getExecutor().getId());
        Account.Status status = executor.getStatus();

        if (!Account.Status.ACTIVE.equals(status) && !Account.Status.SUPERUSER.equals(status)) {
            throw new Exception("Invalid executor= " + executor);
        }

        try {
            logProxy = new LogProxy();
            log = logProxy.getLog();
        } catch (Exception e) {
            // If the proxy cannot be built, the job gets a plain logger named with the type
            // descriptor; logProxy then stays null and getLogString returns null.
            log = LogFactory.getLog(
                    String.format("jp.co.fenritia.hibiki.smartdb.scheduledjob.%s.%s",
                            job.getTypeDescriptor(),
                            StringUtils.isEmpty(job.getKey()) ? job.getId() : job.getKey()));
            log.error("Failed to create logProxy.", e);
        }
    }

    /** 设置Job进度 */
    public void setProgress(int value, int max) {
        Progress bean = new Progress(value, max);
        // This replaces any earlier entry for the same record, so the cache holds only the latest
        // value and maximum.
        progressCache.put(executeRecordId, bean);
        // Each progress report restarts the no-reaction timer, which otherwise counts from
        // construction.
        lastProgressUpdateTime = System.currentTimeMillis();
        progress = bean;
    }

    /** Job停止 */
    public void setStopFlag() {
        stopFlag = true;
        stopTime = System.currentTimeMillis();
    }

    /** 取得停止标志 */
    public boolean getStopFlag() {
        return stopFlag;
    }

    public JobExecuteRecord.ExecuteResult getResultCode() {
        return resultCode;
    }

    public void setResultCode(JobExecuteRecord.ExecuteResult resultCode) {
        this.resultCode = resultCode;
    }

    /** 判断执行时间是否超出限制 */
    public boolean isExceededExecuteThreshold() {
        // The execution limit stops applying once a stop has been requested, and a threshold of
        // zero or less disables it.
        if (stopFlag || job.getExecuteThreshold() <= 0) {
            return false;
        }

        // With a threshold of 30 the limit is 1,800,000 ms, so this turns true once more than that
        // has passed since construction.
        return (System.currentTimeMillis() - startTime) - TimeUnit.MINUTES.toMillis(job.getExecuteThreshold()) > 0;
    }

    /** 判断停止后的Job执行时间是否超出强制停止限制  */
    public boolean isExceededForceStopThreshold() {
        // The force-stop limit is measured from setStopFlag, so it only applies after a stop
        // request.
        if (!stopFlag || job.getForceStopThreshold() <= 0) {
            return false;
        }

        return (System.currentTimeMillis() - stopTime) - TimeUnit.MINUTES.toMillis(job.getForceStopThreshold()) > 0;
    }

    /** 判断Job进度的超时时间是否超出设置时间  */
    public boolean isExceededNoReactionThreshold() {
        if (stopFlag || job.getNoReactionThreshold() <= 0) {
            return false;
        }

        // With a threshold of 5, this is true when more than 300,000 ms have passed since the last
        // setProgress, or since construction if it was never called.
        return (System.currentTimeMillis() - lastProgressUpdateTime) - TimeUnit.MINUTES.toMillis(job.getNoReactionThreshold()) > 0;
    }

    /** 取得Log */
    @Override
    public Log getLog() {
        return log;
    }

    /** 进度 */
    public class Progress {
        public int value;
        public int max;

        public Progress(int value, int max) {
            super();
            this.value = value;
            this.max = max;
        }
    }

    private class LogProxy implements InvocationHandler {

        private Log innerLog;
        private Log outerLog;

        // 日志
        private StringBuilder logBuilder = new StringBuilder();
        // 日志拥有的默认最大长度：10M
        private static final int DEFAULT_LOG_MAX_LENGTH = 10 * 1000 * 1000;
        // 日志文件拥有的最大长度
        private int logMaxLength;
        // 日志当前长度
        private int curLogLength = 0;
        // 日期格式
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // 换行符
        private final String NEW_LINE = "\r\n";

        protected LogProxy() throws Exception {
            init();
        }

        private void init() throws Exception  {
            Configuration defaults = Application.getHibikiApplication().getSystemDefault();

            // 从配置文件中读取 log-max-length 设置
            logMaxLength = defaults.defaultInt("hibiki.brd.scheduledJob.job-executor.log-max-length", DEFAULT_LOG_MAX_LENGTH);

            // 处理配置文件的设置值
            if (logMaxLength <= 0) {
                // A missing or non-positive configured value falls back to 10,000,000.
                logMaxLength = DEFAULT_LOG_MAX_LENGTH;
            }

            // 调用获取Log对象
            innerLog = LogFactory.getLog(String.format("jp.co.fenritia.hibiki.smartdb.scheduledjob.%s",
                StringUtils.isEmpty(job.getKey()) ? job.getId() : job.getKey()));
            // 代理 innerLog
            outerLog = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class[] { Log.class }, this);

            this.dateFormat.setTimeZone(TimeZone.getDefault());
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Capture stops once the buffer reaches its limit, but the call below always forwards
            // to the real logger, and its return value (for example from isDebugEnabled) is passed
            // back.
            if (curLogLength < logMaxLength) {
                doLog(method, args);
            }

            return method.invoke(innerLog, args);
        }

        private void doLog(Method method, Object[] args) throws IOException {
            String methodName = method.getName();

            // The pattern must match the whole name, so only these four levels are captured;
            // debug, trace and the isXxxEnabled checks are not.
            if (methodName.matches("info|warn|error|fatal")) {
                String message = StringUtils.trimToEmpty(String.valueOf(args[0]));
                // Each entry is the timestamp, the upper-cased level name, a colon and the trimmed
                // message.
                message = String.format("%s %s : %s", curDateStr(), methodName.toUpperCase(), message);

                logBuilder.append(message);
                logBuilder.append(NEW_LINE);
                // Length is counted in bytes of the platform default charset plus two for CRLF.
                curLogLength += message.getBytes().length + NEW_LINE.length();

                // A second argument is treated as the throwable, and its stack trace is captured
                // after the message.
                Throwable t = (Throwable) (args.length > 1 ? args[1] : null);

                if (t != null) {
                    String errorMessage = JobUtil.getExceptionStackTrace(t);
                    logBuilder.append(errorMessage);
                    logBuilder.append(NEW_LINE);
                    curLogLength += errorMessage.getBytes().length + NEW_LINE.length();
                }

                // The limit is checked before each call, so one entry can overshoot it. With a
                // limit of 100 and 90 used, a 30-byte message brings the count to 122, adds this
                // notice, and blocks all later capture.
                if (curLogLength >= logMaxLength) {
                    // 超过最大长度，截断
                    logBuilder.append("Reached the limit of log file size.The rest of the log will be discarded.");
                }
            }
        }

        private String curDateStr() {
            return dateFormat.format(new Date());
        }

        /** 取得Log */
        public Log getLog() {
            return outerLog;
        }

        /** 取得日志 */
        public String getLogString() {
            return logBuilder.toString();
        }
    }

    /** 取得执行者 */
    @Override
    public Account getExecutor() {
        return executor;
    }

    /** 取得Job设置的参数 */
    @Override
    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** 设置参数 */
    public void setParameters(Map<String, String> map) {
        // New values overwrite earlier ones under the same name; earlier keys are never cleared.
        parameters.putAll(map);
    }

    @Override
    public void setResultData(JSONObject resultData) {
        this.resultData = resultData;
    }

    @Override
    public JSONObject getResultData() {
        return resultData;
    }

    @Override
    public void setResultException(Exception e) {
        this.resultException = e;

    }

    public Exception getResultException() {
        return resultException;
    }

    public AbstractJob getJob() {
        return job;
    }

    public long getExecuteRecordId() {
        return executeRecordId;
    }

    public Progress getProgress() {
        return progress;
    }

    /** 取得日志文件 */
    public String getLogString() {
        if (logProxy != null) {
            return logProxy.getLogString();
        }
        return null;
    }

    /**
     * 取得进行audit log的类型。
     */
    public String getAuditLogTarget() {
        return auditLogTarget;
    }

    /**
     * 设置进行audit log的类型。
     */
    @Override
    public void setAuditLogTarget(String auditLogTarget){
        this.auditLogTarget = auditLogTarget;
    }
}
