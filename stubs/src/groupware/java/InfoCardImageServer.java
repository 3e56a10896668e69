/*
 * Stand-in for the groupware's account photo address, /cgi-bin/custom/info_card_image.cgi?mid=<account id>,
 * below itsukushima/baseUrl of hibiki.xml; GET /rest/1/accounts/{id}/photo fetches it.
 * It answers the photo file <photo directory>/<mid>.png, .jpg or .gif when there is one, else a blank placeholder
 * image (PNG), with Content-Type and Last-Modified as the caller reads them.
 * Run: java stubs/src/groupware/java/InfoCardImageServer.java [port (9380)] [photo directory (target/photos)]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class InfoCardImageServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9380;
		File photos = new File(args.length > 1 ? args[1] : "target/photos");
		BufferedImage blank = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < blank.getWidth(); x++) {
			for (int y = 0; y < blank.getHeight(); y++) {
				blank.setRGB(x, y, 0xFFFFFF);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(blank, "png", png);
		byte[] placeholder = png.toByteArray();
		long started = System.currentTimeMillis();

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/cgi-bin/custom/info_card_image.cgi", exchange -> {
			try {
				String query = exchange.getRequestURI().getRawQuery();
				String mid = null;
				for (String p : query == null ? new String[0] : query.split("&")) {
					if (p.startsWith("mid=")) {
						mid = p.substring(4);
					}
				}
				if (mid == null || !mid.matches("\\d+")) {
					send(exchange, 400, "text/plain", "mid (an account id) is required".getBytes(), started);
					return;
				}
				for (String[] type : new String[][] { { "png", "image/png" }, { "jpg", "image/jpeg" }, { "gif", "image/gif" } }) {
					File photo = new File(photos, mid + "." + type[0]);
					if (photo.isFile()) {
						send(exchange, 200, type[1], Files.readAllBytes(photo.toPath()), photo.lastModified());
						return;
					}
				}
				send(exchange, 200, "image/png", placeholder, started);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("account photos on http://localhost:" + port + "/cgi-bin/custom/info_card_image.cgi?mid=<id> from " + photos);
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body, long modified) throws IOException {
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
