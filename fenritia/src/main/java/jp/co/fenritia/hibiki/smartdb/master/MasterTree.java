/*
 * Builds a tree of join paths that starts at a Master's main table. Each child is a table reached
 * through a foreign key: either a parent foreign-key column pointing at another table's primary
 * key, or another table's foreign-key column pointing at the parent's primary key. The constructor
 * expands the tree depth-first up to MAX_TREE_DEPTH. Each path carries its own set of master keys
 * already expanded, which stops cycles. It then gives every node an alias m1, m2, … in iterator
 * order, and toJSON and dumpAsciiTree print those aliases.
 */
package jp.co.fenritia.hibiki.smartdb.master;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.hibiki.smartdb.tree.IterableTree;
import jp.co.fenritia.hibiki.smartdb.tree.TreeNode;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
* マスター構成木
*/
public class MasterTree extends IterableTree<MasterTableJoinInfo> {
	/**
	 * トラバースする最大の深さ
	 */
	private static final int MAX_TREE_DEPTH = 5;
	
	/**
	 * コンストラクタ
	 * @param master マスター構成
	 */
	MasterTree(Master master) {
		// Without a main table the root is null, and the constructor returns before building
		// anything.
		super((master.getMainTable() != null) 
				? new MasterTableJoinInfo(master.getMainTable()) : null);
		
		int maxDepth = MAX_TREE_DEPTH;
		
		TreeNode<MasterTableJoinInfo> rootNode = rootNode();
		if (rootNode == null) {
			return;
		}
		Set<String> maskingMasterKeys = Sets.newHashSet();
		// The mask starts empty, so the root table itself is expanded.
		makeChildren(master, rootNode, maskingMasterKeys, maxDepth);
		
		Iterator<MasterTableJoinInfo> it = getDataIterator();
		// The first item the data iterator returns gets m1, the second m2, and so on, so the
		// aliases are unique within the tree.
		int uniqNum = 0;
		while (it.hasNext()) {
			MasterTableJoinInfo data = it.next();
			uniqNum++;
			data.setAlias(String.format("m%d", uniqNum));
		}
	}
	
	/**
	 * 子要素を生成する
	 * @param master マスター構成
	 * @param node ノード
	 * @param maskingMasterKeys マスターキー集合
	 * @param maxDepth 最大の深さ
	 */
	private void makeChildren(Master master,
			TreeNode<MasterTableJoinInfo> node,
			Set<String> maskingMasterKeys, int maxDepth) {
		
		// A node whose depth equals maxDepth is left as a leaf, which caps how far each path
		// grows.
		if (node == null || node.getDepth() == maxDepth) {
			return;
		}

		MasterTable leftTable = node.getData().getTable();
		if (leftTable == null) {
			return;
		}
		String masterKey = leftTable.getMasterKey();
	
		// This catches children that are the same table as their parent, for example a
		// self-referencing foreign key. Such a child was added, because its key was not yet in the
		// mask, but the recursion passes the parent's key in passExhaustedMasterKeys, so the child
		// is not expanded further.
		if (maskingMasterKeys.contains(masterKey)) {
			return;
		}
		
		// left => rightが外部参照に対して結合する場合
		List<MasterTableColumn> leftColumns = leftTable.getFkeyColumns();
		for (MasterTableColumn leftColumn : leftColumns) {
			String leftKey = leftColumn.getFkey();
			// Every foreign key of the left table must name a table that exists and has a primary
			// key column, since neither result is checked for null.
			MasterTable rightTable = master.getMasterTable(leftKey);
			MasterTableColumn rightColumn = rightTable.getPrimaryKeyColumn();
			// 循環参照を除外する
			if (maskingMasterKeys.contains(rightColumn.getMasterKey())) {
				continue;
			}
			MasterTableJoinInfo.ColumnEdge columnEdge =
					new MasterTableJoinInfo.ColumnEdge(leftColumn, rightColumn);
			node.addChild(new TreeNode<MasterTableJoinInfo>(
					new MasterTableJoinInfo(rightTable, columnEdge)));
		}
		
		// left => rightが外部参照される場合
		MasterTableColumn leftColumn = leftTable.getPrimaryKeyColumn();
		// This is the reverse direction: the foreign-key columns in other tables that reference
		// this table. In each such edge, this table's primary key is the left column.
		List<MasterTableColumn> rightColumns = master.getFkeyColumns(masterKey);
		for (MasterTableColumn rightColumn : rightColumns) {
	
			// 循環参照を除外する
			if (maskingMasterKeys.contains(rightColumn.getMasterKey())) {
				continue;
			}
			MasterTable rightTable = master.getMasterTable(rightColumn.getMasterKey());
			MasterTableJoinInfo.ColumnEdge columnEdge =
					new MasterTableJoinInfo.ColumnEdge(leftColumn, rightColumn);
			node.addChild(new TreeNode<MasterTableJoinInfo>(
					new MasterTableJoinInfo(rightTable, columnEdge)));
		}
		
		// 次のパスの途中で消費されたnodeを除外する
		Set<String> passExhaustedMasterKeys = Sets.newHashSet(maskingMasterKeys);
		passExhaustedMasterKeys.add(masterKey);
		
		if (!node.isLeaf()) {
			for (TreeNode<MasterTableJoinInfo> child : node.getChildren()) {
				makeChildren(master, child, passExhaustedMasterKeys, maxDepth);
			}
		}
	}
	
