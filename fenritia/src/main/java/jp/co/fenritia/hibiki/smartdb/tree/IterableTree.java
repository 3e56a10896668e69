/*
 * Walks a tree of TreeNode objects in pre-order or post-order, starting from a root node that the
 * constructor wraps around the given data. Pre-order is the default iteration and also backs the
 * data iterator, which yields each node's payload instead of the node. Post-order visits every
 * child before its parent and supports removal. reduceTree uses that removal to prune matching
 * leaves bottom-up, so a parent emptied of its children can be pruned in the same pass.
 */
package jp.co.fenritia.hibiki.smartdb.tree;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class IterableTree<T> implements Iterable<TreeNode<T>> {
    private final TreeNode<T> root;
    
    private static class PreOrderIterator<T> implements Iterator<TreeNode<T>> {
        private TreeNode<T> next;
        
        public PreOrderIterator(TreeNode<T> node) {
            this.next = node;
        }
        
        public boolean hasNext() {
            return next != null;
        }
        
        public TreeNode<T> next() {
            if (next == null) throw new NoSuchElementException();
            TreeNode<T> ret = next;
            // Moves to the first child, else the next sibling, else the next sibling of the
            // closest ancestor that has one; null from all three ends the walk.
            TreeNode<T> nextNode = next.getFirstChild();
            if (nextNode == null) nextNode = next.getNextSibling();
            if (nextNode == null) nextNode = next.getNearestParentNextSibling();
            next = nextNode;
            return ret;
        }
        
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
    private static class PostOrderIterator<T> implements Iterator<TreeNode<T>> {
        private TreeNode<T> next;
        /**
         * Nodes already returned; getFarthestFirstChildOrMyself stops its descent at a first child
         * found in this set.
         */
        private final Set<TreeNode<T>> used = Sets.newHashSet();
        private TreeNode<T> lastReturn;
        
        public PostOrderIterator(TreeNode<T> node) {
            // Iteration starts at the deepest node reached by following first children from the
            // root; a null root leaves the iterator empty.
            this.next = node != null ? node.getFarthestFirstChildOrMyself(used) : null;
        }
        
        public boolean hasNext() {
            return next != null;
        }
        
        public TreeNode<T> next() {
            if (next == null) throw new NoSuchElementException();
            // The return value is taken before the finally block advances next, so the caller gets
            // the current node while its successor is computed here. That successor is fixed
            // before any remove call, so removing the returned node keeps the position: it is the
            // next sibling's deepest first descendant if there is a sibling, else the parent,
            // whose children have all been returned by then.
            try {
                return next;
            } finally {
                lastReturn = next;
                used.add(lastReturn);
                TreeNode<T> sibling = lastReturn.getNextSibling();
                if (sibling != null) {
                    next = sibling.getFarthestFirstChildOrMyself(used);
                } else {
                    next = next.getParent();
                }
            }
        }
        
        public void remove() {
            // Valid once per next call; lastReturn is cleared afterwards, so a second remove
            // without next throws. Removing the root detaches nothing, as it has no parent.
            if (lastReturn == null) throw new NoSuchElementException();
            lastReturn.remove();
            used.remove(lastReturn);
            lastReturn = null;
        }
    }
    
    public IterableTree(T root) {
        // A null root leaves both iterators empty.
        this.root = root != null ? (new TreeNode<T>(root)) : null;
    }
    
    public TreeNode<T> rootNode() {
        return root;
    }
    
    public Iterator<TreeNode<T>> getPreOrderIterator() {
        return new PreOrderIterator<T>(root);
    }
    
    public Iterator<TreeNode<T>> getPostOrderIterator() {
        return new PostOrderIterator<T>(root);
    }
    
    public Iterator<T> getDataIterator() {
        final Iterator<TreeNode<T>> it = iterator();
        return new Iterator<T>() {
            public boolean hasNext() {
                return it.hasNext();
            }
            public T next() {
                return it.next().getData();
            }
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
    
    public Iterator<TreeNode<T>> iterator() {
        return getPreOrderIterator();
    }
    
    public void reduceTree(Predicate<? super TreeNode<T>> removeTreeNodePredicate) {
        Predicate<TreeNode<T>> isLeafPredicate = new Predicate<TreeNode<T>>() {
            public boolean apply(TreeNode<T> input) {
                return input.isLeaf();
            }
        };
        // Post-order makes pruning cascade: with A over B over C and the predicate true for B and
        // C, C is removed first, B is then a leaf when reached and is removed too, and A is tested
        // last.
        Iterators.removeIf(getPostOrderIterator(), 
                Predicates.and(removeTreeNodePredicate, isLeafPredicate));
    }
}
