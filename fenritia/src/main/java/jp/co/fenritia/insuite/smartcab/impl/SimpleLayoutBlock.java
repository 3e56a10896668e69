/*
 * Holds a form layout block whose items sit in a grid. itemList stores cells row by row, and
 * columns gives the cells per row, so the 1-based cell (row r, column c) is list index (r - 1) *
 * columns + (c - 1). Per-column width settings live in columnPropMap under keys 1..N, and their
 * meaning depends on blockWidth, so blockWidth has to be set before widths are stored. Loading
 * reads the block element's attributes, then its columns and items children, and ends with
 * recalcColumnWidth; marshalizeBlock writes the same shape back. Row and column getters report a
 * style, decorator or colour only when the non-empty cells agree, and the matching setters push a
 * value into each cell unless a linked common item forbids it.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.co.fenritia.hibiki.smartdb.commonitem.CommonFormItem;
import jp.co.fenritia.hibiki.smartdb.commonitem.CommonItemFactory;
import jp.co.fenritia.hibiki.smartdb.commonitem.CommonItemManager;
import jp.co.fenritia.hibiki.smartdb.editform.column.propertyclear.PropertyClearSettings;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.SmartFormException;
import jp.co.fenritia.insuite.smartcab.SmartFormFactory;
import jp.co.fenritia.insuite.system.utils.RGB;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Column-width methods are synchronized on the block because they read and replace columnPropMap,
 * while the row and column style methods walk itemList without locking.
 */
public class SimpleLayoutBlock extends AbstractBlock {
	private static final long serialVersionUID = 3034232249067174782L;

	private static Log log = LogFactory.getLog( SimpleLayoutBlock.class );
	
	/**
	 * Column properties
	 *
	 */
	public class ColumnProperties implements Serializable {

		private static final long serialVersionUID = 4761698378092373113L;
		
		/**
		 * In a full-width block setWidth keeps this in -1..100; in any other block it is 0
		 * (WIDTH_DYNAMIC) or a positive value, clamped against blockWidth as it stood when
		 * setWidth ran.
		 */
		private int width = WIDTH_FULL;
		
		/**
		 * Display column width property.
		 */
		private int displayWidth = WIDTH_FULL;

		public int getWidth() {
			return width;
		}
		
		/**
		 * Display column width property.
		 * @return display width
		 */
		public int getDisplayWidth() {
			return displayWidth;
		}
		/**
		 * Unlike setWidth, this applies no clamping; recalcColumnWidth is the main writer and
		 * stores either the stored width, a scaled share of 100 or an equal share of the remaining
		 * percentage.
		 */
		public void setDisplayWidth(int width) {
			this.displayWidth = width;
		}

		/**
		 * Reads the enclosing block's blockWidth at call time. For a full-width block: 150 becomes
		 * 100, 40 stays 40, -1 and 0 stay as they are, and -5 becomes WIDTH_FULL. For any other
		 * block: 250 stays 250, while 0 or -5 becomes WIDTH_DYNAMIC. A later change of blockWidth
		 * does not re-clamp widths already stored.
		 */
		public void setWidth(int width) {
			if(blockWidth == WIDTH_FULL) {
				if(width >= WIDTH_FULL) {
					if(width > 100) { // max 100%
						this.width = 100;	
					} else {
						this.width = width;
					}
				} else {
					this.width = WIDTH_FULL;
				}
			} else {
				if (width > WIDTH_DYNAMIC) {
					this.width = width;
				} else {
					this.width = WIDTH_DYNAMIC;
				}
			}
		}
	}

	/**
	 * Remove property at index from columnProperties Map
	 * @param columnIndex
	 */
	public synchronized void removeColumnProperties(int columnIndex) {
		// Removes the entry, then renumbers the survivors 1..n in their key order, so later
		// columns shift down by one. Example: {1:A, 2:B, 3:C} with columnIndex 2 becomes {1:A,
		// 2:C}. A missing key only triggers the renumbering.
		columnPropMap.remove(new Integer(columnIndex));
		
		// re layout columnId
		TreeMap<Integer, ColumnProperties> newPropMap = new TreeMap<Integer, ColumnProperties>();
		// The TreeMap iterates keys in ascending order, so the relative order of the remaining
		// columns is kept while gaps close.
		Iterator<Integer> it = columnPropMap.keySet().iterator();
		int idx = 1;
		while (it.hasNext()) {
			ColumnProperties prop = columnPropMap.get(it.next());
			newPropMap.put(idx, prop);
			idx++;
		}
		columnPropMap = newPropMap;
	}

	/**
	 * Insert initial property at index to columnProperties Map 
	 * @param columnIndex
	 */
	public synchronized void putNewColumnProperties(int columnIndex) {
		// Rebuilds the map with a fresh ColumnProperties at columnIndex and shifts later entries
		// up by one. Example: {1:A, 2:B} with columnIndex 2 becomes {1:A, 2:new, 3:B}. The loop
		// runs only while old entries remain, so an index past the last existing key (3 here) or
		// an empty map inserts nothing.
		ColumnProperties newProp = new ColumnProperties();
		// re layout columnId
		TreeMap<Integer, ColumnProperties> newPropMap = new TreeMap<Integer, ColumnProperties>();
		Iterator<Integer> it = columnPropMap.keySet().iterator();
		int idx = 1;
		while (it.hasNext()) {
			ColumnProperties prop = null;
			// When idx reaches columnIndex the iterator is not advanced, so the old entry at that
			// position is placed at the next index in the following pass.
			if(idx == columnIndex) {
				prop = newProp;
			} else {
				prop = columnPropMap.get(it.next());
			}
			newPropMap.put(idx, prop);
			idx++;
		}
		columnPropMap = newPropMap;
	}

	/**
	 * Get column properties for columnIndex. <br>
	 * If none exists, a new object is created and put into columnPropMap.
	 * @param columnIndex
	 * @return
	 */
	private synchronized ColumnProperties getColumnProperties(int columnIndex) {
		ColumnProperties prop = null;
			// Looks up by the 1-based column index used across the width methods.
			prop = columnPropMap.get(new Integer(columnIndex));
		// Lazily creates a default entry (width and display width WIDTH_FULL, then clamped by
		// nothing) and stores it, so even the getters below can grow columnPropMap for any index
		// they are asked about.
		if(prop == null) {
			prop = new ColumnProperties();
			columnPropMap.put(new Integer(columnIndex), prop);
		}
		return prop;
	}

	/**
	 * Set column width
	 * @param columnIndex
	 * @param width 
	 */
	public synchronized void setColumnWidth(int columnIndex, int width) {
		// Creates the entry if needed, then clamps the width through ColumnProperties.setWidth
		// against the current blockWidth.
		ColumnProperties prop = getColumnProperties(columnIndex);
		prop.setWidth(width);
	}

	/**
	 * Get column width
	 * @param columnIndex
	 * @return width property. (WIDTH_FULL = full, WIDTH_DYNAMIC = dynamic, other 1 to 100)
	 */
	public synchronized int getColumnWidth(int columnIndex) {
		// A full-width block with a single column always reports 100 regardless of the stored
		// value. In a non-full block any stored value of 0 or below is reported as WIDTH_DYNAMIC.
		if(blockWidth == WIDTH_FULL) {
			if (columns > 1) {
				return getColumnProperties(columnIndex).getWidth();					
			} else {
				return 100;
			}
		} else {
			int width = getColumnProperties(columnIndex).getWidth();
			if (width > WIDTH_DYNAMIC) {
				return width;
			}else{
				return WIDTH_DYNAMIC;
			}
		}
	}

	/**
	 * Get column display width
	 * @param columnIndex
	 * @return Width display width. Full width depends columns count.
	 */
	public synchronized int getColumnDisplayWidth(int columnIndex) {
		// Full-width blocks with several columns use the display width computed by
		// recalcColumnWidth; other blocks report the stored width directly, with no rescaling.
		if(blockWidth == WIDTH_FULL) {
			if (columns > 1) {
				return getColumnProperties(columnIndex).getDisplayWidth();					
			} else {
				return 100;
			}
		} else {
			return getColumnProperties(columnIndex).getWidth();
		}
	}

	/**
	 * Get column display width with colspan
	 * @param columnIndex
	 * @param colspan
	 * @return Width display width. Full width depends columns count.
	 * DYNAMIC -> Return value : 0
	 */
	public synchronized int getColumnDisplayWidthWithColspan(int columnIndex, int colspan) {
		// A colspan of 0 or 1 falls back to the single-column width. Otherwise the widths of
		// columnIndex..columnIndex+colspan-1 are summed, and any dynamic column among them makes
		// the whole result WIDTH_DYNAMIC. Example: display widths 20, 30, 50 with columnIndex 2
		// and colspan 2 give 80.
		if(colspan <= 1) {
			return getColumnDisplayWidth(columnIndex);
		}
		
		if (blockWidth == WIDTH_FULL) {
			if (columns > 1) {
				int sum = 0;
				// Columns beyond the configured count are created on demand by getColumnProperties
				// with default width, so an oversized colspan still produces a sum.
				for (int i = columnIndex; i < columnIndex + colspan; i++) {
					int displayWidth = getColumnProperties(i).getDisplayWidth();
					if (displayWidth == WIDTH_DYNAMIC) {
						return WIDTH_DYNAMIC;
					}
					sum += displayWidth;
				}
				return sum;
			} else {
				return 100;
			}
		} else {
			int sum = 0;
			for (int i = columnIndex; i < columnIndex + colspan; i++) {
				int width = getColumnProperties(i).getWidth();
				if (width == WIDTH_DYNAMIC) {
					return WIDTH_DYNAMIC;
				}
				sum += width;
			}
			return sum;
		}
	}

