/*
 * Finds records for a radio-button item and defaults to OR matching. When a sort order is set and
 * no orderMap exists, find first tries the single-valued sort in ChoiceDataDAO. If that SQL fails,
 * it falls back to the parent's find.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.sql.SQLException;

import jp.co.fenritia.hibiki.smartdb.api.DelFlag;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryCondition;
import jp.co.fenritia.hibiki.smartdb.docsearch.DocumentQueryConverter;
import jp.co.fenritia.hibiki.soap.smartdb.MatchMode;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItemFinderResult;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.impl.dao.ChoiceDataDAO;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.lang.StringUtils;

public class RadioDataFinder extends ChoiceDataFinder{
	public RadioDataFinder(){
		setMethod("OR");
	}
	@Override
	public void setQueryCondition(DocumentQueryCondition cond) {
		// equalsIgnoreCase handles null, so only "and" in any case gives ALL, and any other
		// method, null included, gives ONE.
		MatchMode matchMode = StringUtils.equalsIgnoreCase(getMethod(), "and") ? MatchMode.ALL : MatchMode.ONE;
		cond.withChoices(String.valueOf(this.getItemId()), matchMode, DocumentQueryConverter.longToInt(this.getSelected()));
	}
	@Override
	public FormItemFinderResult find(Account account, DatabaseSession db,
			Long fromRecId, Long toRecId, DelFlag delFlag)
			throws SmartCabinetException {
		// order and orderMap are inherited; a custom orderMap always uses the parent's sorting.
		if (order == null || orderMap != null)
			return super.find(account, db, fromRecId, toRecId, delFlag);
		try {
			return ChoiceDataDAO.singleton.sort_SingleValued(
					new DatabaseSessionQueryRunner(db), getTableName(), new Integer(getItemId()), order, delFlag);
		} catch (SQLException e) {
			// The exception is logged and swallowed, so control reaches the super.find call below.
			log.error("Hybrid sort for Radio data failed, trying Java sort", e);
			// エラー発生時は下のsuper.find()によるソートにフォールバック
		}
		return super.find(account, db, fromRecId, toRecId, delFlag);
	}

}
