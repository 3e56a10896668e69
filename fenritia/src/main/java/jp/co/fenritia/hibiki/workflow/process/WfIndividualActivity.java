/*
 * Holds the type-specific settings of a workflow activity definition: a start handler, an end
 * handler and a default arrow key. It saves them as a map bean that WfXmlUtil encodes to a data
 * string, and loads them back through fromBean, optionally via a cache. The public entry points
 * validate, initForNewInstance and executeIndividualMethod first bind the owning activity
 * definition with setActivity, because makeDirty and getTitle read it. A handler's XML can be
 * replaced from an uploaded file whose option parameter encodes transaction id, activity id and
 * handler index. Subclasses must supply start and override the runtime hooks they use.
 */
package jp.co.fenritia.hibiki.workflow.process;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.platform.entity.EntityEvent;
import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfEventHandler;
import jp.co.fenritia.hibiki.workflow.instance.ExecutingStandpoint;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedExecutingRow;
import jp.co.fenritia.hibiki.workflow.struts.ActivityDefinitionForm;
import jp.co.fenritia.hibiki.workflow.struts.EventHandlerDownloadAction;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.hibiki.workflow.util.WfXmlUtil;
import jp.co.fenritia.hibiki.workflow.util.XMLEncodable;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;

/**
 * アクティビティごとに異なる設定項目等のデータを保持・参照定義するためのオブジェクト
 */
public abstract class WfIndividualActivity implements Serializable,XMLEncodable {
    protected static final Log log = LogFactory.getLog(WfIndividualActivity.class);

    /**
     * Map keys for the start and end handler beans in toBean and fromBean; also passed as the
     * handler type to validateEventHandler.
     */
    public static final String ON_START = "onStart";
    public static final String ON_END = "onEnd";

    /**
     * Matches the two entries that getEventHandlers returns, at indexes 0 and 1.
     */
    public static final int EVENT_HANDLER_SIZE = 2;

    /**
     * Returns the class name, which renderTitle uses as its message key.
     */
    public String toString() {
        return this.getClass().getName();
    }

    /**
     * Stays null until setActivity runs; makeDirty and every getTitle overload dereference it.
     */
    private WfActivityDefinition<?> activityDef = null;
    
    private WfEventHandler onStart = new WfEventHandler();
    private WfEventHandler onEnd = new WfEventHandler();
    private String defaultArrowKey;

    public String getDefaultArrowKey() {
        return defaultArrowKey;
    }

    public void setDefaultArrowKey(String defaultArrowKey) {
        // Blank or whitespace-only keys become null, so validate skips them; fromBean stores the
        // value without trimming.
        this.defaultArrowKey = StringUtils.trimToNull(defaultArrowKey);
    }

    public void setEventHandlerXML_onStart(String value) {
        // Changes the current handler object; fromBean and init replace both handlers, so
        // references taken earlier from the getters then point to discarded objects.
        this.onStart.setXml(value);
    }

    public void setEventHandlerXML_onEnd(String value) {
        this.onEnd.setXml(value);
    }

    public WfEventHandler getEventHandler_onStart() {
        return onStart;
    }

    public WfEventHandler getEventHandler_onEnd() {
        return onEnd;
    }

    public final WfActivityDefinition<?> getActivityDefinition() {
        return activityDef;
    }

    /**
     * Package-private binding step, called by WfIndividualActivityUtil.create, initForNewInstance,
     * validate and executeIndividualMethod before any work that needs the definition.
     */
    final void setActivity(WfActivityDefinition<?> activity) {
        activityDef = activity;
    }

    /**
     * 個別設定を読み込む。
     */
    public void fromBean(Map<String,Object> bean) {
        // Always builds fresh handlers instead of updating the existing ones; a null bean throws
        // NullPointerException at bean.get.
        this.onStart = new WfEventHandler();
        this.onStart.fromBean((Map) bean.get(ON_START));
        
        this.onEnd = new WfEventHandler();
        this.onEnd.fromBean((Map) bean.get(ON_END));
        
        this.defaultArrowKey = (String) bean.get("defaultArrowKey");
    }

    /**
     * 個別設定をMap形式にして返す。
     */
    public Map<String,Object> toBean() {
        // Three entries: the two handler beans and the default arrow key, which may be a null
        // value.
        Map<String,Object> bean = new HashMap<>();

        bean.put(ON_START, onStart.toBean());
        bean.put(ON_END, onEnd.toBean());

        bean.put("defaultArrowKey", defaultArrowKey);
        
        return bean;
    }

