/*
 * Models which form items feed the automatic calculation of which others, as a directed graph. It
 * holds one vertex per item and an edge from each referenced item to the auto-calculate item that
 * reads it. The cabinet constructor adds the vertices, then addEdges finds references by parsing
 * each item's expression and, for filter-based items, by reading the chosen data filters. Callers
 * then query the graph: getSubGraphByEndVertices narrows it to what given items depend on,
 * deleteCyclicItems strips loops and everything downstream of them, and getCalculateOrderList
 * yields auto-calculate items with each one placed after what it reads.
 */
package jp.co.fenritia.hibiki.smartdb.graph;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.service.SmartdbUtil;
import jp.co.fenritia.insuite.smartcab.DataFilter;
import jp.co.fenritia.insuite.smartcab.DataFilterRecord;
import jp.co.fenritia.insuite.smartcab.DynaChangeableItem;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.FormItem;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.SmartCabinetException;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.AbstractFormItem;
import jp.co.fenritia.insuite.smartcab.impl.AutoCalculateItem;
import jp.co.fenritia.insuite.smartcab.impl.NullItem;
import jp.co.fenritia.insuite.smartcab.impl.ReferenceUtil;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ASTCompile;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeGenerator;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.CodeReferenceItemsVisitor;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ItemNotFoundException;
import jp.co.fenritia.insuite.smartcab.impl.dyna.expression.ParseException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgrapht.alg.CycleDetector;
import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.alg.cycle.JohnsonSimpleCycles;
import org.jgrapht.graph.EdgeReversedGraph;
import org.jgrapht.traverse.DepthFirstIterator;
import org.jgrapht.traverse.TopologicalOrderIterator;

/**
 * スマートDB 項目グラフ
 *
 * 項目相互関係グラフモデル
 */
public class FormItemGraph extends SimpleDirectedGraph<FormItemVertex, FormItemEdge> {

    private static Log log = LogFactory.getLog(FormItemGraph.class);
    /** シリアル番号 */
    private static final long serialVersionUID = -7388350493175225479L;

    /**
     * These are the keys into each map from getAvailableSortedFilterExpressionMapList: the first
     * holds comma-separated filter ids, the second the expression text.
     */
    protected static final String FILTEREXPRESSION_FILTERS = "filterSelector";
    protected static final String FILTEREXPRESSION_EXPRESSION = "filterExpression";

    /**
     * Holds the cabinet's filters. It stays null until the first getAllFilters call and is reused
     * for the rest of this graph's building.
     */
    private List<? extends DataFilter> allFilters;

    /**
     * 項目相互関係グラフモデルを作成
     */
    public FormItemGraph() {
        // Builds an empty graph; getSubGraphByEndVertices and graphDeepCopy fill one of these with
        // vertices and edges taken from this graph.
        super(FormItemEdge.class, false, true);
    }

    /**
     * 項目相互関係グラフモデルを作成
     *
     * @param cabinet SmartCabinet
     * @throws FormItemGraphException 項目相互関係グラフモデル構築時のException
     */
    public FormItemGraph(@Nonnull SmartCabinet cabinet) throws FormItemGraphException {
        this(cabinet, cabinet.getForm());
    }

    /**
     * 項目相互関係グラフモデルを作成
     *
     * @param cabinet SmartCabinet
     * @param form SmartForm
     * @throws FormItemGraphException 項目相互関係グラフモデル構築時のException
     */
    public FormItemGraph(@Nonnull SmartCabinet cabinet, @Nonnull SmartForm form) throws FormItemGraphException {

        this();

        List<FormItem> itemList = getItems(form);

        // 項目頂点を作成して設定する
        for (FormItem item : itemList) {
            // 子フォーム項目・Null項目・IDが9001の項目を除く
            if(!StringUtils.equals(item.getTypeDescriptor(), "SubForm")
                    && !"Null".equals(item.getTypeDescriptor()) && item.getId() != Binder.COMMENT_AREA_ITEM_ID){
                // Items of type SubForm or Null and the comment area item get no vertex, so
                // addEdgeForGraph later ignores any reference to or from them.
                addVertex(new FormItemVertex(item));
            }
        }

        // ソース項目が存在しない場合
        if (vertexSet().isEmpty()) {
            // With no vertices there is nothing to connect, so the expression and filter work in
            // addEdges is skipped.
            return ;
        }
        // 項目関係エッジを追加して設定する
        try {
            addEdges(cabinet, form);
        } catch (SmartCabinetException | IOException | ParseException e) {
            // Parse, IO and cabinet failures all surface as one FormItemGraphException, so a
            // caller never receives a partly built graph.
            throw new FormItemGraphException("Graph model building failure !");
        }
    }

