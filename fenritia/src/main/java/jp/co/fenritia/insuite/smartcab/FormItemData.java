/*
 * Declares the contract for the value of a single item in a smart cabinet record, along with int
 * codes that classify item kinds. Kind codes run from 1 to 23 without gaps, and 98 and 99 are set
 * apart for error cases. Implementations are marked Cloneable. They expose validation messages, a
 * data version, a dirty flag and a json-lib JSONObject form.
 */
package jp.co.fenritia.insuite.smartcab;

import java.util.List;

import net.sf.json.JSONObject;

import org.apache.struts.action.ActionMessage;

/**
 * smartcabinet 項目のデータインターフェイス
 *
 */
public interface FormItemData extends Cloneable
{
	/**
	 * Each kind is one distinct int, so a new kind needs a value that is not already used here or
	 * by the error codes below.
	 */
	public static final int	NUMBER		= 1;
	public static final int	TEXT		= 2;
	public static final int	LONG_TEXT	= 3;
	public static final int	DATE		= 4;
	public static final int	CHOICE		= 5;
	public static final int	FILE		= 6;
	public static final int ACCOUNT_LIST = 7;
	public static final int CUSTOMER_LIST = 8;
	public static final int OPERATION_LIST = 9;
	public static final int PRODUCT_LIST = 10;
	public static final int STATUS = 11;
	public static final int LINK = 12;
	public static final int LABEL = 13;
	public static final int SELECT_INPUT = 14;
	public static final int SELECT_TEXT = 15;
	public static final int IMAGE = 16;
	public static final int COUNTER = 17;
	public static final int FILE_FOLDER = 18;
	public static final int COMMENT = 19;
	public static final int LONG = 20;
	public static final int GENERIC_MASTER_LIST = 21;
	public static final int LIST_TYPE = 22;
	public static final int BINDER_REFERENCE_DATARECORDSELECTOR = 23;

	// エラーの時
	public static final int PARAMS		= 98;
	public static final int NULL_DATA	= 99;

/**
 * items_list_data中のerror_messageを文字列のリストに取り出して返す
 * @return List<String>
 * @deprecated
 */
@Deprecated
public List<String> getErrorMessagesList();
/**
 * @return List<ActionMessage>
 */
public List<ActionMessage> getActionMessages();
/**
 * FormItemDataCache looks entries up by this version together with database, record id and
 * definition id.
 */
public int			getDataVersion();
public boolean		isDirty();
public JSONObject		toJSONObject();

}
