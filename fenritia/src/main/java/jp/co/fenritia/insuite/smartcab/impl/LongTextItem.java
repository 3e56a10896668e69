/*
 * A form item for long text whose box size is given either by rows and columns (size type 1) or by
 * pixel height plus a width in pixels or percent (size type 2). createInstance reads the size and
 * default-text elements from the form definition XML, and marshalizeItem writes back only the
 * elements that belong to the current size type. During form design, setProperties reads and
 * range-checks request parameters and collects problems in userInputErrors, which isValid later
 * merges into the caller's messages, so setProperties must run before isValid. At data entry,
 * parseHttpFormParameters, createNewDataObject and checkData build and check LongTextData holding
 * the submitted or default text.
 */
package jp.co.fenritia.insuite.smartcab.impl;

import java.util.List;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecord;
import jp.co.fenritia.hibiki.smartdb.linkage.impl.LinkageRecordLongText;
import jp.co.fenritia.insuite.smartcab.DynaChangeableTriggerItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.FormItemData;
import jp.co.fenritia.insuite.smartcab.FormItemFinderWorker;
import jp.co.fenritia.insuite.smartcab.HttpFormParameters;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartDatabase;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.system.utils.KanaConverter;
import jp.co.fenritia.insuite.system.utils.StringUtil;
import jp.co.fenritia.insuite.system.utils.XmlTools;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 長文テキストの{@link FormItem}クラス<br>
 * {@link AbstractFormItem}を継承するクラス。<br>
 * 行/列またはピクセル(%)によるサイズ指定のプロパティを持つ。
 * 
 * @see FormItem
 * @see AbstractFormItem
 */
public class LongTextItem extends AbstractFormItem implements AutoCalculateItem, DynaChangeableTriggerItem {
	/**
	 * ログ出力ロガー
	 */
	private static Log log = LogFactory.getLog(LongTextItem.class);
	/**
	 * HTML form 生成モジュールにこのアイテムタイプを識別させるための定数。
	 * 
	 * @see #getTypeDescriptor()
	 */
	public static final String TYPE_DESCRIPTOR = "LongText";
	/** 列数入力エラーのメッセージキー */
	private static final String ERROR_NOT_NUMBER_COLS = "smartcab.item.LongText.message.notNumberCols";
	/** 列数入力エラーのメッセージキー */
	private static final String ERROR_OVER_LENGTH_COLS = "smartcab.item.LongText.message.overLengthCols";

	/** 列数入力エラーのメッセージキー */
	private static final String ERROR_NEED_INPUT_COLS = "smartcab.item.LongText.message.needInputCols";
	/** 行数入力エラーのメッセージキー */
	private static final String ERROR_NOT_NUMBER_ROWS = "smartcab.item.LongText.message.notNumberRows";
	/** 行数入力エラーのメッセージキー */
	private static final String ERROR_OVER_LENGTH_ROWS = "smartcab.item.LongText.message.overLengthRows";
	/** 行数入力エラーのメッセージキー */
	private static final String ERROR_NEED_INPUT_ROWS = "smartcab.item.LongText.message.needInputRows";
	/** 幅入力エラーのメッセージキー */
	private static final String ERROR_NOT_NUMBER_WIDTH = "smartcab.item.LongText.message.notNumberWidth";
	/** 幅入力エラーのメッセージキー */
	private static final String ERROR_OVER_LENGTH_WIDTH = "smartcab.item.LongText.message.overLengthWidth";
	/** 幅入力エラーのメッセージキー */
	private static final String ERROR_NEED_INPUT_WIDTH = "smartcab.item.LongText.message.needInputWidth";
	/** 高さ入力エラーのメッセージキー */
	private static final String ERROR_NOT_NUMBER_HEIGHT = "smartcab.item.LongText.message.notNumberHeight";
	/** 高さ入力エラーのメッセージキー */
	private static final String ERROR_OVER_LENGTH_HEIGHT = "smartcab.item.LongText.message.overLengthHeight";
	/** 高さ入力エラーのメッセージキー */
	private static final String ERROR_NEED_INPUT_HEIGHT = "smartcab.item.LongText.message.needInputHeight";

