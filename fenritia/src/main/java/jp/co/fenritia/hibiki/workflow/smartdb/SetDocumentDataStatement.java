/*
 * Workflow statement "文書部品代入" that assigns a value to one item of the document record referenced
 * by a "brd_doc" pVar. load and appendChildNode read and write its XML form: the document and
 * item-id attributes plus one child value. check validates the definition, and handle resolves the
 * pVar and the current executor before delegating to setInOneTransaction. That method loads each
 * target record once per pVar and lets every updater modify it. If any updater reports a change,
 * it writes all cached records in one manually controlled database transaction.
 * handleDocumentUpdate converts the evaluated value to the item's data type.
 */
package jp.co.fenritia.hibiki.workflow.smartdb;

import java.util.HashMap;
import java.util.Map;

import jp.co.fenritia.hibiki.workflow.WorkflowContext;
import jp.co.fenritia.hibiki.workflow.WorkflowDefinitionContext;
import jp.co.fenritia.hibiki.workflow.action.WfActionUtil;
import jp.co.fenritia.hibiki.workflow.action.WfActionXmlParsingException;
import jp.co.fenritia.hibiki.workflow.action.WfValue;
import jp.co.fenritia.hibiki.workflow.action.function.WfFunction_getPVar;
import jp.co.fenritia.hibiki.workflow.action.statement.WfAbstractStatement;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionFacade;
import jp.co.fenritia.hibiki.workflow.process.WfProcessDefinitionManager;
import jp.co.fenritia.hibiki.workflow.role.CurrentExecutor;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.DataRecordSelectorData;
import jp.co.fenritia.insuite.brd.DataRecordSelectorItem;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.cab.DocLinkItem;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.ChoiceData;
import jp.co.fenritia.insuite.smartcab.impl.DateData;
import jp.co.fenritia.insuite.smartcab.impl.LinkData;
import jp.co.fenritia.insuite.smartcab.impl.LinkItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableLabelData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.w3c.dom.Node;

public class SetDocumentDataStatement extends WfAbstractStatement implements Wf_DocumentUpdate{

	/** 「文書部品代入」の要素名 */
	public static final String TAG_NAME = "文書部品代入";

	/**
	 * Name of the pVar whose "brd_doc" value identifies the record to update.
	 */
	private String targetDocumentPVar;
	private String itemHandle;
	/**
	 * Display name for the definition HTML; it starts as the handle and is replaced by check when
	 * the binder can be resolved.
	 */
	private String itemName;
	private WfValue value;

	/** 対象文書を示す属性名。*/
	final static String ATTRIBUTE_DOCUMENT = "document";
	/** 部品IDを示す属性名。*/
	final static String ATTRIBUTE_ITEM_ID = "item-id";

	public SetDocumentDataStatement() {
	}

	public SetDocumentDataStatement(String targetDoc, String itemHandle, WfValue value) {
		this.itemHandle = itemHandle;
		this.value = value;
		this.targetDocumentPVar = targetDoc;
	}

	@Override
	public void appendChildNode(Node parent) {
		Node myNode = WfActionUtil.appendChildNode(parent, getNodeName(), null);
		WfActionUtil.appendAttributeToNode(myNode, ATTRIBUTE_DOCUMENT, this.targetDocumentPVar);
		WfActionUtil.appendAttributeToNode(myNode, ATTRIBUTE_ITEM_ID, this.itemHandle);
		WfActionUtil.appendChildNode(myNode, null, this.value);
	}

	@Override
	public void check(WorkflowDefinitionContext context)
			throws ActionErrorException {
		// Falls back to the handle so the HTML still shows something when no binder information is
		// available.
		itemName = itemHandle;

		//対象文書のpVarのチェック
		WfActionUtil.checkPVar(context, targetDocumentPVar, "brd_doc");

		//対象文書の情報が得られる場合は部品をチェック
		if(Validations.getPVarAndDocumentInfo(context.getProcessDefinitionFacade(), targetDocumentPVar) != null){
			// Reached only when the pVar carries document information, so the item name and value
			// type can be checked against the actual binder.
			Binder b = Validations.checkBinderExists(context, targetDocumentPVar);
			itemName = Validations.getItemName(b, itemHandle);
			value.check(context);

			//設定する値の型をチェック
			try {
				Validations.checkPVarTypeAndItemType(b, itemHandle, value, context);
			} catch (BinderException e) {
				// A BinderException from the type check is reported as an item-not-found error.
				throw new ActionErrorException("EditForm.message.itemNotFound", "BRD");
			}
		}else{
			// Without binder information only the value expression itself is validated.
			value.check(context);
		}
	}

	@Override
	public String getNodeName() {
		return TAG_NAME;
	}

	/**
	 * For a link item whose lookup yields LinkData, the data object itself is returned so its link
	 * list can be copied; every other case falls back to the plain evaluated value.
	 */
	private static Object handleLookupDataFunction(WorkflowContext context, FormItem target, LookupDataFunction ldf)
	{
		if(target instanceof LinkItem){
			FormItemData data = ldf.getFormItemData(context);
			if(data instanceof LinkData){
				return data;
			}
		}
		return ((WfValue)ldf).getValue(context);
	}

