// Stand-in for the app's backend, which can't be had here: HTTP plumbing, forms, uploads, images and the pay providers' notices.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubServer {
	/** An uploaded file: a multipart part with a filename. */
	static class Part {
		String name, type;
		byte[] data;
	}

	private static StubApi api;

	public static synchronized void start() {
		if (System.getProperty("stubserver.started") != null)
			return;
		try {
			String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed", "stubs/seed.json"))), StandardCharsets.UTF_8);
			api = new StubApi(seed);
			final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 18090)), 50);
			server.createContext("/", StubServer::handle);
			server.setExecutor(Executors.newFixedThreadPool(8, r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes the daemon flag of the thread that starts it, so a
			// test JVM is not kept alive by the server.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		System.setProperty("stubserver.started", "1");
	}

	/** The code the server last texted to a mobile: stands in for reading it from the phone's SMS. */
	public static String sentCode(String mobile) {
		return System.getProperty("stub.sms." + mobile);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server on 127.0.0.1:" + Integer.getInteger("stub.port", 18090));
		Thread.currentThread().join();
	}

	private static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
			List<Part> files = new ArrayList<Part>();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = readAll(ex.getRequestBody());
			if (ct != null && ct.startsWith("multipart/form-data"))
				multipart(body, ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), p, files);
			else if (body.length > 0)
				p.putAll(parse(new String(body, StandardCharsets.UTF_8)));
			if (path.equals("/api")) {
				send(ex, 200, "application/json; charset=utf-8", api.call(p.get("m"), p, files).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/image") || path.equals("/brandimage") || path.equals("/modelsimage") || path.equals("/avatar")) {
				Part img = path.equals("/avatar") ? api.avatar(p.get("userid")) : path.equals("/image") ? api.image(p.get("id")) : null;
				if (img != null)
					send(ex, 200, img.type, img.data);
				else if (path.equals("/avatar") || !api.knownImage(path, p.get("id")))
					send(ex, 404, "text/plain", "not found".getBytes());
				else {
					Color c = path.equals("/image") ? new Color(70, 130, 200) : path.equals("/brandimage") ? new Color(200, 60, 60) : new Color(60, 160, 90);
					int w = size(p.containsKey("size") ? p.get("size") : p.get("w"), 320), h = size(p.containsKey("size") ? p.get("size") : p.get("h"), 160);
					send(ex, 200, "image/png", png(w, h, c));
				}
			} else if (path.endsWith(".html") && api.page(path.substring(1)) != null) {
				send(ex, 200, "text/html; charset=utf-8", api.page(path.substring(1)).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/alipay/notify")) {
				send(ex, 200, "text/plain", api.alipayNotify(p).getBytes());
			} else if (path.equals("/wxpay/unifiedorder")) {
				send(ex, 200, "application/json; charset=utf-8", api.wxUnifiedOrder(p).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/wxpay/pay")) {
				send(ex, 200, "application/json; charset=utf-8", api.wxPay(p.get("prepay_id")).toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static int size(String s, int def) {
		int n = StubApi.num(s);
		return n <= 0 ? def : Math.min(n, 1024);
	}

	static byte[] png(int w, int h, Color c) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length);
		ex.getResponseBody().write(data);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	/** Splits on & and the first =, decoding each part where it decodes and keeping it raw where not. */
	static Map<String, String> parse(String q) {
		Map<String, String> map = new HashMap<String, String>();
		if (q == null)
			return map;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (kv.isEmpty())
				continue;
			map.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception ex) {
			return s;
		}
	}

	private static void multipart(byte[] body, String boundary, Map<String, String> p, List<Part> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
			int next = indexOf(body, delim, headEnd < 0 ? start : headEnd);
			if (headEnd < 0 || next < 0)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataEnd = next - 2; // the CRLF before the delimiter
			byte[] data = new byte[Math.max(0, dataEnd - headEnd - 4)];
			System.arraycopy(body, headEnd + 4, data, 0, data.length);
			String name = attr(head, "name"), filename = attr(head, "filename");
			if (filename == null) {
				p.put(name, new String(data, StandardCharsets.UTF_8));
			} else {
				Part part = new Part();
				part.name = name;
				part.data = data;
				int i = head.toLowerCase().indexOf("content-type:");
				part.type = i < 0 ? "image/jpeg" : head.substring(i + 13).split("\r\n")[0].trim();
				files.add(part);
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0)
			i = head.indexOf(";" + key + "=\"");
		if (i < 0)
			return null;
		int s = i + key.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
