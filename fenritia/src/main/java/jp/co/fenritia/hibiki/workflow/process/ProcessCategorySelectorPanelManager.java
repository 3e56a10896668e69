/*
 * Builds ProcessCategorySelectorPanel data from a category tree. The tree-taking overload finds
 * the selected node, or the top when the id is unknown, and walks parent ids upward to form the
 * path. It also lists the direct children and, in update mode, collects the locked category's
 * subtree. The other overload loads the tree, delegates, and adds a title substring search over
 * every node. Every lookup goes through the tree's cached viewable map.
 */
package jp.co.fenritia.hibiki.workflow.process;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * カテゴリパラメータの生成管理者。
 */
public class ProcessCategorySelectorPanelManager {
    /**
     * Compared null-safely with the operation mode; any other value, including null, skips the
     * put-down logic.
     */
    public static final String UPDATE_MODE = "update";

    public static ProcessCategorySelectorPanel loadCategoryPanelInstance(long categoryId, long oldId,
            Long lockId, String operationMode, ProcessCategory tree) {
        ProcessCategory node;
        node = loadProcessCategoryById(categoryId, tree);
        if (node == null)
            node = loadProcessCategoryById(ProcessCategory.rootId, tree);
        List<Long> parentCategoryPathIds = Lists.newArrayList();
        Map<Long, String> parentCategoryPathInfoMap = Maps.newHashMap();
        // Children and title come from the selected node before node is reused for the upward
        // walk.
        List<ProcessCategory> children = node.getChildren();
        String categoryTitle = node.getTitle();
        long parentId = ProcessCategory.rootId;
        // Selecting 5, whose parent is 3 and grandparent the top 0, gives parentId 3 and a path
        // collected as 3, 0, later reversed to 0, 3. Selecting the top gives parentId 0 and an
        // empty path.
        if (node.getId() != ProcessCategory.rootId) {
            parentId = node.getParentId();
            // 親カテゴリを取得
            node = loadProcessCategoryById(node.getParentId(), tree);
            while (node.getId() != ProcessCategory.rootId) {
                parentCategoryPathIds.add(node.getId());
                parentCategoryPathInfoMap.put(node.getId(), node.getTitle());
                node = loadProcessCategoryById(node.getParentId(), tree);
            }
            // The loop stops on the top node without adding it, so it is added here to end the
            // path.
            parentCategoryPathIds.add(node.getId());
            parentCategoryPathInfoMap.put(node.getId(), node.getTitle());
        } else {
            parentId = node.getId();
        }

        // In update mode, the locked category and all of its descendants are put-down targets.
        List<Long> putDownIds = Lists.newArrayList();
        // 「更新」のモード場合の対応
        if (StringUtils.equals(operationMode, UPDATE_MODE)) {
            ProcessCategory lockNode = loadProcessCategoryById(lockId, tree);
            if (lockNode != null) {
                putDownIds.add(lockId);
                List<ProcessCategory> lockChildren = lockNode.getChildren();
                if (lockChildren != null) {
                    for (ProcessCategory child : lockNode.getChildren()) {
                        putDownIds.add(child.getId());
                        // Each child and its whole subtree follow the locked id in depth-first
                        // order.
                        addDescendantIds(child, putDownIds);
                    }
                }
            }
        }

        // ルートからの順序に反転する
        parentCategoryPathIds = Lists.reverse(parentCategoryPathIds);

        List<Long> childrenIdList = Lists.newArrayList();
        Map<Long, String> childrenInfoMap = Maps.newHashMap();
        if (children != null) {
            for (ProcessCategory child : children) {
                childrenIdList.add(child.getId());
                childrenInfoMap.put(child.getId(), child.getTitle());
            }
        }
        return new ProcessCategorySelectorPanel(operationMode, categoryId, parentId, oldId,
                lockId, categoryTitle, putDownIds, parentCategoryPathIds,
                parentCategoryPathInfoMap, childrenIdList, childrenInfoMap);
    }

    public static ProcessCategorySelectorPanel loadCategoryPanelInstance(long categoryId,
            long oldId,
            Long lockId, String searchCondition, String operationMode) {

        ProcessCategory tree = ProcessCategoryManager.loadTree(null);

        ProcessCategorySelectorPanel panel  = loadCategoryPanelInstance(categoryId, oldId,
                lockId, operationMode, tree);

        // Blank or null search text leaves the search fields unset.
        if (StringUtils.isBlank(searchCondition)) {
            return panel;
        }

        // 検索結果
        Map<Long, String> searchResult = Maps.newHashMap();
        List<Long> putDownIds = Lists.newArrayList();

        long id;
        String names = "";
        // Every node of the loaded tree, itself included, is tested in depth-first order;
        // StringUtils.contains is false for a null title.
        for (ProcessCategory leaf : tree.getViewableList()) {
            if (StringUtils.contains(leaf.getTitle(), searchCondition)) {
                id = leaf.getId();
                List<String> pathTitles = Lists.newArrayList();
                ProcessCategory tempLeaf = leaf;
                // Walks up to id 0 collecting titles. In update mode, a match is put down when the
                // locked id is the node itself or any ancestor on this walk; locking 3 and
                // matching 5 under 3 puts down 5.
                while (tempLeaf.getId() != 0) {
                    pathTitles.add(tempLeaf.getTitle());
                    if (StringUtils.equals(operationMode, UPDATE_MODE)
                            && lockId == tempLeaf.getId()) {
                        putDownIds.add(id);
                    }
                    tempLeaf = loadProcessCategoryById(tempLeaf.getParentId(), tree);
                }
                pathTitles.add(tempLeaf.getTitle());
                // Titles were gathered from the node upward, so reversing gives top-first order.
                names = Joiner.on(">>").join(Lists.reverse(pathTitles));
                searchResult.put(id, names);
            }
        }
        panel.setPutDownSearchResultIds(putDownIds);
        panel.setSearchResultMap(searchResult);

        return panel;
    }

    public static ProcessCategory loadProcessCategoryById(long categoryId, ProcessCategory tree) {
        // Returns null when the id is not in the tree's viewable map.
        return tree.getViewableMap().get(categoryId);
    }

    /**
     * Adds the ids of every descendant of parent, not parent itself, in depth-first order.
     */
    private static void addDescendantIds(ProcessCategory parent, List<Long> ids) {
        List<ProcessCategory> kids = parent.getChildren();
        if (kids == null) {
            return;
        }
        for (ProcessCategory kid : kids) {
            ids.add(kid.getId());
            addDescendantIds(kid, ids);
        }
    }

}
