/*
 * Resolves per-workspace display and behaviour settings (flags, a CSV charset, a button position,
 * account lists and a CSV button list) from one shared pattern configuration, and falls back to a
 * fixed default for each setting when nothing applies. Each getter builds a cache key from the
 * binder id and a parameter name and returns the cached pattern if that key is already present.
 * Otherwise it asks BinderService for the parent binder id list and walks it through
 * searchBinderPropertiesDefn and findPropDefnPattern to the first pattern that names the
 * parameter. The result is cached even when it is null. The cache is the configuration's binder
 * pattern map, shared by every method and every caller of the single instance; several isSet
 * methods reuse the keys of their value getters, and getPropertiesPatternValue and
 * isDocumentOperationRestricted combine these lookups with account lists.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.brd.service.BinderService;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.session.SessionValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * プロパティパターンの設定値を取得するクラス
 */

public class PropertiesPatternChecker {

	/**
	 * Each resolved value is logged at info level with its cache key and pattern name, and marked
	 * "from cache" on a map hit.
	 */
	private final Log log = LogFactory.getLog(PropertiesPatternChecker.class);

	/**
	 * Holds the instance handed out by getInstance and stays null until the first call.
	 */
	private static PropertiesPatternChecker singleton = null;

	/**
	 *
	 * コンストラクタ
	 *
	 */
	private PropertiesPatternChecker() {
	}

	/**
	 * インスタンスを取得します。
	 *
	 * @return PropertiesPatternCheckerのインスタンス
	 */
	public static PropertiesPatternChecker getInstance() {
		// Creates the instance when the field is still null and otherwise returns the stored one;
		// the configuration field is read from PropertiesPatternConfigManager while this
		// constructor runs, so later changes to what getConfig returns are not seen by an existing
		// instance.
		if (singleton == null) {
			singleton = new PropertiesPatternChecker();
		}
		return singleton;
	}

	/** プロパティパターンの設定値 */
	private final PropertiesPatternConfig propPatternConf = PropertiesPatternConfigManager.getConfig();

