package jp.co.fenritia.insuite.brd.button;

import jp.co.fenritia.insuite.brd.binder.Binder;
import jp.co.fenritia.insuite.brd.button.ButtonForm.DisplayMode;
import jp.co.fenritia.insuite.smartcab.DataRecord;
import jp.co.fenritia.insuite.smartcab.FormBlock;
import jp.co.fenritia.insuite.smartcab.SmartForm;
import jp.co.fenritia.insuite.smartcab.impl.DesignLinkItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * The ActionButtonItem is a binder-form item for calling source-code.
 * <p>
 * An action button is similar to a link item with the difference
 * that an action can manipulate the selected document so that action-buttons
 * need to be embedded in the binder-form's arrangements.
 *
 */
public class ActionButtonItem extends DesignLinkItem {
	
	private static final Log log = LogFactory.getLog(ActionButtonItem.class);

	@Override
	public String getTypeDescriptor() {
		return "ActionButton";
	}

	@Override
	public String getVelocityTemplateName(String mode) {
		// Other modes map directly to a file; mode "view", for example, gives
		// "/template/brd/ActionButton/view.vm".
		if ("design".equals(mode)) {
			// Occurrences of "ActionButton" in the inherited name are replaced by the inherited
			// type descriptor, so design mode uses the link item's template.
			return super.getVelocityTemplateName(mode).replace(this.getTypeDescriptor(), super.getTypeDescriptor());
		}
		// other modes use the ActionButton templates
		return "/template/brd/ActionButton/" + mode + ".vm";
	}

	@Override
	public String getBundle() {
		return "BRD";
    }

    /**
     * Creates a new ActionButton item from the given item element.
     *
     */
    public static ActionButtonItem createInstance(final SmartForm form, final FormBlock block, final Element itemElement) {
        ActionButtonItem _item = new ActionButtonItem();
        _item.setCommonProperties(form, block, itemElement);

        return _item;
    }

    /**
     * Creates a new, empty ActionButton item.
     *
     */
    public static ActionButtonItem createInstance() {
        return new ActionButtonItem();
    }

    public ActionButton createController(Binder b, DataRecord dataRecord, DisplayMode mode) {
        // The link title must be the fully qualified name of an ActionButton subclass with a
        // public no-argument constructor. Any failure to load, cast or construct it is logged and
        // gives null.
        try {
            // the link title holds the class name of the button
            ActionButton ab = (ActionButton) Class.forName(getLinkTitle()).newInstance();
            ab.setBinder(b);
            ab.setDataRecord(dataRecord);
            ab.setFormItem(this);
            ab.setBundle("BRD");
            // The same link title is also the message key, so getLinkTitle looks it up in "BRD"
            // unless a subclass overrides it.
            ab.setLocalizedLinkTitleKey(this.getLinkTitle());
            ab.setMode(mode);
            return ab;
        }
        catch (Exception e) {
            // don't show anything if we can't create it.
            log.error("failed to create ActionButton controller", e);
            return null;
        }
    }

    public ActionButton createController(Binder b, DataRecord dataRecord, String mode) {
        // valueOf throws for a null or unknown mode name, and that call is outside the try above.
        return createController(b, dataRecord, DisplayMode.valueOf(mode));
    }

}
