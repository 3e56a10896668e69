package jp.co.fenritia.insuite.brd.button;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.button.ButtonForm.DisplayMode;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.plugin.HibikiPluginAction;
import jp.co.fenritia.insuite.plugin.HibikiPluginException;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.impl.DesignLinkItem;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.utils.RGB;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Action button that can be placed on binder-forms.
 * <p>
 * A binders designer can place action-buttons onto a binder-form similarily to
 * placing form items.
 *
 */
public abstract class ActionButton implements HibikiPluginAction {

    protected static final Log log = LogFactory.getLog(ActionButton.class);

    /**
     * (Optional) Message that is displayed to the user as an information.
     */
    private String message;

    /**
     * Override to execute custom code when the button is clicked.
     * <p>
     * If the DocumentAction is used to render the view after completion
     * of the action, the return-value needs to be null.
     * <p>
     * If the DocumentAction does not render the view, this method needs
     * to render a view using some other mechanism and return a string
     * that starts with '/', such as "/content/documentEdit.jsp".
     * This path is relative to the web-application's context-root, so for the
     * example above the file would be "SystemAdministrationRoot/content/documentEdit.jsp"
     */
    protected abstract String execute(DatabaseSession databaseSession, HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * When overriding this, return false to suspend document-update
     * and do the update manually in execute.
     */
    public abstract boolean runDocumentUpdateBeforeButtonAction();

    /**
     * Override to check visibility of the button.
     */
    protected boolean checkVisibility() throws Exception {
    	return true;
    }

    /**
     * Override to check if the button should be clickable.
     */
    protected boolean checkClickability() throws Exception {
      return getMode() != DisplayMode.design; // don't allow in design-mode by default.
   }

   /**
    * Stays null until setMode is called. ActionButtonItem.createController always sets it.
    */
   private DisplayMode mode;

    /**
     * Sets the display mode of this button.
     * For custom renderings, this can be useful.
     */
    protected final void setMode(DisplayMode mode) {
        this.mode = mode;
    }

    protected final DisplayMode getMode() {
        return mode;
    }

    /**
     * In design mode the button is always shown and checkVisibility is never called, so subclass
     * checks that read the binder or data record are not run there.
     */
    public final boolean isVisible() {
    	if (getMode() == DisplayMode.design) {
    		return true;
    	}
    	// This never throws. An ActionErrorException hides the button silently; any other
    	// exception is logged and also hides it.
    	try {
                return checkVisibility(); // if an ActionErrorException is thrown here we simply don't show the button...
    	}
        catch (ActionErrorException e) {
            return false;
        }
        catch (Exception e) {
            log.error("failed to check visibility ", e);
            return false;
        }
    }

    public final boolean isClickable() {
        // Design mode is never clickable, even if a subclass overrides checkClickability to return
        // true.
        if (getMode() == DisplayMode.design) {
            return false;
        }
        try {
            return checkClickability();
        }
        catch (ActionErrorException e) {
            return false;
        }
        catch (Exception e) {
            log.error("failed to check clickability ", e);
            return false;
        }
    }

    /**
     * Returns the action-url for running this action-button.
     *
     * For example, for mode "edit,"
     * brd_action_button('edit',4,6);
     * will execute the action.
     */
    public String getActionUrl() {
        // The argument count depends on what is set: mode only; mode, binder id and item id; or
        // all of those plus the record id. For example, mode edit, binder 4, item 6 and record 9
        // give brd_action_button('edit',4,6,9).
        if (this.binder != null) {
            if (this.record != null) {
    	        return "javascript:brd_action_button('"
                                + this.mode
                                + "'," + this.binder.getId()
                                + "," + this.getId()
                                + "," + this.record.getRecordId()
                                + ")";
            }
            return "javascript:brd_action_button('"
                                + this.mode
                                + "'," + this.binder.getId()
                                + "," + this.getId()
                                + ")";
        }
        return "javascript:brd_action_button('" + this.mode + "')";
    }

    /**
     * Returns the status-message set by this action-button,
     * or null if no message was set.
     */
    public final String getMessage() {
        return this.message;
    }

    protected final void setMessage(String msg) {
        this.message = msg;
    }

    /**
     * This and the item delegates below throw NullPointerException until setFormItem has been
     * called.
     */
    public RGB getBgColor() {
        return item.getBgColor();
    }

    public String getDescription() {
        return item.getDescription();
    }

    public int getDescriptionStyle() {
        return item.getDescriptionStyle();
    }

    public String getHtmlForDescription() {
        return item.getHtmlForDescription();
    }

    public String getHtmlFormName(long cabinetId) {
        return item.getHtmlFormName(cabinetId);
    }

    public String getHtmlForTitle() {
        return item.getHtmlForTitle();
    }

    public final int getId() {
        return item.getId();
    }

    public int getLevel() {
        return this.item.getLevel();
    }

    public String getLinkStyle() {
        return this.item.getLinkStyle();
    }

    private HibikiMessageTool messages = new HibikiMessageTool();

    public String getLinkTitle() {
        // With no key, the item's own link title is used. Otherwise the key is looked up in the
        // current bundle for the request locale. createController sets the key to the item's link
        // title.
        if (this.linkTitleKey == null) {
            return this.item.getLinkTitle();
        }
        return this.messages.get(SessionValidator.getRequestLocale(),
                                 this.linkTitleKey,
                                 this.bundle);
    }

    public String getLinkType() {
        return this.item.getLinkType();
    }

    public String getLocalizedTitle() {
        return this.item.getLocalizedTitle();
    }

    public String getLocalizedTypeDescriptor() {
        return this.item.getLocalizedTypeDescriptor();
    }

    public int getMustInputFlag() {
        return this.item.getMustInputFlag();
    }

    public String getTitle() {
        return this.item.getTitle();
    }

    public int getTitleStyle() {
        return this.item.getTitleStyle();
    }

    public String getVelocityTemplateName(String mode) {
        return this.item.getVelocityTemplateName(mode);
    }

    public boolean isFullWidthHtml() {
        return this.item.isFullWidthHtml();
    }

    /**
     * Always throws, since ActionButtons are only matched directly to a
     * binder's form.
     */
    public final boolean matchURI(HttpServletRequest request) {
        throw new UnsupportedOperationException("ActionButtons are only matched to a binder's form!");
    }

    private DatabaseSession databaseSession;

    /**
     * Sets the databaseSession that the action-button uses.
     * If none is set, service opens and closes its own session.
     */
    public void setDatabaseSession(DatabaseSession databaseSession) {
        this.databaseSession = databaseSession;
    }

    /**
     * Runs the action by executing the source-code and returning a
     * finish-page.
     */
    public final String service(HttpServletRequest request, HttpServletResponse response) throws HibikiPluginException {
        // Holds only a session this method opened itself. The finally block closes it; a session
        // given through setDatabaseSession is never closed here.
        DatabaseSession localSession = null;
        try {
            boolean ok = false;
            try {
                // Unlike isVisible and isClickable, design mode is not short-circuited here. The
                // default checkClickability returns false in design mode, so a default button is
                // refused.
                ok = this.checkVisibility() && this.checkClickability();
            }
            catch (ActionErrorException e) {
                // Any other exception is logged and leaves ok false, which leads to access denied
                // below.
                throw e; // we can nicely display this one...
            }
            catch (Exception e) {
                log.error("failed to check service access permission", e);
            }
            if (!ok) {
                throw new ActionErrorException("Error.message.accessDenied", "BRD");
            }
            if (this.databaseSession == null) {
                // no session was given, so a new one is opened and closed below
             	localSession = Application.getHibikiApplication().getDatabaseSession();
            }
            // Prefers the session given by the caller and falls back to the one opened above.
            String result = this.execute(this.databaseSession != null ? this.databaseSession : localSession, request, response);
            // These attributes are set only when execute returns normally. The first key must
            // match ButtonAction.REQ_COMPLETED_ACTION_BUTTON.
            request.setAttribute("completedActionButton", this);
            request.setAttribute("formData", this.getDataRecord());
            return result;
        }
        catch (RuntimeException e) {
            // ActionErrorException is unchecked, so it passes here unwrapped. Checked exceptions
            // from execute are wrapped in HibikiPluginException.
            throw e; // don't wrap
        }
        catch (Exception e) {
            throw new HibikiPluginException(e);
        }
        finally {
            if (localSession != null) {
                localSession.close();
            }
        }
    }

    /**
     * Default-constructor.
     */
    public ActionButton() {
    }

    /**
     * The message bundle used for the link-title key. createController sets it to "BRD" again.
     */
    private String bundle = "BRD";

    private Binder binder;

    private DataRecord record;

    private DesignLinkItem item;

    private String linkTitleKey;

    public final void setBinder(Binder b) {
        this.binder = b;
    }

    protected final Binder getBinder() {
        return this.binder;
    }

    public final void setDataRecord(DataRecord d) {
        this.record = d;
    }

    protected final DataRecord getDataRecord() {
        return this.record;
    }

    public final void setFormItem(DesignLinkItem item) {
        this.item = item;
    }

    protected final void setLocalizedLinkTitleKey(String key) {
        this.linkTitleKey = key;
    }

    protected final void setBundle(String bundle) {
        this.bundle = bundle;
    }

}
