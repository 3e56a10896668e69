/*
 * Loads categories through the Smartdb category manager in one of three exclusive modes: explicit
 * comma-separated ids, keyword search under a parent, or children of a parent up to a depth. The
 * chosen list is then paged in memory and wrapped as Category beans through a lazy Lists.transform
 * view.
 */
package jp.co.fenritia.hibiki.rest.v1.util;

import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.sql.SQLException;
import java.util.List;

import jp.co.fenritia.hibiki.rest.v1.bean.Category;
import jp.co.fenritia.hibiki.smartdb.api.APICategory;
import jp.co.fenritia.hibiki.smartdb.api.CategoryManager;
import jp.co.fenritia.hibiki.smartdb.api.SmartdbAPI;
import jp.co.fenritia.hibiki.smartdb.api.exceptions.NotFoundException;

import org.apache.commons.lang.StringUtils;

public class CategoryUtil {
    /**
     * A non-null idStr wins over keyword, and a non-null keyword wins over the children lookup. A
     * blank idStr or blank keyword returns an empty immutable list without querying.
     */
    public static List<Category> selectCatagories(long parent, int depth, String idStr, String keyword, int offset, int limit)
            throws SQLException {
        /////////////////////////
        // API
        /////////////////////////

        // Get API
        SmartdbAPI api = APIUtil.getAPI();

        // Make a category manager
        CategoryManager cman = api.getCategoryManager();

        List<APICategory> apiCategoryList;

        if (idStr != null) {
            if (StringUtils.isBlank(idStr)) {
                return ImmutableList.of();
            }

            // Each comma-separated piece is parsed with Longs.stringConverter, which uses
            // Long.decode. Pieces are not trimmed, so "1, 2" fails with NumberFormatException.
            // Lists.newArrayList forces the lazy conversion before loading.
            Iterable<Long> ids = Longs.stringConverter().convertAll(Splitter.on(',').split(idStr));
            apiCategoryList = cman.loadCategories(Lists.newArrayList(ids));
        } else {
            // Search by keyword
            if (keyword != null) {
                if(StringUtils.isBlank(keyword)) {
                    return ImmutableList.of();
                }

                apiCategoryList = cman.getCategoryList(keyword, parent);
            } else {
                // depth is passed through unchecked.
                apiCategoryList = cman.getChildren(parent, depth);
            }
        }

        // Paging example: 10 results with offset 3 and limit 5 give items 3..7. An offset past the
        // size gives an empty list. A limit of 0 or less means no limit, and a negative offset is
        // ignored.
        if (offset != 0 || limit > 0) {
            if (apiCategoryList.size() > 0) {
                if (offset > 0) {
                    // subList returns views backed by the list the manager returned, not copies.
                    apiCategoryList = apiCategoryList.subList(Math.min(offset, apiCategoryList.size()), apiCategoryList.size());
                }
                if (limit > 0) {
                    if (limit < apiCategoryList.size()) {
                        apiCategoryList = apiCategoryList.subList(0, limit);
                    }
                }
            }
        }

        // Category beans are rebuilt each time an element of the returned view is read.
        List<Category> categories = Lists.transform(apiCategoryList, new Function<APICategory, Category>() { // 変換
                    @Override
                    public Category apply(APICategory apiCategory) {
                        Category category = new Category(apiCategory);
                        return category;
                    }
                });

        return categories;
    }

    /**
     * Loads one category by id without paging; exceptions from loadCategory propagate to the
     * caller.
     */
    public static Category selectCategory(long categoryId) throws NotFoundException {
        /////////////////////////
        // API
        /////////////////////////

        // Get API
        SmartdbAPI api = APIUtil.getAPI();

        // Make a category manager
        CategoryManager catagoryManager = api.getCategoryManager();

        APICategory apiCategory = catagoryManager.loadCategory(categoryId);

        return new Category(apiCategory);
    }
}