	public boolean handleDocumentUpdate(Binder binder, DataRecord dr, BinderRecord record, Account user, WorkflowContext context)
			throws Exception
	{
		SmartForm form = binder.getSmartCabinet().getForm();
		String itemHandle = getItemHandle();
		Object val = null;
		WfValue<?> value = getValue();
		try{
			AbstractFormItem item = (AbstractFormItem) form.findItem(itemHandle);

			if(item == null || item instanceof NullItem){
				// Evaluated only so the error message can show the intended value.
				val = value.getValue(context);
				context.error("failed to set " + itemHandle + " in " + record + " to " + val + ": no such item");
				return false;
			}

			// Static items hold no per-record data and are rejected.
			if(item.isStaticItem()){
				val = value.getValue(context);
				context.error("failed to set " + itemHandle + " in " + record + " to " + val + ": static item");
				return false;
			}

			if(value instanceof LookupDataFunction){
				val = handleLookupDataFunction(context, item, (LookupDataFunction)value);
			}else{
				val = value.getValue(context);
			}

			AbstractFormItemData d = (AbstractFormItemData) dr.getData(item);
			// A null value clears the item's data and still reports an update.
			if(val == null){
				d.clear();
				return true;
			} else if (value instanceof WfFunction_getPVar && val instanceof String){
				//参照先を含む部品の場合は、取得したpVarの持つ文書のレコードIDを指定する
				if(item instanceof DataRecordSelectorItem){
					// A pVar string naming a document is reduced to its record id, a Long that
					// later matches the DataRecordSelectorData branch.
					BinderRecord r = new BinderRecord((String)val);
					DataRecordSelectorItem drsi = (DataRecordSelectorItem)item;
					Long defId = drsi.getBinderId();
					//　pVarの持つ文書と、部品のselect-documentの指す文書が異なる場合はエラー
					Validations.checkBinderForInputIntoItem(defId, item, r.getBinderId());
					val = r.getRecordId();
				}
				if(item instanceof DocLinkItem){
					BinderRecord r = new BinderRecord((String)val);
					DocLinkItem dli = (DocLinkItem)item;
					//　選択種別が1以外の場合は、部品の指す文書をチェックする
					if(dli.getSelectType().intValue() != 1) {
						Long id = dli.getBinderId();
						//　pVarの持つ文書と、部品のselect-documentの指す文書が異なる場合はエラー
						Validations.checkBinderForInputIntoItem(id, dli, r.getBinderId());
					}
					// Converted to the "binderId,recordId" text form; for example, binder 12 and
					// record 345 give "12,345", which then goes through the String branch below.
					val = r.getBinderId() + "," + r.getRecordId();
				}
			}

			// Label-style data other than choices takes the value generically; dates also get the
			// request time zone when a user is present.
			if((d instanceof DynaChangeableLabelData) && !(d instanceof ChoiceData)){
				if(d instanceof DateData && user != null) {
					((DateData)d).setDisplayTimeZone(SessionValidator.getRequestTimeZone());
				}
				((DynaChangeableLabelData)d).setGenericValue(val);
				// An invalid result is thrown and caught below, so the method returns false.
				if(!d.isValid()){
					throw new UnsupportedOperationException("the value " + val + " is invalid");
				}
			}else if(val instanceof String){
				// Strings are parsed by the item's DAO for the given user.
				d.getDAO().fromString(item, d, user, (String)val);
			}else if(val instanceof LinkData){
				LinkData lv = (LinkData)val;
				// Link data copies the link list directly; any other target parses the link URLs
				// as text.
				if(d instanceof LinkData){
					LinkData ld = (LinkData)d;
					ld.setLinkList(lv.getLinkList());
				}else{
					d.getDAO().fromString(item, d, user, lv.getLinkUrls());
			}
			}else if(d instanceof DataRecordSelectorData && val instanceof Long){
				((DataRecordSelectorData)d).setValue((Long)val);
			}else{
				// Any other combination of data type and value type is rejected through the catch
				// below.
				throw new UnsupportedOperationException("the item " + itemHandle + " of data type " + d.getClass() + " is not supported for data of type " + val.getClass().getName());
			}
			// Marks the item as changed after a successful assignment.
			d.setDirtyFlag(true);
			return true;
		}catch(Exception e){
			context.error("failed to set " + itemHandle + " in " + record + " to " + val, e);
			return false;
		}
	}