    /**
     *項目一覧を取得する
     *
     * @param form フォーム
     * @return　項目一覧
     */
    private List<FormItem> getItems(SmartForm form) {

        List<FormItem> itemList = form.getItemListWithContainerItem();
        // 明細セクションのセッションの項目を処理対象に追加
        for (FormBlock block : form.getBlockList().getList()) {
            if (SmartdbUtil.isListTypeBlock(block)) {
                // The items of every list-type block are appended to the list the form returns, so
                // items inside those sections also get vertices and can be matched as references.
                itemList.addAll(block.getFormItems());
            }
        }
        return itemList ;
    }

    /**
     * 項目関係の存在を判断する
     *
     * @param sourceItem 項目関係の源となるソース項目
     * @param targetItem 項目関係の終点ともなるターゲット項目
     * @return true：対象項目関係が存在する
     * false：対象項目関係が存在しない
     */
    public boolean isConnected(FormItem sourceItem, FormItem targetItem) {

        // Both items must have vertices, matched by equals through getVertex; an item that was
        // excluded or removed gives false.
        FormItemVertex sourceVertex = getVertex(sourceItem);
        FormItemVertex targetVertex = getVertex(targetItem);

        if (sourceVertex == null || targetVertex == null) {
            return false;
        }
        // Dijkstra returns null when no path exists. Edges run from a referenced item to the item
        // that reads it, so true means targetItem depends on sourceItem directly or through other
        // items.
        return null != DijkstraShortestPath.findPathBetween(this, sourceVertex, targetVertex);
    }

    /**
     * 終点項目により、サクグラフを取得する
     *
     * @param calTargetItemList 終点項目一覧
     * @return　終点項目まで向かう関係を含むサブグラフ
     * @throws FormItemGraphException
     */
    public FormItemGraph getSubGraphByEndVertices(List<FormItem> calTargetItemList) throws FormItemGraphException {

        // 対象となる項目を持ってない場合
        if (calTargetItemList == null || calTargetItemList.isEmpty()) {

            // With no target items, the whole graph is returned as a copy that shares the same
            // vertex and edge objects.
            return graphDeepCopy();
        }

        // 自動CAL項目に影響する項目グループ
        Set<FormItemVertex> subGraphVertexSet = Sets.newHashSet();

        // 指定された項目まで向かう項目一覧
        for (FormItem targetItem : calTargetItemList) {

            FormItemVertex targetVertex = getVertex(targetItem);

            // A target without a vertex, such as an excluded or cycle-deleted item, adds nothing.
            if (targetVertex == null) {
                continue;
            }

            // Walking the reversed graph from the target reaches every item whose value flows into
            // it, and the walk includes the target itself. For A→B→C with target C, this gives {A,
            // B, C}.
            subGraphVertexSet.addAll(getRelevantVertexSetTo(targetVertex));
        }

        // サクグラフを作成
        FormItemGraph subGraph = new FormItemGraph();
        // Every walk contains its start vertex, so the set is empty only when no target had a
        // vertex; the result is then an empty graph.
        if (subGraphVertexSet.isEmpty()) {


            return subGraph;
        }

        // 項目位置点を追加して設定する
        for (FormItemVertex vertex : subGraphVertexSet) {

            subGraph.addVertex(vertex);
        }
        // 指定された項目位置点を追加して設定する
        for (FormItem item : calTargetItemList) {

            FormItemVertex vertex = getVertex(item);

            // subGraphVertexSet already holds each of these vertices, since every walk above
            // starts at its target.
            if (vertex != null) {

                subGraph.addVertex(vertex);
                subGraphVertexSet.add(vertex);
            }
        }

        // サクグラフを追加して設定する
        // スマートCAB項目関係エッジを取得する
        Set<FormItemEdge> allEdgeSet = edgeSet();
        for (FormItemEdge edge : allEdgeSet) {

            FormItemVertex edgeSourceVertex = getEdgeSource(edge);
            FormItemVertex edgeTargetVertex = getEdgeTarget(edge);

            // An edge is copied only when both its ends are kept. The same edge objects are
            // reused, so their stored endpoints stay valid for getEdge and equals.
            if (subGraphVertexSet.contains(edgeSourceVertex) && subGraphVertexSet.contains(edgeTargetVertex)) {

                subGraph.addEdge(edgeSourceVertex, edgeTargetVertex, edge);
            }
        }

        return subGraph;
    }

