/*
 * Checks whether two lists hold the same elements in the same order, comparing each pair with
 * compareTo instead of equals. Two identical references, including two nulls, count as equal.
 */
package jp.co.fenritia.hibiki.imp.tools;

import java.util.List;

/**
 * リスト比較ツールクラス。
 * 比較はequalsを使用せず、リストアイテムを順番比較する
 * 
 */
public class ListComparator<T extends Comparable<T>> {

    public ListComparator() {

    }

    /**
     * リストが等しいかチェック
     *（要素が同じで順番が同じ場合はリストが等しいとみなす）
     *
     * @param l1 比較対象のリスト
     * @param l2 比較対象のリスト
     * @return 等しい場合true
     */
    public boolean isEqualList(List<T> l1, List<T> l2) {
        if (l1 == l2) return true;
        if ((l1 == null) || (l2 == null)) return false;
        if (l1.size() != l2.size()) return false;
        for (int i=0;i<l1.size();i++) {
            T o1 = l1.get(i);
            T o2 = l2.get(i);
            // Two null elements at the same index match. One null against a non-null element fails
            // before compareTo is reached.
            if (o1 == o2) continue;
            if ((o1 == null) || (o2 == null)) return false;
            if (o1.compareTo(o2) != 0) return false;
        }
        return true;
    }
}
