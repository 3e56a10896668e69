/*
 * Describes a smart form: a cabinet's definition of blocks and items, with an XML file name and
 * load and save, and ownership and view settings that mirror SmartCabinet. It parses submitted
 * HttpFormParameters into a DataRecord. It looks items up by id, definition id, tag name, master
 * item key or another key, and returns item lists and maps, including a filtered list. It also
 * tracks update-all flags per cabinet and database id, and supplies a stylesheet and authority
 * checkers for a user.
 */
package jp.co.fenritia.insuite.smartcab;

import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;

/**
 * スマートフォームインターフェイス
 * 
 *
 */
public interface SmartForm
{
	public String		 getXmlFilename();
	public String		 getBaseDirectory();		// モジュールのベースディレクトリ
	public void			 setXmlFilename(String filename);

	public String		 getTitle();
	public void			 setTitle(String title) throws Exception;

	public String		 getDescription();
	public void 		 setDescription(String desc);

	public Account	     getOwnerAccount();
	public void		     setOwnerAccount(Account ac);

	public AccountList   getAdministrators();
	public void			 setAdministrators(AccountList admins);

	public boolean		 isRestrictView();
	public void			 setRestrictViewFlag(boolean bool);

	public AccountList	 getViewAccounts();
	public void			 setViewAccounts(AccountList accounts);

	public FormBlockList getBlockList();
	public MetaBlock     findMetaBlock();
	public FormBlock     findBlock(String blockName);
	public int           getNextBlockId();
	public int           getNextItemId();

	public void          save(Account user) throws Exception ;
	public void          load() throws Exception ;

	/**
	 * The two parse overloads differ only in their trailing flags: either one full switch, or
	 * ignoreRqdData and ignoreRefData as separate switches.
	 */
	public DataRecord	 parseHttpFormParameters(Account user,HttpFormParameters params,SmartCabinet cab,long recId,int version,boolean full);
	public DataRecord	 parseHttpFormParameters(Account user,HttpFormParameters params,SmartCabinet cab,long recId,int version,boolean ignoreRqdData,boolean ignoreRefData);

	// 定義IDをキーにして項目のクローンを取得する
	public FormItem      findDefinedItem(int defId) throws Exception;
	/**
	 * Returns a raw Map without type parameters, so callers must cast its keys and values.
	 */
	public Map	         getDefinedItemMap();

	// 項目IDをキーにして項目のクローンを取得する
	public FormItem		 findItem(int id);
	/**
	 * Mirrors findItem(int) for callers that hold a boxed id.
	 */
	public FormItem		 findItem(Integer id);

	// 項目名をキーにして項目のクローンを取得する
	public FormItem		 findItem(String tagName);
	public FormItem 	 findItemByMasterItemKey(String databasekey);

	//上以外の項目をキーにして項目のクローンを取得する
	public FormItem		 findItem(String key,long value) throws Exception;

	// 項目IDをキーにした項目のマップを取得する
	public Map<Integer, FormItem> getItemMap();

	public List<FormItem> getItemList();
	
	// 項目一覧をフィルタリングして受け取る
	public List<FormItem> getItemList(ObjectFilterCondition<? super FormItem, ?> condition);

	/**
	 * The update-all flag is keyed by cabinet and database id: set and unset change it, and
	 * isUpdateAll reads it.
	 */
	public void 	     setUpdateAllFlag(SmartCabinet cab,long dbId);
	public void 	     unsetUpdateAllFlag(SmartCabinet cab,long dbId);
	public boolean 	     isUpdateAll(SmartCabinet cab,long dbId);

	public void          copyFormHandler(SmartForm source) throws SmartFormException;		// フォームハンドラのコピー

	public Source        getStylesheet() throws Exception;

	public FormAuthorityChecker getAuthorityChecker(SmartCabinet cab,Account user);
	/**
	 * The second overload also receives the record being checked.
	 */
	public FormAuthorityChecker getAuthorityChecker(SmartCabinet cab,Account user,DataRecord rec);
	public SmartFormFactory getFactory();

	public boolean           hasEditableDynaItem();
	
	public List<FormItem> getItemListWithContainerItem();
}