    /**
     * ループ項目一覧を削除
     *
     * @return 削除ルート項目
     */
    public List<FormItem> deleteCyclicItems() {

        Set<FormItemVertex> removeTargetVertices = Sets.newHashSet();
        // ループ項目一覧
        Set<FormItemVertex> cyclicVertices = findCycles();
        removeTargetVertices.addAll(cyclicVertices);
        // ループ項目により、影響される項目一覧(ループ項目を含む)を対象に追加
        for (FormItemVertex vertex : cyclicVertices) {

            // A forward walk from each looping vertex adds every item that reads from it, directly
            // or not. In the example C joins, giving {A, B, C}, because C depends on a looping
            // item.
            removeTargetVertices.addAll(Sets.newHashSet(new DepthFirstIterator<FormItemVertex, FormItemEdge>(this, vertex)));
        }

        for (FormItemVertex vertex : removeTargetVertices) {

            // Vertices are removed only after all walks end, so no walk runs over a graph that is
            // being changed.
            removeVertex(vertex);
        }

        // 削除ルート項目
        List<FormItem> cyclicTargetItemList = Lists.newArrayList(Iterators.transform(removeTargetVertices.iterator(), new Function<FormItemVertex, FormItem>() {
            @Override
            public FormItem apply(FormItemVertex input) {
                // ルート項目頂点から項目を取得する
                return input.getFormItem();
            }
        }));

        return cyclicTargetItemList;
    }

    /**
     * 自動計算順序を取得する
     *
     * @return 自動計算順序
     * @throws FormItemGraphException ループがある場合、Exception
     */
    public List<FormItem> getCalculateOrderList() throws FormItemGraphException {

        // A topological order is defined only for a graph without cycles. A graph after
        // deleteCyclicItems passes this check, because every looping vertex is gone.
        if (detectCycles()) {

            throw new FormItemGraphException("Since the loop is present, the calculation is interrupted.");
        }

        // 計算順グラフより、計算実行順項目一覧を取得する
        TopologicalOrderIterator<FormItemVertex, FormItemEdge> calculateableIterator = new TopologicalOrderIterator<FormItemVertex, FormItemEdge>(this);

        // Each vertex comes after every vertex with an edge into it, so an item follows all the
        // items it reads: for A→B→C the order is A, B, C.
        List<FormItem> calculateItems = Lists.newArrayList(Iterators.transform(calculateableIterator, new Function<FormItemVertex, FormItem>() {
            @Override
            public FormItem apply(FormItemVertex input) {
                // ルート項目頂点から項目を取得する
                return input.getFormItem();
            }
        }));

         // 自動CAL項目のみ残す
        List<FormItem> calculateSortList = Lists.newArrayList();
        // Only DynaChangeableItem instances stay, and an AutoCalculateItem stays only while
        // isUseAutoCalculate is true. Dropped items have still shaped the order of the items that
        // remain.
        for(FormItem item : calculateItems) {
            if(!(item instanceof DynaChangeableItem)) {
                continue;
            } else if((item instanceof AutoCalculateItem && ((AbstractFormItem)item).isUseAutoCalculate() == false)) {
                continue;
            } else {
             // 自動計算対象の項目を追加する
                calculateSortList.add(item);
            }
        }
        return calculateSortList;
    }
   /**
     * 循環参照を検出する
     *
     * @return true:ループが検出された場合，false:ループを検出できない場合
     */
    public boolean detectCycles() {

        // Answers only whether any cycle exists, without listing its vertices.
        return new CycleDetector<FormItemVertex, FormItemEdge>(this).detectCycles();
    }

    /**
     * 循環ルートを取得する
     *
     * @return 循環ルート一覧
     */
    public List<List<FormItemVertex>> getCycles() {

        // Lists each elementary cycle as its vertex sequence; a vertex on several cycles appears
        // in each of them.
        return new JohnsonSimpleCycles<FormItemVertex, FormItemEdge>(this).findSimpleCycles();
    }

