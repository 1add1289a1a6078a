// Stand-in for the VMS (video management server) with its token and push services; loopback only;
// used by the SDK stand-in and PushService. Not the real server.
// Push framing, both directions: 4-byte big-endian command, 4-byte big-endian body length, then the
// body in UTF-8. HEART (0x2A, body = device token) -> HEART_REPLY (0x802A, empty body);
// PUSH_MSG (0x3A, body = id\nsn\nchannel\ntime\ntext) -> PUSH_MSG_REPLY (0x803A, body = id).
package vms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VmsServer {
	public static final int PUSH_PORT = 9123;
	public static final int HM_CMD_PUSH_HEART = 0x2A;
	public static final int HM_CMD_PUSH_MSG = 0x3A;
	public static final int HM_CMD_HEART_REPLY = 0x802A;
	public static final int HM_CMD_PUSH_MSG_REPLY = 0x803A;
	private static final int MAX_BODY = 65536;
	private static final String[] FIELDS = {"username", "status", "forall", "sn", "starttime", "endtime"};

	private final int httpPort;
	private final int pushPort;
	private final Path siteDir;
	private final Map<String, String> users = new HashMap<>();
	private final List<String> siteLines = new ArrayList<>();
	private volatile byte[] logo = new byte[0];
	private volatile String updateVersion;
	private String updateFile;
	private String updateNotes = "";

	private final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
	private final Map<String, Socket> connections = new ConcurrentHashMap<>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final Set<Integer> replied = ConcurrentHashMap.newKeySet();
	private final AtomicInteger nextId = new AtomicInteger(1);

	private HttpServer http;
	private ServerSocket pushListener;
	private ExecutorService executor;

	public VmsServer(int httpPort, int pushPort, Path siteFile) {
		this.httpPort = httpPort;
		this.pushPort = pushPort;
		this.siteDir = siteFile.toAbsolutePath().getParent();
		try {
			for (String raw : Files.readAllLines(siteFile, StandardCharsets.UTF_8)) {
				String line = raw.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				String[] f = line.split("\\|", -1);
				switch (f[0]) {
					case "user" -> users.put(f[1], f[2]);
					case "group", "device" -> siteLines.add(line);
					case "update" -> { updateVersion = f[1]; updateFile = f[2]; updateNotes = f.length > 3 ? f[3] : ""; }
					case "logo" -> logo = Files.readAllBytes(siteDir.resolve(f[1]));
					default -> throw new IOException("bad site line: " + line);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
		http.start();
		pushListener = new ServerSocket(pushPort, 50, loopback);
		executor.execute(this::acceptLoop);
	}

	public void stop() {
		if (http != null) http.stop(0);
		try { if (pushListener != null) pushListener.close(); } catch (IOException ignored) { }
		for (Socket s : sockets) close(s);
		if (executor != null) executor.shutdownNow();
	}

	public int port() { return http.getAddress().getPort(); }

	public boolean replied(int id) { return replied.contains(id); }

	/** Whether a push connection has sent a heartbeat with this token and is still open. */
	public boolean connected(String token) { return connections.containsKey(token); }

	public Map<String, String> registration(String token) {
		Map<String, String> r = registrations.get(token);
		return r == null ? null : Map.copyOf(r);
	}

	public void setLogo(byte[] png) { logo = png.clone(); }

	public void setUpdateVersion(String version) { updateVersion = version; }

	public int raiseAlarm(String sn, int channel, String text) {
		String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		int count = 0;
		for (Map.Entry<String, Map<String, String>> e : registrations.entrySet()) {
			Map<String, String> r = e.getValue();
			Socket s = connections.get(e.getKey());
			boolean wanted = "1".equals(r.get("forall")) || Arrays.asList(r.get("sn").split(",")).contains(sn);
			if (s == null || !"1".equals(r.get("status")) || !wanted) continue;
			int id = nextId.getAndIncrement();
			try {
				frame(s, HM_CMD_PUSH_MSG, id + "\n" + sn + "\n" + channel + "\n" + time + "\n" + text);
				count++;
			} catch (IOException ex) {
				close(s);
			}
		}
		return count;
	}

	// ---- push listener ----

	private void acceptLoop() {
		while (!pushListener.isClosed()) {
			try {
				Socket s = pushListener.accept();
				sockets.add(s);
				executor.execute(() -> readLoop(s));
			} catch (IOException | RuntimeException e) {
				if (pushListener.isClosed()) return;
			}
		}
	}

	private void readLoop(Socket s) {
		try (DataInputStream in = new DataInputStream(s.getInputStream())) {
			while (true) {
				int cmd = in.readInt();
				int len = in.readInt();
				if (len < 0 || len > MAX_BODY) return;
				byte[] body = new byte[len];
				in.readFully(body);
				String text = new String(body, StandardCharsets.UTF_8).trim();
				if (cmd == HM_CMD_PUSH_HEART) {
					connections.put(text, s); // latest connection per token wins
					frame(s, HM_CMD_HEART_REPLY, "");
				} else if (cmd == HM_CMD_PUSH_MSG_REPLY) {
					replied.add(Integer.parseInt(text));
				} else {
					return;
				}
			}
		} catch (IOException | RuntimeException e) {
			// closed, short or malformed stream: drop this connection only
		} finally {
			close(s);
		}
	}

	private void close(Socket s) {
		connections.values().removeIf(c -> c == s);
		sockets.remove(s);
		try { s.close(); } catch (IOException ignored) { }
	}

	private static void frame(Socket s, int cmd, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		byte[] out = ByteBuffer.allocate(8 + b.length).putInt(cmd).putInt(b.length).put(b).array();
		synchronized (s) {
			s.getOutputStream().write(out);
			s.getOutputStream().flush();
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			boolean get = "GET".equals(ex.getRequestMethod());
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.equals("/TokenService.asmx") && "POST".equals(ex.getRequestMethod())) {
				saveToken(ex);
			} else if (!get) {
				send(ex, 405, "text/plain", new byte[0]);
			} else if (path.equals("/CUSoftwareInfo.aspx")) {
				String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><SoftwareInfo><AndroidLogo md5=\"" + md5(logo)
						+ "\">http://127.0.0.1:" + port() + "/logo.png</AndroidLogo></SoftwareInfo>";
				send(ex, 200, "text/xml; charset=utf-8", utf8(xml));
			} else if (path.equals("/logo.png")) {
				send(ex, 200, "image/png", logo);
			} else if (path.equals("/sdk/site")) {
				String pass = users.get(q.getOrDefault("user", ""));
				if (pass == null || !pass.equals(q.get("pass"))) {
					send(ex, 403, "text/plain", new byte[0]);
					return;
				}
				StringBuilder sb = new StringBuilder();
				for (String line : siteLines) sb.append(line).append('\n');
				String version = updateVersion;
				if (version != null && updateFile != null) {
					sb.append("update|").append(version).append("|http://127.0.0.1:").append(port())
							.append("/update/").append(updateFile).append('|').append(updateNotes).append('\n');
				}
				send(ex, 200, "text/plain; charset=utf-8", utf8(sb.toString()));
			} else if (path.startsWith("/update/") && updateFile != null && path.substring(8).equals(updateFile)
					&& Files.isRegularFile(siteDir.resolve(updateFile))) {
				send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(siteDir.resolve(updateFile)));
			} else if (path.equals("/alarm")) {
				int channel;
				try { channel = Integer.parseInt(q.getOrDefault("channel", "1")); }
				catch (NumberFormatException e) { send(ex, 400, "text/plain", new byte[0]); return; }
				int k = raiseAlarm(q.getOrDefault("sn", ""), channel, q.getOrDefault("text", ""));
				send(ex, 200, "text/plain; charset=utf-8", utf8("delivered " + k));
			} else if (path.equals("/tokens")) {
				StringBuilder sb = new StringBuilder();
				registrations.forEach((token, r) -> {
					sb.append(token);
					for (String f : FIELDS) {
						sb.append('|').append(r.get(f));
					}
					sb.append('\n');
				});
				send(ex, 200, "text/plain; charset=utf-8", utf8(sb.toString()));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		}
	}

	private void saveToken(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String token = tag(body, "deviceToken");
		if (token.isEmpty()) {
			send(ex, 400, "text/plain", new byte[0]);
			return;
		}
		Map<String, String> r = new LinkedHashMap<>();
		for (String f : FIELDS) r.put(f, tag(body, f));
		registrations.put(token, r); // one registration per token
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><SaveDeviceTokenResponse xmlns=\"http://Provider.vendor.example/\">"
				+ "<SaveDeviceTokenResult>0</SaveDeviceTokenResult></SaveDeviceTokenResponse></soap:Body></soap:Envelope>";
		send(ex, 200, "text/xml; charset=utf-8", utf8(xml));
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find()) return "";
		return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

	private static String md5(byte[] b) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02X", x));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path site = Path.of(args.length > 1 ? args[1] : "stubs/vms/site.txt");
		VmsServer server = new VmsServer(port, PUSH_PORT, site);
		server.start();
		System.out.println("VMS on 127.0.0.1:" + server.port() + ", push on " + PUSH_PORT);
		Thread.currentThread().join();
	}
}
