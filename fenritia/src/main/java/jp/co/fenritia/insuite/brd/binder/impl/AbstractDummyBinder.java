package jp.co.fenritia.insuite.brd.binder.impl;

import java.util.Date;
import java.util.Map;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderLocalGroup;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * バインダー抽象実装
 * 
 */
public abstract class AbstractDummyBinder implements Binder{
	
	/** LOG */
	protected static Log log = LogFactory.getLog(RootBinder.class);
	
	/** 利用不可メッセージ */
	protected String unsupportedMessage = "This binder does not support the operation.";
	
	/** 
	 * バインダー権限チェッカーを取得
	 * @param account ユーザー情報
	 */
	@Override
	public BinderAuthorityChecker getAuthorityChecker(Account account) {
		
		// The checker is built over this placeholder binder, so authority checks see the dummy
		// values below: no owner, empty account lists and null permission maps.
		return new BinderAuthorityCheckerImpl(this, account);
	}
	
	/**
	 * バインダーID
	 * @param id バインダーID
	 */
	@Override
	public void setId(long id) {		
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getParent()
	 */
	@Override
	public Binder getParent() {		
		// There is never a parent, so callers walking up the binder hierarchy stop here.
		return null;
	}
	
	/**
	 * 親バインダーを設定
	 * @param parent 親
	 */
	@Override
	public void setParent(Binder parent) {		
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getParentId()
	 */
	@Override
	public long getParentId() {		
		// 0 is the parent id reported when there is no parent. setParentId does not change it.
		return 0;
	}
	
	/**
	 * 親バインダーIDを設定
	 * @param parentId 親バインダーID
	 */
	@Override
	public void setParentId(long parentId) {
	}
	
	/**
	 * バインダータイプを設定(内部参照用)
	 * @param type バインダータイプ
	 */
	@Override
	public void setType(int type) {
	}
	
	/**
	 * バインダーの状態を取得
	 * @return
	 */
	@Override
	public int getStatus() {
		// Always 0, because setStatus keeps nothing.
		return 0;
	}
	
	/**
	 * バインダーの状態を設定
	 * @param status バインダーの状態
	 */
	@Override
	public void setStatus(int status) {		
	}
	
	/**
	 * バインダー名を設定
	 * @param name バインダー名
	 */
	@Override
	public void setName(String name) {		
	}
	
	/**
	 * バインダーの説明を設定
	 * @param description バインダーの説明
	 */
	@Override
	public void setDescription(String description) {		
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getBaseDirectory()
	 */
	@Override
	public String getBaseDirectory() {
		return null;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getSmartCabinet()
	 */
	@Override
	public SmartCabinet getSmartCabinet() throws BinderException {
		return null;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#setSmartCabinet(jp.co.fenritia.insuite.smartcab.SmartCabinet)
	 */
	@Override
	public void setSmartCabinet(SmartCabinet smartCabinet) {
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#update(jp.co.fenritia.insuite.system.rdb.DatabaseSession, jp.co.fenritia.insuite.common.account.Account)
	 */
	@Override
	public long update(DatabaseSession db, Account account) {
		// Every setter here discards its value, so there is no state to persist. Updating fails
		// loudly instead of reporting success.
		throw new UnsupportedOperationException(unsupportedMessage);
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getOwner()
	 */
	@Override
	public Account getOwner(){
		return null;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getOwnerId()
	 */
	@Override
	public int getOwnerId(){
		return 0;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#setOwner(jp.co.fenritia.insuite.common.account.Account)
	 */
	@Override
	public void setOwner(Account owner){
	}
	
	/**
	 * 管理者リスト(編集権限を持つユーザーリスト)を設定
	 * @param adminList
	 */
	@Override
	public void setAdminList(AccountList adminList) {
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#isRestrictView()
	 */
	@Override
	public boolean isRestrictView(){
		return false;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#setRestrictView(boolean)
	 */
	@Override
	public void setRestrictView(boolean restrictView){
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getViewerList()
	 */
	@Override
	public AccountList getViewerList() {	
		// A new empty list is returned on each call. Anything a caller adds to it is lost.
		return new AccountList();
	}
	
	/**
	 * 閲覧者リストを設定
	 * @param viewerList 閲覧者リスト
	 */
	@Override
	public void setViewerList(AccountList viewerList) {
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getOpenDate()
	 */
	@Override
	public Date getOpenDate(){
		// This gives the epoch rather than null, while getCloseDate gives null. Code that compares
		// open and close dates must handle both.
		return new Date(0);
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#setOpenDate(java.util.Date)
	 */
	@Override
	public void setOpenDate(Date openDate){
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getCloseDate()
	 */
	@Override
	public Date getCloseDate(){
		return null;
	}
	
	@Override
	public void setCloseDate(Date closeDate){
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getUpdAccount()
	 */
	@Override
	public Account getUpdAccount(){
		return null;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getUpdDate()
	 */
	@Override
	public Date getUpdDate(){
		return null;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getRegAccount()
	 */
	@Override
	public Account getRegAccount(){
		return null;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getRegDate()
	 */
	@Override
	public Date getRegDate(){
		return new Date(0);
	}
	
	/**
	 * バインダー名(ヨミ)を設定
	 * @param phoneticName バインダー名(ヨミ)
	 */
	@Override
	public void setPhoneticName(String phoneticName){
	}
	
	
	/**
	 * バインダーのロック
	 */
	@Override
	public void lock() {
	}

	/**
	 * バインダーのロック解除
	 */
	@Override
	public void unlock() {
	}

	/**
	 * バインダーコピー
	 */
	@Override
	public void copy(Binder binder){
		// Unlike update, this throws without unsupportedMessage, so the exception has no message
		// text.
		throw new UnsupportedOperationException();
	}


	/**
	 * 文書作成権限グループを返す
	 * @return 文書作成権限グループ
	 */
	@Override
	public Map<String, BinderLocalGroup> getPermitCreate() {
		// This returns null, not an empty map. Callers must null-check before iterating. The same
		// applies to the other getPermit* methods.
		return null;
	}
	//何もしない
	@Override
	public void setPermitCreate(Map<String,BinderLocalGroup> permitCreate) {
	}

	/**
	 * 文書閲覧権限グループを返す
	 * @return 文書閲覧権限グループ
	 */
	@Override
	public Map<String, BinderLocalGroup> getPermitRead() {
		return null;
	}
	//何もしない
	@Override
	public void setPermitRead(Map<String, BinderLocalGroup> permitRead) {
	}

	/**
	 * 文書編集権限グループを返す
	 * @return 文書編集権限グループ
	 */
	@Override
	public Map<String, BinderLocalGroup> getPermitUpdate() {
		return null;
	}
	//何もしない
	@Override
	public void setPermitUpdate(Map<String, BinderLocalGroup> permitUpdate) {
	}

	/**
	 * 文書削除権限グループを返す
	 * @return 文書削除権限グループ
	 */
	@Override
	public Map<String, BinderLocalGroup> getPermitDelete() {
		return null;
	}
	//何もしない
	@Override
	public void setPermitDelete(Map<String, BinderLocalGroup> permitDelete) {
	}

	/**
	 * 文書一括操作権限グループを返す
	 * @return 文書一括操作権限グループ
	 */
	@Override
	public Map<String, BinderLocalGroup> getPermitBulkOperation() {
		return null;
	}
	//何もしない
	@Override
	public void setPermitBulkOperation(Map<String, BinderLocalGroup> permitBulkOperation) {
	}

	/**
	 * 文書閲覧権限制限 基本権限
	 * @return 文書閲覧権限制限
	 */
	@Override
	public boolean isRestrictViewBasic() {
		return false;
	}
	//何もしない
	@Override
	public void setRestrictViewBasic(boolean restrictViewBasic) {
	}

	/**
	 * 公開判定
	 * @return 常にtrue
	 */
	@Override
	public boolean isOpened(Date checkDate) {
		// The binder counts as open for any checkDate, including null. This matches the epoch open
		// date and the missing close date.
		return true;
	}

	/**
	 * サニティチェック(何もしない)
	 */
	@Override
	public void sanityCheck() throws Binder.InsaneException {
	}


	/**
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getDocumentManagerList()
	 */
	@Override
	public AccountList getDocumentManagerList() throws RoleException {
		return new AccountList();
	}

	/**
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getFormDesignerList()
	 */
	@Override
	public AccountList getFormDesignerList() throws RoleException {
		return new AccountList();
	}

	/**
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#setDocumentManagerList(jp.co.fenritia.insuite.common.account.AccountList)
	 */
	@Override
	public void setDocumentManagerList(AccountList documentManager)
			throws RoleException {
	}

	/**
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#setFormDesignerList(jp.co.fenritia.insuite.common.account.AccountList)
	 */
	@Override
	public void setFormDesignerList(AccountList formDesigner)
			throws RoleException {
	}

	/**
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getDocumentCreatorList()
	 */
	@Override
	public AccountList getDocumentCreatorList() throws RoleException {
		return new AccountList();
	}

	/**
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#setDocumentCreatorList(jp.co.fenritia.insuite.common.account.AccountList)
	 */
	@Override
	public void setDocumentCreatorList(AccountList documentCreator)
			throws RoleException {
	}

	/**
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#getDocumentReaderList()
	 */
	@Override
	public AccountList getDocumentReaderList() throws RoleException {
		return new AccountList();
	}

	/**
	 * @see jp.co.fenritia.insuite.brd.binder.Binder#setDocumentReaderList(jp.co.fenritia.insuite.common.account.AccountList)
	 */
	@Override
	public void setDocumentReaderList(AccountList documentReader)
			throws RoleException {
	}
}
