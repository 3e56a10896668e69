/*
 * Supplies table row elements whose CSS class alternates with the row number, and holds a servlet
 * request; as a HashMap it can also carry named values.
 */
package jp.co.fenritia.insuite.smartcab.helper;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/** テーブルの奇数行と偶数行に別stylesheetの利用 <tr></tr>
 * 
 * @see HtmlTableRowElement
 */
public class TableRowFormatter extends HashMap<String, Object> {
	
	private HttpServletRequest request;

	public HtmlTableRowElement tr(int rowNo) {
		HtmlTableRowElement r = new HtmlTableRowElement();
		// Even numbers, zero included, get LineData2 and odd ones get LineData; a negative odd
		// number gives -1 here, so it also gets LineData.
		if (rowNo % 2 == 0) {
			r.setCSSClass("LineData2");
		}
		else {
			r.setCSSClass("LineData");
		}
		return r;
	}
	
	protected HttpServletRequest getRequest() {
		return request;
	}
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
}
