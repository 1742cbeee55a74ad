// Stand-in for the scoring program on the BridgePal PC, and for its address broadcaster
// (bridgepalBroadcast.exe), which can't be had here. JDK only: java stubs/BridgePalPC.java <folder>
//  - HTTP on 127.0.0.1:1357: BridgePal.php answers a plain page naming the screen_id asked for;
//    log_upload.php (filename, log) and error_upload.php (filename, stacktrace) store the posted
//    text under that file name in <folder> and answer 200, or 400 when a field is missing.
//  - Sends "BridgePal:1357" from 127.0.0.1 to 239.255.146.32:11111 every 2 seconds.
// Run it through stubs/start.sh, which first routes that group over loopback.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class BridgePalPC {
	static final int PORT = 1357;
	static Path folder;

	public static void main(String[] args) throws Exception {
		folder = Paths.get(args.length > 0 ? args[0] : "uploads");
		Files.createDirectories(folder);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		http.createContext("/BridgePal.php", BridgePalPC::page);
		http.createContext("/log_upload.php", ex -> upload(ex, "log"));
		http.createContext("/error_upload.php", ex -> upload(ex, "stacktrace"));
		http.start();
		System.out.println("BridgePal PC stand-in on http://127.0.0.1:" + PORT + "/, storing uploads in " + folder.toAbsolutePath());

		byte[] msg = ("BridgePal:" + PORT).getBytes(StandardCharsets.US_ASCII);
		InetAddress group = InetAddress.getByName("239.255.146.32");
		try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			while (true) {
				udp.send(new DatagramPacket(msg, msg.length, group, 11111));
				Thread.sleep(2000);
			}
		}
	}

	static void page(HttpExchange ex) throws IOException {
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		String screen = q.getOrDefault("screen_id", "main");
		answer(ex, 200, "<html><body><h1>BridgePal PC</h1><p>screen_id: " + screen + "</p></body></html>");
	}

	static void upload(HttpExchange ex, String field) throws IOException {
		Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String name = f.get("filename");
		String text = f.get(field);
		if (!"POST".equals(ex.getRequestMethod()) || name == null || text == null) {
			answer(ex, 400, "missing filename or " + field);
			return;
		}
		Files.writeString(folder.resolve(Paths.get(name).getFileName()), text);
		System.out.println("stored " + name);
		answer(ex, 200, "OK");
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String kv : s.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}
