/*
 * Serves binder usage statistics as a list page or a CSV download, and lets system administrators
 * start a background job that rebuilds the stored figures. execute checks the session and fixes
 * the view type. For administrators, it shows a running task's progress bar or, for type
 * "refresh", starts the job. Otherwise it shows figures only once a timestamp file exists, and
 * hands off to dealForward. dealForward checks the requested date range, collects per-binder sums
 * through getBinderAccessStatistics and its filter constants, and then either fills request
 * attributes or streams the CSV. The nested gatherer writes that timestamp file after a finished
 * run, so the file is the state that links a refresh to later displays.
 */
package jp.co.fenritia.insuite.brd.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.hibiki.audit.AuditBean;
import jp.co.fenritia.hibiki.audit.AuditConfig;
import jp.co.fenritia.hibiki.audit.AuditUtil;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderAuthorityChecker;
import jp.co.fenritia.insuite.brd.binder.BinderException;
import jp.co.fenritia.insuite.brd.binder.BinderFinder;
import jp.co.fenritia.insuite.brd.binder.BinderFinderCriteria;
import jp.co.fenritia.insuite.brd.binder.BinderList;
import jp.co.fenritia.insuite.brd.binder.impl.BinderImpl;
import jp.co.fenritia.insuite.brd.form.MyBinderStatsForm;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.csv.CSVWriter;
import jp.co.fenritia.insuite.common.form.PageBean;
import jp.co.fenritia.insuite.common.role.RoleException;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.SmartCabinet;
import jp.co.fenritia.insuite.smartcab.impl.SmartDatabaseImpl;
import jp.co.fenritia.insuite.smartcab.impl.dao.UsageStatisticsDAO;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.TaskProgressController;
import jp.co.fenritia.insuite.system.objectfilter.MappedValueLookupFilter;
import jp.co.fenritia.insuite.system.objectfilter.ObjectFilterCondition;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MyBinderStatsAction extends _BRDDispatchAction {
	/**
	 * Lower sentinel, in the same eight-digit form as the form's from field; when from equals it,
	 * the range has no lower end (CSV names "before_..." or "all_periods"). A rejected range sets
	 * both ends to this value.
	 */
	private static final String FROMTIME="20000000";
	/**
	 * Upper sentinel; when to equals it, the range has no upper end, which selects the "after_..."
	 * or "all_periods" wording for the CSV.
	 */
	private static final String TOTIME="50000000";
    /**
     * Returns the login liaison forward when there is no session. Otherwise it picks one of four
     * outcomes: progress bar, refresh start, an empty list page, or dealForward. A null result
     * from dealForward means the CSV has already been written to the response, which Struts treats
     * as a completed response.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm _form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        Session session = SessionValidator.verifySession(request);
        if (session == null) {
            return mapping.findForward(SessionValidator.startLiaison(request));
        }


		// The server's current year goes to the view as an autoboxed Integer under "currentYear".
		Calendar cal=Calendar.getInstance();
		int currentYear=cal.get(Calendar.YEAR);
		request.setAttribute("currentYear", currentYear);


		MyBinderStatsForm actionForm = (MyBinderStatsForm) _form;
		// Without a form there is no type, sort or range to read, so the error forward is used.
		if (actionForm == null) return mapping.findForward("error");
		request.setAttribute("actionForm", _form);
		Account account = SessionValidator.getAccount(request);




		// An empty sort key means no sort has been chosen yet. It defaults to "name" with order
		// value 1, which findAdminBinder passes on to sortBinder.
		if (actionForm.getSort().getKey().equals("")) {
			actionForm.setSort("name", 1);
		}

		// Type falls back to showType and then to "myBinderListStats". After this block getType()
		// is never null or empty, so the later getType().equals calls cannot hit a null.
		if(StringUtils.isEmpty(actionForm.getType())){
			actionForm.setType(actionForm.getShowType());
			if(actionForm.getType()==null || "".equals(actionForm.getType())){
				actionForm.setType("myBinderListStats");
			}
		}


		// Audit Logging - operation
		if( actionForm.getType().equals("refresh") ) {
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "binderStatRefreshStart", "BRD");
		}

		// Only administrators can see a running gathering task or start a refresh. Other accounts,
		// even with type "refresh", fall through to the timestamp check and the normal list.
		if (BRD.getSystemAdministrators().isAdministrator(account)) {
			request.setAttribute("systemAdmin", Boolean.TRUE);

			// A task stored in the session under taskName means a gathering is still running. The
			// progress bar is returned whatever type was requested.
			TaskProgressController con = TaskProgressController.getRunningTask(session, taskName);
			if (con != null) {
				request.setAttribute(TaskProgressController.class.getName(), con);
				ActionForward ac = mapping.findForward("taskProgressBar");
				return ac;
			}
			// The OK audit result is set only after startStatisticsRefresh returns without
			// throwing; the operation field was already set above.
			if (actionForm.getType().equals("refresh")) {
				ActionForward forward = startStatisticsRefresh(session, account, mapping, request, response);

				// Audit Logging - result OK
				AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");

				return forward;

			}
		}
        try {
            // This file is written by BinderUsageStatsGathererAdmin.run after a completed
            // gathering, and its deserialized Date becomes refreshTimestamp. Any read failure is
            // logged and treated like a missing file.
            File tsFile = new File(Application.getHibikiApplication().getDataDirectory() + "/tmp/brd_binder_stats.timestamp");
            if (tsFile.exists()) {
                FileInputStream tsFileIn = new FileInputStream(tsFile);
                try {
                    ObjectInputStream tsIn = new ObjectInputStream(tsFileIn);
                    request.setAttribute("refreshTimestamp", tsIn.readObject());
                    tsIn.close();
                } finally {
                    // Closing the raw stream in finally releases the file even when the
                    // ObjectInputStream constructor or readObject throws.
                    tsFileIn.close();
                }
            }
        } catch (Exception e) {
            log.error("failed to read timestamp about gathering binder usage stats", e);
        }

        // No timestamp means no gathering has finished, so the page is shown without computing
        // statistics. allBinderListStats keeps its own view, and every other type gets the
        // my-binder view.
        if (request.getAttribute("refreshTimestamp") == null) {


			if("allBinderListStats".equals(actionForm.getType())){
				return mapping.findForward("allBinderListStats");
			}

        	return mapping.findForward("myBinderListStats");
		}

		//Audit Logging - operation binderStatCSV
		if( ((MyBinderStatsForm) _form).isCsv() ) {
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.operation, "binderStatCSV", "BRD");
		}

        ActionForward forward = dealForward(mapping, _form, request, response, account);

		//Audit Logging - result OK
		if( ((MyBinderStatsForm) _form).isCsv() ) {
			AuditUtil.setAuditValueToRequest(request, AuditConfig.AuditField.result, AuditBean.OperationResult.OK, "BRD");
		}

        return forward;




    }

    /**
     * Checks the requested range and loads statistics for the binders the account may see. It then
     * either stores them as col_list for the view or, when csv is set, writes a Shift_JIS CSV
     * straight to the response and returns null.
     */
    public ActionForward dealForward(ActionMapping mapping, ActionForm _form, HttpServletRequest request, HttpServletResponse response, Account account) throws Exception {
    	MyBinderStatsForm form = (MyBinderStatsForm) _form;
    	String from=form.getMyBinder_From();
    	String to=form.getMyBinder_To();


        // The IDs come back already ordered by the form's sort, and that order carries through to
        // the list and CSV rows.
        List<Long> binderIds = findAdminBinder(form, account);

		String csvFlag="1";
		TimeZone tz=null;
		HibikiMessageTool tool=new HibikiMessageTool();

		// Each bound is normalized and its year, month and day are cut from fixed positions, so a
		// separator is expected at indexes 4 and 7. The same normalized string is also parsed to a
		// Date and formatted back below.
		String strYearFrom=DateUtil.normalizeStartDateString(from).substring(0, 4);
		String strMonthFrom=DateUtil.normalizeStartDateString(from).substring(5, 7);
		String strDayFrom=DateUtil.normalizeStartDateString(from).substring(8, 10);
		String strYearTo=DateUtil.normalizeStartDateString(to).substring(0, 4);
		String strMonthTo=DateUtil.normalizeStartDateString(to).substring(5, 7);
		String strDayTo=DateUtil.normalizeStartDateString(to).substring(8, 10);
		Date cal1=DateUtil.parseDateString(DateUtil.normalizeStartDateString(from), tz);
		Date cal2=DateUtil.parseDateString(DateUtil.normalizeStartDateString(to), tz);

		// Date.getYear counts from 1900 and getMonth from zero, hence the +1900 and +1. Month and
		// day are zero-padded so the result lines up with the cut digits: 5 March gives
		// "2024"+"03"+"05".
		String realYearFrom=""+(cal1.getYear()+1900);
		String realMonthFrom=cal1.getMonth()+1<10?("0"+(cal1.getMonth()+1)):(""+(cal1.getMonth()+1));
		String realDayFrom=cal1.getDate()<10?("0"+cal1.getDate()):(""+cal1.getDate());
		String realYearTo=""+(cal2.getYear()+1900);
		String realMonthTo=cal2.getMonth()+1<10?("0"+(cal2.getMonth()+1)):(""+(cal2.getMonth()+1));
		String realDayTo=cal2.getDate()<10?("0"+cal2.getDate()):(""+cal2.getDate());

		// A bound is valid only when the parse round trip gives back the same digits. If parsing
		// moved a date, for example 02-30 to 03-01, "0301" would not equal "0230" and the bound
		// would fail.
		boolean fromIsValid=((realYearFrom+realMonthFrom+realDayFrom).equals(strYearFrom+strMonthFrom+strDayFrom));
		boolean toIsValid=((realYearTo+realMonthTo+realDayTo).equals(strYearTo+strMonthTo+strDayTo));

		// A non-sentinel from must be valid, and so must a non-sentinel to. On failure isValid
		// becomes 0 and both ends become FROMTIME, which later sends control into the branch that
		// turns CSV off.
		if(!from.equals(FROMTIME)){
			if(!fromIsValid){
				form.setIsValid(0);
				from=FROMTIME;
				to=FROMTIME;
			}
			else if(!to.equals(TOTIME) && !toIsValid){
				form.setIsValid(0);
				from=FROMTIME;
				to=FROMTIME;
			}
		}
		else if(!to.equals(TOTIME) && !toIsValid){
			form.setIsValid(0);
			from=FROMTIME;
			to=FROMTIME;
		}
		// When both bounds pass, the raw digit strings are compared as integers. For example,
		// 20240301 > 20240201 rejects the range the same way as an invalid date.
		if(fromIsValid && toIsValid && (Integer.parseInt(from)>Integer.parseInt(to))){
			form.setIsValid(0);
			from=FROMTIME;
			to=FROMTIME;
		}

		// This first lookup always covers the whole period whatever range was asked for. Only
		// whether it is empty is used: that sets hasDocManaged, which decides below whether
		// col_list gets the ranged list or an empty one.
		PageBean<CrossBinderStatsData> page =form.getPage();
		Collection<CrossBinderStatsData> col_list = getBinderAccessStatistics(binderIds, FROMTIME, TOTIME);
        List<CrossBinderStatsData> temp_list = new ArrayList<CrossBinderStatsData>();
        try{
        	temp_list.addAll(col_list);
        }
        catch(Exception ex){

        }
        page.setCollection(temp_list);

        if(temp_list.isEmpty()){
        	form.setHasDocManaged(false);
        }
        else{
        	form.setHasDocManaged(true);
        }
        boolean hasDocManaged=form.isHasDocManaged();
        List<CrossBinderStatsData> list = new ArrayList<CrossBinderStatsData>();
        // The branches pick the bounds for getBinderAccessStatistics from which ends are open.
        // Each stores the result in the page bean, and col_list receives it only when the
        // whole-period lookup found binders.
        if(from.equals(FROMTIME) && to.equals(TOTIME)){
        	col_list = getBinderAccessStatistics(binderIds, FROMTIME,TOTIME);
            list = new ArrayList<CrossBinderStatsData>();
            try{
            	list.addAll(col_list);
            }
            catch(Exception ex){

            }
            page.setCollection(list);
            if(!hasDocManaged){
            	request.setAttribute("col_list", new ArrayList<CrossBinderStatsData>());
            }
            else{
    			form.setHasDocManaged(true);
				request.setAttribute("col_list", list);
            }
        }
        else if(from.equals(FROMTIME) && !to.equals(TOTIME)){
    		// from is already FROMTIME here, so this holds when to was reset to FROMTIME by a
    		// rejected range. CSV output is then turned off and csvFlag "0" is passed to the view.
    		if(from.equals(FROMTIME) && to.equals(FROMTIME)){
				form.setCsv(false);
				csvFlag="0";
    			request.setAttribute("csvFlag", csvFlag);
    		}
        	col_list = getBinderAccessStatistics(binderIds, FROMTIME, to);
            list = new ArrayList<CrossBinderStatsData>();
    		list.addAll(col_list);
    		page.setCollection(list);
    		if(!hasDocManaged){
            	request.setAttribute("col_list", new ArrayList<CrossBinderStatsData>());
            }
            else{
    			request.setAttribute("col_list", list);
            }
        }
        else if(!from.equals(FROMTIME) && to.equals(TOTIME)){
        	col_list = getBinderAccessStatistics(binderIds, from, TOTIME);
            list = new ArrayList<CrossBinderStatsData>();
    		list.addAll(col_list);
    		page.setCollection(list);
    		if(!hasDocManaged){
            	request.setAttribute("col_list", new ArrayList<CrossBinderStatsData>());
            }
            else{
            	request.setAttribute("col_list", list);
            }

        }
        else if(!from.equals(FROMTIME) && !to.equals(TOTIME)){
        	col_list = getBinderAccessStatistics(binderIds, from, to);
            list = new ArrayList<CrossBinderStatsData>();
    		list.addAll(col_list);
    		page.setCollection(list);
    		if(!hasDocManaged){
            	request.setAttribute("col_list", new ArrayList<CrossBinderStatsData>());
            }
            else{
            	request.setAttribute("col_list", list);
            }
        }
        else{
    		if(from.equals(FROMTIME) && to.equals(FROMTIME)){
				form.setCsv(false);
				csvFlag="0";
    			request.setAttribute("csvFlag", csvFlag);
    		}
        	col_list = getBinderAccessStatistics(binderIds, FROMTIME, TOTIME);
            list = new ArrayList<CrossBinderStatsData>();
    		list.addAll(col_list);
    		page.setCollection(list);
    		if(!hasDocManaged){
            	request.setAttribute("col_list", new ArrayList<CrossBinderStatsData>());
            }
            else{
            	request.setAttribute("col_list", list);
            }

        }



    	// From here col_list is the ranged result chosen above, and it becomes the CSV rows.
    	if (form.isCsv()) {
			String timeInfoStr=null;
			String fileName=null;

    		response.setContentType("text/csv");


			// The file name and period text use the form's strFrom and strTo, not the checked
			// from/to; the checked values only choose the wording. With from open and strTo
			// "20240131", the download is named binder__before_20240131_Statistics.csv.
			String fromName=form.getStrFrom();
			String toName=form.getStrTo();

			String fromStr=normarizeDate(fromName);
			String toStr=normarizeDate(toName);
			if(from.equals(FROMTIME) && to.equals(TOTIME)){
				fileName="all_periods";
				timeInfoStr=tool.get("MyBinder.stats.CsvAllPeriod", "BRD");
			}
			else if(from.equals(FROMTIME) && !to.equals(TOTIME)){
				fileName="before_"+toName;
				timeInfoStr=toStr+tool.get("MyBinderStats.range.before", "BRD");
			}
			else if(!from.equals(FROMTIME) && to.equals(TOTIME)){
				fileName="after_"+fromName;
				timeInfoStr=fromStr+tool.get("MyBinderStats.range.after", "BRD");
			}
			else{
				fileName=fromName+"-"+toName;
				timeInfoStr="<"+fromStr+">"+tool.get("MyBinder.stats.CsvPeriodMark", "BRD")+"<"+toStr+">";
			}

	        response.addHeader("Content-Disposition", "attachment; filename=\"binder__" + fileName + "_Statistics.csv\"");
	        Writer writer = new OutputStreamWriter(response.getOutputStream(), "SJIS");
	        CSVWriter csv = new CSVWriter(writer);

	        long totalRead = 0L;
	        long totalLogin = 0L;
	        long totalUpdate = 0L;
	        long totalDelete = 0L;
	        long totalDocument = 0L;
	    	long totalDatabaseSize = 0L;

			// Output order is a period label/value line, the title line, one line per binder, then
			// a totals line.
			String[] timeInfo=new String[]{tool.get("MyBinder.stats.CsvPeriodInformation", "BRD"),timeInfoStr};
			csv.writeLine(timeInfo);


			// Nine title cells; for types other than allBinderListStats the last cell, the data
			// size column, is null.
			String[] CsvTitles= new String[] {
					tool.get("Binder.stats.binderId", "BRD"), tool.get("Binder.stats.binderName", "BRD"), tool.get("Binder.prop.owner", "BRD"),
					tool.get("Binder.stats.readnum", "BRD"), tool.get("Binder.stats.loginnum", "BRD"), tool.get("Binder.stats.updatenum", "BRD"),
					tool.get("Binder.stats.deletenum", "BRD"), tool.get("MyBinder.stats.totalDocumentNum.CsvTitle", "BRD"),
					form.getType().equals("allBinderListStats") ? tool.get("MyBinderStats.dataSize.CsvTitle", "BRD") : null
			};

	        csv.writeLine(CsvTitles);

            for (Iterator<CrossBinderStatsData> it = col_list.iterator(); it.hasNext();) {

                CrossBinderStatsData s = (CrossBinderStatsData) it.next();
                try {

					// The owner cell lists assigned accounts from the top down, joined by " >> ",
					// ending with the owner. Example: owner C whose primary is B, where B's
					// primary is the root, gives the list [B] and the cell "B >> C". An owner with
					// primary 0 shows only the root account's name.
					Account owner = s.getBinder().getOwner();

					int root = owner.getRootAccount();
					List<Account> primaryAssignedList = findPrimaryAssignedAccount(owner,root, new ArrayList<Account>());
					String accountStr = new String();

					if(owner.getPrimaryAssignedAccount()==0){
						for(int p=primaryAssignedList.size()-1;p>=0;p--) {
							accountStr+=primaryAssignedList.get(p).getName();
						}
					}
					else {
						for(int p=primaryAssignedList.size()-1;p>=0;p--) {
							accountStr+=primaryAssignedList.get(p).getName() + " >> ";
						}
						accountStr+=owner.getName();
					}
					if(form.getType().equals("allBinderListStats")){
						String[] allRow = new String[] {
								String.valueOf(s.getBinder().getId()), s.getBinder().getName(), accountStr,
								s.getRead() + "", s.getCreate() + "", s.getUpdate() + "", s.getDelete() + "", s.getTotalRecordCount() + "",
								(int)Math.rint(s.getDatabaseSize()/(1024.0*1024.0)) + ""
						};
			    		totalDatabaseSize += s.getDatabaseSize();
						csv.writeLine(allRow);
					}
					else if(form.getType().equals("myBinderListStats")){
						String[] myRow = new String[] {
								String.valueOf(s.getBinder().getId()), s.getBinder().getName(), accountStr,
								s.getRead() + "", s.getCreate() + "", s.getUpdate() + "", s.getDelete() + "", s.getTotalRecordCount() + ""
						};
						csv.writeLine(myRow);
					}

					// Totals grow only for binders whose row got past the owner lookup; an
					// exception skips both the row and its counts. Create counts feed totalLogin,
					// matching the column where each row puts getCreate.
					totalRead += s.getRead();
					totalDelete += s.getDelete();
					totalDocument += s.getTotalRecordCount();
			        totalLogin += s.getCreate();
			        totalUpdate += s.getUpdate();

                } catch (Exception e) {

                    log.error("failed to get binder access statistics ", e);
                }



			}


			if(form.getType().equals("allBinderListStats")){
				String[] csvFoots = new String[] {
						tool.get("Binder.stats.totalnum", "BRD"), "", "", totalRead + "", totalLogin + "", totalUpdate + "", totalDelete + "", totalDocument + "",
						(int)Math.rint(totalDatabaseSize/(1024.0*1024.0)) + ""
				};
		        csv.writeLine(csvFoots);
			}
			else if(form.getType().equals("myBinderListStats")){
				String[] csvFoots1 = new String[] {
						tool.get("Binder.stats.totalnum", "BRD"), "", "", totalRead + "", totalLogin + "", totalUpdate + "", totalDelete + "", totalDocument + ""
				};
		        csv.writeLine(csvFoots1);
			}

	        writer.flush();
            // Null tells Struts the response has already been written, so no view is rendered.
            return null;
        }
        else{
			if(csvFlag.equals("0")){
	    		request.setAttribute("csvFlag", csvFlag);
			}
			// Any type other than the two list types falls back to the my-binder view.
			if(form.getType().equals("myBinderListStats")){
		        return mapping.findForward("myBinderListStats");
			}
			else if(form.getType().equals("allBinderListStats")){
		        return mapping.findForward("allBinderListStats");
			}

			return mapping.findForward("myBinderListStats");
        }


    }
//将时间字符串规范化为“YYYY-MM-DD”格式
    private String normarizeDate(String dateStr){
    	// Lengths 4, 6 and 8 are read as year, year+month and full date and get hyphens, so
    	// "20240305" becomes "2024-03-05". Any other length is returned as is, and null becomes
    	// the empty string.
    	if(dateStr!=null){
    		int length=dateStr.length();
    		if(length==4){
    			return dateStr;
    		}
    		else if(length==6){
    			return dateStr.substring(0, 4)+"-"+dateStr.substring(4, 6);
    		}
    		else if(length==8){
    			return dateStr.substring(0, 4)+"-"+dateStr.substring(4, 6)+"-"+dateStr.substring(6, 8);
    		}

    	}
    	else{
    		dateStr="";
    	}

    	return dateStr;
    }
    /**
     * Keeps only binders whose clSystem is null or blank. Both findAdminBinder and the gatherer
     * apply it, so the list and the refresh work on the same set of binders.
     */
    private static BinderList filterOtherClSystem(BinderList binders) {
        BinderList filtered = new BinderList();
        for (Binder b : binders.getObjectList()) {
            String clSystem = b.getClSystem();
            if (clSystem != null && clSystem.trim().length() != 0) {
            } else {
                filtered.add(b);
            }
        }
        return filtered;
    }
    /**
     * Searches type-1 binders visible to the account. For myBinderListStats it keeps those whose
     * authority checker allows statistics; a binder whose check throws is logged and left out. For
     * other types, administrators get every result and everyone else an empty list. The list is
     * sorted by the form's sort before its IDs are returned.
     */
    private List<Long> findAdminBinder(MyBinderStatsForm form, Account account) throws BinderException, RoleException {
        BinderService service = BinderService.singleton;
        BinderFinder finder = BRD.getBinderFinder();
        BinderFinderCriteria criteria = finder.newCriteria();
        criteria.addType(1);
        BinderList allResults = filterOtherClSystem(finder.find(criteria, account));
        int size = allResults.size();
        BinderList adminList = new BinderList();
        String type = form.getType();
        if (type.equals("myBinderListStats")) {
            for (int i = 0; i < size; i++) {
            	Binder binder = (Binder) allResults.get(i);
            	try {
	            	BinderAuthorityChecker bac = binder.getAuthorityChecker(account);
	            	if (bac.isStatEnabled()) {
	            	    adminList.add(binder);
	            	}
            	} catch (Exception e) {
            	    log.error("failed to check authority to access statistics for binder " + binder, e);
            	}
            }
        } else if (BRD.getSystemAdministrators().isAdministrator(account)) {
        	adminList = allResults;
        }
        adminList = service.sortBinder(adminList, form.getSort());

        return adminList.getIdList();
    }

    /**
     * Walks up the chain of primary assigned accounts, adding each one to list, and stops in three
     * cases. It returns without adding when the next account is invisible. It adds the root
     * account when the primary is 0. It adds nothing when the primary equals the root, so the root
     * appears only in the primary-0 case.
     */
    private List<Account> findPrimaryAssignedAccount(Account owner,int root,List<Account> list) throws Exception {

    	int primary = owner.getPrimaryAssignedAccount();
		AccountManager accountManager = Application.getHibikiApplication().getAccountManager();
		Account primaryAccount = accountManager.getAccountInstance(primary);

		if(primaryAccount != null && primaryAccount.isInvisible()) {
			return list;
		}
		if(primary==0) {
			Account rootAccount = accountManager.getAccountInstance(root);
			list.add(rootAccount);
			return list;}

		if(primary!=root) {
			list.add(primaryAccount);

			findPrimaryAssignedAccount(primaryAccount, root, list);
		}
		return list;
    }

	/**
	 * Holds one binder's figures. data holds range sums indexed by the SmartDatabaseImpl statistic
	 * constants, alongside the record count and storage size. All are filled by
	 * getBinderAccessStatistics, and getters return 0 for anything left null.
	 */
	public static class CrossBinderStatsData {
        Number[] data;
        Number totalCount;
        Number databaseSize;
        Binder binder;

        private CrossBinderStatsData(Binder binder) {
            this.binder = binder;
        }

        /**
         * field is the index into data; a null array or a null cell reads as 0.
         */
        private int getUsageCount(Integer field) {
            if (data == null) return 0;
            Number n = data[field.intValue()];
            if (n == null) return 0;
            return n.intValue();
        }

        public int getRead() {
            return getUsageCount(SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_VIEWS);
        }
        public int getCreate() {
            return getUsageCount(SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_INSERTS);
        }
        public int getUpdate() {
            return getUsageCount(SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_UPDATES);
        }
        public int getDelete() {
            return getUsageCount(SmartDatabaseImpl.USAGE_STATS_TYPE_RECORD_DELETES);
        }
        public int getTotalRecordCount() {
            if (totalCount == null) return 0;
            return totalCount.intValue();
        }
        public long getDatabaseSize() {
            if (databaseSize == null) return 0L;
            return databaseSize.longValue();
        }
        public Binder getBinder() {
            return binder;
        }
    }
    /**
     * Wraps a binder in an empty stats holder; null and non-TYPE_BINDER binders give null.
     */
    private static final ObjectFilterCondition<Binder, CrossBinderStatsData> makeEmptyCrossBinderStatsData =
        new ObjectFilterCondition.AbstractFilterCondition<Binder, CrossBinderStatsData>() {
            @Override
            public CrossBinderStatsData filter(Binder b) {
                if (b == null) return null;
                if (b.getType() != Binder.TYPE_BINDER) return null;
                return new CrossBinderStatsData(b);
            }
    };



	/**
	 * Turns IDs into binders and then holders, and dbIds_stats indexes the holders by cabinet
	 * database ID. Range sums are fetched for those IDs, and the point-in-time record count and
	 * size are read per cabinet. from and to must parse as integers or new Integer throws
	 * NumberFormatException. Null IDs give a null result, which the callers' addAll then meets.
	 */
	private List<CrossBinderStatsData> getBinderAccessStatistics(List<?> binderIds,String from,String to) throws SQLException {
        if (binderIds == null) return null;
        List<Binder> binders = instantiateBinders.map(binderIds);
        Map<Long, CrossBinderStatsData> dbIds_stats = lookupDatabaseIdForBinder.putIntoMap(makeEmptyCrossBinderStatsData.map(binders));
        Integer from_i = new Integer(from);
        Integer to_i = new Integer(to);
        Map<Long, Number[]> usageStats = UsageStatisticsDAO.singleton.getUsageInfoSums(dbIds_stats.keySet(), from_i, to_i);
        Iterator<Map.Entry<Long, Number[]>> iter = usageStats.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, Number[]> element = iter.next();
            CrossBinderStatsData s = dbIds_stats.get(element.getKey());
            // Relies on every key returned by getUsageInfoSums being one of the requested IDs; an
            // unknown key would leave s null.
            s.data = element.getValue();
        }
        for (CrossBinderStatsData s : dbIds_stats.values()) {
            Binder b = s.getBinder();
            try {
                SmartCabinet cab = b.getSmartCabinet();
                if (cab == null) {
                    log.error("failed to get binder access statistics for binder " + b + ": no smartcabinet! is this really a binder?");
                    continue;
                }
                SmartDatabaseImpl db = (SmartDatabaseImpl) cab.getDatabase();
                // getUsageInfo takes no range, so totalCount and databaseSize do not depend on
                // from and to.
                s.totalCount = UsageStatisticsDAO.singleton.getUsageInfo(db.getId_(), SmartDatabaseImpl.USAGE_STATS_TYPE_NUMBER_OF_RECORDS);
                s.databaseSize = UsageStatisticsDAO.singleton.getUsageInfo(db.getId_(), SmartDatabaseImpl.USAGE_STATS_TYPE_STORAGE_SIZE);
            } catch (Exception e) {
                log.error("failed to get binder access statistics for binder " + b, e);
            }
        }
        // Mapping binders again to cabinet IDs and looking them up keeps the order of binders, and
        // so the sort order from findAdminBinder.
        return new MappedValueLookupFilter(dbIds_stats).map(lookupDatabaseIdForBinder.map(binders));
    }
    /**
     * Accepts a binder, a numeric ID (which loads the binder) or a stats holder. It returns the
     * smart cabinet ID only for a BinderImpl and null otherwise.
     */
    private static final ObjectFilterCondition<Object, Long> lookupDatabaseIdForBinder = new ObjectFilterCondition.AbstractFilterCondition<Object, Long>() {

            @Override
            public Long filter(Object in) {
                in = instantiateBinders.filter(in);
                if (in instanceof BinderImpl) {
                    return ((BinderImpl) in).getSmartCabinetId();
                }
                return null;
            }
    };
    /**
     * A Binder passes through, a Number is loaded through the binder factory (a load failure is
     * logged and gives null), a holder is unwrapped, and anything else gives null.
     */
    private static final ObjectFilterCondition<Object, Binder> instantiateBinders = new ObjectFilterCondition.AbstractFilterCondition<Object, Binder>() {
        @Override
        public Binder filter(Object in) {
            if (in instanceof Binder) {
                return (Binder) in;
            }
            if (in instanceof Number) {
                try {
                    return BRD.getBinderFactory().loadBinder(((Number) in).longValue());
                } catch (BinderException e) {
                    log.error("failed to load binder " + in, e);
                    return null;
                }
            }
            if (in instanceof CrossBinderStatsData) {
                return ((CrossBinderStatsData) in).getBinder();
            }
            return null;
        }
    };


 	/**
 	 * Session key that execute and startStatisticsRefresh both use to find a running gathering,
 	 * and the label given to its TaskProgressController.
 	 */
 	private static final String taskName = "MyBinderStats.task.gatherStatistics";


    /**
     * When no task is running, this first clears today's stored storage, uploaded-file and cloud
     * size figures. It then builds the controller, with a return link to the all-binder list. The
     * controller is built from the gatherer, so the gatherer gets its controller only afterwards.
     */
    private ActionForward startStatisticsRefresh(Session session, Account account, ActionMapping mapping, HttpServletRequest request, HttpServletResponse response) throws Exception {

        TaskProgressController con = TaskProgressController.getRunningTask(session, taskName);
        if (con == null) {
            UsageStatisticsDAO.singleton.clearAllDatabaseUsageInfo(
                    DateUtil.getTodayInteger(),
                    SmartDatabaseImpl.USAGE_STATS_TYPE_STORAGE_SIZE,
                    SmartDatabaseImpl.USAGE_STATS_TYPE_UPLOADEDFILE_SIZE,
                    SmartDatabaseImpl.USAGE_STATS_TYPE_CLOUD_SIZE);
            TaskProgressController.ProgressControllable gatherer = new BinderUsageStatsGathererAdmin(account);
            con = new TaskProgressController(gatherer, taskName, "BRD", "BRDMyBinderStats.do?type=allBinderListStats", session);
            gatherer.setController(con);
        }
        request.setAttribute(TaskProgressController.class.getName(), con);
        ActionForward ac = mapping.findForward("taskProgressBar");
        return ac;
    }

    /**
     * from and to match FROMTIME and TOTIME, so each gathering counts the whole period rather than
     * a chosen range.
     */
    private static class BinderUsageStatsGathererAdmin implements TaskProgressController.ProgressControllable {
        private TaskProgressController controller;
        private final Account account;
        private final Integer from =new Integer(20000000);
        private final Integer to =new Integer(50000000);


        BinderUsageStatsGathererAdmin(Account account) {
            this.account = account;

        }

        public void setController(TaskProgressController controller) {
            this.controller = controller;
        }

        /**
         * The cabinet view rollup runs before the controller is started with the binder count.
         * Each binder's failure is logged and still counted as a finished step, so progress
         * reaches size. The timestamp is written only on the success path, after complete and the
         * OK audit. An outer failure aborts the task and logs NG, leaving any earlier timestamp in
         * place.
         */
        public void run() {

            BinderFinder finder = BRD.getBinderFinder();
            BinderFinderCriteria criteria = finder.newCriteria();
            criteria.addType(1);
            try {

                BinderList allResults = filterOtherClSystem(finder.find(criteria, account));

	            int size = allResults.size();

                UsageStatisticsDAO.singleton.rollupCabinetViewStats();


                if (controller != null) controller.start(size);

    			Integer today = DateUtil.getTodayInteger();
                int finished = 0;
                for (Binder element: allResults.getObjectList()) {
                    try {


	                    // Binders without a positive ID are skipped but still counted in the
	                    // progress.
	                    if (element.getId()>0L) {


                            SmartDatabaseImpl db = (SmartDatabaseImpl) element.getSmartCabinet().getDatabase();
                            db.getStorageSize();

                            gatherBinderAccessStatistics(element, from, to, today);



                        }
                    } catch (Exception e) {
                        log.error("failed to gather binder usage stats for binder " + element, e);
                    }
                    if (controller != null) controller.setCompletedSteps(++finished);
                }

                if (controller != null) {
                    controller.complete();
                }

                // Audit Logging
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(AuditConfig.AuditField.operation.name(), "binderStatRefreshEnd");
                map.put(AuditConfig.AuditField.result.name(), AuditBean.OperationResult.OK);
                AuditUtil.logWithoutReq(account, map, "BRD");

                try {
                    // This is the same file execute reads to set refreshTimestamp. A failure here
                    // is only logged, and the OK audit has already been recorded.
                    File tsFile = new File(Application.getHibikiApplication().getDataDirectory() + "/tmp/brd_binder_stats.timestamp");
                    ObjectOutputStream tsOut = new ObjectOutputStream(new FileOutputStream(tsFile));
                    tsOut.writeObject(new Date());
                    tsOut.close();
                } catch (Exception e) {
                    log.error("failed to create timestamp after gathering binder usage stats", e);
                }


            } catch (Exception e) {
                log.error("failed to gather binder usage stats", e);
                if (controller != null) {
                    controller.abort(e);
                }

				// Audit Logging
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(AuditConfig.AuditField.operation.name(), "binderStatRefreshEnd");
				map.put(AuditConfig.AuditField.result.name(), AuditBean.OperationResult.NG);
				AuditUtil.logWithoutReq(account, map, "BRD");
            }
        }

        /**
         * Normalizes the start and end of the range, then runs the create, update and delete
         * queries for the binder's database through one QueryRunner. Finally it replaces today's
         * stored record count with the database's current number of records.
         */
        private void gatherBinderAccessStatistics(Binder target,Integer from, Integer to,Integer today) throws Exception {

            QueryRunner q = new DatabaseSessionQueryRunner();

    		String[] normalizedFromTo = new String[] {DateUtil.normalizeStartDateString(from.toString()), DateUtil.normalizeEndDateString(to.toString())};
    		SmartDatabaseImpl db = (SmartDatabaseImpl) target.getSmartCabinet().getDatabase();
    		UsageStatisticsDAO.singleton.getCabinetStats_Create(q, normalizedFromTo, db,from,to);
    		UsageStatisticsDAO.singleton.getCabinetStats_Update(q, normalizedFromTo, db,from,to);
    		UsageStatisticsDAO.singleton.getCabinetStats_Delete(q, normalizedFromTo, db,from,to);
            UsageStatisticsDAO.singleton.clearAndUpdateUsageInfo(db.getId_(), today, SmartDatabaseImpl.USAGE_STATS_TYPE_NUMBER_OF_RECORDS, new Long(db.getNumberOfRecords(false)));

        }




    }


}
