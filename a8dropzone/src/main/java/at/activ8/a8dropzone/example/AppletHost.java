package at.activ8.a8dropzone.example;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import at.activ8.a8dropzone.A8Dropzone;

/**
 * Example host: does the part of the browser page that embeds the applet. Usage:
 * <pre>java -cp a8dropzone.jar at.activ8.a8dropzone.example.AppletHost codeBase [name=value ...]</pre>
 * e.g. {@code http://localhost:8080/upload/ postURL=receive postParam0=binderId=1 label=Drop maxFileNum=3}.
 * The post URL is resolved against the code base, as in a page.
 */
public class AppletHost implements AppletStub {

	private final URL codeBase;
	private final Properties parameters;

	public AppletHost(URL codeBase, Properties parameters) {
		this.codeBase = codeBase;
		this.parameters = parameters;
	}

	public static void main(String[] args) throws Exception {
		Properties parameters = new Properties();
		for (int i = 1; i < args.length; i++) {
			int ix = args[i].indexOf('=');
			parameters.setProperty(args[i].substring(0, ix), args[i].substring(ix + 1));
		}
		final A8Dropzone applet = new A8Dropzone();
		applet.setStub(new AppletHost(new URL(args[0]), parameters));
		applet.init();
		applet.start();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame("A8Dropzone");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(applet);
				frame.setSize(400, 200);
				frame.setVisible(true);
			}
		});
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return parameters.getProperty(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
