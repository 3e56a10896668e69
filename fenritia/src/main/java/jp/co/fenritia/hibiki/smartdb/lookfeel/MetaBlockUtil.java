/*
 * Reads and writes display and feature flags that live as string properties on a MetaBlock, with
 * one getter/setter pair per property name. Boolean getters go through getBooleanProperty, which
 * returns the supplied default for a null block and otherwise parses the text the block returns.
 * For several features the default is not a constant but a system-wide setting read from the
 * shared config on every call. A block that has no value of its own then follows the system
 * setting, while a value written by a setter on that block takes precedence. Account-list
 * properties are stored as text and rebuilt as AccountList objects on each read.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel;

import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.smartcab.impl.MetaBlock;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaBlockUtil {
	
	private static final Log log = LogFactory.getLog(MetaBlockUtil.class);
	
	/**
	 * Set once when the class is initialised, by calling Application.getHibikiApplication(), so
	 * that object must be reachable before any method here is first used; every system-backed
	 * getter reads through this one shared instance.
	 */
	private static Configuration config = Application.getHibikiApplication().getSystemDefault();
	
	/**
	 * A null block returns defaultValue untouched. Otherwise the default is handed to the block in
	 * its text form, and whatever text comes back is parsed with Boolean.valueOf, which is true
	 * only for "true" in any letter case. Any other text, such as "1" or "yes", gives false rather
	 * than the default.
	 */
	private static boolean getBooleanProperty(MetaBlock block, String propName, boolean defaultValue) {
		if (block == null) {
			return defaultValue;
		} else {
			return Boolean.valueOf(block.getProperty(propName, String.valueOf(defaultValue)));
		}
	}

	/**
	 * Two-level lookup: the system setting hibiki.brd.enable.printer (true when absent) becomes
	 * the default, and the block's enable-printer property is then read against it. If reading the
	 * setting throws, the value falls back to true, the same as the absent case, and only a
	 * warning is logged.
	 */
	public static boolean isEnablePrinter(MetaBlock metaBlock) {
		boolean enablePrinter = false;
		try {
			enablePrinter = config.getBoolean("hibiki.brd.enable.printer", true);
		} catch (Exception e) {
			enablePrinter = true;
			log.warn("default.xml has an error:the value of hibiki.brd.enable.printer is wrong!");
		}
		return getBooleanProperty(metaBlock, "enable-printer", enablePrinter);
	}

	/**
	 * Writes "true" or "false" so that getBooleanProperty parses it back unchanged; unlike the
	 * getters, a null block is not handled, because the call is made on it directly.
	 */
	public static void setEnablePrinter(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-printer", String.valueOf(value));
	}
	
	/**
	 * Same lookup as isEnablePrinter, with hibiki.brd.enable.info as the system default, true when
	 * absent or unreadable.
	 */
	public static boolean isEnableInfo(MetaBlock metaBlock) {
		boolean enableInfo = false;
		try {
			enableInfo = config.getBoolean("hibiki.brd.enable.info", true);
		} catch (Exception e) {
			enableInfo = true;
			log.warn("default.xml has an error:the value of hibiki.brd.enable.info is wrong!");
		}
		return getBooleanProperty(metaBlock, "enable-info", enableInfo);
	}

	public static void setEnableInfo(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-info", String.valueOf(value));
	}
	
	/**
	 * Same lookup, with hibiki.brd.enable.graph feeding the enable-graph property; the error
	 * fallback is true.
	 */
	public static boolean isEnableGraph(MetaBlock metaBlock) {
		boolean enableGraph = false;
		try {
			enableGraph = config.getBoolean("hibiki.brd.enable.graph", true);
		} catch (Exception e) {
			enableGraph = true;
			log.warn("default.xml has an error:the value of hibiki.brd.enable.graph is wrong!");
		}
		return getBooleanProperty(metaBlock, "enable-graph", enableGraph);
	}

	public static void setEnableGraph(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-graph", String.valueOf(value));
	}
	
	/**
	 * Same lookup for bulk operation, with the system default and the error fallback both true.
	 */
	public static boolean isEnableBulkOperation(MetaBlock metaBlock) {
		boolean enableBulkOperation = false;
		try {
			enableBulkOperation = config.getBoolean("hibiki.brd.enable.bulkOperation", true);
		} catch (Exception e) {
			enableBulkOperation = true;
			log.warn("default.xml has an error:the value of hibiki.brd.enable.bulkOperation is wrong!");
		}
		return getBooleanProperty(metaBlock, "enable-bulkOperation", enableBulkOperation);
	}

	public static void setEnableBulkOperation(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-bulkOperation", String.valueOf(value));
	}

	/**
	 * Force-display flags have no system setting: the default is the constant false, which is also
	 * the result for a null block.
	 */
	public static boolean isForceDisplayPrinter(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "forceDisplay-printer", false);
	}

	public static void setForceDisplayPrinter(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("forceDisplay-printer", String.valueOf(value));
	}

	public static boolean isForceDisplayGraph(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "forceDisplay-graph", false);
	}

	public static void setForceDisplayGraph(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("forceDisplay-graph", String.valueOf(value));
	}

	public static boolean isForceDisplayInfo(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "forceDisplay-info", false);
	}

	public static void setForceDisplayInfo(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("forceDisplay-info", String.valueOf(value));
	}

	public static boolean isForceDisplayBulkOperation(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "forceDisplay-bulkOperation", false);
	}

	public static void setForceDisplayBulkOperation(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("forceDisplay-bulkOperation", String.valueOf(value));
	}

	/**
	 * Reads allowPrintDocument, a property separate from enable-printer, with a constant default
	 * of false.
	 */
	public static boolean isDisplayPrinter(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "allowPrintDocument", false);
	}

	public static void setDisplayPrinter(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("allowPrintDocument", String.valueOf(value));
	}

	/**
	 * Unlike most display flags, this one defaults to true.
	 */
	public static boolean isDisplayInfo(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "display-info", true);
	}

	public static void setDisplayInfo(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("display-info", String.valueOf(value));
	}
	
	/**
	 * Lock, history and reuse buttons default to false, while recalc defaults to true.
	 */
	public static boolean isDisplayLock(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "allowLock", false);
	}

	public static void setDisplayLock(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("allowLock", String.valueOf(value));
	}

	public static boolean isDisplayHistory(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "button-history", false);
	}

	public static void setDisplayHistory(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("button-history", String.valueOf(value));
	}

	public static boolean isDisplayReuse(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "button-reuse", false);
	}

	public static void setDisplayReuse(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("button-reuse", String.valueOf(value));
	}

	public static boolean isDisplayRecalc(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "button-recalc", true);
	}

	public static void setDisplayRecalc(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("button-recalc", String.valueOf(value));
	}

	public static void setCommonKeyItem(MetaBlock metaBlock, String value) {
		metaBlock.setProperty("common-key-item", value);
	}

	/**
	 * Returns the raw text with no default; a null block is not handled here.
	 */
	public static String getCommonKeyItem(MetaBlock metaBlock) {
		return metaBlock.getProperty("common-key-item");
	}

	/**
	 * No system setting is consulted; CSV export defaults to true and extra files default to
	 * false.
	 */
	public static boolean isEnableCSVExport(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "enable-csv-export", true);
	}

	public static boolean isEnableCSVExtraFiles(MetaBlock metaBlock){
		return getBooleanProperty(metaBlock, "enable-csv-extra-files", false);
	}

	/**
	 * Unlike the other force-display flags, CSV export defaults to true.
	 */
	public static boolean isForceDisplayCSVExport(MetaBlock metaBlock){
		return getBooleanProperty(metaBlock, "forceDisplay-csv-export", true);
	}

	public static void setForceDisplayCSVExport(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("forceDisplay-csv-export", String.valueOf(value));
	}

	public static void setEnableCSVExport(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-csv-export", String.valueOf(value));
	}

	public static void setEnableCSVExtraFiles(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-csv-extra-files", String.valueOf(value));
	}

	public static boolean isEnablePrinterRestrictAccount(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "enable-printer-restrict-account", false);
	}

	public static void setEnablePrinterRestrictAccount(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-printer-restrict-account", String.valueOf(value));
	}

	/**
	 * Stores the list's toString text; the getter rebuilds a list from this text with new
	 * AccountList(String).
	 */
	public static void setPrinterRestrictAccountList(MetaBlock metaBlock, AccountList account) {
		metaBlock.setProperty("printer-restrict-account-list", account.toString());
	}

	/**
	 * Never returns null. A null block gives a new empty list, and so does a property that
	 * StringUtils.isBlank treats as empty (null, "" or whitespace only).
	 */
	public static AccountList getPrinterRestrictAccountList(MetaBlock metaBlock) {
		if (metaBlock == null) {
			return new AccountList();
		}

		String accounts = metaBlock.getProperty("printer-restrict-account-list");
		AccountList acl;
		if(StringUtils.isBlank(accounts)) {
			acl = new AccountList();
		} else {
			acl = new AccountList(accounts);
		}

		// Runs on every list handed out, the empty one included. Callers therefore never see
		// accounts that purgeInvalidAccount drops, and nothing is written back to the block here.
		acl.purgeInvalidAccount();
		return acl;
	}

	public static boolean isEnableCSVExportRestrictAccount(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "enable-csv-export-restrict-account", false);
	}

	public static void setEnableCSVExportRestrictAccount(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-csv-export-restrict-account", String.valueOf(value));
	}

	public static void setCSVExportRestrictAccountList(MetaBlock metaBlock, AccountList account) {
		metaBlock.setProperty("csv-export-restrict-account-list", account.toString());
	}

	/**
	 * Same rules as getPrinterRestrictAccountList, applied to the CSV export list.
	 */
	public static AccountList getCSVExportRestrictAccountList(MetaBlock metaBlock) {
		if (metaBlock == null) {
			return new AccountList();
		}

		String accounts = metaBlock.getProperty("csv-export-restrict-account-list");
		AccountList acl;
		if(StringUtils.isBlank(accounts)) {
			acl = new AccountList();
		} else {
			acl = new AccountList(accounts);
		}

		acl.purgeInvalidAccount();
		return acl;
	}

	/**
	 * Unlike the other system-backed flags, both the hibiki.brd.enable.mySearch default and the
	 * error fallback are false.
	 */
	public static boolean isEnableMySearch(MetaBlock metaBlock) {
		boolean enableMySearch = false;
		try {
			enableMySearch = config.getBoolean("hibiki.brd.enable.mySearch", false);
		} catch (Exception e) {
			enableMySearch = false;
			log.warn("default.xml has an error:the value of hibiki.brd.enable.mySearch is wrong!");
		}
		return getBooleanProperty(metaBlock, "enable-mySearch", enableMySearch);
	}

	public static void setEnableMySearch(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-mySearch", String.valueOf(value));
	}

	/**
	 * System default from hibiki.brd.csv.enable-individual-download, true when absent or
	 * unreadable; the block's enable-individual-download property is read against it.
	 */
	public static boolean isEnableIndividualDownload(MetaBlock metaBlock){
		boolean enableIndividualDownload = false;
		try{
			enableIndividualDownload = config.getBoolean("hibiki.brd.csv.enable-individual-download",true);
		}catch (Exception e){
			enableIndividualDownload = true;
			log.warn("default.xml has an error:the value of hibiki.brd.csv.enable-individual-download is wrong!");
		}
		return getBooleanProperty(metaBlock, "enable-individual-download", enableIndividualDownload);
	}

	/**
	 * The zip-password flag follows the same pattern, but its system default and its error
	 * fallback are both false.
	 */
	public static boolean isEnableZipPassword(MetaBlock metaBlock){
		boolean enableZipPassword = false;
		try{
			enableZipPassword = config.getBoolean("hibiki.brd.csv.enable-zip-password",false);
		}catch (Exception e){
			enableZipPassword = false;
			log.warn("default.xml has an error:the value of hibiki.brd.csv.enable-zip-password is wrong!");
		}
		return getBooleanProperty(metaBlock, "enable-zip-password", enableZipPassword);
	}

	public static void setEnableIndividualDownload(MetaBlock metaBlock, boolean enableIndividualDownload){
		metaBlock.setProperty("enable-individual-download", String.valueOf(enableIndividualDownload));
	}

	public static void setEnableZipPassword(MetaBlock metaBlock, boolean enableZipPassword){
		metaBlock.setProperty("enable-zip-password", String.valueOf(enableZipPassword));
	}

	public static void setDisplayDocExport(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("display-doc-export", String.valueOf(value));
	}

	/**
	 * Defaults to true when the block is null or yields no parsable "true" or "false"; the recycle
	 * bin, CSV attachment, sub-form and main-record flags default to false.
	 */
	public static boolean isDisplayDocExport(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "display-doc-export", true);
	}

	public static void setEnableRecycleBin(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-recyclebin", String.valueOf(value));
	}

	public static boolean isEnableRecycleBin(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "enable-recyclebin", false);
	}

	public static boolean isEnableCSVAttachment(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "enable-csv-attachment", false);
	}

	public static void setEnableCSVAttachment(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-csv-attachment", String.valueOf(value));
	}

	/**
	 * Returns the stored text unparsed and without a default, so interpreting the size is left to
	 * the caller.
	 */
	public static String getMaxCSVTotalFileSize(MetaBlock metaBlock) {
		return metaBlock.getProperty("max-csv-total-file-size");
	}

	public static void setMaxCSVTotalFileSize(MetaBlock metaBlock, String value) {
		metaBlock.setProperty("max-csv-total-file-size", value);
	}

	public static boolean isEnableSubForm(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "enable-subForm", false);
	}

	public static void setEnableSubForm(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-subForm", String.valueOf(value));
	}

	public static boolean isEnableMainRecord(MetaBlock metaBlock) {
		return getBooleanProperty(metaBlock, "enable-mainRecord", false);
	}

	public static void setEnableMainRecord(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-mainRecord", String.valueOf(value));
	}
	
	/**
	 * System setting hibiki.brd.fileFolderItemDownload, true when absent or unreadable, serves as
	 * the default for the block's property of this name.
	 */
	public static boolean isEnableDownloadItemAttachFiles(MetaBlock metaBlock) {
		boolean enableDownloadItemAttachments = false;
		try {
			enableDownloadItemAttachments = config.getBoolean("hibiki.brd.fileFolderItemDownload", true);
		} catch (Exception e) {
			enableDownloadItemAttachments = true;
			log.warn("default.xml has an error:the value of hibiki.brd.fileFolderItemDownload is wrong!");
		}
		return getBooleanProperty(metaBlock, "enable-DownloadFilesDefination", enableDownloadItemAttachments);
	}
	
	public static void setEnableDownloadItemAttachFiles(MetaBlock metaBlock, boolean value) {
		metaBlock.setProperty("enable-DownloadFilesDefination", String.valueOf(value));
	}
	
	/**
	 * Only the system-wide fallback is range-checked. The block's own
	 * DownloadFilesDefination-maxSize text is passed through unchecked, with the checked value as
	 * its default.
	 */
	public static String getDownloadAttachFilesMaxSize(MetaBlock metaBlock) {
		String defaultMaxDownloadItemFileSize = "1G";
		// If reading the setting throws, the initial "1G" stays in place and a warning is logged.
		try {
			defaultMaxDownloadItemFileSize = config.getString("hibiki.brd.maxItemDownloadFileSize", "1G");
		} catch (Exception e) {
			log.warn("default.xml has an error:the value of hibiki.brd.maxItemDownloadFileSize is wrong!");
		}
		
		long size ;
		
		// Only NumberFormatException is caught, so any other exception from parsing propagates. On
		// that exception size becomes -1, which fails the range check below and resets the
		// fallback to "1G".
		try {
			size = StringUtil.parseHumanReadableCapacity(defaultMaxDownloadItemFileSize, 'K');
		} catch (NumberFormatException e) {
			size = -1;
		}
		// 1G を超える値や不正な値は既定値に戻す
		if (size < 0 || size > 1073741824L) {
			log.warn("the value of hibiki.brd.maxItemDownloadFileSize is wrong, set to default value :1G");
			defaultMaxDownloadItemFileSize = "1G";
		}
		
		// Returns text, not the parsed size, so every caller parses it again.
		return metaBlock.getProperty("DownloadFilesDefination-maxSize", defaultMaxDownloadItemFileSize);
	}
	
	public static void setDownloadAttachFilesMaxSize(MetaBlock metaBlock, String value) {
		metaBlock.setProperty("DownloadFilesDefination-maxSize", value);
	}

	/**
	 * Stored verbatim; nothing here checks that the text is JSON.
	 */
	public static void setLikeData(MetaBlock metaBlock, String value){
		metaBlock.setProperty("like-json-data",value);
	}

	public static void setEnableLike(MetaBlock metaBlock, boolean value){
		metaBlock.setProperty("enable-like",String.valueOf(value));
	}

	public static String getLikeData(MetaBlock metaBlock){
		return metaBlock.getProperty("like-json-data");
	}

	/**
	 * Defaults to false, including for a null block.
	 */
	public static boolean isEnableLike(MetaBlock metaBlock){
		return getBooleanProperty(metaBlock,"enable-like",false);
	}
}
