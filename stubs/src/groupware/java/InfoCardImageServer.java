/*
 * Stand-in for the groupware's account photo address, /cgi-bin/custom/info_card_image.cgi?mid=<account id>,
 * below itsukushima/baseUrl of hibiki.xml; GET /rest/1/accounts/{id}/photo fetches it.
 * It answers the photo file <photo directory>/<mid>.png, .jpg or .gif when there is one, else a blank placeholder
 * image (PNG), with Content-Type and Last-Modified as the caller reads them.
 * It also stands in for /cgi-bin/custom/account_last_modified.cgi[?msid=<generation>] (InsuiteApiUtil): the time of
 * the last change of the groupware's account tables (IS_*, the table update times that MariaDB keeps, else their
 * creation time), as yyyy/MM/dd-HH:mm:ss in the program's system time zone; with msid above 0, of that
 * generation's tables (IS_*_G<msid>), else of the active generation's (IS_* without that suffix).
 * Run: java -cp <MariaDB JDBC driver jar> stubs/src/groupware/java/InfoCardImageServer.java [port (9380)]
 *      [photo directory (target/photos)] [JDBC URL (jdbc:mariadb://localhost:3306/hibiki)] [time zone (Asia/Tokyo)]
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
		String jdbcUrl = args.length > 2 ? args[2] : "jdbc:mariadb://localhost:3306/hibiki";
		String zone = args.length > 3 ? args[3] : "Asia/Tokyo";
		server.createContext("/cgi-bin/custom/account_last_modified.cgi", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String msid = query != null && query.matches("msid=\\d+") ? query.substring(5) : "0";
			try (Connection con = DriverManager.getConnection(jdbcUrl, "hibiki", "hibiki");
					PreparedStatement st = con.prepareStatement("SELECT UNIX_TIMESTAMP(MAX(COALESCE(UPDATE_TIME, CREATE_TIME))) FROM information_schema.TABLES"
							+ " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME LIKE 'IS\\_%' AND "
							+ ("0".equals(msid) ? "TABLE_NAME NOT REGEXP ?" : "TABLE_NAME REGEXP ?"))) {
				st.setString(1, "_[Gg]" + ("0".equals(msid) ? "[0-9]+" : msid) + "$");
				ResultSet rs = st.executeQuery();
				rs.next();
				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");
				format.setTimeZone(TimeZone.getTimeZone(zone));
				send(exchange, 200, "text/plain", format.format(new Date(rs.getLong(1) * 1000)).getBytes(), started);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(), started);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("account photos on http://localhost:" + port + "/cgi-bin/custom/info_card_image.cgi?mid=<id> from " + photos
				+ ", account last-modified from " + jdbcUrl);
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
