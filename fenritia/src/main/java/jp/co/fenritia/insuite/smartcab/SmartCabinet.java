/*
 * Describes a smart cabinet: its id, title, description, owner, administrators, view restriction
 * and viewers, open and close dates, and base directory. It also exposes the form that defines its
 * items, its database, a group expression parser, the managing SmartCabinetManager and an item
 * flow graph. Most properties are plain getter and setter pairs. The form can be set directly or
 * named through an XML file name.
 */
package jp.co.fenritia.insuite.smartcab;

import java.util.Date;

import jp.co.fenritia.hibiki.smartdb.graph.FormItemGraph;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.GroupExpressionParser;

/**
 * スマートキャビネットインターフェイス
 * 
 *
 */
public interface SmartCabinet
{
	/**
	 * Value to pass as the noCache argument of getForm.
	 */
	public static final boolean NO_CACHE = true;

	public long				getId();
	public void				setId(long id);

	public String			getTitle();	
	public void				setTitle(String title);

	public String			getDescription();
	public void				setDescription(String description);

	public Account		getOwnerAccount();
	public void				setOwnerAccount(Account ac);

	public AccountList	getAdminAccountList();
	public void				setAdminAccountList(AccountList al);

	public boolean			isRestrictView();
	public void				setRestrictViewFlag(boolean bool);	

	public AccountList	getViewAccounts();
	public void				setViewAccounts(AccountList al);

	public Date				getOpenDate();
	public void				setOpenDate(Date openDate);

	public Date				getCloseDate();
	public void				setCloseDate(Date closeDate);

	public String			getBaseDirectory();
	public void				setBaseDirectory(String path);

	public SmartForm			getForm();
	public SmartForm			getForm(boolean noCache);
	public void					setFormXmlFilename(String filename);
	
	public void					setForm(SmartForm form);

	public SmartDatabase getDatabase();

	// GroupExpressionParser object of this cabinet
	public GroupExpressionParser getGroupExpressionParser();
	public void 				setGroupExpressionParser(GroupExpressionParser parser);

	public SmartCabinetManager	getManager();

	//  get flow graph
	public FormItemGraph		getGraph();
}
