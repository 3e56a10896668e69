/*
 * Turns one page of an approval route hierarchy into flat display rows. getRouteHierarchy parses
 * the category ids, fetches the page through the route hierarchy manager and stores its levels,
 * finished steps, route count, branches and confirm info in instance fields. It then walks the
 * routes depth-first and emits one Pattern per route, each holding one Confirm per level.
 * getTotalPage and getSanctionLevel read that stored state, so they reflect the most recent
 * getRouteHierarchy call, and the row-building helpers need that call to have filled the fields
 * first.
 */
package jp.co.fenritia.hibiki.smartdb.sanction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.hibiki.smartdb.sanction.dao.SanctionHierarchyDAO;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionCategory;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRoute;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteBranch;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteHierarchy;
import jp.co.fenritia.hibiki.smartdb.sanction.data.SanctionRouteLevel;
import jp.co.fenritia.hibiki.smartdb.sanction.exception.SanctionException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.struts.util.MessageResources;

public interface SanctionDelegationHelper {
    List<SanctionLevel> getSanctionLevel(int generationId) throws SanctionException;

    List<Pattern> getRouteHierarchy(String categoryString, int generationId, long mainLevelId, int pageNumber)
            throws Exception;

    int getTotalPage() throws SanctionException;

    public class SanctionDelegationHelperImpl implements SanctionDelegationHelper {
        /**
         * Level columns for the rows: either loaded lazily by getSanctionLevel from the DAO or
         * replaced by the levels of each fetched hierarchy page.
         */
        private List<SanctionLevel> sanctionLevel;
        /**
         * 分岐情報
         */
        private Map<Long, SanctionRouteBranch> branchs;
        /**
         * Confirm state keyed first by route id and then by level id. It may be null, in which
         * case every reader falls back to "none" or treats the route as unaffected.
         */
        private Map<Long, Map<Long, SanctionRouteLevel>> confirmInfo;
        /**
         * Route level ids whose step is complete; a stamped level whose id is listed here shows as
         * finished rather than stamp.
         */
        private List<Long> finishSteps;
        /**
         * Total number of routes in the hierarchy, not just on the current page; it is zero until
         * a page has been fetched.
         */
        private int routeCount;
        /**
         * The message bundle and locale are fixed when the helper is created, so branch comments
         * use the locale returned at that moment even if later requests differ.
         */
        private final MessageResources resources = new HibikiMessageTool().getMessageResources("BRD_Sanction");
        private final Locale locale = SessionValidator.getRequestLocale();

        @Override
        public List<SanctionLevel> getSanctionLevel(int generationId) throws SanctionException {
            // Only the first call with no levels loaded queries the DAO; later calls return the
            // cached list even if a different generationId is passed.
            if (sanctionLevel == null) {
                sanctionLevel = SanctionHierarchyDAO.getInstance().getSanctionLevelList(
                        new DatabaseSessionQueryRunner(), generationId);
            }
            return sanctionLevel;
        }

        @Override
        public int getTotalPage() throws SanctionException {
            // Ceiling division of the route count by the configured page size: 25 routes with a
            // page size of 10 give 2 full pages plus one, so 3, while 20 routes give exactly 2 and
            // 0 routes give 0.
            return routeCount % SanctionConfig.getDefaultRoutePageSize() == 0 ? (routeCount / SanctionConfig
                    .getDefaultRoutePageSize()) : (routeCount / SanctionConfig.getDefaultRoutePageSize()) + 1;
        }

