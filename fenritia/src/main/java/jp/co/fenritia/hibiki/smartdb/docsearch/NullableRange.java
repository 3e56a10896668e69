package jp.co.fenritia.hibiki.smartdb.docsearch;

/**
 * @param <T> 範囲のタイプ
 */
public interface NullableRange<T> {

    /**
     * 他の範囲と重なるかのチェック
     * @param another 他の範囲
     * @return 重なっていない場合、true
     */
    boolean isNotOverlap(NullableRange<T> another);

    /**
     * 他の範囲と重なるかのチェック
     * @param another 他の範囲
     * @return 重なている場合、true
     */
    boolean isOverlap(NullableRange<T> another);

    /**
     * getter
     * @return 範囲の開始。nullの場合、マイナス無限大
     */
    T getMin();

    /**
     * getter
     * @return 範囲の終端。nullの場合、プラス無限大
     */
    T getMax();

    /**
     * @return マイナス無限大からプラス無限大の場合、trueとなる
     */
    boolean isUnlimited();

    /**
     * @return 空の範囲。具体的には、開始は終端を超える場合を指す
     */
    boolean isEmpty();

}
