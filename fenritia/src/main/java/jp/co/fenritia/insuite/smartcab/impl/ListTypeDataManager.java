package jp.co.fenritia.insuite.smartcab.impl;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.hibiki.smartdb.api.APIItemDataMap;
import jp.co.fenritia.hibiki.smartdb.api.DocumentManager;
import jp.co.fenritia.hibiki.smartdb.api.server.ServerAPIListTypeDataRow;
import jp.co.fenritia.hibiki.smartdb.item.listtype.ListTypeItem;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;

/**
 * Bridge between the rows of a list type item's data (ListTypeData) and the API row objects
 * (ServerAPIListTypeDataRow). The API finds it by name, so it keeps a public no-argument
 * constructor and these exact signatures.
 */
public class ListTypeDataManager {

	/**
	 * One API row per data row, in row order; each row object wraps the data row itself.
	 */
	public static List<APIItemDataMap> getListTypeDataRows(DocumentManager man, long binderId, int blockId,
			AbstractFormItemData data) throws BinderException {
		List<APIItemDataMap> rows = new ArrayList<APIItemDataMap>();
		for (ListTypeItemDataRow row : ((ListTypeData) data).getDataRecordRowList()) {
			rows.add(toAPIRow(man, binderId, blockId, row));
		}
		return rows;
	}

	/**
	 * A new row with each inner item's default data. It is not added to the data; pass it to
	 * setListTypeDataRows with the other rows.
	 */
	public APIItemDataMap createListTypeDataRow(DocumentManager man, long binderId, int blockId,
			AbstractFormItemData data, AbstractFormItem listItem, SmartDatabase database) throws BinderException {
		ListTypeItemDataRow row = ((ListTypeData) data).createEmptyRow((ListTypeItem) listItem, database);
		return toAPIRow(man, binderId, blockId, row);
	}

	/**
	 * Replaces the data's rows by the rows of the given API row objects, in list order.
	 */
	public void setListTypeDataRows(AbstractFormItemData data, List<APIItemDataMap> rows) {
		List<ListTypeItemDataRow> rowList = ((ListTypeData) data).getDataRecordRowList();
		rowList.clear();
		for (APIItemDataMap row : rows) {
			rowList.add(((ServerAPIListTypeDataRow) row).getEntity());
		}
		data.setDirtyFlag(true);
	}

	private static ServerAPIListTypeDataRow toAPIRow(DocumentManager man, long binderId, int blockId,
			ListTypeItemDataRow row) throws BinderException {
		ServerAPIListTypeDataRow apiRow = new ServerAPIListTypeDataRow(man, binderId, blockId);
		apiRow.setEntity(row);
		return apiRow;
	}
}
