/*
 * Renders the HTML for a category picker. The output has three parts: a hidden input named
 * "filter_" plus the item id that carries the current category id, an empty container div, and an
 * inline script that builds a DA.SmartDB.Widget.CategorySelector inside that div. The script reads
 * its starting id from the hidden input and writes each newly chosen id back into it through
 * onSet, so the form posts the selection under that parameter name.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import jp.co.fenritia.insuite.common.form.HtmlInputElement;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;

/**
 * 集計フィルタで選択された分類見出しを表示するWedgetです。
 * 
 */
public class HtmlCategoryItemPicker {

	/**
	 * 分類を表示するための格納
	 */
	CategoryItem item;
	/**
	 * When present it must be a DataFilterRecordCategory, because toString casts it to read the
	 * category id.
	 */
	DataFilterRecord defaultRec;

	/**
	 * Written into the script as the selector's last argument; false unless setUseClearBtn is
	 * called.
	 */
	private boolean useClearBtn;

	/**
	 * コンストラクタ
	 * 
	 * @param item
	 *            分類
	 * @param defaultRec
	 *            デフォルトの選択
	 */
	public HtmlCategoryItemPicker(
			CategoryItem item,
			DataFilterRecord defaultRec) {
		this.item = item;
		this.defaultRec = defaultRec;
	}

	/**
	 * 選択された分類見出しを表示するWedgetです。
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		HtmlInputElement input = new HtmlInputElement();
		input.setType("hidden");
		input.setId("filter_" + item.getId());
		input.setName("filter_" + item.getId());

		// A default record with no category id leaves the value null, while having no record at
		// all falls back to the item's classification id, so a root of 5 gives the value "5".
		if (defaultRec != null) {
			Long catId = ((DataFilterRecordCategory) defaultRec).getCategoryId();
			input.setValue(catId != null ? String.valueOf(catId) : null);
		} else {
			input.setValue(String.valueOf(item.getClassificationId()));
		}
		sb.append(input.toString());
		sb.append("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
		sb.append(" <colgroup class=\"TaskSet\"/>");
		sb.append(" <tr>");
		sb.append("     <td>");
		sb.append("      <div id='categorySelectorContainer_" + item.getId()
				+ "'>");
		sb.append("      </div>");
		sb.append("     </td>");
		sb.append(" </tr>");
		sb.append("</table>");
		sb.append("\n <script>");
		sb.append("\n    var categoryId=$('filter_");
		sb.append(item.getId());
		sb.append("').value;");
		sb.append("\n   var target_" + item.getId() + ";");
		sb.append("\n       target_" + item.getId());
		// The selector receives the container element, the starting id from the hidden input, the
		// item's classification id as the root, null, the item id as a quoted string, and the
		// clear-button flag.
		sb.append(" = new DA.SmartDB.Widget.CategorySelector($('categorySelectorContainer_"
				+ item.getId() + "'), categoryId," + item.getClassificationId());
		sb.append(",null,'" + item.getId());
		sb.append("'," + useClearBtn + ");");

		sb.append("\n       target_" + item.getId()
				+ ".onSet = function (newCategoryId) {");
		sb.append("             $('filter_" + item.getId() + "').value = newCategoryId;");
		sb.append("         }");
		sb.append("\n       target_" + item.getId() + ".setErrorMessage('');");
		// Putting the selector on window lets other scripts on the page reach it as target_ plus
		// the item id.
		sb.append("\n       window.target_" + item.getId() + " = target_"
				+ item.getId() + ";");
		sb.append("\n </script>\n");

		return sb.toString();
	}

	/**
	 * @return useClearBtn
	 */
	public boolean isUseClearBtn() {
		return useClearBtn;
	}

	/**
	 * @param useClearBtn
	 *            useClearBtn
	 */
	public void setUseClearBtn(boolean useClearBtn) {
		this.useClearBtn = useClearBtn;
	}

}