    /**
     * 変更があったことを通知する
     */
    protected void makeDirty() {
        // Throws NullPointerException if no activity definition has been bound yet.
        activityDef.makeDirty();
    }


    final String getDataString() {
        Map<String,Object> map = this.toBean();
        String data = null;
        // The base toBean never returns null, but an override may, and then the data string is
        // null.
        if (map != null) {
            data = WfXmlUtil.encodeBeans(map);
        }
        return data;
    }

    final void setDataString(String dataString) {
        // Both branches yield an attribute map for fromBean; the cache only changes where the
        // decoded map comes from.
        if(Workflow.isIndividualActivityDataMapCacheEnabled()) {
            fromBean(Workflow.getIndividualActivityDataMapCache().getData(dataString));
        } else {
            fromBean(WfXmlUtil.decodeToAttributeMap(dataString));
        }
    }

    /**
     * Resets only the handlers; defaultArrowKey keeps its value. WfIndividualActivityUtil.create
     * calls this when no stored data exists.
     */
    public void init(){
        this.initEventHandlers();
    }

    public void resetForStrutsForm(ActionMapping mapping, HttpServletRequest request) {}
    public final void initForNewInstance(WfProcessDefinitionFacade processDef_,WfActivityDefinition<?> activityDef_ ){
        // Binds the definition before the subclass hook runs, so the hook can use
        // getActivityDefinition.
        setActivity(activityDef_);
        initForNewInstance(processDef_);
    }

    protected void initForNewInstance(WfProcessDefinitionFacade processDef_ ){}
    
    private void initEventHandlers() {
        this.onStart = new WfEventHandler();
        this.onEnd = new WfEventHandler();
    }
    public List<WfEventHandler> getEventHandlers() {
        // Built fresh on each call in fixed order, onStart at index 0 and onEnd at 1;
        // setEventHandlerXml picks a handler by this index.
        List<WfEventHandler> list = new ArrayList<>();
        list.add(this.onStart);
        list.add(this.onEnd);
        return list;
    }
    public List<String> getEventHandlerNames() {
    	List<String> result = new ArrayList<>();
        result.add(this.getEventHandlerName(0));
        result.add(this.getEventHandlerName(1));
        return result;
    }

    private static String getEventHandlerName(int handlerNum) {
    	String key = null;
        // 0 gives the start label and 1 the end label, both looked up in the "Wf" message bundle;
        // any other number throws IllegalArgumentException.
        switch (handlerNum) {
        case 0:
            key = "activity.definition.eventHandler.start";
            break;
        case 1:
            key = "activity.definition.eventHandler.end";
            break;
        default:
            throw new IllegalArgumentException("Must use 0 or 1 as the argument of getEventHandlerName() !");
        }
        return Workflow.MESSAGE_TOOL.get(key, "Wf");
    }

    /**
     * <DIV lang="ja">
     * 個別設定を読み込む。
     * </DIV>
     * @param data 読み込むデータ
     */
    public void setIndividualData(WfIndividualActivity data) {
        // Copies through a bean round trip, so this object gets new handler instances, then marks
        // the definition dirty, which needs the activity to be bound.
        this.fromBean(data.toBean());
        this.makeDirty();
    }
    
    public final void validate(WfProcessDefinitionFacade processDef, WfActivityDefinition<?> activityDef ,Validator validator) throws ActionErrorException {
        // Binds the definition and wraps both definitions in a context before the overridable
        // validate runs.
        setActivity(activityDef);
        WorkflowDefinitionContext context = new WorkflowDefinitionContext(processDef,activityDef);
        this.validate(context,validator);
    }

