/*
 * Reads one form item from the SmartDB record that a brd_doc process variable points to. It hands
 * the item's value to the workflow as a boolean, number, account list, string, file/folder or
 * loosely typed value. The Factory picks the subclass from the value type the caller expects, and
 * load then fills the document variable and item id from the XML node. At definition time, check
 * confirms the variable, the item and that their types match. At run time each getValue goes
 * through getFormItemData, which loads the binder and record again on every call and turns lookup
 * failures into a context error and a null result.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfAccountValue;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlLoadable;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlLoadableFactory;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingInvalidActionException;
import jp.co.fenritia.hibiki.workflow.action.WfBooleanValue;
import jp.co.fenritia.hibiki.workflow.action.WfNumberValue;
import jp.co.fenritia.hibiki.workflow.action.WfStringValue;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.hibiki.workflow.action.function.base.WfAbstractFunction;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinition;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.role.CurrentExecutor;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.DataRecordSelectorData;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.impl.AccountListData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.FileFolderData;
import jp.co.fenritia.insuite.smartcab.impl.LabelData;
import jp.co.fenritia.insuite.smartcab.impl.LinkData;
import jp.co.fenritia.insuite.smartcab.impl.NullData;
import jp.co.fenritia.insuite.smartcab.impl.NumberData;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.dao.ChoiceDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeHandler;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * フォーム部品の値を参照する関数。
 *
 */
public abstract class LookupDataFunction extends WfAbstractFunction {
    private static final Log log = LogFactory.getLog(LookupDataFunction.class);
    /**
     * Element name returned by getNodeName and written by appendChildNode.
     */
    public static final String TAG_NAME = "文書部品";
    /**
     * Name of the brd_doc process variable whose value is the record reference string parsed by
     * BinderRecord.
     */
    private String targetDocumentPVar;
    /**
     * Id passed to findItem on the binder's form to locate the item; it is also written as the
     * item-id attribute.
     */
    private String itemHandle;
    /**
     * Label shown in toLocalizedDefinitionHtml; load sets it to the raw item id, and check
     * replaces it with the item's name when the binder can be resolved.
     */
    private String itemName;

    @Override
    public String getNodeName() {
        return TAG_NAME;
    }

    /**
     * 型指定に応じて適切なインスタンスを作る <code>WfActionXmlLoadableFactory</code> の実装。
     *
     */
    public static class Factory implements WfActionXmlLoadableFactory {
        /**
         * Tests the expected type from specific to generic, so a request for WfBooleanValue yields
         * BooleanType and a request for plain WfValue falls through to UnknownType, while a type
         * outside WfValue is rejected as an invalid child; the chosen instance then reads its own
         * attributes from the node.
         */
        public WfActionXmlLoadable load(Node node, Class<? extends WfActionXmlLoadable> expected)
            throws WfActionXmlParsingException {
            WfActionXmlLoadable ins;
            if (WfBooleanValue.class.isAssignableFrom(expected)) {
                ins = new BooleanType();
            } else if (WfNumberValue.class.isAssignableFrom(expected)) {
                ins = new NumberType();
            } else if (WfAccountValue.class.isAssignableFrom(expected)) {
            	ins = new AccountType();
            } else if (WfStringValue.class.isAssignableFrom(expected)) {
                ins = new StringType();
            } else if (WfValue.class.isAssignableFrom(expected)) {
                ins = new UnknownType();
            } else {
                throw new WfActionXmlParsingInvalidActionException.INVALID_CHILD(node, expected);
            }
            ins.load(node);
            return ins;
        }

        /**
         * Lists the typed variants in the same order that load checks them; a new list is built on
         * each call.
         */
        public List<Class<? extends WfActionXmlLoadable>> getLoadableClasses() {
            List<Class<? extends WfActionXmlLoadable>> list = new ArrayList<Class<? extends WfActionXmlLoadable>>();
            list.add(BooleanType.class);
            list.add(NumberType.class);
            list.add(AccountType.class);
            list.add(StringType.class);
            return list;
        }
    }