    /**
     * ループ項目が存在する場合、ループ項目一覧を取得する
     *
     * @return ループ項目一覧
     */
    private Set<FormItemVertex> findCycles() {

        return new CycleDetector<FormItemVertex, FormItemEdge>(this).findCycles();
    }

    /**
     * 指定された項目まで向かうの項目一覧を取得する
     *
     * @param targetVertex 目的項目位置点
     * @return 指定された項目まで向かう項目位置点一覧
     */
    private Set<FormItemVertex> getRelevantVertexSetTo(FormItemVertex targetVertex) {

        // EdgeReversedGraph is a view with every edge flipped, so a depth-first walk from the
        // target follows references backward. The walk starts only from the given vertex and
        // includes it.
        return Sets.newHashSet(new DepthFirstIterator<FormItemVertex, FormItemEdge>(new EdgeReversedGraph<FormItemVertex, FormItemEdge>(this), targetVertex));
    }

    /**
     * 項目相互関係グラフモデルのコピーを行なう
     *
     * @return 項目相互関係グラフのモデルのコピー
     * @throws FormItemGraphException の処理時のException
     */
    private FormItemGraph graphDeepCopy() throws FormItemGraphException {

        // The new graph has its own structure but holds the same vertex and edge objects. Removing
        // a vertex from the copy leaves this graph intact, while the items and edges themselves
        // are shared.
        FormItemGraph cloneGraph = new FormItemGraph();

        // 項目位置点を追加して設定する
        for (FormItemVertex vertex : vertexSet()) {

            cloneGraph.addVertex(vertex);
        }

        // クローンを追加し、設定する
        // スマートCAB項目関係エッジを取得する
        for (FormItemEdge edge : edgeSet()) {

            cloneGraph.addEdge(getEdgeSource(edge), getEdgeTarget(edge), edge);
        }

        return cloneGraph;
    }

    /**
     * 項目関係グラフの構築を行なう
     * @param cabinet SmartCabinet
     * @param form フォーム
     * @throws IOException
     * @throws ParseException
     * @throws SmartCabinetException
     */
    private void addEdges(SmartCabinet cabinet, SmartForm form) throws IOException, ParseException, SmartCabinetException {

        List<FormItem> itemList = getItems(form);
        // 自動CAL項目をフィルタリングする
        ImmutableList<FormItem> autoCalculateItemList = FluentIterable.from(itemList).filter(new Predicate<FormItem>() {
            @Override
            public boolean apply(FormItem input) {
                return ReferenceUtil.isAutoCalculateItem(input);
            }
        }).toList();

        // With no such items, the graph keeps its vertices and has no edges.
        if (autoCalculateItemList.isEmpty()) {

            return;
        }

        // 自動CAL項目数だけループする
        for (FormItem item : autoCalculateItemList) {

            // 式が設定されている場合
            if (!StringUtils.isEmpty(((AbstractFormItem)item).getExpression())) {

                // 式によっての項目関係を計算する
                List<FormItem> expItemList = getRefernceItemListFromExp(item, ((AbstractFormItem)item).getExpression(), form);

                // 項目関係のエッジを設定する
                addEdgeForGraph(item, expItemList);
            } else {

                // データフィルタ条件により、項目の関係を確立する
                List<Map<String, String>> filterExpList = ((AbstractFormItem)item).getAvailableSortedFilterExpressionMapList();
                // Without a main expression, each filter expression map adds its own edges, so the
                // item is linked to the references from every map, not only the first.
                for (Map<String, String> filterExpMap : filterExpList) {

                    String filterIds = filterExpMap.get(FILTEREXPRESSION_FILTERS);
                    String exp = filterExpMap.get(FILTEREXPRESSION_EXPRESSION);

                    if (StringUtils.isEmpty(filterIds)) {

                        // A map with no filter ids contributes only the items named in its
                        // expression.
                        List<FormItem> expItemList = getRefernceItemListFromExp(item, exp, form);
                        // 項目関係のエッジを設定する
                        addEdgeForGraph(item, expItemList);
                        continue;
                    }

                    // 選択されたフィルター条件より、対象項目一覧を取得する
                    List<FormItem> filterItemList = getConnectedItemListFromFilter(getAllFilters(cabinet), filterIds, form);
                    // フィルタリング式より、対象項目一覧を取得する
                    List<FormItem> expItemList = getRefernceItemListFromExp(item, exp, form);
                    // removeAll then addAll keeps one copy of an item named by both sources:
                    // filter items [A, B] and expression items [B, C] become [A], then [A, B, C].
                    filterItemList.removeAll(expItemList);
                    filterItemList.addAll(expItemList);

                    // 項目関係のエッジを設定する
                    addEdgeForGraph(item, filterItemList);
                }
            }
        }
    }

