/*
 * Searches link item values: find builds SQL over the item table joined to the link table and
 * matches lowercase substrings of the url and title search terms, while matches re-checks one
 * loaded record in memory. The terms live in fields set by setUrl, setTitle or setKeyword, so
 * those setters must run before find or matches. Changing the sort order is not supported.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.SQLException;
import java.util.ArrayList;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.SqlUtil;

import org.apache.commons.dbutils.QueryRunner;

public class LinkDataFinder extends TextDataFinder {

	
    public void setTitle(String Title) {
        this.title = Title;
    }

    public void setUrl(String Url) {
        this.url = Url;
    }

	/**
	 * The keyword also goes to the parent finder and is copied into both url and title, so one
	 * word searches both columns.
	 */
	public void setKeyword(String keyword) {
		super.setKeyword(keyword);
		url = keyword;
		title = keyword;
	}

  private String url = "";
  
  private String title = "";
  
private final String dataLinkTable = "TBL_ERM_DATA_LINK";

	public DataRecordSetImpl find(Account account, DatabaseSession db, Long fromRecordId,
			Long toRecordId, DelFlag delFlag) throws SmartCabinetException {
        try {
            // Without a session, a runner not tied to any session is used.
            QueryRunner q = db != null ? new DatabaseSessionQueryRunner(db) : new DatabaseSessionQueryRunner();

            ArrayList<Object> binds = new ArrayList<Object>();
            StringBuilder sqlbuf = new StringBuilder();
            sqlbuf.append("SELECT DISTINCT A.DB_ID, A.RECORD_ID, A.UPD_DATE FROM ");
            sqlbuf.append(getTableName()).append(" A LEFT OUTER JOIN ").append(dataLinkTable).append(" B ");
            // Only rows with a positive PARAM3 join to a link row of the same version; for the
            // rest the B columns are null.
            sqlbuf.append(" ON (A.PARAM3 = B.LINK_ID AND A.VER = B.VER AND A.PARAM3 > 0)  ");
            sqlbuf.append(" WHERE (A.VER = 0)");

            // Each term is trimmed, escaped and lowercased with the inherited locale; a null term
            // becomes "".
            String Url = SqlUtil.escapeSqlConditionalString(url != null ? url.trim() : null);
            Url = Url != null ? Url.toLowerCase(locale) : "";
            String Title = SqlUtil.escapeSqlConditionalString(title != null ? title.trim() : null);
            Title = Title != null ? Title.toLowerCase(locale) : "";
        	// The text filter and the ITEM_ID restriction are added only when both terms are
        	// non-empty.
        	if (Url != null && Url.length() > 0 && Title != null && Title.length() > 0) {
                sqlbuf.append(" AND (LOWER(B.LINK_URL) LIKE ? ESCAPE '");
                sqlbuf.append('$');
                sqlbuf.append("' OR LOWER(B.LINK_TITLE) LIKE ? ESCAPE '");
                sqlbuf.append('$');
                // Rows with PARAM3 = 0 are matched on their own PARAM2 and PARAM1 columns instead
                // of the joined link row.
                sqlbuf.append("' OR (A.PARAM3 = 0 AND LOWER(A.PARAM2) LIKE ? ESCAPE '");
                sqlbuf.append('$');
                sqlbuf.append("' OR LOWER(A.PARAM1) LIKE ? ESCAPE '");
                sqlbuf.append('$');
                sqlbuf.append("'))");
                
                // Bind order follows the placeholders: url for LINK_URL, title for LINK_TITLE, url
                // for PARAM2, title for PARAM1; setKeyword("Doc") binds "%doc%" four times.
                binds.add("%" + Url + "%");
                binds.add("%" + Title + "%");
                binds.add("%" + Url + "%");
                binds.add("%" + Title + "%");
                
                sqlbuf.append(" AND A.ITEM_ID=?");
                binds.add(new Integer(getItemId()));
            }
            sqlbuf.append(" AND A.INDX >= 0 AND A.DEL_FLAG=");
            // DelFlag.DELETED selects flag 1, any other value selects 0.
            sqlbuf.append(delFlag == DelFlag.DELETED ? 1 : 0);
            sqlbuf.append(" ORDER BY A.UPD_DATE DESC");
            return find(q, sqlbuf.toString(), binds.toArray());
        } catch (SQLException e) {
            throw new SmartCabinetException(e);
        }
	}

	public boolean matches(DatabaseSession db, DataRecord record, Account account)
			throws SmartCabinetException {
        FormItemData data = record.getData(getItemId());
        if (data instanceof LinkData) {
            // LinkData.toString gives "url title" lines; both sides are uppercased for a
            // case-insensitive substring test against the url term, and an empty term matches any
            // LinkData since indexOf("") is 0.
            String value = ((LinkData)data).toString();
            if (value != null) {
                value = value.toUpperCase();
                if (value.indexOf(url.toUpperCase()) > -1) {
                    return true;
                }
            }
            value = ((LinkData)data).toString();
            if (value != null) {
                value = value.toUpperCase();
                if (value.indexOf(url.toUpperCase()) > -1) {
                    return true;
                }
            }
        }
        return false;
	}

	public void setSortOrder(boolean order) {
		// Any call fails, so callers cannot set an ordering on this finder.
		throw new UnsupportedOperationException();
	}

}
