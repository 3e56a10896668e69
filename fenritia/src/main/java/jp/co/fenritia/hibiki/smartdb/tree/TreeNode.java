/*
 * A tree node holding a fixed payload, a parent link and a lazily created list of children;
 * addChild sets both links together. Sibling and ancestor lookups search the parent's children
 * list. IterableTree's iterators move through the tree with the package-private navigation
 * helpers.
 */
package jp.co.fenritia.hibiki.smartdb.tree;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class TreeNode<T> {
    private TreeNode<T> parent;
    /**
     * Stays null until the first addChild, so a new node counts as a leaf.
     */
    private List<TreeNode<T>> children;
    private final T data;
    
    public TreeNode(T data) {
        this.data = data;
    }
    
    public TreeNode<T> getParent() {
        return parent;
    }
    public void setParent(TreeNode<T> parent) {
        this.parent = parent;
    }
    /**
     * Returns the live list, not a copy; remove() edits it directly.
     */
    public List<? extends TreeNode<T>> getChildren() {
        return children;
    }
    public void setChildren(List<TreeNode<T>> children) {
        this.children = children;
    }
    public T getData() {
        return data;
    }
    
    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }
    public boolean isRoot() {
        return parent == null;
    }
    
    public TreeNode<T> getFirstChild() {
        return children != null && !children.isEmpty() ? children.get(0) : null;
    }
    public TreeNode<T> getNextSibling() {
        if (parent == null) return null;
        // indexOf compares by identity here, since equals is not overridden; the last child has no
        // next sibling.
        List<TreeNode<T>> brothers = parent.children;
        int index = brothers.indexOf(this);
        return index >= 0 && index < brothers.size() - 1 ? brothers.get(index + 1) : null;
    }
    public TreeNode<T> getPrevSibling() {
        if (parent == null) return null;
        List<TreeNode<T>> brothers = parent.children;
        int index = brothers.indexOf(this);
        return index > 0 ? brothers.get(index - 1) : null;
    }
    /**
     * Climbs ancestors until one has a next sibling: for a node under B, where B is the last child
     * of A and A has next sibling D, the result is D.
     */
    TreeNode<T> getNearestParentNextSibling() {
        if (parent == null) return null;
        TreeNode<T> sibling = parent.getNextSibling();
        if (sibling != null) return sibling;
        return parent.getNearestParentNextSibling();
    }
    /**
     * Follows first children downward until it reaches a leaf or a first child already in used.
     */
    TreeNode<T> getFarthestFirstChildOrMyself(Set<TreeNode<T>> used) {
        TreeNode<T> child = getFirstChild();
        if (child != null && !used.contains(child)) {
            return child.getFarthestFirstChildOrMyself(used);
        } else {
            return this;
        }
    }
    
    public void addChild(TreeNode<T> node) {
        if (this.children == null) {
            children = Lists.newArrayList();
        }
        node.setParent(this);
        children.add(node);
    }
    
    /**
     * Detaches from the parent's list only; this node keeps its parent reference and its own
     * subtree.
     */
    public void remove() {
        if (parent != null) {
            List<? extends TreeNode<T>> siblings = parent.getChildren();
            siblings.remove(this);
        }
    }
    
    /**
     * The root has depth 1, its children 2, and so on.
     */
    public int getDepth() {
        int depth = 1;
        TreeNode<T> p = parent;
        while (p != null) {
            depth++;
            p = p.getParent();
        }
        return depth;
    }
}