	/**
	 * Records are cached by pVar name, so several updaters on the same pVar edit one DataRecord
	 * that is saved once. For example, two setters on "doc" and one on "other" cause two loads and
	 * two updateRecord calls.
	 */
	static void setInOneTransaction(Wf_DocumentUpdate[] setters, WorkflowContext context, Account user)
			throws Exception
	{
		SmartdbUtil sdb = new SmartdbUtil(user);
		Map<String, DataRecord> recordCache = new HashMap<String, DataRecord>();
		Map<String, Binder> binderCache = new HashMap<String, Binder>();
		boolean update = false;
		for(Wf_DocumentUpdate s : setters){
			String targetDocumentPVar = s.getTargetDocumentPVar();
			// A missing document pVar value aborts all remaining updaters with an error.
			String strR = (String)context.getPVarValue("brd_doc", targetDocumentPVar);
			if(strR == null)
				throw new ActionErrorException("Document.message.noDocument", "BRD");
			Binder binder = binderCache.get(targetDocumentPVar);
			// A null cache entry means this pVar has not been loaded yet in this call.
			if(binder == null) {
				BinderRecord record = new BinderRecord(strR);
				binder = BRD.getBinderFactory().loadBinder(record.getBinderId());
				SmartdbUtil.ExtDocument doc = record.loadDocument(sdb, user);
				recordCache.put(targetDocumentPVar,  doc.getRecord());
				binderCache.put(targetDocumentPVar, binder);
			}
			DataRecord dr = recordCache.get(targetDocumentPVar);
			if(dr == null)
				throw new ActionErrorException("Document.message.noDocument", "BRD");
			BinderRecord record = new BinderRecord(binder.getId(), dr.getRecordId());
			// The non-short-circuit OR runs every updater, and a single true result triggers the
			// save.
			update |= s.handleDocumentUpdate(binder, dr, record, user, context);
		}
		// When no updater reported a change, nothing is written.
		if(update) {
			DatabaseSession db = Application.getHibikiApplication().getDatabaseSession();
			try{
				//トランザクションを手動で制御する
				db.beginTransaction();
				for(Map.Entry<String, DataRecord> dr : recordCache.entrySet()){
					Binder binder = binderCache.get(dr.getKey());
					// Each cached record is wrapped again as a document before updateRecord saves
					// it.
					sdb.updateRecord(db, binder, sdb.loadDocument(binder, dr.getValue()));
				}
				db.commit();
			}catch(Exception e){
				context.error("failed to commit changes to data records ", e);
				// A failed save is reported and rolled back instead of being rethrown; the session
				// is closed in every case.
				db.rollback();
			}finally{
				db.close();
			}
		}
	}

	public void handle(WorkflowContext context){
		//対象文書のpVarの値を取得
		String strR = (String)context.getPVarValue("brd_doc", targetDocumentPVar);
		// An unset pVar is only reported when its definition carries no document information;
		// otherwise it is thrown as a missing document.
		if(strR == null){
			WfProcessDefinitionFacade fac = new WfProcessDefinitionManager().loadFacade(context.getStartedProcess().getProcessDefinition());
			if(Validations.getPVarAndDocumentInfo(fac, targetDocumentPVar) == null){
				context.error("smartdb record not yet selected by pVar " + targetDocumentPVar);
				return;
			}else
				throw new ActionErrorException("Document.message.noDocument", "BRD");
		}
		BinderRecord record = new BinderRecord(strR);


		Account user = new CurrentExecutor().getAccount(context);
		// Thrown outside the try block, so it propagates to the caller.
		if(user == null)
			throw new IllegalStateException("could not determine update user account");

		try {
			setInOneTransaction(new Wf_DocumentUpdate[]{this}, context, user);
		} catch (Exception e) {
			// The value is evaluated again here only to build the error message.
			Object val = value.getValue(context);
			context.error("failed to set " + itemHandle + " in " + record + " to " + val, e);
		}
	}

	public void load(Node node) throws WfActionXmlParsingException {
		// Both attributes and the single child node are read strictly.
		targetDocumentPVar = WfActionUtil.getAttributeValueStrictly(node, ATTRIBUTE_DOCUMENT);
		itemHandle = WfActionUtil.getAttributeValueStrictly(node, ATTRIBUTE_ITEM_ID);
		itemName = itemHandle;
		Node children = WfActionUtil.getChildNodeStrictly(node);
		// The one child element is instantiated as the value expression.
		value = WfActionUtil.createConcreteInstanace(children, WfValue.class);
	}

	public String toLocalizedDefinitionHtml() {
		String key = "jp.co.fenritia.hibiki.workflow.smartdb.SetDocumentDataStatement-BODY";
		// Arguments for the localized template, in order: the document pVar, the item name and the
		// value.
		Object[] args = new Object[]{
				WfActionUtil.getWFActionLiteral(targetDocumentPVar), WfActionUtil.getWFActionLiteral(itemName), value};
		return WfActionUtil.toLocalizedDefinitionHtmlOfStatement(key, args);
	}

	/**
	 * 対象文書を保持するpVar名を返す。
	 * @return　対象文書のpVar名
	 */
	public String getTargetDocumentPVar() {
		return this.targetDocumentPVar;
	}

	String getItemHandle() {
		return this.itemHandle;
	}

	WfValue<?> getValue() {
		return this.value;
	}

}
