/*
 * Writes sub-form records to CSV so that each row pairs a main-binder record with its linked
 * sub-binder record, with the main record's chosen columns first and the sub record's columns
 * after them. The ID-list and criteria overloads first resolve a set of main records and then hand
 * it to the DataRecordSet overload. That overload matches each main record to its sub record and
 * passes the kept sub records to DataRecordSetDumper. An anonymous CSVWriter then puts the main
 * columns in front of each line and relabels the headers. A form with more than one sub-form block
 * is rejected, and subFormCsvSchemaDump writes only a header line.
 */
package jp.co.fenritia.hibiki.smartdb.subform;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.DataRecordSetDumper;
import jp.co.fenritia.insuite.brd.form.CSVExportInfo;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.CommonColumnOption;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.DataRecordFinder;
import jp.co.fenritia.insuite.smartcab.DataRecordFinderCriteria;
import jp.co.fenritia.insuite.smartcab.DataRecordSet;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemFinderCriteria;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.TableViewColumn;
import jp.co.fenritia.insuite.smartcab.TableViewFactory;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItemData;
import jp.co.fenritia.insuite.smartcab.impl.DataRecordSetImpl;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.tview.TableViewColumnImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class SubFormCSVDumper {

	/**
	 * Builds a detached column keyed "subFormKey" for callers to include in mainFormColumns; the
	 * dump writer checks for this key and writes the block handle in its cells and the block-key
	 * title in its header.
	 */
	public static TableViewColumn subFormKeyColumn() throws SmartCabinetException{
		TableViewColumn tvc = new TableViewColumnImpl(null);
		tvc.setKey("subFormKey");
		tvc.setType(0);
		return tvc;
	}

	/**
	 * Resolves the main records in list order and then delegates. IDs that do not load as records
	 * are skipped without error, so the number returned can be lower than the number of IDs.
	 */
	public static int subFormCsvDump(Binder mainBinder, Binder subBinder, Account loadAccount,
			Writer out, Predicate<TableViewColumn> visibility, List<Long> mainRecordIds, CSVExportInfo csvExportInfo,
			final TableViewColumn... mainFormColumns) throws Exception{
		DataRecordSetImpl data = new DataRecordSetImpl();
		SmartDatabaseImpl sdb = (SmartDatabaseImpl)mainBinder.getSmartCabinet().getDatabase();
		for(Long r : mainRecordIds){
			DataRecord record = sdb.getLazyLoadingRecord(r, loadAccount, true);
			if(record != null){
				data.add(record);
			}
		}
		return subFormCsvDump(mainBinder, subBinder, loadAccount, out, data, csvExportInfo, mainFormColumns);
	}

	/**
	 * Selects the main records that match the criteria and are linked through the sub-form item to
	 * a record in subBinder. The criteria object passed in is changed: its sort settings and its
	 * form-item criteria are replaced.
	 */
	public static int subFormCsvDump(Binder mainBinder, Binder subBinder, Account loadAccount,
			Writer out, Predicate<TableViewColumn> visibility, DataRecordFinderCriteria mainFilterCriteria,
			CSVExportInfo csvExportInfo, final TableViewColumn... mainFormColumns) throws Exception{
		// The session stays open until the delegated dump returns, because the finder's results
		// are dumped inside this block.
		try(DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()){
			SmartCabinetManager cabMan = mainBinder.getSmartCabinet().getManager();
			DataRecordFinder finder = cabMan.getDataRecordFinder();
			SmartDatabaseImpl database = (SmartDatabaseImpl)mainBinder.getSmartCabinet().getDatabase();
			if(mainFilterCriteria == null){
				mainFilterCriteria = database.newCriteria();
			}
			mainFilterCriteria.setSortField(10);
			mainFilterCriteria.setSortOrder(false);
			FluentIterable<SubFormBlock> blocks = FluentIterable.from(mainBinder.getSmartCabinet().getForm().getBlockList().getList())
				.filter(SubFormBlock.class);
			if(blocks.isEmpty()){
				return 0;
			}
			if(blocks.size() > 1){
				throw new UnsupportedOperationException("csv export for multiple subforms is not implemented yet");
			}
			SubFormItem subFormItem = (SubFormItem)blocks.get(0).getFormItems().get(0);
			DataFilterRecordSubForm dfrs = new DataFilterRecordSubForm(mainBinder.getSmartCabinet());
			dfrs.setSubFormBinderIds(Arrays.asList(subBinder.getId()));
			dfrs.setFormItem(subFormItem);
			// The sub-form link condition and any existing form-item condition are joined with
			// AND, so the caller's filter still narrows the result.
			FormItemFinderCriteria c = cabMan.getFormItemFinder().createCriteria("AND");
			c.addCondition(dfrs.getFormItemFinderWorkers(cabMan.getFormItemFinder(), null, mainBinder.getSmartCabinet()));
			if(mainFilterCriteria.getFormItemFinderCriteria() != null){
				c.addCondition(mainFilterCriteria.getFormItemFinderCriteria());
			}
			mainFilterCriteria.setFormItemFinderCriteria(c);
			DataRecordSet data = finder.find(db, mainFilterCriteria, loadAccount, database, SessionValidator.getRequestLocale());
			return subFormCsvDump(mainBinder, subBinder, loadAccount, out, data, csvExportInfo, mainFormColumns);
		}
	}

	/**
	 * Returns the number of data rows written, which is the number of kept main/sub pairs and does
	 * not count the header. It returns 0 without writing anything when there are no main records
	 * or the form has no sub-form block.
	 */
	@SuppressWarnings("unused")
	public static int subFormCsvDump(Binder mainBinder, Binder subBinder, Account loadAccount,
			Writer out, DataRecordSet data, CSVExportInfo csvExportInfo,
			final TableViewColumn... mainFormColumns) throws Exception{
		final Collection<DataRecord> mainDocs = data.getCollection();
		if(mainDocs.isEmpty()){
			return 0;
		}
		FluentIterable<SubFormBlock> blocks = FluentIterable.from(mainBinder.getSmartCabinet().getForm().getBlockList().getList())
				.filter(SubFormBlock.class);
		if(blocks.isEmpty()){
			return 0;
		}
		if(blocks.size() > 1){
			throw new UnsupportedOperationException("csv export for multiple subforms is not implemented yet");
		}
		// The block handle becomes the value of every "subFormKey" cell.
		final String subFormKey = blocks.get(0).getHandle();
		final SubFormItem subFormItem = (SubFormItem)blocks.get(0).getFormItems().get(0);
		TableViewFactory f = mainBinder.getSmartCabinet().getManager().getTableViewFactory();
		// mtv lists the main-record columns in the order of mainFormColumns. When none are given
		// it falls back to the "recordId" common column alone, so each row still identifies its
		// main record.
		TableView mtv = f.create(subBinder.getSmartCabinet());
		for(TableViewColumn mainC : mainFormColumns){
			mtv.getColumnList().add(mainC);
		}
		if(mtv.getColumnList().isEmpty()){
			mtv.getColumnList().add(f.getCommonColumnsMap().get("recordId"));
		}
		f = subBinder.getSmartCabinet().getManager().getTableViewFactory();
		final TableView tv = f.create(subBinder.getSmartCabinet());
		SmartForm form = subBinder.getSmartCabinet().getForm();
		// The deleted flag of the first main record decides, for the whole batch, whether
		// delete-info columns are added and which view group is used.
		final boolean isDeletedDocument = mainDocs.toArray(new DataRecord[0])[0].isDeleted();
		tv.getColumnList().addAll(f.getCommonColumns(new CommonColumnOption().setNeedDelInfoColumn(isDeletedDocument)));
		tv.getColumnList().addAll(f.getCustomColumns(form, tv));
		tv.setGroup(isDeletedDocument ? TableView.ViewGroup.DELETED_DOC_VIEW : TableView.ViewGroup.NORMAL_DOC_VIEW);
		List<DataRecord> mainPart = new ArrayList<DataRecord>(mainDocs.size());
		DataRecordSet subPart = new DataRecordSetImpl();
		// The returned IDs are read by position against the iteration order of mainDocs, and a
		// null entry means that main record has no linked sub record.
		List<Long> subDocs = SubFormGenLinkDAO.getSubFormRecordIds(mainBinder, subFormItem, mainDocs, subBinder);
		SmartDatabaseImpl sdb = (SmartDatabaseImpl)subBinder.getSmartCabinet().getDatabase();
		int i = 0;
		for(DataRecord m : mainDocs){
			Long subR = subDocs.get(i++);
			if(subR != null){
				DataRecord d = sdb.getLazyLoadingRecord(subR, loadAccount, true);
				if(d != null){
					// A pair is kept only when both records have the same deleted state. mainPart
					// and subPart therefore grow together, so the n-th sub row lines up with the
					// n-th main record.
					if((m.isDeleted() && d.isDeleted()) || (!m.isDeleted() && !d.isDeleted())){
						subPart.add(d);
						mainPart.add(m);
					}
				}
			}
		}
		// The writer consumes this iterator one record per data line, which relies on csvDump
		// writing one header line and then one line per subPart record in order.
		final Iterator<DataRecord> mainI = mainPart.iterator();
		DataRecordSetDumper.csvDump(subPart, tv, loadAccount, new CSVWriter(out){

			// Starts false, so the first writeLine call is taken as the header and every later
			// call as a data row.
			private boolean headerDone;
			private final HibikiMessageTool tool = new HibikiMessageTool();
			// These are the binder ID and record ID labels in three languages, used to spot the
			// sub record's ID header cells whatever language the dumper used.
			private final String binderId_english = tool.get(Locale.ENGLISH, "DocumentList.Common.binderId.label", "CAB");
			private final String binderId_japanese = tool.get(Locale.JAPANESE, "DocumentList.Common.binderId.label", "CAB");
			private final String binderId_chinese = tool.get(Locale.CHINESE, "DocumentList.Common.binderId.label", "CAB");
			private final String recordId_english = tool.get(Locale.ENGLISH, "DocumentList.Common.recordId.label", "CAB");
			private final String recordId_japanese = tool.get(Locale.JAPANESE, "DocumentList.Common.recordId.label", "CAB");
			private final String recordId_chinese = tool.get(Locale.CHINESE, "DocumentList.Common.recordId.label", "CAB");

			@Override
			public void writeLine(Object... line){
				if(headerDone){
					DataRecord d = mainI.next();
					for(TableViewColumn t : mtv.getColumnList()){
						// In a common-info column, "subFormKey" takes the block handle and
						// "binderId" takes the main binder's ID. Any other key is read from the
						// main record, while form-item columns are formatted by the item's DAO.
						if(t.getType() == TableViewColumn.COMMON_INFO){
							if("subFormKey".equals(t.getKey())){
								writeField(subFormKey);
							}else if("binderId".equals(t.getKey())){
								writeField(mainBinder.getId());
							}else{
								writeField(DataRecordSetDumper.getCommonInfoValue(t, d, loadAccount));
							}
						} else {
							AbstractFormItemData dd = (AbstractFormItemData)d.getData(t.getFormItem());
							writeField(dd.getDAO().toString(t.getFormItem(), dd, loadAccount));
						}
					}
					for(Object l : line){
						writeField(l);
					}
					finishLine();
				}else{
					headerDone = true;
					for(TableViewColumn t : mtv.getColumnList()){
						writeField(getColumnHeader(t));
					}
					for(Object l : line){
						if(l instanceof String){
							// A header cell that equals any binder ID or record ID label gets the
							// sub prefix. For example, the English record ID label becomes prefix
							// plus that label, which keeps it apart from the main record's ID
							// column.
							String prefix = tool.get("SubForm.sub", "BRD_SubForm");
							if(l.equals(binderId_english) || l.equals(binderId_japanese)
									|| l.equals(recordId_english) || l.equals(recordId_japanese)
									|| l.equals(binderId_chinese) || l.equals(recordId_chinese)){
								l = prefix + l;
							}
						}
						writeField(l);
					}
					finishLine();
				}
			}

			// Common columns "binderId" and "recordId" get the main prefix, "subFormKey" gets the
			// block-key title, and other common columns get their plain label. A form-item column
			// becomes the main prefix plus the common-key label, "_" and the item's pretty handle,
			// and a column with no form item gets an empty header.
			private String getColumnHeader(TableViewColumn column){
				if(column.getType() == TableViewColumn.COMMON_INFO){
					String prefix = tool.get("SubForm.main", "BRD_SubForm");
					if("binderId".equals(column.getKey())
							|| "recordId".equals(column.getKey())){
						return prefix + tool.get("DocumentList.Common." + column.getKey() + ".label", "CAB");
					}else if("subFormKey".equals(column.getKey())){
						return tool.get("SubForm.blockKey", "BRD_SubForm");
					}
					return tool.get("DocumentList.Common." + column.getKey() + ".label", "CAB");
				}
				FormItem f = column.getFormItem();
				return f != null
					? tool.get("SubForm.main", "BRD_SubForm") + tool.get("SubForm.csv.commonKey", "BRD_SubForm") + "_" + f.getPrettyHandle()
					: "";
			}

		},
		BinderService.singleton.getVisibleTableViewColumnsPredicate(subBinder, loadAccount, true, true, null),
		subBinder.getSmartCabinet(), csvExportInfo, null);
		return mainPart.size();
	}

	/**
	 * Writes only a header, in the layout the dump produces when the main columns are binder ID,
	 * record ID, sub-form key and the binder's common items. The sub side lists only its binder ID
	 * and record ID.
	 */
	public static void subFormCsvSchemaDump(Binder mainBinder, Account loadAccount, CSVWriter csv)
			throws Exception, BinderException, IOException{
		SmartCabinet cabinet = mainBinder.getSmartCabinet();
		List<String> commonKeys = BinderService.singleton.loadBinderCommonItemKeyList(cabinet.getForm());
		HibikiMessageTool tool = new HibikiMessageTool();
		// Three leading cells, one cell per common key and two sub ID cells: with two common keys
		// the line has 7 cells.
		Object[] line = new Object[3 + commonKeys.size() + 2];
		int i = 0;
		String prefix = tool.get("SubForm.main", "BRD_SubForm");
		line[i++] = prefix + tool.get("DocumentList.Common.binderId.label", "CAB");
		line[i++] = prefix + tool.get("DocumentList.Common.recordId.label", "CAB");
		line[i++] = tool.get("SubForm.blockKey", "BRD_SubForm");
		for(String s : commonKeys){
			FormItem f = cabinet.getForm().findItem(s);
			line[i++] = prefix + tool.get("SubForm.csv.commonKey", "BRD_SubForm") + "_" + f.getPrettyHandle();
		}
		prefix = tool.get("SubForm.sub", "BRD_SubForm");
		line[i++] = prefix + tool.get("DocumentList.Common.binderId.label", "CAB");
		line[i++] = prefix + tool.get("DocumentList.Common.recordId.label", "CAB");
		csv.writeLine(line);
		csv.flush();
	}

	/**
	 * Gives the same prefix that form-item headers use, for the given locale, so that common-item
	 * columns can be picked out of a header line.
	 */
	public static String getCommonKeyPrefix(Locale locale){
		HibikiMessageTool tool = new HibikiMessageTool();
		return tool.get(locale, "SubForm.main", "BRD_SubForm") +
				tool.get(locale, "SubForm.csv.commonKey", "BRD_SubForm") + "_";
	}

	/**
	 * Gives the header title of the sub-form key column in the given locale.
	 */
	public static String getSubformBlockKeyTitle(Locale locale){
		HibikiMessageTool tool = new HibikiMessageTool(locale);
		return tool.get("SubForm.blockKey", "BRD_SubForm");
	}

	/**
	 * Gives the main-record prefix in the given locale, the same one placed before the main binder
	 * ID and record ID headers.
	 */
	public static String getMainRecordIdPrefix(Locale locale){
		HibikiMessageTool tool = new HibikiMessageTool(locale);
		return tool.get("SubForm.main", "BRD_SubForm");
	}
}
