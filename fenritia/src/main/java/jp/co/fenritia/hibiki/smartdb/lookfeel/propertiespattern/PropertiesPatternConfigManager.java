/*
 * Builds a PropertiesPatternConfig from properties-definition.xml with a Digester rule set and
 * keeps it in a static field for getConfig. The root element creates the config. Each
 * binder-properties-pattern element sets name and target from its attributes and records them.
 * Each binder-properties-def element becomes a PropertiesPattern whose nested elements call its
 * setters, and it is then added to the config by name. init must run before getConfig returns
 * anything but null.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.digester.CallMethodRule;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreateRule;
import org.apache.commons.digester.SetNextRule;
import org.apache.commons.digester.SetPropertiesRule;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * プロパティ設定管理クラス
 */
public class PropertiesPatternConfigManager {

	private static Log log = LogFactory.getLog(PropertiesPatternConfigManager.class);

	/**
	 * Holds the file last resolved by readConfig; it is set before parsing, so it stays set even
	 * if parsing then fails.
	 */
	private static File confFile = null;

	/**
	 * Shared by all instances and static callers; it is replaced wholesale on each init, and is
	 * null before the first init or after a failed read.
	 */
	private static PropertiesPatternConfig propDefnConfig;

	/**
	 * バインダプロパティ設定のコンフィグをファイルから読み込む
	 */
	private static PropertiesPatternConfig readConfig(){
		Digester digester = new Digester();
		digester.addRule("properties-definition-config", new ObjectCreateRule(PropertiesPatternConfig.class));
		// No object is created for this element, so its attributes are copied onto the config at
		// the top of the stack, setting name and target before addTargetSourceMap is invoked for
		// the same element.
		digester.addRule("properties-definition-config/binder-properties-pattern", new SetPropertiesRule());
		digester.addRule("properties-definition-config/binder-properties-pattern", new CallMethodRule("addTargetSourceMap"));
		digester.addRule("properties-definition-config/binder-properties-def", new ObjectCreateRule(PropertiesPattern.class));
		digester.addRule("properties-definition-config/binder-properties-def", new SetPropertiesRule());
		// Passes the finished PropertiesPattern to addPropertiesMap on the config beneath it on
		// the stack; this fires at the element's end, after the nested setter rules below have
		// run.
		digester.addRule("properties-definition-config/binder-properties-def", new SetNextRule("addPropertiesMap"));
		// Each rule with a parameter count of zero calls the named setter on the PropertiesPattern
		// at the top of the stack, with the element's body text as its argument.
		digester.addRule("properties-definition-config/binder-properties-def/display-detail-info-top", new CallMethodRule("setDisplayDetailInfoTop", 0));
		//印刷設定
		digester.addRule("properties-definition-config/binder-properties-def/print-feature/enable-printer", new CallMethodRule("setEnablePrinter", 0));
		digester.addRule("properties-definition-config/binder-properties-def/print-feature/enable-printer-restrict-account", new CallMethodRule("setEnablePrinterRestrictAccount", 0));
		digester.addRule("properties-definition-config/binder-properties-def/print-feature/printer-restrict-account-list", new CallMethodRule("setPrinterRestrictAccountList", 0));
		digester.addRule("properties-definition-config/binder-properties-def/print-feature/forceDisplay-printer", new CallMethodRule("setForceDisplayPrinter", 0));
		//権限制御
		digester.addRule("properties-definition-config/binder-properties-def/permission-restrict/document-operation-restrict-account", new CallMethodRule("setDocumentOperationRestrictAccount", 0));
		//CSV出力設定
		digester.addRule("properties-definition-config/binder-properties-def/csv/export/enable-direct-csv-download", new CallMethodRule("setEnableDirectCSVDownload", 0));
		digester.addRule("properties-definition-config/binder-properties-def/csv/export/charset", new CallMethodRule("setCsvCharset", 0));
		//カスタムCSV選択肢
		digester.addRule("properties-definition-config/binder-properties-def/csv/export/custom-csv-button-factory", new SetPropertiesRule());
		digester.addRule("properties-definition-config/binder-properties-def/csv/export/custom-csv-button-factory", new CallMethodRule("addCustomCsvButtonFactoryList"));
		//ワークフロー設定
		digester.addRule("properties-definition-config/binder-properties-def/workflow/display-workflow-start-dialog", new CallMethodRule("setDisplayWorkflowStartDialog", 0));
		digester.addRule("properties-definition-config/binder-properties-def/workflow/operate-button-position/enable-use-form-setting", new CallMethodRule("setEnableUseFo\uff52mSetting", 0));
		digester.addRule("properties-definition-config/binder-properties-def/workflow/operate-button-position/display-position", new CallMethodRule("setOperateButtonPosition", 0));
		digester.addRule("properties-definition-config/binder-properties-def/workflow/activity-receipt/display-basic-info", new CallMethodRule("setDisplayActivityReceiptBasicInfo", 0));
		digester.addRule("properties-definition-config/binder-properties-def/workflow/activity-receipt/display-event-handler-info", new CallMethodRule("setDisplayActivityReceiptEventHandlerInfo", 0));
		digester.addRule("properties-definition-config/binder-properties-def/workflow/activity-receipt/display-doc-link", new CallMethodRule("setDisplayActivityReceiptDoclink", 0));
		digester.addRule("properties-definition-config/binder-properties-def/workflow/activity-receipt/display-principal", new CallMethodRule("setDisplayActivityReceiptPrincipal", 0));
		digester.addRule("properties-definition-config/binder-properties-def/workflow/activity-receipt/display-activity-basic-info", new CallMethodRule("setDisplayActivityReceiptActivityBasicInfo", 0));
		digester.addRule("properties-definition-config/binder-properties-def/workflow/activity-execute/display-basic-info", new CallMethodRule("setDisplayActivityExecuteBasicInfo", 0));
		digester.addRule("properties-definition-config/binder-properties-def/workflow/activity-execute/display-activity-basic-info", new CallMethodRule("setDisplayActivityExecuteActivityBasicInfo", 0));
		digester.addRule("properties-definition-config/binder-properties-def/workflow/activity-execute/display-recalc-button", new CallMethodRule("setDisplayRecalcButton", 0));

		PropertiesPatternConfig config = null;
		if (digester != null) {
            try {
                confFile = Application.getHibikiApplication().getConfFile("properties-definition.xml");
                // parse returns the root object, which is the config created by the first rule.
                config = (PropertiesPatternConfig) digester.parse(confFile);
                log.info("binderproperties definition found");
            } catch (IOException e) {
                log.error("failed to read binderproperties definition", e);
            } catch (Exception e) {
                log.error("failed to parse binderproperties definition", e);
            }
        }
		// Null if reading or parsing failed; the cause is logged in that case.
		return config;
	}

	/**
	 * An instance method that writes the static field, so a call on any instance rereads the file
	 * and replaces the shared config for all callers.
	 */
	public final void init(){
		propDefnConfig = readConfig();
	}

	public static PropertiesPatternConfig getConfig(){
		// Logs every target-to-name entry at info level on each call, not just once.
		if(propDefnConfig != null){
			Iterator<String> it = null;
			//デバッグログ用
			it = propDefnConfig.getTargetMap().keySet().iterator();
			while (it.hasNext()) {
				Object o = it.next();
				log.info("TargetMap:" +  o +" = " + propDefnConfig.getTargetMap().get(o));
			}
		}
		return propDefnConfig;
	}
}