        @Override
        public List<Pattern> getRouteHierarchy(String categoryString, int generationId, long mainLevelId, int pageNumber)
                throws Exception {
            // Splits on commas and parses each piece as a long, so "3,7" yields [3, 7]; an empty
            // string or a piece with spaces such as " 7" makes Long.parseLong throw
            // NumberFormatException.
            String[] categoryStringArray = categoryString.split(",");
            Long[] catgorys = new Long[categoryStringArray.length];
            for (int i = 0; i < categoryStringArray.length; i++) {
                catgorys[i] = Long.parseLong(categoryStringArray[i]);
            }
            // The sort type passed to the manager is the same for every call.
            int sortType = 9;
            SanctionRouteHierarchyManager manger = Sanction.getInstance().getSanctionRouteHierarchyManager();
            SanctionRouteHierarchy routeHierarchy = manger.getSanctionRouteHierarchy(generationId, sortType, catgorys,
                    mainLevelId, pageNumber);

            // These fields are replaced on every call, and the row walk, getTotalPage and
            // getSanctionLevel read them afterwards.
            sanctionLevel = routeHierarchy.getLevels();
            finishSteps = routeHierarchy.getFinishSteps();
            routeCount = routeHierarchy.getRouteCount();
            branchs = routeHierarchy.getBranchs();
            confirmInfo = routeHierarchy.getConfirmInfo();

            List<Pattern> result = new ArrayList<Pattern>();
            List<SanctionRoute> routes = routeHierarchy.getRoutes();
            if (routes != null) {
                // Top-level routes get -1 as their parent route id, which marks them as roots in
                // the emitted rows.
                parserRouteHierarchy(mainLevelId, result, -1L, routeHierarchy.getRoutes());
            }
            return result;
        }

        /**
         * Appends a row for each route before recursing into its children, so the list is in
         * pre-order: a root A with children B and C gives A (parent -1), B (parent A), C (parent
         * A). Because the parent row is already in the list when a child is visited,
         * setDefaultRouteTitle can find and annotate it.
         */
        private void parserRouteHierarchy(long mainLevelId, List<Pattern> result, long parentRouteId,
                List<SanctionRoute> routes) throws SanctionException {
            for (SanctionRoute route : routes) {
                Pattern pattern = new Pattern();
                pattern.routeId = route.getRouteId();
                pattern.depth = route.getDepth();
                pattern.patternTitle = route.getRouteTitle();
                pattern.parentRouteId = parentRouteId;

                // Only rows at depth 0 or 1 carry the category list; deeper rows leave it null.
                if (route.getDepth() <= 1) {
                    pattern.patternCategoryList = route.getCategoryList();
                }
                // 分配情報
                if (branchs.containsKey(route.getParentId())) {
                    // The route hangs under a branch, so the branch owner's row gets the branch
                    // comment and default route title, and this row shows the route comment as its
                    // detail. Each child of the same branch repeats the same annotation.
                    SanctionRouteBranch branch = branchs.get(route.getParentId());
                    setDefaultRouteTitle(result, routes, branch);
                    pattern.patternDetail = route.getComment();
                }
                // Computed over the route's whole subtree, so a parent row is unaffected only if
                // all of its descendants are.
                pattern.isUnaffected = isUnaffected(route, mainLevelId);
                pattern.principalApproval = route.getRouteApproval().isPrincipalApproval();
                //承認経路レベル表示
                for (SanctionLevel level : sanctionLevel) {
                    // One Confirm per level, in the order of the level list, so every row's
                    // confirm list lines up with the same level columns. The spec account count
                    // decides whether a stamp or view shows as a conference mark.
                    String suffix = buildConfirmCharacter(level.getLevelId(), route.getRouteId(), confirmInfo,
                            level.getSpecAccountList().size());
                    pattern.addConfirm(suffix, level.getLevelId() == mainLevelId, level.getType() == 1);
                }

                result.add(pattern);
                // 分岐
                if (route.getChildren() != null && route.getChildren().size() > 0) {
                    // Set before the recursive call; the children's rows follow this row directly
                    // in the list.
                    pattern.hasChildren = true;
                    parserRouteHierarchy(mainLevelId, result, route.getRouteId(), route.getChildren());
                }

            }
        }

        private boolean isUnaffected(SanctionRoute route, long mainLevelId) {
            return isUnaffected(route, mainLevelId, sanctionLevel, confirmInfo);
        }