	/**
	 * デフォルト値
	 */
	private String defaultValue = null;
	/**
	 * 列数
	 */
	private int cols = 45;
	/**
	 * 列数を文字列で 保持する。ユーザ入力内容確認時の再表示用。
	 */
	private String strCols = String.valueOf(cols);
	/**
	 * 列数の最大値
	 */
	private static int MAX_COLS = 100;
	/**
	 * 列数のデフォルト値
	 */
	private final int DEFAULT_COLS = 45;
	/**
	 * 行数
	 */
	private int rows = 5;
	/**
	 * 行数を文字列で 保持する。ユーザ入力内容確認時の再表示用。
	 */
	private String strRows = String.valueOf(rows);
	/**
	 * 行数の最大値
	 */
	private static int MAX_ROWS = 40;
	/**
	 * 行数のデフォルト値
	 */
	private final int DEFAULT_ROWS = 5;
	/**
	 * 横サイズ
	 */
	private int width = 100;
	/**
	 * 横サイズを文字列で 保持する。ユーザ入力内容確認時の再表示用。
	 */
	private String strWidth = String.valueOf(width);
	/**
	 * 横ピクセル数の最大値
	 */
	private static int MAX_WIDTH = 1300;
	/**
	 * 横ピクセル数の最小値
	 */
	private static int MIN_WIDTH = 32;
	/**
	 * 横サイズのデフォルト値
	 */
	private final int DEFAULT_WIDTH = 384;
	/**
	 * 縦ピクセル数
	 */
	private int height = 240;
	/**
	 * 縦ピクセル数を文字列で 保持する。ユーザ入力内容確認時の再表示用。
	 */
	private String strHeight = String.valueOf(height);
	/**
	 * 縦ピクセル数の最大値
	 */
	private static int MAX_HEIGHT = 1500;
	/**
	 * 縦ピクセル数の最小値
	 */
	private static int MIN_HEIGHT = 18;
	/**
	 * 縦ピクセル数のデフォルト値
	 */
	private final int DEFAULT_HEIGHT = 90;
	/**
	 * サイズ指定方法選択 {行/列：1 ， ピクセル: 2 }
	 */
	private int sizeType = 2;
	/**
	 * 横サイズ指定方法選択 {ピクセル:1 , %:2 }
	 */
	private int widthSizeType = 2;

	/**
	 * 入力ユーザ入力エラーを保持する。
	 */
	private ActionMessages userInputErrors;

	/**
	 * 横サイズを取得する。
	 * 
	 * @return Returns the width.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * 横サイズを設定する。
	 * 
	 * @param width
	 *            The width to set.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * 横サイズを文字列で 保持する。ユーザ入力内容確認時の再表示用。を取得する。
	 * 
	 * @return Returns the strWidth.
	 */
	public String getStrWidth() {
		return strWidth;
	}

	/**
	 * 横サイズを文字列で 保持する。ユーザ入力内容確認時の再表示用。を設定する。
	 * 
	 * @param strWidthNm
	 *            The strWidth to set.
	 */
	public void setStrWidth(String strWidthNm) {
		this.strWidth = strWidthNm;
	}

	/**
	 * 縦ピクセル数を取得する。
	 * 
	 * @return Returns the height.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * 縦ピクセル数を設定する。
	 * 
	 * @param height
	 *            The height to set.
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 縦ピクセル数を文字列で 保持する。ユーザ入力内容確認時の再表示用。を取得する。
	 * 
	 * @return Returns the strHeight.
	 */
	public String getStrHeight() {
		return strHeight;
	}

	/**
	 * 縦ピクセル数を文字列で 保持する。ユーザ入力内容確認時の再表示用。を設定する。
	 * 
	 * @param strHeightNm
	 *            The strHeight to set.
	 */
	public void setStrHeight(String strHeightNm) {
		this.strHeight = strHeightNm;
	}

	/**
	 * サイズ指定方法選択 {行/列：1 ， ピクセル: 2 } を取得する。
	 * 
	 * @return Returns the sizeType.
	 */
	public int getSizeType() {
		return sizeType;
	}

	/**
	 * サイズ指定方法選択 {行/列：1 ， ピクセル: 2 } を設定する。
	 * 
	 * @param sizeType
	 *            The sizeType to set.
	 */
	public void setSizeType(int sizeType) {
		this.sizeType = sizeType;
	}

	/** 横サイズ指定方法選択 {ピクセル:1 , %:2 } を取得する。
	 * @return Returns the widthSizeType.
	 */
	public int getWidthSizeType() {
		return widthSizeType;
	}

	/** 横サイズ指定方法選択 {ピクセル:1 , %:2 } を設定する。
	 * @param widthSizeType The widthSizeType to set.
	 */
	public void setWidthSizeType(int widthSizeType) {
		this.widthSizeType = widthSizeType;
	}

	/**
	 * 列数の最大値を設定します。
	 * 
	 * @param i
	 *            最大値
	 */
	public static void setMaxCols(int i) {
		// Static: the new limit applies to all LongTextItem instances from the next setProperties
		// call on.
		MAX_COLS = i;
	}

	/**
	 * 行数の最大値を設定します。
	 * 
	 * @param i
	 *            最大値
	 */
	public static void setMaxRows(int i) {
		MAX_ROWS = i;
	}

	/**
	 * 列数を取得する。
	 * 
	 * @return Returns the cols.
	 */
	public int getCols() {
		return cols;
	}

