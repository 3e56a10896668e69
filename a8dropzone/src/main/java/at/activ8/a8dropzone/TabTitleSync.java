/*
 * Keeps a tab's title and its save button in step with the file name field, handling every kind of
 * document change the same way.
 */
package at.activ8.a8dropzone;

import javax.swing.JButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class TabTitleSync implements DocumentListener
{
    private final ImageCenterFrame frame;
    private final JButton submitButton;
    private final ImageTabPanel tab;

    TabTitleSync(ImageTabPanel p, ImageCenterFrame imageCenter, JButton submitButton)
    {
        this.tab = p;
        this.frame = imageCenter;
        this.submitButton = submitButton;
    }

    @Override
    public final void changedUpdate(DocumentEvent e)
    {
        this.syncTitle();
    }

    @Override
    public final void insertUpdate(DocumentEvent e)
    {
        this.syncTitle();
    }

    @Override
    public final void removeUpdate(DocumentEvent e)
    {
        this.syncTitle();
    }

    private void syncTitle()
    {
        // Writes to the selected tab, which is the one being edited because only the visible tab's
        // field can take typing.
        this.frame.tabs.setTitleAt(this.frame.tabs.getSelectedIndex(), this.tab.titleField.getText());

        // An empty name disables saving, so no file named only ".png" can be submitted.
        if (this.tab.titleField.getText().length() == 0)
        {
            this.submitButton.setEnabled(false);
        }
        else
        {
            this.submitButton.setEnabled(true);
        }
    }
}
