/*
 * Builds the drop area, routes dropped or chosen files into uploads, and reports back to the
 * hosting page through JavaScript callbacks. The constructor places a ProgressButton in the centre
 * as the drop target, with an optional open button on the east. Both paths end in addFiles, which
 * resets the button's counters, filters the list and starts a FileUploadTask on a new thread. The
 * upload tasks call openPostConnection for each request and handleResponse after each reply.
 * handleResponse lowers the pending count held by the button and fires the completion script when
 * that count reaches zero.
 */
package at.activ8.a8dropzone;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import netscape.javascript.JSObject;

/**
 * DropZone which shows an image with the current upload progress while users drop files
 * onto it. Image files chosen with the open button are shown in a preview frame.
 */

public class DropzonePanel extends JPanel {


    /**
     * Source of all configuration; loadParameters must already have run when this panel is built.
     */
    protected A8Dropzone applet;

    /**
     * Animated icon that ImageUploadTask shows on an image tab's status label while sending.
     */
    protected ImageIcon workingIcon;
    protected Image backgroundImage;
    protected ProgressButton button;

    /**
     * Files chosen with the open button that have these extensions go to the preview frame instead
     * of the upload list.
     */
    private static String[] imageExtensions = {"jpg", "gif", "png", "bmp"};

    private ImageCenterFrame preview;

    public DropzonePanel(A8Dropzone applet) {

        this.applet = applet;
        setLayout(new BorderLayout());

        // Images are loaded as class resources from this package, so the bgImageName parameter
        // names a resource beside this class, not a URL.
        workingIcon = new ImageIcon(DropzonePanel.class.getResource("working.gif"));
        backgroundImage = new ImageIcon(DropzonePanel.class.getResource(applet.getBackgroundImageName())).getImage();

        final String label = applet.getLabel();

        // The button's action does nothing; mouse events go to ButtonMouseListener, and files
        // arrive through the drop target added below.
        button = new ProgressButton(this, new EmptyAction(this, this, label), label);

        button.addMouseListener(new ButtonMouseListener(this));

        button.setHorizontalTextPosition(SwingConstants.CENTER);

        //add drop target
        new DropTarget(button, new FileDropListener(this));

        add(button, BorderLayout.CENTER);

        //flow layout for open-button
        final JPanel flow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        final JButton openButton = new JButton(new OpenFileAction(this, this, new ImageIcon(DropzonePanel.class.getResource("open.png"))));
        openButton.setToolTipText("open image");
        openButton.setMargin(new Insets(0, 0, 0, 0));
        flow.add(openButton);
        if (!applet.showOpenButton) {
            flow.setVisible(false);  //don't show the button, if not requested explicitly
        }
        add(flow, BorderLayout.EAST);

        // Created once and reused; addFiles adds a tab to it for each chosen image.
        preview = new ImageCenterFrame(this);

        if (applet.isTrialVersion()) {

            JOptionPane.showConfirmDialog(applet,
                    "This is the trial version of the a8dropzone which supports file sizes up to 10k "
                    + "and imprints watermarks into clipboard-image-uploads.\n" +
                    "To avoid these limitations please purchase the full version available at www.vendor.example.\n" +
                    "A8Dropzone (C) Example Vendor", "a8dropzone: trial version", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        }


    }

    /**
     * Creates a new connection with post as request method, prepared for sending data
     */
    protected static URLConnection openPostConnection(final URL url) throws IOException {
        // An HttpURLConnection is switched to POST explicitly; any other connection type keeps its
        // default method and is only prepared for output.
        URLConnection connection = url.openConnection();
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setRequestMethod("POST");
        }

        // initialize connection for file post
        connection.setDoInput(true);
        // Output must be enabled before the upload tasks call getOutputStream; caches are disabled
        // for this connection and as the default.
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        return connection;
    }