    public static class BooleanType extends LookupDataFunction implements WfBooleanValue {
        public BooleanType() {
        }
        public BooleanType(String targetDoc, String itemHandle) {
            super(targetDoc, itemHandle);
        }
        /**
         * Missing or empty data reads as false. A number is true when nonzero, so 0.00 gives false
         * and -1 gives true, and a record selector is true for any id but 0. Everything else is
         * rendered by toString and read by BooleanUtils, so "yes" gives true, while unrecognised
         * text such as "abc" gives null, which is mapped to false.
         */
        @Override
        public Boolean getValue(WorkflowContext context) {
            FormItemData d = getFormItemData(context);
            if (d == null) {
                return Boolean.FALSE;
            }
            if (d instanceof NumberData) {
                BigDecimal bd = ((NumberData) d).getValue();
                if (bd == null) {
                    return Boolean.FALSE;
                }
                return bd.signum() != 0;
            }
            if (d instanceof DataRecordSelectorData) {
                Long recordId = ((DataRecordSelectorData) d).getValue();
                if (recordId == null) {
                    return Boolean.FALSE;
                }
                return !recordId.equals(new Long(0));
            }
            Boolean b = BooleanUtils.toBooleanObject(toString(context, d));
            return b == null ? Boolean.FALSE : b;
        }
		/**
		 * Fixed type name that check passes to checkPVarTypeAndItemType for this variant.
		 */
		@Override
		public String getType(WorkflowDefinitionContext context) {
			return "boolean";
		}
    }

    public static class StringType extends LookupDataFunction implements WfStringValue {
        public StringType() {
        }
        public StringType(String targetDoc, String itemHandle) {
            super(targetDoc, itemHandle);
        }
        /**
         * No null guard is needed here, because toString turns missing data into an empty string.
         */
        @Override
        public String getValue(WorkflowContext context) {
            FormItemData d = getFormItemData(context);
            return toString(context, d);
        }
		@Override
		public String getType(WorkflowDefinitionContext context) {
			return "string";
		}
    }

    public static class AccountType extends LookupDataFunction implements WfAccountValue {
        public AccountType() {
        }
        public AccountType(String targetDoc, String itemHandle) {
            super(targetDoc, itemHandle);
        }
        /**
         * Missing data gives an empty list rather than null; other data is converted by
         * DynaChangeHandler.parseAsAccountList.
         */
        @Override
        public AccountList getValue(WorkflowContext context) {
            FormItemData d = getFormItemData(context);
            if (d == null) {
                return new AccountList();
            }
            AccountList list = DynaChangeHandler.parseAsAccountList(null, d);
            return list;
        }
		@Override
		public String getType(WorkflowDefinitionContext context) {
			return "account";
		}
    }

    public static class NumberType extends LookupDataFunction implements WfNumberValue {
        public NumberType() {
        }
        public NumberType(String targetDoc, String itemHandle) {
            super(targetDoc, itemHandle);
        }
        /**
         * Whatever parseAsBigDecimal yields as null, including missing data, reads as zero, so
         * this method does not return null.
         */
        @Override
        public BigDecimal getValue(WorkflowContext context) {
            BigDecimal d = DynaChangeHandler.parseAsBigDecimal(getFormItemData(context));
            if (d == null) {
                return BigDecimal.ZERO;
            }
            return d;
        }
		@Override
		public String getType(WorkflowDefinitionContext context) {
			return "number";
		}
    }

    /**
     * This variant declares no constructor and implements no WfValue interface, so instances come
     * from the implicit no-argument constructor.
     */
    public static class FileFolderType extends LookupDataFunction {
        /**
         * Returns null when the item is missing or empty, and throws unsupportedItemType for any
         * data that is not a FileFolderData.
         */
        public FileFolderData getValue(WorkflowContext context) {
            FormItemData data = getFormItemData(context);
            if (data == null) {
                return null;
            }
            if (data instanceof FileFolderData) {
                return (FileFolderData) data;
            }
            throw new ActionErrorException("error.smartdb.unsupportedItemType", "Wf",
                data.getClass().getName());
        }
		@Override
		public String getType(WorkflowDefinitionContext context) {
			return "FileFolder";
		}
    }
    public static class UnknownType extends LookupDataFunction implements WfValue {
        public UnknownType() {
        }
        public UnknownType(String targetDoc, String itemHandle) {
            super(targetDoc, itemHandle);
        }

