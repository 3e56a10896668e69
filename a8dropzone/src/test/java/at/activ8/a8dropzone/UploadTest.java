/*
 * Checks uploads end to end: each test starts a local HTTP server whose /upload/receive handler
 * queues what it receives and answers "ok", then builds the applet through AppletHost with code
 * base /upload/, so postURL "receive" reaches that handler. The first test drives a drop through
 * FileDropListener with a fake Transferable and a fake drop event. The others go through
 * withApplet, which hands a file to DropzonePanel.addFiles and then runs a Step. The handler runs
 * on server threads, so tests poll the queue with a timeout, and each test stops the server in
 * finally.
 */
package at.activ8.a8dropzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import at.activ8.a8dropzone.example.AppletHost;

/** A file dropped on the applet is posted as multipart form data to the post URL (needs a display). */
public class UploadTest {

	@Test
	public void droppedFileIsPostedAsMultipart() throws Exception {
		final BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
		// Port 0 lets the system pick a free port, which the code base URL reads back with
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload/receive", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			// The Content-Type header goes before the body on its own line, so the assertions can
			// check the multipart boundary with startsWith.
			received.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8"));
			byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		server.start();
		try {
			Properties params = new Properties();
			params.setProperty("postURL", "receive");
			params.setProperty("postParam0", "binderId=12");
			params.setProperty("postFile", "upfile");
			params.setProperty("encoding", "UTF-8");
			A8Dropzone applet = new A8Dropzone();
			applet.setStub(new AppletHost(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/upload/"), params));
			applet.init();
			File file = File.createTempFile("dropped", ".txt");
			Files.write(file.toPath(), "hello dropzone".getBytes(StandardCharsets.UTF_8));

			DropzonePanel panel = (DropzonePanel) applet.getContentPane().getComponent(0);
			// dropped as a file manager offers it: text/uri-list before the file list; a rejected drop has no data
			final DataFlavor uriList = new DataFlavor("text/uri-list;class=java.lang.String");
			// A one-element array lets the anonymous event set the flag and the Transferable read
			// it, since captured locals must be effectively final.
			final boolean[] rejected = { false };
			final Transferable files = new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { uriList, DataFlavor.javaFileListFlavor };
				}
				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return true;
				}
				public Object getTransferData(DataFlavor flavor) {
					// Once rejectDrop has run, every data read throws, so the upload can only
					// succeed if the data was read while the drop was still accepted.
					if (rejected[0]) {
						throw new InvalidDnDOperationException("No drop current");
					}
					// The uri-list flavor yields the file's URI string; any other flavor yields a
					// one-element file list.
					return flavor.equals(uriList) ? file.toURI().toString() : Collections.singletonList(file);
				}
			};
			// The subclassed event overrides getTransferable, acceptDrop and rejectDrop, so no
			// real drag session is needed; only the context comes from the button's drop target.
			new FileDropListener(panel).drop(new DropTargetDropEvent(panel.button.getDropTarget().getDropTargetContext(),
					new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
				public Transferable getTransferable() {
					return files;
				}
				public void acceptDrop(int action) {
				}
				public void rejectDrop() {
					rejected[0] = true;
				}
			});

			// poll returns null if nothing arrives within 20 seconds, and the next assertion then
			// fails with a NullPointerException.
			String request = received.poll(20, TimeUnit.SECONDS);
			assertTrue(request, request.startsWith("multipart/form-data; boundary="));
			assertTrue(request, request.contains("name=\"binderId\"") && request.contains("12"));
			assertTrue(request, request.contains("name=\"upfile\"; filename=\"" + file.getCanonicalPath() + "\""));
			assertTrue(request, request.contains("hello dropzone"));
			assertEquals(1, panel.button.uploadedCount);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void fieldValueKeepsItsCharacters() throws Exception {
		BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
		withApplet(received, "postParam0=title=見積書", panel -> {
			String request = received.poll(20, TimeUnit.SECONDS);
			// The CRLF framing around the value checks that the characters arrive unchanged when
			// the body is decoded as UTF-8.
			assertTrue(request, request.contains("name=\"title\"\r\n\r\n見積書\r\n"));
		});
	}

	@Test
	public void fileChosenWithOpenButtonEndsWithNoUploadPending() throws Exception {
		BlockingQueue<String> received = new ArrayBlockingQueue<String>(4);
		// the upload-completed script is called when the count of pending uploads comes back to 0
		withApplet(received, "postParam0=binderId=12", panel -> {
			// Waits at most 200 × 100 ms, which is 20 seconds, for isUploading to become false.
			for (int i = 0; i < 200 && panel.applet.isUploading(); i++) {
				Thread.sleep(100);
			}
			assertEquals(1, received.size());
			assertEquals(0, panel.button.pendingCount);
		});
	}

	/**
	 * Unlike Runnable, a Step may throw checked exceptions such as the InterruptedException from
	 * poll or sleep.
	 */
	interface Step {
		void run(DropzonePanel panel) throws Exception;
	}

	/** Chooses a text file with the open button of an applet that posts to a local server, then runs the step. */
	private static void withApplet(BlockingQueue<String> received, String param, Step then) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upload/receive", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			received.add(body.toString("UTF-8"));
			// The declared length 2 must match the two bytes of "ok" written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		try {
			Properties params = new Properties();
			params.setProperty("postURL", "receive");
			params.setProperty("postFile", "upfile");
			params.setProperty("encoding", "UTF-8");
			// The argument is split at its first '=', so "postParam0=title=見積書" gives key
			// postParam0 and value "title=見積書".
			params.setProperty(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
			A8Dropzone applet = new A8Dropzone();
			applet.setStub(new AppletHost(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/upload/"), params));
			applet.init();
			File file = File.createTempFile("chosen", ".txt");
			Files.write(file.toPath(), "hello dropzone".getBytes(StandardCharsets.UTF_8));
			DropzonePanel panel = (DropzonePanel) applet.getContentPane().getComponent(0);
			// The uploading flag is raised before the file is added; the open-button test then
			// waits for it to fall back.
			applet.setUploading(true);
			panel.addFiles(Collections.singletonList(file), false);
			then.run(panel);
		} finally {
			server.stop(0);
		}
	}
}
