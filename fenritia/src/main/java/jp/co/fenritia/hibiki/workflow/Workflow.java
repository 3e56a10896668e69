/*
 * Bootstraps the workflow module and holds its process-wide services. The first constructor call
 * captures the single instance, and init runs at startup. It ensures tables, registers menus, side
 * menus, a servlet filter and custom form items, and schedules the activity restarter. It also
 * reads the settings that decide the show-invalid-account mode and whether the process definition
 * and individual activity data map caches exist. Static members give the rest of the module two
 * thread pools, one for events and one for background work, and a per-thread Hibernate session
 * that the registered filter closes after each request it sees; terminate shuts both pools down.
 */
package jp.co.fenritia.hibiki.workflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.hibiki.hibernate.HibernateUtil;
import jp.co.fenritia.hibiki.module.LazyMenuManager;
import jp.co.fenritia.hibiki.platform.entity.EntityEvent;
import jp.co.fenritia.hibiki.platform.entity.Events;
import jp.co.fenritia.hibiki.platform.entity.SessionClearRunnable;
import jp.co.fenritia.hibiki.smartdb.struts.DispatchActionTool;
import jp.co.fenritia.hibiki.workflow.authority.ProcessAuthorityManager;
import jp.co.fenritia.hibiki.workflow.instance.ActivityRestarter;
import jp.co.fenritia.hibiki.workflow.instance.WfStartedProcessManager;
import jp.co.fenritia.hibiki.workflow.message.WorkflowSummaryNotifyDAO;
import jp.co.fenritia.hibiki.workflow.process.ProcessCategoryManager;
import jp.co.fenritia.hibiki.workflow.process.ProcessDefinitionCache;
import jp.co.fenritia.hibiki.workflow.process.WfIndividualActivityDataMapCache;
import jp.co.fenritia.hibiki.workflow.process.dao.ProcessDefinitionPropertyDAO;
import jp.co.fenritia.hibiki.workflow.smartdb.WorkflowHistoryItem;
import jp.co.fenritia.hibiki.workflow.velocity.ProcessTool;
import jp.co.fenritia.insuite.brd.BRD;
import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.menu.impl.SideMenuImpl;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.settings.SettingPanelsContainer;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.SmartCabinetManager;
import jp.co.fenritia.insuite.smartcab.impl.SmartFormFactoryImpl;
import jp.co.fenritia.insuite.soap.DA.API.Hibiki.SDB.WSDL.CustomFunction;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.conf.DefaultConfig;
import jp.co.fenritia.insuite.system.filters.AddOnFilter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

public class Workflow {
    static Log log = LogFactory.getLog(Workflow.class);

    private static Workflow theInstance = null;

    private LazyMenuManager menuRegistration;
    private SettingPanelsContainer settingPanels;


    /**
     * Set to true only by init, and only when the cache is enabled and its size is positive; it is
     * false before init runs.
     */
    private static boolean definitionCacheEnabled ;

    private static boolean individualActivityDataMapCacheEnabled = false;
    private static final  String INDIVIDUAL_ACTIVITY_DATA_MAP_CACHE_ENABLE_KEY =
        "hibiki.workflow.individual-activity.data-map-cache-enable";
    private static final  String INDIVIDUAL_ACTIVITY_DATA_MAP_CACHE_KEY =
        "hibiki.workflow.individual-activity.data-map-cache-size";
    private static final int  INDIVIDUAL_ACTIVITY_DATA_MAP_CACHE_DEFAULT_SIZE = 1000;

    /**
     * Stays null whenever isIndividualActivityDataMapCacheEnabled returns false.
     */
    private static WfIndividualActivityDataMapCache individualActivityDataMapCache = null;

    public static boolean isIndividualActivityDataMapCacheEnabled() {
        return individualActivityDataMapCacheEnabled;
    }

    public static WfIndividualActivityDataMapCache getIndividualActivityDataMapCache() {
        return individualActivityDataMapCache;
    }

    public static boolean isDefinitionCacheEnabled() {
        return definitionCacheEnabled;
    }

    /**
     * Returns null unless isDefinitionCacheEnabled returns true.
     */
    public static ProcessDefinitionCache getProcessDefinitionCache() {
        return processDefinitionCache;
    }


    private static ProcessDefinitionCache processDefinitionCache;

    /**
     * After init this holds either "none" or "all", because init maps every other configured value
     * to "all".
     */
    private String wfShowInvalidAccount = "all";

    private static int maxThreads;