        /**
         * Type name cached by getType on first resolution and reused by later getValue and getType
         * calls on the same instance.
         */
        private String type;
        @Override
        public Object getValue(WorkflowContext context) {
            FormItemData d = getFormItemData(context);
            
            if (d == null || d instanceof NullData) {
            	return null;
            }
            if (d instanceof NumberData) {
                return ((NumberData)d).getValue();
            }
            if (d instanceof TextData) {
                return ((TextData)d).getValue();
            }
            if (d instanceof AccountListData) {
                return ((AccountListData)d).getAccountDataList();
            }
            if (d instanceof TextData) {
                return ((TextData)d).getValue();
            }
            if (d instanceof ChoiceData) {
                return ChoiceDataDAO.singleton.toString(getFormItem(context), d, null);
            }
            if (d instanceof LinkData) {
                return ((LinkData)d).getLinkUrls();
            }
            if (d instanceof DateData) {
                Account user = new CurrentExecutor().getAccount(context);
                // The display zone is replaced only when a current executor account is found, and
                // it comes from the request, not from that account.
                if (user != null) {
                    ((DateData) d).setDisplayTimeZone(SessionValidator.getRequestTimeZone());
                }
                return d.toString();
            }
            // When no earlier getType call has cached the type, it is worked out here from the
            // started process's definition and activity; with no process definition, type stays
            // null and the item is rejected below.
            if (type == null) {
                WfProcessDefinition pdef = context.getStartedProcess().getProcessDefinition();
                if (pdef != null) {
                    WfProcessDefinitionFacade fac = new WfProcessDefinitionManager().loadFacade(pdef);
                    type = getType(new WorkflowDefinitionContext(fac, context.getStartedActivity().getActivityDefinition()));
                 }
            }
            if ("string".equals(type)) {
                return DynaChangeHandler.parseAsString(d);
            }
            throw new ActionErrorException("error.smartdb.unsupportedItemType", "Wf",
                d.getClass().getName());
        }

		@Override
		public String getType(WorkflowDefinitionContext context) {
			if (type != null) {
				return type;
			}
            Binder b = checkBinderExists(context, getTargetDocumentPVar());
            try {
                type = Validations.getRelatedPVarType(b, getItemHandle());
            } catch (BinderException e) {
                log.error("failed to check form item " + getItemHandle(), e);
                throw new ActionErrorException("EditForm.message.itemNotFound", "BRD");
            }
			return type;
		}
    }

    public LookupDataFunction() {
    }
    /**
     * Used by the typed subclasses' two-argument constructors; itemName stays null until load or
     * check sets it.
     */
    public LookupDataFunction(String targetDoc, String itemHandle) {
        this.itemHandle = itemHandle;
        this.targetDocumentPVar = targetDoc;
    }
    public String getItemHandle() {
        return itemHandle;
    }
    public String getTargetDocumentPVar() {
        return targetDocumentPVar;
    }
    /**
     * Resolves the item definition rather than its data, which ChoiceDataDAO needs to render
     * choice values; an unset variable or any exception is reported to the context and gives null.
     */
    protected FormItem getFormItem(WorkflowContext context) {
        String recordValue = (String) context.getPVarValue(
            "brd_doc", targetDocumentPVar);
        // An unset variable means no record has been selected yet; it is reported but not thrown,
        // so callers get null.
        if (recordValue == null) {
            context.error("smartdb record not yet selected by pVar " + targetDocumentPVar);
            return null;
        }
        BinderRecord record = new BinderRecord(recordValue);
        try {
            Binder binder = BRD.getBinderFactory().loadBinder(record.getBinderId());
            return binder.getSmartCabinet().getForm().findItem(itemHandle);
        } catch (Exception e) {
            context.error("failed to lookup " + itemHandle +
                " in " + record, e);
        }
        return null;
    }
    /**
     * Loads the binder from the record's binder id and then the record itself, and reads the data
     * of the item found by itemHandle.
     */
    protected FormItemData getFormItemData(WorkflowContext context) {
        String recordValue = (String) context.getPVarValue(
            "brd_doc", targetDocumentPVar);
        if (recordValue == null) {
            context.error("smartdb record not yet selected by pVar " + targetDocumentPVar);
            return null;
        }
        BinderRecord record = new BinderRecord(recordValue);
        try {
            SmartdbUtil sdb = new SmartdbUtil(null);
            Binder binder = BRD.getBinderFactory().loadBinder(record.getBinderId());
            SmartdbUtil.ExtDocument doc = record.loadDocument(sdb, null);
            DataRecord dr = doc.getRecord();
            FormItemData d = dr.getData(binder.getSmartCabinet().getForm().findItem(itemHandle));
            // NullData and LabelData both become null, so callers treat empty items and label
            // items the same as a failed lookup; any exception below is reported and also gives
            // null.
            if (d instanceof NullData || d instanceof LabelData) {
                return null;
            }
            return d;
        } catch (Exception e) {
            context.error("failed to lookup " + itemHandle +
                " in " + record, e);
        }
        return null;
    }
    
