/*
 * Adapts a server-side Binder to the APIBinder interface, forwarding key, date, property and
 * account-list calls to the wrapped binder and converting accounts through ServerService and
 * DataConverter. Permission maps for create, read, update, delete and bulk operation are read from
 * the binder, edited in place by private helpers, and handed back with the matching setPermit
 * call. The helpers translate between map keys and SmartdbRole values or form-item ids. saveForm
 * backs up the current definitions, saves the form, then updates the cabinet's input layout and
 * counter tables. Most methods work on the single binder field set by the constructors.
 */
package jp.co.fenritia.hibiki.smartdb.api.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.hibiki.api.common.account.Account;
import jp.co.fenritia.hibiki.api.smartdb.SmartdbRole;
import jp.co.fenritia.hibiki.smartdb.api.APIBinder;
import jp.co.fenritia.hibiki.smartdb.api.APIFormDefn;
import jp.co.fenritia.hibiki.smartdb.api.APIItemDefn;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.items.ItemTypes;
import jp.co.fenritia.hibiki.smartdb.api.service.DataConverter;
import jp.co.fenritia.hibiki.smartdb.api.service.ServerService;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.action.ExportDefinitionsAction;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroupFactory;
import jp.co.fenritia.insuite.brd.binder.impl.BinderLocalGroup_FormItemImpl;
import jp.co.fenritia.insuite.brd.binder.impl.dao.CounterDAO;
import jp.co.fenritia.insuite.brd.binder.impl.dao.InputLayoutDAO;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerAPIBinder extends AbastractServerAPIMatryoshka implements APIBinder {

	/**
	 * Shared by every error and warning path below, each of which includes the binder in its
	 * message.
	 */
	private static Log log = LogFactory.getLog(ServerAPIBinder.class);
	
	/** バインダー */
	private Binder binder;

	/**
	 * Wraps an already loaded binder without checking it; getCloseDate, isCabinet and getDirectory
	 * guard against null, but most other methods dereference binder directly.
	 */
	public ServerAPIBinder(Binder binder){
		this.binder = binder;
	}

	public ServerAPIBinder(ServerBinderManager manager,long bnid) throws Exception {
		// A null lookup result is turned into a BinderException, so an instance built through this
		// constructor always holds a binder.
		Binder _binder = ServerService.getBinder(bnid);
		
		if(_binder != null){
			this.binder = _binder;
		}else{
			// bnidが存在しない
			throw new BinderException("binder[" + bnid + "] not existed.");
		}

	}
	
	public ServerAPIBinder(ServerBinderManager manager,String binderKey) throws Exception {
		// Same lookup and failure rule as the id constructor, but resolved by the binder's string
		// key.
		Binder _binder = ServerService.getBinder(binderKey);
		
		if(_binder != null){
			this.binder = _binder;
		}else{
			// bnidが存在しない
			throw new BinderException("binder[" + binderKey + "] not existed.");
		}

	}

	public Object getAuthority() throws Exception {
		throw new Exception("getAuthority not supported");
	}

	@Override
	public String getBinderKey() {
		return binder.getKey();
	}

	public Date getCloseDate() throws Exception {
		if(binder == null) {
			throw new Exception("Binder not found");
		}
		return binder.getCloseDate();
	}

	@Override
	public boolean isCabinet() throws Exception {
		if(binder == null) {
			throw new Exception("Binder not found");
		}
		return binder.getType()==Binder.TYPE_CABINET;
	}

	public List<Account> getDocumentManagerList() {
		
		List<Account> result = new ArrayList<Account>();

		// Any failure is logged and rethrown, as for the viewer and admin lists.
		try {
			// The four account-list getters share this shape: the binder's raw list is converted
			// into API Account objects, and any failure is logged and wrapped in an unchecked
			// RuntimeException.
			result = ServerService.getAPIAccountList(binder.getDocumentManagerList());
		} catch (Exception e) {
			log.error("failed to get document manager list for binder:" + binder, e);
			throw new RuntimeException("failed to get document manager list", e);
		}
		return result;
	}
	
	public List<Account> getDocumentExtraViewableAccountList() {
		List<Account> result = new ArrayList<Account>();
		try {
			result = ServerService.getAPIAccountList(binder.getDocumentReaderList());
		} catch (Exception e) {
			log.error("failed to get document reader list for binder:" + binder, e);
			throw new RuntimeException("failed to get document reader list", e);
		}
		return result;
	}
	
	public List<Account> getDocumentExtraCreatableAccountList() {
		
		List<Account> result = new ArrayList<Account>();
		try {
			result = ServerService.getAPIAccountList(binder.getDocumentCreatorList());
		} catch (Exception e) {
			log.error("failed to get document creator list for binder:" + binder, e);
			throw new RuntimeException("failed to get document creator list", e);
		}
		return result;
	}
	
	public List<Account> getFormDesignerList() {
		
		List<Account> result = new ArrayList<Account>();
		try {
			result = ServerService.getAPIAccountList(binder.getFormDesignerList());
		} catch (Exception e) {
			log.error("failed to get form designer list for binder:" + binder, e);
			throw new RuntimeException("failed to get form designer list", e);
		}
		return result;
	}
	
	public Date getOpenDate() throws Exception {
		return binder.getOpenDate();
	}

	public Map<String, String> getProperties() throws Exception {
		throw new UnsupportedOperationException();
	}

	public String getProperty(String key) {
		return binder.getProperty(key);
	}

	@Override
	public void setBinderKey(String key) {
		binder.setKey(key);
	}

	public void setCloseDate(Date date) throws Exception {
		binder.setCloseDate(date);
	}

	public void setDocumentManagerList(List<Account> documentManager) {
		// A RoleException is logged and the call returns normally.
		try {
			binder.setDocumentManagerList(DataConverter.convertToAccountList(documentManager));
		} catch (RoleException e) {
			log.error("failed to set document manager list for binder:" + binder, e);
		}
	}
	
	public void setDocumentExtraViewableAccountList(List<Account> documentReader) {
		try {
			binder.setDocumentReaderList(DataConverter.convertToAccountList(documentReader));
		} catch (RoleException e) {
			log.error("failed to set document reader list for binder:" + binder, e);
		}
	}
	
	public void setDocumentExtraCreatableAccountList(List<Account> documentCreator) {
		try {
			binder.setDocumentCreatorList(DataConverter.convertToAccountList(documentCreator));
		} catch (RoleException e) {
			log.error("failed to set document creator list for binder:" + binder, e);
		}
	}
	
	public void setFormDesignerList(List<Account> formDesigner) {
		try {
			binder.setFormDesignerList(DataConverter.convertToAccountList(formDesigner));
		} catch (RoleException e) {
			log.error("failed to set form designer list for binder:" + binder, e);
		}
	}
	
	public void setOpenDate(Date date) throws Exception {
		binder.setOpenDate(date);
	}

	@Override
	public APIFormDefn getForm() throws Exception {
		
		// Returns null rather than an empty wrapper when the cabinet has no form, which
		// setDocumentAccountItemIds relies on to reject every item id.
		SmartForm form = binder.getSmartCabinet().getForm(false);
		if(form==null) return null;
		else return new ServerAPIForm(form);
	}
	
	/**
	 * バインダーを直接取得します。
	 * 
	 * @return {@link jp.co.fenritia.insuite.brd.binder.Binder Binder}
	 */
	@Override
	public Binder getAdaptee() {
		return binder;
	}

	/**
	 * Translates the four fixed role keys of a permission map into SmartdbRole values. Other keys,
	 * such as form-item groups, are ignored, and the result follows the map's key iteration order.
	 * For example, keys {"DocManager", "BinderReader", an item key} give [DOC_MANAGER,
	 * BINDER_READER] in some order.
	 */
	private List<SmartdbRole> getSmartdbRoles(Map<String, BinderLocalGroup> permit) {

		List<SmartdbRole> roles = new ArrayList<SmartdbRole>();
		
		Set<String> keys = permit.keySet();
		for(String key:keys){
			
			if(key.equals("FormDesigner")){
				roles.add(SmartdbRole.FORM_DESIGNER);
			}
			else if(key.equals("DocManager")){
				roles.add(SmartdbRole.DOC_MANAGER);
			}
			else if(key.equals("BinderReader")){
				roles.add(SmartdbRole.BINDER_READER);
			}
			else if(key.equals("DocRegAccount")){
				roles.add(SmartdbRole.DOC_REG_ACCOUNT);
			}
		}
		
		return roles;
	}
	
	/**
	 * Collects the form-item ids granted in a permission map, skipping the four role keys and any
	 * group that is not a BinderLocalGroup_FormItemImpl.
	 */
	private List<Integer> getAccountItemIds(Map<String, BinderLocalGroup> permit) {

		List<Integer> items = new ArrayList<Integer>();
		
		Set<String> keys = permit.keySet();
		for(String key:keys){
			
			if(key.equals("FormDesigner") || key.equals("DocManager") || key.equals("BinderReader")) continue;
			if(key.equals("DocRegAccount")) continue;
			
			BinderLocalGroup group = permit.get(key);
			if(group instanceof BinderLocalGroup_FormItemImpl){
				// The id is taken from the second ':'-separated part of the group's string form;
				// for example, a group printing "a:12" yields 12. A string without ':' or with a
				// non-numeric second part makes this throw.
				String[] buff = group.toString().split(":");
				items.add(Integer.parseInt(buff[1]));
			}
		}
		
		return items;
	}
	
	private void setDocumentRoles(Map<String, BinderLocalGroup> permit,List<SmartdbRole> roles){
		
		// Every role key is removed first, so the map ends up with exactly the roles passed in. A
		// null or empty list therefore clears all role grants while leaving item groups untouched.
		String[] types = new String[]{
			"FormDesigner",
			"DocManager",
			"BinderReader",
			"DocRegAccount"
		 };		
		for(String type:types){
			permit.remove(type);
		}
		
		if(roles!=null && roles.size()>0){
			
			Map<String, BinderLocalGroup> newPermit = new HashMap<String, BinderLocalGroup>();

			BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
			for(SmartdbRole role:roles){

				String type = null;
				// Roles outside these four are skipped. Duplicates collapse into one entry because
				// the map is keyed by type.
				if(SmartdbRole.FORM_DESIGNER.equals(role)){type = "FormDesigner";}
				else if(SmartdbRole.DOC_MANAGER.equals(role)){type = "DocManager";}
				else if(SmartdbRole.BINDER_READER.equals(role)){type = "BinderReader";}
				else if(SmartdbRole.DOC_REG_ACCOUNT.equals(role)){type = "DocRegAccount";}

				if(type!=null){
					try {
						// If the factory fails, that role is logged and left out, so the caller
						// can lose a role it asked for without any exception.
						newPermit.put(type,factory.createNewGroup_Role(type));
					} catch (BinderException e) {
						log.error("failed to create binder local group for binder:" + binder, e);
					}
				}
			}
			// New groups are collected separately and merged at the end, so the permission map is
			// only modified after all groups are built.
			permit.putAll(newPermit);
		}
	}
	
	private void setDocumentAccountItemIds(Map<String, BinderLocalGroup> permit,List<Integer> itemIds){
		
		List<String> delItemKeyList = new ArrayList<String>();
		APIItemDefn item = null;
		APIFormDefn form = null;
		try {
			// If the form cannot be read, the method returns before touching the map; the caller
			// still writes the unchanged map back to the binder.
			form = getForm();
		} catch (Exception e) {
			
			log.error("failed to get the form for binder:" + binder, e);
			return;
		}
		
		// 既存のアカウントタイプのフォーマットを削除
		for(BinderLocalGroup group:permit.values()){
			String type = null;
			try {
				type = group.getType();
			} catch (BinderException e) {
				
				log.error("failed to get the type of binder local group for binder:" + binder, e);
			}
			// Only groups whose type is "FormItemList" are cleared. Role groups survive, so this
			// setter and setDocumentRoles can be used independently on the same map.
			if(type!=null && type.equals("FormItemList")){
				delItemKeyList.add(group.toString());
			}
		}
		
		// Removal uses group.toString() as the key, matching how new item groups are stored below.
		// Keys are gathered first because removing while iterating over values() would fail.
		for(String key:delItemKeyList){
			permit.remove(key);
		}
		
		if(itemIds!=null && itemIds.size()>0){
			Map<String, BinderLocalGroup> newPermit = new HashMap<String, BinderLocalGroup>();

			BinderLocalGroupFactory factory = BRD.getBinderLocalGroupFactory();
			for(int id:itemIds){

				// With no form, every id resolves to null and is skipped, so the map ends with no
				// item grants at all.
				item = (form == null) ? null : form.getItem(id);
				if(item==null){
					
					log.warn("item id:" + id + " is Invalid.");
					continue;
				}
				// Only AccountList and AccountChoice items are accepted; ids of any other item
				// type are warned about and skipped.
				if(item.getType().equals(ItemTypes.AccountList)
						|| item.getType().equals(ItemTypes.AccountChoice)){
					
				}
				else{
					log.warn("item id:" + id + " is Invalid.");
					continue;
				}

				BinderLocalGroup group = null;
				try {
					group = factory.createNewGroup_FormItem(String.valueOf(id));
				} catch (BinderException e) {
					
					log.error("failed to create binder local group for binder:" + binder, e);
				}
				if(group != null){
					// Keyed by the group's string form so the next call can find and remove it
					// through the same key.
					newPermit.put(group.toString(),group);
				}
				
			}
			permit.putAll(newPermit);
		}
	}

	public List<SmartdbRole> getDocumentCreatableRoles() {
		return getSmartdbRoles(binder.getPermitCreate());
	}

	/**
	 * Each setter for a permission kind follows the same read, edit and write-back order. The
	 * edited map is passed back through the setter so the binder receives the change whether or
	 * not the getter returned a live map.
	 */
	public void setDocumentCreatableRoles(List<SmartdbRole> roles) {
		Map<String, BinderLocalGroup> permit = binder.getPermitCreate();
		setDocumentRoles(permit,roles);
		binder.setPermitCreate(permit);
	}

	public List<SmartdbRole> getDocumentViewableRoles() {
		return getSmartdbRoles(binder.getPermitRead());
	}

	public void setDocumentViewableRoles(List<SmartdbRole> roles) {
		Map<String, BinderLocalGroup> permit = binder.getPermitRead();
		setDocumentRoles(permit,roles);
		binder.setPermitRead(permit);
	}

	public List<Integer> getDocumentViewableAccountItemIds() {
		return getAccountItemIds(binder.getPermitRead());
	}

	/**
	 * Replaces only the item-based read grants; role-based read grants set through
	 * setDocumentViewableRoles are kept.
	 */
	public void setDocumentViewableAccountItemIds(List<Integer> itemIds) {
		Map<String, BinderLocalGroup> permit = binder.getPermitRead();
		setDocumentAccountItemIds(permit,itemIds);
		binder.setPermitRead(permit);
	}

	public List<SmartdbRole> getDocumentEditableRoles() {
		return getSmartdbRoles(binder.getPermitUpdate());
	}

	public void setDocumentEditableRoles(List<SmartdbRole> roles) {
		Map<String, BinderLocalGroup> permit = binder.getPermitUpdate();
		setDocumentRoles(permit,roles);
		binder.setPermitUpdate(permit);
	}

	public List<Integer> getDocumentEditableAccountItemIds() {
		return getAccountItemIds(binder.getPermitUpdate());
	}

	public void setDocumentEditableAccountItemIds(List<Integer> itemIds) {
		Map<String, BinderLocalGroup> permit = binder.getPermitUpdate();
		setDocumentAccountItemIds(permit,itemIds);
		binder.setPermitUpdate(permit);
	}

	public List<SmartdbRole> getDocumentDeletableRoles() {
		return getSmartdbRoles(binder.getPermitDelete());
	}

	public void setDocumentDeletableRoles(List<SmartdbRole> roles) {
		Map<String, BinderLocalGroup> permit = binder.getPermitDelete();
		setDocumentRoles(permit,roles);
		binder.setPermitDelete(permit);
	}

	public List<Integer> getDocumentDeletableAccountItemIds() {
		return getAccountItemIds(binder.getPermitDelete());
	}

	public void setDocumentDeletableAccountItemIds(List<Integer> itemIds) {
		Map<String, BinderLocalGroup> permit = binder.getPermitDelete();
		setDocumentAccountItemIds(permit,itemIds);
		binder.setPermitDelete(permit);
	}

	public List<SmartdbRole> getDocumentBulkOperatableRoles() {
		return getSmartdbRoles(binder.getPermitBulkOperation());
	}

	public void setDocumentBulkOperatableRoles(List<SmartdbRole> roles) {
		Map<String, BinderLocalGroup> permit = binder.getPermitBulkOperation();
		setDocumentRoles(permit,roles);
		binder.setPermitBulkOperation(permit);
	}

	@Override
	public void saveForm(APIFormDefn form) throws Exception {

		// Only forms obtained from this server API can be saved; any other APIFormDefn
		// implementation fails this cast with a ClassCastException.
		ServerAPIForm _form = (ServerAPIForm) form;
		SmartForm smartForm = _form.getForm();
		
		// The session user is needed both to tag the backup and to save the form as an insuite
		// account.
		Account account = SmartdbAPI.getServerSmartdbAPI().getSessionUser();
		
		// 保存前に定義情報のバックアップを取る
		ExportDefinitionsAction.backupCurrentDefinitions(binder, account.getId());

		// The backup comes before this save so the previous definitions are captured before they
		// are overwritten. The save comes before the table updates so the DAOs below work from the
		// saved form.
		smartForm.save(ServerService.getInsuiteAccount(account));
		
		// データベーステーブルの作成または更新
		SmartCabinet cabinet=binder.getSmartCabinet();
		// Both the input layout and counter updates target this single table name of the cabinet's
		// database.
		String database =cabinet.getDatabase().getTableName();
		
		// DBの定義
		InputLayoutDAO inputlayout = new InputLayoutDAO(smartForm,database);

		// 入力レイアウトテーブルの実行
		inputlayout.execInputLayoutTable();
		
		// カウンター用カラムの更新
		CounterDAO counterDAO = new CounterDAO(smartForm,database,cabinet.getId());
		// Runs after the input layout table has been updated, using the cabinet id as well as the
		// form and table.
		counterDAO.execCounterTable();
	}
	

	public File getDirectory() {
		if(binder == null)
			return null;
		// Resolves the binder's base directory relative to the application's data directory;
		// returns null instead when no binder is held.
		return new File(Application.getHibikiApplication().getDataDirectory(), binder.getBaseDirectory());
	}
}