	/** 列数から算出したピクセル数を返す */
	public int getColsPixels() {
		// Eight pixels per column plus a fixed 24; for example, 10 columns give 10 * 8 + 24 = 104
		// pixels.
		return cols * 8 + 24;
	}

	/**
	 * 列数を文字列で 保持する。ユーザ入力内容確認時の再表示用。を取得する。
	 * 
	 * @return Returns the strCols.
	 */
	public String getStrCols() {
		return strCols;
	}

	/**
	 * 列数を設定する。
	 * 
	 * @param cols
	 *            新しい列数
	 */
	public void setCols(int cols) {
		this.cols = cols;
	}

	/**
	 * 列数を文字列で 保持する。ユーザ入力内容確認時の再表示用。を設定する。
	 * 
	 * @param strColsNm
	 *            The strCols to set.
	 */
	public void setStrCols(String strColsNm) {
		this.strCols = strColsNm;
	}

	/**
	 * 任意のデフォルト文字列を取得する。
	 * 
	 * @return デフォルト文字列
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * 任意のデフォルト文字列を設定する。
	 * 
	 * @param value
	 *            デフォルト文字列
	 */
	public void setDefaultValue(String value) {
		this.defaultValue = value;
	}

	/**
	 * 行数を取得する。
	 * 
	 * @return Returns the rows.
	 */
	public int getRows() {
		return rows;
	}

	/** 行数から算出したピクセル数を返す */
	public int getRowsPixels() {
		// The product is truncated toward zero by the cast; for example, 2 rows give 36.4, which
		// becomes 36 pixels.
		return (int) (rows * 18.2);
	}

	/**
	 * 行数を文字列で 保持する。ユーザ入力内容確認時の再表示用。を取得する。
	 * 
	 * @return Returns the strRows.
	 */
	public String getStrRows() {
		return strRows;
	}

	/**
	 * 行数を設定する。
	 * 
	 * @param rows
	 *            新しい行数
	 */
	public void setRows(int rows) {
		this.rows = rows;
	}

	/**
	 * 行数を文字列で 保持する。ユーザ入力内容確認時の再表示用。を設定する。
	 * 
	 * @param strRowsNm
	 *            The strRows to set.
	 */
	public void setStrRows(String strRowsNm) {
		this.strRows = strRowsNm;
	}

	/**
	 * コンストラクタ。
	 */
	protected LongTextItem() {
	}

	/**
	 * 新しい{@link LongTextItem}を作成して返す。
	 * 
	 * @return 新しく作成した{@link LongTextItem}
	 */
	public static LongTextItem createInstance() {
		LongTextItem item = new LongTextItem();
		return item;
	}

	/**
	 * フォーム定義のXML要素から{@link LongTextItem}を作成し、プロパティをセットして返す。
	 * 
	 * @param form
	 *            {@link SmartForm}
	 * @param block
	 *            {@link FormBlock}
	 * @param item
	 *            フォーム定義情報({@link FormItem})の内自分が該当 する情報を含む<code>item</code>要素
	 * @return 新規作成した{@link LongTextItem}
	 */
	public static LongTextItem createInstance(SmartForm form, FormBlock block, Element item) {
		// Common properties are applied before the null check, so a null element still returns an
		// item with every size field at its initial value.
		LongTextItem _item = createInstance();
		_item.setCommonProperties(form, block, item);
		if (item == null)
			return _item;

		NodeList elements = item.getChildNodes();
		// Only element children are read; text and comment nodes between them are skipped.
		for (int i = 0; i < elements.getLength(); i++) {
			Node node = elements.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String nodeName = node.getNodeName();

			// Reading cols or rows forces size type 1, but elements are handled in document order,
			// so a sizeType element that comes later still overrides this.
			if (nodeName.equals("cols")) {
				// XMLからcolsを読み込む場合は行/列指定とする。
				try {
					int intValue = XmlTools.getIntValue(node);
					_item.setCols(intValue);
					_item.setStrCols(String.valueOf(intValue));
					_item.setSizeType(1);
				} catch (NumberFormatException e) {
					// A non-numeric value leaves both the int field and its string mirror at their
					// previous values, which for a fresh item are the initial ones.
					log.error(null, e); // 異常なデータは無視（デフォルト値が設定される。）
				}
			} else if (nodeName.equals("rows")) {
				// XMLからrowsを読み込む場合は行/列指定とする。
				try {
					int intValue = XmlTools.getIntValue(node);
					_item.setRows(intValue);
					_item.setStrRows(String.valueOf(intValue));
					_item.setSizeType(1);
				} catch (NumberFormatException e) {
					log.error(null, e); // 異常なデータは無視（デフォルト値が設定される。）
				}
			} else if (nodeName.equals("default")) {
				_item.setDefaultValue(XmlTools.getTextContent(node));
			}
			// Unlike cols and rows, width and height do not change sizeType; they only store the
			// numbers.
			if (nodeName.equals("width")) {
				try {
					int intValue = XmlTools.getIntValue(node);
					_item.setWidth(intValue);
					_item.setStrWidth(String.valueOf(intValue));
				} catch (NumberFormatException e) {
					log.error(null, e); // 異常なデータは無視（デフォルト値が設定される。）
				}
			}
			if (nodeName.equals("height")) {
				try {
					int intValue = XmlTools.getIntValue(node);
					_item.setHeight(intValue);
					_item.setStrHeight(String.valueOf(intValue));
				} catch (NumberFormatException e) {
					log.error(null, e); // 異常なデータは無視（デフォルト値が設定される。）
				}
			}
			// An explicit sizeType element wins over the implied type 1 only if it appears after
			// cols or rows; if it appears before them, they set the type back to 1.
			if (nodeName.equals("sizeType")) {
				try {
					int intValue = XmlTools.getIntValue(node);
					_item.setSizeType(intValue);
				} catch (NumberFormatException e) {
					log.error(null, e); // 異常なデータは無視（デフォルト値が設定される。）
				}
			}
			if (nodeName.equals("widthSizeType")) {
				try {
					int intValue = XmlTools.getIntValue(node);
					_item.setWidthSizeType(intValue);
				} catch (NumberFormatException e) {
					log.error(null, e); // 異常なデータは無視（デフォルト値が設定される。）
				}
			}
		}

		return _item;
	}

