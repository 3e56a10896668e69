/*
 * Builds a blank process definition for a new process. The definition is closed, numbered -1 and
 * wrapped in a facade with empty activity, variable and arrow lists. A start and an end activity
 * are added, followed by fifty process variables, ten of each of five types.
 */
package jp.co.fenritia.hibiki.workflow.process;

import java.util.ArrayList;

import jp.co.fenritia.hibiki.workflow.instance.WfActivity_End;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_Start;

public class NewProcessTemplate {

    public static WfProcessDefinitionFacade createTemplate() {
        WfProcessDefinitionManager man = new WfProcessDefinitionManager();
        WfProcessDefinition def = man.createNewProcessDef();
        def.setNumber(-1);
        def.setOpenStatus(WfProcessDefinition.OpenStatus.CLOSED);
        WfProcessDefinitionFacade fac = new WfProcessDefinitionFacade(def);
        fac.setActivityList(new ArrayList<>());
        fac.setPVarSet(new ArrayList<>());
        fac.setArrowSet(new ArrayList<>());

        // The two activity definitions both get a null first argument and differ only by activity
        // class; start is added before end.
        WfActivityDefinition start = new WfActivityDefinition<>(null,
                WfActivity_Start.class);
        fac.addActivity(start);
        WfActivityDefinition end = new WfActivityDefinition<>(null,
                WfActivity_End.class);
        fac.addActivity(end);

        // Each loop runs i from 1 to 10, and %02d pads to two digits. This gives string01 to
        // string10, then the number, bool, account and doc series named the same way.
        for (int i = 1; i < 11; i++) {
            fac.putPVarDefinition(new WfPVarDefinition("string",
                    String.format("string%02d", i)));
        }
        for (int i = 1; i < 11; i++) {
            fac.putPVarDefinition(new WfPVarDefinition("number",
                    String.format("number%02d", i)));
        }
        for (int i = 1; i < 11; i++) {
            fac.putPVarDefinition(new WfPVarDefinition("boolean",
                    String.format("bool%02d", i)));
        }
        for (int i = 1; i < 11; i++) {
            fac.putPVarDefinition(new WfPVarDefinition("account", String.format(
                    "account%02d", i)));
        }
        for (int i = 1; i < 11; i++) {
            fac.putPVarDefinition(new WfPVarDefinition("brd_doc", String.format(
                    "doc%02d", i)));
        }

        return fac;
    }
}
