/*
 * Stand-in for the game's server, which is not part of the project. It speaks the protocol as the
 * communications library sends it: POST <endpoint>/signal.controller (layer S) and
 * <endpoint>/data.controller (layer D), multipart body with a "message" field (items
 * CMD|seq|field|... joined by '>', '>' and '|' escaped as @L1@ and @L2@) and one base64 field per
 * uploaded file; headers WB_CODE (user), WB_APP. Signalling replies are bundles in the body with a
 * "time" header (seconds); a data reply is one item in the "Message" header, a "Fingerprint" header
 * and the file bytes as body. It also serves plain GETs of the data folder and takes large uploads
 * (POST .../upload.large.php, part "file", size checked against s2d/t2d), then served under /uploads/.
 *
 * Answers: REG -> ID (new user) and CMVE (upload endpoint); RM, DT -> RF or FNF; FP, FPB -> the
 * fingerprints; UF -> AUF; VC, ASR -> ASD or SRC; CC -> AC and VCN, or VCNN; SAT -> SATR, ASTR ->
 * ASTC, ASTD; UDS, DDS -> DDSR; FBM -> FBM, FBFT -> FBFTR; GPI -> GPIR (from the REG fields);
 * GPS (scores), RNKC -> RNKRC; ACK for the rest. Each signalling reply also carries what the user
 * has not yet been told: ALT for alerts and for gifts sent to it, IIC for granted items.
 *
 * Every answer is computed from the requests received so far and the data folder:
 *   files/<bucket>/...   files synchronized for that bucket (fingerprint = MD5 of the bytes)
 *   codes.txt            "CODE AMOUNT" per line: codes that can be activated, once per user
 *   alerts.txt           "type|message|url|context|ttl" per line: alerts for every registered user
 *   items.txt            "item amount" per line: inventory items granted to every registered user
 * Scores are reported with GPS fields "score_<ranking>:<points>" (and "fb_alias:<name>").
 *
 * Run: java stubs/server/standin/GameServer.java PORT DATA_DIR
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class GameServer {

	static class User {
		String id, shortId, fb, alias, credit, config, token;
		Map<String, String> info = new HashMap<>();
		Map<String, Integer> scores = new HashMap<>();
		Set<String> delivered = new HashSet<>();
	}

	static class Gift {
		String id, from, to, type, payload;
	}

	static final String MAP = "sync_resource.map";
	static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	final Path data;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Gift> gifts = new LinkedHashMap<>();
	final Map<String, String> saves = new HashMap<>();
	final Map<String, Integer> codeUses = new HashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	int registered, sent;

	GameServer(Path data) {
		this.data = data.toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Game server stand-in on port " + args[0] + ", data " + args[1]);
	}

	/** Every item received so far by the servers of this process, as CMD|seq|field|... unescaped. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<>());

	/** Starts the server on the loopback address at the port (0: a free one). */
	public static HttpServer start(int port, File dataDir) throws IOException {
		GameServer game = new GameServer(dataDir.toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				// the body is read before the lock, so a client that never finishes it holds up no one
				exchange.setStreams(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()), null);
				game.handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	synchronized void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		if ("GET".equals(ex.getRequestMethod())) {
			byte[] file = uploads.containsKey(path) ? uploads.get(path) : read(path.substring(1));
			reply(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
			return;
		}
		Map<String, String> parts = multipart(ex);
		String code = ex.getRequestHeaders().getFirst("WB_CODE");
		if (path.endsWith("/upload.large.php")) {
			upload(ex, parts.get("file"));
			return;
		}
		String message = utf8(parts.getOrDefault("message", ""));
		User user = users.computeIfAbsent(code == null ? "" : code, k -> new User());
		List<List<String>> items = parse(message);
		for (List<String> item : items)
			received.add(String.join("|", item));
		System.out.println(path + " " + code + " <- " + message);
		if (path.endsWith("/data.controller")) {
			data(ex, user, items.isEmpty() ? List.of("ACK", "0") : items.get(0), parts);
			return;
		}
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.lastIndexOf('/') + 1);
		StringBuilder out = new StringBuilder();
		for (List<String> item : items)
			signal(out, user, code, item, base, ex.getRequestHeaders().getFirst("WB_APP"));
		if (user.shortId != null)
			pending(out, user);
		System.out.println("  -> " + out);
		ex.getResponseHeaders().add("time", String.valueOf(System.currentTimeMillis() / 1000));
		reply(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8));
	}

	void signal(StringBuilder out, User u, String code, List<String> item, String base, String app) throws Exception {
		String cmd = item.get(0), seq = item.get(1);
		List<String> f = item.subList(2, item.size());
		switch (cmd) {
		case "REG":
			if (u.shortId == null) {
				registered++;
				u.id = md5((app + "|" + code + "|" + registered).getBytes(StandardCharsets.UTF_8)).toUpperCase();
				u.shortId = String.valueOf(1000 + registered);
				users.put(u.id, u);
			}
			for (String pair : field(f, 0).split(","))
				if (pair.contains(":"))
					u.info.put(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1));
			add(out, "ID", u.id, u.shortId, app);
			add(out, "CMVE", seq, base);
			break;
		case "FP":
			String name = field(f, 0);
			if (name.startsWith(MAP))
				add(out, "FP", seq, MAP, md5(resourceMap(field(f, 2))));
			else if (syncFile(field(f, 2), name) == null)
				add(out, "FP", seq, name);
			else
				add(out, "FP", seq, name, md5(syncFile(field(f, 2), name)));
			break;
		case "FPB":
			List<String> reply = new ArrayList<>(List.of(field(f, 0)));
			for (int i = 1; i + 1 < f.size(); i += 2) {
				reply.add(f.get(i));
				reply.add(md5(syncFile(field(f, 0), f.get(i))));
			}
			add(out, "FPB", seq, reply.toArray(new String[0]));
			break;
		case "VC":
			u.credit = field(f, 0);
			u.config = field(f, 1);
			add(out, "ACK", seq);
			break;
		case "ASR":
			if (u.credit == null)
				add(out, "ACK", seq);
			else if (u.config.isEmpty())
				add(out, "SRC", seq, u.credit);
			else
				add(out, "ASD", seq, u.credit, u.config);
			break;
		case "CC":
			String amount = codes().get(field(f, 0));
			if (amount == null || !u.delivered.add("code:" + field(f, 0))) {
				add(out, "VCNN", seq, field(f, 0));
			} else {
				codeUses.merge(field(f, 0), 1, Integer::sum);
				add(out, "AC", seq, amount);
				add(out, "VCN", seq, String.valueOf(codeUses.get(field(f, 0))));
			}
			break;
		case "SAT":
			User to = find(field(f, 0));
			if (to == null) {
				add(out, "ACK", seq);
				break;
			}
			Gift g = new Gift();
			g.id = String.valueOf(++sent);
			g.from = u.shortId;
			g.to = to.id;
			g.type = field(f, 1);
			g.payload = field(f, 2);
			gifts.put(g.id, g);
			add(out, "SATR", seq, g.id);
			break;
		case "ASTR":
			Gift asked = gifts.get(field(f, 0));
			if (asked != null && asked.to.equals(u.id))
				add(out, "ASTC", seq, asked.id, asked.payload);
			else
				add(out, "ACK", seq);
			break;
		case "ASTD":
			gifts.values().removeIf(gift -> gift.id.equals(field(f, 0)) && gift.to.equals(u.id));
			add(out, "ACK", seq);
			break;
		case "UDS":
			saves.put(field(f, 0), field(f, 1));
			add(out, "ACK", seq);
			break;
		case "DDS":
			if (saves.containsKey(field(f, 0)))
				add(out, "DDSR", seq, saves.get(field(f, 0)));
			else
				add(out, "ACK", seq);
			break;
		case "FBM":
			u.fb = field(f, 0);
			add(out, "FBM", seq, u.fb);
			break;
		case "FBFT":
			List<String> ids = new ArrayList<>();
			for (String fb : f) {
				User known = users.values().stream().filter(x -> fb.equals(x.fb)).findFirst().orElse(null);
				ids.add(known == null ? "" : known.id);
			}
			add(out, "FBFTR", seq, ids.toArray(new String[0]));
			break;
		case "GPI":
			User inst = find(field(f, 0));
			Map<String, String> info = (inst == null ? u : inst).info;
			List<String> values = new ArrayList<>();
			for (String feature : f.subList(Math.min(1, f.size()), f.size()))
				values.add(info.getOrDefault(feature, ""));
			add(out, "GPIR", seq, values.toArray(new String[0]));
			break;
		case "GPS":
			for (String pair : f) {
				int c = pair.indexOf(':');
				String key = c < 0 ? pair : pair.substring(0, c), value = c < 0 ? "" : pair.substring(c + 1);
				if ("fb_alias".equals(key))
					u.alias = value;
				else if (key.startsWith("score_") && value.matches("-?\\d+"))
					u.scores.merge(key.substring(6), Integer.parseInt(value), Math::max);
			}
			add(out, "ACK", seq);
			break;
		case "RNKC":
			ranking(out, u, seq, f);
			break;
		case "INRT":
			u.token = field(f, 0);
			add(out, "ACK", seq);
			break;
		case "INUT":
			u.token = null;
			add(out, "ACK", seq);
			break;
		default: // PUN, MSAM, MACM, MKR, VLFP, RR and the rest are acknowledged
			add(out, "ACK", seq);
		}
	}

	void ranking(StringBuilder out, User u, String seq, List<String> f) {
		String ranking = field(f, 0);
		boolean friends = "1".equals(field(f, 1));
		int max = field(f, 2).matches("\\d+") ? Integer.parseInt(field(f, 2)) : 100;
		List<String> among = f.subList(Math.min(3, f.size()), f.size());
		List<User> ranked = new ArrayList<>();
		for (User x : new HashSet<>(users.values()))
			if (x.scores.containsKey(ranking) && (!friends || x == u || among.contains(x.id)
					|| among.contains(x.shortId) || (x.fb != null && among.contains(x.fb))))
				ranked.add(x);
		ranked.sort((a, b) -> b.scores.get(ranking) - a.scores.get(ranking));
		List<String> reply = new ArrayList<>(List.of(ranking, friends ? "1" : "0"));
		for (int i = 0; i < ranked.size() && i < max; i++) {
			User x = ranked.get(i);
			reply.add((i + 1) + "," + x.shortId + "," + x.id + "," + x.scores.get(ranking) + ","
					+ (x.alias == null ? x.shortId : x.alias));
		}
		add(out, "RNKRC", seq, reply.toArray(new String[0]));
	}

	/** What the user has not yet been told: alerts and items of the data folder, gifts sent to it. */
	void pending(StringBuilder out, User u) throws IOException {
		long now = System.currentTimeMillis() / 1000;
		for (String line : lines("alerts.txt")) {
			String[] a = (line + "|||||").split("\\|", -1);
			if (u.delivered.add("alert:" + line))
				add(out, "ALT", a[0], a[1], a[2], a[3], String.valueOf(now), a[4]);
		}
		for (String line : lines("items.txt")) {
			String[] a = line.split("\\s+");
			if (a.length >= 2 && u.delivered.add("item:" + line))
				add(out, "IIC", "0", a[0], a[1], "server");
		}
		for (Gift g : gifts.values())
			if (g.to.equals(u.id) && u.delivered.add("gift:" + g.id))
				add(out, "ALT", g.type, "@SSET", g.id, "", String.valueOf(now), "", g.from);
	}

	void data(HttpExchange ex, User u, List<String> item, Map<String, String> parts) throws Exception {
		String cmd = item.get(0), seq = item.get(1);
		List<String> f = item.subList(2, item.size());
		byte[] body = new byte[0];
		String message, fingerprint = null;
		if ("RM".equals(cmd)) {
			body = resourceMap(field(f, 0));
			fingerprint = md5(body);
			message = item(cmd, seq, field(f, 0));
		} else if ("DT".equals(cmd) && syncFile(field(f, 1), field(f, 0)) != null) {
			body = syncFile(field(f, 1), field(f, 0));
			fingerprint = md5(body);
			message = item("RF", seq, field(f, 0));
		} else if ("DT".equals(cmd)) {
			message = item("FNF", seq, field(f, 0));
		} else if ("UF".equals(cmd) && parts.containsKey(field(f, 0))) {
			byte[] events = Base64.getMimeDecoder().decode(parts.get(field(f, 0)).trim());
			System.out.println("  events " + field(f, 0) + " from " + ex.getRequestHeaders().getFirst("WB_CODE") + ": " + events.length + " bytes");
			message = item("AUF", seq, field(f, 0), field(f, 2));
		} else {
			message = item("ACK", seq);
		}
		System.out.println("  -> " + message + (fingerprint == null ? "" : " " + fingerprint + " " + body.length + " bytes"));
		ex.getResponseHeaders().add("Message", message);
		if (fingerprint != null)
			ex.getResponseHeaders().add("Fingerprint", fingerprint);
		reply(ex, 200, body);
	}

	/** A large upload: its size must match the one the client encodes in s2d and t2d. */
	void upload(HttpExchange ex, String file) throws IOException {
		Map<String, String> q = new HashMap<>();
		for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
			q.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
		byte[] bytes = file == null ? null : file.getBytes(StandardCharsets.ISO_8859_1);
		long declared = (Long.parseLong(q.getOrDefault("s2d", "0")) - Long.parseLong(q.getOrDefault("t2d", "0"))) / 3;
		if (bytes == null || bytes.length != declared) {
			reply(ex, 400, "size mismatch".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = "/uploads/" + q.get("id") + "." + q.get("type");
		uploads.put(name, bytes);
		System.out.println("  upload " + name + " " + bytes.length + " bytes");
		reply(ex, 200, ("OK " + name + " " + bytes.length).getBytes(StandardCharsets.UTF_8));
	}

	User find(String key) {
		for (User x : users.values())
			if (key.equals(x.id) || key.equals(x.shortId) || key.equals(x.fb))
				return x;
		return null;
	}

	byte[] resourceMap(String bucket) throws IOException {
		Path root = data.resolve("files").resolve(bucket.isEmpty() ? "0" : bucket);
		StringBuilder map = new StringBuilder();
		if (Files.isDirectory(root))
			try (Stream<Path> s = Files.walk(root)) {
				s.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
						.sorted().forEach(p -> map.append(p).append('\n'));
			}
		return map.toString().getBytes(StandardCharsets.UTF_8);
	}

	byte[] syncFile(String bucket, String name) throws IOException {
		return read("files/" + (bucket.isEmpty() ? "0" : bucket) + "/" + name);
	}

	byte[] read(String relative) throws IOException {
		Path p = data.resolve(relative).normalize();
		return p.startsWith(data) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
	}

	List<String> lines(String name) throws IOException {
		byte[] b = read(name);
		List<String> result = new ArrayList<>();
		if (b != null)
			for (String line : new String(b, StandardCharsets.UTF_8).split("\n"))
				if (!line.trim().isEmpty() && !line.startsWith("#"))
					result.add(line.trim());
		return result;
	}

	Map<String, String> codes() throws IOException {
		Map<String, String> codes = new HashMap<>();
		for (String line : lines("codes.txt"))
			codes.put(line.split("\\s+")[0], line.split("\\s+").length > 1 ? line.split("\\s+")[1] : "0");
		return codes;
	}

	/** Multipart fields as ISO-8859-1 text, so file parts keep their bytes. */
	static Map<String, String> multipart(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> fields = new HashMap<>();
		if (!type.contains("boundary="))
			return fields;
		for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9).trim()))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = NAME.matcher(part);
			if (head < 0 || !m.find() || m.start() > head)
				continue;
			String value = part.substring(head + 4);
			fields.put(m.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
		}
		return fields;
	}

	static List<List<String>> parse(String message) {
		List<List<String>> items = new ArrayList<>();
		for (String chunk : message.split(">")) {
			String[] f = chunk.trim().split("\\|", -1);
			if (f.length < 2)
				continue;
			List<String> item = new ArrayList<>();
			for (String s : f)
				item.add(s.replace("@L1@", ">").replace("@L2@", "|"));
			items.add(item);
		}
		return items;
	}

	static String item(String cmd, String seq, String... fields) {
		StringBuilder b = new StringBuilder(cmd).append('|').append(seq);
		for (String s : fields)
			b.append('|').append(s == null ? "" : s.replace(">", "@L1@").replace("|", "@L2@"));
		return b.toString();
	}

	static void add(StringBuilder out, String cmd, String seq, String... fields) {
		if (out.length() > 0)
			out.append('>');
		out.append(item(cmd, seq, fields));
	}

	static String field(List<String> f, int i) {
		return i < f.size() && f.get(i) != null ? f.get(i) : "";
	}

	static String utf8(String iso) {
		return new String(iso.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	static String md5(byte[] b) throws IOException {
		if (b == null)
			return "";
		try {
			StringBuilder hex = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b))
				hex.append(String.format("%02x", x));
			return hex.toString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
