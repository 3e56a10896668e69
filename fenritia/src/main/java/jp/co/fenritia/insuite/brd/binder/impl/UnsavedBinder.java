/*
 * A do-nothing Binder for a binder that has not been stored yet, shared through the single
 * instance in singleton. It reports fixed identity values: id -1, TYPE_UNKNOWN, the name "unsaved"
 * and the description "Unsaved Binder". Every lookup it declares returns null, and its setters
 * discard their arguments, so callers must handle null results.
 */
package jp.co.fenritia.insuite.brd.binder.impl;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import jp.co.fenritia.hibiki.smartdb.master.Interface;
import jp.co.fenritia.hibiki.smartdb.master.Master;
import jp.co.fenritia.hibiki.smartdb.master.MasterView;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.common.account.AccountList;

public class UnsavedBinder extends AbstractDummyBinder implements Binder {

    // サポート外のメソッドに対するエラーメッセージ
    protected String unsupportedMessage = "This instance is an unsaved binder.";

    /**
     * The private constructor keeps the public static singleton field as the only instance.
     */
    private UnsavedBinder(){}
    public static UnsavedBinder singleton = new UnsavedBinder();

    /**
     * A negative id: BinderRoleDAO checks getId() <= 0 and answers 0 or null for such a binder
     * without querying the database.
     */
    public long getId() {
        return -1L;
    }

    public int getType() {
    	return TYPE_UNKNOWN;
    }

    public String getName() {
        return "unsaved";
    }

    public String getDescription() {
        return "Unsaved Binder";
    }

    public AccountList getAdminList() {
        return null;
    }

    /**
     * Returns the same "unsaved" text as getName().
     */
    public String getPhoneticName() {
        return getName();
    }

    public CopiedBinder copy(Locale locale) throws BinderException {
        return null;
    }
    public String getClSystem() {
    	return null;
    }
    public void setClSystem(String clSystem) {
    }

    //--------------------------------------------------------------------
    // ① デフォルトクラスに対応するが、サポート外のストア
    public String getProperty(String key) {
        return null;
    }
    /**
     * Returns null even when a default is passed; def is ignored.
     */
    public String getProperty(String key, String def) {
        return null;
    }
    /**
     * Values are dropped, so a later getProperty still returns null.
     */
    public void setProperty(String key, String value) {
    }

    public String getKey() {
		return null;
	}

	public void setKey(String handle) {
	}

    //--------------------------------------------------------------------
    // ② サポート外の機能
    public Master getMaster() throws SQLException {
        return null;
    }

    public List<Interface> getInterfaces() throws SQLException {
        return null;
    }

    public Interface getInterface(int intfId) throws SQLException, IOException {
        return null;
    }

    public MasterView getMasterSuperView() throws SQLException {
        return null;
    }

    public java.util.List<Interface> getImportedInterfaces(){
    	return null;
    }
    
    @Override
    public String getFileStoreType() {
    	return null;
    }
}
