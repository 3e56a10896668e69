package at.activ8.a8dropzone;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Button which repeatedly calls the repaint()-method, thus
 * the progress bar ist updated automatically.
 */

final class ProgressButton extends JButton implements Runnable {
    /**
     * -1 means no bar. paint draws a bar only for values above 0.
     */
    private int fileProgress = -1;
    private int totalProgress = -1;
    private final DropzonePanel panel;
    /**
     * These counters are written by the upload threads and read while painting.
     */
    protected int uploadedCount = 0;
    protected int pendingCount = 0;
    protected int failedCount = 0;
    protected String currentFileName = "";
    protected String statusMessage = "";
    private String label = "";
    /**
     * Started in the constructor, this thread repaints every 100 ms and never ends.
     */
    private Thread worker = new Thread(this);

    public ProgressButton(final DropzonePanel panel, Action action, String label) {
        super(action);
        this.panel = panel;
        worker.start();
        this.label = label;
        if(this.label == null)
        {
            this.label = "";
        }

    }

    public final void refresh() {
        repaint();
    }

    /**
     * Calculates the x coordinate of the horizontal start of the text (centered horizontally)
     * @return horizontal start of text
     */
    private int centerX(String text, FontMetrics metrics) {
        return getWidth() / 2 - metrics.stringWidth(text) / 2;
    }

    /**
     * Calculates the y coordinate of the vertical start of the text (centered vertically)
     * @return vertical start of text
     */

    private int centerY(FontMetrics metrics) {
        // The baseline sits at the middle plus half the font height, so the text appears roughly
        // centered.
        return getHeight() / 2 + metrics.getHeight() / 2;
    }

    /**
     * Looks it the text can be covered horizontal and - if not - truncates the end
     * and adds "..." to the end
     */
    private String fitText(String text, FontMetrics metrics) {
        // Text as wide as the button or wider is cut to at most its first 10 characters plus "...".
        if (metrics.stringWidth(text) >= getWidth()) {
            text = text.substring(0, Math.min(10, text.length()));
            text += "...";
        }
        return text;
    }

    /**
     * Endless refresh-thread for generating the progress graphics
     */
    public final void run() {
        while (true) {
            repaint();
            //wait for 0,1 sec
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Paints the custom background image, the text and the progress bars
     */
    @Override
    public final void paint(final Graphics g) {
        super.paint(g);

        final Color semi = new Color(0, 0, 0, 128);
        g.setColor(semi);
        final int gap = 5;


        // draw background image, stretched slightly beyond the top and bottom edge
        Graphics2D g2d = (Graphics2D) g;
        // The image is scaled to the full width and to gap pixels beyond the top and bottom edges,
        // e.g. a 100 px high button draws it from y -5 to 105.
        g2d.drawImage(panel.backgroundImage, 0, -gap, getWidth(), getHeight() + gap * 2, 0, 0, panel.backgroundImage.getWidth(null), panel.backgroundImage.getHeight(null), null);

        //paint the button.text which is a little more complex as we have to manually control the positioning
        final FontMetrics metrics = g.getFontMetrics();
        g2d.setColor(Color.black);
        String text;
        // Order matters. With no current file the label is shown, and a status message takes
        // precedence over the count.
        if (currentFileName.equals("")) {
            //no upload or drop in progress just shows the default label
            text = fitText(label, metrics);
            g.drawString(text, centerX(text, metrics), centerY(metrics));
        } else if (!statusMessage.equals("")) {
            // showing moreThanMax message
            text = fitText(panel.applet.getMoreThanMaxMessage(), metrics);
            g.drawString(text, centerX(text, metrics), centerY(metrics));
        } else {
            // A file upload or a file drop is in progress:
            // Show the uploaded count of files

            String overUp = panel.applet.getOverUploadMessage();
            // _NUM_ is replaced by uploadedCount, e.g. "_NUM_ files" with 3 uploads shows "3
            // files".
            String replaced = overUp.replaceAll("_NUM_", String.valueOf(uploadedCount));
            text = fitText(replaced, metrics);
            g.drawString(text, centerX(text, metrics), centerY(metrics));
        }


        //paint progress bars
        if (fileProgress > 0) {
            // The bar width is the button width times the percentage, e.g. 200 px at 40 gives 80
            // px. The file bar fills the top quarter and the total bar the bottom quarter.
            int fraction =  (getWidth() * fileProgress) / 100;
            g.fillRect(0, 0, fraction, getHeight() / 4);
        }

        if (totalProgress > 0)  {
            int fraction = (getWidth() * totalProgress) / 100;
                g.fillRect(0, getHeight() / 4 * 3, fraction, getHeight() / 4);
        }
    }

    protected final void setFileProgress(int percent) {
        this.fileProgress = percent;
        repaint();
    }

    protected final void setTotalProgress(int percent) {
        this.totalProgress = percent;
        repaint();
    }

    protected final void reset() {
        fileProgress = -1;
        totalProgress = -1;
        repaint();
    }

}