    /**
     * Reads the response and passes it to the after-upload script, or prints it if there is none.
     * Calls the upload-completed script once no uploads are pending.
     */
    protected final void handleResponse(final HttpURLConnection urlConnection) throws IOException {

        // The encoding parameter is required here, because InputStreamReader rejects a null
        // charset name.
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), applet.getEncoding()));
        StringBuffer resultBuffer = new StringBuffer();
        String line = null;

        try {
            // Lines are joined without separators, so a multi-line reply reaches the script as a
            // single line.
            while ((line = reader.readLine()) != null) {
                resultBuffer.append(line);
            }
        } finally {
            reader.close();
        }

        //call js-callback method
        if (applet.getAfterUploadScript() != null && applet.getAfterUploadScript().length() > 0) {
            // The after-upload function receives the whole response text as its only argument.
            JSObject win = JSObject.getWindow(applet);
            final String[] arguments = new String[]{resultBuffer.toString()};
            win.call(applet.getAfterUploadScript(), arguments);
        } else
        {
            System.out.println(resultBuffer.toString());
        }

        // Only replies that were read lower the count; an upload that throws before this point
        // leaves it unchanged.
        button.pendingCount--;

        //signal that all files have been uploaded
        if (button.pendingCount == 0) {
            if (applet.getUploadCompletedScript() != null && applet.getUploadCompletedScript().length() > 0) {
                JSObject win = JSObject.getWindow(applet);
                // Passes uploadedCount minus failedCount as a string: 5 attempted with 1 failed
                // sends "4".
                final String[] arguments = new String[]{String.valueOf(button.uploadedCount - button.failedCount)};
                win.call(applet.getUploadCompletedScript(), arguments);
            }
        }
    }

    /**
     * Starts the upload of a list of files in a background thread.
     * @param drop whether the files were dropped; otherwise they were chosen with the open button
     */
    protected final void addFiles(final List files0, final boolean drop) {
        // Collects what will actually be uploaded; files0 is only read.
        final List files = new ArrayList();
        // The counters are reset for each batch, so the button text and the completion script
        // reflect only this call.
        button.uploadedCount = 0;
        button.pendingCount = 0;
        button.failedCount = 0;

        //Without directory upload, call the beforeUploadScript only if a plain file is in the list

        if (!applet.directoryUpload)
        {
            // Without directory upload, the before-upload script fires at most once, and only if
            // the list holds at least one non-directory.
            for (int i = 0; i < files0.size(); i++)
            {
                File file = (File) files0.get(i);
                if (!file.isDirectory() &&
                        applet.getBeforeUploadScript() != null && applet.getBeforeUploadScript().length() > 0) {
                    JSObject win = JSObject.getWindow(applet);
                    win.call(applet.getBeforeUploadScript(), new Object[0]);
                    break;
                }

            }
        }
        else
        {
            if (applet.getBeforeUploadScript() != null && applet.getBeforeUploadScript().length() > 0) {
                JSObject win = JSObject.getWindow(applet);
                win.call(applet.getBeforeUploadScript(), new Object[0]);
            }

        }

        //count uploaded files
        if (drop)
        {


            // The whole batch is rejected only when maxFileNum is non-zero and a
            // moreThanMaxMessage is set. With maxFileNum 3 and 5 files, the message is shown and
            // nothing is uploaded. Without a message, the first 3 eligible files are sent.
            if (files0.size() > applet.getMaxFileNum() && applet.getMaxFileNum() != 0 && applet.getMoreThanMaxMessage() != null && applet.getMoreThanMaxMessage().length() > 0)
            {
                // A non-empty statusMessage together with a non-empty currentFileName makes
                // ProgressButton paint the moreThanMax message. The file list stays empty here, so
                // the upload task only clears the busy flag.
                button.statusMessage = "moreThanmax";
                button.currentFileName = "moreThanmax";

                // ..then execute the script to display message.
                if (applet.getMoreThanMaxScript() != null && applet.getMoreThanMaxScript().length() > 0)
                {
                    JSObject win = JSObject.getWindow(applet);
                    final String[] arguments = new String[]{""};
                    win.call(applet.getMoreThanMaxScript(), arguments);
                }



            }
            else
            {
                //collect the files to send, up to the maximum number of files
                button.statusMessage = "";
                for (int i = 0; i < files0.size(); i++) {
                    File file = (File) files0.get(i);
                    // Directories are skipped unless directory upload is on.
                    if (!file.isDirectory() || applet.directoryUpload)
                    {
                        // Stops adding once pendingCount reaches maxFileNum; zero means no cap.
                        if (applet.getMaxFileNum() != button.pendingCount || applet.getMaxFileNum() == 0)
                        {
                            button.pendingCount++;
                            files.add(file);
                        }

                    }

                }
            }

        }
        else
        {
            // Chosen files are split three ways: images open in the preview, audio and video open
            // a MainFrame, and only the rest are queued. No count limit applies on this path.
            for (int i = 0; i < files0.size(); i++) {
                File file = (File) files0.get(i);
                if (MultipartFormWriter.matchesExtension(file, imageExtensions)) {

                    try {
                        final BufferedImage bufferedImage = ImageIO.read(file);
                        if (bufferedImage == null) {
                            MultipartFormWriter.showError(this, "cannot read image: " + file.getName());
                            continue;
                        }

                        // Redrawing into a TYPE_INT_RGB image drops any alpha channel before the
                        // preview.
                        final BufferedImage image = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
                        image.getGraphics().drawImage(bufferedImage, 0, 0, null);

                        String path = file.getName();
                        // Cuts the last four characters as the extension, which assumes a
                        // three-letter one: photo.jpg becomes photo.
                        final String s = path.substring(0, path.length() - 4);
                        preview.addImageTab(image, s);
                        preview.setVisible(true);
                    } catch (IOException ex) {
                        MultipartFormWriter.showError(this, ex.toString());
                    }
                } else if (MultipartFormWriter.matchesExtension(file, MainFrame.audioExtensions) || MultipartFormWriter.matchesExtension(file, MainFrame.videoExtensions)) {
                    final MainFrame mainFrame = new MainFrame(this, file);
                    mainFrame.setVisible(true);
                } else {
                    button.pendingCount++;
                    files.add(file);
                }
            }
        }

        String sourceRoot = null;

        // For directory upload, the parent of the first queued item, with a trailing separator,
        // becomes the base for relative paths. Dropping /home/u/pics gives the base /home/u/, so
        // its files are reported as pics/a.jpg.
        if (applet.directoryUpload && !files.isEmpty() && ((File) files.get(0)).isDirectory()) {
            try {
                sourceRoot = ((File) files.get(0)).getParentFile().getCanonicalPath() + File.separatorChar;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //submit all file upload tasks together in a single thread, to slow not down the UI-thread
        final FileUploadTask uploadTask = new FileUploadTask(this, files, sourceRoot);
        // The upload runs off the event thread; the task clears the uploading flag when it ends,
        // even for an empty list.
        new Thread(uploadTask).start();

    }

}
