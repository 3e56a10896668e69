/*
 * Writes rich-text values through the text DAO path, first passing each value through
 * RichTextItem.fixupDataObjectOnSave so its flying-image tags are processed before storage.
 * RichTextData.getDAO hands out the single shared instance.
 */
package jp.co.fenritia.hibiki.smartdb.richtext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.TextData;
import jp.co.fenritia.insuite.smartcab.impl.dao.AbstractFormItemDataDAO;
import jp.co.fenritia.insuite.smartcab.impl.dao.TextDataDAO;

import org.apache.commons.dbutils.QueryRunner;

public class RichTextDataDAO extends TextDataDAO {

	public static final RichTextDataDAO singletonRichText = new RichTextDataDAO();

	protected RichTextDataDAO() {
		super(3);
	}

	@Override
	public void bulkInsert(AbstractFormItemDataDAO.BulkLoaderCallbacks loader, FormItem formItem, Object serializedForm) throws Exception {
		if (serializedForm == null) {
			return;
		}
		// A data object is built and fixed up only when the loader has extended callbacks;
		// otherwise the serialized form goes to the parent untouched.
		boolean forReal = loader.getExtendedBulkLoaderCallbacks() != null;
		RichTextData target = null;
		if (forReal) {
			target = (RichTextData)formItem.createNewDataObject(loader.getSmartDatabase());
			// The temporary object gets the loader's database and record ids so the fixup can work
			// on it before its value is bulk-inserted.
			target.setSignature(loader.getSmartDatabase().getId(), loader.getRecordId(), formItem.getId(), 0);
			target.setValue(serializedForm.toString());

			((RichTextItem)formItem).fixupDataObjectOnSave(target, loader.getSmartDatabase());
		}

		super.bulkInsert(loader, formItem, forReal ? target.getValue() : serializedForm);
	}

	@Override
	public boolean save(TextData target, QueryRunner q, SmartDatabaseImpl db, FormItem formItem, Account updAccount, Date updDate)
		throws SQLException, IOException {
		// When either editor mode is on, a value whose dirty flag is false (as set in
		// parseHttpFormParameters) is not written and false is returned. Otherwise every save
		// reprocesses images first.
		if ((RichText.isDUI() || RichText.isCKEDITOR()) && !target.isDirty()) {
			return false;
		}
		((RichTextItem)formItem).fixupDataObjectOnSave((RichTextData)target, db);
		return super.save(target, q, db, formItem, updAccount, updDate);
	}

}