    /**
     * ソース項目と目的項目により、項目関係エッジを設定する
     * @param item 自動計算項目
     * @param referedItemList ソース項目一覧
     */
    private void addEdgeForGraph(FormItem item, List<FormItem> referedItemList) {

        // Here vertices are matched to items by id, not by equals as in getVertex, with a linear
        // scan for the target and for each source.
        Set<FormItemVertex> vertexSet = vertexSet();

        // 自動計算項目から頂点を取得
        FormItemVertex target = null;
        for (FormItemVertex vertex : vertexSet) {

            if (vertex.getFormItem().getId() == item.getId()) {

                target = vertex;
                break;
            }
        }

        // referedItemListよりEDGEを設定する
        for (FormItem sourceItem : referedItemList) {

            // ソース項目に対応する頂点を取得する
            FormItemVertex source = null;
            for (FormItemVertex vertex : vertexSet) {

                if (vertex.getFormItem().getId() == sourceItem.getId()) {

                    source = vertex;
                    break;
                }
            }

            // エッジを設定する
            if (source != null && target != null) {

                // An item with no vertex, such as a SubForm item, yields no edge. A non-null
                // returned edge gets its endpoints stored so that getEdge and equals can read them
                // from the edge.
                FormItemEdge edge = addEdge(source, target);
                if(edge != null){
                    edge.setSourceVertex(source);
                    edge.setTargetVertex(target);
                }
            }
        }
    }

    /**
     * 項目位置点を取得
     * @param item 項目
     * @return 項目位置点
     */
    public FormItemVertex getVertex(FormItem item) {

        // Linear search comparing the stored item with equals; it returns null when no vertex
        // holds an equal item.
        Set<FormItemVertex> vertexSet = vertexSet();

        for (FormItemVertex vertex : vertexSet) {

            if (vertex.getFormItem().equals(item)) {

                return vertex;
            }
        }

        return null;
    }

    /**
     * 対象項目関係エッジを取得
     * @param sourceItem ソース項目
     * @param targetItem 目的項目
     * @return 項目関係エッジ
     */
    public FormItemEdge getEdge(FormItem sourceItem, FormItem targetItem) {

        // Reads the endpoints stored in each edge rather than asking the graph, so only edges
        // created by addEdgeForGraph, or copied from them, can match. It returns the first match
        // or null.
        for (FormItemEdge edge : edgeSet()) {

            if (edge.getSourceVertex().getFormItem().equals(sourceItem) && edge.getTargetVertex().getFormItem().equals(targetItem)) {
                return edge;
            }
        }

        return null;
    }
    /**
     * Collects the form items that the chosen data filters refer to in their records, as extra
     * sources for a filter-based auto-calculate item.
     */
    private List<FormItem> getConnectedItemListFromFilter(final List<? extends DataFilter> allFilters, String filterIds, SmartForm form) {

        List<FormItem> connItemList = Lists.newArrayList();

        if (allFilters.isEmpty()) {

            return connItemList;
        }

        // 対象フィルターとの関連項目を取得する
        final String filterIdArray[] = StringUtils.split(filterIds, ",");
        // Ids are compared as exact strings against each filter's id. StringUtils.split drops
        // empty tokens, so "3,,5" selects filters 3 and 5.
        ImmutableList<? extends DataFilter> selectedFilterList = FluentIterable.from(allFilters).filter(new Predicate<DataFilter>() {
            @Override
            public boolean apply(DataFilter input) {
                return ArrayUtils.contains(filterIdArray, String.valueOf(input.getId()));
            }
        }).toList();

        if (selectedFilterList.isEmpty()) {

            return connItemList;
        }

        // ソース値となる項目を一覧に設定する
        for (DataFilter filter : selectedFilterList) {

            List<DataFilterRecord> filterRecordList = filter.getFilterRecordList();
            for (DataFilterRecord fd : filterRecordList) {
                FormItem filterItem = fd.getFormItem();
                if (filterItem != null && !connItemList.contains(filterItem)) {
                    // Each record's item is looked up in the form by id, so the list holds the
                    // form's own instances for addEdgeForGraph to match by id. Missing items and
                    // NullItem results are skipped.
                    FormItem formItem = form.findItem(filterItem.getId());
                    if(formItem != null && !(formItem instanceof NullItem)) {
                        connItemList.add(formItem);
                    }
                }
            }
        }

        return connItemList;
    }
    /**
     * Turns an expression into the form items it names, in the order of getItems. An empty
     * expression, or one that fails to parse, gives an empty list, so the item gets no edges from
     * it.
     */
    private List<FormItem> getRefernceItemListFromExp(FormItem item, String exp, SmartForm form) throws IOException, ParseException {

        if (StringUtils.isEmpty(exp)) {

            return Lists.newArrayList();
        }

        // 式によりの項目IDを取得する
        final Set<Integer> itemIds = markItemInExpression(item, exp, form);

        // 対象項目IDにより、項目一覧を取得
        List<FormItem> itemList = getItems(form);
        return Lists.newArrayList(Iterables.filter(itemList, new Predicate<FormItem>() {
            @Override
            public boolean apply(FormItem input) {
                return itemIds.contains(input.getId());
            }
        }));
    }

