/*
 * Holds the settings of one named property pattern, filled from text through setters that parse
 * booleans with Boolean.parseBoolean, so only a case-insensitive "true" gives true and null or any
 * other text gives false. Every setter except setName, setOrder and setPath also appends its
 * setting's key name to settingParamName, so the list records which settings were given, while
 * unset ones keep their defaults: false for booleans, MS932 for the charset and bottom for the
 * button position. Custom CSV button factories are collected by calling setOrder and setPath
 * first, then addCustomCsvButtonFactoryList, which files the path under its order.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PropertiesPattern {

    /**
     * order and path are staging values for addCustomCsvButtonFactoryList; setting them records no
     * key name.
     */
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Null until setName is called, and setting it records no key name.
     */
    private String name = null;

    // 属性値と同じ文字.
    public final static String DISPLAY_DETAIL_INFO_TOP = "DisplayDetailInfoTop";

    public final static String ENABLE_PRINTER = "EnablePrinter";

    public final static String ENABLE_PRINTER_RESTRICT_ACCOUNT = "EnablePrinterRestrictAccount";

    public final static String PRINTER_RESTRICT_ACCOUNT_LIST = "PrinterRestrictAccountList";

    public final static String FORCEDISPLAY_PRINTER = "ForceDisplayPrinter";

    public final static String ENABLE_DIRECT_CSV_DOWNLOAD = "EnableDirectCsvDownload";

    public final static String CHARSET = "Charset";

    public final static String CUSTOM_CSV_BUTTON_FACTORY_LIST = "CustomCsvButtonFactoryList";

    public final static String ACTIVITY_RECEIPT_DISPLAY_BASIC_INFO =
            "ActivityReceiptDisplayBasicInfo";

    public final static String ACTIVITY_RECEIPT_DISPLAY_EVENTHANDLER_INFO =
            "ActivityReceiptDisplayEventHandlerInfo";

    public final static String ACTIVITY_RECEIPT_DISPLAY_DOCLINK = "ActivityReceiptDisplayDocLink";

    public final static String ACTIVITY_RECEIPT_DISPLAY_PRINCIPAL =
            "ActivityReceiptDisplayPrincipal";

    public final static String ACTIVITY_RECEIPT_DISPLAY_ACTIVITY_BASIC_INFO =
            "ActivityReceiptDisplayActivityBasicInfo";

    public final static String ACTIVITY_EXECUTE_DISPLAY_BASIC_INFO =
            "ActivityExecuteDisplayBasicInfo";

    public final static String ACTIVITY_EXECUTE_DISPLAY_ACTIVITY_BASIC_INFO =
            "ActivityExecuteDisplayActivityBasicInfo";

    public final static String ENABLE_USEFORM_SETTING = "EnableUseFormSetting";

    public final static String OPERATE_BUTTON_POSITION = "OperateButtonPosition";
    
    public final static String DISPLAY_RECALC_BUTTON = "DisplayRecalcButton";

    public final static String DISPLAY_WORKFLOW_START_DIALOG = "displayWorkflowStartDialog";

    public final static String DOCUMENT_OPERATION_RESTRICT_ACCOUNT_IDS =
            "DocumentOperationRestrictAccountIds";

    /**
     * 詳細画面上部に基本情報を表示する（未指定時false）.
     */
    private boolean displayDetailInfoTop;

    /**
     * 文書直接DL（CSV）有効フラグ.
     */
    private boolean enableDirectCSVDownload;

    /**
     * 文字セット.（未指定時、デフォルトでMs932）.
     */
    private String csvCharSet = "MS932";

    /**
     * A TreeMap, so iteration runs in ascending order; each order holds one path, and adding again
     * under the same order replaces the earlier path.
     */
    private final Map<Integer, String> customCsvButtonFactoryList = new TreeMap<Integer, String>();

    /**
     * Defaults to 0, so a path added before any setOrder call is filed under 0.
     */
    private int order;

    private String path;

    /**
     * プリンター可否.
     */
    private boolean enablePrinter;

    private boolean enablePrinterRestrictAccount;

    /**
     * Raw text of the account list, kept unparsed and empty until set.
     */
    private String printerRestrictAccountList = "";

    private boolean forceDisplayPrinter;

    private boolean displayActivityReceiptBasicInfo;

    private boolean displayActivityReceiptActivityBasicInfo;

    private boolean displayEventHandlerInfo;

    private boolean displayDocLink;

    private boolean displayPrincipal;

    private boolean displayActivityExecuteBasicInfo;

    private boolean displayActivityExecuteActivityBasicInfo;

    private boolean enableUseFormSetting;

    /**
     * Used when no position is given; setOperateButtonPosition(null) replaces it with null.
     */
    private String operateButtonPosition = "bottom";

    private boolean displayRecalcButton;

    private boolean displayWorkflowStartDialog;

    /**
     * Package-private and only ever appended to, so calling the same setter twice records its key
     * twice; getSettingParamName returns this same list, not a copy.
     */
    List<String> settingParamName = new ArrayList<String>();

    /**
     * Unparsed text, null until set, unlike the printer account list, which starts empty.
     */
    private String documentOperationRestrictAccounts;

    public List<String> getSettingParamName() {
        return settingParamName;
    }

    /**
     * Appends with no duplicate check; setters that add to settingParamName directly have the same
     * effect.
     */
    public void addSettingParamName(String proDefnName) {
        settingParamName.add(proDefnName);
    }

    /**
     * Name
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Name
     *
     * @param name
     *            name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * DisplayDetailInfoTop（未定義場合false）.
     *
     * @return DisplayDetailInfoTop
     */
    public boolean getDisplayDetailInfoTop() {
        // False both when the key was never given and when it was given as anything but "true";
        // settingParamName tells these cases apart.
        return displayDetailInfoTop;
    }

    /**
     * The key is recorded even when the text parses to false. E.g. "TRUE" gives true and records
     * the key, while "yes" gives false but still records it.
     */
    public void setDisplayDetailInfoTop(String displayDetailInfoTop) {
        settingParamName.add(DISPLAY_DETAIL_INFO_TOP);
        this.displayDetailInfoTop = Boolean.parseBoolean(displayDetailInfoTop);
    }

    /**
     * 文書直接DL（CSV）有効フラグ.
     *
     * @return 文書直接DL（CSV）有効フラグ（未定義場合false）
     */
    public boolean getEnableDirectCSVDownload() {
        return enableDirectCSVDownload;
    }

    public void setEnableDirectCSVDownload(String enableDirectCSVDownload) {
        settingParamName.add(ENABLE_DIRECT_CSV_DOWNLOAD);
        this.enableDirectCSVDownload = Boolean.parseBoolean(enableDirectCSVDownload);
    }

    /**
     * 文字セット.
     */
    public String getCsvCharSet() {
        return csvCharSet;
    }

    /**
     * Stored as given with no check, so null or any other name replaces the MS932 default.
     */
    public void setCsvCharset(String csvCharSet) {
        settingParamName.add(CHARSET);
        this.csvCharSet = csvCharSet;
    }

    public boolean getDisplayActivityReceiptBasicInfo() {
        return displayActivityReceiptBasicInfo;
    }

    public void setDisplayActivityReceiptBasicInfo(String displayBasicInfo) {
        addSettingParamName(ACTIVITY_RECEIPT_DISPLAY_BASIC_INFO);
        this.displayActivityReceiptBasicInfo = Boolean.parseBoolean(displayBasicInfo);
    }

    public boolean getDisplayActivityReceiptActivityBasicInfo() {
        return displayActivityReceiptActivityBasicInfo;
    }

    public void setDisplayActivityReceiptActivityBasicInfo(String displayActivityBasicInfo) {
        addSettingParamName(ACTIVITY_RECEIPT_DISPLAY_ACTIVITY_BASIC_INFO);
        this.displayActivityReceiptActivityBasicInfo = Boolean.parseBoolean(displayActivityBasicInfo);
    }

    /**
     * Paired with setDisplayActivityReceiptEventHandlerInfo; both read and write
     * displayEventHandlerInfo.
     */
    public boolean getDisplayEventHandlerInfo() {
        return displayEventHandlerInfo;
    }

    public void setDisplayActivityReceiptEventHandlerInfo(String displayEventHandlerInfo) {
        addSettingParamName(ACTIVITY_RECEIPT_DISPLAY_EVENTHANDLER_INFO);
        this.displayEventHandlerInfo = Boolean.parseBoolean(displayEventHandlerInfo);
    }

    /**
     * Paired with setDisplayActivityReceiptDoclink; both use displayDocLink.
     */
    public boolean getDisplayDoclink() {
        return displayDocLink;
    }

    public void setDisplayActivityReceiptDoclink(String displayDocLink) {
        addSettingParamName(ACTIVITY_RECEIPT_DISPLAY_DOCLINK);
        this.displayDocLink = Boolean.parseBoolean(displayDocLink);
    }

    /**
     * Paired with setDisplayActivityReceiptPrincipal; both use displayPrincipal.
     */
    public boolean getActivityReceiptDisplayPrincipal() {
        return displayPrincipal;
    }

    public void setDisplayActivityReceiptPrincipal(String displayPrincipal) {
        addSettingParamName(ACTIVITY_RECEIPT_DISPLAY_PRINCIPAL);
        this.displayPrincipal = Boolean.parseBoolean(displayPrincipal);
    }

    public boolean getDisplayActivityExecuteBasicInfo() {
        return displayActivityExecuteBasicInfo;
    }

    public void setDisplayActivityExecuteBasicInfo(String displayBasicInfo) {
        addSettingParamName(ACTIVITY_EXECUTE_DISPLAY_BASIC_INFO);
        this.displayActivityExecuteBasicInfo = Boolean.parseBoolean(displayBasicInfo);
    }

    public boolean getDisplayActivityExecuteActivityBasicInfo() {
        return displayActivityExecuteActivityBasicInfo;
    }

    public void setDisplayActivityExecuteActivityBasicInfo(String displayActivityBasicInfo) {
        addSettingParamName(ACTIVITY_EXECUTE_DISPLAY_ACTIVITY_BASIC_INFO);
        this.displayActivityExecuteActivityBasicInfo = Boolean.parseBoolean(displayActivityBasicInfo);
    }

    public boolean getEnableUseFormSetting() {
        return enableUseFormSetting;
    }

    public void setEnableUseFoｒmSetting(String enableUseFormSetting) {
        addSettingParamName(ENABLE_USEFORM_SETTING);
        this.enableUseFormSetting = Boolean.parseBoolean(enableUseFormSetting);
    }

    public String getOperateButtonPosition() {
        return operateButtonPosition;
    }

    /**
     * Any text is accepted as the position; it is not checked against a set of known values.
     */
    public void setOperateButtonPosition(String operateButtonPosition) {
        addSettingParamName(OPERATE_BUTTON_POSITION);
        this.operateButtonPosition = operateButtonPosition;
    }

    public boolean getDisplayRecalcButton() {
        return displayRecalcButton;
    }

    public void setDisplayRecalcButton(String displayRecalcButton) {
        settingParamName.add(DISPLAY_RECALC_BUTTON);
        this.displayRecalcButton = Boolean.parseBoolean(displayRecalcButton);
    }

    public boolean getDisplayWorkflowStartDialog() {
        return displayWorkflowStartDialog;
    }

    public void setDisplayWorkflowStartDialog(String displayWorkflowStartDialog) {
        settingParamName.add(DISPLAY_WORKFLOW_START_DIALOG);
        this.displayWorkflowStartDialog = Boolean.parseBoolean(displayWorkflowStartDialog);
    }

    public boolean getEnablePrinter() {
        return enablePrinter;
    }

    public void setEnablePrinter(String enablePrinter) {
        addSettingParamName(ENABLE_PRINTER);
        this.enablePrinter = Boolean.parseBoolean(enablePrinter);
    }

    public boolean getEnablePrinterRestrictAccount() {
        return enablePrinterRestrictAccount;
    }

    public void setEnablePrinterRestrictAccount(String enablePrinterRestrictAccount) {
        addSettingParamName(ENABLE_PRINTER_RESTRICT_ACCOUNT);
        this.enablePrinterRestrictAccount = Boolean.parseBoolean(enablePrinterRestrictAccount);
    }

    public String getPrinterRestrictAccountList() {
        return printerRestrictAccountList;
    }

    public void setPrinterRestrictAccountList(String printerRestrictAccountList) {
        addSettingParamName(PRINTER_RESTRICT_ACCOUNT_LIST);
        this.printerRestrictAccountList = printerRestrictAccountList;
    }

    public void setDocumentOperationRestrictAccount(String restrictAccounts) {
        addSettingParamName(DOCUMENT_OPERATION_RESTRICT_ACCOUNT_IDS);
        this.documentOperationRestrictAccounts = restrictAccounts;
    }

    public String getDocumentOperationRestrictAccount() {
        return this.documentOperationRestrictAccounts;
    }

    public boolean getForceDisplayPrinter() {
        return forceDisplayPrinter;
    }

    public void setForceDisplayPrinter(String forceDisplayPrinter) {
        addSettingParamName(FORCEDISPLAY_PRINTER);
        this.forceDisplayPrinter = Boolean.parseBoolean(forceDisplayPrinter);
    }

    /**
     * Reads the current order and path, so both must be set first, and each call records the key
     * again, so n factories add it n times. E.g. order 2 with path a, then order 1 with path b,
     * iterates as 1 to b, then 2 to a.
     */
    public void addCustomCsvButtonFactoryList() {
        addSettingParamName(CUSTOM_CSV_BUTTON_FACTORY_LIST);
        this.customCsvButtonFactoryList.put(order, path);
    }

    /**
     * Returns the live TreeMap, so changes made by the caller show in this pattern.
     */
    public Map<Integer, String> getCustomCsvButtonFactoryList() {
        return this.customCsvButtonFactoryList;
    }
}
