/*
 * Defines a workflow robot activity that runs a CreateDocumentStatement with a configured binder
 * ID and the name of a process variable of type brd_doc. All settings live in one string-keyed
 * map, which the bean methods store under the class name. validate checks the binder ID and the
 * variable, and also checks that no other activity in the process uses the same variable.
 * getTargetRecord later reads that variable back as a BinderRecord.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.Workflow;
import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleRobot;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.util.Validator;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 帳票生成ロボット.
 *
 */
public class WfActivity_CreateDocumentRobot extends WfActivity_SimpleRobot {

    /**
     * Holds every setting: overWriteAutority as a String, pVarName as a String, and binderId as a
     * Long; fromBean replaces the whole map.
     */
    private Map<String, Object> data = new HashMap<String, Object>();

    private static final long serialVersionUID = 1L;
    /** ロガー */
    private static final Log log = LogFactory.getLog(WfActivity_CreateDocumentRobot.class);

    @Override
    protected void main(WorkflowContext context) {
        // Passes the current binder ID and variable name to the statement at run time, so setting
        // changes apply on the next run.
        CreateDocumentStatement action = new CreateDocumentStatement();
        action.setBinderId(this.getBinderId());
        action.setPVarName(this.getTargetPVarName());
        action.handle(context);
    }

    /***********************************************************************************************************************************
     * **
     *
     * Getter Setter
     *
     */

    public boolean isOverWriteAutority() {
        // The flag is stored as text; Boolean.parseBoolean returns false for null, so an unset
        // flag reads as false.
        return Boolean.parseBoolean((String) data.get("overWriteAutority"));
    }

    public void setOverWriteAutority(boolean overWriteAutority) {
        data.put("overWriteAutority", Boolean.toString(overWriteAutority));
    }

    public String getTargetPVarName() {
        return (String) data.get("pVarName");
    }

    public void setTargetPVarName(String name) {
        data.put("pVarName", name);
    }

    /** 参照バインダーのIDを取得する。 */
    public Long getBinderId() {
        // The cast needs a Long; initBinderId stores 0L, which autoboxes to Long, so this returns
        // 0 rather than null after init.
        return (Long) data.get("binderId");
    }

    /** 参照バインダーのIDを設定する。 */
    public void setBinderId(Long binderId) {
        data.put("binderId", binderId);
    }

    /** 参照バインダーを取得する。バインダーIDが未設定の場合は null を返す。 */
    public Binder getBinder() {
        Long bid = this.getBinderId();
        if (bid != null) {
            // Each call queries the DAO again; the result is not cached.
            return new BinderDAO().findById(bid.longValue());
        }
        return null;
    }

    /***********************************************************************************************************************************
     * **
     *
     * Bean
     *
     */

    @Override
    public void fromBean(Map<String, Object> bean) {
        super.fromBean(bean);
        // Reads back the map that toBean stored under this class's fully qualified name, so these
        // settings stay apart from the superclass entries in the same bean.
        this.data = (Map<String, Object>) bean.get(WfActivity_CreateDocumentRobot.class.getName());
    }

    @Override
    public Map<String, Object> toBean() {
        Map<String, Object> result = super.toBean();
        result.put(WfActivity_CreateDocumentRobot.class.getName(), this.data);
        return result;
    }

    /***********************************************************************************************************************************
     * **
     *
     * Validator
     *
     */

    @Override
    public void validate(WorkflowDefinitionContext context, Validator validator) throws ActionErrorException {
        super.validate(context, validator);

        // バインダーID
        Long binderId = this.getBinderId();
        Validator.BasicProperty<Long> property = validator.createBasicProperty("binderId", binderId);
        // Zero counts as unset as well as null, so the 0L default from initBinderId fails this
        // check until a real binder is chosen.
        if (binderId == null || binderId.longValue() == 0L) {
            property.putError("jp.co.fenritia.hibiki.workflow.util.Validator.BasicProperty.checkNotEmpty", "Wf");
        }
        // targetPVarName
        Validator.StringProperty targetProperty = validator.createStringProperty("targetPVarName", this.getTargetPVarName());
        targetProperty.checkNotEmpty();

        // Returns early when the name is empty; the not-empty error is already recorded and the
        // checks below need a name.
        if (targetProperty.isEmpty()) {
            return;
        }

        // 登録先のPVar情報
        String pVarName = targetProperty.getNormarizedValue();
        WfPVarDefinition def = context.getPVarDefinition(pVarName);
        if (def == null) {
            // Unlike the property errors, these two cases throw and stop the rest of validation.
            throw new ActionErrorException("error.noPVar", "Wf", pVarName);
        } else if (!def.getType().equals("brd_doc")) {
            throw new ActionErrorException("error.pVarTypeMismatch", "Wf", pVarName, "brd_doc", def.getType());
        }

        // 同一PVarが他のアクティビティで使われていないか確認
        WfProcessDefinitionFacade facade = context.getProcessDefinitionFacade();
        for (Validations.PVarAndDocumentInfo info : Validations.getPVarAndDocumentInfoList(facade)) {
            // Skips this activity's own entry by comparing definition IDs, so an activity never
            // conflicts with itself.
            if (info.activityDef.getId().equals(this.getActivityDefinition().getId()))
                continue;
            if (info.pVarName.equals(pVarName)) {
                String key = "WfActivity_CreateDocumentRobot.error.AlreadyUsedPVar";
                String actTitle = StringFormatter.escapeXml(info.activityTitle); // 表示用
                String actType = "";
                // Start activities keep an empty type label; other activities use a message looked
                // up by the class name of their individual activity.
                if (!info.activityDef.isStartActivity()) {
                    WfIndividualActivity activityInd = info.activityDef.getIndividualActivity();
                    if (activityInd != null) {
                        HibikiMessageTool msg = new HibikiMessageTool();
                        actType = msg.get(activityInd.getClass().getName(), "Wf");
                    }
                }
                // Records one error per conflicting activity and keeps looping, so every
                // conflicting activity is reported.
                targetProperty.putError(key, "Wf", pVarName, actType, actTitle);
            }
        }
    }

    /***********************************************************************************************************************************
     * **
     *
     * Caller
     *
     */

    @Override
    public void init() {
        super.init();
        this.initBinderId();
    }

    private void initBinderId() {
        data.put("binderId", 0L);
    }

    public BinderRecord getTargetRecord(WorkflowContext context) {
        // Without a variable name there is nothing to look up.
        if (StringUtils.isBlank(this.getTargetPVarName())) {
            return null;
        }
        try {
            // Reads the variable under type brd_doc; the BinderRecord is then built from its
            // string value. Any failure, such as a non-String value, is logged and gives null.
            String docValue = (String) context.getPVarValue("brd_doc", this.getTargetPVarName());
            if (docValue == null)
                return null;
            return new BinderRecord(docValue);
        } catch (Exception e) {
            log.error("failed to get recordId/binderId from WorkflowContext ", e);
        }
        return null;
    }

    public BinderRecord getTargetRecord(WfStartedActivity startedActivity) {
        // Wraps the started activity in a new context on the thread-local Hibernate session, then
        // delegates to the context overload.
        return this.getTargetRecord(new WorkflowContext(Workflow.getThreadLocalHibernateSession(), startedActivity));
    }
}
