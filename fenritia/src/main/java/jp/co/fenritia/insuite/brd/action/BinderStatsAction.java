/*
 * Builds binder usage statistics (read, create, update and delete counts per period) for a yearly,
 * monthly or all-time view, and either forwards them to a page or streams them as a CSV download.
 * execute checks the session, the form, the binder's statistics right and any extension veto, then
 * hands over to dealForward. dealForward picks the period from the form, sets prev, current and
 * next dates for navigation, and calls two aggregators. One aggregator seeds every sub-period with
 * a zero row; the other keeps only the dates its daily queries return. Both merge four DAO queries
 * into a TreeMap keyed by period in descending key order, creating a StatsData row the first time
 * a key appears and adding to it afterwards.
 */
package jp.co.fenritia.insuite.brd.action;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.impl.DenyFirstDocumentAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.impl.RootBinder;
import jp.co.fenritia.insuite.brd.form.BinderStatsForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.impl.dao.UsageStatisticsDAO;
import jp.co.fenritia.insuite.system.plugin.ExtensionPoints;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class BinderStatsAction extends _BRDDispatchAction {

    /**
     * Shared zero count passed to the StatsData constructor for the operations a query row does
     * not carry.
     */
    private static final Integer ZERO = Integer.valueOf(0);

    /**
     * One period's row of counts; the count fields are package-visible so the aggregators can add
     * to a row already in the map instead of replacing it.
     */
    public static class StatsData {
        int oprread;
        int oprcreate;
        int oprupdate;
        int oprdelete;
        Date date;

        /**
         * Takes raw query values: each count must be a Number or the cast throws
         * ClassCastException. The period's string form is normalized and parsed to a Date, so a
         * key from either the DAO or getSubPeriodStartDateStrings can be passed.
         */
        private StatsData(Object period, Object readnum, Object createnum, Object updatenum, Object deletenum) {
            this.oprread = ((Number) readnum).intValue();
            this.oprcreate = ((Number) createnum).intValue();
            this.oprupdate = ((Number) updatenum).intValue();
            this.oprdelete = ((Number) deletenum).intValue();
            this.date = DateUtil.parseDateString(DateUtil.normalizeDateString(period.toString()));
        }

        public int getRead() {
            return oprread;
        }

        public int getCreate() {
            return oprcreate;
        }

        public int getUpdate() {
            return oprupdate;
        }

        public int getDelete() {
            return oprdelete;
        }

        public Date getDate() {
            return date;
        }

        public String[] toCSVArray() {
            // Clones the shared static formatter before use because SimpleDateFormat keeps mutable
            // state and is not safe to share across request threads. The row is the date as
            // yyyy/MM/dd followed by the read, create, update and delete counts.
            String[] values = {((DateFormat) dateFormat.clone()).format(date), oprread + "", oprcreate + "", oprupdate + "", oprdelete + ""};
            return values;
        }
    }

    /**
     * Used only through clones, in toCSVArray.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Without a valid session the user is sent to whatever forward startLiaison names, not to
        // an error page.
        Session session = SessionValidator.verifySession(request);
        if (session == null) {
            return mapping.findForward(SessionValidator.startLiaison(request));
        }
        BinderStatsForm actionForm = (BinderStatsForm) form;
        if (actionForm == null) {
            return mapping.findForward("error");
        }
        Account account = SessionValidator.getAccount(request);
        Binder binder = loadBinder(actionForm.getBinderId(), account, request);
        BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
        // The binder's statistics right is checked first; a refusal aborts with the accessDenied
        // message instead of returning a forward.
        if (!bac.isStatEnabled()) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        // any extension may deny access to the statistics of this binder
        boolean extLumpUpdateEnableDenied = false;
        for (DenyFirstDocumentAuthorityChecker ext : ExtensionPoints.getExtensionPoints().getInstances(
                DenyFirstDocumentAuthorityChecker.class, null)) {
            // Stops at the first extension that reports denial; with no extensions registered the
            // flag stays false and access proceeds.
            extLumpUpdateEnableDenied = ext.isLumpUpdateEnableDenied(binder.getId(), account);
            if (extLumpUpdateEnableDenied) {
                break;
            }
        }
        if (extLumpUpdateEnableDenied) {
            throw new ActionErrorException("Error.message.accessDenied", "BRD");
        }
        return dealForward(mapping, form, request, response);
    }

    /**
     * Renders the statistics for the form's binder. type is normalized so that only year, month or
     * all reach the forward lookup and the CSV file name. Returns null after writing a CSV because
     * the response body has already been written, so no forward may follow.
     */
    public ActionForward dealForward(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        BinderStatsForm form = (BinderStatsForm) actionForm;
        request.setAttribute("actionForm", form);
        String type = form.getShowType();
        long totalRead = 0;
        long totalLogin = 0;
        long totalUpdate = 0;
        long totalDelete = 0;
        long binderId = form.getBinderId();
        // A missing show type means the all-time view.
        if (type == null) {
            type = "all";
        }
        List<StatsData> statsData;
        if (type.equals("year")) {
            // Here dateStr must be a year; a non-numeric value makes parseInt throw
            // NumberFormatException.
            String year = form.getDateStr();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.parseInt(year));
            // Only the year and day are set, so the month and time come from the current moment.
            // prev and next end up one year before and after current: +1 moves to next, then -2
            // from there moves to prev.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            form.setCurrent(cal.getTime());
            cal.add(Calendar.YEAR, 1);
            form.setNext(cal.getTime());
            cal.add(Calendar.YEAR, -2);
            form.setPrev(cal.getTime());

            // The per-period data goes under oprYM for the page, while StatsData carries the daily
            // rows that the CSV also uses.
            Collection<StatsData> colDataYear = getBinderAccessStatistics(binderId, year);
            request.setAttribute("oprYM", colDataYear);

            statsData = getBinderDailyAccessStatistics(binderId, year);
            request.setAttribute("StatsData", statsData);
        } else if (type.equals("month")) {
            String dateStr = form.getDateStr();
            // dateStr holds the year followed by the month: the first four characters are the year
            // and the rest the month, and year + month is passed on as the period.
            String year = dateStr.substring(0, 4);
            String month = dateStr.substring(4);

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, Integer.parseInt(year));
            // Calendar months are zero-based, so a month string of 03 becomes MONTH 2. Day 1 is
            // set so next and prev land on the neighbouring months.
            cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            form.setCurrent(cal.getTime());
            cal.add(Calendar.MONTH, 1);
            form.setNext(cal.getTime());
            cal.add(Calendar.MONTH, -2);
            form.setPrev(cal.getTime());

            Collection<StatsData> colDataMonth = getBinderAccessStatistics(binderId, year + month);
            request.setAttribute("oprDay", colDataMonth);

            statsData = getBinderDailyAccessStatistics(binderId, year + month);
            request.setAttribute("StatsData", statsData);
        } else {
            // An empty period is passed for the all-time view; any unrecognised type also lands on
            // this branch and is reported as all.
            Collection<StatsData> colDataAll = getBinderAccessStatistics(binderId, "");
            request.setAttribute("opr", colDataAll);

            statsData = getBinderDailyAccessStatistics(binderId, "");
            request.setAttribute("StatsData", statsData);

            type = "all";
        }

        if (form.isCsv()) {
            response.setContentType("text/csv");
            // The file name carries the binder id and the normalized type, e.g.
            // binder_12_month_Statistics.csv.
            response.addHeader("Content-Disposition", "attachment; filename=\"" + "binder_" + binderId + "_" + type
                    + "_Statistics.csv\"");
            // The CSV is encoded as Shift_JIS.
            Writer writer = new OutputStreamWriter(response.getOutputStream(), "SJIS");
            CSVWriter csv = new CSVWriter(writer);
            HibikiMessageTool hmt = new HibikiMessageTool();
            // Header labels come from the BRD message resources, in the same column order as
            // toCSVArray.
            String[] csvTitles = {hmt.get("Binder.stats.date", "BRD"), hmt.get("Binder.stats.readnum", "BRD"),
                    hmt.get("Binder.stats.loginnum", "BRD"), hmt.get("Binder.stats.updatenum", "BRD"),
                    hmt.get("Binder.stats.deletenum", "BRD")};
            csv.writeLine(csvTitles);
            // Writes each daily row and sums each count into a long, so the totals of many int
            // rows cannot overflow. totalLogin adds the create counts, matching the third header
            // label and the create column.
            for (int i = 0; i < statsData.size(); i++) {
                StatsData s = statsData.get(i);
                csv.writeLine(statsData.get(i).toCSVArray());
                totalRead += s.getRead();
                totalDelete += s.getDelete();
                totalLogin += s.getCreate();
                totalUpdate += s.getUpdate();
            }
            // The footer row puts the totalnum label in the date column, followed by the four
            // totals.
            String[] csvFoots = {hmt.get("Binder.stats.totalnum", "BRD"), totalRead + "", totalLogin + "", totalUpdate + "",
                    totalDelete + ""};
            csv.writeLine(csvFoots);
            writer.flush();
            return null;
        } else {
            return mapping.findForward(type);
        }
    }

    /**
     * Merges the four daily queries for the binder's cabinet into one row per returned period key.
     * Unlike getBinderAccessStatistics it seeds nothing, so only periods returned by some query
     * appear. For a null binder or the root binder it logs and returns null. Otherwise it returns
     * an ArrayList copy of the map values in descending key order.
     */
    private List<StatsData> getBinderDailyAccessStatistics(Binder binder, String period) throws SQLException, BinderException {
        TreeMap<Object, StatsData> result = new TreeMap<>(ComparatorUtils.reversedComparator(ComparatorUtils.NATURAL_COMPARATOR));
        if (binder == null) {
            log.error("cannot get access statistics for a null binder");
            return null;
        }
        if (binder.getId() == RootBinder.singleton.getId()) {
            log.error("cannot get access statistics for the root binder");
            return null;
        }

        // The create, delete and update queries take the cabinet database's table name; the view
        // query below takes the database id instead.
        List<Object[]> c = UsageStatisticsDAO.singleton.getDailyCabinetStats_Create(new DatabaseSessionQueryRunner(),
                binder.getSmartCabinet().getDatabase().getTableName(), period);
        for (Object[] element : c) {
            // The first query to report a key creates a row with its count and zeros elsewhere;
            // later queries add into that row. For example, a key with create 5 and delete 2 ends
            // as one row holding both counts.
            StatsData old = result.get(element[0]);
            if (old != null) {
                old.oprcreate += ((Number) element[1]).intValue();
            } else {
                result.put(element[0], new StatsData(element[0], ZERO, element[1], ZERO, ZERO));
            }
        }
        c = UsageStatisticsDAO.singleton.getDailyCabinetStats_Delete(new DatabaseSessionQueryRunner(),
                binder.getSmartCabinet().getDatabase().getTableName(), period);
        for (Object[] element : c) {
            StatsData old = result.get(element[0]);
            if (old != null) {
                old.oprdelete += ((Number) element[1]).intValue();
            } else {
                result.put(element[0], new StatsData(element[0], ZERO, ZERO, ZERO, element[1]));
            }
        }
        c = UsageStatisticsDAO.singleton.getDailyCabinetStats_Update(new DatabaseSessionQueryRunner(),
                binder.getSmartCabinet().getDatabase().getTableName(), period);
        for (Object[] element : c) {
            StatsData old = result.get(element[0]);
            if (old != null) {
                old.oprupdate += ((Number) element[1]).intValue();
            } else {
                result.put(element[0], new StatsData(element[0], ZERO, ZERO, element[1], ZERO));
            }
        }
        c = UsageStatisticsDAO.singleton.getDailyCabinetStats_View(new DatabaseSessionQueryRunner(),
                binder.getSmartCabinet().getDatabase().getId(), period);
        for (Object[] element : c) {
            // view stats come with compact period keys; bring them to the same form as the other keys
            String e = element[0].toString();
            // A six-character key is cut to the first 7 characters of its normalized start-date
            // form, and an eight-character key to the first 10; keys of other lengths are used
            // unchanged.
            if (e.length() == 6) {
                e = DateUtil.normalizeStartDateString(e).substring(0, 7);
            }
            if (e.length() == 8) {
                e = DateUtil.normalizeStartDateString(e).substring(0, 10);
            }
            // The converted key is written back so that both the lookup and any new row use it.
            element[0] = e;
            StatsData old = result.get(element[0]);
            if (old != null) {
                old.oprread += ((Number) element[1]).intValue();
            } else {
                result.put(element[0], new StatsData(element[0], element[1], ZERO, ZERO, ZERO));
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Performs the same merge as the daily version, but first puts a zero row for every sub-period
     * start of the period, so periods with no activity still appear with all counts at zero.
     * Returns the TreeMap's values view itself, in descending key order, or null for a null or
     * root binder.
     */
    private Collection<StatsData> getBinderAccessStatistics(Binder binder, String period) throws SQLException, BinderException {
        TreeMap<Object, StatsData> result = new TreeMap<>(ComparatorUtils.reversedComparator(ComparatorUtils.NATURAL_COMPARATOR));
        if (binder == null) {
            log.error("cannot get access statistics for a null binder");
            return null;
        }
        if (binder.getId() == RootBinder.singleton.getId()) {
            log.error("cannot get access statistics for the root binder");
            return null;
        }
        // Seeding has to run before the queries so that query rows whose keys equal a seeded key
        // add into that row instead of creating one.
        for (String element : DateUtil.getSubPeriodStartDateStrings(period)) {
            result.put(element, new StatsData(element, ZERO, ZERO, ZERO, ZERO));
        }

        List<Object[]> c = UsageStatisticsDAO.singleton.getCabinetStats_Create(new DatabaseSessionQueryRunner(),
                binder.getSmartCabinet().getDatabase().getTableName(), period);
        for (Object[] element : c) {
            StatsData old = result.get(element[0]);
            if (old != null) {
                old.oprcreate += ((Number) element[1]).intValue();
            } else {
                result.put(element[0], new StatsData(element[0], ZERO, element[1], ZERO, ZERO));
            }
        }
        c = UsageStatisticsDAO.singleton.getCabinetStats_Delete(new DatabaseSessionQueryRunner(),
                binder.getSmartCabinet().getDatabase().getTableName(), period);
        for (Object[] element : c) {
            StatsData old = result.get(element[0]);
            if (old != null) {
                old.oprdelete += ((Number) element[1]).intValue();
            } else {
                result.put(element[0], new StatsData(element[0], ZERO, ZERO, ZERO, element[1]));
            }
        }
        c = UsageStatisticsDAO.singleton.getCabinetStats_Update(new DatabaseSessionQueryRunner(),
                binder.getSmartCabinet().getDatabase().getTableName(), period);
        for (Object[] element : c) {
            StatsData old = result.get(element[0]);
            if (old != null) {
                old.oprupdate += ((Number) element[1]).intValue();
            } else {
                result.put(element[0], new StatsData(element[0], ZERO, ZERO, element[1], ZERO));
            }
        }
        // View counts again use the database id rather than the table name.
        c = UsageStatisticsDAO.singleton.getCabinetStats_View(new DatabaseSessionQueryRunner(),
                binder.getSmartCabinet().getDatabase().getId(), period);
        for (Object[] element : c) {
            // view stats come with compact period keys; bring them to the same form as the other keys
            String e = element[0].toString();
            if (e.length() == 6) {
                e = DateUtil.normalizeStartDateString(e).substring(0, 7);
            }
            if (e.length() == 8) {
                e = DateUtil.normalizeStartDateString(e).substring(0, 10);
            }
            element[0] = e;
            StatsData old = result.get(element[0]);
            if (old != null) {
                old.oprread += ((Number) element[1]).intValue();
            } else {
                result.put(element[0], new StatsData(element[0], element[1], ZERO, ZERO, ZERO));
            }
        }
        return result.values();
    }

    /**
     * Looks the binder up through BinderService and delegates to the Binder overload.
     */
    private Collection<StatsData> getBinderAccessStatistics(long binderId, String period) throws SQLException, BinderException {
        return getBinderAccessStatistics(BinderService.singleton.findById(binderId), period);
    }

    private List<StatsData> getBinderDailyAccessStatistics(long binderId, String period) throws SQLException, BinderException {
        return getBinderDailyAccessStatistics(BinderService.singleton.findById(binderId), period);
    }

}