	/**
	 * 指定ワークスペースのワークフロー詳細情報の各コメントを表示する値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isDisplayDetailInfoTop(long binderId) {
		// デフォルト値true(表示)
		boolean displayDetailInfoTop = true;

		// With a null configuration no lookup or caching happens and the default true is returned
		// unchanged.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			// The key is the binder id digits followed by the parameter name, for example binder
			// 42 gives "42DisplayDetailInfoTop". The same suffix is the parameter name searched
			// for below, so the two must stay identical.
			String key = binderId + "DisplayDetailInfoTop";

			// containsKey is used rather than a null test on get, because the map also stores null
			// for a binder whose ancestors set nothing. Such a hit returns the default without
			// repeating the parent search.
			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					displayDetailInfoTop = pPattern.getDisplayDetailInfoTop();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ displayDetailInfoTop);
				}
				return displayDetailInfoTop;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			// Precedence follows the order of the list from BinderService: the first id whose
			// target pattern names this parameter wins, and later ids are not examined.
			pPattern = searchBinderPropertiesDefn(pIds, "DisplayDetailInfoTop");

			// The result is stored, null included, so the next call for this binder and parameter
			// is answered from the map.
			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			// If no pattern names the parameter, the default true stays in place.
			if (pPattern != null) {
				displayDetailInfoTop = pPattern.getDisplayDetailInfoTop();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ displayDetailInfoTop);
			}

		}

		return displayDetailInfoTop;
	}

	/**
	 * 指定ワークスペースの再計算ボタンを表示するかの値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isDisplayRecalcButton(long binderId) {
		// デフォルト値true(表示)
		boolean displayRecalcButton = true;

		// Same lookup and caching as isDisplayDetailInfoTop, with parameter DisplayRecalcButton
		// and default true. isSetDisplayRecalcButton reads and writes the same key, so either
		// method can fill the entry the other uses.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "DisplayRecalcButton";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					displayRecalcButton = pPattern.getDisplayRecalcButton();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ displayRecalcButton);
				}
				return displayRecalcButton;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "DisplayRecalcButton");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				displayRecalcButton = pPattern.getDisplayRecalcButton();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ displayRecalcButton);
			}

		}

		return displayRecalcButton;
	}

	/**
	 * 指定ワークスペースのワークフローダイアログを表示するかの値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isDisplayWorkflowStartDialog(long binderId) {
		// デフォルト値true(表示)
		boolean displayWorkflowStartDialog = true;

		// The key and parameter name here begin with a lower-case d, so binder 42 caches under
		// "42displayWorkflowStartDialog" and the pattern must name the parameter in that spelling.
		// The default is true.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "displayWorkflowStartDialog";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					displayWorkflowStartDialog = pPattern.getDisplayWorkflowStartDialog();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ displayWorkflowStartDialog);
				}
				return displayWorkflowStartDialog;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "displayWorkflowStartDialog");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				displayWorkflowStartDialog = pPattern.getDisplayWorkflowStartDialog();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ displayWorkflowStartDialog);
			}

		}

		return displayWorkflowStartDialog;
	}

	/**
	 * 指定ワークスペースのプリンタアイコンを表示するかの値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isEnablePrinter(long binderId) {
		// デフォルト値true(表示)
		boolean enablePrintFeature = true;

		// The default is true, and the key is shared with isSetEnablePrinter.
		// getPropertiesPatternValue calls this method, and after the first call for a binder the
		// answer comes from the map.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "EnablePrinter";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					enablePrintFeature = pPattern.getEnablePrinter();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ enablePrintFeature);
				}
				return enablePrintFeature;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "EnablePrinter");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				enablePrintFeature = pPattern.getEnablePrinter();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ enablePrintFeature);
			}

		}

		return enablePrintFeature;
	}

	/**
	 * 特定アカウントのプリンターアイコンを表示するかの値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isEnablePrinterRestrictAccount(long binderId) {
		// デフォルト値false(非表示)
		boolean enablePrinterRestrictAccount = false;

		// The default is false, so the account restriction is off unless an ancestor pattern turns
		// it on. The key is shared with isSetEnablePrinterRestrictAccount.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "EnablePrinterRestrictAccount";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					enablePrinterRestrictAccount = pPattern.getEnablePrinterRestrictAccount();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ enablePrinterRestrictAccount);
				}
				return enablePrinterRestrictAccount;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "EnablePrinterRestrictAccount");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				enablePrinterRestrictAccount = pPattern.getEnablePrinterRestrictAccount();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ enablePrinterRestrictAccount);
			}

		}

		return enablePrinterRestrictAccount;
	}

	/**
	 * 特定アカウントのリストを取得
	 *
	 * @param binderId ワークスペースのID
	 * @return プリンター表示を許可するアカウントリスト
	 */
	public String getEnablePrinterRestrictAccountList(long binderId) {
		// デフォルト値空文字
		String enablePrinterRestrictAccountList = "";

		// Returns the pattern's account string as stored, without parsing it; the default is the
		// empty string. The key suffix is PrinterRestrictAccountList, which differs from the
		// method name, and getPropertiesPatternValue turns the string into an AccountList.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "PrinterRestrictAccountList";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					enablePrinterRestrictAccountList = pPattern.getPrinterRestrictAccountList();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ enablePrinterRestrictAccountList);
				}
				return enablePrinterRestrictAccountList;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "PrinterRestrictAccountList");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				enablePrinterRestrictAccountList = pPattern.getPrinterRestrictAccountList();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ enablePrinterRestrictAccountList);
			}

		}

		return enablePrinterRestrictAccountList;
	}

	/**
	 * 先進サービス適用のチェック プリンター機能の表示強制。
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isForceDisplayPrinter(long binderId){
		// Returns false for every binder id without reading the configuration or the cache.
		boolean enableForceDisplayPrinter = false;
		// 常に非表示とする。
		return enableForceDisplayPrinter;
	}

	/**
	 * CSV直接ダウンロードの使用するか設定。
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isEnableDirectCsvDownload(long binderId){
		// デフォルトはfalse:OFF
		boolean enableDirectCsvDownload = false;

		// Same lookup with parameter EnableDirectCsvDownload and default false, so direct CSV
		// download stays off unless a pattern sets it.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "EnableDirectCsvDownload";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					enableDirectCsvDownload = pPattern.getEnableDirectCSVDownload();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ enableDirectCsvDownload);
				}
				return enableDirectCsvDownload;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "EnableDirectCsvDownload");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				enableDirectCsvDownload = pPattern.getEnableDirectCSVDownload();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ enableDirectCsvDownload);
			}

		}

		return enableDirectCsvDownload;
	}

	/**
	 * CSVダウンロード時のキャラクタセット。
	 *
	 * @param binderId ワークスペースのID
	 * @return CSVダウンロード時のキャラクタセット
	 */
	public String getCsvCharSet(long binderId){
		//デフォルトはMS932
		String csvCharSet = "MS932";

		// The default is "MS932" and the key suffix is Charset. Both return paths pass the value
		// through checkResetCsvCharset, so callers only ever receive "MS932" or "UTF-8".
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "Charset";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					csvCharSet = pPattern.getCsvCharSet();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ csvCharSet);
				}
				// A cache hit is normalised as well. A cached null pattern leaves "MS932", which
				// the reset keeps as it is.
				csvCharSet = checkResetCsvCharset(csvCharSet);
				return csvCharSet;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "Charset");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				csvCharSet = pPattern.getCsvCharSet();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ csvCharSet);
			}

		}

		// Example: a pattern holding "Shift_JIS" yields "MS932", one holding "UTF-8" yields
		// "UTF-8", and one holding any other name also yields "MS932".
		csvCharSet = checkResetCsvCharset(csvCharSet);
		return csvCharSet;
	}

	/**
	 * 独自CSVボタンのリストを取得します。
	 *
	 * @param binderId ワークスペースのID
	 * @return 独自CSVボタン名のリスト
	 */
	public List<String> getCustomCsvButtonFactoryList(long binderId) {

		// The pattern keeps button names in an Integer-keyed map. Only its values are returned, in
		// the iteration order of that map, in a list built new on each call and never null.
		Map<Integer, String> customCsvButtonFactoryList = null;
		List<String> result = new ArrayList<String>();

		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "CustomCsvButtonFactoryList";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					// An empty map leaves the result empty. addAll copies the names into the new
					// list, so callers that change the returned list do not touch the
					// configuration's map.
					if (!pPattern.getCustomCsvButtonFactoryList().isEmpty()) {
						customCsvButtonFactoryList = pPattern.getCustomCsvButtonFactoryList();
						result.addAll(customCsvButtonFactoryList.values());
					}
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ String.valueOf(customCsvButtonFactoryList));
				}
				return result;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton
					.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "CustomCsvButtonFactoryList");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				if (pPattern != null) {
					if (!pPattern.getCustomCsvButtonFactoryList().isEmpty()) {
						customCsvButtonFactoryList = pPattern.getCustomCsvButtonFactoryList();
						result.addAll(customCsvButtonFactoryList.values());
					}
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ String.valueOf(customCsvButtonFactoryList));
				}
				log.info(key + "=Pattern name:" + pPattern.getName()
						+ ":value:" + String.valueOf(customCsvButtonFactoryList));
			}
		}

		return result;

	}


	/**
	 * ワークスペースの受信ログ詳細画面に基本情報を表示するかの値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isActivityReceiptDisplayBasicInfo(long binderId) {
		// デフォルト値(表示)
		boolean activityReceiptDisplayBasicInfo = true;

		// Same lookup with parameter ActivityReceiptDisplayBasicInfo and default true; a missing
		// setting shows the basic information on the receipt log detail screen.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "ActivityReceiptDisplayBasicInfo";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					activityReceiptDisplayBasicInfo = pPattern.getDisplayActivityReceiptBasicInfo();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ activityReceiptDisplayBasicInfo);
				}
				return activityReceiptDisplayBasicInfo;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "ActivityReceiptDisplayBasicInfo");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				activityReceiptDisplayBasicInfo = pPattern.getDisplayActivityReceiptBasicInfo();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ activityReceiptDisplayBasicInfo);
			}

		}

		return activityReceiptDisplayBasicInfo;
	}

	/**
	 * ワークスペースの受信ログ詳細画面にイベントハンドラ情報を表示するかの値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isActivityReceiptDisplayEventHandlerInfo(long binderId) {
		// デフォルト値(表示)
		boolean activityReceiptDisplayEventHandlerInfo = true;

		// Same lookup with parameter ActivityReceiptDisplayEventHandlerInfo and default true.
		// isSetActivityReceiptDisplayEventHandlerInfo shares this key.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "ActivityReceiptDisplayEventHandlerInfo";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					activityReceiptDisplayEventHandlerInfo = pPattern.getDisplayEventHandlerInfo();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ activityReceiptDisplayEventHandlerInfo);
				}
				return activityReceiptDisplayEventHandlerInfo;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "ActivityReceiptDisplayEventHandlerInfo");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				activityReceiptDisplayEventHandlerInfo = pPattern.getDisplayEventHandlerInfo();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ activityReceiptDisplayEventHandlerInfo);
			}

		}

		return activityReceiptDisplayEventHandlerInfo;
	}
	/**
	 * ワークスペースの受信ログ詳細画面にドキュメント添付がある場合にリンクを表示するかの値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isActivityReceiptDisplayDoclink(long binderId) {
		// デフォルト値(表示)
		boolean activityReceiptDisplayDoclink = true;

		// The key suffix and parameter name are ActivityReceiptDisplayDocLink with a capital L,
		// while the method name uses Doclink. The default is true.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "ActivityReceiptDisplayDocLink";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					activityReceiptDisplayDoclink = pPattern.getDisplayDoclink();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ activityReceiptDisplayDoclink);
				}
				return activityReceiptDisplayDoclink;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "ActivityReceiptDisplayDocLink");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				activityReceiptDisplayDoclink = pPattern.getDisplayDoclink();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ activityReceiptDisplayDoclink);
			}

		}

		return activityReceiptDisplayDoclink;
	}

	/**
	 * ワークスペースの受信ログ詳細画面に受信先管理者情報の詳細を表示するかの値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isActivityReceiptDisplayPrincipal(long binderId) {
		// デフォルト値(表示)
		boolean activityReceiptDisplayPrincipal = true;

		// Same lookup with parameter ActivityReceiptDisplayPrincipal and default true.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "ActivityReceiptDisplayPrincipal";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					activityReceiptDisplayPrincipal = pPattern.getActivityReceiptDisplayPrincipal();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ activityReceiptDisplayPrincipal);
				}
				return activityReceiptDisplayPrincipal;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "ActivityReceiptDisplayPrincipal");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				activityReceiptDisplayPrincipal = pPattern.getActivityReceiptDisplayPrincipal();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ activityReceiptDisplayPrincipal);
			}

		}

		return activityReceiptDisplayPrincipal;
	}

	/**
	 * ワークスペースの受信ログ詳細画面にアクティビティ情報の詳細を表示するかの値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isActivityReceiptDisplayActivityBasicInfo(long binderId) {
		// デフォルト値(表示)
		boolean activityReceiptDisplayActivityBasicInfo = true;

		// Same lookup with parameter ActivityReceiptDisplayActivityBasicInfo and default true.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "ActivityReceiptDisplayActivityBasicInfo";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					activityReceiptDisplayActivityBasicInfo = pPattern.getDisplayActivityReceiptActivityBasicInfo();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ activityReceiptDisplayActivityBasicInfo);
				}
				return activityReceiptDisplayActivityBasicInfo;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "ActivityReceiptDisplayActivityBasicInfo");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				activityReceiptDisplayActivityBasicInfo = pPattern.getDisplayActivityReceiptActivityBasicInfo();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ activityReceiptDisplayActivityBasicInfo);
			}

		}

		return activityReceiptDisplayActivityBasicInfo;
	}

	/**
	 * ワークスペースの送信ログ詳細画面に基本情報を表示するかの値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isActivityExecuteDisplayBasicInfo(long binderId) {
		// デフォルト値(表示)
		boolean activityExecuteDisplayBasicInfo = true;

		// Same lookup for the execute (send) log screen with parameter
		// ActivityExecuteDisplayBasicInfo and default true.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "ActivityExecuteDisplayBasicInfo";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					activityExecuteDisplayBasicInfo = pPattern.getDisplayActivityExecuteBasicInfo();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ activityExecuteDisplayBasicInfo);
				}
				return activityExecuteDisplayBasicInfo;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "ActivityExecuteDisplayBasicInfo");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				activityExecuteDisplayBasicInfo = pPattern.getDisplayActivityExecuteBasicInfo();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ activityExecuteDisplayBasicInfo);
			}

		}

		return activityExecuteDisplayBasicInfo;
	}

	/**
	 * ワークスペースの送信ログ詳細画面にアクティビティ情報の詳細を表示するかの値取得
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isActivityExecuteDisplayActivityBasicInfo(long binderId) {
		// デフォルト値(表示)
		boolean activityExecuteDisplayActivityBasicInfo = true;

		// Same lookup with parameter ActivityExecuteDisplayActivityBasicInfo and default true.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "ActivityExecuteDisplayActivityBasicInfo";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					activityExecuteDisplayActivityBasicInfo = pPattern.getDisplayActivityExecuteActivityBasicInfo();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ activityExecuteDisplayActivityBasicInfo);
				}
				return activityExecuteDisplayActivityBasicInfo;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "ActivityExecuteDisplayActivityBasicInfo");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				activityExecuteDisplayActivityBasicInfo = pPattern.getDisplayActivityExecuteActivityBasicInfo();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ activityExecuteDisplayActivityBasicInfo);
			}

		}

		return activityExecuteDisplayActivityBasicInfo;
	}

	/**
	 * ワークスペースの表入力欄の「スマートデータ管理」の表示/非表示を制御する
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合表示
	 */
	public boolean isEnableUseFormSetting(long binderId) {
		// デフォルト値(表示)
		boolean enableUseFormSetting = true;

		// Same lookup with parameter EnableUseFormSetting and default true.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "EnableUseFormSetting";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					enableUseFormSetting = pPattern.getEnableUseFormSetting();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ enableUseFormSetting);
				}
				return enableUseFormSetting;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "EnableUseFormSetting");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				enableUseFormSetting = pPattern.getEnableUseFormSetting();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ enableUseFormSetting);
			}

		}

		return enableUseFormSetting;
	}

	/**
	 * 上部のドキュメント表示ボタンの位置を指定する。
	 *
	 * @param binderId ワークスペースのID
	 * @return String
	 */
	public String getOperateButtonPosition(long binderId) {
		// デフォルト値bottom
		String operateButtonPosition = "bottom";

		// The default is "bottom". A configured position is returned exactly as the pattern holds
		// it, with no check against a fixed set of values.
		if (propPatternConf != null) {

			PropertiesPattern pPattern = null;
			String key = binderId + "OperateButtonPosition";

			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(
					key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(
						key);
				if (pPattern != null) {
					operateButtonPosition = pPattern.getOperateButtonPosition();
					log.info(key + "=from cache, Pattern name:"
							+ pPattern.getName() + ":value:"
							+ operateButtonPosition);
				}
				return operateButtonPosition;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);

			pPattern = searchBinderPropertiesDefn(pIds, "OperateButtonPosition");

			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);

			if (pPattern != null) {
				operateButtonPosition = pPattern.getOperateButtonPosition();
				log.info(key + "=Pattern name:" + pPattern.getName() + ":value:"
						+ operateButtonPosition);
			}

		}

		return operateButtonPosition;
	}

	/**
	 * 表入力欄のスマートデータベースの再計算ボタン表示の設定があるかチェックします
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合設定あり
	 */
	public boolean isSetDisplayRecalcButton(long binderId) {
		// Reports whether any ancestor pattern names DisplayRecalcButton at all, regardless of the
		// flag's value. It returns false when the configuration is null.
		if (propPatternConf != null) {
			PropertiesPattern propertiesDefn = null;
			String key = binderId + "DisplayRecalcButton";
			// A non-null cached pattern returns true at once. A cached null does not return here:
			// control falls through to a fresh parent search, and that result is stored over the
			// entry again.
			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(key)) {
				propertiesDefn = propPatternConf.getBinderPropDefnPatternMap().get(key);
				if (propertiesDefn != null) {
					log.info(key + "=from cache, Pattern name:" + propertiesDefn.getName() + ":Exists Recalculate button parameter");
					return true;
				}
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);
			// This writes to the same key as isDisplayRecalcButton, so the value getter then
			// reuses the pattern found here.
			propertiesDefn = searchBinderPropertiesDefn(pIds, "DisplayRecalcButton");
			propPatternConf.getBinderPropDefnPatternMap().put(key, propertiesDefn);

			if (propertiesDefn != null) {
				log.info(key + "=Pattern name:" + propertiesDefn.getName() + ":Exists Recalculate button parameter");
				return true;
			}
		}

		return false;

	}

	/**
	 * プリンター機能の設定があるかチェックします
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合存在
	 */
	public boolean isSetEnablePrinter(long binderId) {

		// Presence check for EnablePrinter, sharing the key and cache entry of isEnablePrinter.
		// True means a pattern names the parameter, even if it sets printing off.
		if (propPatternConf != null) {
			PropertiesPattern propertiesDefn = null;
			String key = binderId + "EnablePrinter";
			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(key)) {
				propertiesDefn = propPatternConf.getBinderPropDefnPatternMap().get(key);
				if (propertiesDefn != null) {
					log.info(key + "=from cache, Pattern name:" + propertiesDefn.getName() + ":Exists Enable Printer parameter");
					return true;
				}
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);
			propertiesDefn = searchBinderPropertiesDefn(pIds, "EnablePrinter");
			propPatternConf.getBinderPropDefnPatternMap().put(key, propertiesDefn);

			if (propertiesDefn != null) {
				log.info(key + "=Pattern name:" + propertiesDefn.getName() + ":Exists Enable Printer parameter");
				return true;
			}
		}

		return false;
	}

	/**
	 * 特定アカウントのプリンター機能の設定があるかチェックします
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合存在
	 */
	public boolean isSetEnablePrinterRestrictAccount(long binderId) {

		// Presence check for EnablePrinterRestrictAccount. getPropertiesPatternValue requires this
		// to be true before it consults the account list at all.
		if (propPatternConf != null) {
			PropertiesPattern propertiesDefn = null;
			String key = binderId + "EnablePrinterRestrictAccount";
			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(key)) {
				propertiesDefn = propPatternConf.getBinderPropDefnPatternMap().get(key);
				if (propertiesDefn != null) {
					log.info(key + "=from cache, Pattern name:"
							+ propertiesDefn.getName()
							+ ":Exists Enable Printer Restrict Account parameter");
					return true;
				}
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);
			propertiesDefn = searchBinderPropertiesDefn(pIds, "EnablePrinterRestrictAccount");
			propPatternConf.getBinderPropDefnPatternMap().put(key, propertiesDefn);

			if (propertiesDefn != null) {
				log.info(key + "=Pattern name:"
						+ propertiesDefn.getName()
						+ ":Exists Enable Printer Restrict Account parameter");
				return true;
			}
		}

		return false;
	}


	/**
	 * ワークスペースの受信ログ詳細画面のイベントハンドラ情報表示の設定があるかチェックします
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false trueの場合存在
	 */

	public boolean isSetActivityReceiptDisplayEventHandlerInfo(long binderId) {
		// Presence check for ActivityReceiptDisplayEventHandlerInfo, sharing its cache entry with
		// isActivityReceiptDisplayEventHandlerInfo.
		if (propPatternConf != null) {
			PropertiesPattern propertiesDefn = null;
			String key = binderId + "ActivityReceiptDisplayEventHandlerInfo";
			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(key)) {
				propertiesDefn = propPatternConf.getBinderPropDefnPatternMap().get(key);
				if (propertiesDefn != null) {
					log.info(key + "=from cache, Pattern name:"
							+ propertiesDefn.getName()
							+ ":Exists Display EventhandlerInfo parameter");
					return true;
				}
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);
			propertiesDefn = searchBinderPropertiesDefn(pIds, "ActivityReceiptDisplayEventHandlerInfo");
			propPatternConf.getBinderPropDefnPatternMap().put(key, propertiesDefn);

			if (propertiesDefn != null) {
				log.info(key + "=Pattern name:"
						+ propertiesDefn.getName()
						+ ":Exists Display EventhandlerInfo parameter");
				return true;
			}
		}

		return false;
	}

	/**
	 * 指定ワークスペースで、指定アカウントが create/modify/delete 等の
	 * ドキュメント操作を許可されていないかを確認する
	 *
	 * @param binderId ワークスペースのID
	 * @param account アカウント
	 * @return 指定アカウントの操作が禁じられている場合は true
	 *         指定アカウントの操作が禁じられていない場合は false
	 */
	public boolean isDocumentOperationRestricted(long binderId, Account account){
		// A null account is never treated as restricted, so the method returns false before any
		// configuration lookup.
		if(account == null){
			return false;
		}
		// Uses the shared findPropertiesPattern lookup, so this parameter follows the same parent
		// precedence and null caching as the other settings.
		PropertiesPattern pPattern = findPropertiesPattern(binderId, "DocumentOperationRestrictAccountIds");
		if(pPattern != null){
			String accountIds = pPattern.getDocumentOperationRestrictAccount();
			// A missing or empty id string means no restriction, so the result is false.
			if(StringUtils.isNotEmpty(accountIds)){
				// The id string is parsed by AccountList. indirectlyContainsAccount decides
				// membership, so an account can match through a container listed there and not
				// only by its own id.
				AccountList acl = new AccountList(accountIds);
				boolean isRestricted = acl.indirectlyContainsAccount(account);
				if(isRestricted){
					// Only denials are logged, with the binder id and the account's id, type and
					// status turned into the API enum names.
					log.info(String.format(
							"Document operation is denied on binder[%d] for Account{id:%d, type:%s, status:%s}",
							binderId, account.getId(),
							jp.co.fenritia.hibiki.api.common.account.Account.Type.valueOf(account.getType()),
							jp.co.fenritia.hibiki.api.common.account.Account.Status.valueOf(account.getStatus())
					));
				}
				return isRestricted;
			}
		}
		return false;
	}

	/**
	 * 指定ワークスペースID及びプロパティ定義キーから、
	 * 設定されたプロパティ定義を取得する
	 *
	 * @param binderId ワークスペースのID
	 * @param propKey プロパティ定義のキー
	 * @return PropertiesPattern
	 */
	private PropertiesPattern findPropertiesPattern(long binderId, String propKey) {
		// The general form of the inline lookups above: it returns the raw pattern, or null, and
		// leaves default values to the caller.
		if (propPatternConf != null) {
			String key = generateKey(binderId, propKey);
			PropertiesPattern pPattern = null;
			// A cached entry is returned even when it is null, so a binder with no matching
			// ancestor is not searched again.
			if (propPatternConf.getBinderPropDefnPatternMap().containsKey(key)) {
				pPattern = propPatternConf.getBinderPropDefnPatternMap().get(key);
				return pPattern;
			}

			// 親ワークスペースID群を取得する。
			List<Long> pIds = BinderService.singleton.getParentBinderIdList(binderId);
			// The parameter name doubles as the key suffix, so the cached entry and the searched
			// name always agree.
			pPattern = searchBinderPropertiesDefn(pIds, propKey);
			propPatternConf.getBinderPropDefnPatternMap().put(key, pPattern);
			return pPattern;
		}
		return null;
	}

	/**
	 * Joins the two parts with no separator; binder 42 and DocumentOperationRestrictAccountIds
	 * give "42DocumentOperationRestrictAccountIds", the same shape the other getters build inline.
	 */
	private String generateKey(long binderId, String propKey) {
		return  binderId + propKey;
	}

	/**
	 * プリンターアイコンが表示すべきアカウントにより表示するかを判断します。
	 *
	 * @param binderId ワークスペースのID
	 * @return true/false  true:表示
	 */
	public boolean getPropertiesPatternValue(long binderId) {

		// All three conditions must hold before accounts are checked: printing enabled, the
		// restriction parameter present, and the restriction turned on. In every other case the
		// plain isEnablePrinter value is returned.
		boolean propertiesPatternDisplayPrinterIcon = false;
		// プリンター機能が有効で、特定アカウントのプリンター機能が設定・有効化されている場合はアカウントで判定する
		if (isEnablePrinter(binderId) && isSetEnablePrinterRestrictAccount(binderId)
				&& isEnablePrinterRestrictAccount(binderId)) {
			// 特定アカウントのリストを取得
			String accounts = getEnablePrinterRestrictAccountList(binderId);

			// A blank account string disables the icon rather than falling back to
			// isEnablePrinter, and the reason is logged.
			if (!(StringUtils.isBlank(accounts))) {
				AccountList acl = StringUtils.isBlank(accounts) ? new AccountList() : new AccountList(accounts);
				// Invalid entries are removed before the size test. A list whose accounts are all
				// invalid counts as empty and hides the icon.
				acl.purgeInvalidAccount();
				// Example: printing on, restriction set and on, and the list holds two accounts of
				// which one is invalid. After purging, the size is 1, so the result is whether the
				// session's request account belongs to that one account, directly or indirectly.
				if (acl.size() != 0) {
					// リクエストアカウントが許可リストに含まれているかを調査し、表示の可否を返す
					propertiesPatternDisplayPrinterIcon = acl.indirectlyContainsAccount(SessionValidator.getRequestAccount());
					return propertiesPatternDisplayPrinterIcon;
				}
				// 許可リストに有効なアカウントがない
				log.info(binderId + "PrinterRestrictAccountList" + ":invalid Printer Restrict AccountList settings");
				return false;
			}
			log.info(binderId + "PrinterRestrictAccountList" + ":Not Exists Printer Restrict AccountList Parameter");
			return false;
		}
		// 特定アカウントの制限がない場合はプリンター機能の設定値を返す
		propertiesPatternDisplayPrinterIcon = isEnablePrinter(binderId);
		// This path is reached when any of the three conditions fails; for example, printing on
		// with the restriction unset returns true.
		return propertiesPatternDisplayPrinterIcon;
	}

	/**
	 * 指定ワークスペースID群を順に検索し、パラメータが設定されたPropertiesPatternを取得
	 * @param ids ワークスペースID群
	 * @param pName パラメータ名
	 * @return 最初に見つかったPropertiesPattern、なければnull
	 */
	private PropertiesPattern searchBinderPropertiesDefn(List<Long> ids, String pName){

		// Returns null for an empty id list, and also when no id maps to a pattern that names the
		// parameter.
		PropertiesPattern propertiesDefn = null;

		for(long id : ids ){
			propertiesDefn = findPropDefnPattern(id, pName);
			if (propertiesDefn != null) {
				// Stops at the first match, so a nearer entry earlier in the list hides any
				// setting further along.
				break;
			}
		}

		return propertiesDefn;
	}

	/**
	 * PropertiesPatternを取得
	 * @param id ワークスペースのID(0の場合はシステム)
	 * @param pName パラメータ名
	 * @return パラメータが設定されたPropertiesPattern、なければnull
	 */
	private PropertiesPattern findPropDefnPattern(long id, String pName) {

		// Two-level lookup: the binder id selects a target name in the target map, and that name
		// selects a pattern in the properties map.
		Map<String, String> targetMap = propPatternConf.getTargetMap();
		// Id 0 is looked up under the key "system" and every other id under its decimal text, for
		// example 42 under "42".
		String targetName = targetMap.get(id == 0 ? "system" : String.valueOf(id));
	
		// A binder with no target entry, or with an empty target name, contributes nothing, and
		// the search moves to the next id.
		if(StringUtils.isNotEmpty(targetName)){
			PropertiesPattern proDefn = propPatternConf.getPropertiesMap().get(targetName);
			// A pattern is returned only if its setting parameter names contain pName. A pattern
			// that exists but does not list the parameter is skipped, so the next id in the list
			// can supply it.
			if(proDefn != null && proDefn.getSettingParamName().contains(pName)){
				return proDefn;
			}
		}

		return null;
	}

	/***
	 * CSVの文字コードを不正設定の場合、MS932に再設定
	 *
	 * @param charset CSVダウンロードの文字コード
	 * @return CSVダウンロードの文字コード
	 */
	private String checkResetCsvCharset(String charset){
		// Maps "Shift_JIS" to "MS932", keeps "UTF-8", and replaces every other name with "MS932".
		// The comparisons match case exactly, so "utf-8" also becomes "MS932".
		if(charset.equals("Shift_JIS")){
			charset = "MS932";
		}else if(charset.equals("UTF-8")){
			charset = "UTF-8";
		}else{
			charset = "MS932";
		}
		return charset;
	}

}