    /**
     * 通过配置文件设置是否启用质询功能
     */
    private static final String ENABLE_ASKEDFORCOMMENT = "hibiki.brd.askedForComment.enable";
    //判断是否显示质询的回答
    private static final String ASKEDFORCOMMENT_DISPLAYANSWER = "hibiki.brd.askedForComment.displayAnswer";

    static {
        // This block runs before the two pool fields below are initialized, because static
        // initializers execute in source order, so the pools see the configured size; any
        // exception while reading the setting falls back to 5.
        try {
            Configuration config = Application.getHibikiApplication().getSystemDefault();
            maxThreads = config.getInt("hibiki.workflow.max-threads", 5);
        } catch (Exception e) {
            maxThreads = 5;
        }
    }
    /**
     * Entity events go to this fixed pool and background or scheduled work goes to the next one;
     * Executors.newFixedThreadPool rejects a thread count below 1 when the class loads.
     */
    private static final ExecutorService threadPoolEvents = Executors.newFixedThreadPool(maxThreads);
    private static final ScheduledThreadPoolExecutor threadPoolBackground = new ScheduledThreadPoolExecutor(maxThreads);

    public static final Future<?> fire(EntityEvent e) {
        // Passes the events pool to Events.fire as its executor; the returned Future lets the
        // caller wait on the result.
        return Events.fire(e, threadPoolEvents);
    }

    public static final Future<?> run(Runnable r) {
        // Each background task is wrapped by SessionClearRunnable before it is submitted.
        return threadPoolBackground.submit(SessionClearRunnable.wrap(r));
    }

