/*
 * Stand-in for the forecast web service, which can't be reached here: the forecast feed, the
 * satellite frame list and its frames, and the time-zone offset look-up. It is a small HTTP server
 * on a loopback port; start() points the JVM's proxy settings (http.proxyHost, http.proxyPort) at
 * it, so the app's own URLs stay as written and no outside address is contacted. Its answers are
 * worked out from each request: the place, the view, the width and the number of frames asked for.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.imageio.ImageIO;

public class ForecastServiceStub {
	private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	private static final long HOUR = 3600000L;

	private final HttpServer server;
	/** Data elements that a test hands in; null serves the forecast worked out from the place. */
	private volatile String givenData;
	private volatile long initTime;
	/** Number of the frame served as text that no picture decoder reads; -1 for none. */
	private volatile int unreadableFrame = -1;

	private ForecastServiceStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
		initTime = System.currentTimeMillis() / (12 * HOUR) * (12 * HOUR);
	}

	/** Starts the stand-in and sends the JVM's plain HTTP traffic to it. */
	public static ForecastServiceStub start() throws IOException {
		ForecastServiceStub stub = new ForecastServiceStub();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
		return stub;
	}

	/** Stops answering: connections through the proxy settings are refused from now on. */
	public void stop() {
		server.stop(0);
	}

	/** Serves these data elements (each a "data" element of the feed) instead of the worked-out ones. */
	public void setData(String dataElements) {
		givenData = dataElements;
	}

	/** The forecast run time that the feed reports, in UTC milliseconds (a whole hour). */
	public void setInit(long utcMillis) {
		initTime = utcMillis / HOUR * HOUR;
	}

	/** Serves the frame with this number as text instead of a picture. */
	public void setUnreadableFrame(int index) {
		unreadableFrame = index;
	}

	/** One data element in the feed's format. */
	public static String data(int timepoint, int cloudcover, int seeing, int transparency, int rh2m,
			String windDirection, int windSpeed, int temp2m) {
		return "<data timepoint=\"" + timepoint + "\"><cloudcover>" + cloudcover + "</cloudcover><seeing>"
				+ seeing + "</seeing><transparency>" + transparency + "</transparency><lifted_index>2</lifted_index><rh2m>"
				+ rh2m + "</rh2m><wind10m_direction>" + windDirection + "</wind10m_direction><wind10m_speed>"
				+ windSpeed + "</wind10m_speed><temp2m>" + temp2m + "</temp2m><prec_type>none</prec_type></data>";
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("astro.php") && "xml".equals(query.get("output"))) {
			send(exchange, "text/xml", feed(number(query, "lat"), number(query, "lon")).getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("offset.php")) {
			long offset = Math.round(number(query, "lon") / 15);
			send(exchange, "text/xml", ("<result><offset>" + offset + "</offset></result>").getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("frames.php")) {
			send(exchange, "text/xml", frames(query.get("type"), query.get("width"), Integer.parseInt(query.get("frames")))
					.getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/frames/")) {
			String[] parts = path.split("/");
			int index = Integer.parseInt(parts[4].replace(".png", ""));
			send(exchange, "application/octet-stream", index == unreadableFrame
					? "no picture".getBytes(StandardCharsets.UTF_8) : frame(Integer.parseInt(parts[3]), index));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	/** 24 three-hourly points from the init time, the weather varying with the place. */
	private String feed(double lat, double lon) {
		SimpleDateFormat init = new SimpleDateFormat("yyyyMMddHH", Locale.US);
		init.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder("<product name=\"astro\"><init>")
				.append(init.format(new Date(initTime))).append("</init><dataseries>");
		if (givenData != null) {
			xml.append(givenData);
		} else {
			Random random = new Random(Math.round(lat * 100) * 100003L + Math.round(lon * 100));
			int cloud = 1 + random.nextInt(9);
			for (int timepoint = 3; timepoint <= 72; timepoint += 3) {
				cloud = Math.max(1, Math.min(9, cloud + random.nextInt(5) - 2));
				double hourAngle = ((initTime / HOUR + timepoint) % 24 + lon / 15 - 14) / 24 * 2 * Math.PI;
				int temp = (int) Math.round(28 - Math.abs(lat) * 0.45 + 5 * Math.cos(hourAngle)) + random.nextInt(3) - 1;
				xml.append(data(timepoint, cloud, Math.min(8, cloud / 2 + 1 + random.nextInt(3)),
						Math.min(8, cloud / 2 + 1 + random.nextInt(3)), random.nextInt(21) - 4,
						DIRECTIONS[random.nextInt(8)], 1 + random.nextInt(5), temp));
			}
		}
		return xml.append("</dataseries></product>").toString();
	}

	/** The newest frames of a view, half an hour apart, newest first. */
	private String frames(String type, String width, int count) {
		SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
		long newest = System.currentTimeMillis() / (HOUR / 2) * (HOUR / 2);
		StringBuilder xml = new StringBuilder("<frames>");
		for (int i = 0; i < count; i++) {
			xml.append("<frame><url>http://www.7timer.com/frames/").append(type).append('/').append(width)
					.append('/').append(i).append(".png</url><date>")
					.append(date.format(new Date(newest - i * HOUR / 2))).append("</date></frame>");
		}
		return xml.append("</frames>").toString();
	}

	/** A frame of the asked width, its shade telling the frames apart. */
	private static byte[] frame(int width, int index) throws IOException {
		BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(20, 40 + (index * 37) % 200, 120));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		return map;
	}

	private static double number(Map<String, String> query, String key) {
		return Double.parseDouble(query.get(key));
	}
}
