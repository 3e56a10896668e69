/*
 * Holds data for a tree display as a list of top-level node arrays. makeNodeData builds each node
 * array as either [properties, expanded] or [properties, expanded, children]. Properties is just
 * the label string when no extra properties are given. Otherwise it is a map holding the label
 * under "label" plus the given name/value pairs.
 */
package jp.co.fenritia.hibiki.smartdb.category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Treeのデータです。この1件のデータは、nodeDataのそれぞれの配列に対応します。
 */
public class TreeData {

	/** ノードが保持するプロパティの名称定義：画面に表示するノード要素のテキスト */
	public static final String PROP_LABEL = "label";

	/** ノードが保持するプロパティの名称定義：ノードが保持する値 */
	public static final String PROP_NODE_VALUE = "nodeValue";

	/** ノードが保持するプロパティの名称定義：パーツのタイプ */
	public static final String PROP_NODE_PARTS_TYPE = "nodePartsType";

	/** ノードが保持するプロパティの名称定義：パーツの名前 */
	public static final String PROP_NODE_PARTS_NAME = "nodePartsName";

	/** デフォルトの値を示す文字列 */
	private String defaultNodeType;

	/**
	 * 一連の、ノードの配列のリスト
	 * 
	 * この配列のそれぞれの要素は、1番目の要素がノード要素を文字列・ハッシュマップで表現、
	 * 2番目の要素はノードを展開するかどうか（この値がtrueの場合、配下に要素があるノードの要素はその下位ノードが表示される）、
	 * さらに3番目の要素があれば、そこには子ノードのデータの配列が配置される。
	 */
	private List<Object[]> nodeData = new ArrayList<Object[]>();

	public String getDefaultNodeType() {
		return defaultNodeType;
	}

	public void setDefaultNodeType(String defaultNodeType) {
		this.defaultNodeType = defaultNodeType;
	}

	public List<Object[]> getNodeData() {
		return nodeData;
	}

	public void setNodeData(List<Object[]> nodeData) {
		this.nodeData = nodeData;
	}

	/**
	 * トップレベルのノードを追加します。
	 * 
	 * @param nodeData ノードのデータ
	 */
	public void addTopLevelNode(Object[] nodeData) {
		// Appends to whatever list is currently set, including one passed to setNodeData.
		this.nodeData.add(nodeData);
	}

	/**
	 * ノードのデータを生成します。
	 * 
	 * @param label ラベル文字列
	 * @param children 子ノードの配列（nullの場合、このノードは子ノードを持てない）
	 * @param props ノードが保持する任意の文字列プロパティ（2つの連続する要素をプロパティ名とプロパティ値のセットとみなします）
	 */
	public Object[] makeNodeData(String label, boolean expanded, Object[][] children, String... props) {
		// For example, makeNodeData("A", true, null, "nodeValue", "7") gives [{label=A,
		// nodeValue=7}, true].
		Object nodeProps = label;
		if (props.length > 0) {
			Map<String, String> propMap = new HashMap<String, String>();
			propMap.put(PROP_LABEL, label);
			// props are read in name/value pairs. An odd count throws
			// ArrayIndexOutOfBoundsException at the last name, and a pair named "label" replaces
			// the label put first.
			for (int i = 0; i < props.length; i = i + 2) {
				propMap.put(props[i], props[i + 1]);
			}
			nodeProps = propMap;
		}
		// Null children gives a two-element array, while any non-null array, even an empty one,
		// becomes the third element.
		if (children == null) {
			return new Object[] { nodeProps, expanded };
		} else {
			return new Object[] { nodeProps, expanded, children };
		}
	}
}