	/**
	 * インスタンスのプロパティをXML要素に反映させるXML出力用メソッド。
	 * アイテム固有の要素を追記する。
	 * 
	 * @param dom
	 *            DOMドキュメント
	 * @return 作成したitem要素
	 * @throws Exception
	 *             XML操作時にエラーがあった場合スローする。
	 */
	protected Element marshalizeItem(Document dom) throws Exception {
		// Size elements are written by type: cols and rows only for type 1, and width, height and
		// widthSizeType only for type 2. A zero value is never written, so reading the XML back
		// leaves that field at its initial value.
		Element item = super.createItemElement(dom);
		if (getSizeType() == 1 && getCols() != 0) {
			Element elem = dom.createElement("cols");
			XmlTools.setTextContent(elem, String.valueOf(getCols()));
			item.appendChild(elem);
		}
		if (getSizeType() == 1 && getRows() != 0) {
			Element elem = dom.createElement("rows");
			XmlTools.setTextContent(elem, String.valueOf(getRows()));
			item.appendChild(elem);
		}
		// An empty default is not written at all, so after reloading, defaultValue is null rather
		// than an empty string.
		if (getDefaultValue() != null && getDefaultValue().length() > 0) {
			// default 要素は、XML仕様に反して空要素の時一切出力しないようにする
			Element elem = dom.createElement("default");
			// Untrimmed, so leading and trailing spaces and line breaks in the default text
			// survive the round trip.
			XmlTools.setUntrimmedTextContent(elem, getDefaultValue());
			item.appendChild(elem);
		}
		if (getSizeType() == 2 && getWidth() != 0) {
			Element elem = dom.createElement("width");
			XmlTools.setTextContent(elem, String.valueOf(getWidth()));
			item.appendChild(elem);
		}
		if (getSizeType() == 2 && getHeight() != 0) {
			Element elem = dom.createElement("height");
			XmlTools.setTextContent(elem, String.valueOf(getHeight()));
			item.appendChild(elem);
		}
		// Any non-zero sizeType is written, so the type survives reloading even when no size
		// element was emitted.
		if (getSizeType() != 0) {
			Element elem = dom.createElement("sizeType");
			XmlTools.setTextContent(elem, String.valueOf(getSizeType()));
			item.appendChild(elem);
		}

		if (getSizeType() == 2 && getWidthSizeType() != 0) {
			Element elem = dom.createElement("widthSizeType");
			XmlTools.setTextContent(elem, String.valueOf(getWidthSizeType()));
			item.appendChild(elem);
		}

		return item;
	}