    protected void validate(WorkflowDefinitionContext context,Validator validator) throws ActionErrorException {
    	 // イベントハンドラの定義をチェックする
    	WfEventHandler startHandler = this.getEventHandler_onStart();
        // Each handler is checked under its own property, "EventHandler.0" or "EventHandler.1", so
        // one handler's errors do not stop the other's check.
        validateEventHandler(context, validator, startHandler, 0,
                 ON_START, this.getEventHandlerName( 0 ));


        WfEventHandler endHandler = this.getEventHandler_onEnd();
    	validateEventHandler(context, validator, endHandler, 1,
                ON_END, this.getEventHandlerName(1));

        // A null context or process definition leaves moveKeys empty, so a non-empty default key
        // is then checked against an empty list.
        WfProcessDefinitionFacade processDef = context != null ? context.getProcessDefinitionFacade() : null;

        List<String> moveKeys = new ArrayList<>();
        if(processDef != null) {
            Collection<WfTransitionArrow> col = processDef.getArrowUnmodifiableCollection(this.getActivityDefinition());
            for(WfTransitionArrow t : col) {
                // Arrows with a null key count as "", so the collected keys contain no nulls.
                moveKeys.add(StringUtils.defaultString(t.getKey()));
            }
        }

        if(!StringUtils.isEmpty(defaultArrowKey)) {
            Validator.StringProperty prop_defalutArrowKey = validator.createStringProperty("defaultArrowKey", defaultArrowKey);

            // The custom message is set just for this check and reset right after.
            prop_defalutArrowKey.useMessage("jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask.defaultArrowKey.error.invalidKey", "Wf");
            prop_defalutArrowKey.checkIsOneOf(moveKeys);
            prop_defalutArrowKey.resetMessage();
        }
    }

    protected static void validateEventHandler(WorkflowDefinitionContext context, Validator validator, WfEventHandler handler, int handlerNum,
            String handlerType, String handlerName) {
        // Errors go onto the property instead of propagating; an ActionErrorException keeps its
        // own key, bundle and values, while any other exception is logged at info and reported as
        // a generic invalid-handler error carrying e.toString().
        Validator.Property prop = validator.createProperty("EventHandler." + handlerNum);
        try {
            handler.check(new WorkflowDefinitionContext(context, handlerType, handlerName));
        } catch (ActionErrorException ae) {
            prop.putError(ae.getKey(), ae.getBundle(), ae.getError().getValues());
        } catch (Exception e) {
            log.info("exception when validating event handler " + handlerName, e);
            prop.putError("process.error.invalidEventHandler.exception", "Wf", e.toString());
        }
    }

    private void setEventHandlerXml(String optionParam,ActivityDefinitionForm adForm,HttpServletRequest request) {
        // Reads the files uploaded to this session under optionParam and uses only the first; an
        // IOException becomes IllegalStateException.
        UploadUtils uploadUtils = new UploadUtils(SessionValidator.getSession(request),optionParam);
        TemporaryFile tempFile = null;
        try {
            List<TemporaryFile> tempFiles = uploadUtils.getTemporaryFiles();
            tempFile = tempFiles.isEmpty() ? null : tempFiles.get(0);
        } catch (IOException e) {
            throw new IllegalStateException("failed to read the uploaded file " + optionParam, e);
        }
        // With no upload or an empty file name nothing changes and the handlers keep their XML.
        if(null != tempFile && !StringUtils.isEmpty(tempFile.getAbsoluteFilename())) {
        	// xmlのインデックスをoptionParamから取る
        	int index = getEventHandlerIndexFromOptionParam(optionParam,adForm);
        	String str = WfXmlUtil.readFileToString(new File(tempFile.getAbsoluteFilename()));
            // An index other than 0 or 1 throws IndexOutOfBoundsException from the list; the
            // handler both stores the new XML and reloads from it.
            getEventHandlers().get(index).setXml(str);
            getEventHandlers().get(index).reload(str);
        }
    }

    public String getEventHandlerFileName(ActivityDefinitionForm adForm, int index) {
    	// Builds transactionId_activityId_index. Example: transaction "t1", activity -5, index 1
    	// gives "t1_-5_1", which checkHyphen turns into "t1_temp5_1".
    	String fileName =  adForm.getTransactionId() + "_" + adForm.getActivityId() + "_" + index;
		return checkHyphen(fileName);
    }
    
    public static String checkHyphen(String string) {
    	if(string.contains("-")){
			// String.replace substitutes every hyphen, not just the first.
			string=string.replace("-", "temp");
		}
		return string;
    }
    
