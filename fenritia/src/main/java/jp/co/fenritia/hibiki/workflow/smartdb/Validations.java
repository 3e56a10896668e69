/*
 * Static checks that compare a workflow definition's process variables and values with SmartDB
 * binders and their form items. Each check throws ActionErrorException with a message key and
 * arguments when the definition does not fit. PVarAndDocumentInfo records which activity stores a
 * document into which pVar and from which binder: the start document comes first, then
 * create-document robots in activity order, and the brd_doc checks search that list. The item
 * checks share _checkPVarTypeAndItemType, which confirms the item exists and matches the pVar
 * type, while its two public callers add the date-mode and document-binder rules.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.hibiki.workflow.action.function.WfFunction_getPVar;
import jp.co.fenritia.hibiki.workflow.process.WfActivityDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivity;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualSmartDB;
import jp.co.fenritia.hibiki.workflow.process.WfPVarDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionSmartDB;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.cab.DocLinkItem;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AccountChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.AccountListItem;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceItem;
import jp.co.fenritia.insuite.smartcab.impl.CounterItem;
import jp.co.fenritia.insuite.smartcab.impl.DateItem;
import jp.co.fenritia.insuite.smartcab.impl.DynaChangeableLabelItem;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderItem;
import jp.co.fenritia.insuite.smartcab.impl.LinkItem;
import jp.co.fenritia.insuite.smartcab.impl.LongTextItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.NumberItem;
import jp.co.fenritia.insuite.smartcab.impl.SelectInputItem;
import jp.co.fenritia.insuite.smartcab.impl.TextItem;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.plugin.ExtensionPropertyRegistry;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.lang.StringUtils;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class Validations {
    /**
     * Returns the pVar definition only when it exists and its declared type string equals
     * expectedType exactly; otherwise throws error.noPVar or error.pVarTypeMismatch with the
     * expected and actual types.
     */
    public static WfPVarDefinition checkPVar(WorkflowDefinitionContext context, String pVarName,
            String expectedType) {
        WfPVarDefinition pdef = context.getPVarDefinition(pVarName);
        if (pdef == null)
            throw new ActionErrorException("error.noPVar", "Wf", pVarName);
        String type = pdef.getType();
        if (!type.equals(expectedType))
            throw new ActionErrorException("error.pVarTypeMismatch", "Wf", pVarName, expectedType,
                    type);
        return pdef;
    }

    /**
     * Builds a fresh list on each call: the start-document entry first, if there is one, then one
     * entry per create-document robot that names a target pVar, in the facade's activity order.
     */
    public static List<PVarAndDocumentInfo> getPVarAndDocumentInfoList(WfProcessDefinitionFacade facade) {
        List<PVarAndDocumentInfo> result = new ArrayList<PVarAndDocumentInfo>();
        PVarAndDocumentInfo info = PVarAndDocumentInfo.create(facade);
        if (info != null)
            result.add(info);
        for (WfActivityDefinition act : facade.getActivityUnmodifiableList()) {
            info = PVarAndDocumentInfo.create(act);
            if (info != null)
                result.add(info);
        }
        return result;
    }

    /**
     * Linear search over a newly built list that returns the first match, so a start document wins
     * over a robot writing the same pVar; returns null when nothing writes it.
     */
    public static PVarAndDocumentInfo getPVarAndDocumentInfo(WfProcessDefinitionFacade facade,
            String pVarName) {
        for (PVarAndDocumentInfo info : getPVarAndDocumentInfoList(facade)) {
            if (info.pVarName.equals(pVarName))
                return info;
        }
        return null;
    }

    /**
     * Plain holder linking a document-typed pVar to the activity that fills it, a title for
     * messages, and the binder the document comes from.
     */
    public static class PVarAndDocumentInfo {
        public WfActivityDefinition<?> activityDef = null;
        public String activityTitle = null;
        public String pVarName = null;
        public Binder binder = null;

        /**
         * Returns null when the process has no SmartDB binder settings or their target pVar name
         * is empty; otherwise the entry points at the start activity, titled with the localized
         * process.startDocument text.
         */
        public static PVarAndDocumentInfo create(WfProcessDefinitionFacade facade) {
            PVarAndDocumentInfo result = null;
            if (facade.getBinderInfo() == null
                    || facade.getBinderInfo().getIndividualSmartDB() == null) {
                return null;
            }
            WfProcessDefinitionSmartDB binderInfo = facade.getBinderInfo();
            WfIndividualSmartDB individualSmartDB = binderInfo.getIndividualSmartDB();
            String pVarName = individualSmartDB.getTargetPVarName();
            if (StringUtils.isNotEmpty(pVarName)) {
                result = new PVarAndDocumentInfo();
                result.activityDef = facade.getStartActivity();
                HibikiMessageTool messageTool = new HibikiMessageTool();
                result.activityTitle = messageTool.get("process.startDocument", "Wf");
                result.pVarName = pVarName;
                result.binder = individualSmartDB.getBinder();
            }
            return result;
        }

        /**
         * Only WfActivity_CreateDocumentRobot activities yield an entry; any other activity type,
         * or a robot with an empty target pVar name, gives null.
         */
        public static PVarAndDocumentInfo create(WfActivityDefinition<?> activityDef) {
            PVarAndDocumentInfo result = null;

            WfIndividualActivity activityInd = activityDef.getIndividualActivity();
            if (!(activityInd instanceof WfActivity_CreateDocumentRobot)) {
                return null;
            }

            WfActivity_CreateDocumentRobot robot = (WfActivity_CreateDocumentRobot) activityInd;
            String pVarName = robot.getTargetPVarName();
            if (StringUtils.isEmpty(pVarName))
                return result;
            result = new PVarAndDocumentInfo();
            result.activityDef = activityDef;
            result.activityTitle = activityDef.getTitle();
            result.pVarName = robot.getTargetPVarName();
            result.binder = robot.getBinder();

            return result;
        }
    }

    /**
     * checks that the pVar is brd_doc and that the current process definition
     * context actually create a document in this pVar.
     */
    public static Binder checkBinderExists(WorkflowDefinitionContext context, String varName) {
        // The type check runs first, so an unknown or non-brd_doc pVar fails with that error
        // before the search.
        checkPVar(context, varName, "brd_doc");

        // Returns the binder of the first entry writing this pVar; if neither the start document
        // nor any robot writes it, error.smartdb.noBinderForPVar is thrown.
        for (PVarAndDocumentInfo info : getPVarAndDocumentInfoList(context
                .getProcessDefinitionFacade())) {
            if (info.pVarName.equals(varName)) {
                return info.binder;
            }
        }
        throw new ActionErrorException("error.smartdb.noBinderForPVar", "Wf", varName);
    }

    /**
     * Loads a binder by id through BinderDAO and throws Document.message.noBinder when none is
     * found, so it never returns null.
     */
    public static Binder checkBinderExists(long id) {
        BinderDAO dao = new BinderDAO();
        Binder b = dao.findById(id);
        if (b == null)
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        return b;
    }

    /**
     * Maps a form item to the pVar type it can feed: number items to number, account items to
     * account, and text, select, date, link, choice and counter items to string. A dynamic label
     * maps by data type, 2 to string and 1 to number; any other data type or item class, and a
     * missing or NullItem item, throws.
     */
    public static String getRelatedPVarType(Binder b, String itemHandle) throws BinderException {
        FormItem f = b.getSmartCabinet().getForm().findItem(itemHandle);
        if (f == null || f instanceof NullItem)
            throw new ActionErrorException("EditForm.message.itemNotFound", "BRD");
        if (f instanceof NumberItem) {
            return "number";
        }
        if (f instanceof AccountListItem || f instanceof AccountChoiceItem) {
            return "account";
        }
        if (f instanceof TextItem || f instanceof LongTextItem || f instanceof SelectInputItem) {
            return "string";
        }
        if (f instanceof DateItem || f instanceof LinkItem || f instanceof ChoiceItem
                || f instanceof CounterItem) {
            return "string";
        }
        if (f instanceof DynaChangeableLabelItem) {
            DynaChangeableLabelItem dcli = (DynaChangeableLabelItem) f;
            if (dcli.getDataType() == 2) {
                return "string";
            }
            if (dcli.getDataType() == 1) {
                return "number";
            }
        }
        throw new ActionErrorException("error.smartdb.unsupportedItemType", "Wf",
                f.getLocalizedTypeDescriptor());
    }

    public static void checkPVarTypeAndItemType(Binder b, String itemHandle,
            WfValue<?> valueToSetIntoItem, WorkflowDefinitionContext context)
            throws BinderException {
        // A null value gives a null type, so _checkPVarTypeAndItemType only confirms the item
        // exists, and no type-specific rule below applies.
        String valueType = valueToSetIntoItem != null ? valueToSetIntoItem.getType(context) : null;
        FormItem f = _checkPVarTypeAndItemType(b, itemHandle, valueType);
        // Setting a date needs a DateItem in MODE_YMD or MODE_YM; the shared check returns date
        // items unchecked, so this rule is applied here. Any other item, or another mode, throws
        // error.itemTypeMismatch.set, with the localized mode name appended in the mode case.
        if ("date".equals(valueType)) {
            if (f instanceof DateItem) {
                DateItem di = (DateItem) f;
                if (di.getDisplayMode() != DateItem.MODE_YMD
                        && di.getDisplayMode() != DateItem.MODE_YM) {
                    throw new ActionErrorException("error.itemTypeMismatch.set", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                            valueType, f.getLocalizedTypeDescriptor() + ""
                                    + "("
                                    + new HibikiMessageTool().get("smartcab.item.Date.displayMode."
                                            + di.getDisplayMode(),
                                            "CAB") + ")");
                }
            } else {
                throw new ActionErrorException("error.itemTypeMismatch.set", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                        valueType, f.getLocalizedTypeDescriptor());
            }
        }
        // A document can be copied only from a direct pVar reference, so any other expression
        // typed brd_doc is rejected; by this point the item is known to be a record selector or a
        // document link.
        if ("brd_doc".equals(valueType)) {
            if (!(valueToSetIntoItem instanceof WfFunction_getPVar)) {
                throw new ActionErrorException("error.smartdb.canOnlySetDocumentFromDocPVar",
                        "Wf", StringFormatter.escapeXml(f.getPrettyHandle()), valueToSetIntoItem);
            }
            WfFunction_getPVar pv = (WfFunction_getPVar) valueToSetIntoItem;
            String pvName = pv.getPVarName();

            PVarAndDocumentInfo info = getPVarAndDocumentInfo(
                    context.getProcessDefinitionFacade(), pvName);
            // Binder checks apply only when the start document or a robot writes this pVar;
            // otherwise the value passes without a binder comparison.
            if (info != null) {
                Binder targetBinder = checkBinderExists(context, pvName);

                // A record selector accepts documents only from the binder it is bound to, so its
                // binder id must equal the pVar's source binder.
                if (f instanceof DataRecordSelectorItem) {
                    DataRecordSelectorItem drsi = (DataRecordSelectorItem) f;
                    Long id = drsi.getBinderId();
                    checkBinderForInputIntoItem(id, drsi, targetBinder.getId());
                }
                if (f instanceof DocLinkItem) {
                    DocLinkItem dli = (DocLinkItem) f;
                    // Select type 1 is left unchecked, while any other select type gets the same
                    // binder comparison as a record selector.
                    if (dli.getSelectType().intValue() == 1) {
                        // anything is ok
                    } else {
                        Long id = dli.getBinderId();
                        checkBinderForInputIntoItem(id, dli, targetBinder.getId());
                    }
                }
            }
        }
    }

    /**
     * Returns only when the item's binder id is non-null and equal to checkBinderId; every other
     * path throws. Example: an item bound to binder 5 and a document from binder 7 give
     * error.smartdb.cannotSetDocumentFromBinder naming binder 7, the item handle and binder 5.
     */
    public static void checkBinderForInputIntoItem(Long itemBinderId, FormItem item,
            long checkBinderId) {
        if (itemBinderId != null && itemBinderId == checkBinderId) {
            return;
        }
        // Looking up the item's binder can itself throw Document.message.noBinder when that id has
        // no binder; a null id is shown as ?.
        Binder dBinder = itemBinderId != null ? checkBinderExists(itemBinderId) : null;
        String binderName = dBinder != null ? dBinder.getName() : "?";
        String checkBinderName = String.valueOf(checkBinderId);
        // If the source binder cannot be loaded, its numeric id stays in the message in place of a
        // name, and the lookup error is dropped.
        try {
            checkBinderName = checkBinderExists(checkBinderId).getName();
        } catch (Exception e) {
        }
        // Binder names and the item handle are XML-escaped before they become message arguments.
        throw new ActionErrorException("error.smartdb.cannotSetDocumentFromBinder", "Wf", StringFormatter.escapeXml(checkBinderName),
                StringFormatter.escapeXml(item.getPrettyHandle()), StringFormatter.escapeXml(binderName));
    }

    /**
     * Binder, smart cabinet, form and item must all exist, and then the item is matched against
     * the pVar type. The item is returned for number, brd_doc, date and FileFolder; a passing
     * account, string or timestamp check falls through to null, as does an unlisted or null type.
     * The public callers only use the result for date and brd_doc.
     */
    private static FormItem _checkPVarTypeAndItemType(Binder b, String itemHandle,
            String expectedPVarType) throws BinderException {
        if (b == null)
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        SmartCabinet cab = b.getSmartCabinet();
        if (cab == null)
            throw new ActionErrorException("Document.message.noBinder", "BRD");
        SmartForm form = cab.getForm();
        if (form == null)
            throw new ActionErrorException("error.smartdb.itemNotFound", "Wf", itemHandle);

        FormItem f = form.findItem(itemHandle);
        if (f == null || f instanceof NullItem)
            throw new ActionErrorException("error.smartdb.itemNotFound", "Wf", itemHandle);

        if ("number".equals(expectedPVarType)) {
            if (f instanceof NumberItem) {
                return f;
            }
            // A dynamic label counts as a number only when its data type is 1; other data types
            // throw with the localized data-type name appended.
            if (f instanceof DynaChangeableLabelItem) {
                int dataType = ((DynaChangeableLabelItem) f).getDataType();
                if (dataType == 1) {
                } else {
                    throw new ActionErrorException("error.itemTypeMismatch", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                            expectedPVarType, f.getLocalizedTypeDescriptor() + " ("
                                    + new HibikiMessageTool().get(
                                            "smartcab.item.DynaChangeableLabel.dataType" + dataType,
                                            "CAB") + ")");
                }
                return f;
            }
            throw new ActionErrorException("error.itemTypeMismatch", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                    expectedPVarType, f.getLocalizedTypeDescriptor());
        }
        if ("account".equals(expectedPVarType)) {
            if (f instanceof AccountListItem || f instanceof AccountChoiceItem) {
                // ok
            } else {
                throw new ActionErrorException("error.itemTypeMismatch", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                        expectedPVarType, f.getLocalizedTypeDescriptor());
            }
        }
        // No form item accepts a boolean pVar, so this always throws.
        if ("boolean".equals(expectedPVarType)) {
            throw new ActionErrorException("error.itemTypeMismatch", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                    expectedPVarType, f.getLocalizedTypeDescriptor());
        }
        if ("brd_doc".equals(expectedPVarType)) {
            if (f instanceof DataRecordSelectorItem) {
                return f;
            }
            if (f instanceof DocLinkItem) {
                return f;
            }
            throw new ActionErrorException("error.itemTypeMismatch", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                    expectedPVarType, f.getLocalizedTypeDescriptor());
        }
        // Whether an item type accepts a string comes from configuration: the extension property
        // keyed by the item's type descriptor, e.g. workflow.smartdb.lookupType.string.X for
        // descriptor X, must exist and its first value must be exactly true.
        if ("string".equals(expectedPVarType)) {
            ExtensionPropertyRegistry ext = (ExtensionPropertyRegistry) SingletonS2ContainerFactory.getContainer().getComponent(ExtensionPropertyRegistry.class);
            String key = "workflow.smartdb.lookupType.string." + f.getTypeDescriptor();
            List<ExtensionProperty> plist = ext.getProperties(key);
            if (plist == null || plist.size() == 0
                    || !"true".equals(plist.get(0).getValue())) {
                throw new ActionErrorException("error.itemTypeMismatch", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                        expectedPVarType, f.getLocalizedTypeDescriptor());
            }
        }
        // A timestamp needs a DateItem in MODE_YMDHMS; for a DateItem in another mode, the
        // localized mode name is appended to the error.
        if ("timestamp".equals(expectedPVarType)) {
            if (f instanceof DateItem) {
                DateItem di = (DateItem) f;
                if (di.getDisplayMode() == DateItem.MODE_YMDHMS) {
                } else {
                    throw new ActionErrorException("error.itemTypeMismatch", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                            expectedPVarType, f.getLocalizedTypeDescriptor() + ""
                                    + "("
                                    + new HibikiMessageTool().get("smartcab.item.Date.displayMode."
                                            + di.getDisplayMode(), "CAB") + ")");
                }
            } else {
                throw new ActionErrorException("error.itemTypeMismatch", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                        expectedPVarType, f.getLocalizedTypeDescriptor());
            }
        }
        // Date is returned without a mode check because the two public overloads apply different
        // display-mode rules.
        if ("date".equals(expectedPVarType)) {
            return f;
        }

        if ("FileFolder".equals(expectedPVarType)) {
            if (f instanceof FileFolderItem) {
                return f;
            } else {
                throw new ActionErrorException("error.itemTypeMismatch", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                        expectedPVarType, f.getLocalizedTypeDescriptor());
            }
        }

        return null;
    }

    /**
     * Type check for a pVar given by type name; for date it accepts a DateItem in MODE_YMDHMS or
     * MODE_YMD, while the value-based overload accepts MODE_YMD or MODE_YM.
     */
    public static void checkPVarTypeAndItemType(Binder b, String itemHandle,
            String expectedPVarType) throws BinderException {
        FormItem f = _checkPVarTypeAndItemType(b, itemHandle, expectedPVarType);

        if ("date".equals(expectedPVarType)) {
            if (f instanceof DateItem) {
                DateItem di = (DateItem) f;
                if (di.getDisplayMode() == DateItem.MODE_YMDHMS
                        || di.getDisplayMode() == DateItem.MODE_YMD) {
                } else {
                    throw new ActionErrorException("error.itemTypeMismatch", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                            expectedPVarType, f.getLocalizedTypeDescriptor() + ""
                                    + "("
                                    + new HibikiMessageTool().get("smartcab.item.Date.displayMode."
                                            + di.getDisplayMode(), "CAB") + ")");
                }
            } else {
                throw new ActionErrorException("error.itemTypeMismatch", "Wf", StringFormatter.escapeXml(f.getPrettyHandle()),
                        expectedPVarType, f.getLocalizedTypeDescriptor());
            }
        }
    }

    /**
     * Formats an item for display as [handle] followed by its localized title. Any lookup
     * exception, a missing or NullItem item, or an empty title gives just [handle] with a trailing
     * space; e.g. handle amount titled Amount gives [amount] Amount.
     */
    public static String getItemName(Binder b, String itemHandle) {
        FormItem f;
        try {
            f = b.getSmartCabinet().getForm().findItem(itemHandle);
        } catch (Exception e) {
            return "[" + itemHandle + "] ";
        }
        if (f == null || f instanceof NullItem)
            return "[" + itemHandle + "] ";
        String name = f.getLocalizedTitle();
        if (StringUtils.isEmpty(name)) {
            return "[" + itemHandle + "] ";
        } else {
            return "[" + itemHandle + "] " + name;
        }
    }

}
