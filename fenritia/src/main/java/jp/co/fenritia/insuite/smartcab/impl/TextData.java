/*
 * Holds one text value of a form item and turns values of other types into that text.
 * setGenericValue converts numbers, dates and other objects into strings. _load, _save, set and
 * beforePurge hand the instance to TextDataDAO singletons, along with a query runner wrapped
 * around the caller's DatabaseSession. getValue exposes the string as empty when unset, and
 * toString, toJSONObject and isEmpty read through it, while getIndexInfo reads the field directly.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.search.Indexable;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.smartcab.CacheableFormItemData;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.helper.NumberFormatter;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.FormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.TextDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dyna.DynaChangeableLabelData;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextData
        extends AbstractFormItemData
        implements
        CacheableFormItemData,
	DynaChangeableLabelData,
        Indexable
{
  private static final long serialVersionUID = 8522183660089979695L;
  private static Log log = LogFactory.getLog(TextData.class);

  private String repositoryFileId;
  
  
 /**
  * Builds a new instance holding the same string, then lets the base class copy its own state into
  * it.
  */
 public FormItemData cloneData()
 {
   TextData obj = new TextData(value);
   super.copy(obj);
   return obj;
 }
 
 public TextData(){} 
  public TextData(final String value)
  {
    this.value = value;
  }

  public String toString()
  {
    return getValue();
  }

  /**
   * Converts any value to text: numbers are locale-formatted, dates are serialized with a time
   * zone, anything else uses toString, and null clears the value.
   */
  public void setGenericValue(Object value)
  {
    if(value instanceof Number)
    {
      // Only Double is checked, because infinity and NaN cannot be turned into a meaningful label;
      // Float and other Number types go straight to formatting.
      if(value instanceof Double)
      {
	Double number = (Double)value;
	if(number.isInfinite())
	  throw new ActionErrorException("smartcab.error.item.DynaChangeableLabel.infiniteValue", "CAB");
	if(number.isNaN())
	  throw new ActionErrorException("smartcab.error.item.DynaChangeableLabel.NaNValue", "CAB");
      }
      // Formats with the locale of the current request.
      setValue(NumberFormatter.format((Number)value, SessionValidator.getRequestLocale()));
    }
    else if (value instanceof Date)
    {
    	Date date = (Date)value;
    	Session session = SessionValidator.getRequestSession();
    	// Prefers the time zone of the request session and falls back to the system time zone when
    	// there is no session; if both are null, the zone-less serializer is used.
    	TimeZone tz = null;
    	if (session != null)
    	{
    		tz = session.getTimeZone();
    	}
    	else
    	{
    		tz = Application.getHibikiApplication().getSystemTimeZone();
    	}	
    	String dateStr = tz==null ? DateUtil.serializeDate(date) : DateUtil.serializeDate(date, tz);
    	setValue(dateStr);
    }
    else
    {
      setValue(value != null ? value.toString() : null);
    }
  }

  /**
   * Never returns null: an unset value comes back as "".
   */
  public String getValue()
  {
    return StringUtils.defaultString(value);
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public int getType()
  {
    return TEXT;
  }

  protected void _load(
      DatabaseSession db,
      SmartDatabaseImpl database,
      FormItem formItem,
      Account loadAccount)
      throws SQLException, IOException
  {
    ((TextDataDAO) getDAO()).load(
        this,
        new DatabaseSessionQueryRunner(db),
        database,
        loadAccount);
  }

  protected boolean _save(
      DatabaseSession db,
      SmartDatabaseImpl database,
      FormItem formItem,
      Account updAccount,
      Date updDate)
      throws Exception
  {
    return ((TextDataDAO) getDAO()).save(
        this,
        new DatabaseSessionQueryRunner(db),
        database,
        formItem,
        updAccount,
        updDate);
  }


  /**
   * The raw text, possibly null; callers that must not see null should use getValue.
   */
  protected String value = null;
  
  /**
   * Indexes the raw field, so an unset value is passed to the index as null rather than "".
   */
  public IndexInfo getIndexInfo() throws Exception
  {
    IndexInfo info = createIndexInfo();
    info.addString(value);
    return info;
  }
  
  public FormItemDataDAO getDAO()
  {
    return TextDataDAO.singletonText;
  }

  /**
   * Marks the data dirty only if something was actually removed, so clearing an already-null value
   * leaves the dirty flag as it was.
   */
  public void clear()
  {
    if (value != null)
      setDirtyFlag(true);
    setValue(null);
  }

  public void beforePurge(
      DatabaseSession db,
      String tableName)
  {
    TextDataDAO.singletonLongText.purgeStoredFiles(db, this);
  }

  /**
   * Puts the text under the key "value" after StringFormatter has replaced its separators.
   */
  public JSONObject toJSONObject()
  {
    return super.toJSONObject()
        .put("value", new StringFormatter().replaceSeparator(getValue()));
  }

  /**
   * True for both null and "".
   */
  public boolean isEmpty()
    throws Exception
  {
    return getValue()==null || getValue().length()==0;
  }

public String getRepositoryFileId() {
	return repositoryFileId;
}

public void setRepositoryFileId(String fileId) {
	this.repositoryFileId = fileId;
}

/**
 * 先頭の行の内容をDAO経由でこのデータに設定する。
 * @param db RDB接続
 * @param database データベースのインスタンス
 * @param formItem 項目の定義情報
 * @param rows 行の一覧。nullまたは空の場合は何もしない。
 * @throws Exception
 */
public
void set(
		DatabaseSession db,
		SmartDatabaseImpl database,
		FormItem formItem,
		List<AbstractFormItemDataDAO.FormItemTableRowWithIndex> rows)
throws Exception
{
	// Only the first row is used, and any further rows are ignored; a null or empty list leaves
	// this data untouched.
	if(rows == null || rows.isEmpty())
		return;
	((TextDataDAO)getDAO()).set(this, new DatabaseSessionQueryRunner(db), rows.get(0));
}
  
}
