/*
 * Answers display questions for workflow screens by reading per-binder settings from the
 * PropertiesPatternChecker singleton, keyed by the binder id. Most getters ask once and keep the
 * answer in a Boolean or String field where null means not asked yet, so an instance keeps its
 * first answers. The info icon is always hidden, and the printer icon is decided afresh on each
 * call, from the binder's property pattern or else the global PrintPolicy. The form-setting button
 * position is not read from properties at all but holds whatever its setter was last given.
 */
package jp.co.fenritia.hibiki.smartdb.lookfeel;

import jp.co.fenritia.hibiki.smartdb.lookfeel.propertiespattern.PropertiesPatternChecker;
import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.binder.BinderException;

public class WorkflowDisplayTool extends DisplayTool {

    /**
     * Null in each cache below means the checker has not been asked yet; formSettingButtonPosition
     * is a plain value instead, null until setFormSettingButtonPosition is called.
     */
    private Boolean displayRecalcButton = null;
    private Boolean activityReceiptDisplayBasicInfo = null;
    private Boolean activityReceiptDisplayEventHandlerInfo = null;
    private Boolean activityReceiptDisplayDocLink = null;
    private Boolean activityReceiptDisplayPrincipal = null;
    private Boolean activityReceiptDisplayActivityBasicInfo = null;
    private Boolean activityExecuteDisplayBasicInfo = null;
    private Boolean activityExecuteDisplayActivityBasicInfo = null;
    private Boolean enableUseFormSetting = null;
    private String operationButtonDisplayPosition = null;
    private Binder.ButtonPosition formSettingButtonPosition = null;
    private Boolean setActivityReceiptDisplayEventHandlerInfoSet = null;
    private Boolean setDisplayRecalcButton = null;

    /**
     * コンストラクタ.
     *
     * @throws BinderException
     */
    public WorkflowDisplayTool() throws BinderException {}

    /**
     * Keeps the binder in the inherited field. The no-argument constructor leaves it unset, and
     * only isDisplayPrinterIcon checks it for null, so every cached getter, which calls
     * binder.getId(), needs a binder supplied here.
     */
    public WorkflowDisplayTool(Binder binder) throws BinderException {
        this.binder = binder;
    }

    /**
     * Workflow screens never show the info icon, whatever the settings.
     */
    @Override
    public boolean isDisplayInfoIcon() {
        return false;
    }

    /**
     * Not cached: a binder whose property pattern sets EnablePrinter gets that pattern's value,
     * while a missing binder or an unset key falls back to PrintPolicy's process-printing
     * permission, so a changed policy shows on the next call.
     */
    @Override
    public boolean isDisplayPrinterIcon() {
        // printerAccountによる制限はしていない
        if (this.binder != null
                && PropertiesPatternChecker.getInstance().isSetEnablePrinter(binder.getId())) {
            return PropertiesPatternChecker.getInstance().getPropertiesPatternValue(binder.getId());
        }
        return PrintPolicy.getInstance().isAllowPrintProcess();
    }

    public boolean isDisplayRecalcButton() {
        // Asked once per instance by binder id; the getters below follow the same fetch-once rule
        // for their own keys.
        if (displayRecalcButton == null) {
            displayRecalcButton = PropertiesPatternChecker.getInstance().isDisplayRecalcButton(
                    binder.getId());
        }
        return displayRecalcButton;
    }

    public boolean isActivityReceiptDisplayBasicInfo() {
        if (activityReceiptDisplayBasicInfo == null) {
            activityReceiptDisplayBasicInfo = PropertiesPatternChecker.getInstance()
                    .isActivityReceiptDisplayBasicInfo(binder.getId());
        }
        return activityReceiptDisplayBasicInfo;
    }

    public boolean isActivityReceiptDisplayEventHandlerInfo() {
        if (activityReceiptDisplayEventHandlerInfo == null) {
            activityReceiptDisplayEventHandlerInfo = PropertiesPatternChecker.getInstance()
                    .isActivityReceiptDisplayEventHandlerInfo(binder.getId());
        }
        return activityReceiptDisplayEventHandlerInfo;
    }

    public boolean isActivityReceiptDisplayDocLink() {
        if (activityReceiptDisplayDocLink == null) {
            activityReceiptDisplayDocLink = PropertiesPatternChecker.getInstance()
                    .isActivityReceiptDisplayDoclink(binder.getId());
        }
        return activityReceiptDisplayDocLink;
    }

    public boolean isActivityReceiptDisplayPrincipal() {
        if (activityReceiptDisplayPrincipal == null) {
            activityReceiptDisplayPrincipal = PropertiesPatternChecker.getInstance()
                    .isActivityReceiptDisplayPrincipal(binder.getId());
        }
        return activityReceiptDisplayPrincipal;
    }

    public boolean isActivityReceiptDisplayActivityBasicInfo() {
        if (activityReceiptDisplayActivityBasicInfo == null) {
            activityReceiptDisplayActivityBasicInfo = PropertiesPatternChecker.getInstance()
                    .isActivityReceiptDisplayActivityBasicInfo(binder.getId());
        }
        return activityReceiptDisplayActivityBasicInfo;
    }

    public boolean isActivityExecuteDisplayBasicInfo() {
        if (activityExecuteDisplayBasicInfo == null) {
            activityExecuteDisplayBasicInfo = PropertiesPatternChecker.getInstance()
                    .isActivityExecuteDisplayBasicInfo(binder.getId());
        }
        return activityExecuteDisplayBasicInfo;
    }

    public boolean isActivityExecuteDisplayActivityBasicInfo() {
        if (activityExecuteDisplayActivityBasicInfo == null) {
            activityExecuteDisplayActivityBasicInfo = PropertiesPatternChecker.getInstance()
                    .isActivityExecuteDisplayActivityBasicInfo(binder.getId());
        }
        return activityExecuteDisplayActivityBasicInfo;
    }

    public boolean isEnableUseFormSetting() {
        if (enableUseFormSetting == null) {
            enableUseFormSetting = PropertiesPatternChecker.getInstance()
                    .isEnableUseFormSetting(binder.getId());
        }
        return enableUseFormSetting;
    }

    public String getOperationButtonDisplayPosition() {
        // Returned as the checker's raw string; a null result is not cached and is asked for again
        // on the next call.
        if (operationButtonDisplayPosition == null) {
            operationButtonDisplayPosition = PropertiesPatternChecker.getInstance()
                    .getOperateButtonPosition(binder.getId());
        }
        return operationButtonDisplayPosition;
    }

    public Binder.ButtonPosition getFormSettingButtonPosition() {
        return formSettingButtonPosition;
    }

    public void setFormSettingButtonPosition(Binder.ButtonPosition formSettingButtonPosition) {
        this.formSettingButtonPosition = formSettingButtonPosition;
    }

    /**
     * A separate checker question from isActivityReceiptDisplayEventHandlerInfo with its own
     * cache, so the two answers can differ.
     */
    public boolean isSetActivityReceiptDisplayEventHandlerInfo() {
        if (setActivityReceiptDisplayEventHandlerInfoSet == null) {
            setActivityReceiptDisplayEventHandlerInfoSet = PropertiesPatternChecker.getInstance()
                    .isSetActivityReceiptDisplayEventHandlerInfo(binder.getId());
        }
        return setActivityReceiptDisplayEventHandlerInfoSet;
    }

    public boolean isSetDisplayRecalcButton() {
        if (setDisplayRecalcButton == null) {
            setDisplayRecalcButton = PropertiesPatternChecker.getInstance()
                    .isSetDisplayRecalcButton(binder.getId());
        }
        return setDisplayRecalcButton;
    }
}
