/*
 * Holds a directed link between two item vertices, from the item that is read to the item that
 * reads it. The graph stores the endpoints in the edge through the protected setters right after
 * adding it, so an edge can be matched by its items without asking the graph.
 */
package jp.co.fenritia.hibiki.smartdb.graph;

/**
 * スマートDB 項目エッジ
 *
 * 項目関係エッジ
 */
public class FormItemEdge{

    /** 関係の源となる項目頂点 */
    private FormItemVertex sourceVertex;
    /** 関係の目的となる項目頂点 */
    private FormItemVertex targetVertex;

    /**
     * Leaves both endpoints null until setSourceVertex and setTargetVertex are called.
     */
    public FormItemEdge() {
    }

    /**
     *初期化処理
     */
    public FormItemEdge(FormItemVertex source, FormItemVertex target) {
        sourceVertex = source;
        targetVertex = target;
    }

    /**
     * 関係の源となる項目頂点を取得する
     * @return 関係の源となる項目頂点
     */
    @SuppressWarnings("unused")
    public FormItemVertex getSourceVertex() {
        return sourceVertex;
    }

    /**
     * 関係の源となる項目頂点を設定する
     * @param sourceVertex 関係の源となる項目頂点
     */
    protected void setSourceVertex(FormItemVertex sourceVertex) {
        this.sourceVertex = sourceVertex;
    }

    /**
     * 関係の目的となる項目頂点を取得する
     * @return 関係の目的となる項目頂点
     */
    public FormItemVertex getTargetVertex() {
        return targetVertex;
    }

    /**
     * 関係の目的となる項目頂点を設定する
     * @param targetVertex 関係の目的となる項目頂点
     */
    protected void setTargetVertex(FormItemVertex targetVertex) {
        this.targetVertex = targetVertex;
    }

}
