/*
 * Initializes the scheduled-job feature when constructed, running each startup step in order. The
 * side-menu merge and the Quartz misfire listener run only when a servlet context is given. Table
 * creation depends on a system property, and add-on job registration depends on a system default.
 * Most steps catch and log their own failures so the next step still runs. The permission setup
 * and the two notify-job scheduler initializations have no catch, so an exception from them ends
 * the constructor.
 */
package jp.co.fenritia.hibiki.smartdb.scheduledjob;

import java.io.InputStream;

import javax.servlet.ServletContext;

import jp.co.fenritia.hibiki.smartdb.scheduledjob.admin.JobSchedulePermission;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobExecuteRecordDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.dao.JobScheduleDAO;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.WorkflowSummaryNotifyJob;
import jp.co.fenritia.hibiki.smartdb.scheduledjob.job.WorkflowSummaryNotifyRecommendJob;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.menu.SideMenuItemCluster;
import jp.co.fenritia.insuite.common.menu.SideMenuManager;
import jp.co.fenritia.insuite.common.menu.impl.SideMenuImpl;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.plugin.ExtensionProperty;
import jp.co.fenritia.insuite.system.plugin.ExtensionPropertyRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

/**
 * スケジュールジョブ機能の初期化を行う。
 */
public class Activator {

    /**
     * ロガー。
     */
    private static final Log log = LogFactory.getLog(Activator.class);

    /**
     * コンストラクタ。
     *
     * @param man     メニューマネージャ
     * @param servletContext サーブレットのコンテキスト
     * @throws Exception 例外
     */
    public Activator(SideMenuManager man, ServletContext servletContext) throws Exception {
        if (servletContext != null) {
            // サイドメニュー登録
            try {
                // The XML is resolved relative to this class's package. Its menu key selects the
                // existing side menu that receives its clusters, and the menu is then reloaded.
                InputStream is = Activator.class.getResourceAsStream("BRD-CABINET-ScheduledJob.xml");
                SideMenuImpl extra = new SideMenuImpl(is);
                SideMenuImpl brd = (SideMenuImpl) man.getSideMenu(extra.getKey());
                for (SideMenuItemCluster c : extra.getClusterList()) {
                    brd.addCluster(c);
                }
                man.loadMenu(brd);
            } catch (Exception e) {
                // Any failure while reading or merging the menu is logged and startup continues.
                log.error("Failed to load BRD-CABINET-ScheduledJob.xml, ignored.", e);
            }
            
            try {
            	JobUtil.registQuartzMisfireListener();
            } catch (Exception e) {
            	log.error("Failed to regist trigger listener.", e);
            }
            
        }
        // Defaults to "true"; the job, schedule and execution-record tables are checked only when
        // the property reads as true, ignoring case.
        if (Boolean.valueOf(System.getProperty("hibiki.system.database.check-schema-on-startup", "true"))) {
            try {
                JobDAO.requireTable();
                JobScheduleDAO.requireTable();
                JobExecuteRecordDAO.requireTable();
            } catch (Exception e) {
                log.error("Failed to initialize job tables.", e);
            }
        }

        // スケジュールジョブ管理権限
        JobSchedulePermission.initAuthorityAndRole();

        // 拡張プロパティ登録
        try {
            ExtensionPropertyRegistry registry = (ExtensionPropertyRegistry) SingletonS2ContainerFactory.getContainer().getComponent(ExtensionPropertyRegistry.class);
            String extensionPoint = "jp.co.fenritia.hibiki.smartdb.scheduledjob.JobManager";
            String contributor = getClass().getName();
            // The registered value is the extension point name plus "Impl", with this class's name
            // as the contributor.
            String value = extensionPoint + "Impl";
            ExtensionProperty e = new ExtensionProperty(extensionPoint, contributor, value, null);
            registry.addExtensionProperty(e);
        } catch (Exception e) {
            // Logged as fatal, yet the remaining steps still run.
            log.fatal("failed to get Extension Registry!", e);
        }
        
        // 通知ジョブのスケジューラの初期化。
        WorkflowSummaryNotifyRecommendJob.initializeRecommendNotifyJobScheduler();
        // Like the call above, this runs outside any try, so a failure here stops add-on
        // registration.
        WorkflowSummaryNotifyJob.initializeSummaryNotifyJobScheduler();
        
        // Addonのジョブを登録
        try {
            Configuration defaults = Application.getHibikiApplication().getSystemDefault();
            // Add-on jobs stay unregistered unless the system default sets this key to true.
            boolean enableAddon = defaults.defaultBoolean("hibiki.brd.scheduledJob.job.addon-job.enable", false);
            if (enableAddon) {
                JobFactory.registAddonJob();
            }
        } catch (Exception e){
        	log.fatal("failed to regist addon job!", e);
        }
        
    }
}
