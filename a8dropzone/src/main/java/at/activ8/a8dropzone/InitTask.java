package at.activ8.a8dropzone;

/**
 * Loads the applet parameters and builds the user interface
 */
final class InitTask implements Runnable
{
    /**
     * The applet whose parameters run loads.
     */
    private final A8Dropzone applet;

    InitTask(final A8Dropzone applet)
    {
        this.applet = applet;
    }


    //invoked in SwingUtilities.invokeAndWait from init
    public final void run()
    {

        // load parameters from applet tags
        applet.loadParameters();

    }

}
