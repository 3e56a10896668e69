/*
 * Reads history-view settings kept as string properties on a table view, turns them into typed
 * values, and supplies the history view for a cabinet. The getters cast the view to TableViewImpl,
 * so callers must pass that implementation. Numeric getters return -1 when the property is missing
 * or not an integer. Boolean getters return false unless the property is "true", ignoring case.
 * getHistoryView loads the stored view when the factory reports one, or builds a default.
 */
package jp.co.fenritia.hibiki.smartdb.editview;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.TableView;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HistoryViewUtil {
	private static Log log = LogFactory.getLog(HistoryViewUtil.class);
	/**
	 * Splits compare_items on commas, parses each id and looks it up in the form. Ids that are not
	 * integers, or that resolve to null or a NullItem, are logged and skipped. Ids are not
	 * trimmed, so "3, 5" drops " 5" as not an integer.
	 */
	public static List<FormItem> getCompare_items(SmartForm form,TableView tv){
		List<FormItem> compare_items = new ArrayList<FormItem>();
		String displayItemsString = ((TableViewImpl)tv).getProperty("compare_items");
		if(displayItemsString!=null){
			String[] displayItems = displayItemsString.split(",");
			for(String itemId:displayItems){
				try {
					FormItem item = form.findItem(Integer.valueOf(itemId));
					if(item!=null && !(item instanceof NullItem))
						compare_items.add(item);
					else
						log.warn("the item what's ID is " + itemId + "does not exist");
				} catch (NumberFormatException e) {
					log.warn("History View has an error:"+itemId+"is not integer");
				}
			}
		}

		return compare_items;
	}

	/**
	 * Parses the same property without looking ids up in a form, so ids are kept even when no item
	 * exists; order and duplicates are preserved.
	 */
	public static List<Integer> getCompare_itemIdList(TableView tv) {
		List<Integer> Compare_ItemIdList = new ArrayList<Integer>();
		String displayItemsString = ((TableViewImpl) tv).getProperty("compare_items");
		if (displayItemsString != null) {
			String[] displayItems = displayItemsString.split(",");
			for (String itemId: displayItems) {
				try {
					Compare_ItemIdList.add(Integer.valueOf(itemId));
				} catch (NumberFormatException e) {
					log.warn("History View has an error:" + itemId + "is not integer");
				}
			}
		}

		return Compare_ItemIdList;

	}

	public static TableView getHistoryView(SmartCabinet cabinet) throws SmartCabinetException {
		// The null factory makes the overload fetch the cabinet manager's factory.
		return getHistoryView(cabinet,(TableViewFactoryImpl)null);
	}
	public static TableView getHistoryView(SmartCabinet cabinet, TableViewFactoryImpl tvf) throws SmartCabinetException {
		if(tvf==null)tvf = (TableViewFactoryImpl)cabinet.getManager().getTableViewFactory();
		// The factory's existence check decides between the stored view and a newly built default.
		if(tvf.checkHistoryViewExists(cabinet)){
			return TableViewDAO.loadHistoryView(cabinet);
		}
		return getDefaultHistoryView(cabinet,tvf);
	}

	/**
	 * Builds a new, unsaved view on each call, with the common history columns.
	 */
	private static TableView getDefaultHistoryView(SmartCabinet cabinet, TableViewFactoryImpl tvf) throws SmartCabinetException{
		if(tvf==null)tvf = (TableViewFactoryImpl)cabinet.getManager().getTableViewFactory();
		TableViewImpl tv = (TableViewImpl) tvf.create(cabinet);
		tv.getColumnList().addAll(TableViewHelper.getHistoryCommonColumnList());
		tv.setProperty("highlight", "true");
		// "all" is not numeric, so getMaxNumOfDisplay returns -1 for the default view.
		tv.setProperty("maxNumOfDisplay", "all");
		return tv;
	}
	public static boolean isHighlight(TableView tv){
		String highlight = ((TableViewImpl)tv).getProperty("highlight");
		return Boolean.valueOf(highlight);
	}

	public static int getMaxNumOfDisplay(TableView tv){
		String maxNumOfDisplay = ((TableViewImpl)tv).getProperty("maxNumOfDisplay");
		try{
			// Integer.valueOf(null) also throws NumberFormatException, so a missing property gives
			// -1, as "abc" does; "20" gives 20.
			return Integer.valueOf(maxNumOfDisplay);
		}catch (NumberFormatException e){
			return -1;
		}
	}

	public static int getCompare_maxItems(TableView tv){
		String compare_maxItems = ((TableViewImpl)tv).getProperty("compare_maxItems");
		try{
			return Integer.valueOf(compare_maxItems);
		}catch (NumberFormatException e){
			return -1;
		}
	}

	public static boolean isShowComparation(TableView tv){
		String showComparation = ((TableViewImpl)tv).getProperty("showComparation");
		return Boolean.valueOf(showComparation);
	}
	public static boolean isCompare_showDiffCount(TableView tv){
		String compare_showDiffCount = ((TableViewImpl)tv).getProperty("compare_showDiffCount");
		return Boolean.valueOf(compare_showDiffCount);
	}

	public static boolean isCompare_enableShowDetails(TableView tv) {
		String compare_enableShowDetails = ((TableViewImpl)tv).getProperty("compare_enableShowDetails");
		return Boolean.valueOf(compare_enableShowDetails);
	}

	public static HistoryViewTool getHistoryViewTool(TableView tv){
		// Returns a new tool wrapping the view on each call.
		return new HistoryViewTool(tv);
	}


}
