/*
 * Reads the applet tag's parameters into fields and exposes them through getters that the drop
 * panel and upload tasks consult. init hands loadParameters to the Swing event thread through
 * InitTask and waits for it to finish. loadParameters builds the DropzonePanel last, so every
 * parameter is set before the panel's constructor reads it. The uploading flag is shared state:
 * the drop listener sets it and the upload task clears it, so only one drop is processed at a
 * time.
 */
package at.activ8.a8dropzone;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class A8Dropzone extends JApplet {

    /**
     * Form fields sent with every upload, filled from postParam0, postParam1 and so on in
     * loadParameters; a raw Map of String names to String values.
     */
    private Map postParams;
    private String postUrl;
    private String afterUploadScript;
    private String beforeUploadScript;
    private String uploadCompletedScript;
    private String label;
    private String moreThanMaxMessage;
    private String moreThanMaxScript;
    /**
     * The empty default lets loadParameters fall back to the label when no overUploadMessage
     * parameter is given.
     */
    private String overUploadMessage = "";
    private String postFileName;
    private String backgroundImageName = "dd_back_lib.gif";
    private String encoding;
    /**
     * Zero means no limit on the number of dropped files, which is how addFiles treats it.
     */
    private int maxFileNum = 0;
    private boolean ready;
    /**
     * Set while a drop is being processed or uploaded; FileDropListener rejects new drops while it
     * is true.
     */
    private boolean uploading;
    protected boolean showOpenButton = false;
    protected boolean directoryUpload = false;



    public void init() {
        //use the JDK's internal Xerces DocumentBuilderFactory
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");


        try
        {
            // invokeAndWait blocks init until loadParameters has run on the event thread, where
            // Swing components are created. A failure inside it is printed to standard error and
            // init returns normally.
            SwingUtilities.invokeAndWait(new InitTask(this));
        } catch (final Exception ex)
        {
            ex.printStackTrace(System.err);
        }

    }

    public final void loadParameters() {
        ready = false;
        postUrl = getParameter("postURL");
        postParams = new HashMap();
        int i = 0;
        // Reads postParam0, postParam1 and so on up to the first missing index, so a gap ends the
        // list. Each value must contain '=' and is split at the first one: "id=7" gives id→7 and
        // "a=b=c" gives a→b=c. A later duplicate name overwrites an earlier one.
        for (String p = getParameter("postParam" + i); p != null; p = getParameter("postParam" + ++i)) {
            final int ix = p.indexOf("=");
            postParams.put(p.substring(0, ix), p.substring(ix + 1));
        }
        afterUploadScript = getParameter("JavaScriptAfterUpload");
        beforeUploadScript = getParameter("JavaScriptBeforeUpload");
        uploadCompletedScript = getParameter("JavaScriptUploadCompleted");
        moreThanMaxMessage = getParameter("moreThanMaxMessage");
        moreThanMaxScript = getParameter("JavaScriptmoreThanMax");
        label = getParameter("label");

        if (getParameter("bgImageName") != null) {
            backgroundImageName = getParameter("bgImageName");
         }
         if (getParameter("overUploadMessage") != null) {
            overUploadMessage = getParameter("overUploadMessage");
         }
         // Runs after the optional override, so an explicitly empty overUploadMessage also falls
         // back to the label, which may itself be null.
         if (overUploadMessage.equals("")) {
            overUploadMessage = label;
         }
         encoding = getParameter("encoding");
         final String maxFileNumS = getParameter("maxFileNum");
         // The isNumeric check keeps a missing or malformed maxFileNum at the default 0; negative
         // numbers still pass.
         if (isNumeric(maxFileNumS)) {
            maxFileNum = Integer.parseInt(getParameter("maxFileNum"));
         }

         // Any value other than "true" (case-insensitive), including a missing parameter, yields
         // false.
         showOpenButton = "true".equalsIgnoreCase(getParameter("openButton"));
         directoryUpload = "true".equalsIgnoreCase(getParameter("directoryUpload"));

         postFileName = getParameter("postFile");

         // Built last because the panel constructor reads the label, the background image name and
         // the openButton flag loaded above.
         final DropzonePanel panel = new DropzonePanel(this);

         getContentPane().add(panel);
    }


    public final boolean isTrialVersion() {

        return false;
    }


    public final boolean isUploading() {
        return uploading;
    }

    public final boolean setUploading(final boolean uploading) {
        // Returns the value just assigned, so a caller can set and test in one expression.
        return this.uploading = uploading;
    }

    public final Map getPostParams() {
        return postParams;
    }

    public final String getPostUrl() {
        return postUrl;
    }

    public final String getAfterUploadScript() {
        return afterUploadScript;
    }

    public final String getBeforeUploadScript() {
        return beforeUploadScript;
    }

    public final String getUploadCompletedScript() {
        return uploadCompletedScript;
    }

    public final String getLabel() {
        return label;
    }

    public final String getBackgroundImageName() {
        return backgroundImageName;
    }

    public final String getEncoding() {
        return encoding;
    }

    public final int getMaxFileNum() {
        return maxFileNum;
    }

    /**
     * Null also yields false, because Integer.parseInt throws NumberFormatException for null.
     */
    private static boolean isNumeric(final String s) {
        try {
                Integer.parseInt(s);
                return true;
           } catch (final NumberFormatException nfe) {
                return false;
        }
    }

    public final String getOverUploadMessage() {
        return overUploadMessage;
    }

    public final String getPostFileName() {
        // Form field name for the file part; it is "file" when the postFile parameter is absent.
        return postFileName != null ? postFileName : "file";
    }

    public final String getMoreThanMaxMessage() {
        return moreThanMaxMessage;
    }

    public final String getMoreThanMaxScript() {
        return moreThanMaxScript;
    }

}