	/**
	 * ユーザ定義時、フォーム本体のデータを元にアイテムのデータメンバを セットする。
	 * 文字列データから各種型のインスタンスを作成する。
	 * 
	 * @param param
	 *            リクエストパラメータ
	 * @param form
	 *            所属{@link SmartForm}
	 * @param mode
	 *            初回表示時true
	 */
	public void setProperties(HttpFormParameters param, SmartForm form, boolean mode) {

		// mode true means first display: nothing is read from the request and any earlier
		// userInputErrors are kept.
		if (!mode) {

			String defaultValue = param.getParameter("defaultValue");

			if (defaultValue != null) {
				setDefaultValue(defaultValue);
			}

			String strSizeType = param.getParameter("sizeType");
			// The request must carry sizeType and widthSizeType as integer strings;
			// Integer.parseInt throws NumberFormatException otherwise.
			setSizeType(Integer.parseInt(strSizeType));

			String strWidthSizeType = param.getParameter("widthSizeType");
			setWidthSizeType(Integer.parseInt(strWidthSizeType));

			// A fresh message list on every submit means errors from an earlier submit do not
			// carry over into isValid.
			userInputErrors = new ActionMessages();
			
			// Only the group that matches the chosen size type is read and checked; the fields of
			// the other group keep whatever values they already had.
			if(strSizeType.equals("1")) {

			// cols で入力された数値のチェック
			strCols = param.getParameter("cols");
			// ■ Special Patches
			// #1 : 入力文字列の全角スペース, TAB, 改行, 復改などをチョップ
			strCols = StringUtil.wtrim(strCols);
			// #2 : 入力文字列を半角に変換する。
			if (strCols != null) {
				// Converting to half-width lets digits typed in full-width form pass the checks;
				// the converted text is kept in strCols for redisplay.
				strCols = KanaConverter.hankakuConvert(strCols);
			}
			if (strCols != null && strCols.length() > 0) {
				// #3 : 範囲チェック
				try {
					// strCols only decides which branch runs and what is redisplayed; the stored
					// number comes from getIntParam on the cols parameter with bounds 1 and
					// MAX_COLS.
					setCols(getIntParam(param, "cols", 1, new Integer(MAX_COLS)));
				} catch (NumberValidationException e) {
					// Every reason that is handled adds a message under the cols key, with 1 and
					// MAX_COLS as arguments for the range shown to the user.
					if (NumberValidationException.Reason.NOT_A_NUMBER == e.getReason()) {
						// 数値で入力してくださいエラー
						userInputErrors.add("cols", new ActionMessage(
							ERROR_NOT_NUMBER_COLS, "1", String.valueOf(MAX_COLS) ));
						setCols(DEFAULT_COLS);
					}
	                if (NumberValidationException.Reason.TOO_SMALL == e.getReason()
	                	|| NumberValidationException.Reason.TOO_LARGE == e.getReason()) {
	                    // 指定範囲内で入力してくださいエラー
	                    userInputErrors.add("cols", new ActionMessage(
	                    	ERROR_OVER_LENGTH_COLS, "1", String.valueOf(MAX_COLS) ));
					}
	                if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == e.getReason()) {
	                // 数値で入力してくださいエラー
	                    userInputErrors.add("cols", new ActionMessage(
	                    	ERROR_NOT_NUMBER_COLS, "1", String.valueOf(MAX_COLS) ));
						setCols(DEFAULT_COLS);
					}
				}
			} else if (strCols == null) {
				// パラメータが無い場合は既定値を再表示用に保持する
				strCols = String.valueOf(DEFAULT_COLS);
			} else {
				// 未入力エラー
				setCols(DEFAULT_COLS);
				// Reached when the parameter exists but is empty after trimming, for example only
				// full-width spaces: cols falls back to 45 and a need-input message is added,
				// while strCols keeps the empty text for redisplay.
				userInputErrors.add("cols", new ActionMessage(
					ERROR_NEED_INPUT_COLS, "1", String.valueOf(MAX_COLS) ));
			}

			// rows で入力された数値のチェック
			strRows = param.getParameter("rows");
			// ■ Special Patches
			// #1 : 入力文字列の全角スペース, TAB, 改行, 復改などをチョップ
			strRows = StringUtil.wtrim(strRows);
			// #2 : 入力文字列を半角に変換する。
			if (strRows != null) {
				strRows = KanaConverter.hankakuConvert(strRows);
			}
			if (strRows != null && strRows.length() > 0) {
				// #3 : 範囲チェック
				try {
					// Same bounds pattern as cols: 1 to MAX_ROWS (40 unless setMaxRows changed
					// it); on NOT_A_NUMBER, TOO_SMALL, TOO_LARGE or NOT_INTEGER_NUMBER, rows is
					// reset to 5.
					setRows(getIntParam(param, "rows", 1, new Integer(MAX_ROWS)));
				} catch (NumberValidationException e) {
					if (NumberValidationException.Reason.NOT_A_NUMBER == e
							.getReason()) {
						// 数値で入力してくださいエラー
						userInputErrors.add("rows", new ActionMessage(
								ERROR_NOT_NUMBER_ROWS, "1", String
										.valueOf(MAX_ROWS)));
						setRows(DEFAULT_ROWS);
					}
	                if (NumberValidationException.Reason.TOO_SMALL == e.getReason()
	                	|| NumberValidationException.Reason.TOO_LARGE == e.getReason()) {
					// 指定範囲内で入力してくださいエラー
					userInputErrors.add("rows", new ActionMessage(
						ERROR_OVER_LENGTH_ROWS, "1", String.valueOf(MAX_ROWS) ));
					setRows(DEFAULT_ROWS);
	                }
	                if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == e.getReason()) {
						// 数値で入力してくださいエラー
						userInputErrors.add("rows", new ActionMessage(
								ERROR_NOT_NUMBER_ROWS, "1", String
										.valueOf(MAX_ROWS)));
						setRows(DEFAULT_ROWS);
					}
				}
			} else if (strRows == null) {
				// パラメータが無い場合は既定値を再表示用に保持する
				strRows = String.valueOf(DEFAULT_ROWS);
			} else {
				// 未入力エラー
				setRows(DEFAULT_ROWS);
				userInputErrors.add("rows", new ActionMessage(
						ERROR_NEED_INPUT_ROWS, "1",
						String.valueOf(MAX_ROWS)));
			}
			}
			