	/**
	 * 再帰的にマスター構成順序のJSON（JavaScript Object）を生成する
	 * @param node ノード
	 * @return json JSONデータ
	 */
	private JSONObject makeNodeJson(TreeNode<MasterTableJoinInfo> node) {
		// The "children" key is added only when getChildren returns non-null, and each child is
		// converted recursively in list order.
		JSONObject json = node.getData().toJSON();
		List<? extends TreeNode<MasterTableJoinInfo>> children 
			= node.getChildren();
		if (children != null) {
			List<JSONObject> arrayList = new ArrayList<JSONObject>();
			for (TreeNode<MasterTableJoinInfo> child : children) {
				JSONObject cJson = this.makeNodeJson(child);
				arrayList.add(cJson);
			}
			json.put("children", arrayList);
		}
		return json;
	}

	/**
	 * マスター構成順序のJSON（JavaScript Object）を出力する
	 * @return JSONデータ
	 */
	public JSONObject toJSON() {
		TreeNode<MasterTableJoinInfo> rootNode = this.rootNode();
		if (rootNode == null) {
			return new JSONObject();
		}
		JSONObject json = makeNodeJson(rootNode);
		return json;
	}
	
	/**
	 * Asciiで構成木を表示する。
	 * @return Ascii構成木
	 */
	public String dumpAsciiTree() {
		List<String> lines = Lists.newArrayList();
		for (TreeNode<MasterTableJoinInfo> node : this) {
			// Each line is indented with one tab fewer than the node depth.
			String indent = StringUtils.repeat("\t", node.getDepth() - 1);
			MasterTableJoinInfo data = node.getData();
			StringBuilder sb = new StringBuilder();
			MasterTableJoinInfo.ColumnEdge edge = data.getColumnEdge();
			if (edge != null) {
				MasterTableColumn column = edge.getLeftColumn();
				// The ● mark means a primary key position above zero and the ○ mark means a
				// foreign key, and a column can show both.
				if (column.getPkPosition() != null && column.getPkPosition() > 0) {
					sb.append("●");
				}
				if (column.getFkey() != null) {
					sb.append("○");
				}
				sb.append(' ').append(column.getColumnName());
				sb.append(" --- ");
				column = edge.getJoinColumn();
				if (column.getPkPosition() != null && column.getPkPosition() > 0) {
					sb.append("●");
				}
				if (column.getFkey() != null) {
					sb.append("○");
				}
				sb.append(' ').append(column.getColumnName());
				sb.insert(0, " (");
				sb.append(')');
			}
			// A line reads like "m2 ORDERS (● ID --- ○ CUST_ID)" after its indent, and the root,
			// which has no edge, prints only its alias and master key.
			lines.add(String.format("%s%s %s%s",
					indent, data.getAlias(), data.getTable().getMasterKey(), sb.toString()));
		}
		// Lines are joined with '\n' and no newline follows the last line.
		return StringUtils.join(lines, '\n');
	}
}