    /**
     * Parses the expression with the generated parser and lets CodeReferenceItemsVisitor collect
     * the ids of the items it refers to.
     */
    private Set<Integer> markItemInExpression(FormItem item, String expression, SmartForm form) throws IOException {
        // マーキング処理
        if (expression != null && expression.length() > 0) {
            try (InputStream in = IOUtils.toInputStream(expression)) {
                CodeReferenceItemsVisitor visitor = new CodeReferenceItemsVisitor(form);
                ASTCompile compile = new CodeGenerator(in).Compile();
                compile.jjtAccept(visitor, form);
                return visitor.getReferenceItemIds();
            } catch (ItemNotFoundException e) {
              // A reference to an unknown item logs a warning, and any other failure logs an
              // error. Both fall through to the empty set below instead of stopping graph
              // building.
              log.warn(String.format("Expression analysis fails, %s. Form:%s, Item:%s, Expression:%s"
                  , e.getMessage(), form.getXmlFilename(), item.getId(), expression), e);
            } catch (Throwable e) {
              log.error(String.format("Expression analysis fails, %s. Form:%s, Item:%s, Expression:%s"
                  , e.getMessage(), form.getXmlFilename(), item.getId(), expression), e);
            }        
        }
        return Sets.newHashSet();
    }

    /**
     * 項目相互関係グラフのモデルを同じか？
     *
     * @param targetObject 目的グラフモデル
     * @return true：同じモデルだ，false：同じモデルではない
     */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean equals(Object targetObject) {

        // グラフのインスタンスを判断する
        if (!(targetObject instanceof FormItemGraph)) {

            return false ;
        }

        FormItemGraph targetGraph = (FormItemGraph)targetObject;

        // グラフ要素数の比較を行なう
        if (vertexSet().size() != targetGraph.vertexSet().size()) {

            return false ;
        }

        // グラフの線数を比較する
        if (edgeSet().size() != targetGraph.edgeSet().size()) {

            return false ;
        }

        // 頂点を比較する
        for (FormItemVertex vertex : vertexSet()) {

            // Vertices are matched by item equality, and every item of this graph must be found in
            // the target.
            FormItemVertex targetVertex = targetGraph.getVertex(vertex.getFormItem());

            if (targetVertex == null || !targetVertex.getFormItem().equals(vertex.getFormItem())) {

                return false;
            }
        }

        // 関係エッジを比較する
        for (FormItemEdge edge : edgeSet()) {

            // Edges are matched by the items stored in the edge objects, not by edge identity, so
            // two graphs built separately from the same form can compare equal.
            FormItemEdge targetEdge = targetGraph.getEdge(edge.getSourceVertex().getFormItem(), edge.getTargetVertex().getFormItem());
            if (targetEdge == null) {

                return false;
            }
        }

        return true;
    }

    /**
     * Loads the cabinet's filters once, so every filter-based item during construction reuses one
     * list. getConnectedItemListFromFilter returns an empty list when this list is empty.
     */
    private List<? extends DataFilter> getAllFilters(SmartCabinet cabinet) throws SmartCabinetException {
        // すべてのフィルターを取得して保存する
        if (allFilters == null) {
          allFilters = cabinet.getManager().getDataFilterFactory().getFiltersWithoutDelTypeRecord(cabinet);
        }
        return allFilters;
    }
}
