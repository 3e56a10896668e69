/*
 * Serves a Struts action that reports per-binder usage statistics for a date range, either as an
 * HTML listing or as an SJIS-encoded CSV download. dealForward drives the flow: findAdminBinder
 * picks the binders, parsePeriod turns the form's range into an ordered pair of bounds,
 * getBinderAccessStatistics loads usage sums and latest values into CrossBinderStatsData rows, and
 * insertCabinetData can roll rows up into their ancestor cabinets. The rows are then sorted and
 * either written as CSV or handed to the forwarded view. col_list is placed on the request before
 * cabinet rows are appended and before it is sorted, so the view sees those in-place changes.
 */
package jp.co.fenritia.hibiki.smartdb.stats;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.cloudstorage.CloudStorageManager;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria;
import jp.co.fenritia.insuite.brd.binder.impl.BinderFinderCriteriaImpl;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.binder.impl.dao.BinderDAO;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.PageBean;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.UsageStatisticsDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.StringFormatter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MyBinderStatsAction extends jp.co.fenritia.insuite.brd.action.MyBinderStatsAction {
    /**
     * Sentinel start bound meaning no lower limit; parsePeriod skips validation while it is
     * unchanged, the CSV branch uses it to pick the "before" or "all_periods" naming, and it
     * replaces both bounds when the form's range is rejected.
     */
    private static final String FROMTIME = "20000000";

    /**
     * Sentinel end bound paired with FROMTIME; a pair still equal to both sentinels is labelled as
     * the whole period in the CSV.
     */
    private static final String TOTIME = "50000000";

    /**
     * Handles the two list types named by form.getType(): "allBinderListStats" is refused to
     * anyone but a system administrator, "myBinderListStats" is open, and any other type still
     * runs the whole computation and then fails with noSuchMethod. For a CSV request the response
     * is written directly and null is returned, so Struts forwards nowhere; otherwise the
     * breadcrumb is built and the forward matching the type is returned.
     */
    @Override
    public ActionForward dealForward(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response, Account account) throws Exception {

        MyBinderStatsForm form = (MyBinderStatsForm) actionForm;

        if ("allBinderListStats".equals(form.getType())) {
            // システム管理者以外はアクセスさせない
            if (!BRD.getSystemAdministrators().isAdministrator(account)) {
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
        }
        // The view uses this flag; the CSV branch below reads CloudStorageManager again rather
        // than this attribute.
        request.setAttribute("is_clould_enabled", CloudStorageManager.isCloudStorageEnable());

    	// 指定ディレクトリの配下にある利用可能なバインダーの一覧取得
        List<Binder> binders = findAdminBinder(form.getSearchRoot(), form.getType(), account);

        // parsePeriod may mark the form invalid and substitute FROMTIME for both bounds; period[0]
        // is never greater than period[1] in string order.
        String[] period = parsePeriod(form);

        String from = period[0];
        String to = period[1];

        List<CrossBinderStatsData> col_list = getBinderAccessStatistics(binders, from, to);

        // isNotEmpty is false for an empty list and also for null, which getBinderAccessStatistics
        // returns only for a null binder list.
        form.setHasDocManaged(CollectionUtils.isNotEmpty(col_list));
        request.setAttribute("col_list", col_list);
        PageBean page = form.getPage();
        page.setCollection(col_list);

        // One shared row that collects the statistics of binders whose parent cabinet cannot be
        // loaded; the comparator below recognises it by identity, so it must be this same instance
        // that is passed to insertCabinetData.
        final CrossBinderStatsData invisible = new CrossBinderStatsData(
                new InvisibleCabinet(new HibikiMessageTool(SessionValidator.getRequestLocale())));

        if (form.isCollapseCabinets()) {
            // Appends one aggregated row per ancestor cabinet to col_list, each summing the
            // counters of every row below it up to the search root.
            insertCabinetData(col_list, col_list, form.getSearchRoot(), invisible);

            // Keeps only rows whose parent is the search root, so after the roll-up the list shows
            // the search root's direct children with their aggregated totals; rows for id 0 are
            // dropped. The invisible row has parent id 0 and id -1, so it survives only when the
            // search root is 0.
            new ObjectFilterCondition.AbstractFilterCondition<CrossBinderStatsData, CrossBinderStatsData>() {
                public CrossBinderStatsData filter(CrossBinderStatsData in) {
                    if (in == null || in.getBinder() == null) {
                        return null;
                    }

                    if (in.binder.getParentId() == form.getSearchRoot() && in.binder.getId() != 0) {
                        return in;
                    } else {
                        return null;
                    }
                }
            }.retainInCollection(col_list);
        }

        SortBean sort = form.getSort();
        final StatisticsComparator sc = new StatisticsComparator(sort.getKey(), sort.getOrder());
        // Puts null rows first and the invisible row last regardless of the sort key or direction,
        // leaving every other pair to StatisticsComparator built from the form's sort key and
        // order.
        Collections.sort(col_list, new Comparator<CrossBinderStatsData>() {
            public int compare(CrossBinderStatsData o1, CrossBinderStatsData o2) {
                if (o1 == o2) {
                    return 0;
                }

                if (o1 == null) {
                    return -1;
                } else if (o2 == null) {
                    return 1;
                }

                if (o1 == invisible) {
                    return 1;
                } else if (o2 == invisible) {
                    return -1;
                }

                return sc.compare(o1, o2);
            }
        });

        if (form.isCsv()) {

    		String timeInfoStr = null;
        	String fileName = null;
            response.setContentType("text/csv");
            String fromName = form.getStrFrom();
            String toName =  form.getStrTo();
        	String fromStr = normarizeDate(fromName);
        	String toStr = normarizeDate(toName);
            HibikiMessageTool tool = new HibikiMessageTool();
        	// Picks the download name and the period caption from which bounds are still
        	// sentinels. For example, with only a start given, from is real and to equals TOTIME,
        	// so the file becomes binder__after_<strFrom>_Statistics.csv and the caption is the
        	// normalised start followed by the "after" text. The file name uses the raw form
        	// strings, the caption the normarizeDate output.
        	if(from.equals(FROMTIME) && to.equals(TOTIME)){
        		fileName = "all_periods";
        		timeInfoStr = tool.get("MyBinder.stats.CsvAllPeriod", "BRD");
        	}else if(from.equals(FROMTIME) && !to.equals(TOTIME)){
        		fileName = "before_" + toName;
        		timeInfoStr = toStr + tool.get("MyBinderStats.range.before", "BRD");
        	}else if(!from.equals(FROMTIME) && to.equals(TOTIME)){
        		fileName = "after_" + fromName;
        		timeInfoStr =  fromStr + tool.get("MyBinderStats.range.after", "BRD");
        	}else{
        		fileName = fromName + "-" + toName;
        		timeInfoStr = "<" + fromStr + ">" + tool.get("MyBinder.stats.CsvPeriodMark", "BRD") + "<" + toStr + ">";
        	}
            response.addHeader("Content-Disposition", "attachment; filename=\"binder__" + fileName + "_Statistics.csv\"");

            // The CSV bytes are written in the SJIS charset; characters SJIS cannot encode are
            // replaced by the writer's default substitute, and the content type names no charset.
            Writer writer = new OutputStreamWriter(response.getOutputStream(), "SJIS");
            CSVWriter csv = new CSVWriter(writer);

            long totalRead = 0;
            long totalLogin = 0;
        	long totalUpdate = 0;
        	long totalDelete = 0;
        	long totalDocument = 0;
        	long totalDatabaseSize = 0;
            long totalUploadedFilesSize = 0;
            long totalCloudSize = 0;

            {

                // First line holds the period label and caption, second the column titles. Titles
                // must keep the same order and the same conditions as the values added per row
                // below, or columns shift: the cabinet column appears only when cabinets are not
                // collapsed, and size columns only for allBinderListStats, three of them with
                // cloud storage enabled and two otherwise.
                String[] timeInfo = {tool.get("MyBinder.stats.CsvPeriodInformation", "BRD"), timeInfoStr};
                csv.writeLine(timeInfo);

                List<String> csvTitlesList = new ArrayList<String>();
                csvTitlesList.add(tool.get("Binder.stats.binderId", "BRD"));       //バインダーID
                csvTitlesList.add(tool.get("Binder.stats.binderName", "BRD"));     //バインダー名
                if (!form.isCollapseCabinets()) {
                    csvTitlesList.add(tool.get("statistic.cabinet", "BRD_Stats")); //キャビネット名
                }
                csvTitlesList.add(tool.get("Binder.prop.owner", "BRD"));           //所有者
                csvTitlesList.add(tool.get("Binder.prop.key.title", "BRD"));       //概要
                csvTitlesList.add(tool.get("statistic.binder.registerDate", "BRD_Stats")); //バインダー作成日
                csvTitlesList.add(tool.get("statistic.binder.updateDate", "BRD_Stats"));   //最終更新日
                csvTitlesList.add(tool.get("statistic.docLatestViewDate", "BRD_Stats"));  //最終参照日
                csvTitlesList.add(tool.get("statistic.docLatestRegisterDate", "BRD_Stats"));  //最終作成日
                csvTitlesList.add(tool.get("statistic.docLatestUpdateDate", "BRD_Stats"));  //最終更新日
                csvTitlesList.add(tool.get("Binder.stats.readnum", "BRD"));        //参照数
                csvTitlesList.add(tool.get("Binder.stats.loginnum", "BRD"));       //作成数
                csvTitlesList.add(tool.get("Binder.stats.updatenum", "BRD"));      //更新数
                csvTitlesList.add(tool.get("Binder.stats.deletenum", "BRD"));      //削除数
                csvTitlesList.add(tool.get("MyBinder.stats.totalDocumentNum.CsvTitle", "BRD")); //文書数
                if (form.getType().equals("allBinderListStats")) {
                	csvTitlesList.add(tool.get("MyBinderStats.dataSize.CsvTitle", "BRD"));            //データ容量
                	if(CloudStorageManager.isCloudStorageEnable()) {
                		csvTitlesList.add(tool.get("statistic.cloudOnFileSize.CSV", "BRD_Stats"));   //Cloudオフライン添付ファイル容量
                		csvTitlesList.add(tool.get("statistic.cloudSize.CSV", "BRD_Stats"));               //クラウド容量
                	}else {
                		csvTitlesList.add(tool.get("statistic.uploadedFileSize.CSV", "BRD_Stats"));  //添付ファイル容量
                	}
                }
                csvTitlesList.add(tool.get("Binder.prop.admin", "BRD"));           //管理者
                csvTitlesList.add(tool.get("Binder.group.FormDesigner", "BRD"));   //テンプレート管理者
                csvTitlesList.add(tool.get("Binder.group.DocManager", "BRD"));     //文書登録利用者
                csvTitlesList.add(tool.get("Binder.prop.viewer", "BRD"));          //参照利用者
                csv.writeLine(csvTitlesList);
            }

            // Each row is assembled fully before writeLine, so an exception while reading a
            // binder's owner, permission lists or parent skips that binder's row and its totals,
            // is logged, and the loop carries on with the next row.
            for (CrossBinderStatsData s : col_list) {
                try {
                    Binder b = s.getBinder();

                    AccountList accList = new AccountList();
                    accList.add(b.getOwner());
                    // The owner cell is the owner's chain of primary groups ending in the owner's
                    // name, as built by getPrimaryGroups.
                    String accountStr = getPrimaryGroups(accList);

                    // Cabinet rows get a localised suffix after the id, and rows of invisible type
                    // show the binder's name instead of its id.
                    String binderId = String.valueOf(b.getId());
                    // キャビネット
                    if (b.getType() == Binder.TYPE_CABINET) {
                        binderId = binderId + " (" + tool.get("Cabinet.title", "BRD") + ")";
                    }
                    if (b.getType() == Binder.TYPE_INVISBLE) {
                        binderId = b.getName();
                    }

                    // ここから様々な権限情報を取得
                    AccountList aList = b.getAdminList(); // 管理者
                    String admins = getPrimaryGroups(aList);

                    aList = b.getFormDesignerList(); // テンプレート管理者
                    String designers = getPrimaryGroups(aList);

                    aList = b.getDocumentManagerList(); // 文書登録利用者
                    String managers = getPrimaryGroups(aList);

                    aList = b.getViewerList();
                    String viewers = null;

                    // When viewing is unrestricted a fixed localised text replaces the viewer
                    // list; the invisible row always reports restricted viewing, so its cell comes
                    // from its viewer list.
                    boolean restrictView = b.isRestrictView();
                    if (!restrictView) {
                        viewers = tool.get("Binder.prop.restrictView.false", "BRD"); // （管理者・全利用者）
                    } else {
                        viewers = getPrimaryGroups(aList);
                    }

                    List<String> contentList = new ArrayList<String>();
                    contentList.add(binderId);
                    contentList.add(b.getName());
                    if (!form.isCollapseCabinets()) {
                        contentList.add(b.getParent().getName()); // キャビネット名
                    }
                    contentList.add(accountStr);
                    contentList.add(b.getKey());
                    // Binder dates are rendered in GMT as yyyy/MM/dd, while the three document
                    // dates arrive preformatted from getBinderAccessStatistics and are null when
                    // there was no usage data or no eight-digit date.
                    contentList.add(DateUtil.serializeDate(b.getRegDate(), TimeZone.getTimeZone("GMT"), "yyyy/MM/dd"));  //バインダー作成日
                    contentList.add(DateUtil.serializeDate(b.getUpdDate(), TimeZone.getTimeZone("GMT"), "yyyy/MM/dd")); //最終更新日
                    contentList.add(s.getDocLatestViewDate());
                    contentList.add(s.getDocLatestRegisterDate());
                    contentList.add(s.getDocLatestUpdateDate());
                    contentList.add(String.valueOf(s.getRead()));   //アクセス数
                    contentList.add(String.valueOf(s.getCreate())); //作成数
                    contentList.add(String.valueOf(s.getUpdate())); //更新数
                    contentList.add(String.valueOf(s.getDelete())); //削除数
                       contentList.add(String.valueOf(s.getTotalRecordCount())); //文書数
                    // Three size cells with cloud storage on (data, uploaded files, cloud) and two
                    // otherwise, matching the header count.
                    if (form.getType().equals("allBinderListStats")) {
                    	contentList.add(s.getDatabaseSizeAsMB()); //データ容量
                    	contentList.add(s.getUploadedFilesSizeAsMB()); //添付ファイル容量
                    	if(CloudStorageManager.isCloudStorageEnable()) {
                    		contentList.add(s.getCloudSizeAsMB());           //クラウド容量
                    	}
                    }
                    contentList.add(admins);    //主管理者
                    contentList.add(designers); //テンプレート管理者
                    contentList.add(managers);  //文書登録利用者
                    contentList.add(viewers);   //参照利用者

                    csv.writeLine(contentList);

                    totalRead += s.getRead();
                    totalDelete += s.getDelete();
                    totalDocument += s.getTotalRecordCount();
                    totalLogin += s.getCreate();
                    totalUpdate += s.getUpdate();
                    totalDatabaseSize += s.getDatabaseSize();
                    totalUploadedFilesSize += s.getUploadedFilesSize();
                    totalCloudSize += s.getCloudSize();

                } catch (Exception e) {
                    log.error("failed to get binder access statistics ", e);
                }
            }
            // Flushing pushes the encoded CSV to the response stream; returning null tells Struts
            // the response is already complete.
            writer.flush();
            return null;
        }

    	// リストの表示
        if(form.getSearchRoot() >= 0) {
            // Breadcrumb for the view: starting at the search root and walking up parents, each
            // binder is inserted at the head, so the list runs from the topmost non-root ancestor
            // down to the search root; the RootBinder itself is never included.
            Binder binder = BinderService.singleton.findById(form.getSearchRoot());
            ArrayList<Binder> parent_list = new ArrayList<Binder>();
            request.setAttribute("parent_list", parent_list);

            Binder p = binder;
            while (p != null && !(p instanceof RootBinder)) {
                parent_list.add(0, p);
                p = p.getParent();
            }
        }
        if(form.getType().equals("myBinderListStats")){
	    	return mapping.findForward("myBinderListStats");
	    }
        if(form.getType().equals("allBinderListStats")){
	    	return mapping.findForward("allBinderListStats");
	    }
	    throw new ActionErrorException("error.message.noSuchMethod", "HBK", form.getType());
	}

    /**
     * Reads the form's from/to strings and validates each by normalising it, parsing it and
     * checking that the parsed date gives back the same year, month and day digits. A rejected
     * bound sets isValid to 0 and replaces both bounds with FROMTIME, giving a one-value range; a
     * bound still equal to its sentinel is not checked. For example, a start on the tenth and an
     * end on the fifth of the same month are each valid, but the start is numerically larger, so
     * both become FROMTIME.
     */
    private String[] parsePeriod(MyBinderStatsForm form){
    	String from = form.getMyBinder_From();
    	String to = form.getMyBinder_To();
    	TimeZone tz = null;

    	//指定された範囲の开始の年、月、日を取得する
    	String strYearFrom = DateUtil.normalizeStartDateString(from).substring(0, 4);
    	String strMonthFrom = DateUtil.normalizeStartDateString(from).substring(5, 7);
    	String strDayFrom = DateUtil.normalizeStartDateString(from).substring(8, 10);
    	//指定された範囲の终了の年、月、日を取得する
    	String strYearTo = DateUtil.normalizeStartDateString(to).substring(0, 4);
    	String strMonthTo = DateUtil.normalizeStartDateString(to).substring(5, 7);
    	String strDayTo = DateUtil.normalizeStartDateString(to).substring(8, 10);

    	Date cal1 = DateUtil.parseDateString(DateUtil.normalizeStartDateString(from), tz);
    	Date cal2 = DateUtil.parseDateString(DateUtil.normalizeStartDateString(to), tz);

    	// Rebuilds zero-padded year, month and day from the parsed Date to compare with the digits
    	// cut from the normalised string; getYear counts from 1900 and getMonth from 0, hence the
    	// +1900 and +1. The substring offsets assume the normalised form has year at 0-4, month at
    	// 5-7 and day at 8-10.
    	String realYearFrom = "" + (cal1.getYear() + 1900);
    	String realMonthFrom = (cal1.getMonth() + 1 < 10) ? "0" + (cal1.getMonth() + 1) : "" + (cal1.getMonth() + 1);
    	String realDayFrom = (cal1.getDate() < 10) ? "0" + cal1.getDate() : "" + cal1.getDate();

    	String realYearTo = "" + (cal2.getYear() + 1900);
    	String realMonthTo = (cal2.getMonth() + 1 < 10) ? "0" + (cal2.getMonth() + 1) : "" + (cal2.getMonth() + 1);
    	String realDayTo = (cal2.getDate() < 10) ? "0" + cal2.getDate() : "" + cal2.getDate();

    	boolean fromIsValid = (realYearFrom + realMonthFrom + realDayFrom).equals(strYearFrom + strMonthFrom + strDayFrom);
    	boolean toIsValid = (realYearTo + realMonthTo + realDayTo).equals(strYearTo + strMonthTo + strDayTo);

    	if(!from.equals(FROMTIME)){
    		if(!fromIsValid){
    			form.setIsValid(0);
    			from = FROMTIME;
    			to = FROMTIME;
    		}else if(!to.equals(TOTIME) && !toIsValid){
    			form.setIsValid(0);
    			from = FROMTIME;
    			to = FROMTIME;
    		}
    	}else{
    		if(!to.equals(TOTIME) && !toIsValid){
    			form.setIsValid(0);
				from = FROMTIME;
    			to = FROMTIME;
    		}
    	}
    	// Reversed but individually valid bounds are rejected as well; the bounds are compared as
    	// ints, which eight-digit values fit.
    	if(fromIsValid && toIsValid && (Integer.parseInt(from) > Integer.parseInt(to))){
			form.setIsValid(0);
			from = FROMTIME;
			to = FROMTIME;
    	}

    	// The swap makes the pair ascending; for equal-length digit strings string order equals
    	// numeric order.
    	return from.compareTo(to) <= 0 ?
    			new String[] { from, to } :
    				new String[] { to, from };
    }

    /**
     * Binder substituted for a parent cabinet that BinderService cannot load: id -1, parent 0,
     * always restricted viewing, and a display name taken from the restrict-view message. The
     * message tool is kept so the name is localised on each getName call, and the phonetic name
     * follows it so sorting by either key sees the same text.
     */
    private static class InvisibleCabinet extends BinderImpl {
        private static final long serialVersionUID = 1L;

        private final HibikiMessageTool msg;

        private InvisibleCabinet(HibikiMessageTool msg) {
            this.msg = msg;
            setParentId(0L);
            setId(-1L);
        }

        @Override
        public String getName() {
            return msg.get("Binder.prop.restrictView.true", "BRD");
        }

        @Override
        public String getPhoneticName() {
            return getName();
        }

        @Override
        public int getType() {
            return 3;
        }

        @Override
        public boolean isRestrictView() {
            return true;
        }
    }

    /**
     * Formats a yyyy, yyyyMM or yyyyMMdd string for display by inserting hyphens, so six digits
     * become yyyy-MM and eight become yyyy-MM-dd; four characters and any other length come back
     * unchanged, and null becomes an empty string.
     */
    private String normarizeDate(String dateStr) {
        if (dateStr != null) {
            int length = dateStr.length();
            if (length == 4) {
                return dateStr;
            }else if(length == 6){
            	return dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6);
            }else if(length == 8){
                return dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8);
            }
        }else{
        	dateStr = "";
        }

        return dateStr;
    }

    /**
     * Rolls statistics up the binder tree. Each row in add, except null binders, id 0 and the root
     * itself, is summed into one aggregate per parent id, and parents that cannot be loaded share
     * invisibleCabinet. The aggregates recurse as the next level's input, climbing one level per
     * call until no row has a parent left to add to; then each aggregate is merged into a target
     * row with the same binder id or appended. Passing one list as both target and add works
     * because target is only appended to after the loop over add ends.
     */
    private void insertCabinetData(List<CrossBinderStatsData> target, Collection<CrossBinderStatsData> add, long root,
            CrossBinderStatsData invisibleCabinet) {
        Map<Long, CrossBinderStatsData> cabinets = new HashMap<Long, CrossBinderStatsData>();
        for (CrossBinderStatsData d : add) {
            if (d.getBinder() == null || d.getBinder().getId() == 0 || d.getBinder().getId() == root) {
                continue;
            }

            // A failed lookup maps that parent id to the shared invisible row, so several parent
            // ids can point to the same aggregate.
            long cid = d.getBinder().getParentId();
            CrossBinderStatsData cab = cabinets.get(cid);
        	if (cab == null) {
                try {
                    cabinets.put(cid, cab = new CrossBinderStatsData(BinderService.singleton.findById(cid)));
                } catch (Exception e) {
                    cabinets.put(cid, cab = invisibleCabinet);
                }
            }

            cab.add(d);
        }

        // The LinkedHashSet collapses those repeated references so the invisible aggregate is
        // recursed on and inserted once, keeping first-seen order; CrossBinderStatsData does not
        // override equals, so duplicates are found by identity.
        Collection<CrossBinderStatsData> distinctCabinets = new LinkedHashSet<CrossBinderStatsData>(cabinets.values());
        if (!cabinets.isEmpty()) {
            insertCabinetData(target, distinctCabinets, root, invisibleCabinet);
        }

        // An identity match means the aggregate is already in target; an id match means that
        // cabinet was already listed as its own row, so the aggregate's sums are added into that
        // row rather than adding a second row for the same binder.
        nextCabinet:
        for (CrossBinderStatsData d : distinctCabinets) {
            for (CrossBinderStatsData c : target) {
                if (c == d) {
                    continue nextCabinet;
                }
                if (c.binder != null && d.binder != null && c.binder.getId() == d.binder.getId()) {
                    c.add(d);
                    continue nextCabinet;
                }
            }

            target.add(d);
        }
    }

    /**
     * One statistics row for a binder or cabinet. data holds usage sums indexed by the
     * SmartDatabaseImpl record type constants, with the slot four past each record type holding
     * that type's latest date as a yyyyMMdd number; the count and size fields hold the most recent
     * values. Every numeric getter treats a missing array, slot or field as 0, so rows without
     * usage data still sort and export.
     */
    public static class CrossBinderStatsData {
        Number[] data;
        Number totalCount;
        Number databaseSize;
        Number uploadedFilesSize;
        Number cloudSize;
        Binder binder;
        /**
         * Set by getBinderAccessStatistics when nothing was viewed, created or updated since one
         * year before today, or, with no usage data, when the binder was registered before then.
         */
        private boolean deadFlag;

        private String docLatestViewDate;    //文書最終参照日
        private String docLatestRegisterDate;//文書最終作成日
        private String docLatestUpdateDate;  //文書最終更新日


        private CrossBinderStatsData(Binder binder) {
            this.binder = binder;
        }

        /**
         * Reads one counter by usage type index, narrowing it with intValue.
         */
        private int getStatValue(Integer field) {
            if (data == null) {
                return 0;
            }
            Number n = data[field.intValue()];
            if (n == null) {
                return 0;
            }
            return n.intValue();
        }

        public int getRead() {
            return getStatValue(SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_VIEWS);
        }

        public int getCreate() {
            return getStatValue(SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_INSERTS);
        }

        public int getUpdate() {
            return getStatValue(SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_UPDATES);
        }

        public int getDelete() {
            return getStatValue(SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_DELETES);
        }

        public int getTotalRecordCount() {
            if (totalCount == null) {
                return 0;
            }
            return totalCount.intValue();
        }

        public long getDatabaseSize() {
            if (databaseSize == null) {
                return 0;
            }
            return databaseSize.longValue();
        }

        public long getCloudSize() {
            if (cloudSize == null) {
                return 0;
            }
            return cloudSize.longValue();
        }

        public long getUploadedFilesSize() {
            if (uploadedFilesSize == null) {
                return 0;
            }
            return uploadedFilesSize.longValue();
        }

        public String getUploadedFilesSizeAsMB() {
            return StringFormatter.formatByteToMb(uploadedFilesSize);
        }

        public String getDatabaseSizeAsMB() {
            return StringFormatter.formatByteToMb(databaseSize);
        }

        public String getCloudSizeAsMB() {
            return StringFormatter.formatByteToMb(cloudSize);
        }

        public Binder getBinder() {
            return binder;
        }

        /**
         * Adds another row's sizes, record count and four record counters into this row, storing
         * the sums back as boxed values; the latest-date slots, the date strings and deadFlag are
         * not combined. A row without an array gets an 11-slot one before the counters are
         * written.
         */
        void add(CrossBinderStatsData d) {
            databaseSize = getDatabaseSize() + d.getDatabaseSize();
            uploadedFilesSize = getUploadedFilesSize() + d.getUploadedFilesSize();
            cloudSize   = getCloudSize() + d.getCloudSize();
            totalCount = getTotalRecordCount() + d.getTotalRecordCount();

            if (data == null) {
                data = new Number[11];
            }

            data[SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_VIEWS.intValue()] = getRead() + d.getRead();
            data[SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_INSERTS.intValue()] = getCreate() + d.getCreate();
            data[SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_UPDATES.intValue()] = getUpdate() + d.getUpdate();
            data[SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_DELETES.intValue()] = getDelete() + d.getDelete();
        }

		public boolean isDeadFlag() {
			return deadFlag;
		}

		public void setDeadFlag(boolean deadFlag) {
			this.deadFlag = deadFlag;
		}

		public String getDocLatestRegisterDate() {
			return docLatestRegisterDate;
		}

		public void setDocLatestRegisterDate(String docLatestRegisterDate) {
			this.docLatestRegisterDate = docLatestRegisterDate;
		}

		public String getDocLatestUpdateDate() {
			return docLatestUpdateDate;
		}

		public void setDocLatestUpdateDate(String docLatestUpdateDate) {
			this.docLatestUpdateDate = docLatestUpdateDate;
		}

		public String getDocLatestViewDate() {
			return docLatestViewDate;
		}

		public void setDocLatestViewDate(String docLatestViewDate) {
			this.docLatestViewDate = docLatestViewDate;
		}
    }

    /**
     * Returns the binders to report under rootBinderId: an empty list for a non-administrator
     * unless the type is myBinderListStats, otherwise every binder of finder type 1 under the root
     * whose getClSystem is blank. For myBinderListStats the list is narrowed further to binders
     * whose authority checker lets the account see statistics; a binder whose check throws is
     * logged at info level and left out. CollectionUtils.filter removes rejected elements from the
     * DAO's list in place.
     */
    private List<Binder> findAdminBinder(long rootBinderId, String type, final Account account) throws BinderException, RoleException, SQLException{
    	if(!type.equals("myBinderListStats") && !BRD.getSystemAdministrators().isAdministrator(account)) {
    		return new ArrayList<Binder>();
    	}
    	BinderFinderCriteria criteria = BRD.getBinderFinder().newCriteria();
    	criteria.setSearchRootBinderId(rootBinderId);
    	criteria.addType(1);
        BinderDAO dao = BRD.getBinderDAO();
        List<Binder> binderList = dao.findObjectList((BinderFinderCriteriaImpl) criteria, false);
        CollectionUtils.filter(binderList, new Predicate() {
            public boolean evaluate(Object object) {
                Binder b = (Binder) object;
                return StringUtils.isBlank(b.getClSystem());
            }
        });

        if (type.equals("myBinderListStats")) {
	        CollectionUtils.filter(binderList, new Predicate() {
	            public boolean evaluate(Object object) {
	            	Binder binder = (Binder)object;
	            	try {
	            		BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
	            		return bac.isStatEnabled();
	            	} catch (Exception e) {
	            		log.info("statistics for Binder["+binder.getId()+"] has been skipped because of error: " + e.getMessage());
	            		return false;
	            	}
	            }
	        });
        }
        return binderList;
    }

    /**
     * Recursively appends the account's chain of primary assigned accounts to list, nearest first.
     * The walk stops without adding when the next primary account is invisible, when its id is 0,
     * or when it equals root, so the root account never enters the chain.
     */
    private void findPrimaryAssignedAccount(Account account, int root, List<Account> list) throws Exception {
        int primary = account.getPrimaryAssignedAccount();
        AccountManager accountManager = Application.getHibikiApplication().getAccountManager();
        Account primaryAccount = accountManager.getAccountInstance(primary);
        if (primaryAccount != null && primaryAccount.isInvisible()) {
            return;
        }
        if (primary == 0) {
            return;
        }

        if (primary != root) {
            list.add(primaryAccount);

            findPrimaryAssignedAccount(primaryAccount, root, list);
        }
    }



    /**
     * Returns the date moved back one calendar year and formatted in GMT with pattern (yyyy/MM/dd
     * when null), or "" for a null date. Calendar.add clamps the day of month, so the last day of
     * February in a leap year maps to the last day of February the year before.
     */
    private String getOneYearBefore(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern == null ? "yyyy/MM/dd" : pattern);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        cal.add(Calendar.YEAR, -1);
        Date oneYearBefore = cal.getTime();
        String finalDateStr = sdf.format(oneYearBefore);
        return finalDateStr;
    }

    /**
     * Renders each account in aList as its primary-group chain followed by its own name, farthest
     * group first: an account C whose primary is B, whose primary is A, whose primary is the root,
     * gives "A >> B >> C" because findPrimaryAssignedAccount returns [B, A] and the loop reads it
     * backwards. Entries are separated by CRLF and null entries are skipped.
     */
    private String getPrimaryGroups(AccountList aList) throws Exception {

      //所有者変数
      StringBuilder aBuf = new StringBuilder();
      for(int i = 0; i < aList.size(); i ++) {
          Account acc = aList.getAccount(i);

          if(null != acc) {
             //アカウントから、上司アカウント一覧の設定
             List<Account> iList = new ArrayList<Account>(5);
              findPrimaryAssignedAccount(acc, acc.getRootAccount(), iList);

              for(int j = iList.size() - 1; j >= 0; j--) {
                 Account innerAcc = iList.get(j);
                 if(null != innerAcc) {
                    aBuf.append(innerAcc.getName()).append(" >> ");
                 }
              }

              aBuf.append(acc.getName());
              if(i != aList.size() - 1) {
                 aBuf.append("\r\n");
              }
          }
      }

      return aBuf.toString();
    }

    /**
     * Builds one CrossBinderStatsData per binder, in input order, from five DAO lookups keyed by
     * each binder's smart cabinet id: counter sums between from and to, plus the most recent
     * record count, storage size, uploaded-file size and cloud size. It also sets deadFlag against
     * a cutoff one year before today and formats the latest view, create and update dates.
     * Lists.newArrayList copies the lazy transformed view into a mutable list, which dealForward
     * needs because it sorts and appends to the result.
     */
    private List<CrossBinderStatsData> getBinderAccessStatistics(List<Binder> binders, String from, String to) {
        if (binders == null) {
            return null;
        }

        // Lists.transform is a lazy view, so the smart cabinet id is recomputed each time the DAO
        // iterates it.
        List<Long> dbIds = Lists.transform(binders, new Function<Binder, Long>() {
            public Long apply(Binder input) {
                BinderImpl binder = (BinderImpl) input;
                return binder.getSmartCabinetId();
            }
        });

        final Map<Long, Number[]> usageStats = UsageStatisticsDAO.singleton.getUsageInfoSums(dbIds, Integer.valueOf(from), Integer.valueOf(to));
        final Map<Long, Long> totalCountRecent = UsageStatisticsDAO.singleton.getUsageInfoRecent(dbIds, SmartDatabaseImpl.USAGE_STATS_TYPE_NUMBER_OF_RECORDS);
        final Map<Long, Long> databaseSizeRecent = UsageStatisticsDAO.singleton.getUsageInfoRecent(dbIds, SmartDatabaseImpl.USAGE_STATS_TYPE_STORAGE_SIZE);
        final Map<Long, Long> uploadedFilesSizeRecent = UsageStatisticsDAO.singleton.getUsageInfoRecent(dbIds, SmartDatabaseImpl.USAGE_STATS_TYPE_UPLOADEDFILE_SIZE);
        final Map<Long, Long> cloudSizeRecent = UsageStatisticsDAO.singleton.getUsageInfoRecent(dbIds, SmartDatabaseImpl.USAGE_STATS_TYPE_CLOUD_SIZE);

        // Cutoff in yyyyMMdd so it can be compared as a string with other eight-digit dates, where
        // string order equals date order.
        String finalDateStr = getOneYearBefore(new Date(), "yyyyMMdd");

        return Lists.newArrayList(Lists.transform(binders, new Function<Binder, CrossBinderStatsData>() {
            public CrossBinderStatsData apply(Binder input) {
                BinderImpl binder = (BinderImpl) input;
                long dbId = binder.getSmartCabinetId();
                CrossBinderStatsData stat = new CrossBinderStatsData(binder);
                stat.data = usageStats.get(dbId);
                stat.totalCount = totalCountRecent.get(dbId);
                stat.databaseSize = databaseSizeRecent.get(dbId);
                stat.uploadedFilesSize = uploadedFilesSizeRecent.get(dbId);
                stat.cloudSize = cloudSizeRecent.get(dbId);

                // Without usage data the binder is marked dead only if its registration date, in
                // the same yyyyMMdd form, sorts before the cutoff, making ret4 positive; with no
                // registration date the flag keeps its default false.
                if (stat.data == null) {
                    Date binderRegDate = binder.getRegDate();
                    if (binderRegDate != null) {
                        String regDateStr = DateUtil.serializeDate(binder.getRegDate(), TimeZone.getTimeZone("GMT"), "yyyyMMdd");

                        CompareToBuilder builderBinderReg = new CompareToBuilder();
                        builderBinderReg.append(finalDateStr, regDateStr);
                        int ret4 = builderBinderReg.toComparison();
                        if (ret4 > 0) {
                            stat.setDeadFlag(true);
                        } else {
                            stat.setDeadFlag(false);
                        }
                    }
                    return stat;
                }

                // Latest dates come from the slot four past each record type's counter.
                Number readDateNum = stat.data[SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_VIEWS + 4];
                Number createDateNum = stat.data[SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_INSERTS + 4];
                Number updateDateNum = stat.data[SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_UPDATES + 4];

                // CompareToBuilder orders null before any value, so a missing date compares as
                // older than the cutoff; the row is dead only when all three latest dates are
                // missing or earlier than the cutoff.
                CompareToBuilder builderRead = new CompareToBuilder();
                builderRead.append(finalDateStr, readDateNum == null ? null : String.valueOf(readDateNum));
                int ret1 = builderRead.toComparison();

                CompareToBuilder builderCreate = new CompareToBuilder();
                builderCreate.append(finalDateStr, createDateNum == null ? null : String.valueOf(createDateNum));
                int ret2 = builderCreate.toComparison();

                CompareToBuilder builderUpdate = new CompareToBuilder();
                builderUpdate.append(finalDateStr, updateDateNum == null ? null : String.valueOf(updateDateNum));
                int ret3 = builderUpdate.toComparison();

                if (ret1 > 0 && ret2 > 0 && ret3 > 0) {
                    stat.setDeadFlag(true);
                } else {
                    stat.setDeadFlag(false);
                }

                // A date is shown as yyyy/MM/dd only when its number has exactly eight digits;
                // otherwise the matching getter stays null.
                if (readDateNum != null) {
                	String readDateStr = String.valueOf(readDateNum);
                    if (readDateStr.length() == 8) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(readDateStr.substring(0, 4));
                        buf.append("/");
                        buf.append(readDateStr.substring(4, 6));
                        buf.append("/");
                        buf.append(readDateStr.substring(6, 8));

                        stat.setDocLatestViewDate(buf.toString());
                    }
                }

                if (createDateNum != null) {
                	String createDateStr = String.valueOf(createDateNum);
                    if (createDateStr.length() == 8) {
                    	StringBuilder buf = new StringBuilder();
                        buf.append(createDateStr.substring(0, 4));
                        buf.append("/");
                        buf.append(createDateStr.substring(4, 6));
                        buf.append("/");
                        buf.append(createDateStr.substring(6, 8));

                        stat.setDocLatestRegisterDate(buf.toString());
                    }
                }

                if (updateDateNum != null) {
                    String updateDateStr = String.valueOf(updateDateNum);
                    if (updateDateStr.length() == 8) {
                    	StringBuilder buf = new StringBuilder();
                        buf.append(updateDateStr.substring(0, 4));
                        buf.append("/");
                        buf.append(updateDateStr.substring(4, 6));
                        buf.append("/");
                        buf.append(updateDateStr.substring(6, 8));

                        stat.setDocLatestUpdateDate(buf.toString());
                    }
                }

               return stat;
            }
        }));
    }
}
