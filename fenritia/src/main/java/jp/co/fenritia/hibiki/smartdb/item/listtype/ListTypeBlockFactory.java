/*
 * Builds a list-layout form block from its XML element: the common block attributes are loaded
 * first, then the direct child list-type-def elements are walked and each recognised setting is
 * parsed and pushed into the block through its setter. Parsing is lenient, so a malformed number
 * is logged and that one setting is skipped while the rest still load. Because each match calls
 * the setter again, a repeated element overwrites the value set by an earlier one, in document
 * order.
 */
package jp.co.fenritia.hibiki.smartdb.item.listtype;

import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormBlockFactory;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.SimpleLayoutBlock;
import jp.co.fenritia.insuite.system.utils.XmlTools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 一覧レイアウトブロックファクトリー
 */
public class ListTypeBlockFactory implements FormBlockFactory {
	/**
	 * Shared by every call; each unparsable value is logged here with a null message and the
	 * caught exception.
	 */
	private static Log log = LogFactory.getLog(ListTypeBlockFactory.class);
	/**
	 * エレメントから、一覧レイアウトブロックオブジェクトを生成する
	 * @param parentForm フォーム
	 * @param blockNode エレメント
	 * @return FormBlock インスタンス
	 */
	@Override
	public FormBlock createInstance(SmartForm parentForm, Element blockNode) throws Exception {
		ListTypeLayoutBlock block = new ListTypeLayoutBlock(parentForm);
		
		// Common layout-block attributes are read from the same element before any list-specific
		// setting below is applied.
		SimpleLayoutBlock.loadFromBlockElement(block, blockNode);
		
		// FormBlock のエレメントに対応するDOMツリーを取得
		NodeList elements = blockNode.getChildNodes();
		
		// 子エレメントの数だけループ
		for(int i= 0; i < elements.getLength(); i++){
			Node node = elements.item(i);
			
			// エレメントノードのみ処理
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// Only direct child elements named list-type-def are examined; any other element
				// at this level is ignored.
				String listDefNodeName = node.getNodeName();
				
				// 一覧レイアウト書式設定要素
				if(listDefNodeName.equals("list-type-def")) {
					
					// 一覧レイアウト書式設定の子要素を取得
					NodeList listDefElements = node.getChildNodes();
					
					// 子エレメントの数だけループ
					for(int j = 0; j < listDefElements.getLength(); j++) {
						Node listDefNode = listDefElements.item(j);

						// エレメントノードのみ処理
						if (listDefNode.getNodeType() == Node.ELEMENT_NODE) {
							// Names are matched exactly and case-sensitively; an unrecognised
							// element name falls through every branch and is ignored.
							String nodeName = listDefNode.getNodeName();

							// コンテナアイテムID要素
							if(nodeName.equals("item-id")) {
								try {
									// If parsing throws, the setter is skipped and the block keeps
									// whatever container item id it already had.
									int containerItemId = XmlTools.getIntValue(listDefNode);
									block.setContainerItemId(containerItemId);
								}catch(NumberFormatException e) {
									log.error(null, e);
								}
								
							// 表示タイプ
							}else if(nodeName.equals("display-type")) {
								try {
									// Integer.valueOf accepts only an optional sign followed by
									// digits, so text such as "2" sets 2, while " 2" or an empty
									// element is logged and skipped.
									String strValue = listDefNode.getTextContent();
									block.setDisplayType(Integer.valueOf(strValue));
								}catch(NumberFormatException e) {
									log.error(null, e);
								}
							
							// ソートタイプ
							}else if(nodeName.equals("sort-type")) {
								try {
									String strValue = listDefNode.getTextContent();
									block.setSortType(Integer.valueOf(strValue));
								}catch(NumberFormatException e) {
									log.error(null, e);
								}
							
							// 操作設定
							}else if(nodeName.equals("list-operation")) {
								
								// 操作の子要素（edit,delete）
								NodeList operationList = listDefNode.getChildNodes();
								
								// edit,deleteの数だけループ
								for(int k = 0; k < operationList.getLength(); k++) {
									Node childNode = operationList.item(k);
									// Children here are not filtered by node type, but text and
									// comment nodes have names such as #text, so only edit and
									// delete elements reach the Element casts.
									String childNodeName = childNode.getNodeName();
									
									// 編集操作設定
									if("edit".equals(childNodeName)) {
										// allow属性取得
										if(((Element) childNode).hasAttribute("allow")){
											// If allow is absent the setting is left untouched;
											// Boolean.valueOf yields true only for "true" in any
											// letter case, so "TRUE" enables editing while "1" or
											// "yes" disables it.
											String strAttr = ((Element) childNode).getAttribute("allow");
											block.setAllowEdit(Boolean.valueOf(strAttr));
										}
										
										// edit要素の子要素を取得
										NodeList operationEditList = childNode.getChildNodes();
										
										// 子エレメントの数だけループ
										for(int l = 0; l < operationEditList.getLength(); l++) {
											Node editChildNode = operationEditList.item(l);
											// Only children named type set the edit range; if
											// several are present, the last one parsed wins.
											String editChildNodeName = editChildNode.getNodeName();
											// 編集範囲の指定
											if(editChildNodeName.equals("type")){
												try {
													int intValue = XmlTools.getIntValue(editChildNode);
													block.setEditType(intValue);
												}catch(NumberFormatException e) {
													log.error(null, e);
												}
											}
										}
										
									// 削除操作設定
									}else if("delete".equals(childNodeName)) {
										// allow属性取得
										if(((Element) childNode).hasAttribute("allow")){
											String strAttr = ((Element) childNode).getAttribute("allow");
											// Follows the same allow rule as edit, e.g.
											// allow="false" disables deletion.
											block.setAllowDelete(Boolean.valueOf(strAttr));
										}
										
										// delete要素の子要素を取得
										NodeList operationDeleteList = childNode.getChildNodes();
										
										// 子エレメントの数だけループ
										for(int l = 0; l < operationDeleteList.getLength(); l++) {
											Node deleteChildNode = operationDeleteList.item(l);
											String deleteChildNodeName = deleteChildNode.getNodeName();
											// 削除範囲の指定
											if(deleteChildNodeName.equals("type")){
												try {
													int intValue = XmlTools.getIntValue(deleteChildNode);
													block.setDeleteType(intValue);
												} catch (NumberFormatException e) {
													log.error(null, e);
												}
											}
										}
									}
								}
							
							// 固定ブロック設定
							}else if (nodeName.equals("upperFixedBlockId")){
								try {
									String strValue = listDefNode.getTextContent();
									// The upper and lower fixed block ids are parsed the same way
									// as the display type, so their text must be a plain integer.
									int upperFixedBlockId = Integer.valueOf(strValue);
									block.setUpperFixedBlockId(upperFixedBlockId);
								}catch(NumberFormatException e) {
									log.error(null, e);
								}
							}else if (nodeName.equals("lowerFixedBlockId")){
								try {
									String strValue = listDefNode.getTextContent();
									int lowerFixedBlockId = Integer.valueOf(strValue);
									block.setLowerFixedBlockId(lowerFixedBlockId);
								}catch(NumberFormatException e) {
									log.error(null, e);
								}
							}else if (nodeName.equals("displayFixedRow")){
								try {
									String strValue = listDefNode.getTextContent();
									block.setDisplayFixedRow(Integer.valueOf(strValue));
								}catch(NumberFormatException e) {
									log.error(null, e);
								}
								
							}else if (nodeName.equals("displayOneRowWhenNoData")) {
								try {
									String strValue = listDefNode.getTextContent();
									// Boolean.valueOf does not throw on any text; empty or
									// unrecognised text becomes false, so the setter is called
									// whenever this element is present.
									block.setDisplayOneRowWhenNoData(Boolean.valueOf(strValue));
								}catch(NumberFormatException e) {
									log.error(null, e);
								}
							}	
						}
					}
				}
			}
		}
		// Settings whose elements were missing or malformed were never set, so the returned block
		// holds its own defaults for them.
		return block;
	}
}
