/*
 * Builds the content of one image tab: the crop canvas in a scroll pane above a row with the crop
 * size, a file name field, a fixed ".png" label, save and cancel buttons, and a status label. The
 * fields are shared with the helpers it creates. CropPanel writes the crop size into sizeLabel,
 * SaveImageAction reads canvas and titleField, TabTitleSync mirrors titleField into the tab title
 * and the save button's enabled state, and CancelTabAction reaches the frame through imageCenter.
 */
package at.activ8.a8dropzone;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public final class ImageTabPanel extends JPanel
{
    protected ImageCenterFrame imageCenter;
    protected CropPanel canvas;
    protected JTextField titleField;
    protected JLabel sizeLabel;
    protected JLabel statusLabel;
    
    public ImageTabPanel(ImageCenterFrame imageCenter, BufferedImage image, String suggestedFilename)
    {
        super();

        this.imageCenter = imageCenter;
        // The canvas is created before sizeLabel; this works because CropPanel's constructor never
        // touches the label, only its mouse handlers do.
        this.canvas = new CropPanel(this, image);
        JScrollPane scrollPane = new JScrollPane(this.canvas);
        // Wheel scrolling is turned off because the canvas uses the wheel for zooming.
        scrollPane.setWheelScrollingEnabled(false);
        this.sizeLabel = new JLabel(image.getWidth() + "x" + image.getHeight());
        this.sizeLabel.setForeground(new Color(128, 128, 128));
        this.titleField = new JTextField(20);
        this.titleField.setText(suggestedFilename);
        // This panel is passed both as the owner and as the tab.
        Action saveImageAction = new SaveImageAction(this,
                this,
                new ImageIcon(DropzonePanel.class.getResource("save.png")));
        JButton submitButton = new javax.swing.JButton(saveImageAction);
        submitButton.setToolTipText("submit");
        Action cancelTabAction = new CancelTabAction(this,
                new ImageIcon(DropzonePanel.class.getResource("cancel.png")));
        JButton cancelButton = new JButton(cancelTabAction);
        cancelButton.setToolTipText("cancel");
        this.statusLabel = new JLabel("");
        
        DocumentListener tabTitleSync = new TabTitleSync(this,imageCenter, submitButton);
        this.titleField.getDocument().addDocumentListener(tabTitleSync);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(this.sizeLabel);
        buttonPanel.add(this.titleField);
        buttonPanel.add(new JLabel(".png"));
        buttonPanel.add(submitButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(this.statusLabel);
        
        JPanel upPanel = new JPanel(new BorderLayout());
        upPanel.add(scrollPane, BorderLayout.CENTER);
        upPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        this.setLayout(new BorderLayout());
        this.add(upPanel);
    }
    
}