			// Both size groups are tested with separate ifs on the raw string, so a sizeType other
			// than "1" or "2" skips all size checks.
			if(strSizeType.equals("2")) {

			// 横サイズ指定方法に応じて、widthの数値チェック範囲を設定する。
			String min_width = null;
			String max_width = null;

			// widthSizeType was set from the request a few lines above, so the bounds follow the
			// unit the user just chose. For example, in pixel mode a width of "2000" is TOO_LARGE,
			// the message shows 32 and 1300, and width is reset to 384.
			if(widthSizeType==1) {
				// ピクセル指定の場合
				min_width = new Integer(MIN_WIDTH).toString();
				max_width = new Integer(MAX_WIDTH).toString();
			} else {
				// %指定の場合
				min_width = "1";
				// Percent mode: the width must be from 1 to 100, and these same strings are used
				// in the error message.
				max_width = "100";
			}

			// width で入力された数値のチェック
			strWidth = param.getParameter("width");
			// ■ Special Patches
			// #1 : 入力文字列の全角スペース, TAB, 改行, 復改などをチョップ
			strWidth = StringUtil.wtrim(strWidth);
			// #2 : 入力文字列を半角に変換する。
			if (strWidth != null) {
				strWidth = KanaConverter.hankakuConvert(strWidth);
			}
			if (strWidth != null && strWidth.length() > 0) {
				// #3 : 範囲チェック
				try {
					// The bound strings are parsed back to int here; they were kept as strings
					// because the ActionMessage arguments need text.
					setWidth(getIntParam(param, "width", Integer.parseInt(min_width), Integer.parseInt(max_width)));
				} catch (NumberValidationException e) {
					// An else-if chain, so at most one width message is added for a single
					// exception.
					if (NumberValidationException.Reason.NOT_A_NUMBER == e.getReason()) {
						// 数値で入力してくださいエラー
						userInputErrors.add("width", new ActionMessage(
								ERROR_NOT_NUMBER_WIDTH, min_width, max_width));
						setWidth(DEFAULT_WIDTH);
					} else if (NumberValidationException.Reason.TOO_SMALL == e.getReason()
	                	|| NumberValidationException.Reason.TOO_LARGE == e.getReason()) {
					// 指定範囲内で入力してくださいエラー
					userInputErrors.add("width", new ActionMessage(
							ERROR_OVER_LENGTH_WIDTH, min_width, max_width));
					setWidth(DEFAULT_WIDTH);
					} else if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == e.getReason()) {
						// 数値で入力してくださいエラー
						userInputErrors.add("width", new ActionMessage(
								ERROR_NOT_NUMBER_WIDTH, min_width, max_width));
						setWidth(DEFAULT_WIDTH);
					}
				}
			} else if (strWidth == null) {
				// パラメータが無い場合は既定値を再表示用に保持する
				strWidth = String.valueOf(DEFAULT_WIDTH);
			} else {
				// 未入力エラー
				setWidth(DEFAULT_WIDTH);
				userInputErrors.add("width", new ActionMessage(
						ERROR_NEED_INPUT_WIDTH, min_width, max_width));
			}

