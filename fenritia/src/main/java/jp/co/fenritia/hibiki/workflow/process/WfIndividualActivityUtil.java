/*
 * Creates individual activity objects by reflection from the class name held in an activity
 * definition's type code, and checks definitions against activity classes. It also lists the
 * selectable activity class names: a fixed built-in set plus those contributed through an
 * extension point.
 */
package jp.co.fenritia.hibiki.workflow.process;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleRobot;
import jp.co.fenritia.hibiki.workflow.activity.WfActivity_SimpleTask;
import jp.co.fenritia.hibiki.workflow.instance.WfActivity_SubprocessRobot;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_CreateDocumentRobot;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentApprovalTask;
import jp.co.fenritia.hibiki.workflow.smartdb.WfActivity_DocumentTask;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;

import org.apache.commons.lang.StringUtils;

public class WfIndividualActivityUtil {

    public static final String INDIVIDUALACTIVITY_EXTENSIONPOINT = "jp.co.fenritia.hibiki.workflow.smartdb.extraIndividualActivity";

    /**
     * The type code must name a WfIndividualActivity subclass with a public no-argument
     * constructor; reflection failures propagate. Stored data is loaded if present; a blank data
     * string calls init instead.
     */
    public static WfIndividualActivity create(WfActivityDefinition activity) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class activityClass = Class.forName(activity.getTypeCode());
        WfIndividualActivity instance = (WfIndividualActivity)activityClass.newInstance();
        instance.setActivity(activity);
        String xml = activity.getDataString();
        if( StringUtils.isBlank(xml) ){
            instance.init();
        } else {
            instance.setDataString(xml);
        }
        return instance;
    }

    /**
     * No definition is bound here, so makeDirty or getTitle fail until one is set.
     */
    public static WfIndividualActivity create(String type) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class activityClass = Class.forName(type);
        WfIndividualActivity instance = (WfIndividualActivity)activityClass.newInstance();
        instance.init();
        return instance;
    }

    public static boolean isTaskType (WfActivityDefinition activity){
        return isInstanceOf(activity, WfActivity_SimpleTask.class);
    }


    public static boolean isRobotType (WfActivityDefinition<?> activity){
        return isInstanceOf(activity, WfActivity_SimpleRobot.class);
    }

    /**
     * An unknown class name returns false instead of throwing; subclasses of clazz also match.
     */
    public static boolean isInstanceOf (WfActivityDefinition<?> activity,Class<? extends WfIndividualActivity> clazz){

        Class<?> thisClass = null;
        try {
            thisClass = Class.forName(activity.getTypeCode());
        } catch (ClassNotFoundException e) {
            return false;
        }
        return clazz.isAssignableFrom(thisClass);
    }

    public static boolean isType(WfActivityDefinition activity, Class clazz) {
        // Exact class-name match only. Example: a type code naming a subclass of
        // WfActivity_SimpleTask makes isTaskType true but isType(activity,
        // WfActivity_SimpleTask.class) false.
        return clazz.getName().equals(activity.getTypeCode());
    }
    
    public static List<String> getIndividualActivityNames() {
        // The five built-in names come first in fixed order, then each extension value is
        // appended; duplicates are not removed.
        List<String> list = new ArrayList<>();
        list.add(WfActivity_DocumentTask.class.getName());
        list.add(WfActivity_DocumentApprovalTask.class.getName());
        list.add(WfActivity_CreateDocumentRobot.class.getName());
        list.add(WfActivity_SimpleRobot.class.getName());
        list.add(WfActivity_SubprocessRobot.class.getName());
        ExtensionPoints ext = ExtensionPoints.getExtensionPoints();
        List<ExtensionProperty> e = ext.getExtensions(INDIVIDUALACTIVITY_EXTENSIONPOINT);
        if(!e.isEmpty()) {
            for(ExtensionProperty p : e) {
                list.add(p.getValue());
            }
        }

        return list;
    }
}