	/**
	 * Recalculate column width for display.
	 * Please call after refreshItemNodeList on XML reader.
	 */
	public synchronized void recalcColumnWidth() {
		// The local Set named columns holds the map's keys and is not the column-count field;
		// every entry in columnPropMap takes part, including ids above the current count.
		Set<Integer> columns = columnPropMap.keySet();
		Set<ColumnProperties> emptyColumns = new HashSet<ColumnProperties>();
		ColumnProperties prop = null;
		Integer columnIndex = null;
		int sum = 0;
		for (Iterator<Integer> i = columns.iterator(); i.hasNext(); ) {
			columnIndex = i.next();
			prop = columnPropMap.get(columnIndex);
			if (prop != null) {
				// Only positive widths count toward the sum and get their display width reset;
				// columns with WIDTH_DYNAMIC or WIDTH_FULL are collected as empty.
				if(prop.getWidth() > 0) {
					sum += prop.getWidth();
					// initialize for display width
					prop.setDisplayWidth(prop.getWidth());
				} else {
					emptyColumns.add(prop);					
				}
			}
		}
		
		// All columns have explicit widths, so they are scaled proportionally to fill 100. If sum
		// stays 0 (every column empty), none of the branches runs and display widths keep their
		// previous values.
		if(sum > 0 && emptyColumns.isEmpty()) {
			// Example: widths 20 and 30 give sum 50 and ratio 2.0, so the display widths become 40
			// and 60. The int cast truncates, so shares may total slightly less than 100.
			double ratio = 100.0 / (double) sum;
			for (Iterator<Integer> i = columns.iterator(); i.hasNext(); ) {
				columnIndex = i.next();
				prop = columnPropMap.get(columnIndex);
				prop.setDisplayWidth((int)(prop.getWidth() * ratio));
			}
		} else if(sum > 0 && sum < 100 && !emptyColumns.isEmpty()) {
			// share the rest of 100% among columns without width
			int displayWidth = (100 - sum) / emptyColumns.size();
			// Example: widths 60, empty, empty give sum 60, so each empty column shows (100 - 60)
			// / 2 = 20. Integer division drops any remainder.
			for(ColumnProperties p : emptyColumns) {
				p.setDisplayWidth(displayWidth);					
			}
		} else if(sum >=100 && !emptyColumns.isEmpty()) {
			//over 100%
			for(ColumnProperties p : emptyColumns) {
				// When explicit widths already reach 100 or more, the empty columns get their own
				// stored width (0 or -1) as display width, leaving the explicit widths unscaled at
				// their raw values.
				p.setDisplayWidth(p.getWidth());					
			}
		}
	}

	/**
	 * Get title style of column. 
	 * @param columnIndex 1 - N
	 * @return - All columns have same style, it will return the style <br>
	 * 			 - Otherwise, it will return -1 <br>
	 */
	public int getColumnTitleStyle(int columnIndex) {
		// Returns the shared title style of every non-empty cell in the column, or -1 when cells
		// differ or the column has no non-empty cell.
		int style = -1;
		boolean set = false;
		Iterator<FormItemCell> it = itemList.iterator();
		int idx = 1;
		while (it.hasNext()) {
			FormItemCell cell = (FormItemCell) it.next();
			// idx is 1-based, so with 3 columns and columnIndex 2 the cells at list positions 1, 4
			// and 7 match. With one column every cell matches whatever columnIndex is.
			if (columns == 1  || (idx -1) % columns == columnIndex -1 ) {
				FormItem item = cell.getFormItem();
				if (item == null || item instanceof NullItem) {
					// skip empty cells
				} else {
					if (!set) {
						style = item.getTitleStyle();
						set = true;
					} else {
						if (style != item.getTitleStyle()) {
							style = -1;
							break;
						}
					}
				}
			}
			idx++;
		}
		return style;
	}
	
	public void setColumnTitleStyle(int columnIndex, int style) {
		// A negative style, such as the -1 the getter returns for mixed columns, leaves every item
		// unchanged.
		if(style >= 0) {
			// Any exception ends the loop silently. Cells with a null item are skipped. Cells
			// already updated keep the new style.
			try {
				Iterator<FormItemCell> it = itemList.iterator();
				int idx = 1;
				while (it.hasNext()) {
					FormItemCell cell = (FormItemCell) it.next();
					// Only cells with a null item are skipped here; NullItem cells are not
					// excluded as they are in the getter.
					if (columns == 1  || (idx -1) % columns == columnIndex -1 ) {
						FormItem item = cell.getFormItem();
						//check override
						if (item != null && !forbidOverride(item, "titleStyle")) {
							item.setTitleStyle(style);
						}
					}
					idx++;
				}
			} catch(Exception e) {}
		}

	}
	