        /**
         * A route with principal approval is affected outright when the main level is found and
         * has type 0. Otherwise, with no confirm info it is unaffected, and with children it is
         * unaffected only if every child is, checked recursively. As a leaf it is unaffected when
         * it has no confirm entry for the main level or that entry's confirm type is -1. For
         * example, a leaf whose main-level entry has confirm type 0 returns false, which makes
         * each ancestor return false as well.
         */
        public static boolean isUnaffected(SanctionRoute route, long mainLevelId,
                List<SanctionLevel> sanctionLevels, Map<Long, Map<Long, SanctionRouteLevel>> confirmInfos) {
            do {
                if (route.getRouteApproval().isPrincipalApproval()) {
                    for (SanctionLevel l : sanctionLevels) {
                        if (l.getLevelId() == mainLevelId) {
                            if (l.getType() == 0) {
                                return false;
                            }
                            // Stops scanning once the main level is found; the do-while(false)
                            // only groups this check and runs once.
                            break;
                        }
                    }
                }
            } while (false);

            if (confirmInfos == null) {
                return true;
            }

            if ((route.getChildren() != null) && (route.getChildren().size() > 0)) {
                for (SanctionRoute subRoute : route.getChildren()) {
                    if (!isUnaffected(subRoute, mainLevelId, sanctionLevels, confirmInfos)) {
                        return false;
                    }
                }
                return true;
            }

            Map<Long, SanctionRouteLevel> routeLevelMap = confirmInfos.get(route.getRouteId());
            if (routeLevelMap == null) {
                return true;
            }
            SanctionRouteLevel routeLevel = routeLevelMap.get(mainLevelId);
            if (routeLevel == null) {
                return true;
            } else if (-1 == routeLevel.getConfirmType()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Finds the sibling route that is the branch's default route and takes its title; then
         * every row already emitted for the branch's own route id gets the comment for the branch
         * type and that title. When no sibling matches, the owner id stays -1 and the title stays
         * empty.
         */
        private void setDefaultRouteTitle(List<Pattern> result, List<SanctionRoute> routes, SanctionRouteBranch branch) {
            String defaultRouteTitle = "";
            long ownerRouteId = -1L;
            for (SanctionRoute route : routes) {
                if (route.getRouteId() == branch.getDefaultRouteId()) {
                    defaultRouteTitle = route.getRouteTitle();
                    ownerRouteId = branch.getRouteId();
                    break;
                }
            }
            for (Pattern pattern : result) {
                if (pattern.routeId.longValue() == ownerRouteId) {
                    pattern.comment = getBranchComment(branch.getType());
                    pattern.defaultRoute = defaultRouteTitle;
                }
            }
        }

        /**
         * 承認パターン画面に表示される文字決定
         * @param levelId
         * @param routeId
         * @param confirmInfo
         * @param size
         * @return as follows
         * 						閲覧済:eye
         * 						捺印済:stamp
         * 						ステップ完了(捺印済):finished
         * 						合議済：閲覧：conference_eye
         * 							捺印：conference_stamp
         * 							捺印（完了):conference_finished
         * 						none
         */
        private String buildConfirmCharacter(Long levelId, Long routeId,
                Map<Long, Map<Long, SanctionRouteLevel>> confirmInfo, int size) {
            // Any missing piece of confirm data, at route or level, leaves the result as "none".
            String confirmCharacter = "none";
            if (confirmInfo == null) {
                return confirmCharacter;
            }
            Map<Long, SanctionRouteLevel> routeLevelMap = confirmInfo.get(routeId);
            if (routeLevelMap == null) {
                return confirmCharacter;
            }
            SanctionRouteLevel routeLevel = routeLevelMap.get(levelId);
            if (routeLevel == null) {
                return confirmCharacter;
            }
            // Confirm types other than -1, 0 and 1 fall through the switch and keep "none".
            switch (routeLevel.getConfirmType()) {
                // なし
                case -1:
                    confirmCharacter = "none";
                    break;
                // 捺印
                case 0:
                    // 合議
                    if (routeLevel.isSpecLevel() && size > 1) {
                        // A spec level with more than one account counts as a conference: with 3
                        // accounts and a finished step this yields conference_finished, while the
                        // same level with 1 account yields finished.
                        confirmCharacter = finishSteps.contains(routeLevel.getRouteLevelId()) ? "conference_finished"
                                : "conference_stamp";
                    } else {
                        confirmCharacter = finishSteps.contains(routeLevel.getRouteLevelId()) ? "finished" : "stamp";
                    }
                    break;
                // 閲覧
                case 1:
                    // 合議
                    if (routeLevel.isSpecLevel() && size > 1) {
                        confirmCharacter = "conference_eye";
                    } else {
                        confirmCharacter = "eye";
                    }
                    break;
            }
            return confirmCharacter;
        }

        /**
         * Builds the bracketed branch route title followed by the text for branch type 0, 1 or 2;
         * any other type gets the bracketed title alone.
         */
        private String getBranchComment(int branchType) {
            String comment = "【" + resources.getMessage(locale, "SanctionRoute.title.branchroute") + "】";
            switch (branchType) {
                case 0:
                    comment += resources.getMessage(locale, "SanctionRoute.title.branchPattern1");
                    break;
                case 1:
                    comment += resources.getMessage(locale, "SanctionRoute.title.branchPattern2");
                    break;
                case 2:
                    comment += resources.getMessage(locale, "SanctionRoute.title.branchPattern3");
                    break;
            }
            return comment;
        }
    }

    /**
     * Classes nested in an interface are implicitly static. Because Pattern shares its enclosing
     * interface with the implementation, the builder sets these private fields directly, and
     * outside code only reads them through the getters.
     */
    public class Pattern {
        private int depth;
        private boolean hasChildren;
        private Long routeId;
        private boolean principalApproval;
        private Long parentRouteId;
        private Long branchId;
        private String defaultRoute;
        private String patternTitle;
        private String patternDetail;
        private List<SanctionCategory> patternCategoryList;
        private String comment;
        /**
         * Filled only through addConfirm, one entry per level in level order.
         */
        private final List<Confirm> confirm = new ArrayList<Confirm>();
        private boolean isUnaffected;

        public Pattern() {
        }

        public void addConfirm(String suffix, boolean isMainLevel, boolean SpecLevel) {
            confirm.add(new Confirm(suffix, isMainLevel, SpecLevel));
        }

        public String getComment() {
            return comment;
        }

        public Long getRouteId() {
            return routeId;
        }

        public int getDepth() {
            return depth;
        }

        public String getPatternTitle() {
            return patternTitle;
        }

        public String getPatternDetail() {
            return patternDetail;
        }

        public List<SanctionCategory> getPatternCategoryList() {
            return patternCategoryList;
        }

        public Long getBranchId() {
            return branchId;
        }

        public boolean isHasChildren() {
            return hasChildren;
        }

        public List<Confirm> getConfirm() {
            return confirm;
        }

        public String getDefaultRoute() {
            return defaultRoute;
        }

        public Long getParentRouteId() {
            return parentRouteId;
        }

        public boolean isUnaffected() {
            return isUnaffected;
        }

        /**
         * @param principalApproval the principalApproval to set
         */
        public void setPrincipalApproval(boolean principalApproval) {
            this.principalApproval = principalApproval;
        }

        /**
         * @return the principalApproval
         */
        public boolean isPrincipalApproval() {
            return principalApproval;
        }
    }

    /**
     * One cell of a row: the confirm mark for a level, whether that level is the main level, and
     * whether the level is of type 1.
     */
    public class Confirm {
        private final String suffix;
        private final boolean isMainLevel;
        private boolean SpecLevel;

        public Confirm(String suffix, boolean isMainLevel, boolean SpecLevel) {
            this.suffix = suffix;
            this.isMainLevel = isMainLevel;
            setSpecLevel(SpecLevel);
        }

        public String getSuffix() {
            return suffix;
        }

        public boolean getIsMainLevel() {
            return isMainLevel;
        }

        /**
         * @param SpecLevel the SpecLevel to set
         */
        public void setSpecLevel(boolean SpecLevel) {
            this.SpecLevel = SpecLevel;
        }

        /**
         * @return the SpecLevel
         */
        public boolean isSpecLevel() {
            return SpecLevel;
        }
    }
}