	/**
	 * Every typed variant uses the LookupDataStringFunction message key, with the variable name
	 * and itemName as arguments.
	 */
	@Override
    public String toLocalizedDefinitionHtml() {
		return WfActionUtil.toLocalizedDefinitionHtmlOfStatement(
				"jp.co.fenritia.hibiki.workflow.smartdb.LookupDataStringFunction-BODY",
				new Object[] {
					WfActionUtil.getWFActionLiteral(targetDocumentPVar),
					WfActionUtil.getWFActionLiteral(itemName) });
	}

    /**
     * Writes the same two attributes that load reads, so a saved node loads back to the same
     * variable and item.
     */
    public void appendChildNode(Node parent) {
        Node myNode = WfActionUtil.appendChildNode(parent, getNodeName(), null);
        WfActionUtil.appendAttributeToNode(myNode, "document", targetDocumentPVar);
        WfActionUtil.appendAttributeToNode(myNode, "item-id", itemHandle);
    }
    
    public void load(Node node) throws WfActionXmlParsingException {
        targetDocumentPVar = WfActionUtil.getAttributeValueStrictly(node, "document");
        itemHandle = WfActionUtil.getAttributeValueStrictly(node, "item-id");
        // itemName starts as the raw id until check resolves the item's label.
        itemName = itemHandle;
    }

    protected Binder checkBinderExists(WorkflowDefinitionContext context, String pVarName) {
        return Validations.checkBinderExists(context, pVarName);
    }
    /**
     * itemName is reset first, so a failed lookup leaves the raw id. A variable with document info
     * in this process definition must have an existing binder, and its type must fit the item for
     * the type reported by getType. A variable without document info is rejected as an external
     * document.
     */
    public void check(WorkflowDefinitionContext context) throws ActionErrorException {
        itemName = itemHandle;
        WfActionUtil.checkPVar(context, targetDocumentPVar,
            "brd_doc");
        if (Validations.getPVarAndDocumentInfo(
            context.getProcessDefinitionFacade(), targetDocumentPVar) != null) {
            Binder b = Validations.checkBinderExists(context, targetDocumentPVar);
            itemName = Validations.getItemName(b, itemHandle);
            String myType = getType(context);
            try {
                Validations.checkPVarTypeAndItemType(b, itemHandle, myType);
            } catch (BinderException e) {
                log.error("failed to check form item " + itemHandle, e);
                throw new ActionErrorException("EditForm.message.itemNotFound", "BRD");
            }
        } else {
            throw new ActionErrorException("process.error.cannotUseExternalDocument",
                "Wf", targetDocumentPVar);
        }
        
    }

    /**
     * Each variant returns a fixed name except UnknownType, which derives it from the binder and
     * caches it.
     */
    abstract public String getType(WorkflowDefinitionContext context) ;
    
    
    /** フォーム部品の値を文字列に変換する。 */
    public String toString(WorkflowContext context, FormItemData d) {
        if (d == null || d instanceof NullData) {
            return ""; // フォーム部品が無い(LabelData含む)場合。emptyを返す。
        }
        if (d instanceof TextData) {
            return ((TextData)d).getValue();
        }
        if (d instanceof ChoiceData) {
            return ChoiceDataDAO.singleton.toString(getFormItem(context), d, null);
        }
        if (d instanceof LinkData) {
            return ((LinkData)d).getLinkUrls();
        }
        // A date is formatted by its own toString, after the display zone is set from the request
        // when a current executor exists.
        if (d instanceof DateData) {
            Account user = new CurrentExecutor().getAccount(context);
            if (user != null) {
                ((DateData) d).setDisplayTimeZone(SessionValidator.getRequestTimeZone());
            }
            return d.toString();
        }
        if (d instanceof AccountListData) {
            final AccountList list = ((AccountListData)d).getAccountDataList();
            if (list == null) {
                return ""; // 空の場合は空文字を返す。
            }
            return list.toString();
        }

        // 外部文書の場合はエラーを記録して空文字を返す
        final WfProcessDefinitionFacade fac = new WfProcessDefinitionManager().loadFacade(context
                .getStartedProcess().getProcessDefinition());
        // Missing document info in the process definition marks an external document: an unknown
        // item kind there is logged and read as empty, whereas for an internal document it throws
        // unsupportedItemType.
        if (Validations.getPVarAndDocumentInfo(fac, targetDocumentPVar) == null) {
        	context.error("invalid item data type in external document " + targetDocumentPVar + " " + d.getClass().getName() + " " + d);
        	return "";
        }
        throw new ActionErrorException("error.smartdb.unsupportedItemType", "Wf", d.getClass().getName());
    }
    
}
