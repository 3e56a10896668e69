/*
 * Closes the image center's selected tab when the cancel button is pressed, and hides the image
 * center frame once no tabs remain.
 */
package at.activ8.a8dropzone;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

final class CancelTabAction extends AbstractAction
{
    private final ImageTabPanel tab;

    public CancelTabAction(ImageTabPanel p, Icon i)
    {
        super(null, i);
        this.tab = p;
    }

    @Override
    public final void actionPerformed(ActionEvent e)
    {
        // Removes by selected index rather than by this.tab; the two agree because only the
        // visible tab's button can be clicked.
        this.tab.imageCenter.tabs.removeTabAt(this.tab.imageCenter.tabs.getSelectedIndex());

        if (this.tab.imageCenter.tabs.getTabCount() == 0)
        {
            this.tab.imageCenter.setVisible(false);
        }
    }
}