    public static final Future<?> run(Runnable r, int delayMillis) {
        SessionClearRunnable rr = SessionClearRunnable.wrap(r);
        // Runs the wrapped task once after delayMillis, so 2000 runs it about two seconds later;
        // if terminate runs first the task is dropped, because terminate disables delayed tasks
        // after shutdown.
        return threadPoolBackground.schedule(rr, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static final String Wf = "Wf";

    public static final HibikiMessageTool MESSAGE_TOOL = new HibikiMessageTool();

    /**
     * Returns the object saved by the first constructor call; before any instance exists it logs a
     * fatal message and returns null, so callers must handle null.
     */
    public static Workflow getInstance() {
        if (theInstance != null)
            return theInstance;

        log.fatal("Workflow module not available! ");
        return null;
    }

    public Workflow() {
        // Only the first constructed object becomes the shared instance; later objects work but
        // getInstance never returns them.
        if (theInstance == null)
            theInstance = this;
    }

    /**
     * Precondition: setSettingPanelsContainer must already have been called, because settingPanels
     * is dereferenced later here. Calling init a second time schedules a second ActivityRestarter
     * task.
     */
    public void init() throws Exception {
        ProcessCategoryManager.requireProcessCategoryTable();

        ProcessDefinitionPropertyDAO.requireTable();

        ProcessAuthorityManager.init();

        new WfStartedProcessManager();

        HibikiApplication hibiki = Application.getHibikiApplication();

        // register Workflow main menu item
        if (!Application.getHibikiApplication().isStandAlone()) {
            // Menus are registered only outside stand-alone mode; in stand-alone mode
            // menuRegistration stays null, so getMenuRegistration returns null.
            menuRegistration = LazyMenuManager.getInstance();
            menuRegistration.registerMenu(Workflow.class, "workflow-history.xml");           	
        	menuRegistration.registerMenu(Workflow.class, "workflow-app-list.xml");
            menuRegistration.registerMenu(Workflow.class, "workflow-work-list.xml");
            menuRegistration.registerMenu(Workflow.class, "workflow-absence-proxy-manage.xml");
        } 

        // check for Workflow database schema update before use
        if (Boolean.valueOf(System.getProperty(
            "hibiki.system.database.check-schema-on-startup", "true")))
            InitDatabase.init();
        else {
            if (log.isInfoEnabled())
                log.info("skip Workflow database schema check on startup");

        }

        /*
         * 动态显示side menu
         */
        boolean processNewUI = ProcessTool.isUseNewUI();
        // These two names are the only legal values for the myDone tab setting.
        String[] Show_NewAndOld_ITEMS = {"process","activity"};
        String showNewAndOld = Application.getHibikiApplication().getSystemDefault().getString("hibiki.process.new-ui-setting.display-tab.myDone", "process");
        List<String>  canNotDisplayItemsTab = new ArrayList<String>();
        // Spaces are stripped before splitting, so " process , activity " becomes [process,
        // activity].
        showNewAndOld = showNewAndOld.replace(" ", "");
        String[] itemsTab = showNewAndOld.split(",");
        String[] canDisplayItemsTab = itemsTab;

        // Each illegal entry is removed from the display list and kept for the warning below:
        // "process,foo" gives [process] and [foo]. A blank setting skips the loop, and because
        // "".split(",") yields one empty string, the display list keeps that single empty entry.
        if (!StringUtils.isBlank(showNewAndOld)){
            for(int i = 0; i < itemsTab.length; i++){
                if (!Arrays.asList(Show_NewAndOld_ITEMS).contains(itemsTab[i])){
                    canDisplayItemsTab=(String[])ArrayUtils.removeElement(canDisplayItemsTab, itemsTab[i]);
                    canNotDisplayItemsTab.add(itemsTab[i]);
                    }
                 }
        }
        // When every entry was illegal, both tabs are used with process first.
        if (canDisplayItemsTab.length==0) {
            canDisplayItemsTab="process,activity".split(",");
        }

        /**
         * 判断取到的值的个数的合法性：值的个数 1）必须在1-2之间。2）：另外，值的个数是2，两个值之间不能相同
         */
        if(canDisplayItemsTab.length>2)
        {
            // More than two values only cause a warning; the list is not trimmed.
            log.warn("Only two legal values can be setted in hibiki.process.new-ui-setting.display-tab.myDone.");
        }
        if(canDisplayItemsTab.length==2 && canDisplayItemsTab[0].equals(canDisplayItemsTab[1]))
        {
            log.warn("The two values of hibiki.process.new-ui-setting.display-tab.myDone can't be the same.");
        }
        /**
         * 用于设置default.xml中hibiki.process.new-ui-setting.display-tab.myDone 参数有非法值的处理：
         * 实际显示跟用户指定的顺序有关
         */
        if (canNotDisplayItemsTab.size()>0) {
            log.warn("Illegal value of hibiki.process.new-ui-setting.display-tab.myDone " + canNotDisplayItemsTab.toString()+" exist in the default.xml");
        }

        SideMenuManager sideMenus = hibiki.getSideMenuManager();
        // Only the first remaining entry chooses the new-UI side menu. "process" loads
        // new-workflow.xml, and anything else, such as "activity,process" or the blank case above,
        // loads new-workflow-old-mydone.xml; the old UI ignores the setting.
        if (processNewUI) {
            if (canDisplayItemsTab[0].equals("process")) {
                sideMenus.loadMenu("new-workflow.xml");
                }else{
                sideMenus.loadMenu("new-workflow-old-mydone.xml");
                }
        }else {
            sideMenus.loadMenu("workflow.xml");
        }

        // get default SideMenuManager
        SideMenuManager smm = Application.getHibikiApplication().getSideMenuManager();

        // load other side menu configuration
        SideMenuImpl extra = new SideMenuImpl(Workflow.class.getResourceAsStream("/WEB-INF/side-menu/brd-workflow.xml"));

        // get loaded side menu configuration file
        SideMenuImpl brd = (SideMenuImpl) smm.getSideMenu(extra.getKey());
        // The extra clusters are merged only into a side menu already loaded under the same key;
        // if no such menu is loaded, they are discarded.
        if (brd != null) {
            // add other cluster when there have a brd side menu in default SideMenuManager
            for (SideMenuItemCluster c : extra.getClusterList()) {
                brd.addCluster(c);
            }
            // reload brd side menu configuration again after added some cluster
            smm.loadMenu(brd);
        }

        settingPanels.loadPanel("process-authority-settings.xml");

        // The filter closes each request thread's session that getThreadLocalHibernateSession
        // opened.
        AddOnFilter.registFilter(new HibernateSessionCloseFilter());

        new DispatchActionTool();

        // initialize SOAP (local)
        if (DefaultConfig.isInsuiteEnabled()) {
            log.info("SOAP API Testing...");
            // A null return means the local SOAP test passed; a failure is only logged and startup
            // continues.
            String soapErrorMessage = CustomFunction.Test.executeTest();
            if (soapErrorMessage == null) {
                log.info("... Successfully connected to SOAP server.");
            } else {
                log.fatal("*****************" + soapErrorMessage);
            }
        }

        //add workflow item
        WorkflowHistoryItem wfItem = WorkflowHistoryItem.createInstance();
	    //add workflow item
	    SmartFormFactoryImpl sff = (SmartFormFactoryImpl) BinderService
        	.singleton
        	.getInstance(null, SmartCabinetManager.class)
			.getFormFactory(); 
	    // One item instance is registered with the smart form factory, and the type descriptor of
	    // a second instance, wfItem, is added to BRD as a custom item.
	    sff.registerItemType(WorkflowHistoryItem.createInstance());	    
	    BRD.getInstance().addCustomItem(wfItem.getTypeDescriptor(), "");

        /*
         *  run ActivityRestarter every 5 minutes
         */
        if(!Application.getHibikiApplication().isStandAlone()){        	
        	// Runs ActivityRestarter at once and then every 300 seconds on the background pool,
        	// until terminate stops periodic tasks.
        	threadPoolBackground.scheduleAtFixedRate(
                    new ActivityRestarter(), 0L, 300L, TimeUnit.SECONDS);
        }

        try {
            Configuration config = Application.getHibikiApplication().getSystemDefault();
            wfShowInvalidAccount =  config.getString(
                    "hibiki.workflow.show-invalid-account", "all");
            // Matching ignores case: "None" becomes "none", and any other value such as "active"
            // becomes "all". If an exception occurs, the field keeps the value it already held,
            // which starts as "all".
            wfShowInvalidAccount =  wfShowInvalidAccount.toLowerCase();
            if (!wfShowInvalidAccount.equals("none") && !wfShowInvalidAccount.equals("all") )
            {
                wfShowInvalidAccount = "all";
            }
        } catch (Exception e) {
            //そのまま動けるように
            log.error(e.getMessage(),e);
        }

        boolean enableDefinitionCache = false;
        int cacheSize = 0 ;
        // The defaults are enabled with size 100; if reading throws, enableDefinitionCache stays
        // false and no cache is created.
        try {
            enableDefinitionCache = Application.getHibikiApplication().getSystemDefault()
                .getBoolean("hibiki.workflow.process.definition.enable-cache", true);
            cacheSize = Application.getHibikiApplication().getSystemDefault()
                .getInt("hibiki.workflow.process.definition.cache-size", 100);
            log.info("process definition cache enabled at max size " + cacheSize);
        }catch (Exception e) {

        }

        // A size of 0 or less leaves the cache off even when it is enabled.
        if (enableDefinitionCache && cacheSize > 0) {
            definitionCacheEnabled = true;
            processDefinitionCache = new ProcessDefinitionCache(cacheSize);
        }

        // For example, enable=true with no size configured yields a cache of 1000 entries.
        int dataMapCacheSize = getdataMapCacheLimitSize();
        if( dataMapCacheSize > 0 ){
            individualActivityDataMapCacheEnabled = true;
            individualActivityDataMapCache
                = new WfIndividualActivityDataMapCache( dataMapCacheSize );
        }

        WorkflowSummaryNotifyDAO.init();
    }

    /**
     * <p>workflow个人继承单据联动，参数获取，失败则默认不使用该功能</p>
     * @return workflow个人属性继承的大小
     */
    private int getdataMapCacheLimitSize(){
        // Returns 0, meaning disabled, when the enable flag is false or cannot be read. Otherwise
        // it returns the configured size, or 1000 when the size is missing or unreadable. A
        // negative configured size is returned as is, and init then treats it as disabled.
        boolean enable = false;
        try {
            enable =  Application.getHibikiApplication().getSystemDefault()
                    .getBoolean( INDIVIDUAL_ACTIVITY_DATA_MAP_CACHE_ENABLE_KEY, false );
        } catch (Exception e) {
            log.warn(
                "Failed to get dataMapCacheEnable, use default instead:false"
                , e
            );
        }

        if( !enable ){
            return 0;
        }

        int size = INDIVIDUAL_ACTIVITY_DATA_MAP_CACHE_DEFAULT_SIZE;
        try {
            size =  Application.getHibikiApplication().getSystemDefault()
                    .getInt( INDIVIDUAL_ACTIVITY_DATA_MAP_CACHE_KEY, size );
        } catch (Exception e) {
            log.warn(
                "Failed to get dataMapCacheSize, use default instead:"
                    +INDIVIDUAL_ACTIVITY_DATA_MAP_CACHE_DEFAULT_SIZE
                , e
            );
        }

        return size;
    }

    public void terminate() {
        // The events pool still finishes tasks already queued. The two policies make the
        // background pool drop pending delayed and periodic tasks such as ActivityRestarter.
        // Neither shutdown call waits for running tasks to end.
        threadPoolEvents.shutdown();
        threadPoolBackground.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        threadPoolBackground.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        threadPoolBackground.shutdown();
    }

    public void setSettingPanelsContainer(SettingPanelsContainer container) {
        settingPanels = container;
    }

    // for shared with other module: hibernate session
    public static Session getSession(){        
        // Uses the same path as HIBERNATE_CONFIG; each call asks HibernateUtil for a session built
        // from the workflow configuration.
        final String workflowConfig="jp/co/fenritia/hibiki/workflow/hibernate.cfg.xml";
        return HibernateUtil.getHibernateSession(workflowConfig);                
    }

    /**
     * Holds at most one session per thread, which must be cleared with
     * closeThreadLocalHibernateSession; HibernateSessionCloseFilter does this after each request.
     */
    private static ThreadLocal<Session> threadSession = new ThreadLocal<Session>();

    public static Session getThreadLocalHibernateSession() {
        Session t;
        // Opens the thread's session on first use and returns that same session on later calls
        // from the same thread.
        if ((t = threadSession.get()) == null)
            threadSession.set(t = Workflow.getSession());
        return t;
    }

    public static void closeThreadLocalHibernateSession() {
        Session s =threadSession.get();
        if(s!=null){
            // The entry is removed before close, so even if close throws, the next
            // getThreadLocalHibernateSession call on this thread opens a new session; a thread
            // with no session is left untouched.
            threadSession.remove();
            s.close();
        }
    }

    // ensure opened hibernate session is closed final time
    public static class HibernateSessionCloseFilter implements Filter {
        public void destroy() {
        }
        /**
         * Attaches a ProcessTool to .do requests (except BRDCSV.do) that carry a HIBIKI cookie and
         * verify to a session, then passes the request on; the finally block closes the
         * thread-local session even when the chain throws.
         */
        public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
            try{
                try{
                    if(servletRequest instanceof HttpServletRequest){
                        HttpServletRequest request =(HttpServletRequest) servletRequest;
                        String sp = request.getServletPath();
                        if(sp.endsWith(".do")
                           && !sp.endsWith("BRDCSV.do")
                        ){
                            Cookie[] cookies = request.getCookies();
                            if (cookies != null){
                                for(Cookie cookie : cookies){
                                    String name = cookie.getName();
                                    // Only the first HIBIKI cookie is handled; the loop breaks
                                    // whether or not verification returns a session.
                                    if(name.equals("HIBIKI")){
                                        jp.co.fenritia.insuite.common.session.Session s=SessionValidator.verifySession((HttpServletRequest)servletRequest);
                                        if ( s != null){
                                            servletRequest.setAttribute("processTool", new ProcessTool(s));
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }catch(ActionErrorException e){
                    // nothing(login.do
                }catch(Exception e){
                    // Session problems never block the request: ActionErrorException is ignored
                    // silently, other exceptions are logged, and the chain still runs.
                    log.warn("session error",e);
                }
                chain.doFilter(servletRequest, servletResponse);
            }finally{
                closeThreadLocalHibernateSession();
            }
        }
        public void init(FilterConfig arg0) throws ServletException {
        }

    }

    public LazyMenuManager getMenuRegistration() {
        return menuRegistration;
    }

    public String getWfShowInvalidAccount() {
        return wfShowInvalidAccount;
    }

	public static final String HIBERNATE_CONFIG = "jp/co/fenritia/hibiki/workflow/hibernate.cfg.xml";

    public static boolean isEnabledAskedForComment() {
        // Returns true both when the key is absent and when reading it throws.
        Boolean enable = true;
        try {
            enable = Application.getHibikiApplication().getSystemDefault()
                    .getBoolean(ENABLE_ASKEDFORCOMMENT, enable);
        } catch (Exception e) {
            log.error("Failed to get " + ENABLE_ASKEDFORCOMMENT, e);
        }
        return enable;
    }

    public static boolean isDisplayAskedForCommentAnswer() {
        // Follows the same rule as the method above: true when the key is absent or unreadable.
        Boolean enable = true;
        try {
            enable = Application.getHibikiApplication().getSystemDefault()
                    .getBoolean(ASKEDFORCOMMENT_DISPLAYANSWER, enable);
        } catch (Exception e) {
            log.error("Failed to get " + ASKEDFORCOMMENT_DISPLAYANSWER, e);
        }
        return enable;
    }
}
