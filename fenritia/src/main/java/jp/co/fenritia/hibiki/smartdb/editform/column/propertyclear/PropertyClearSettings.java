/*
 * Records which column properties to clear, chosen from size, style and color. setClearTargets
 * keeps the raw names and parses them into an EnumSet, and include, isEmpty and toString read that
 * set.
 */
package jp.co.fenritia.hibiki.smartdb.editform.column.propertyclear;

import java.util.EnumSet;

public class PropertyClearSettings {

    public enum ClearTarget{
        size,style,color
    }

    private String[] clearTargets = null;
    private EnumSet<ClearTarget> clearTargetsSet = EnumSet.noneOf(ClearTarget.class);

    public String[] getClearTargets() {
        return clearTargets;
    }

    public void setClearTargets(String[] clearTargets) {
        this.clearTargets = clearTargets;
        if(clearTargets != null) {
            this.clearTargetsSet.clear();
            for(final String target : clearTargets) {
                // valueOf is case-sensitive and throws IllegalArgumentException on an unknown name
                // (NullPointerException on a null element), leaving the set cleared and partly
                // filled. A null array skips this loop and keeps the previous set.
                this.clearTargetsSet.add(ClearTarget.valueOf(target));
            }
        }
    }

    /**
     * クリアタイプが対象に含まれるかを判定します。<br>
     * @param target クリアタイプ
     * @return 対象に含まれる場合はtrue
     */
    public boolean include(final ClearTarget target) {
        return this.clearTargetsSet.contains(target);
    }

    /**
     * クリアタイプが一つも含まれていないかを判定します。<br>
     * @return クリアタイプが一つも含まれていない場合はtrue
     */
    public boolean isEmpty() {
        return this.clearTargetsSet.isEmpty();
    }

    @Override
    public String toString() {
        return this.clearTargetsSet.toString();
    }
}