    /**
     * Inverts getEventHandlerFileName. Example: transaction "t1", activity -5 gives the pattern
     * ^t1_temp5_(\d+)$, so "t1_temp5_1" yields 1; a parameter that does not match throws
     * RuntimeException.
     */
    public static int getEventHandlerIndexFromOptionParam(String optionParam, ActivityDefinitionForm adForm){
    	String transactionId = adForm.getTransactionId();
    	String activityId = Long.toString(adForm.getActivityId());
    	// マイナス符号を使えるようにエスケープ
    	activityId = checkHyphen(activityId);
    	// transactionId_activityId_インデックスとなるはずなのでそのマッチング
    	Pattern p = Pattern.compile("^" + transactionId + "_" + activityId + "_" + "(\\d+)" +  "$");
    	Matcher m = p.matcher(optionParam);
    	if(m.matches()) {
    	    MatchResult mr = m.toMatchResult();
    	    int index = Integer.parseInt(mr.group(1));
    	    return index;
    	} else {
    		throw new RuntimeException("xml index is not found. check request parameter!");
    	}
    }
    
    public final boolean executeIndividualMethod(String methodName,String optionParam,ActionMapping mapping, ActivityDefinitionForm adForm,HttpServletRequest request, 
            HttpServletResponse response, WfProcessDefinitionFacade processDef, WfActivityDefinition<?> activityDef) {
        // The subclass gets first claim on methodName; "setEventhandlerXml" is handled here only
        // if the subclass returns false, and any other unclaimed name returns false.
        setActivity(activityDef);
        boolean result = executeIndividualMethodForSubclass(methodName, optionParam, mapping, adForm, request, response, processDef);
        if(result) {
            return true;
        }
        if("setEventhandlerXml".equals(methodName)) {
            setEventHandlerXml(optionParam, adForm, request);
            return true;
        }
        return false;
    }
    
    protected boolean executeIndividualMethodForSubclass(String methodName,String optionParam,ActionMapping mapping,ActivityDefinitionForm adForm,HttpServletRequest request, 
            HttpServletResponse response, WfProcessDefinitionFacade processDef) {
        // The default claims no method.
        return false;
    }
    

    public void handle(Session session, EntityEvent event , WfStartedActivity activity) {
        // By default every entity event is rejected.
        throw new UnsupportedOperationException("this activity does not support any events: " + event);
    }

    public abstract void start(WorkflowContext context);
    /**
     * No-op by default.
     */
    public void abort(WfStartedActivity activityIns){}

    public ActionForward struts_operationButton(WorkflowContext context, ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        // This and the other struts or comment hooks below throw unless a subclass overrides them.
        throw new IllegalStateException("This method must be overrided if accessed!");
    }

    public EventHandlerDownloadAction getEventHandlerDownloadAction() {
        return new EventHandlerDownloadAction();
    }

    public String renderExecutingRowOptinalString(WfStartedExecutingRow row) {
        // Escapes the row's optional string for XML output.
        return StringFormatter.escapeXml(row.getOptionalString());
    }

    public String renderStartDate(ProcessTool processTool,WfStartedActivity ins){
          return processTool.formatDate(ins.getStartDate());
    }

    public String renderStartDateHistory(ProcessTool processTool,WfStartedActivity ins,WfStartedExecutingRow row){
        String startDate = "";
        // Without a row the instance's own start date is shown; with one, the start date of the
        // row's started activity.
        if (row == null) {
            startDate = ins.getStartDate();
        }
        else {
            startDate = row.getStartedActivity().getStartDate();
        }
        return processTool.formatDate(startDate);
    }

    public String renderTitle() {
        // The title comes from a message keyed by the class name.
        String title = Workflow.MESSAGE_TOOL.get(toString(), "Wf");
        return StringFormatter.escapeXml(title);
    }
    public String getTitle(WfStartedActivity activity,boolean isHistory) {
        // All three getTitle overloads ignore their arguments and return the definition's escaped
        // title.
        return StringFormatter.escapeXml(getActivityDefinition().getTitle());
    }

    /**
     * 各Activityのタイトルを返すメソッド
     */
    public String getTitle(WfStartedActivity activity,WfStartedExecutingRow eRow) {
        return StringFormatter.escapeXml(getActivityDefinition().getTitle());
    }
    
    /**
     * 各Activityのタイトルを返すメソッド
     */
    public String getTitle(WfStartedActivity activity,int index) {
        return StringFormatter.escapeXml(getActivityDefinition().getTitle());
    }
    
    public ActionForward struts_askedForCommentButton(WorkflowContext context, ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        throw new IllegalStateException("This method must be overrided if accessed!");
    }

    public void saveProvideComment(WorkflowContext context, WfStartedActivity activityIns,ExecutingStandpoint sp, String answerComment) {
        throw new IllegalStateException("This method must be overrided if accessed!");
    }
    
}