			// height で入力された数値のチェック
			strHeight = param.getParameter("height");
			// ■ Special Patches
			// #1 : 入力文字列の全角スペース, TAB, 改行, 復改などをチョップ
			strHeight = StringUtil.wtrim(strHeight);
			// #2 : 入力文字列を半角に変換する。
			if (strHeight != null) {
				strHeight = KanaConverter.hankakuConvert(strHeight);
			}
			if (strHeight != null && strHeight.length() > 0) {
				// #3 : 範囲チェック
				try {
					// Height is always in pixels: 18 to 1500, with a fallback of 90 for each
					// handled reason and for empty input.
					setHeight(getIntParam(param, "height", new Integer(MIN_HEIGHT),
							new Integer(MAX_HEIGHT)));
				} catch (NumberValidationException e) {
					if (NumberValidationException.Reason.NOT_A_NUMBER == e.getReason()) {
						// 数値で入力してくださいエラー
						userInputErrors.add("height", new ActionMessage(
								ERROR_NOT_NUMBER_HEIGHT, new Integer(MIN_HEIGHT)
										.toString(), new Integer(MAX_HEIGHT)
										.toString()));
						setHeight(DEFAULT_HEIGHT);
					}
	                if (NumberValidationException.Reason.TOO_SMALL == e.getReason()
	                	|| NumberValidationException.Reason.TOO_LARGE == e.getReason()) {
					// 指定範囲内で入力してくださいエラー
					userInputErrors.add("height", new ActionMessage(
							ERROR_OVER_LENGTH_HEIGHT, new Integer(MIN_HEIGHT)
									.toString(), new Integer(MAX_HEIGHT)
									.toString()));
					setHeight(DEFAULT_HEIGHT);
	                }
	                if (NumberValidationException.Reason.NOT_INTEGER_NUMBER == e.getReason()) {
						// 数値で入力してくださいエラー
						userInputErrors.add("height", new ActionMessage(
								ERROR_NOT_NUMBER_HEIGHT, new Integer(MIN_HEIGHT)
										.toString(), new Integer(MAX_HEIGHT)
										.toString()));
						setHeight(DEFAULT_HEIGHT);
					}
				}
			} else if (strHeight == null) {
				// パラメータが無い場合は既定値を再表示用に保持する
				strHeight = String.valueOf(DEFAULT_HEIGHT);
			} else {
				// 未入力エラー
				setHeight(DEFAULT_HEIGHT);
				userInputErrors.add("height", new ActionMessage(
						ERROR_NEED_INPUT_HEIGHT, new Integer(MIN_HEIGHT)
								.toString(), new Integer(MAX_HEIGHT).toString()));
			}
			
			}
			
			// Runs on every non-first submit, whatever the size type, so the auto-calculate
			// settings are read even when a size check failed.
			super.setAutoCalculateProperties(param, form);
		}
	}

	/**
	 * プロパティ状態が正常ならtrue、なんらかの異常があるならfalse を返す。
	 * 
	 * @param messages
	 *            エラーメッセージ
	 * @return 有効なら true
	 */

	public boolean isValid(ActionMessages messages) {
		boolean retVal = true;

		// The auto-calculate checks apply only when the item is marked as auto-calculating; they
		// never touch the size errors.
		if (isUseAutoCalculate()) {
			// 計算項目としての妥当性をチェック
			List<Map<String, String>> availableFilterExpressionMapList = getAvailableSortedFilterExpressionMapList();

			if (availableFilterExpressionMapList == null || availableFilterExpressionMapList.isEmpty()) {
				// 有効な式が無い場合はエラー
				messages.add(
						"noFilterExpressionError",
						new HibikiActionMessage(
								"smartcab.item.DynaChangeableLabel.message.noExpression",
								"CAB"));
				retVal = false;
			}

			// parseExceptionMap is filled elsewhere; any entry makes the item invalid without
			// adding a message here.
			if (!parseExceptionMap.isEmpty()) {
				// 例外が保持されていたら不正
				retVal = false;
			}
		}
		// Size errors from the last setProperties call are added to the caller's messages in one
		// go, so a single submit can report errors for cols, rows, width and height together.
		if ((userInputErrors != null) && ((userInputErrors.isEmpty() == false))) {
			retVal = false;
			messages.add(userInputErrors);
			return retVal;
		}
		return retVal;
	}

	/**
	 * {@link FormItem}を識別するためのタイプ文字列。
	 * 
	 * @return 自分の識別文字列を返す。
	 */
	public String getTypeDescriptor() {
		return TYPE_DESCRIPTOR;
	}

	/**
	 * {@link HttpFormParameters}の値から {@link FormItemData}を構築する。
	 * このメソッドでは、入力値からのエラーチェック（必須項目未入力エラー）を同時に行う。<br>
	 * 項目が入力必須であるにもかかわらず何も入力されなかった場合は、 {@link
	 * FormItemData#checkMustInputError()}をコールし、 入力エラーありの制御データを設定する。 初回読み込みの場合は、入力値を使わずにデータを作る。
	 * 初回以外で入力値が無い場合は null を返す。
	 * 
	 * @param param
	 *            入力値 
	 * @param database
	 *            DB
	 * @param firstTime
	 *            初回読み込みのときtrue
	 * @return 入力値から構築された {@link FormItemData}
	 */

	public FormItemData parseHttpFormParameters(HttpFormParameters param, SmartDatabase database, boolean firstTime) {

		// With no database the id 0 is used both for the form field name and for the data
		// signature in createNewDataObject.
		long dbid = (database != null) ? database.getId() : 0;
		String strValue = param.getParameter(getHtmlFormName(dbid));
		// The new data already holds the item's default text, so on first display that default is
		// what is shown.
		LongTextData longTextData = (LongTextData) createNewDataObject(database);

		// On first display the request value is ignored and only error state is cleared, so the
		// default text set by createNewDataObject stays in place.
		if (firstTime) {
			strValue = null;
			longTextData.errorMessageClear();
		} else {
			// After first display, a missing field returns null instead of data; an empty string
			// still yields data that holds an empty value.
			if (strValue == null) {
				return null;
			}
			longTextData.clear();
		}

		// The submitted text is stored as received; no trimming or conversion happens here.
		if (strValue != null) {
			longTextData.setValue(strValue);
		}

		// The must-input error is raised only at commit time. Because strValue is forced to null
		// on first display, a commit on first display with the flag set raises it even when a
		// default exists.
		if (isCommitTime(param) && getMustInputFlag() != 0 && (strValue == null || strValue.length() == 0)) {
			// 必須項目未入力エラー
			longTextData.checkMustInputError();
		}

		return longTextData;
	}

	/**
	 * {@link FormItemData}を新しく作って返す。
	 * 
	 * @param database
	 *            アイテムが定義されているデータベース
	 */
	public FormItemData createNewDataObject(SmartDatabase database) {
		// The signature uses 0 as the second argument and the item's id and definition id, and the
		// value starts as the default text, which may be null.
		LongTextData data = new LongTextData();
		data.setSignature((database != null) ? database.getId() : 0, 0, getId(), getDefId());
		data.setValue(getDefaultValue());
		return data;
	}

	/**
	 * This item cannot be sorted or searched, and getFinderWorkerClass supplies no finder worker
	 * class.
	 */
	public boolean isSortable() {
		return false;
	}

	public boolean isSearchable() {
		return false;
	}

	protected Class<? extends FormItemFinderWorker> getFinderWorkerClass() {
		return null;
	}

	/**
	 * Anything non-null is turned into its string form and trimmed with wtrim, which also removes
	 * full-width spaces and line breaks; null stays null.
	 */
	public Object genericValueOf(Object obj) {
		if (obj == null) {
			return null;
		}
		return (StringUtil.wtrim(obj.toString()));
	}

	@Override
	public AbstractFormItem cloneFormItem(SmartForm form, FormBlock block, int id) {
		// Only the numeric size settings and the default text are copied. The string mirrors such
		// as strCols are not copied, so the clone shows its own initial text until XML loading or
		// setProperties sets them.
		FormItem _item = super.createFormItem(form, block);
		LongTextItem item = (LongTextItem) _item;
		item.setCols(getCols());
		item.setRows(getRows());
		item.setDefaultValue(getDefaultValue());
		item.setWidth(getWidth());
		item.setHeight(getHeight());
		item.setSizeType(getSizeType());
		item.setWidthSizeType(getWidthSizeType());
		return item;
	}

	public boolean isCSVExportable() {
		return _isCSVExportable();
	}

	/*--------------json----------------*/
	public JSONObject toJSONObject() {
		// The JSON carries the pixel values derived from cols and rows rather than the raw counts,
		// next to the raw width and height and both type codes.
		return super.toJSONObject().put("colsPixels", getColsPixels())
								.put("rowsPixels", getRowsPixels())
								.put("width", getWidth())
								.put("height", getHeight())
								.put("sizeType", getSizeType())
								.put("widthSizeType", getWidthSizeType()) ;
	}
	
	/*--------------input------------------*/

	/**
	 * 空データを作って返す
	 */
	public AbstractFormItemData createEmptyData(SmartDatabase database) {
		// Unlike createNewDataObject, this sets no default text, so the value stays whatever
		// LongTextData starts with.
		LongTextData data = new LongTextData();
		data.setSignature((database != null) ? database.getId() : 0, 0, getId(), getDefId());
		return data;
	}

	/**
	 * 必須項目エラーのチェック
	 */
	public void checkData(AbstractFormItemData data) {
		// The same empty check as in parseHttpFormParameters but without the commit-time
		// condition, so it runs each time this method is called.
		LongTextData longTextData = (LongTextData) data;
		String strValue = longTextData.getValue();

		if (getMustInputFlag() != 0 && (strValue == null || strValue.length() == 0)) {
			longTextData.checkMustInputError();
		}
	}

	/**
	 * データ連携レコードの継承先インスタンス生成用メソッド
	 */
	public LinkageRecord createDataLinkageRecordInstance(SmartCabinet cabinet) {
		// Each call creates a new LongTextLinkageRecord-type record for the given cabinet; the
		// item itself keeps no reference to it.
		return new LinkageRecordLongText(cabinet);
	}
}
