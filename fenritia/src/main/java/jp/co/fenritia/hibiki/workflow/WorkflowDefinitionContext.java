/*
 * Carries the definition objects that workflow handlers need, in a HashMap keyed by class names.
 * The process definition facade and the activity definition are stored under their own class
 * names. The copying constructor adds the current handler's type and name under keys prefixed with
 * this class's name. Each typed getter throws IllegalStateException instead of returning null when
 * its entry is missing.
 */
package jp.co.fenritia.hibiki.workflow;

import java.util.HashMap;

import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;

public class WorkflowDefinitionContext extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
    
    public WorkflowDefinitionContext() {
    }

    public WorkflowDefinitionContext(WfProcessDefinitionFacade facade, WfActivityDefinition<?> activityDef) {
        setProcessDefinitionFacade(facade);
        setActivityDefinition(activityDef);
    }
    
    /**
     * Copies the parent's entries by reference, then sets the handler keys, replacing any handler
     * type and name the parent held; a null handlerType makes getCurrentHandlerType throw.
     */
    public WorkflowDefinitionContext(WorkflowDefinitionContext context, String handlerType, String handlerName) {
        putAll(context);
        put(WorkflowDefinitionContext.class.getName() + ".handlerType", handlerType);
        put(WorkflowDefinitionContext.class.getName() + ".handlerName", handlerName);
    }
    
    public String getCurrentHandlerType() {
        return (String) getStrictly(WorkflowDefinitionContext.class.getName() + ".handlerType");
    }
    
    public String getCurrentHandlerName() {
        return (String) getStrictly(WorkflowDefinitionContext.class.getName() + ".handlerName");
    }

    /**
     * A key mapped to null counts as missing, so a null facade is accepted by the setter but fails
     * here.
     */
    private Object getStrictly(String key) {
        Object object = get(key);
        if (object == null) {
            throw new IllegalStateException(key + " does not exist !");
        }
        return object;
    }

    public WfProcessDefinitionFacade getProcessDefinitionFacade() {
        return (WfProcessDefinitionFacade) getStrictly(WfProcessDefinitionFacade.class.getName());
    }

    public void setProcessDefinitionFacade(WfProcessDefinitionFacade facade) {
        put(WfProcessDefinitionFacade.class.getName(), facade);
    }

    public WfActivityDefinition<?> getActivityDefinition() {
        return (WfActivityDefinition<?>) getStrictly(WfActivityDefinition.class.getName());
    }

    public void setActivityDefinition(WfActivityDefinition<?> activityDef) {
        put(WfActivityDefinition.class.getName(), activityDef);
    }
    
    /**
     * Throws IllegalStateException before the lookup when no facade is stored.
     */
    public WfPVarDefinition getPVarDefinition(String pVarName) {
        return getProcessDefinitionFacade().getPVarDefinition(pVarName);
    }    
}
