/*
 * Holds one processing pattern of a bulk-menu button, a label and the name of the Velocity
 * template for the dialog shown when it is pressed; APIBulkMenuButton writes both into its
 * execButtons JSON.
 */
package jp.co.fenritia.hibiki.smartdb.api.operation;

public class APIBulkActionButton {

    /** ボタンのラベル */
    private String label;

    /** ボタン押下時に表示するダイアログのベロシティテンプレート */
    private String velocityTemplate;

    public String getVelocityTemplate() {
        return velocityTemplate;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String buttonTitle) {
        this.label = buttonTitle;
    }

    /**
     * Returns the same label field as getLabel.
     */
    public String getButtonTitle() {
        return label;
    }

    public void setVelocityTemplate(String velocityTemplate) {
        this.velocityTemplate = velocityTemplate;
    }

    public APIBulkActionButton() {
    }

    public APIBulkActionButton(String buttonTitle) {
        this.setLabel(buttonTitle);
    }

}