	/**
	 * for CommonItem. if the common item inherits this property, it must not be overridden on the form-item  
	 * @param item item to apply
	 * @param prop property name (ex. "titleStyle", "titleDecorator")
	 * @return forbidOverride or not
	 */
	private boolean forbidOverride(FormItem item, String prop) {
		// The cast assumes every FormItem in the block is an AbstractFormItem; a common item id of
		// 0 means the item is not linked to a common item, so overriding is allowed.
		AbstractFormItem absItem = (AbstractFormItem)item;
		if (absItem.getCommonItemId() != 0) {
			CommonItemFactory factory = 
				CommonItemManager.getFactory();
			CommonFormItem commonItem = 
				factory.getCommonFormItem(absItem.getCommonItemId());
			if (commonItem != null) {
				// The common item's inherit collection lists the property names it controls, such
				// as "titleStyle" or "bgColor"; any listed name blocks the row and column setters
				// for that item.
				if (commonItem.getInherit().contains(prop)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Get title style of row. 
	 * @param rowIndex 1 - N
	 * @return - All columns have same style, it will return the style <br>
	 * 			 - Otherwise, it will return -1 <br>
	 */
	public int getRowTitleStyle(int rowIndex) {
		int style = -1;
		boolean set = false;
		// Rows are 1-based. With 3 columns, row 2 covers list indices 3, 4 and 5. A row past the
		// end makes itemList.get throw IndexOutOfBoundsException, which this getter does not
		// catch.
		int cellIndexStart = (rowIndex -1) * columns;
		int cellIndexEnd = rowIndex * columns;
		for (int i = cellIndexStart; i < cellIndexEnd; i++) {
			FormItemCell cell = itemList.get(i);
			FormItem item = cell.getFormItem();
			if (item == null || item instanceof NullItem) {
				// skip empty cells
			} else {
				if (!set) {
					style = item.getTitleStyle();
					set = true;
				} else {
					if (style != item.getTitleStyle()) {
						style = -1;
						break;
					}
				}
			}
		}
		return style;
	}

	public void setRowTitleStyle(int rowIndex, int style) {
		if(style >= 0) {
			try {
				// An out-of-range row throws inside the try and is swallowed, so nothing after the
				// failing cell changes.
				int cellIndexStart = (rowIndex - 1) * columns;
				int cellIndexEnd = rowIndex * columns;
				for (int i = cellIndexStart; i < cellIndexEnd; i++) {
					FormItemCell cell = itemList.get(i);
					FormItem item = cell.getFormItem();
					//check override															
					if (item != null && !forbidOverride(item, "titleStyle")) {
						item.setTitleStyle(style);
					}
				}
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Get description style of column. 
	 * @param columnIndex 1 - N
	 * @return - All columns have same style, it will return the style <br>
	 * 			 - Otherwise, it will return -1 <br>
	 */
	public int getColumnDescriptionStyle(int columnIndex) {
		// Same agreement rule as getColumnTitleStyle, applied to the description style.
		int style = -1;
		boolean set = false;
		Iterator<FormItemCell> it = itemList.iterator();
		int idx = 1;
		while (it.hasNext()) {
			FormItemCell cell = (FormItemCell) it.next();
			if (columns == 1  || (idx -1) % columns == columnIndex -1 ) {
				FormItem item = cell.getFormItem();
				if (item == null || item instanceof NullItem) {
					// skip empty cells
				} else {
					if (!set) {
						style = item.getDescriptionStyle();
						set = true;
					} else {
						if (style != item.getDescriptionStyle()) {
							style = -1;
							break;
						}
					}
				}
			}
			idx++;
		}
		return style;
	}
	
	public void setColumnDescriptionStyle(int columnIndex, int style) {
		// Negative styles are ignored; exceptions end the loop silently, keeping styles already
		// written to earlier cells.
		if(style >= 0) {
			try {
				Iterator<FormItemCell> it = itemList.iterator();
				int idx = 1;
				while (it.hasNext()) {
					FormItemCell cell = (FormItemCell) it.next();
					if (columns == 1  || (idx -1) % columns == columnIndex -1 ) {
						FormItem item = cell.getFormItem();
						//check override
						if (item != null && !forbidOverride(item, "descriptionStyle")) {
							item.setDescriptionStyle(style);
						}
					}
					idx++;
				}
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Get description style of row. 
	 * @param rowIndex 1 - N
	 * @return - All columns have same style, it will return the style <br>
	 * 			 - Otherwise, it will return -1 <br>
	 */
	public int getRowDescriptionStyle(int rowIndex) {
		// Same cell range and agreement rule as getRowTitleStyle, applied to the description
		// style.
		int style = -1;
		boolean set = false;
		int cellIndexStart = (rowIndex -1) * columns;
		int cellIndexEnd = rowIndex * columns;
		for (int i = cellIndexStart; i < cellIndexEnd; i++) {
			FormItemCell cell = itemList.get(i);
			FormItem item = cell.getFormItem();
			if (item == null || item instanceof NullItem) {
				// skip empty cells
			} else {
				if (!set) {
					style = item.getDescriptionStyle();
					set = true;
				} else {
					if (style != item.getDescriptionStyle()) {
						style = -1;
						break;
					}
				}
			}
		}
		return style;
	}
	
	public void setRowDescriptionStyle(int rowIndex, int style) {
		// Applies to cells with a non-null item whose common item does not inherit
		// "descriptionStyle"; any exception ends the loop silently.
		if(style >= 0) {
			try {
				int cellIndexStart = (rowIndex - 1) * columns;
				int cellIndexEnd = rowIndex * columns;
				for (int i = cellIndexStart; i < cellIndexEnd; i++) {
					FormItemCell cell = itemList.get(i);
					FormItem item = cell.getFormItem();
					//check override															
					if (item != null && !forbidOverride(item, "descriptionStyle")) {
						item.setDescriptionStyle(style);
					}
				}
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Get titleDecorator of column. 
	 * @param columnIndex 1 - N
	 * @return - All columns have same decorator, it will return a copy of it <br>
	 * 			 - Otherwise, it will return null <br>
	 */
	public FormItemDecorator getColumnTitleDecorator(int columnIndex) {
		// Returns a clone of the shared title decorator, or null when the column's non-empty cells
		// disagree or have none.
		FormItemDecorator decorator = null;
		boolean set = false;
		Iterator<FormItemCell> it = itemList.iterator();
		int idx = 1;
		while (it.hasNext()) {
			FormItemCell cell = (FormItemCell) it.next();
			if (columns == 1  || (idx -1) % columns == columnIndex -1 ) {
				FormItem item = cell.getFormItem();
				if (item == null || item instanceof NullItem) {
					// skip empty cells
				} else {
					if (!set) {
						decorator = item.getTitleDecorator();
						set = true;
					} else if(decorator == null) {
						if(item.getTitleDecorator() != null) {
							break;
						}
					} else if (!decorator.equals(item.getTitleDecorator())) {
						decorator = null;
						break;
					}
				}
			}
			idx++;
		}
		// Returning a clone lets callers edit the result without changing the decorator held by
		// any item.
		return decorator != null ? (FormItemDecorator) decorator.clone() : null;
	}
	
	/**
	 * Merge dstDecorator and srcDecorator.
	 * @param dstDecorator destination decorator.
	 * @param srcDecorator source decorator.
	 * @param clearSetting properties to clear on the destination.
	 * @return merged decorator.
	 */
	private FormItemDecorator mergeFormItemDecorator(FormItemDecorator dstDecorator, FormItemDecorator srcDecorator, PropertyClearSettings clearSetting) {
		
		// fontFamily
		String dstFontFamily = dstDecorator.getFontFamily();
		// For each property, a non-empty source value that differs from the destination replaces
		// it; a null or empty source keeps the destination value. Example: destination font size
		// "12" with source "14" becomes "14", with source "" stays "12". Clear settings win over
		// the source.
		String srcFontFamily = srcDecorator.getFontFamily();
		if(dstFontFamily != null) {
			if(!dstFontFamily.equals(srcFontFamily)) {
				if(srcFontFamily != null && srcFontFamily.length() > 0) {
					dstDecorator.setFontFamily(srcFontFamily);
				}
			}
		} else {
			if(srcFontFamily != null && srcFontFamily.length() > 0) {
				dstDecorator.setFontFamily(srcFontFamily);
			}
		}

		// fontSize
		String dstFontSize = dstDecorator.getFontSize();
		String srcFontSize = srcDecorator.getFontSize();
		// The size clear target resets only fontSize to null.
		if (clearSetting.include(PropertyClearSettings.ClearTarget.size)) {
			dstDecorator.setFontSize(null);			
		} else {
			if(dstFontSize != null) {
				if(!dstFontSize.equals(srcFontSize)) {
					if(srcFontSize != null && srcFontSize.length() > 0) {
						dstDecorator.setFontSize(srcFontSize);
					}
				}
			} else {
				if(srcFontSize != null && srcFontSize.length() > 0) {
					dstDecorator.setFontSize(srcFontSize);
				}
			}
		}
		
		// fontStyle
		String dstFontStyle = dstDecorator.getFontStyle();
		String srcFontStyle = srcDecorator.getFontStyle();
		// The style clear target resets three properties: fontStyle here, then fontWeight and
		// textDecoration below.
		if (clearSetting.include(PropertyClearSettings.ClearTarget.style)) {
			dstDecorator.setFontStyle(null);
		} else {
			if(dstFontStyle != null) {
				if(!dstFontStyle.equals(srcFontStyle)) {
					if(srcFontStyle != null && srcFontStyle.length() > 0) {
						dstDecorator.setFontStyle(srcFontStyle);
					}
				}
			} else {
				if(srcFontStyle != null && srcFontStyle.length() > 0) {
					dstDecorator.setFontStyle(srcFontStyle);
				}
			}
		}
		
		// fontWeight
		String dstFontWeight = dstDecorator.getFontWeight();
		String srcFontWeight = srcDecorator.getFontWeight();
		if (clearSetting.include(PropertyClearSettings.ClearTarget.style)) {
			dstDecorator.setFontWeight(null);
		} else {
			if(dstFontWeight != null) {
				if(!dstFontWeight.equals(srcFontWeight)) {
					if(srcFontWeight != null && srcFontWeight.length() > 0) {
						dstDecorator.setFontWeight(srcFontWeight);
					}
				}
			} else {
				if(srcFontWeight != null && srcFontWeight.length() > 0) {
					dstDecorator.setFontWeight(srcFontWeight);
				}
			}
		}
		
		// textDecoration
		String dstTextDecoration = dstDecorator.getTextDecoration();
		String srcTextDecoration = srcDecorator.getTextDecoration();
		if (clearSetting.include(PropertyClearSettings.ClearTarget.style)) {
			dstDecorator.setTextDecoration(null);
		} else {
			if(dstTextDecoration != null) {
				if(!dstTextDecoration.equals(srcTextDecoration)) {
					if(srcTextDecoration != null && srcTextDecoration.length() > 0) {
						dstDecorator.setTextDecoration(srcTextDecoration);
					}
				}
			} else {
				if(srcTextDecoration != null && srcTextDecoration.length() > 0) {
					dstDecorator.setTextDecoration(srcTextDecoration);
				}
			}
		}
				
		// textAlign
		String dstTextAlign = dstDecorator.getTextAlign();
		String srcTextAlign = srcDecorator.getTextAlign();
		// textAlign, like fontFamily, has no clear target, so it can only be replaced by a
		// non-empty source value.
		if(dstTextAlign != null) {
			if(!dstTextAlign.equals(srcTextAlign)) {
				if(srcTextAlign != null && srcTextAlign.length() > 0) {
					dstDecorator.setTextAlign(srcTextAlign);
				}
			}
		} else {
			if(srcTextAlign != null && srcTextAlign.length() > 0) {
				dstDecorator.setTextAlign(srcTextAlign);
			}
		}
		
		// color
		String dstColor = dstDecorator.getColor();
		String srcColor = srcDecorator.getColor();
		// Clearing colour stores an empty string rather than null, unlike the font properties.
		if (clearSetting.include(PropertyClearSettings.ClearTarget.color)) {
			dstDecorator.setColor("");
		} else {
			if(dstColor != null) {
				if(!dstColor.equals(srcColor)) {
					if(srcColor != null && srcColor.length() > 0) {
						dstDecorator.setColor(srcColor);
					}
				}
			} else {
				if(srcColor != null && srcColor.length() > 0) {
					dstDecorator.setColor(srcColor);
				}
			}
		}		
		
		return dstDecorator;
	}	
	
	public void setColumnTitleDecorator(int columnIndex, FormItemDecorator decorator, PropertyClearSettings clearSettings) {
		// Updates the title decorator of each cell in the column whose item allows the override;
		// any exception ends the loop silently.
		try {
			Iterator<FormItemCell> it = itemList.iterator();
			int idx = 1;
			while (it.hasNext()) {
				FormItemCell cell = (FormItemCell) it.next();
				if (columns == 1  || (idx -1) % columns == columnIndex -1 ) {
					FormItem item = cell.getFormItem();
					//check override
					if (item != null && !forbidOverride(item, "titleDecorator")) {
						FormItemDecorator targetDecorator = item.getTitleDecorator();
						if (targetDecorator == null) {
							// Items with no decorator receive the passed instance itself, so all
							// such items in this call share one object.
							item.setTitleDecorator(decorator);
						} else {
							// Merging works on a clone, so the item's previous decorator object is
							// not modified in place.
							targetDecorator = (FormItemDecorator) targetDecorator.clone();
							// Skips the merge only when the existing decorator already equals the
							// new one and there is nothing to clear.
							if(!targetDecorator.equals(decorator) || !clearSettings.isEmpty()) {
									item.setTitleDecorator(mergeFormItemDecorator(targetDecorator, decorator, clearSettings));
							} 
						}
					}
				}
				idx++;
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Get titleDecorator of row. 
	 * @param rowIndex 1 - N
	 * @return - All columns have same decorator, it will return a copy of it <br>
	 * 			 - Otherwise, it will return null <br>
	 */
	public FormItemDecorator getRowTitleDecorator(int rowIndex) {
		// Row variant of getColumnTitleDecorator, scanning the columns cells of the 1-based row.
		FormItemDecorator decorator = null;
		boolean set = false;
		int cellIndexStart = (rowIndex -1) * columns;
		int cellIndexEnd = rowIndex * columns;
		for (int i = cellIndexStart; i < cellIndexEnd; i++) {
			FormItemCell cell = itemList.get(i);
			FormItem item = cell.getFormItem();
			if (item == null || item instanceof NullItem) {
				// skip empty cells
			} else {
				if (!set) {
					decorator = item.getTitleDecorator();
					set = true;
				} else if(decorator == null) {
					if(item.getTitleDecorator() != null) {
						break;
					}
				} else if (!decorator.equals(item.getTitleDecorator())) {
					decorator = null;
					break;
				}
			}
		}
		return decorator != null ? (FormItemDecorator) decorator.clone() : null;
	}
	
	/**
	 * Row variant of setColumnTitleDecorator; an out-of-range row ends it silently.
	 */
	public void setRowTitleDecorator(int rowIndex, FormItemDecorator decorator, PropertyClearSettings clearSettings) {
		try {
			int cellIndexStart = (rowIndex - 1) * columns;
			int cellIndexEnd = rowIndex * columns;
			for (int i = cellIndexStart; i < cellIndexEnd; i++) {
				FormItemCell cell = itemList.get(i);
				FormItem item = cell.getFormItem();
				//check override
				if (item != null && !forbidOverride(item, "titleDecorator")) {
					FormItemDecorator targetDecorator = item.getTitleDecorator();
					if(targetDecorator == null) {
						item.setTitleDecorator(decorator);
					} else {
						targetDecorator = (FormItemDecorator) targetDecorator.clone();
						if(!targetDecorator.equals(decorator) || !clearSettings.isEmpty()) {
								item.setTitleDecorator(mergeFormItemDecorator(targetDecorator, decorator, clearSettings));
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Get descriptionDecorator of column. 
	 * @param columnIndex 1 - N
	 * @return - All columns have same decorator, it will return a copy of it <br>
	 * 			 - Otherwise, it will return null <br>
	 */
	public FormItemDecorator getColumnDescriptionDecorator(int columnIndex) {
		// Same agreement rule as getColumnTitleDecorator, applied to description decorators.
		FormItemDecorator decorator = null;
		boolean set = false;
		Iterator<FormItemCell> it = itemList.iterator();
		int idx = 1;
		while (it.hasNext()) {
			FormItemCell cell = (FormItemCell) it.next();
			if (columns == 1  || (idx -1) % columns == columnIndex -1 ) {
				FormItem item = cell.getFormItem();
				if (item == null || item instanceof NullItem) {
					// skip empty cells
				} else {
					if (!set) {
						decorator = item.getDescriptionDecorator();
						set = true;
					} else if(decorator == null) {
						if(item.getDescriptionDecorator() != null) {
							break;
						}
					} else if (!decorator.equals(item.getDescriptionDecorator())) {
						decorator = null;
						break;
					}
				}
			}
			idx++;
		}
		return decorator != null ? (FormItemDecorator) decorator.clone() : null;
	}

	
	/**
	 * Same steps as setColumnTitleDecorator for description decorators, guarded by the
	 * "descriptionDecorator" inherit name.
	 */
	public void setColumnDescriptionDecorator(int columnIndex, FormItemDecorator decorator, PropertyClearSettings clearSetting) {
		try {
			Iterator<FormItemCell> it = itemList.iterator();
			int idx = 1;
			while (it.hasNext()) {
				FormItemCell cell = (FormItemCell) it.next();
				if (columns == 1  || (idx -1) % columns == columnIndex -1 ) {
					FormItem item = cell.getFormItem();
					//check override
					if (item != null && !forbidOverride(item, "descriptionDecorator")) {
						FormItemDecorator targetDecorator = item.getDescriptionDecorator();
						if(targetDecorator == null) {
							item.setDescriptionDecorator(decorator);
						} else {
							targetDecorator = (FormItemDecorator) targetDecorator.clone();
							if(!targetDecorator.equals(decorator) || !clearSetting.isEmpty()) {
									item.setDescriptionDecorator(mergeFormItemDecorator(targetDecorator, decorator, clearSetting));
							}
						}
					}
				}
				idx++;
			}
		} catch(Exception e) {}
	}

	/**
	 * Get descriptionDecorator of row. 
	 * @param rowIndex 1 - N
	 * @return - All columns have same decorator, it will return a copy of it <br>
	 * 			 - Otherwise, it will return null <br>
	 */
	public FormItemDecorator getRowDescriptionDecorator(int rowIndex) {
		// Row variant for description decorators; cells range over (rowIndex - 1) * columns up to
		// rowIndex * columns - 1.
		FormItemDecorator decorator = null;
		boolean set = false;
		int cellIndexStart = (rowIndex -1) * columns;
		int cellIndexEnd = rowIndex * columns;
		for (int i = cellIndexStart; i < cellIndexEnd; i++) {
			FormItemCell cell = itemList.get(i);
			FormItem item = cell.getFormItem();
			if (item == null || item instanceof NullItem) {
				// skip empty cells
			} else {
				if (!set) {
					decorator = item.getDescriptionDecorator();
					set = true;
				} else if(decorator == null) {
					if(item.getDescriptionDecorator() != null) {
						break;
					}
				} else if (!decorator.equals(item.getDescriptionDecorator())) {
					decorator = null;
					break;
				} 
			}
		}		
		return decorator != null ? (FormItemDecorator) decorator.clone() : null;
	}
	
	/**
	 * Row variant of setColumnDescriptionDecorator; exceptions, including an out-of-range row, are
	 * swallowed.
	 */
	public void setRowDescriptionDecorator(int rowIndex, FormItemDecorator decorator, PropertyClearSettings clearSettings) {
		try {
			int cellIndexStart = (rowIndex - 1) * columns;
			int cellIndexEnd = rowIndex * columns;
			for (int i = cellIndexStart; i < cellIndexEnd; i++) {
				FormItemCell cell = itemList.get(i);
				FormItem item = cell.getFormItem();
				//check override
				if (item != null && !forbidOverride(item, "descriptionDecorator")) {
					FormItemDecorator targetDecorator = item.getDescriptionDecorator();
					if(targetDecorator == null) {
						item.setDescriptionDecorator(decorator);
					} else {
						targetDecorator = (FormItemDecorator) targetDecorator.clone();
						if(!targetDecorator.equals(decorator) || !clearSettings.isEmpty()) {
								item.setDescriptionDecorator(mergeFormItemDecorator(targetDecorator, decorator, clearSettings));
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}	

	/**
	 * Get bgColor of column. 
	 * @param columnIndex 1 - N
	 * @return - All columns have same value, it will return value <br>
	 * 			 - Otherwise, it will return null<br>
	 * @see RGB 
	 */
	public String getColumnBgColor(int columnIndex) {
		// Returns the shared background colour as RGB.toString(), or null when cells disagree, all
		// have none, or the column has no non-empty cell.
		RGB rgb = null;
		boolean set = false;
		Iterator<FormItemCell> it = itemList.iterator();
		int idx = 1;
		while (it.hasNext()) {
			FormItemCell cell = (FormItemCell) it.next();
			if (columns == 1  || (idx -1) % columns == columnIndex -1 ) {
				FormItem item = cell.getFormItem();
				if (item == null || item instanceof NullItem) {
					// skip empty cells
				} else {
					if (!set) {
						rgb = item.getBgColor();
						set = true;
					} else if(rgb == null) {
						if(item.getBgColor() != null) {
							break;
						}
					} else if (!rgb.equals(item.getBgColor())) {
						rgb = null;
						break;
					}
				}
			}
			idx++;
		}
		if(rgb != null) {
			return rgb.toString();
		}
		return null;
	}
	
	public void setColumnBgColor(int columnIndex, String bgColor, boolean isClearBgColor) {
		try {
			// A blank string means no new colour; any exception, RGB construction included, ends
			// the method silently.
			RGB rgb = StringUtils.isNotBlank(bgColor) ? new RGB(bgColor) : null;						
			Iterator<FormItemCell> it = itemList.iterator();
			int idx = 1;
			while (it.hasNext()) {
				FormItemCell cell = (FormItemCell) it.next();
				if (columns == 1  || (idx -1) % columns == columnIndex -1 ) {
					FormItem item = cell.getFormItem();
					//check override
					if (item != null && !forbidOverride(item, "bgColor")) {
						// CLEAR
						if(isClearBgColor) {
							// The clear flag takes precedence over bgColor, so clearing with a
							// colour given still sets null.
							item.setBgColor(null);
						} else {
							// Without the clear flag a blank colour changes nothing, so this
							// setter cannot be used to clear by passing an empty string.
							if (rgb != null) {
								item.setBgColor(rgb);
							}
						}
					}
				}
				idx++;
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Get bgColor of row. 
	 * @param rowIndex 1 - N
	 * @return - All columns have same value, it will return value <br>
	 * 			 - Otherwise, it will return null<br>
	 * @see RGB 
	 */
	public String getRowBgColor(int rowIndex) {
		RGB rgb = null;
		boolean set = false;
		int cellIndexStart = (rowIndex -1) * columns;
		int cellIndexEnd = rowIndex * columns;
		for (int i = cellIndexStart; i < cellIndexEnd; i++) {
			FormItemCell cell = itemList.get(i);
			FormItem item = cell.getFormItem();
			if (item == null || item instanceof NullItem) {
				// skip empty cells
			} else {
				if (!set) {
					rgb = item.getBgColor();
					set = true;
				} else if(rgb == null) {
					if(item.getBgColor() != null) {
						break;
					}
				} else if (!rgb.equals(item.getBgColor())) {
					rgb = null;
					break;
				}
			}
		}
		if(rgb != null) {
			return rgb.toString();
		}
		return null;
	}
	
	public void setRowBgColor(int rowIndex, String bgColor, boolean isClearBgColor) {
		try {
			// Row variant of setColumnBgColor with the same clear and blank rules.
			RGB rgb = StringUtils.isNotBlank(bgColor) ? new RGB(bgColor) : null;
			
			// An out-of-range row fails inside the try and leaves the cells after the failure
			// unchanged.
			int cellIndexStart = (rowIndex -1) * columns;
			int cellIndexEnd = rowIndex * columns;
			for (int i = cellIndexStart; i < cellIndexEnd; i++) {
				FormItemCell cell = itemList.get(i);
				FormItem item = cell.getFormItem();
				//check override
				if (item != null && !forbidOverride(item, "bgColor")) {
					// CLEAR
					if(isClearBgColor) {
						item.setBgColor(null);
					} else {
						if (rgb != null) {
							item.setBgColor(rgb);
						}
					}
				}
			}
		} catch(Exception e) {}
	}
	
	@Override
	public String getTypeDescriptor() {
		// The same constant is used as the XML tag name for this block type.
		return TYPE_DESCRIPTOR;
	}

	/**
	 * Get row value by descriptor. This is not same as Viewable descriptor.
	 * @param rowIndex
	 * @return - All columns have same descriptor, it will return descriptor <br>
	 * 			 - Otherwise, it will return null
	 * @see FormItem#getTypeDescriptor()
	 */
	public String getRowDescriptor(int rowIndex) {
		// Cells whose descriptor is "Null" are tolerated; the first non-"Null" descriptor fixes
		// the value, and a different non-"Null" descriptor later gives null. If every cell is
		// "Null" the result is "Null". Each cell must hold a non-null item.
		boolean set = false;
		String descriptor = null;
		int cellIndexStart = (rowIndex -1) * columns;
		int cellIndexEnd = rowIndex * columns;
		for (int i = cellIndexStart; i < cellIndexEnd; i++) {
			FormItemCell cell = itemList.get(i);
			FormItem item = cell.getFormItem();
			// Until a real descriptor is found, descriptor holds "Null", so a row of only empty
			// cells returns that string.
			if (!set) {
				descriptor = item.getTypeDescriptor();
				if (!item.getTypeDescriptor().equals("Null")) {
					set = true;
				}
			} else {
				// Example: descriptors Text, Null, Date give null; Null, Text, Text give Text.
				if (!descriptor.equals(item.getTypeDescriptor())
						&& !item.getTypeDescriptor().equals("Null")) {
					descriptor = null;
					break;
				}
			}
		}
		return descriptor;
	}


	/**
	 * Get column value by descriptor. This is not same as Viewable descriptor.
	 * @param columnIndex
	 * @return - All rows have same descriptor, it will return descriptor <br>
	 * 			 - Otherwise, it will return null
	 * @see FormItem#getTypeDescriptor()
	 */
	public String getColumnsDescriptor(int columnIndex) {
		// Column variant of getRowDescriptor, using the same 1-based membership test as the style
		// getters.
		boolean set = false;
		String descriptor = null;
		Iterator<FormItemCell> it = itemList.iterator();
		int idx = 1;
		while (it.hasNext()) {
			FormItemCell cell = (FormItemCell) it.next();
			if (columns == 1  || (idx -1) % columns == columnIndex -1 ) {
				FormItem item = cell.getFormItem();
				if (!set) {
					descriptor = item.getTypeDescriptor();
					if (!item.getTypeDescriptor().equals("Null")) {
						set = true;
					}
				} else {
					if (!descriptor.equals(item.getTypeDescriptor())
							&& !item.getTypeDescriptor().equals("Null")) {
						descriptor = null;
						break;
					}
				}
			}
			idx++;
		}
		return descriptor;
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		// Zero or negative counts become 1, so the index arithmetic never divides by zero.
		// Existing cells and column properties are not adjusted.
		if (columns <= 0) {
			this.columns = 1;
		} else {
			this.columns = columns;
		}
	}

	/**
	 * XML tag of SimpleLayoutBlock (Special XML Tag)
	 */
	public static final String TYPE_DESCRIPTOR = "SimpleLayoutBlock";
	/**
	 * frame-style, block-width, show-name and mobile-layout are attribute names on the block
	 * element, read in loadFromBlockElement and written in marshalizeBlock.
	 */
	private static final String ELM_FRAME_STYLE = "frame-style";
	private static final String ELM_BLOCK_WIDTH = "block-width";
	private static final String ELM_SHOW_BLOCK_NAME = "show-name";
	private static final String ELM_USE_DISPLAY_OPTION = "use-display-option";
	private static final String ELM_DISPLAY_BLOCK = "display-block";
	private static final String ELM_MOBILE_LAYOUT = "mobile-layout";

	//------------------------------------------------------------
	//	Number of Columns
	//------------------------------------------------------------
	private int columns = 1;

	//------------------------------------------------------------
	//	Block frame style
	//------------------------------------------------------------
	private int frameStyle = FRAME_NONE;

	//------------------------------------------------------------
	//	Consts for FrameStyle
	//------------------------------------------------------------

	public static final int FRAME_NONE = 0;
	/**
	 * marshalizeBlock writes frame-style only when the value is above 0, so FRAME_NONE is
	 * represented by the missing attribute.
	 */
	public static final int FRAME_LINE = 1;

	//------------------------------------------------------------
	//	Block option to Show/Hide block name
	//------------------------------------------------------------
	private boolean showBlockName = false;

	//------------------------------------------------------------
	//	Block option use display option
	//------------------------------------------------------------
	private boolean useDisplayOption = false;
	
	//------------------------------------------------------------
	//	Block option display block
	//------------------------------------------------------------
	private boolean displayBlock = false;


	//------------------------------------------------------------
	//	Block hidden cell
	//------------------------------------------------------------
	private boolean[][] hiddenCellMatrix;
	
	//------------------------------------------------------------
	//	Block width
	//------------------------------------------------------------
	private int blockWidth = WIDTH_FULL;
	
	/**
	 * All columns : Display in one line with full width.
	 */
	public static final int WIDTH_FULL = -1;
	
	/**
	 * Dynamic width.
	 */
	public static final int WIDTH_DYNAMIC = 0;

	

	//------------------------------------------------------------
	//	itemList(use with 2-dimensional ordering support)
	//------------------------------------------------------------
	private transient List<FormItemCell> itemList = new ArrayList<FormItemCell>();

	//------------------------------------------------------------
	//	column properties(width, etc)
	//------------------------------------------------------------
	private Map<Integer, ColumnProperties> columnPropMap = new TreeMap<Integer, ColumnProperties>();

	//------------------------------------------------------------
	//	fields for Mobile
	//------------------------------------------------------------
	private int mobileLayout = MOBILE_LAYOUT_GRID;

	//------------------------------------------------------------
	//	Consts for MobileLayout
	//------------------------------------------------------------
	public static final int MOBILE_LAYOUT_GRID = 0;
	/**
	 * GRID is the default; on load, a block whose type descriptor is ListTypeLayoutBlock and that
	 * has no mobile-layout attribute gets TABLE.
	 */
	public static final int MOBILE_LAYOUT_TABLE = 1;
	public static final int MOBILE_LAYOUT_HIDDEN = 2;

	//------------------------------------------------------------
	//	getters&setters
	//------------------------------------------------------------
	public int getFrameStyle() {
		return frameStyle;
	}

	/**
	 * Any int is accepted; only values above 0 are written back out.
	 */
	public void setFrameStyle(int frameStyle) {
		this.frameStyle = frameStyle;
	}

	public boolean isShowBlockName() {
		return showBlockName;
	}

	public void setShowBlockName(boolean disaplyBlockName) {
		this.showBlockName = disaplyBlockName;
	}
	
	public boolean isUseDisplayOption() {
		return useDisplayOption;
	}

	public void setUseDisplayOption(boolean displayOption) {
		this.useDisplayOption = displayOption;
	}
	
	public boolean isDisplayBlock() {
		return displayBlock;
	}

	public void setDisplayBlock(boolean displayOptionChecked) {
		this.displayBlock = displayOptionChecked;
	}

	public int getBlockWidth() {
		return blockWidth;
	}

	/**
	 * Stored column widths are not re-clamped here; set this before setColumnWidth or column
	 * loading so ColumnProperties.setWidth clamps in the intended mode.
	 */
	public void setBlockWidth(int blockWidth) {
		this.blockWidth = blockWidth;
	}
	
	/**
	 * Constant flag fixed to true; nothing in this class changes it.
	 */
	public final boolean useHiddenCell = true;
	
	//------------------------------------------------------------
	//	Helper logics for table(html) management
	//------------------------------------------------------------
	/**
	 * refer to itemList.size() / column
	 * @return
	 */
	public int getRows() {
		// Integer division drops a partial last row. Example: 7 cells in 3 columns give 2 rows, so
		// the seventh cell is outside every row-based method and the hidden-cell matrix.
		return itemList.size() / columns;
	}

	public boolean isHiddenCell(int row, int col) {
		// The matrix is rebuilt on every call, so it always reflects the current items and
		// column count.
		hiddenCellMatrix = this.getHiddenCellMatrix();
		// row and col are 0-based here, unlike the 1-based row and column style methods. A span
		// crossing another throws IllegalArgumentException from the rebuild.
		return hiddenCellMatrix[row][col];
	}
	
	/**
	 * Build the matrix of cells hidden by rowspan / colspan.
	 * @throws IllegalArgumentException if spanned cells cross each other
	 */
	public boolean[][] getHiddenCellMatrix() {
		// Walks cells row-major; a cell already covered by an earlier span is not examined, so its
		// own spans are ignored.
		int rows = this.getRows();
		
		boolean[][] matrix = new boolean[rows][columns];
		
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				if (!matrix[i][j]) {
					matrix[i][j] = false;
					int index = (i * columns) + j;
					FormItemCell cell = itemList.get(index);
					
					// check rowspan & colspan effect
					int rowspan = cell.getRowspan();
					int colspan = cell.getColspan();
					if (colspan > 1 || rowspan > 1) {
						// Example: 3 columns, cell (0,0) with colspan 2 and rowspan 2 hides (0,1),
						// (1,0) and (1,1) while (0,0) stays visible.
						boolean foundCrossSpan = fillHiddenCellMatrix(matrix, i, j, rowspan, colspan);
						if (foundCrossSpan) {
							// A cell covered twice means two spans overlap, which the layout
							// cannot render. A span running past the grid edge instead fails with
							// ArrayIndexOutOfBoundsException inside fillHiddenCellMatrix.
							throw new IllegalArgumentException();
						}
					}
				}
			}
		}
		return matrix;
	}
	
	/**
	 * fill hiddenItemMatrix by row0col0-oriented rowspan and colspan
	 * @param row
	 * @param col
	 * @param rowspan
	 * @param colspan
	 * @return true if a cell was already hidden by another span
	 */
	private boolean fillHiddenCellMatrix(boolean[][] matrix, int row, int col, int rowspan, int colspan) {
		boolean foundCrossSpan = false;
		// Marks the whole rowspan by colspan rectangle anchored at (row, col), except the anchor
		// itself.
		for (int i = row; i < row + rowspan; i++) {
			for (int j = col; j < col + colspan; j++) {
				if (i == row && j == col) {
					// the spanning cell itself stays visible
				} else {
					// The overlap is recorded but marking continues, so the matrix is fully filled
					// before the caller throws.
					if (matrix[i][j]) {
						foundCrossSpan = true;
					}
					matrix[i][j] = true;
				}
			}
		}
		return foundCrossSpan;
	}
	
	/**
	 * create new item cell(FormItemCell as element of itemList)
	 * @return
	 */
	public FormItemCell createNewCell() {
		// Cells are inner-class instances bound to this block.
		return new FormItemCell();
	}

	public List<FormItemCell> getItemCellList() {
		// Returns the live list, so changes made by callers reshape this block directly.
		return itemList;
	}

	public void setItemCellList(List<FormItemCell> itemList) {
		// The new list replaces the old one as is; nothing checks that its size is a multiple of
		// columns.
		this.itemList = itemList;
	}
	
	/**
	 * Helper class to hold single-cell for SimpleLayoutBlock~.itemList
	 */
	public class FormItemCell {

		/**
		 * Spans count cells covered, starting at 1; getHiddenCellMatrix treats values above 1 as
		 * covering neighbours, and marshlizeCell writes only values above 1.
		 */
		private int colspan = 1;
		private int rowspan = 1;
		private FormItem formItem = null;
		
		public int getColspan() {
			return colspan;
		}
		public void setColspan(int colspan) {
			this.colspan = colspan;
		}
		public FormItem getFormItem() {
			return formItem;
		}
		public void setFormItem(FormItem formItem) {
			this.formItem = formItem;
		}
		public int getRowspan() {
			return rowspan;
		}
		public void setRowspan(int rowspan) {
			this.rowspan = rowspan;
		}
	}
	
	/**
	 * initialize instance by Keyword XML <block>-ELEMENT.
	 */
	public static void loadFromBlockElement(SimpleLayoutBlock block, Element blockElement) throws Exception {
		
		// load common properties
		block.setCommonProperties(blockElement);
		
		// Common properties are applied first; an unparsable numeric attribute is logged and the
		// block keeps its previous value.
		if (blockElement.hasAttribute(ELM_FRAME_STYLE)) {
			try {
				block.setFrameStyle(Integer.parseInt(blockElement.getAttribute(ELM_FRAME_STYLE)));
			} catch (NumberFormatException e) {
				log.error(e.getMessage(), e);
			} 
		} 
		if (blockElement.hasAttribute(ELM_SHOW_BLOCK_NAME)) {
			// Boolean parsing yields true only for "true" in any letter case; any other text gives
			// false.
			block.setShowBlockName(new Boolean(blockElement.getAttribute(ELM_SHOW_BLOCK_NAME)));
		} else {
			block.setShowBlockName(false);
		}
		// block-width is read before the columns child, so ColumnProperties.setWidth clamps column
		// widths in the right mode.
		if (blockElement.hasAttribute(ELM_BLOCK_WIDTH)) {
			try {
				block.setBlockWidth(Integer.parseInt(blockElement.getAttribute(ELM_BLOCK_WIDTH)));
			} catch (NumberFormatException e) {
				log.error(e.getMessage(), e);
			}
		}

		if(blockElement.hasAttribute(ELM_MOBILE_LAYOUT)){
			try{
				block.setMobileLayout(Integer.parseInt(blockElement.getAttribute(ELM_MOBILE_LAYOUT)));
			}catch(NumberFormatException e){
				log.error(e.getMessage(), e);
			}
		} else {
			// A missing mobile-layout attribute leaves the current value unless the type
			// descriptor is ListTypeLayoutBlock, which gets MOBILE_LAYOUT_TABLE.
			if("ListTypeLayoutBlock".equals(block.getTypeDescriptor())){
				block.setMobileLayout(MOBILE_LAYOUT_TABLE);
			}
		}

		// Children are handled in document order; columns and items can appear in either order
		// because display widths are recalculated only after all children.
		NodeList elements = blockElement.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
				if (nodeName.equals("columns")) {
					traverseColumnsElements(block, (Element) node);
				} else if (nodeName.equals("items")) {
					block.refreshItemNodeList((Element) node);
				}
			}
		}
		// initialize for display width
		block.recalcColumnWidth();
	}

	public static SimpleLayoutBlock createInstanceFromDomElement(SmartForm form,
			Element blockElement) throws Exception {

		// The constructor attaches the form first, because refreshItemNodeList needs getForm() to
		// build items.
		SimpleLayoutBlock _block = new SimpleLayoutBlock(form);
		SimpleLayoutBlock.loadFromBlockElement(_block, blockElement);

		return _block;
	}

	private static void traverseColumnsElements(SimpleLayoutBlock _block, Element columnsElement) {
		// Resets the count to 1 so a missing or unparsable num attribute yields a single column.
		_block.setColumns(1);
		if (columnsElement.hasAttribute("num")) {
			try {
				_block.setColumns(Integer.parseInt(columnsElement.getAttribute("num")));
			} catch (NumberFormatException e) {
				if (log.isTraceEnabled()) {
					log.trace(e.getMessage());
				}
			}
		}
		
		// read sub elements
		NodeList columnElements = columnsElement.getChildNodes();
		for (int j = 0; j < columnElements.getLength(); j++) {
			Node columnNode = columnElements.item(j);
			if (columnNode.getNodeType() == Node.ELEMENT_NODE && columnNode.getNodeName().equals("column")) {
				Element columnElement = (Element)columnNode;
				try {
					ColumnProperties prop = _block.new ColumnProperties();
					// A missing id attribute gives an empty string, which fails to parse; that
					// column, like one with an unparsable width, is skipped.
					int cid = Integer.parseInt(columnElement.getAttribute("id"));
					if (columnElement.hasAttribute("width")) {
						prop.setWidth(Integer.parseInt(columnElement.getAttribute("width")));
					}
					// A repeated id overwrites the earlier entry for it.
					_block.columnPropMap.put(new Integer(cid), prop);
				} catch (NumberFormatException e) {
					continue;
				}
			}
		}
	
		// create default column properties from columns count 
		for (int k = 1; k <= _block.getColumns(); k++) {
			// Ensures keys 1..columns exist; entries with higher ids from the XML stay in the map
			// but are not written back.
			_block.getColumnProperties(k); // get properties and put into map.
		}

	}

	/**
	 * build new itemList refered from XML structure.
	 * @param itemsNode - "items" dom element.
	 * @throws Exception
	 */
	private void refreshItemNodeList(Element itemsNode) throws Exception {
		// Appends to the current itemList rather than replacing it, so a block loaded twice from
		// items elements holds both sets of cells.
		NodeList elements = itemsNode.getChildNodes();
		SmartForm form = getForm();
		SmartFormFactory formFactory = form.getFactory();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("item")) {
					try {
						// The factory builds the item from the same element, then the cell reads
						// colspan and rowspan children from it.
						FormItem item = formFactory.createFormItem(form, this, (Element) node);
						FormItemCell _fic = createFormItemCellInstance((Element) node);
						_fic.setFormItem(item);
						itemList.add(_fic);
					} catch (Exception e) {
						log.error("Failed to load item: \"" 
								+ ((Element)node).getAttribute("type")
								+ "\", check item type and remove from form if not support this item"
							);
						// The error is rethrown, so one unsupported item type aborts the whole
						// block load.
						throw e;
					}
				}
			}
		}
	}

	@Override
	public Element marshalizeBlock(Document dom) throws Exception {
		// The block element from the base class receives the block attributes, then a columns
		// child and an items child, in the shape loadFromBlockElement reads.
		Element blockElement = super.createBlockElement(dom, this);
		
		// set Block attributes
		if (this.getFrameStyle() > 0) {
			blockElement.setAttribute(ELM_FRAME_STYLE, String.valueOf(this.getFrameStyle()));
		}
		// show-name, block-width and mobile-layout are always written, even with default values.
		blockElement.setAttribute(ELM_SHOW_BLOCK_NAME, String.valueOf(this.isShowBlockName()));
		blockElement.setAttribute(ELM_BLOCK_WIDTH, String.valueOf(this.getBlockWidth()));
		blockElement.setAttribute(ELM_MOBILE_LAYOUT, String.valueOf(this.getMobileLayout()));

		// insert columns sub element
		Element columnsElement = dom.createElement("columns");
		columnsElement.setAttribute("num", String.valueOf(this.getColumns()));	
		for(Integer columnId : columnPropMap.keySet()) {
			// Only ids up to the current column count are written, dropping properties left over
			// from removed columns.
			if(columnId <= this.getColumns()) {
				ColumnProperties prop = columnPropMap.get(columnId);
				if (prop != null) {
					Element propElement = dom.createElement("column");
					propElement.setAttribute("id", columnId.toString());
					propElement.setAttribute("width", String.valueOf(prop.getWidth()));
					columnsElement.appendChild(propElement);				
				}
			}
		}
		blockElement.appendChild(columnsElement);

		// insert items sub-element by using AbstractFormItem.marshalizeItem
		Element itemsElement = dom.createElement("items");
		// Cells are written in list order, which preserves the row-major layout on reload; cells
		// with a null item are left out.
		for (int i = 0; i < itemList.size(); i++) {
			FormItemCell _cell = itemList.get(i);
			if (_cell != null) {
				AbstractFormItem item = (AbstractFormItem) _cell.getFormItem();
				if (item != null) {
					Element itemElement = item.marshalizeItem(dom);
					// Span elements are appended into the item's element, where
					// createFormItemCellInstance finds them on load.
					marshlizeCell(_cell, dom, itemElement);
					if (itemElement != null) {
						itemsElement.appendChild(itemElement);
					}
				}
			} else {
				if (log.isFatalEnabled()) {
					log.fatal("itemList contains null FormItemCell");
				}
			}
		}
		blockElement.appendChild(itemsElement);

		return blockElement;
	}
	
	private void marshlizeCell(FormItemCell cell, Document dom, Element itemElement) {
		// Both elements are always created, but each is attached only when its span exceeds 1, so
		// default spans are left out.
		Element colspanElement = dom.createElement("colspan");
		if (cell.getColspan() > 1) {
			XmlTools.setTextContent(colspanElement, String.valueOf(cell.getColspan()));
			itemElement.appendChild(colspanElement);
		}
		Element rowspanElement = dom.createElement("rowspan");
		if (cell.getRowspan() > 1) {
			XmlTools.setTextContent(rowspanElement, String.valueOf(cell.getRowspan()));
			itemElement.appendChild(rowspanElement);
		}
		
	}
	
	private FormItemCell createFormItemCellInstance(Element itemElement) {
		// Text that does not parse is logged and the span stays 1; other child elements are
		// ignored.
		FormItemCell _fic = new FormItemCell();
		NodeList elements = itemElement.getChildNodes();
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = node.getNodeName();
					if ("colspan".equals(nodeName)) {
						String strColspan = XmlTools.getTextContent(node);
						if (strColspan != null) {
							try {
								_fic.setColspan(Integer.parseInt(strColspan));
							} catch (NumberFormatException e) {
								log.error(null, e);
							}
						}
					} else if ("rowspan".equals(nodeName)) {
						String strRowspan = XmlTools.getTextContent(node);
						if (strRowspan != null) {
							try {
								_fic.setRowspan(Integer.parseInt(strRowspan));
							} catch (NumberFormatException e) {
								log.error(null, e);
							}
						}
				}
			}
		}
		return _fic;
	}

	@Override
	public List<FormItem> getFormItems() {
		// Keeps list order and one entry per cell, so null items and NullItem placeholders appear
		// as well.
		List<FormItem> formItems = new ArrayList<FormItem>(itemList.size());
		for (FormItemCell cell : itemList) {
			formItems.add(cell.getFormItem());
		}
		return formItems;
	}

	/**
	 * Moves the first cell whose item has the id one place toward the front by swapping with its
	 * neighbour; the first cell and unknown ids leave the list unchanged. Every cell must hold a
	 * non-null item.
	 */
	public void upItem(int itemId) {
		FormItemCell cell;
		for (int i=0; i < itemList.size(); i++) {
			cell = (FormItemCell) itemList.get(i);
			if (cell.getFormItem().getId() == itemId) {
				if (i > 0) {
					itemList.remove(i);
					itemList.add(i - 1, cell);
				}
				break;
			}
		}
	}

	/**
	 * Mirror of upItem: moves the matching cell one place toward the end, leaving the last cell in
	 * place.
	 */
	public void downItem(int itemId) {
		FormItemCell cell;
		for (int i=0; i < itemList.size(); i++) {
			cell = (FormItemCell) itemList.get(i);
			if (cell.getFormItem().getId() == itemId) {
				if (i < itemList.size() - 1) {
					itemList.remove(i);
					itemList.add(i + 1, cell);
				}
				break;
			}
		}
	}

	/**
	 * afterThis is an item id, not an index. A positive id inserts right after the first matching
	 * cell, and the new cell is dropped if no cell matches; 0 or below inserts at the front.
	 */
	public void insertItem(int afterThis, FormItem formItem, int colspan, int rowspan) {
		FormItemCell newCell;
		newCell = createItemCell(formItem, colspan, rowspan);
		
		if (afterThis > 0) {
			for (int i = 0; i < itemList.size(); i++) {
				FormItemCell cell = itemList.get(i);
				if (cell.getFormItem().getId() == afterThis) {
					itemList.add(i + 1, newCell);
					break;
				}
			}
		} else {
			itemList.add(0, newCell);
		}
		if (log.isTraceEnabled()) {
			log.trace("Insert new FormItem into the block; blockId=" + getId() + ", afterThis=" + afterThis);
		}
	}

	/**
	 * Builds a detached cell; callers add it to itemList themselves.
	 */
	public FormItemCell createItemCell(FormItem formItem, int colspan, int rowspan) {
		FormItemCell newCell;
		newCell = createNewCell();
		newCell.setColspan(colspan);
		newCell.setRowspan(rowspan);
		newCell.setFormItem(formItem);
		return newCell;
	}

	/**
	 * Removes only the first cell whose item id matches; no empty placeholder is left, so later
	 * cells shift one position and may change rows.
	 */
	public void deleteItem(FormItem formItem) {
		for (int i = 0; i < itemList.size(); i++) {
			FormItemCell cell = itemList.get(i);
			if (cell.getFormItem().getId() == formItem.getId()) {
				itemList.remove(i);
				break;
			}
		}
	}

	/**
	 * change spanning and formItem
	 * @param position
	 * @param formItem
	 * @param colspan
	 * @param rowspan
	 */
	public void replateItem(int position, FormItem formItem, int colspan, int rowspan) {
		// position is matched against item ids, not list indices. A matching cell is swapped for
		// the new one in place; with no match nothing changes, and a position of 0 or below
		// inserts at the front instead of replacing.
		FormItemCell newCell;
		newCell = createNewCell();
		newCell.setColspan(colspan);
		newCell.setRowspan(rowspan);
		newCell.setFormItem(formItem);
	
		if (position > 0) {
			for (int i = 0; i < itemList.size(); i++) {
				FormItemCell cell = itemList.get(i);
				if (cell.getFormItem().getId() == position) {
					itemList.remove(i);
					itemList.add(i, newCell);
					break;
				}
			}
		} else {
			itemList.add(0, newCell);
		}
	}

	/**
	 * change spanning and formItem. This is based on index - not id.
	 * @param idx
	 * @param formItem
	 * @param colspan
	 * @param rowspan
	 */
	public void replaceItemByIndex(int idx, FormItem formItem, int colspan, int rowspan) {
		// idx is a 0-based list index; an index outside the list throws IndexOutOfBoundsException
		// before anything is added.
		FormItemCell newCell;
		newCell = createNewCell();
		newCell.setColspan(colspan);
		newCell.setRowspan(rowspan);
		newCell.setFormItem(formItem);
		itemList.remove(idx);
		itemList.add(idx, newCell);

	}
	//------------------------------------------------------------
	//	Constructors
	//------------------------------------------------------------
	/**
	 * Constructor
	 * @param form - SmartForm want to add own
	 */
	public SimpleLayoutBlock(SmartForm form) {
		// A new block starts with one column, full width, no frame and an empty itemList;
		// loadFromBlockElement or setProperties fill it in.
		setForm(form);
		setDisplayControllViewables(getDefaultDisplayControllViewables());
	}
	
	//	------------------------------------------------------------
	//	helpers
	//	------------------------------------------------------------

	/**
	 * find specified item cell index === position
	 *
	 * @return (-1) if not found
	 */
	public int getItemPosition(int itemId) {
		// Returns the 0-based list index of the first cell whose item has the id.
		for (int i = 0; i < itemList.size(); i++) {
			FormItemCell cell = itemList.get(i);
			if (cell.getFormItem().getId() == itemId) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Get item's id by index
	 *
	 * @return  if not found, 0
	 */
	public int getItemId(int position){
		// Out-of-range positions return 0, which callers can treat as no item.
		if(position >= 0 && this.itemList.size() > position){
			FormItemCell cell = itemList.get(position);
			return cell.getFormItem().getId();
		}else{
			return 0;
		}
	}

	 /**
	 * Gets target cell.
	 *
	 * @param row
	 * @param col
	 * @return
	 */
	public FormItemCell getCell(int row, int col) {
		// Only upper bounds are checked, with 0-based row and col; negative values fall through to
		// the list lookup.
		if (row >= getRows()) {
			throw new ArrayIndexOutOfBoundsException("getCell(row, col), row=" 
					+ row + ", total rows=" + getRows());
		}
		if (col >= this.columns) {
			throw new ArrayIndexOutOfBoundsException("getCell(row, col), col=" 
					+ col + ", total columns=" + this.columns);			
		}
		
		int index = (row * this.columns) + col;
		return itemList.get(index);
	}
	
	//------------------------------------------------------------
	//	Fixed zone property fields
	//------------------------------------------------------------
	private int upperFixedBlockId = 0;
		/**
		 * These ids and the block references below are set separately; setProperties copies fixed
		 * blocks only when the id is non-zero and then reads the matching reference.
		 */
		private int lowerFixedBlockId = 0;

	public int getUpperFixedBlockId() {
		return upperFixedBlockId;
	}

	/**
	 * Save Upper fixed block id. 
	 * 
	 * @param upperFixedBlockId 
	 */
	public void setUpperFixedBlockId(int upperFixedBlockId) {
		this.upperFixedBlockId = upperFixedBlockId;
	}

	public int getLowerFixedBlockId() {
		return lowerFixedBlockId;
	}

	/**
	 * Save Lower fixed block id. 
	 * 
	 * @param lowerFixedBlockId 
	 */
	public void setLowerFixedBlockId(int lowerFixedBlockId) {
		this.lowerFixedBlockId = lowerFixedBlockId;
	}

	/**
	 * References to the blocks fixed above and below this one; isFixedBlock and getParentBlock
	 * compare these against other blocks' ids.
	 */
	private FormBlock upperFixedBlock = null;
	private FormBlock lowerFixedBlock = null;
	
	public FormBlock getUpperFixedBlock() {
		return upperFixedBlock;
	}

	/**
	 * Returns its argument so callers can chain the assignment.
	 */
	public FormBlock setUpperFixedBlock(FormBlock upperFixedBlock) {
		this.upperFixedBlock = upperFixedBlock;
		return upperFixedBlock;
	}

	public FormBlock getLowerFixedBlock() {
		return lowerFixedBlock;
	}

	public FormBlock setLowerFixedBlock(FormBlock lowerFixedBlock) {
		this.lowerFixedBlock = lowerFixedBlock;
		return lowerFixedBlock;
	}
	
	//------------------------------------------------------------
	//	Copy (for BlockEdit)
	//------------------------------------------------------------
	public FormBlock copyLayoutBlock(SmartForm form) {
		// Builds a fresh block on the target form and fills it through setProperties; the caller
		// adds the returned block to the form itself.
		SimpleLayoutBlock _block = new SimpleLayoutBlock(form);
		
		this.setProperties(form, _block);
		
		return _block;
	}

	public void setProperties(SmartForm form, SimpleLayoutBlock _block) {
		// Fills _block from this block. The copy gets a new id, a unique handle and a prefixed
		// title; column properties and cells are rebuilt as new objects, and items are cloned with
		// new ids.
		_block.setCreatableGroups(this.getCreatableGroups());
		_block.setCsvExportableGroups(this.getCsvExportableGroups());
		_block.setDescription(this.getDescription());
		_block.setDisplayControll(this.isDisplayControll());
		_block.setDisplayControllViewables(this.getDisplayControllViewables());
		_block.setEditableConditionFilter(this.getEditableConditionFilter(null), this.getEditableConditionOperator(), this.getEditableConditionParams());
		_block.setEditableGroups(this.getEditableGroups());

		//Copy Extra-properties
		if(this.getExtraProperties().size() > 0){
			// Each extra property is set again on the copy under its key with "ex-" in front;
			// entries with a null key or value are left out.
			for(String key :this.getExtraProperties().keySet()){
				String val = (String) this.getExtraProperties().get(key);
				if(key != null && val != null){
					_block.setExtraProperty("ex-" + key, val);
				}
			}
		}
		
		_block.setForm(form);
		
		// The locale of the current request session selects the message texts used for the handle
		// suffix and the title prefix.
		Locale locale = SessionValidator.getRequestSession().getLocale();
		

		//Copy Handle name
		if (this.getHandle() != null) {
			// Tries handle + suffix + idx with idx from 1 until no block on the form has that
			// handle and the result fits 150 characters. Example: a 148-character handle with a
			// 2-character suffix first gives 151 characters, so the handle is cut to 150 - 3 = 147
			// characters and idx restarts at 1.
			String suffix = 
				(String) new HibikiMessageTool()
					.getMessageResources("BRD").getMessage(locale, "Binder.block.copy.suffix");
			int idx = 1;
			String tmpHandle = this.getHandle();

			while (form.findBlock(tmpHandle + suffix + idx) != null
					|| ((tmpHandle + suffix + idx).length() > 150)) {
				idx++;
				if ((tmpHandle + suffix + idx).length() > 150) {
					tmpHandle = StringUtils
							.left(tmpHandle, 150
									- (suffix + idx).length());
					idx = 1;
				}
			}
			_block.setHandle(tmpHandle + suffix + idx);
		}

		// The new id is reserved from the form before the fixed blocks are copied, so copied fixed
		// blocks get later ids.
		_block.setId(form.getNextBlockId());
		_block.setPrintableGroups(this.getPrintableGroups());
		_block.setRestrictCreateFlag(this.isRestrictCreate());
		_block.setRestrictCsvExportFlag(this.isRestrictCsvExport());
		_block.setRestrictEditFlag(this.isRestrictEdit());
		_block.setRestrictPrintFlag(this.isRestrictPrint());
		_block.setRestrictViewFlag(this.isRestrictView());
		
		//Copy Block title name
		if (this.getTitle() != null) {
			// The localized prefix is placed in front of the title; a null title is left null on
			// the copy.
			String copyPrefix = 
			(String) new HibikiMessageTool()
				.getMessageResources("BRD").getMessage(locale, "EditForm.caption.copyPrefix");
			_block.setTitle(copyPrefix + this.getTitle());
		}

		_block.setViewableConditionFilter(this.getViewableConditionFilter(null), this.getViewableConditionOperator(), this.getViewableConditionParams());
		_block.setViewableGroups(this.getViewableGroups());
		//Copy sub-properties
		_block.setBlockWidth(this.getBlockWidth());
		// Each column's properties are copied into new instances owned by the copy, so its
		// setWidth clamps against the copy's blockWidth.
		for (Map.Entry<Integer, ColumnProperties> entry : this.columnPropMap.entrySet()) {
			// A null property stays null under its key, keeping the same key set as the source.
			ColumnProperties src = entry.getValue();
			ColumnProperties prop = null;
			if (src != null) {
				prop = _block.new ColumnProperties();
				prop.width = src.width;
				prop.displayWidth = src.displayWidth;
			}
			_block.columnPropMap.put(entry.getKey(), prop);
		}
		// Column count is set after the map is filled; setColumns does not touch the map, so the
		// order only matters for the values stored.
		_block.setColumns(this.getColumns());
		_block.setFrameStyle(this.getFrameStyle());
		_block.setShowBlockName(this.isShowBlockName());
		_block.setUseDisplayOption(this.isUseDisplayOption());
		_block.setDisplayBlock(this.isDisplayBlock());
				
		//Copy items
		List<FormItemCell> _itemList = new ArrayList<FormItemCell>();
		Iterator it = this.getItemCellList().iterator();
		SmartFormFactory smartFormFactory=form.getFactory();
		while(it.hasNext()){
			FormItemCell itemCell = (FormItemCell)it.next();

			FormItem newFormItem =null;
			
			try {
				// NullItem placeholders become fresh "Null" items from the factory instead of
				// clones, keeping the grid positions.
				if(itemCell.formItem instanceof NullItem){
					newFormItem=smartFormFactory.createFormItem(form,_block, "Null");
				}else{
					//Copy other items
					newFormItem=duplicateFormItem(form, _block, itemCell.formItem);
				}
				// Runs on the source item with the target form passed for both arguments, after
				// the copy is built.
				itemCell.formItem.copyFormItemHandler(form, form);
			} catch (SmartFormException e) {
				// A failure here is only printed; the cell is still added, with a null item if the
				// copy was not yet created, so the grid keeps its size.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Spans are copied from the source cell, so the copied grid has the same hidden-cell
			// layout.
			FormItemCell newItemCell = new FormItemCell();
			newItemCell.setFormItem(newFormItem);
			newItemCell.setColspan(itemCell.getColspan());
			newItemCell.setRowspan(itemCell.getRowspan());
			
			_itemList.add(newItemCell);
		}
		_block.setItemCellList(_itemList);
		
		// Fixed blocks are copied recursively and added to the form's block list here, so their
		// own fixed blocks are copied as well; the cast assumes they are SimpleLayoutBlocks.
		if(this.getUpperFixedBlockId() != 0){
			FormBlock newUpperFixedBlock = ((SimpleLayoutBlock)this.getUpperFixedBlock()).copyLayoutBlock(form);
			_block.setUpperFixedBlock(newUpperFixedBlock);
			_block.setUpperFixedBlockId(newUpperFixedBlock.getId());
			form.getBlockList().addBlock(newUpperFixedBlock);			
		}
		
		if(this.getLowerFixedBlockId() != 0){
			FormBlock newLowerFixedBlock = ((SimpleLayoutBlock)this.getLowerFixedBlock()).copyLayoutBlock(form);
			_block.setLowerFixedBlock(newLowerFixedBlock);
			_block.setLowerFixedBlockId(newLowerFixedBlock.getId());
			form.getBlockList().addBlock(newLowerFixedBlock);
		}
		
		//Copy Mobile property
		_block.setMobileLayout(this.getMobileLayout());
	}
	
	/**
	 * A null source item gives null; otherwise the form supplies the next item id, which is passed
	 * to cloneFormItem and set again on the result.
	 */
	private FormItem duplicateFormItem(SmartForm smartForm, FormBlock block,FormItem _orgItem){
		if(_orgItem==null){
			return null;
		}
		
		AbstractFormItem orgItem=(AbstractFormItem)_orgItem;
		int newItemId=smartForm.getNextItemId();
		
		FormItem item = orgItem.cloneFormItem(smartForm,block,newItemId);
		item.setId(newItemId);
		
		return item;
	}

	/**
	 * Scans every SimpleLayoutBlock on the form and returns true when this block's id equals the
	 * id of any block's upper or lower fixed block.
	 */
	public boolean isFixedBlock(SmartForm smartForm){
		for(FormBlock block : smartForm.getBlockList().getList()){
			if(block instanceof SimpleLayoutBlock){
				FormBlock  upperBlock = ((SimpleLayoutBlock)block).getUpperFixedBlock();

				if(upperBlock != null){
					if(this.getId() == upperBlock.getId()){
						return true;
					}
				}
				
				FormBlock lowerBlock = ((SimpleLayoutBlock)block).getLowerFixedBlock();
				if(lowerBlock != null){
					if(this.getId() == lowerBlock.getId()){
						return true;
					}
				}
				
			}
		}
		return false;
	}
	
	/**
	 * Same scan as isFixedBlock, returning the first block that holds this one as its upper or
	 * lower fixed block, or null.
	 */
	public FormBlock getParentBlock(SmartForm smartForm){
		for(FormBlock block : smartForm.getBlockList().getList()){
			if(block instanceof SimpleLayoutBlock){
				FormBlock  upperBlock = ((SimpleLayoutBlock)block).getUpperFixedBlock();
				
				if(upperBlock != null){
					if(this.getId() == upperBlock.getId()){
						return block;
					}
				}
				
				FormBlock lowerBlock = ((SimpleLayoutBlock)block).getLowerFixedBlock();
				if(lowerBlock != null){
					if(this.getId() == lowerBlock.getId()){
						return block;
					}
				}
				
			}
		}
		return null;
	}

	public int getMobileLayout() {
		return mobileLayout;
	}

	public void setMobileLayout(int mobileLayout) {
		this.mobileLayout = mobileLayout;
	}
	

	/**
	 * Same agreement rule as the row style getters, applied to the editing-only description
	 * strings; null or mixed values give null.
	 */
	public String getRowDescriptionForEditingOnly(int rowIndex){
		String descriptionForEditingOnly = null;
		boolean set = false;
		int cellIndexStart = (rowIndex -1) * columns;
		int cellIndexEnd = rowIndex * columns;
		for (int i = cellIndexStart; i < cellIndexEnd; i++) {
			FormItemCell cell = itemList.get(i);
			FormItem item = cell.getFormItem();
			if (item == null || item instanceof NullItem) {
				// skip empty cells
			} else {
				if (!set) {
					descriptionForEditingOnly = item.getDescriptionForEditingOnly();
					set = true;
				} else {
					if (descriptionForEditingOnly == null) {
						if (item.getDescriptionForEditingOnly() != null) {
							break;
						}
					} else if (!descriptionForEditingOnly.equals(item.getDescriptionForEditingOnly())) {
						descriptionForEditingOnly = null;
						break;
					}
				}
			}
		}
		return descriptionForEditingOnly;
	}
	
	public void setRowDescriptionForEditingOnly(int rowIndex, String descriptionForEditingOnly){
		// A null or empty text returns early, so this setter cannot clear the text; the cells'
		// non-null, non-NullItem items all receive the same string.
		if(StringUtils.isEmpty(descriptionForEditingOnly)) return;
		
		int cellIndexStart = (rowIndex -1) * columns;
		int cellIndexEnd = rowIndex * columns;
		for (int i = cellIndexStart; i < cellIndexEnd; i++) {
			FormItemCell cell = itemList.get(i);
			FormItem item = cell.getFormItem();
			if (item != null && !(item instanceof NullItem)) {
				item.setDescriptionForEditingOnly(descriptionForEditingOnly);
			}
		}		
	}
	
	public String getColumnDescriptionForEditingOnly(int columnIndex){
		String descriptionForEditingOnly = null;
		boolean set = false;

		for (int index = 0; index < itemList.size(); ++index) {
			FormItemCell cell = itemList.get(index);
			// columns == 1 : Single column
			if (columns == 1  || index % columns == columnIndex -1 ) {
				FormItem item = cell.getFormItem();
				if (item == null || item instanceof NullItem) {
					// skip empty cells
				} else {
					if (!set) {
						descriptionForEditingOnly = item.getDescriptionForEditingOnly();
						set = true;
					} else {
						if (descriptionForEditingOnly == null) {
							if (item.getDescriptionForEditingOnly() != null) {
								break;
							}
						} else if (!descriptionForEditingOnly.equals(item.getDescriptionForEditingOnly())) {
							descriptionForEditingOnly = null;
							break;
						}
					}
				}
			}
		}
		return descriptionForEditingOnly;		
	}
	
	public void setColumnDescriptionForEditingOnly(int columnIndex, String descriptionForEditingOnly){
		// Like the row variant, empty text is ignored and NullItem cells are skipped; an
		// out-of-range columnIndex matches no cell unless there is a single column.
		if(StringUtils.isEmpty(descriptionForEditingOnly)) return;
		
		for (int index = 0; index < itemList.size(); ++index) {
			FormItemCell cell = itemList.get(index);
			// columns == 1 : Single column
			if (columns == 1  || index % columns == columnIndex -1 ) {
				FormItem item = cell.getFormItem();
				if (item != null && !(item instanceof NullItem)) {
					item.setDescriptionForEditingOnly(descriptionForEditingOnly);
				}
			}
		}		
	}

}
